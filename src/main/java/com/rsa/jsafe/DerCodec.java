package com.rsa.jsafe;

import java.util.Arrays;

/**
 * The DER that the key and parameter encodings (DHPrivateKeyEncoding, DSAPrivateKeyEncoding, DSAPublicKeyEncoding,
 * RSAPrivateKeyEncoding, DSAParameterEncoding) write and read:
 * a writer of tag-length-value elements and a reader over one region of an encoding.
 */
final class DerCodec {
    static final int INTEGER = 0x02, BIT_STRING = 0x03, OCTET_STRING = 0x04, NULL = 0x05, OID = 0x06, SEQUENCE = 0x30;
    /** Contents of the object identifiers id-dsa (1.2.840.10040.4.1) and the older dsa (1.3.14.3.2.12). */
    static final byte[] ID_DSA = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x38, 0x04, 0x01};
    static final byte[] OIW_DSA = {0x2B, 0x0E, 0x03, 0x02, 0x0C};

    final byte[] buf;
    int pos;
    final int end;

    DerCodec(byte[] buf, int pos, int end) {
        this.buf = buf;
        this.pos = pos;
        this.end = end;
    }

    int length() {
        return end - pos;
    }

    boolean more() {
        return pos < end;
    }

    /** Whether the contents equal these bytes. */
    boolean is(byte[] contents) {
        return Arrays.equals(buf, pos, end, contents, 0, contents.length);
    }

    /** Reads the next element, which must carry this tag, and returns a reader over its contents. */
    DerCodec read(int tag) throws JSAFE_InputException {
        if (pos + 2 > end || (buf[pos] & 0xFF) != tag) {
            throw new JSAFE_InputException("DER: element " + tag + " expected");
        }
        int start = pos + 2;
        int length = buf[pos + 1] & 0xFF;
        if (length > 0x80 && length <= 0x84 && start + length - 0x80 <= end) {
            int count = length - 0x80;
            length = 0;
            while (count-- > 0) {
                length = length << 8 | buf[start++] & 0xFF;
            }
        } else if (length >= 0x80) {
            throw new JSAFE_InputException("DER: bad length");
        }
        if (length < 0 || length > end - start) {
            throw new JSAFE_InputException("DER: truncated element");
        }
        pos = start + length;
        return new DerCodec(buf, start, pos);
    }

    /** An element holding the concatenated parts. */
    static byte[] encode(int tag, byte[]... parts) {
        int n = 0;
        for (byte[] part : parts) {
            n += part.length;
        }
        int lengthBytes = n < 0x80 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x1000000 ? 3 : 4;
        byte[] out = new byte[2 + lengthBytes + n];
        out[0] = (byte) tag;
        out[1] = (byte) (lengthBytes == 0 ? n : 0x80 | lengthBytes);
        for (int i = 0; i < lengthBytes; i++) {
            out[2 + i] = (byte) (n >>> 8 * (lengthBytes - 1 - i));
        }
        int at = 2 + lengthBytes;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    /** The INTEGER of an unsigned big-endian value (leading zero bytes allowed). */
    static byte[] integer(byte[] value) {
        int off = 0;
        while (off < value.length && value[off] == 0) {
            off++;
        }
        int pad = off == value.length || (value[off] & 0x80) != 0 ? 1 : 0;
        byte[] contents = new byte[value.length - off + pad];
        System.arraycopy(value, off, contents, pad, value.length - off);
        return encode(INTEGER, contents);
    }

    static byte[] integer(int value) {
        return integer(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    /**
     * The AlgorithmIdentifier of DSA with its Dss-Parms (X9.57); the selector null takes id-dsa, any
     * other the older identifier. Without p, q and g the parameters are absent.
     */
    static byte[] dsaAlgorithmId(String selector, byte[] p, byte[] q, byte[] g) {
        byte[] oid = encode(OID, selector == null ? ID_DSA : OIW_DSA);
        if (p == null || q == null || g == null) {
            return encode(SEQUENCE, oid);
        }
        return encode(SEQUENCE, oid, encode(SEQUENCE, integer(p), integer(q), integer(g)));
    }

    /** Reads a DSA AlgorithmIdentifier: readers over p, q and g, or null when it has no parameters. */
    static DerCodec[] readDsaAlgorithmId(DerCodec in) throws JSAFE_InputException {
        DerCodec algorithm = in.read(SEQUENCE);
        DerCodec oid = algorithm.read(OID);
        if (!oid.is(ID_DSA) && !oid.is(OIW_DSA)) {
            throw new JSAFE_InputException("DER: not a DSA algorithm identifier");
        }
        if (!algorithm.more() || algorithm.buf[algorithm.pos] == NULL) {
            return null;
        }
        DerCodec parameters = algorithm.read(SEQUENCE);
        return new DerCodec[] {parameters.read(INTEGER), parameters.read(INTEGER), parameters.read(INTEGER)};
    }
}
