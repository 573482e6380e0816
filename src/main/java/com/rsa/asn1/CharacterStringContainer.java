package com.rsa.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Class Definition: CharacterStringContainer
 *
 * The base of the character string containers: the universal type (in tag-word form, e.g.
 * NUMERIC_STRING), the octets per character, and the minimum and maximum length in
 * characters (-1: no limit), which validateContent checks.
 */
public abstract class CharacterStringContainer extends ASN1Container {

    int universalType;
    int charWidth;
    int minLength;
    int maxLength;

    protected CharacterStringContainer(int tag, int universalType, int charWidth) throws ASN_Exception {
        this(tag, universalType, charWidth, -1, -1);
    }

    protected CharacterStringContainer(int tag, int universalType, int charWidth, int minLength, int maxLength)
            throws ASN_Exception {
        this(tag, false, NO_SPECIAL, universalType, null, 0, 0, charWidth, charWidth, minLength, maxLength);
    }

    /** The string is stored in charWidth octets per character (1: ISO 8859-1, 2: UTF-16BE, 4: UTF-32BE). */
    protected CharacterStringContainer(int tag, boolean present, int special, int universalType, String value,
            int charWidth, int minLength, int maxLength) throws ASN_Exception {
        this(tag, present, special, universalType, null, 0, 0, charWidth, charWidth, minLength, maxLength);
        if (value != null) {
            data = value.getBytes(charWidth == 4 ? Charset.forName("UTF-32BE")
                    : charWidth == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
            dataLen = data.length;
        }
    }

    /**
     * The content is data[offset, offset + length), taken as it is; inputWidth, the octets per
     * character of the given data, is not used.
     */
    protected CharacterStringContainer(int tag, boolean present, int special, int universalType, byte[] data,
            int offset, int length, int charWidth, int inputWidth, int minLength, int maxLength)
            throws ASN_Exception {
        super(tag, present, special, data, offset, length);
        this.universalType = universalType;
        this.charWidth = charWidth;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    /** groupFlags is not used. */
    protected CharacterStringContainer(int tag, boolean present, int special, int universalType, int groupFlags,
            byte[] data, int offset, int length, int charWidth, int inputWidth, int minLength, int maxLength)
            throws ASN_Exception {
        this(tag, present, special, universalType, data, offset, length, charWidth, inputWidth, minLength,
                maxLength);
    }

    /** Checks the length limits, counted in characters. */
    protected void validateContent(boolean checkContent) throws ASN_Exception {
        super.validateContent(checkContent);
        if (skipContentCheck || !dataPresent)
            return;
        int chars = dataLen / charWidth;
        if (dataLen % charWidth != 0 || (minLength >= 0 && chars < minLength) || (maxLength >= 0 && chars > maxLength))
            throw new ASN_Exception("string length out of range: " + dataLen);
    }

    int defaultType() {
        return (universalType >> 8) & BYTE_MASK;
    }

    void copyShape(ASN1Container from) {
        super.copyShape(from);
        CharacterStringContainer shape = (CharacterStringContainer) from;
        universalType = shape.universalType;
        charWidth = shape.charWidth;
        minLength = shape.minLength;
        maxLength = shape.maxLength;
    }
}
