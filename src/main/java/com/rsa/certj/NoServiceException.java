package com.rsa.certj;

/** Thrown when a service that an operation needs is not available. */
public class NoServiceException extends CertJException {

    public NoServiceException(String message) {
        super(message);
    }
}
