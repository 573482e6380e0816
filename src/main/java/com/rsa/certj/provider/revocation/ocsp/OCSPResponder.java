package com.rsa.certj.provider.revocation.ocsp;

/** The flags that OCSPRequest's loops and branches read: with these every loop does its full work. */
public final class OCSPResponder {

    private OCSPResponder() {
    }

    /** Non-zero: every certificate is handled and each branch keeps the value it chose. */
    static int controlFlag() {
        return 1;
    }

    /** Zero: the certificate chain loops run over every certificate. */
    static int loopFlag() {
        return 0;
    }
}
