/*
 * Encodes a Date as GeneralizedTime text in UTC and decodes such text back into theTime. The value
 * constructor builds the content octets from the date; readContent lets the base class record the
 * content, then checks its form and parses it; clear resets theTime along with the data.
 */
package com.rsa.asn1;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class Definition: GenTimeContainer
 *
 * A GeneralizedTime element in UTC (YYYYMMDDHHMMSS[.fff]Z); theTime holds its value.
 */
public class GenTimeContainer extends ASN1Container {

    public Date theTime;

    public GenTimeContainer(int tag) throws ASN_Exception {
        super(tag);
    }

    public GenTimeContainer(int tag, boolean present, int special, Date time) throws ASN_Exception {
        super(tag, present, special, null, 0, 0);
        theTime = time;
        if (time != null) {
            // Trailing zeros of the milliseconds are trimmed, and the dot too when nothing is
            // left: 120 ms gives ".12Z", 100 ms ".1Z", 0 ms no fraction at all.
            String text = format("yyyyMMddHHmmss.SSS").format(time).replaceFirst("\\.?0*$", "") + "Z";
            data = text.getBytes(StandardCharsets.US_ASCII);
            dataLen = data.length;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient, so out-of-range fields such as month 13 fail to parse instead of rolling
        // over.
        format.setLenient(false);
        return format;
    }

    void readContent(byte[] in, int start, int end, int offset, int length) throws ASN_Exception {
        super.readContent(in, start, end, offset, length);
        String text = new String(in, offset, length, StandardCharsets.US_ASCII);
        // Accepts 14 digits, an optional fraction of one to three digits after a dot or comma,
        // then Z.
        if (!text.matches("\\d{14}([.,]\\d{1,3})?Z"))
            throw new ASN_Exception("bad GeneralizedTime " + text);
        try {
            // The fraction starts after the 14 digits and separator (index 15) and stops before Z;
            // it is right-padded to three digits, so ".5Z" parses as 500 ms.
            String fraction = length > 15 ? text.substring(15, length - 1) : "";
            theTime = format("yyyyMMddHHmmss.SSS").parse(text.substring(0, 14) + "." + (fraction + "000").substring(0, 3));
        } catch (ParseException e) {
            throw new ASN_Exception("bad GeneralizedTime " + text);
        }
    }

    void clear() {
        super.clear();
        theTime = null;
    }

    protected boolean isSameKind(ASN1Container other) {
        return other instanceof GenTimeContainer;
    }

    protected ASN1Container createPlaceholder() {
        try {
            return new GenTimeContainer(NO_FLAGS);
        } catch (ASN_Exception asnEx) {
            return null;
        }
    }

    int defaultType() {
        return GEN_TIME >> 8;
    }
}
