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
    public NumericStringContainer(int targetTag, boolean parseTags, int modeFlags, String newString) throws ASN_Exception {
        this(targetTag, parseTags, modeFlags, newString, -1, -1);
    }

    public NumericStringContainer(int targetTag, boolean parseTags, int modeFlags, String newString, int minLength, int maxSize)
            throws ASN_Exception {
        super(targetTag, parseTags, modeFlags, NUMERIC_STRING, newString, 1, minLength, maxSize);
    }

    public NumericStringContainer(int targetTag, boolean parseTags, int modeFlags, byte[] target, int dataLength, int maxLength)
            throws ASN_Exception {
        this(targetTag, parseTags, modeFlags, target, dataLength, maxLength, -1, -1);
    }

    public NumericStringContainer(int targetTag, boolean parseTags, int modeFlags, byte[] target, int dataLength, int maxLength,
            int minLength, int maxMaxLength) throws ASN_Exception {
        super(targetTag, parseTags, modeFlags, NUMERIC_STRING, target, dataLength, maxLength, 1, 1, minLength, maxMaxLength);
    }

    public NumericStringContainer(int targetTag, boolean parseTags, int modeFlags, int groupFlags, byte[] target, int dataLength,
            int maxLength, int minLength, int maxMaxLength) throws ASN_Exception {
        super(targetTag, parseTags, modeFlags, NUMERIC_STRING, groupFlags, target, dataLength, maxLength, 1, 1, minLength,
                maxMaxLength);
    }

    /**
     * Checks that the content holds only digits and spaces.
     */
    protected void validateContent(boolean recurse) throws ASN_Exception {
        int errorCode = ASN_Exception.getErrorCode();
        try {
            super.validateContent(recurse);
            if (skipContentCheck)
                return;
        } catch (ASN_Exception asnEx) {
            throw pass(asnEx);
        }
        if (recurse) {
            int byteCount = 0;
            for (byteCount = dataOffset; byteCount < dataLen + dataOffset;) {
                // '0'..'9' and ' ' are allowed
                if ((data[byteCount] >= 0x30 && data[byteCount] < 0x3a) || ((int) data[byteCount] == 0x20))
                    byteCount++;
                else
                    break;
                if (errorCode == 0)
                    break;
            }
            if (byteCount >= dataLen + dataOffset)
                return;

            char thisChar = (char) (data[byteCount] & 0xff);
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
private static ASN_Exception pass(ASN_Exception asnEx) { return asnEx; }
}
