/*
 * Exercises the ASN.1 template codec: arrays of containers, opened by a SequenceContainer and
 * closed by an EndContainer, are encoded with ASN1.derEncode and filled in by ASN1.berDecode from
 * a byte array and offset. The tests round-trip a SEQUENCE holding an integer, octets, an optional
 * explicitly tagged string and a SEQUENCE OF. Other tests cover EncodedContainer's verbatim bytes,
 * NumericString checks and the errors raised for malformed input. Expected bytes are written in
 * hex, and decoded contents are compared as copies of each container's data range.
 */
package com.rsa.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ASN1Test
{
    /**
     * Explicit context tagging and the optional flag are combined by bit-or into one flags value.
     */
    private static final int EXPLICIT_0_OPTIONAL = ASN1.CONTEXT_EXPLICIT | ASN1.OPTIONAL;

    private static byte[] hex(String s)
    {
        // Spaces in the hex text are only for reading and are removed before parsing.
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static byte[] bytes(ASN1Container c)
    {
        // Copies only the content bytes, since a decoded container refers into the input array by
        // offset and length.
        return Arrays.copyOfRange(c.data, c.dataOffset, c.dataOffset + c.dataLen);
    }

    // SEQUENCE { INTEGER 5, OCTET STRING 01 02, [0] EXPLICIT UTF8String "hi" OPTIONAL, SEQUENCE OF INTEGER }
    private static final String DER = "30 16 02 01 05 04 02 01 02 A0 04 0C 02 68 69 30 07 02 01 01 02 02 01 2C";

    @Test
    void templateEncodesToDerAndDecodesBack() throws ASN_Exception
    {
        // The SEQUENCE OF takes an element template, here an IntegerContainer, and holds the two
        // values 1 and 300 added below.
        OfContainer list = new OfContainer(0, true, 0, ASN1.SEQUENCE, new IntegerContainer(0));
        list.addContainer(new IntegerContainer(0, true, 0, 1));
        list.addContainer(new IntegerContainer(0, true, 0, 300));
        byte[] hi = {'h', 'i'};
        ASN1Container[] template = {new SequenceContainer(0, true, 0), new IntegerContainer(0, true, 0, 5),
                new OctetStringContainer(0, true, 0, new byte[] {1, 2}, 0, 2),
                new UTF8StringContainer(EXPLICIT_0_OPTIONAL, true, 0, hi, 0, 2), list, new EndContainer()};
        ASN1Template tmpl = new ASN1Template(template);
        // 24 bytes: the header 30 16 plus 22 content bytes, made of 3 for the integer, 4 for the
        // octets, 6 for the tagged string and 9 for the list, where 300 needs two bytes, 01 2C.
        assertEquals(24, tmpl.derEncodeInit());
        assertArrayEquals(hex(DER), ASN1.derEncode(template));

        // decoding stops after the outer element: the trailing bytes are not counted
        byte[] input = hex("FF " + DER + " 05 00");
        IntegerContainer number = new IntegerContainer(0);
        OctetStringContainer octets = new OctetStringContainer(0);
        UTF8StringContainer text = new UTF8StringContainer(EXPLICIT_0_OPTIONAL);
        OfContainer of = new OfContainer(0, ASN1.SEQUENCE, new IntegerContainer(0));
        // The decode template mirrors the encode one but carries no values; decoded contents land
        // in the containers passed in.
        ASN1Container[] decode = {new SequenceContainer(0), number, octets, text, of, new EndContainer()};
        // The count of 24 starts at offset 1, so it excludes both the leading FF and the trailing
        // 05 00.
        assertEquals(24, ASN1.berDecode(input, 1, decode));
        assertEquals(5, number.getValueAsInt());
        assertArrayEquals(new byte[] {1, 2}, bytes(octets));
        assertArrayEquals(hi, bytes(text));
        assertEquals(2, of.getContainerCount());
        assertEquals(300, ((IntegerContainer) of.containerAt(1)).getValueAsInt());

        // the optional element left out
        assertEquals(18, ASN1.berDecode(hex("30 10 02 01 05 04 02 01 02 30 07 02 01 01 02 02 01 2C"), 0, decode));
        // 30 10 means 16 content bytes, 18 in all; the string container now reports no data.
        assertFalse(text.dataPresent);
        // The list holds two entries again, not four, so decoding replaces its earlier contents.
        assertEquals(2, of.getContainerCount());
    }

    @Test
    void encodedContainerIsVerbatimAndDecodesToTheWholeElement() throws ASN_Exception
    {
        byte[] algorithm = hex("30 02 05 00");
        ASN1Container[] template = {new SequenceContainer(0, true, 0), new EncodedContainer(0, true, 0, algorithm, 0, 4),
                new EncodedContainer(ASN1.OPTIONAL, false, 0, null, 0, 0), new EncodedContainer(0, true, 0, null, 0, 0),
                new EndContainer()};
        byte[] der = ASN1.derEncode(template);
        // The verbatim algorithm is copied in as it is; the absent optional container and the
        // present one with null data add nothing, so only 4 content bytes follow 30 04.
        assertArrayEquals(hex("30 04 30 02 05 00"), der);

        // [1] EXPLICIT SEQUENCE OPTIONAL, then ANY: each holds its whole element
        EncodedContainer tagged = new EncodedContainer(0xA13001);
        EncodedContainer any = new EncodedContainer(ASN1.ANY);
        byte[] input = hex("30 08 A1 04 30 02 05 00 05 00");
        // The outer SEQUENCE is 8 bytes: six for the tagged element and two for the trailing NULL.
        ASN1.berDecode(input, 0, new ASN1Container[] {new SequenceContainer(0), tagged, any, new EndContainer()});
        assertArrayEquals(hex("A1 04 30 02 05 00"), bytes(tagged));
        assertArrayEquals(hex("05 00"), bytes(any));
    }

    @Test
    void numericStringRoundTrips() throws ASN_Exception
    {
        byte[] der = ASN1.derEncode(new ASN1Container[] {new NumericStringContainer(0, true, 0, "12 34")});
        // Tag 12 with length 5, then the digits and the space as ASCII bytes.
        assertArrayEquals(hex("12 05 31 32 20 33 34"), der);
        NumericStringContainer decoded = new NumericStringContainer(0, 1, 5);
        // 7 is two header bytes plus five content bytes.
        assertEquals(7, ASN1.berDecode(der, 0, new ASN1Container[] {decoded}));
        assertEquals("12 34", new String(bytes(decoded)));
    }

    @Test
    void decodingRejectsBadInput() throws ASN_Exception
    {
        ASN1Container[] pair = {new SequenceContainer(0), new IntegerContainer(0), new OctetStringContainer(0),
                new EndContainer()};
        // a missing mandatory element, on decoding and on encoding
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(hex("30 03 02 01 05"), 0, pair));
        // Encoding an IntegerContainer given no value also counts as a missing mandatory element.
        assertThrows(ASN_Exception.class, () -> ASN1.derEncode(new ASN1Container[] {new SequenceContainer(0, true, 0),
                new IntegerContainer(0), new EndContainer()}));
        // a wrong tag: an OCTET STRING where the INTEGER belongs
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(hex("30 06 04 01 05 04 01 00"), 0, pair));
        // an element the SEQUENCE does not list
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(hex("30 08 02 01 05 04 01 00 05 00"), 0, pair));
        // truncated input: the length runs past the end
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(hex("30 06 02 01 05 04 01"), 0, pair));
        // 0x84 asks for four length bytes, but only one follows.
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(hex("30 84 00"), 0, pair));
        // null input
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(null, 0, pair));
    }

    @Test
    void numericStringRejectsLettersAndLengthsOutOfRange() throws ASN_Exception
    {
        ASN_Exception e = assertThrows(ASN_Exception.class,
                () -> ASN1.derEncode(new ASN1Container[] {new NumericStringContainer(0, true, 0, "12a4")}));
        // The message ends with the offending character.
        assertTrue(e.getMessage().endsWith("a"));
        // Decoding applies the same check: 31 is a digit but 41 is a letter.
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(hex("12 02 31 41"), 0,
                new ASN1Container[] {new NumericStringContainer(0)}));
        // Three characters are refused where the container was built with 1 and 2; the round-trip
        // test above accepts five with 1 and 5.
        assertThrows(ASN_Exception.class, () -> ASN1.berDecode(hex("12 03 31 32 33"), 0,
                new ASN1Container[] {new NumericStringContainer(0, 1, 2)}));
    }
}
