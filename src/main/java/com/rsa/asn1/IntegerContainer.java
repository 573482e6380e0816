package com.rsa.asn1;

import java.math.BigInteger;

/**
 * Class Definition: IntegerContainer
 *
 * An INTEGER element; its data are the two's-complement content octets.
 */
public class IntegerContainer extends ASN1Container {

    public IntegerContainer(int tag) throws ASN_Exception {
        super(tag);
    }

    public IntegerContainer(int tag, boolean present, int special, int value) throws ASN_Exception {
        super(tag, present, special, null, 0, 0);
        data = BigInteger.valueOf(value).toByteArray();
        dataLen = data.length;
    }

    /** Returns the value; throws when it is absent or does not fit an int. */
    public int getValueAsInt() throws ASN_Exception {
        if (!dataPresent || dataLen == 0 || dataLen > 4)
            throw new ASN_Exception("no INTEGER value that fits an int");
        return new BigInteger(data, dataOffset, dataLen).intValue();
    }

    protected void validateContent(boolean checkContent) throws ASN_Exception {
        if (dataPresent && dataLen == 0)
            throw new ASN_Exception("empty INTEGER");
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof IntegerContainer;
    }

    protected ASN1Container createPlaceholder() {
        try {
            return new IntegerContainer(NO_FLAGS);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return INTEGER >> 8;
    }
}
