package com.rsa.jsafe;

import java.util.Arrays;

/** Base of the private key objects. */
public abstract class JSAFE_PrivateKey extends JSAFE_Object implements JSAFE_Key {

    public abstract String getAlgorithm();

    public abstract String[] getSupportedGetFormats();

    public abstract byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

    public abstract byte[][] getKeyData();

    /** Copies the base state of other into this copy; the base holds none. */
    void copyBaseState(JSAFE_PrivateKey other) {
    }

    /** Compares two key values, each unmasked while it is read when its masker is given. */
    boolean valuesEqual(byte[] mine, KeyMasker mineMask, byte[] other, KeyMasker otherMask) {
        if (mineMask != null) {
            mineMask.unmask();
        }
        if (otherMask != null) {
            otherMask.unmask();
        }
        boolean equal = Arrays.equals(mine, other);
        if (mineMask != null) {
            mineMask.mask();
        }
        if (otherMask != null) {
            otherMask.mask();
        }
        return equal;
    }
}
