/*
 * Checked JSAFE_Exception subtype that carries only a message string.
 */
package com.rsa.jsafe;

public class JSAFE_IVException extends JSAFE_Exception {

    public JSAFE_IVException(String message) {
        super(message);
    }
}
