/*
 * Thrown when an operation runs without key data, or when a signature step fails.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends JSAFE_Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
