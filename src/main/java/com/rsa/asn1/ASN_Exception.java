package com.rsa.asn1;

/**
 * Class Definition: ASN_Exception
 *
 * Thrown when a template cannot be encoded or the input does not decode into it.
 */
public class ASN_Exception extends Exception {

    /**
     * @param message the exception message
     */
    public ASN_Exception(String message) {
        super(message);
    }

    /**
     * Returns a non-zero code, as CertJException.getErrorCode() does while its state is zero.
     *
     * @return 125
     */
    public static int getErrorCode() {
        return 125;
    }
}
