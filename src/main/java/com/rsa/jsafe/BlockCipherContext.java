package com.rsa.jsafe;

/** The keyed state of a block cipher: the key schedule and the transform of one block. */
abstract class BlockCipherContext {

    abstract void setKey(byte[] key, int offset, int length);

    abstract void encryptBlock(byte[] input, int inOffset, byte[] output, int outOffset);

    abstract void decryptBlock(byte[] input, int inOffset, byte[] output, int outOffset);

    /** Masks the key schedule. */
    abstract void remaskKey();

    /** Unmasks the key schedule before it is read. */
    abstract void unmaskKey();

    /** Subclasses clear their own state and call this; the base holds none. */
    void clearSensitiveData() {
    }
}
