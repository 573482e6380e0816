package com.rsa.certj.xml;

import java.util.Arrays;
import java.util.Base64;

/** Base64 for XML text: encoded on one line, decoded skipping whitespace and line breaks. */
public final class Base64Transformer {

    private Base64Transformer() {
    }

    public static byte[] encodeBase64(byte[] data, int offset, int length) {
        return Base64.getEncoder().encode(Arrays.copyOfRange(data, offset, offset + length));
    }

    public static byte[] decodeBase64Data(byte[] data, int offset, int length) {
        return Base64.getMimeDecoder().decode(Arrays.copyOfRange(data, offset, offset + length));
    }
}
