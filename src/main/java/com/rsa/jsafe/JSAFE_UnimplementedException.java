/*
 * Thrown when no algorithm matches a requested name, format or algorithm identifier.
 */
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends JSAFE_Exception {

    public JSAFE_UnimplementedException(String message) {
        super(message);
    }
}
