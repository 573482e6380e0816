package com.rsa.certj.cert;

/** The supertype of the certificate types. */
public abstract class Certificate {
}
