/*
 * An OCTET STRING element whose data are the content octets as given; the shared encoding and
 * decoding lives in the base class.
 */
package com.rsa.asn1;

/**
 * Class Definition: OctetStringContainer
 *
 * An OCTET STRING element.
 */
public class OctetStringContainer extends ASN1Container {

    public OctetStringContainer(int tag) throws ASN_Exception {
        super(tag);
    }

    public OctetStringContainer(int tag, boolean present, int special, byte[] data, int offset, int length)
            throws ASN_Exception {
        super(tag, present, special, data, offset, length);
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof OctetStringContainer;
    }

    /**
     * Returns a fresh empty container with no tag flags, or null if its constructor throws.
     */
    protected ASN1Container createPlaceholder() {
        try {
            return new OctetStringContainer(NO_FLAGS);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return OCTET_STRING >> 8;
    }
}
