package com.rsa.jsafe;

/** Base of the algorithm parameter objects. */
public abstract class JSAFE_Parameters extends JSAFE_Object {

    /** Copies the base state of other into this copy; the base holds none. */
    void copyStateFrom(JSAFE_Parameters other) {
    }
}
