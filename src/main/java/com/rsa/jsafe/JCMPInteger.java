package com.rsa.jsafe;

/** A multi-precision non-negative integer, as the key and algorithm classes use it. */
public interface JCMPInteger {

    void setValue(byte[] bytes, int offset, int n);

    /** result = this - x. */
    void subtract(JCMPInteger x, JCMPInteger result) throws JSAFE_InputException;

    int compareTo(JCMPInteger operand);

    byte[] toFixedLenOctetString(int len) throws JSAFE_InputException;

    /** product = this * multiplier. */
    void multiply(JCMPInteger multiplier, JCMPInteger product);

    void divide(JCMPInteger divisor, JCMPInteger quotient, JCMPInteger remainder) throws JSAFE_InputException;

    void clearSensitiveData();
}
