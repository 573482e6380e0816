package com.rsa.asn1;

/**
 * Class Definition: EncodedContainer
 *
 * An element that is already encoded. On encoding its data are written as they are, with no
 * tag added or checked; on decoding its data are the whole element, tag and length included
 * (with an explicit tag, the tagged element). The tag word tells the decoder which element to
 * take; with no universal type in it, any.
 */
public class EncodedContainer extends ASN1Container {

    public EncodedContainer(int tag) throws ASN_Exception {
        super(tag);
    }

    public EncodedContainer(int tag, boolean present, int special, byte[] data, int offset, int length)
            throws ASN_Exception {
        super(tag, present, special, data, offset, length);
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof EncodedContainer;
    }

    protected ASN1Container createPlaceholder() {
        try {
            return new EncodedContainer(NO_FLAGS);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return ANY >> 8;
    }

    void readContent(byte[] in, int start, int end, int offset, int length) throws ASN_Exception {
        super.readContent(in, start, end, start, end - start);
    }
}
