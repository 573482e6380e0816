package com.rsa.certj.xml;

import java.math.BigInteger;

/** Conversions between the content octets of a DER INTEGER and its decimal form in XML. */
public final class ParserHandler {

    private ParserHandler() {
    }

    public static String byteArrayToIntString(byte[] value, int offset, int length) {
        return new BigInteger(value, offset, length).toString();
    }

    /** Surrounding whitespace is ignored. */
    public static byte[] intStringToByteArray(String value) {
        return new BigInteger(value.trim()).toByteArray();
    }
}
