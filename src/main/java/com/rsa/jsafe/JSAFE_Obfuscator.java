package com.rsa.jsafe;

import java.util.Arrays;

/** Static helpers that bind maskers to sensitive arrays, copy and wipe them. */
final class JSAFE_Obfuscator {

    private JSAFE_Obfuscator() {
    }

    /** A masker for this array, not yet masked. */
    static KeyMasker createMasker(Object data) {
        return new KeyMasker();
    }

    /** A plain copy of a (possibly masked) array. */
    static byte[] copyArray(byte[] data, KeyMasker masker) {
        return data == null ? null : data.clone();
    }

    static Object copyArray(Object data, KeyMasker masker) throws CloneNotSupportedException {
        if (data instanceof int[]) {
            return ((int[]) data).clone();
        }
        if (data instanceof long[]) {
            return ((long[]) data).clone();
        }
        throw new CloneNotSupportedException();
    }

    /** A masker for a copied array, already masked. */
    static KeyMasker attachMasker(Object data) {
        KeyMasker masker = new KeyMasker();
        masker.mask();
        return masker;
    }

    /** Wipes the array; its masker (which may be null) is dropped with it. */
    static void clearArray(byte[] data, KeyMasker masker) {
        wipe(data);
    }

    static void clearArray(int[] data, KeyMasker masker) {
        wipeMasked(data, masker);
    }

    static void wipeMasked(Object data, KeyMasker masker) {
        if (data instanceof int[]) {
            wipe((int[]) data);
        } else if (data instanceof long[]) {
            wipe((long[]) data);
        }
    }

    /** Zero-fills the array; null is ignored. */
    static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    static void wipe(int[] data) {
        if (data != null) {
            Arrays.fill(data, 0);
        }
    }

    static void wipe(long[] data) {
        if (data != null) {
            Arrays.fill(data, 0L);
        }
    }
}
