package com.rsa.jsafe;

/** Default implementation classes of the arithmetic. */
public final class ArithmeticDefaults {

    private ArithmeticDefaults() {
    }

    /** The default JCMPInteger class; it has a public no-argument constructor. */
    public static Class getIntegerClass() {
        return JCMPInt.class;
    }
}
