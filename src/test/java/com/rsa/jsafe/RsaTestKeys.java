/*
 * Generates one 1024-bit RSA key pair when the class loads and exposes it as a java.security
 * KeyPair and as eight unsigned big-endian byte arrays, in the order of the CRT key's fields. The
 * static fields depend on their declaration order: PAIR, then CRT, then TOKENS. privateKey gives a
 * JA_RSAPrivateKey fresh copies of all eight arrays. publicKey passes the shared modulus and
 * exponent arrays themselves.
 */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

/** One RSA key pair that java.security generated, as the key classes take it. */
final class RsaTestKeys {

    static final KeyPair PAIR = generate();
    static final RSAPrivateCrtKey CRT = (RSAPrivateCrtKey) PAIR.getPrivate();
    /** n, e, d, p, q, dP, dQ, qInv. */
    static final byte[][] TOKENS = {
        bytes(CRT.getModulus()), bytes(CRT.getPublicExponent()), bytes(CRT.getPrivateExponent()),
        bytes(CRT.getPrimeP()), bytes(CRT.getPrimeQ()), bytes(CRT.getPrimeExponentP()),
        bytes(CRT.getPrimeExponentQ()), bytes(CRT.getCrtCoefficient())};

    private RsaTestKeys() {
    }

    static JA_RSAPrivateKey privateKey() throws JSAFE_Exception {
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        // The key receives copies, so the arrays in TOKENS are never handed to it.
        key.setKeyData(copy(TOKENS));
        return key;
    }

    static JA_RSAPublicKey publicKey() throws JSAFE_Exception {
        JA_RSAPublicKey key = new JA_RSAPublicKey();
        key.setKeyData(JA_RSAPublicKey.FORMAT, new byte[][] {TOKENS[0], TOKENS[1]});
        return key;
    }

    static byte[][] copy(byte[][] tokens) {
        byte[][] copy = new byte[tokens.length][];
        for (int i = 0; i < tokens.length; i++) {
            copy[i] = tokens[i].clone();
        }
        return copy;
    }

    private static KeyPair generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // A static initializer cannot throw a checked exception, so a missing RSA generator
            // becomes an unchecked one and fails class loading.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(BigInteger value) {
        byte[] b = value.toByteArray();
        // toByteArray is two's complement, so a positive value with its top bit set gains a sign
        // byte; 255 gives {0x00, 0xff}, trimmed to {0xff}.
        return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
