package com.rsa.certj.cert;

/** Thrown when a name (X.500 or general name) cannot be read, built or encoded. */
public class NameException extends Exception {

    public NameException(String message) {
        super(message);
    }
}
