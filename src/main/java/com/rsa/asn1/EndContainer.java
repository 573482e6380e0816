package com.rsa.asn1;

/**
 * Class Definition: EndContainer
 *
 * Closes the SEQUENCE that the last open SequenceContainer of a template began.
 */
public class EndContainer extends ASN1Container {

    public EndContainer() throws ASN_Exception {
        super(NO_FLAGS);
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof EndContainer;
    }

    protected ASN1Container createPlaceholder() {
        try {
            return new EndContainer();
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return NO_TAG;
    }
}
