package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/** The padding of the blocks of an asymmetric cipher. */
abstract class PaddingScheme implements Cloneable, Serializable {

    public abstract String getName();

    public abstract boolean requiresRandom();

    /** The longest message a block of blockSize bytes holds, or -1 for no limit. */
    public abstract int maxInputLength(int blockSize);

    /** The number of bytes padding adds to inputLength bytes. */
    public abstract int paddedLength(int inputLength, int blockSize);

    /** Pads the message at block[offset..offset+length) in place to blockSize bytes; returns the bytes added. */
    public abstract int pad(byte[] block, int offset, int length, int blockSize, Object context, SecureRandom random)
        throws JSAFE_PaddingException;

    /** Removes the padding of block[offset..offset+length), moving the message to offset 0; returns its length. */
    public abstract int unpad(byte[] block, int offset, int length, Object context) throws JSAFE_PaddingException;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
