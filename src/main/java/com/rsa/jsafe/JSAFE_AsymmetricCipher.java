/*
 * A public front for asymmetric encryption, decryption, raw signing and recovery: each public
 * method forwards to a protected abstract hook that a subclass such as JG_AsymmetricCipher
 * supplies. getInstance builds an RSA engine and OAEP padding and accepts only the transformation
 * name they form together. The four init methods each pass a one-slot status array to their hook
 * and turn a returned error string into an exception through check. After init, the update and
 * final methods carry the data, and the reInit methods restart the operation.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * An asymmetric cipher: an engine and a padding scheme, driven block by block. Encryption pads
 * and applies the public key (or the private key, to sign); decryption applies the private key
 * (or the public key, to recover) and removes the padding.
 */
public abstract class JSAFE_AsymmetricCipher extends JSAFE_Object implements Serializable {

    /**
     * The device name given to getInstance, carried over to another cipher by copyBaseState.
     */
    private String device;

    /**
     * A cipher for a transformation "engine/padding"; the one available is "RSA/OAEP" (SHA-1, MGF1).
     */
    public static JSAFE_AsymmetricCipher getInstance(String transformation, String device)
        throws JSAFE_UnimplementedException {
        // The engine and padding are built before the name check because the accepted name comes
        // from them, such as "RSA/OAEP"; the comparison ignores case.
        AsymmetricEngine engine = new JA_RSA();
        PaddingScheme padding = new OaepPaddingScheme();
        if (!transformation.equalsIgnoreCase(engine.getAlgorithm() + "/" + padding.getName())) {
            throw new JSAFE_UnimplementedException("Unknown transformation: " + transformation);
        }
        JSAFE_AsymmetricCipher cipher = new JG_AsymmetricCipher(engine, padding);
        cipher.device = device;
        return cipher;
    }

    public String getDevice() {
        return device;
    }

    /**
     * The same bytes as getEncodedParameters.
     */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        return getEncodedParameters();
    }

    public int getOutputBufferSize(int inputLength) {
        return computeOutputSize(inputLength);
    }

    public void encryptInit(JSAFE_PublicKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        int[] status = new int[1];
        // A public key for encryption goes to initEncrypt along with the random generator.
        check(initEncrypt(key, random, null, status), status);
    }

    /** Pads and applies the private key (a raw signature). */
    public void encryptInit(JSAFE_PrivateKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        int[] status = new int[1];
        // A private key here goes to initDecrypt, the hook that applies the private key, so
        // padding then the private key gives a raw signature.
        check(initDecrypt(key, random, null, status), status);
    }

    public void decryptInit(JSAFE_PrivateKey key) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        int[] status = new int[1];
        // Decryption with a private key uses initDecryptPrivate, which takes no random generator.
        check(initDecryptPrivate(key, null, status), status);
    }

    /** Applies the public key and removes the padding (recovers a raw signature). */
    public void decryptInit(JSAFE_PublicKey key) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        int[] status = new int[1];
        // A public key for decryption goes to initEncryptPublic, the hook that applies the public
        // key.
        check(initEncryptPublic(key, null, status), status);
    }

    /**
     * Restarts through the subclass hook without a new init.
     */
    public void encryptReInit() throws JSAFE_InvalidUseException {
        restartEncrypt();
    }

    public void decryptReInit() throws JSAFE_InvalidUseException {
        restartDecrypt();
    }

    public int encryptUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException {
        return processEncrypt(input, inputOffset, inputLength, output, outputOffset);
    }

    public int encryptFinal(byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        return finishEncrypt(output, outputOffset);
    }

    public int decryptUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException {
        return processDecrypt(input, inputOffset, inputLength, output, outputOffset);
    }

    public int decryptFinal(byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        return finishDecrypt(output, outputOffset);
    }

    /** Encrypts the key's data, with the algorithm identifier around it when asked. */
    public byte[] wrapKey(JSAFE_SecretKey key, boolean withAlgorithmId) throws JSAFE_InvalidUseException {
        // Whether the algorithm identifier surrounds the result is left to the subclass through
        // wrapSecretKey.
        return wrapSecretKey(key, withAlgorithmId);
    }

    public abstract JSAFE_SecretKey unwrapSecretKey(byte[] wrappedKey, int offset, int length,
        boolean withAlgorithmId, String algorithm, String device) throws JSAFE_InvalidUseException;

    public abstract byte[] getEncodedParameters() throws JSAFE_UnimplementedException;

    public void clearSensitiveData() {
        // The subclass state is reset before the base class clears its own data.
        resetState();
        super.clearSensitiveData();
    }

    protected void copyBaseState(JSAFE_AsymmetricCipher other) {
        device = other.device;
    }

    /** An init hook's error: status 3 is a call in the wrong state, any other a key the engine refused. */
    private static void check(String error, int[] status) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        // A null error means the hook's init succeeded.
        if (error == null) {
            return;
        }
        // The status slot is filled by the hook; only its value 3 changes the exception type.
        if (status[0] == 3) {
            throw new JSAFE_InvalidUseException(error);
        }
        throw new JSAFE_InvalidKeyException(error);
    }

    protected abstract int computeOutputSize(int inputLength);

    protected abstract String initEncrypt(JSAFE_PublicKey key, SecureRandom random, JSAFE_Session[] sessions, int[] status);

    protected abstract String initDecrypt(JSAFE_PrivateKey key, SecureRandom random, JSAFE_Session[] sessions, int[] status);

    protected abstract String initDecryptPrivate(JSAFE_PrivateKey key, JSAFE_Session[] sessions, int[] status);

    protected abstract String initEncryptPublic(JSAFE_PublicKey key, JSAFE_Session[] sessions, int[] status);

    protected abstract void restartEncrypt() throws JSAFE_InvalidUseException;

    protected abstract void restartDecrypt() throws JSAFE_InvalidUseException;

    protected abstract byte[] wrapSecretKey(JSAFE_SecretKey key, boolean withAlgorithmId) throws JSAFE_InvalidUseException;

    protected abstract int processEncrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException;

    protected abstract int finishEncrypt(byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException;

    protected abstract int processDecrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException;

    protected abstract int finishDecrypt(byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException;

    protected abstract void resetState();
}
