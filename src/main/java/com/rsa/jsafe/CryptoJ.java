package com.rsa.jsafe;

/** Library-wide settings. */
public final class CryptoJ {

    private CryptoJ() {
    }

    /** The operating mode; 0 is the default mode, in which generation always runs seeded. */
    public static int getMode() {
        return 0;
    }
}
