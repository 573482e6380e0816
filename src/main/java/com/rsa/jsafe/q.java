package com.rsa.jsafe;

/** The masker of a byte array, under the byte[] method names of the key classes. */
class q extends KeyMasker {

    q(byte[] array) {
        super(array);
    }

    /** Masks the array. */
    void c() {
        activate();
    }

    /** Unmasks the array. */
    void d() {
        deactivate();
    }
}
