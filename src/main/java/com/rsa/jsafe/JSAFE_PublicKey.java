package com.rsa.jsafe;

import java.util.Arrays;

/** Base of the public key objects. */
public abstract class JSAFE_PublicKey extends JSAFE_Object implements JSAFE_Key {

    public abstract String getAlgorithm();

    public abstract String[] getSupportedGetFormats();

    public abstract byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

    /** Copies the base state of other into this copy; the base holds none. */
    void copyBaseState(JSAFE_PublicKey other) {
    }

    /** Compares two key values (the first and third arguments); public values are not masked. */
    boolean valuesEqual(byte[] mine, byte[] mineMask, byte[] other, byte[] otherMask) {
        return Arrays.equals(mine, other);
    }
}
