package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * Class Definition: ASN1Container
 *
 * The base of the elements an ASN.1 template is made of. A container holds its tag word
 * (universal type, tag class and number, and modifiers, as the ASN1 constants lay them out)
 * and, when present, its content octets: <code>data[dataOffset .. dataOffset + dataLen)</code>.
 * After decoding, the data points into the caller's array.
 */
public abstract class ASN1Container extends ASN1 {

    public boolean dataPresent;
    public byte[] data;
    public int dataOffset;
    public int dataLen;
    /** When set, validateContent checks nothing. */
    public boolean skipContentCheck;
    /** The tag word. */
    protected int tag;
    /** Special-handling flags, NO_SPECIAL when none. */
    protected int special;

    protected ASN1Container(int tag) {
        this.tag = tag;
    }

    protected ASN1Container(int tag, boolean present, int special, byte[] data, int offset, int length) {
        this.tag = tag;
        this.special = special;
        this.dataPresent = present;
        this.data = data;
        this.dataOffset = offset;
        this.dataLen = length;
    }

    /** Returns null; callers test it as a guard. */
    public static String[] flowMarker() {
        return null;
    }

    /** Checks the content octets; this base accepts any. */
    protected void validateContent(boolean checkContent) throws ASN_Exception {
    }

    protected abstract boolean isSameKind(ASN1Container other);

    /** Returns a new container of the same kind, to hold one decoded element of a SEQUENCE OF. */
    protected abstract ASN1Container createPlaceholder();

    /** The universal identifier octet of this kind of container (0xFF: any). */
    abstract int defaultType();

    /** The universal identifier octet: the one the tag word names, else the kind's own. */
    final int type() {
        int type = (tag >> 8) & BYTE_MASK;
        return type != 0 ? type : defaultType();
    }

    boolean isOptional() {
        return (tag & (OPTIONAL | DEFAULT)) != 0;
    }

    /** Writes the content octets. */
    void writeContent(ByteArrayOutputStream out) throws ASN_Exception {
        if (dataLen > 0)
            out.write(data, dataOffset, dataLen);
    }

    /** Takes the decoded element: the whole element is in[start, end), its content in[offset, offset + length). */
    void readContent(byte[] in, int start, int end, int offset, int length) throws ASN_Exception {
        data = in;
        dataOffset = offset;
        dataLen = length;
    }

    /** Marks the container absent. */
    void clear() {
        dataPresent = false;
        data = null;
        dataOffset = 0;
        dataLen = 0;
    }

    /** A placeholder with this container's tag and limits. */
    ASN1Container newElement() {
        ASN1Container element = createPlaceholder();
        element.copyShape(this);
        return element;
    }

    void copyShape(ASN1Container from) {
        tag = from.tag;
        special = from.special;
        skipContentCheck = from.skipContentCheck;
    }
}
