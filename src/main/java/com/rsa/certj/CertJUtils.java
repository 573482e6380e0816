package com.rsa.certj;

import java.util.Arrays;

/** Small helpers shared by the certj classes. */
public final class CertJUtils {

    private CertJUtils() {
    }

    /** Whether both arrays are null or hold the same bytes. */
    public static boolean byteArraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
