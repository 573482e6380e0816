package com.rsa.jsafe;

/** Public key for the RSA algorithm: the modulus n and the public exponent e. */
public class JA_RSAPublicKey extends JSAFE_PublicKey {

    /** The one key data format: two tokens, the modulus and the public exponent. */
    public static final String FORMAT = "RSAPublicKey";

    private byte[] modulus;
    private byte[] exponent;

    public String getAlgorithm() {
        return "RSA";
    }

    public String[] getSupportedGetFormats() {
        return modulus == null ? new String[0] : new String[] {FORMAT};
    }

    public void setKeyData(String format, byte[][] tokens) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        if (!FORMAT.equals(format)) {
            throw new JSAFE_UnimplementedException("Unknown RSA public key format: " + format);
        }
        if (tokens == null || tokens.length != 2 || tokens[0] == null || tokens[1] == null) {
            throw new JSAFE_InvalidKeyException("An RSA public key takes two tokens");
        }
        modulus = tokens[0].clone();
        exponent = tokens[1].clone();
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (!FORMAT.equals(format) || modulus == null) {
            throw new JSAFE_UnimplementedException("Unknown RSA public key format: " + format);
        }
        return new byte[][] {modulus.clone(), exponent.clone()};
    }
}
