package com.rsa.jsafe;

import java.security.SecureRandom;

/** A block cipher keyed with a secret key that transforms one block at a time. */
public interface BlockCipherAlgorithm {

    String getAlgorithm();

    int getBlockSize();

    void setParameters(int[] params) throws JSAFE_InvalidParameterException;

    void initSecretKey(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException;

    /** Encrypts the block at inOff into out at outOff; returns the block size. */
    int encryptBlock(byte[] in, int inOff, byte[] out, int outOff);

    /** Decrypts the block at inOff into out at outOff; returns the block size. */
    int decryptBlock(byte[] in, int inOff, byte[] out, int outOff);
}
