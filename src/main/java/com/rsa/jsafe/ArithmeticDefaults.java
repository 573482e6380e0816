package com.rsa.jsafe;

/** The default arithmetic of the algorithms. */
final class ArithmeticDefaults {

    private ArithmeticDefaults() {
    }

    /** The default JCMPInteger class, with a public no-argument constructor. */
    static Class getIntegerClass() {
        return JCMPInt.class;
    }
}
