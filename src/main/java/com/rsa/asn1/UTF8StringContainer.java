/*
 * A UTF8String element that stores its UTF-8 octets as given, with one octet counted per
 * character.
 */
package com.rsa.asn1;

/**
 * Class Definition: UTF8StringContainer
 *
 * A UTF8String element; its data are the UTF-8 octets.
 */
public class UTF8StringContainer extends CharacterStringContainer {

    public UTF8StringContainer(int tag) throws ASN_Exception {
        super(tag, UTF8_STRING, 1);
    }

    public UTF8StringContainer(int tag, boolean present, int special, byte[] data, int offset, int length)
            throws ASN_Exception {
        // Width 1 makes the inherited length check count octets rather than characters; -1 sets no
        // minimum or maximum length.
        super(tag, present, special, UTF8_STRING, data, offset, length, 1, 1, -1, -1);
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof UTF8StringContainer;
    }

    /**
     * Returns a fresh empty container with no tag flags, or null if its constructor throws.
     */
    protected ASN1Container createPlaceholder() {
        try {
            return new UTF8StringContainer(NO_FLAGS);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }
}
