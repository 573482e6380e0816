package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class Definition: OfContainer
 *
 * A SEQUENCE OF or SET OF element (ofType SEQUENCE or SET) whose elements all have the shape
 * of one template container. Elements are added for encoding, and created from the template
 * when decoding; DER sorts the elements of a SET OF.
 */
public class OfContainer extends ASN1Container {

    int ofType;
    ASN1Container template;
    private final List<ASN1Container> elements = new ArrayList<>();

    public OfContainer(int tag, int ofType, ASN1Container template) throws ASN_Exception {
        this(tag, false, NO_SPECIAL, ofType, template);
    }

    /** template may be null for an absent element. */
    public OfContainer(int tag, boolean present, int special, int ofType, ASN1Container template)
            throws ASN_Exception {
        super(tag, present, special, null, 0, 0);
        this.ofType = ofType;
        this.template = template;
    }

    public int getContainerCount() {
        return elements.size();
    }

    public ASN1Container containerAt(int index) throws ASN_Exception {
        if (index < 0 || index >= elements.size())
            throw new ASN_Exception("no element " + index);
        return elements.get(index);
    }

    /** Adds an element of the template's kind; a template EncodedContainer takes any. */
    public void addContainer(ASN1Container element) throws ASN_Exception {
        if (template != null && !(template instanceof EncodedContainer) && !template.isSameKind(element))
            throw new ASN_Exception("element of another kind");
        elements.add(element);
    }

    void writeContent(ByteArrayOutputStream out) throws ASN_Exception {
        byte[][] encodings = new byte[elements.size()][];
        for (int i = 0; i < encodings.length; i++)
            encodings[i] = ASN1Template.encode(elements.get(i));
        if (type() == (SET >> 8))
            Arrays.sort(encodings, Arrays::compareUnsigned);
        for (byte[] encoding : encodings)
            out.write(encoding, 0, encoding.length);
    }

    void readContent(byte[] in, int start, int end, int offset, int length) throws ASN_Exception {
        super.readContent(in, start, end, offset, length);
        elements.clear();
        for (int p = offset; p < offset + length;) {
            ASN1Template.Tlv tlv = ASN1Template.Tlv.read(in, p, offset + length);
            ASN1Container element = template.newElement();
            if (!ASN1Template.matches(element, tlv))
                throw new ASN_Exception("unexpected tag 0x" + Integer.toHexString(in[p] & 0xFF) + " in OF");
            ASN1Template.decodeElement(element, tlv, in);
            elements.add(element);
            p = tlv.end;
        }
    }

    void clear() {
        super.clear();
        elements.clear();
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof OfContainer;
    }

    protected ASN1Container createPlaceholder() {
        try {
            return new OfContainer(tag, ofType, template);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return (ofType >> 8) & BYTE_MASK;
    }
}
