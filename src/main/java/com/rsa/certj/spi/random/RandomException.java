package com.rsa.certj.spi.random;

import com.rsa.certj.CertJException;

/** Thrown when no random object can be had. */
public class RandomException extends CertJException {

    public RandomException(String message) {
        super(message);
    }
}
