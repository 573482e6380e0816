package com.rsa.certj.provider.pki.cmp;

/**
 * A slice of a byte array held by a PKIHeader field; the constructors take the owning header
 * first and an unused argument last. Null data is a slice of length 0.
 */
final class CmpBytes {

    private final byte[] data;
    private final int offset;
    private final int length;

    CmpBytes(PKIHeader header, byte[] data, Object unused) {
        this(header, data, 0, data == null ? 0 : data.length, unused);
    }

    CmpBytes(PKIHeader header, byte[] data, int offset, int length, Object unused) {
        this.data = data;
        this.offset = data == null ? 0 : offset;
        this.length = data == null ? 0 : length;
    }

    static byte[] dataOf(CmpBytes bytes) {
        return bytes.data;
    }

    static int offsetOf(CmpBytes bytes) {
        return bytes.offset;
    }

    static int lengthOf(CmpBytes bytes) {
        return bytes.length;
    }

    /** A copy of the slice; null for null data. */
    static byte[] bytesOf(CmpBytes bytes) {
        if (bytes.data == null) {
            return null;
        }
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes.data, bytes.offset, copy, 0, bytes.length);
        return copy;
    }
}
