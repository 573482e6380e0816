package com.rsa.asn1;

/**
 * Class Definition: SequenceContainer
 *
 * Opens a SEQUENCE (or SET, when the tag word names it) in a template; the matching
 * EndContainer closes it. Its data are the content octets of the whole element.
 */
public class SequenceContainer extends ASN1Container {

    public SequenceContainer(int tag) throws ASN_Exception {
        super(tag);
    }

    public SequenceContainer(int tag, boolean present, int special) throws ASN_Exception {
        super(tag, present, special, null, 0, 0);
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof SequenceContainer;
    }

    protected ASN1Container createPlaceholder() {
        try {
            return new SequenceContainer(NO_FLAGS);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return SEQUENCE_TAG;
    }
}
