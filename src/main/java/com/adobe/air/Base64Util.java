package com.adobe.air;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 encoding of byte arrays.
 */
public final class Base64Util
{
    private Base64Util()
    {
    }

    /** Encodes the first length bytes of data. */
    public static String encode(byte[] data, int length)
    {
        return Base64.getEncoder().encodeToString(Arrays.copyOf(data, length));
    }
}
