package com.rsa.jsafe;

/**
 * The masker of one sensitive array. Masking is plain: the array stays in the clear, so every
 * reader gets the right value whether it is masked or not, and each operation changes nothing.
 */
class KeyMasker {

    /** Masks the array. */
    void mask() {
    }

    /** Unmasks the array, also before it is rewritten. */
    void unmask() {
    }
}
