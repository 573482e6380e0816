package com.rsa.asn1;

/**
 * Class Definition: NumericStringContainer
 * 
 * Derived from CharacterStringContainer, this class adds the
 * NumericString-specific content check, kind comparison and placeholder
 * creation, and the matching constructors.
 */

public class NumericStringContainer extends CharacterStringContainer {

    private final static String INVALID_CHAR_PREFIX;

    static {

        char[] cryptStr0 = new String("").toCharArray();

        for (int cryptIter0 = 0, cryptEnd0 = cryptStr0.length; cryptIter0 < cryptEnd0; cryptIter0++)
            cryptStr0[cryptIter0] = (char) (cryptStr0[cryptIter0]
                    ^ (0x6 ^ ((cryptIter0 % 7 == 0) ? 0x3a : ((cryptIter0 % 7 == 1) ? 0x57
                            : ((cryptIter0 % 7 == 2) ? 0x1d : ((cryptIter0 % 7 == 3) ? 0x2f
                                    : ((cryptIter0 % 7 == 4) ? 0x7 : ((cryptIter0 % 7 == 5) ? 0x26 : 0x27))))))));
        String cryptRes0 = new String(cryptStr0);
        cryptRes0 = cryptRes0.intern();

        INVALID_CHAR_PREFIX = cryptRes0;
    }

    /**
     * @param targetTag the tag of the container
     * @exception ASN_Exception
     */
    public NumericStringContainer(int targetTag) throws ASN_Exception {
        super(targetTag, NUMERIC_STRING, 1);

    }
    
    /**
     * @param targetTag the tag of the container
     * @param minLength the minimum length
     * @param maxLength the maximum length
     * @exception ASN_Exception
     */
    public NumericStringContainer(int targetTag, int minLength, int maxLength) throws ASN_Exception {
        super(targetTag, NUMERIC_STRING, 1, minLength, maxLength);
    }
    
    /**
     * Instantiates a NumericString container initialized with a String, without
     * length limits.
     * 
     * @param targetTag the tag of the container
     * @param newString the initializing string
     * @exception ASN_Exception exception
     */
    public NumericStringContainer(int targetTag, boolean present, int special, String newString) throws ASN_Exception {
        this(targetTag, present, special, newString, -1, -1);
    }

    public NumericStringContainer(int targetTag, boolean present, int special, String newString, int minLength, int maxLength)
            throws ASN_Exception {
        super(targetTag, present, special, NUMERIC_STRING, newString, 1, minLength, maxLength);
    }

    public NumericStringContainer(int targetTag, boolean present, int special, byte[] data, int offset, int length)
            throws ASN_Exception {
        this(targetTag, present, special, data, offset, length, -1, -1);
    }

    public NumericStringContainer(int targetTag, boolean present, int special, byte[] data, int offset, int length,
            int minLength, int maxLength) throws ASN_Exception {
        super(targetTag, present, special, NUMERIC_STRING, data, offset, length, 1, 1, minLength, maxLength);
    }

    public NumericStringContainer(int targetTag, boolean present, int special, int groupFlags, byte[] data, int offset,
            int length, int minLength, int maxLength) throws ASN_Exception {
        super(targetTag, present, special, NUMERIC_STRING, groupFlags, data, offset, length, 1, 1, minLength,
                maxLength);
    }

    /**
     * Checks that the content holds only digits and spaces.
     */
    protected void validateContent(boolean checkContent) throws ASN_Exception {
        int errorCode = ASN_Exception.getErrorCode();
        super.validateContent(checkContent);
        if (skipContentCheck)
            return;
        if (checkContent) {
            int index = 0;
            for (index = dataOffset; index < dataLen + dataOffset;) {
                // '0'..'9' and ' ' are allowed
                if ((data[index] >= 0x30 && data[index] < 0x3a) || (data[index] == 0x20))
                    index++;
                else
                    break;
                if (errorCode == 0)
                    break;
            }
            if (index >= dataLen + dataOffset)
                return;

            char thisChar = (char) (data[index] & 0xff);
            throw new ASN_Exception(INVALID_CHAR_PREFIX + (thisChar));

        }
    }

    protected boolean isSameKind(ASN1Container o) {
        if (o instanceof NumericStringContainer)
            return true;
        return false;
    }

    /**
     * @see com.rsa.asn1.ASN1Container#createPlaceholder()
     */
    protected ASN1Container createPlaceholder() {
        try {
            return new NumericStringContainer(LENGTH_FLAG, true, BYTE_MASK, null, ZERO_LENGTH, ZERO_LENGTH,
                    CONTEXT_CLASS_BIT, PRIVATE_CLASS_BIT);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }
}
