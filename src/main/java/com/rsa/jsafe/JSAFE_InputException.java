/*
 * Checked exception that DerCodec reading raises; read converts it to JSAFE_InvalidKeyException.
 */
package com.rsa.jsafe;

public class JSAFE_InputException extends JSAFE_Exception {

    public JSAFE_InputException(String message) {
        super(message);
    }
}
