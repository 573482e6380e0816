package com.rsa.certj.cert;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.OctetStringContainer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * DER helpers shared by the certificate types, over the project's ASN.1 engine (com.rsa.asn1),
 * which reads and writes the elements: the extent of an element, its children, and the
 * "special" tag word that getDERLen, getDEREncoding and the decoding constructors take. In that
 * word bits 0-4 hold the tag number and bits 21-23 the outer class (value >> 16: 0x80 context,
 * 0x40 application, 0xC0 private, 0x20 explicit). An explicit tag wraps the element, an implicit
 * one replaces its identifier octet, and a word without a class (0) leaves the element as it is.
 */
public final class DER {

    private DER() {
    }

    /** The element at offset, read by the ASN.1 engine: its content octets and, returned, its whole length. */
    private static int read(byte[] data, int offset, ASN1Container element) throws IOException {
        if (offset < 0 || offset >= data.length) {
            throw new IOException("DER element truncated at offset " + offset);
        }
        try {
            return ASN1.berDecode(data, offset, new ASN1Container[] {element});
        } catch (ASN_Exception e) {
            throw new IOException("invalid DER at offset " + offset + ": " + e.getMessage());
        }
    }

    private static ASN1Container anyElement() {
        try {
            return new OctetStringContainer(ASN1.ANY);
        } catch (ASN_Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number of identifier and length octets of the element at offset. */
    public static int headerLength(byte[] data, int offset) throws IOException {
        ASN1Container element = anyElement();
        read(data, offset, element);
        return element.dataOffset - offset;
    }

    /** The whole length (header and content) of the element at offset. */
    public static int length(byte[] data, int offset) throws IOException {
        return read(data, offset, anyElement());
    }

    /** The offsets of the elements inside the constructed element at offset. */
    public static int[] children(byte[] data, int offset) throws IOException {
        ASN1Container element = anyElement();
        read(data, offset, element);
        int pos = element.dataOffset;
        int end = pos + element.dataLen;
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
        try {
            return ASN1.derEncode(new ASN1Container[] {
                new OctetStringContainer(id << 8, true, 0, content.toByteArray(), 0, content.size())});
        } catch (ASN_Exception e) {
            throw new IllegalStateException(e);
        }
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
