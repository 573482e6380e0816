package com.rsa.jsafe;

/** Base of the checked exceptions of the jsafe library. */
public class JSAFE_Exception extends Exception {

    public JSAFE_Exception(String message) {
        super(message);
    }
}
