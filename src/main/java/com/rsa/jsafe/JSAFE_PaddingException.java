/*
 * Thrown by OAEP when a message is too long or a block fails to decode.
 */
package com.rsa.jsafe;

public class JSAFE_PaddingException extends JSAFE_Exception {

    public JSAFE_PaddingException(String message) {
        super(message);
    }
}
