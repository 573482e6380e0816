package com.rsa.jsafe;

/**
 * The masker of one sensitive array. Masking is plain: the array stays in the clear, so every
 * reader gets the right value whether it is masked or not, and each operation changes nothing.
 */
class KeyMasker {

    /** Masks the array. */
    void activate() {
    }

    void sync() {
        activate();
    }

    /** Unmasks the array. */
    void deactivate() {
    }

    void invalidate() {
        deactivate();
    }

    /** Drops the mask before the array is rewritten. */
    void reset() {
        deactivate();
    }
}
