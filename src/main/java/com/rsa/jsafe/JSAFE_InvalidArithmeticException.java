/*
 * Checked JSAFE_Exception subtype that carries only a message string.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidArithmeticException extends JSAFE_Exception {

    public JSAFE_InvalidArithmeticException(String message) {
        super(message);
    }
}
