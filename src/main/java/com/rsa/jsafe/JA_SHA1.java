package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The SHA-1 hash (FIPS 180-4); the JDK's MessageDigest does the digest work. */
public class JA_SHA1 implements HashAlgorithm {

    /** SHA-1 hashes 64-byte blocks. */
    public static final int BLOCK_SIZE = 64;

    private final MessageDigest digest;

    public JA_SHA1() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    /** Returns the 20-byte digest of the data given so far and starts over. */
    public byte[] digest() {
        return digest.digest();
    }
}
