/*
 * Thrown for key sizes out of range, wrong key algorithms and malformed key encodings.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidKeyException extends JSAFE_Exception {

    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
