package com.rsa.certj.cert;

/** Thrown when a certificate, CRL or extension cannot be read, built or encoded. */
public class CertificateException extends Exception {

    public CertificateException(String message) {
        super(message);
    }
}
