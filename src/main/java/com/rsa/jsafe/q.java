package com.rsa.jsafe;

/** The masker of a byte array, under the method names of the key classes. */
class q extends KeyMasker {

    /** Masks the array. */
    void c() {
        activate();
    }

    /** Unmasks the array. */
    void d() {
        deactivate();
    }
}
