package com.rsa.jsafe;

/**
 * Base of the secret key objects, in the minimal form the asymmetric cipher's key wrapping
 * needs: the key bytes and their bounds. The algorithm key classes come with the symmetric ciphers.
 */
public abstract class JSAFE_SecretKey extends JSAFE_Object implements JSAFE_Key {

    private final String algorithm;
    private final int minimumBits;
    private final int maximumBits;
    private byte[] keyData;

    JSAFE_SecretKey(String algorithm, int minimumBits, int maximumBits) {
        this.algorithm = algorithm;
        this.minimumBits = minimumBits;
        this.maximumBits = maximumBits;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** A fresh copy of the key bytes. */
    public byte[] getSecretKeyData(String format) throws JSAFE_UnimplementedException {
        if (keyData == null) {
            throw new JSAFE_UnimplementedException("No key data set");
        }
        return keyData.clone();
    }

    /** The format in which the key is wrapped: its raw bytes. */
    public String getKeyWrappingFormat(boolean withAlgorithmId) {
        return algorithm;
    }

    public static JSAFE_SecretKey decodeWrappedKey(byte[] data, int offset, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        throw new JSAFE_UnimplementedException("No secret key algorithm is available");
    }

    public static JSAFE_SecretKey getInstance(String algorithm, String device) throws JSAFE_UnimplementedException {
        throw new JSAFE_UnimplementedException("No secret key algorithm is available: " + algorithm);
    }

    public void setSecretKeyData(byte[] data, int offset, int length) throws JSAFE_InvalidKeyException {
        int bits = normalizeBits(length * 8);
        if (bits < minimumBits || bits > maximumBits) {
            throw new JSAFE_InvalidKeyException("Invalid key length");
        }
        clearSensitiveData();
        keyData = new byte[length];
        System.arraycopy(data, offset, keyData, 0, length);
    }

    int normalizeBits(int bits) {
        return bits;
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        overwrite(keyData);
        keyData = null;
    }
}
