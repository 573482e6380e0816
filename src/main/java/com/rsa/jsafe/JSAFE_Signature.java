package com.rsa.jsafe;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import sun.security.x509.AlgorithmId;

/**
 * A signature object over the JDK's java.security.Signature. The algorithm is a JDK signature
 * name (for example SHA256withRSA); the private key is an RSA key whose key data are the eight
 * CRT tokens (modulus, public and private exponents, primes, prime exponents, coefficient).
 */
public final class JSAFE_Signature extends JSAFE_Object {

    private final String algorithm;
    private final String device;
    private final Signature signature;

    private JSAFE_Signature(String algorithm, String device, Signature signature) {
        this.algorithm = algorithm;
        this.device = device;
        this.signature = signature;
    }

    public static JSAFE_Signature getInstance(String algorithm, String device) throws JSAFE_Exception {
        try {
            return new JSAFE_Signature(algorithm, device, Signature.getInstance(algorithm));
        } catch (GeneralSecurityException | NullPointerException e) {
            throw new JSAFE_UnimplementedException("unknown signature algorithm " + algorithm);
        }
    }

    public String getDevice() {
        return device;
    }

    /** params: the supported algorithms take none; sessions are those of a PKCS #11 device, unused here. */
    public void signInit(JSAFE_PrivateKey key, JSAFE_Parameters params, SecureRandom random, JSAFE_Session[] sessions)
            throws JSAFE_Exception {
        byte[][] tokens = key == null ? null : key.getKeyData();
        if (tokens == null || tokens.length != 8) {
            throw new JSAFE_InvalidKeyException("no RSA private key to sign with");
        }
        BigInteger[] v = new BigInteger[8];
        for (int i = 0; i < 8; i++) {
            v[i] = new BigInteger(1, tokens[i]);
        }
        try {
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])), random);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void signUpdate(byte[] data, int offset, int length) throws JSAFE_Exception {
        try {
            signature.update(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public byte[] signFinal() throws JSAFE_Exception {
        try {
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    /** The DER of the AlgorithmIdentifier of the algorithm. */
    public byte[] getDERAlgorithmID() throws JSAFE_Exception {
        try {
            return AlgorithmId.get(algorithm).encode();
        } catch (GeneralSecurityException | IOException e) {
            throw new JSAFE_UnimplementedException("no algorithm identifier for " + algorithm);
        }
    }
}
