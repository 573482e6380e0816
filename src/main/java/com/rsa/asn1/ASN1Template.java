/*
 * derEncodeInit walks the array recursively through encodeList, buffering each element's content
 * so its definite length is known before its header, and caches the bytes that derEncode copies
 * out. Decoding keeps the caller's array and a shared position cursor: berDecodeInit clears the
 * containers, berDecodeUpdate lets decodeList match each container in order against the next
 * header and advance position, and berDecodeFinal drops the array.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * Class Definition: ASN1Template
 *
 * DER-encodes and BER-decodes a flat array of containers in document order: a
 * SequenceContainer opens a constructed element that the matching EndContainer closes;
 * every other container is one element. Absent OPTIONAL or DEFAULT elements are left out;
 * explicit tags wrap the universal element, implicit tags replace its tag.
 */
public class ASN1Template {

    /**
     * Matches any universal tag and, under an implicit tag, leaves the constructed bit unchecked.
     */
    private static final int ANY_TYPE = 0xFF;

    private final ASN1Container[] containers;
    /**
     * derEncode reuses this, so containers changed after the first encoding are not re-encoded
     * until derEncodeInit runs again.
     */
    private byte[] encoding;
    private byte[] input;
    private int position;

    public ASN1Template(ASN1Container[] containers) {
        this.containers = containers;
    }

    /**
     * Encodes the template.
     *
     * @return the exact length that derEncode writes
     */
    public int derEncodeInit() throws ASN_Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // encodeList stops at the first EndContainer at its level, so stopping short of the
        // array's end means an unopened END; for [Seq, Int, End, End] it stops at index 3 of 4.
        if (encodeList(0, out) != containers.length)
            throw new ASN_Exception("END without SEQUENCE");
        encoding = out.toByteArray();
        return encoding.length;
    }

    /**
     * Writes the encoding at <code>offset</code>.
     *
     * @return the number of bytes written
     */
    public int derEncode(byte[] output, int offset) throws ASN_Exception {
        if (encoding == null)
            derEncodeInit();
        // Subtracting offset rather than adding the length keeps the bounds check from overflowing
        // int.
        if (output == null || offset < 0 || output.length - offset < encoding.length)
            throw new ASN_Exception("output buffer too small");
        System.arraycopy(encoding, 0, output, offset, encoding.length);
        return encoding.length;
    }

    /** Marks every container absent. */
    public void berDecodeInit() throws ASN_Exception {
        for (ASN1Container c : containers)
            c.clear();
    }

    /**
     * Decodes the elements of the template from input[offset, offset + length); bytes after
     * them are left alone.
     *
     * @return the number of bytes the template's elements take
     */
    public int berDecodeUpdate(byte[] in, int offset, int length) throws ASN_Exception {
        if (in == null || offset < 0 || length < 0 || in.length - offset < length)
            throw new ASN_Exception("no input");
        input = in;
        position = offset;
        if (decodeList(0, offset + length) != containers.length)
            throw new ASN_Exception("END without SEQUENCE");
        return position - offset;
    }

    public void berDecodeFinal() throws ASN_Exception {
        // Containers whose readContent keeps the array, as the base one does, still point into it
        // afterwards.
        input = null;
    }

    /** Index of the EndContainer that closes the SequenceContainer at i. */
    private int endOf(int i) throws ASN_Exception {
        // Nested SequenceContainers raise depth and EndContainers lower it; for [Seq, Seq, End,
        // End], endOf(0) passes index 2 at depth 1 and returns 3.
        for (int depth = 0; ++i < containers.length;) {
            if (containers[i] instanceof SequenceContainer)
                depth++;
            else if (containers[i] instanceof EndContainer && depth-- == 0)
                return i;
        }
        throw new ASN_Exception("SEQUENCE without END");
    }

    /** Encodes the containers from i up to an EndContainer or the end; returns that index. */
    private int encodeList(int i, ByteArrayOutputStream out) throws ASN_Exception {
        while (i < containers.length && !(containers[i] instanceof EndContainer)) {
            ASN1Container c = containers[i];
            // Found before the presence test, so an absent SEQUENCE skips its whole body and its
            // inner mandatory containers go unchecked.
            int next = c instanceof SequenceContainer ? endOf(i) + 1 : i + 1;
            if (c.dataPresent) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                if (c instanceof SequenceContainer)
                    encodeList(i + 1, content);
                else {
                    c.validateContent(true);
                    c.writeContent(content);
                }
                writeElement(c, content.toByteArray(), out);
            } else if (!c.isOptional())
                throw new ASN_Exception("missing mandatory element");
            i = next;
        }
        return i;
    }

    /** The whole encoding of one container that is not a SEQUENCE. */
    static byte[] encode(ASN1Container c) throws ASN_Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        c.validateContent(true);
        c.writeContent(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeElement(c, content.toByteArray(), out);
        return out.toByteArray();
    }

    private static void writeElement(ASN1Container c, byte[] content, ByteArrayOutputStream out) {
        // An EncodedContainer's data is taken as a whole element, header included, and is written
        // unchanged.
        if (c instanceof EncodedContainer) {
            out.write(content, 0, content.length);
            return;
        }
        int type = c.type();
        int tagClass = (c.tag >> 16) & 0xC0;
        int number = c.tag & ASN1.BYTE_MASK;
        // A universal type octet already holds the constructed bit and number, such as 0x30 for
        // SEQUENCE, so number 0 is passed.
        if (tagClass == 0) {
            writeHeader(out, type, 0, content.length);
        } else if ((c.tag & ASN1.CHOICE_FLAG) != 0) {
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            writeHeader(inner, type, 0, content.length);
            writeHeader(out, tagClass | 0x20, number, inner.size() + content.length);
            out.write(inner.toByteArray(), 0, inner.size());
        } else {
            // Implicit tag: class and number replace the universal tag, keeping the type's
            // constructed bit.
            writeHeader(out, tagClass | (type & 0x20), number, content.length);
        }
        out.write(content, 0, content.length);
    }

    private static void writeHeader(ByteArrayOutputStream out, int identifier, int number, int length) {
        // From 31 up the number is written as 0x1F, then base-128 digits with the high bit set on
        // all but the last; 200 gives 81 48.
        if (number < 31) {
            out.write(identifier | number);
        } else {
            out.write(identifier | 0x1F);
            if (number >= 128)
                out.write(0x80 | (number >> 7));
            out.write(number & 0x7F);
        }
        // Long form writes 0x80 plus the octet count, then the length big-endian in the fewest
        // octets; 300 gives 82 01 2C.
        if (length < 128) {
            out.write(length);
        } else {
            int octets = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | octets);
            for (int shift = 8 * (octets - 1); shift >= 0; shift -= 8)
                out.write(length >> shift);
        }
    }

    /** Decodes the containers from i up to an EndContainer or the end, from input[position, end). */
    private int decodeList(int i, int end) throws ASN_Exception {
        while (i < containers.length && !(containers[i] instanceof EndContainer)) {
            ASN1Container c = containers[i];
            int next = c instanceof SequenceContainer ? endOf(i) + 1 : i + 1;
            // Once the end is reached, remaining mandatory containers fail and optional ones stay
            // absent.
            Tlv element = position < end ? Tlv.read(input, position, end) : null;
            // On a mismatch position stays put, so an optional container is skipped and the same
            // element meets the next container.
            if (element != null && matches(c, element)) {
                if (c instanceof SequenceContainer) {
                    Tlv value = unwrap(c, element, input);
                    c.dataPresent = true;
                    c.readContent(input, element.start, element.end, value.content, value.contentEnd - value.content);
                    position = value.content;
                    decodeList(i + 1, value.contentEnd);
                    // Leftover bytes inside a SEQUENCE are an error, though bytes after the
                    // top-level elements are not.
                    if (position != value.contentEnd)
                        throw new ASN_Exception("unexpected element in SEQUENCE");
                } else {
                    decodeElement(c, element, input);
                }
                // element.end also covers the end-of-contents octets of an indefinite length,
                // which contentEnd stops before.
                position = element.end;
            } else if (!c.isOptional()) {
                throw new ASN_Exception(element == null ? "missing mandatory element"
                        : "unexpected tag 0x" + Integer.toHexString(input[element.start] & 0xFF));
            }
            i = next;
        }
        return i;
    }

    /** Decodes one element that is not a SEQUENCE into c. */
    static void decodeElement(ASN1Container c, Tlv element, byte[] in) throws ASN_Exception {
        Tlv value = unwrap(c, element, in);
        c.dataPresent = true;
        c.readContent(in, element.start, element.end, value.content, value.contentEnd - value.content);
        c.validateContent(true);
    }

    /** Whether the element carries the tag that c expects. */
    static boolean matches(ASN1Container c, Tlv element) {
        // Universal: the header must rebuild the type octet. Explicit: a constructed outer tag
        // with the class and number. Implicit: the same class and number, and the same constructed
        // bit unless the type is ANY_TYPE.
        int tagClass = (c.tag >> 16) & 0xC0;
        if (tagClass == 0)
            return hasType(c.type(), element);
        if ((c.tag & ASN1.CHOICE_FLAG) != 0)
            return element.identifier == (tagClass | 0x20) && element.number == (c.tag & ASN1.BYTE_MASK);
        int type = c.type();
        return (element.identifier & 0xC0) == tagClass && element.number == (c.tag & ASN1.BYTE_MASK)
                && (type == ANY_TYPE || (element.identifier & 0x20) == (type & 0x20));
    }

    private static boolean hasType(int type, Tlv element) {
        // Only the low-number form can match: INTEGER 02 reads as identifier 0, number 2.
        return type == ANY_TYPE || (element.number < 31 && (element.identifier | element.number) == type);
    }

    /** The universal element inside an explicit tag, else the element itself. */
    private static Tlv unwrap(ASN1Container c, Tlv element, byte[] in) throws ASN_Exception {
        // Only class bits plus CHOICE_FLAG mean explicit; the one inner element must fill the
        // outer content exactly and carry the universal type.
        if ((c.tag & 0xC00000) == 0 || (c.tag & ASN1.CHOICE_FLAG) == 0)
            return element;
        Tlv inner = Tlv.read(in, element.content, element.contentEnd);
        if (inner.end != element.contentEnd || !hasType(c.type(), inner))
            throw new ASN_Exception("unexpected tag 0x" + Integer.toHexString(in[inner.start] & 0xFF));
        return inner;
    }

    /** The header of one BER element. */
    static final class Tlv {
        /**
         * Offsets into the input: identifier start, content start and end, and element end.
         */
        int start;
        /** Class and constructed bits of the identifier octet. */
        int identifier;
        int number;
        int content;
        int contentEnd;
        int end;

        static Tlv read(byte[] in, int p, int limit) throws ASN_Exception {
            Tlv t = new Tlv();
            t.start = p;
            int b = octet(in, p++, limit);
            t.identifier = b & 0xE0;
            t.number = b & 0x1F;
            if (t.number == 0x1F) {
                t.number = 0;
                do {
                    // Above 0xFFFFFF the next 7-bit shift would overflow int.
                    if (t.number > 0xFFFFFF)
                        throw new ASN_Exception("tag number too large");
                    b = octet(in, p++, limit);
                    t.number = (t.number << 7) | (b & 0x7F);
                } while ((b & 0x80) != 0);
            }
            int length = octet(in, p++, limit);
            t.content = p;
            // Indefinite length is allowed for constructed elements only, and nested elements are
            // skipped up to two zero octets; 30 80 02 01 05 00 00 gives content 2 to 5 and end 7.
            if (length == 0x80) {
                if ((t.identifier & 0x20) == 0)
                    throw new ASN_Exception("indefinite length of a primitive element");
                while (octet(in, p, limit) != 0 || octet(in, p + 1, limit) != 0)
                    p = read(in, p, limit).end;
                t.contentEnd = p;
                t.end = p + 2;
                return t;
            }
            if (length > 0x80) {
                int octets = length & 0x7F;
                if (octets > 4)
                    throw new ASN_Exception("length too long");
                for (length = 0; octets-- > 0;)
                    length = (length << 8) | octet(in, p++, limit);
                t.content = p;
            }
            // Four length octets can give a negative int, which is caught here; comparing against
            // limit - p avoids overflowing p + length.
            if (length < 0 || length > limit - p)
                throw new ASN_Exception("truncated input");
            t.contentEnd = t.end = p + length;
            return t;
        }

        private static int octet(byte[] in, int p, int limit) throws ASN_Exception {
            if (p >= limit)
                throw new ASN_Exception("truncated input");
            return in[p] & 0xFF;
        }
    }
}
