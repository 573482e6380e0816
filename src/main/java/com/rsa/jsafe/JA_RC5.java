package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * The RC5 block cipher (RFC 2040) with a word size of 32 or 64 bits and 0 to 255 rounds; a block is two words.
 */
public final class JA_RC5 extends JSAFE_Object implements BlockCipherAlgorithm {

    private int wordSize;
    private BlockCipherContext context;

    /**
     * Creates an RC5 object configured with the given parameters.
     * @see #setParameters
     */
    public JA_RC5(int[] params) throws JSAFE_InvalidParameterException {
        setParameters(params);
    }

    /**
     * Sets the word size and rounds: params[0] is 32 or 64 (bits), params[1] is 0 to 255.
     * A key set before is dropped.
     */
    public void setParameters(int[] params) throws JSAFE_InvalidParameterException {
        if (params == null || params.length != 2) {
            throw new JSAFE_InvalidParameterException("RC5 takes two parameters: word size and rounds");
        }
        if (params[0] != 32 && params[0] != 64) {
            throw new JSAFE_InvalidParameterException("RC5 word size " + params[0] + ", not 32 or 64");
        }
        if (params[1] < 0 || params[1] > 255) {
            throw new JSAFE_InvalidParameterException("RC5 rounds " + params[1] + ", not 0 to 255");
        }
        clearSensitiveData();
        wordSize = params[0];
        context = wordSize == 32 ? new RC5Context32(params[1]) : new RC5Context64(params[1]);
    }

    public String getAlgorithm() {
        return "RC5";
    }

    /** Two words: 8 or 16 bytes. */
    public int getBlockSize() {
        return wordSize / 4;
    }

    /**
     * Sets the key on the object and expands it.
     * @param random Not used.
     */
    public void initSecretKey(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException {
        byte[] data;
        try {
            data = key.getSecretKeyData(key.getKeyWrappingFormat(false));
        } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
        context.setKey(data, 0, data.length);
        overwrite(data);
    }

    public int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        context.unmaskKey();
        context.encryptBlock(in, inOff, out, outOff);
        context.remaskKey();
        return getBlockSize();
    }

    public int decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        context.unmaskKey();
        context.decryptBlock(in, inOff, out, outOff);
        context.remaskKey();
        return getBlockSize();
    }

    /** Clears the key schedule. */
    public void clearSensitiveData() {
        super.clearSensitiveData();
        if (context != null) {
            context.clearSensitiveData();
        }
    }
}
