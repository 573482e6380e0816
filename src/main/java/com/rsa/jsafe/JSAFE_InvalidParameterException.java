/*
 * Checked JSAFE_Exception subtype that carries only a message string.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends JSAFE_Exception {

    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
