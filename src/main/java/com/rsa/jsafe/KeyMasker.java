package com.rsa.jsafe;

/**
 * Masking state of one sensitive array. The values stay in the clear (plain masking), so every
 * reader gets the right value whether the array is masked or not; only the state is tracked.
 */
class KeyMasker {

    private Object array;
    private boolean masked;

    KeyMasker(Object array) {
        this.array = array;
    }

    /** Masks the array. */
    void activate() {
        masked = array != null;
    }

    void sync() {
        activate();
    }

    /** Unmasks the array. */
    void deactivate() {
        masked = false;
    }

    void invalidate() {
        deactivate();
    }

    /** Drops the mask before the array is rewritten. */
    void reset() {
        masked = false;
    }

    boolean isMasked() {
        return masked;
    }

    void release() {
        masked = false;
        array = null;
    }
}
