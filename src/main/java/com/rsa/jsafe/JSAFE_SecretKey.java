package com.rsa.jsafe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A secret (symmetric) key: an algorithm name, the range of key sizes in bits it takes, and the key bytes.
 */
public abstract class JSAFE_SecretKey extends JSAFE_Object implements JSAFE_Key, Serializable {

    /** Format of the key bytes alone; getSecretKeyData reads every format name but ALGORITHM_AND_KEY this way. */
    public static final String KEY_BYTES = "KeyBytes";

    /** Format that carries the algorithm name before the key bytes, read back by decodeWrappedKey. */
    public static final String ALGORITHM_AND_KEY = "AlgorithmAndKey";

    private final String algorithm;
    private final int minBits;
    private final int maxBits;
    private byte[] keyData;

    protected JSAFE_SecretKey(String algorithm, int minBits, int maxBits) {
        this.algorithm = algorithm;
        this.minBits = minBits;
        this.maxBits = maxBits;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** Sets the key bytes; their size in bits must lie in the key's range. */
    public void setSecretKeyData(byte[] data, int offset, int length) throws JSAFE_InvalidKeyException {
        if (length * 8 < minBits || length * 8 > maxBits) {
            throw new JSAFE_InvalidKeyException("key of " + length * 8 + " bits, not " + minBits + " to " + maxBits);
        }
        overwrite(keyData);
        keyData = Arrays.copyOfRange(data, offset, offset + length);
    }

    /** Returns a fresh copy of the key in the given format, which the caller may overwrite. */
    public byte[] getSecretKeyData(String format) throws JSAFE_InvalidUseException, JSAFE_UnimplementedException {
        if (keyData == null) {
            throw new JSAFE_InvalidUseException("no key data set");
        }
        if (!ALGORITHM_AND_KEY.equals(format)) {
            return keyData.clone();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(algorithm);
            out.writeShort(keyData.length);
            out.write(keyData);
        } catch (IOException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
        return bytes.toByteArray();
    }

    /** The format a key is wrapped in: with or without its algorithm name. */
    public String getKeyWrappingFormat(boolean withAlgorithmId) {
        return withAlgorithmId ? ALGORITHM_AND_KEY : KEY_BYTES;
    }

    /** Returns an empty key of the named algorithm; the device is not used. */
    public static JSAFE_SecretKey getInstance(String algorithm, String device) throws JSAFE_UnimplementedException {
        JSAFE_SecretKey key = new SizedSecretKey();
        if (key.getAlgorithm().equals(algorithm)) {
            return key;
        }
        throw new JSAFE_UnimplementedException("no secret key of algorithm " + algorithm);
    }

    /** Reads a key written in the ALGORITHM_AND_KEY format, starting at offset. */
    public static JSAFE_SecretKey decodeWrappedKey(byte[] data, int offset, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        byte[] keyBytes = null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            JSAFE_SecretKey key = getInstance(in.readUTF(), device);
            keyBytes = new byte[in.readUnsignedShort()];
            in.readFully(keyBytes);
            key.setSecretKeyData(keyBytes, 0, keyBytes.length);
            return key;
        } catch (IOException e) {
            throw new JSAFE_InvalidKeyException("truncated wrapped key");
        } finally {
            JSAFE_Obfuscator.wipe(keyBytes);
        }
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        overwrite(keyData);
        keyData = null;
    }
}
