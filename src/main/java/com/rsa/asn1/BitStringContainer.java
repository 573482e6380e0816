package com.rsa.asn1;

/**
 * Class Definition: BitStringContainer
 *
 * A BIT STRING element: data hold the bit octets, bitCount the number of bits used; the
 * unused-bits octet is written and read by the container.
 */
public class BitStringContainer extends ASN1Container {

    int bitCount;

    public BitStringContainer(int tag) throws ASN_Exception {
        super(tag);
    }

    /** namedBits is not used: the bit count is written as given. */
    public BitStringContainer(int tag, boolean present, int special, byte[] data, int offset, int length,
            int bitCount, boolean namedBits) throws ASN_Exception {
        super(tag, present, special, data, offset, length);
        this.bitCount = bitCount;
    }

    protected void validateContent(boolean checkContent) throws ASN_Exception {
        if (dataPresent && (bitCount > dataLen * 8 || bitCount <= (dataLen - 1) * 8))
            throw new ASN_Exception("bit count " + bitCount + " does not fit " + dataLen + " octets");
    }

    void writeContent(java.io.ByteArrayOutputStream out) throws ASN_Exception {
        out.write(dataLen * 8 - bitCount);
        super.writeContent(out);
    }

    void readContent(byte[] in, int start, int end, int offset, int length) throws ASN_Exception {
        if (length == 0 || (in[offset] & 0xFF) > 7)
            throw new ASN_Exception("bad BIT STRING");
        super.readContent(in, start, end, offset + 1, length - 1);
        bitCount = dataLen * 8 - in[offset];
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof BitStringContainer;
    }

    protected ASN1Container createPlaceholder() {
        try {
            return new BitStringContainer(NO_FLAGS);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return BIT_STRING >> 8;
    }
}
