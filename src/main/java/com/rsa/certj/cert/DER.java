package com.rsa.certj.cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * DER helpers shared by the certificate types: the extent of an element, its children, and the
 * "special" tag word that getDERLen, getDEREncoding and the decoding constructors take. In that
 * word bits 0-4 hold the tag number and bits 21-23 the outer class (value >> 16: 0x80 context,
 * 0x40 application, 0xC0 private, 0x20 explicit). An explicit tag wraps the element, an implicit
 * one replaces its identifier octet, and a word without a class (0) leaves the element as it is.
 */
public final class DER {

    private DER() {
    }

    /** The number of identifier and length octets of the element at offset. */
    public static int headerLength(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset + 2 > data.length) {
            throw new IOException("DER element truncated at offset " + offset);
        }
        int first = data[offset + 1] & 0xff;
        if (first < 0x80) {
            return 2;
        }
        if (first == 0x80 || first > 0x84) {
            throw new IOException("unsupported DER length octet " + first);
        }
        return 2 + (first & 0x7f);
    }

    /** The number of content octets of the element at offset. */
    public static int contentLength(byte[] data, int offset) throws IOException {
        int header = headerLength(data, offset);
        if (offset + header > data.length) {
            throw new IOException("DER length truncated at offset " + offset);
        }
        int len = data[offset + 1] & 0xff;
        if (header > 2) {
            len = 0;
            for (int i = offset + 2; i < offset + header; i++) {
                len = (len << 8) | (data[i] & 0xff);
            }
        }
        if (len < 0 || len > data.length - offset - header) {
            throw new IOException("DER content truncated at offset " + offset);
        }
        return len;
    }

    /** The whole length (header and content) of the element at offset. */
    public static int length(byte[] data, int offset) throws IOException {
        return headerLength(data, offset) + contentLength(data, offset);
    }

    /** The offsets of the elements inside the constructed element at offset. */
    public static int[] children(byte[] data, int offset) throws IOException {
        int pos = offset + headerLength(data, offset);
        int end = pos + contentLength(data, offset);
        int[] found = new int[0];
        while (pos < end) {
            found = Arrays.copyOf(found, found.length + 1);
            found[found.length - 1] = pos;
            pos += length(data, pos);
        }
        if (pos != end) {
            throw new IOException("DER element overruns its parent at offset " + offset);
        }
        return found;
    }

    /**
     * A copy of the element at offset, taken out of the special tag word: an explicit tag is
     * unwrapped, an implicit one is replaced by universalId.
     */
    public static byte[] element(byte[] data, int offset, int special, int universalId) throws IOException {
        byte[] tlv = Arrays.copyOfRange(data, offset, offset + length(data, offset));
        int outer = (special >>> 16) & 0xE0;
        if (outer == 0) {
            return tlv;
        }
        boolean explicit = (outer & 0x20) != 0;
        int id = (outer & 0xC0) | (explicit ? 0x20 : tlv[0] & 0x20) | (special & 0x1F);
        if ((tlv[0] & 0xff) != id) {
            throw new IOException("expected DER tag " + id + ", found " + (tlv[0] & 0xff));
        }
        if (explicit) {
            return element(tlv, headerLength(tlv, 0), 0, 0);
        }
        tlv[0] = (byte) universalId;
        return tlv;
    }

    /** The element with the special tag word applied. */
    public static byte[] wrap(byte[] der, int special) {
        int outer = (special >>> 16) & 0xE0;
        if (outer == 0) {
            return der;
        }
        int id = (outer & 0xC0) | (special & 0x1F);
        if ((outer & 0x20) != 0) {
            return encode(id | 0x20, der);
        }
        byte[] copy = der.clone();
        copy[0] = (byte) (id | (der[0] & 0x20));
        return copy;
    }

    /** An element with the identifier octet id and the contents given one after the other. */
    public static byte[] encode(int id, byte[]... contents) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : contents) {
            content.write(part, 0, part.length);
        }
        int len = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.write(content.toByteArray(), 0, len);
        return out.toByteArray();
    }

    /** The DER of the OBJECT IDENTIFIER with the given dotted value. */
    public static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
            int groups = 1;
            while ((arc >>> (7 * groups)) != 0) {
                groups++;
            }
            for (int g = groups - 1; g >= 0; g--) {
                content.write((int) ((arc >>> (7 * g)) & 0x7f) | (g > 0 ? 0x80 : 0));
            }
        }
        return encode(0x06, content.toByteArray());
    }

    /** Copies der into out at offset; returns the number of octets written. */
    public static int put(byte[] der, byte[] out, int offset) {
        System.arraycopy(der, 0, out, offset, der.length);
        return der.length;
    }

    /** Copies the encoding of a certificate or CRL into out at offset; returns its length. */
    static int putEncoding(byte[] der, byte[] out, int offset, String what) throws CertificateException {
        if (out == null || offset < 0 || offset + der.length > out.length) {
            throw new CertificateException("no room for the " + what + "'s " + der.length + " bytes");
        }
        return put(der, out, offset);
    }
}
