package com.rsa.certj;

/** Thrown when an operation cannot be carried out with the given data or settings. */
public class NotSupportedException extends CertJException {

    public NotSupportedException(String message) {
        super(message);
    }
}
