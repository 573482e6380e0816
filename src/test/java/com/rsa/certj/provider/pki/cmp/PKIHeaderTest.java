/*
 * Tests the CMP PKIHeader by building it from a request and protection data, encoding it to DER
 * and decoding it back, and by decoding a hand-written DER header. The round-trip test compares
 * each decoded field with the value it came from, and then re-encodes the decoded header to check
 * that the bytes are identical. Other tests cover protection by key ID and the refusal of a bad
 * version and of broken DER. Private helpers turn hex text into bytes, load PEM certificates from
 * test resources, and DER-encode names and info values so they can be compared as byte arrays.
 */
package com.rsa.certj.provider.pki.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.extensions.GeneralName;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import org.junit.jupiter.api.Test;

class PKIHeaderTest {

    /** InfoTypeAndValue { 1.2 } */
    private static final byte[] INFO = {0x30, 0x03, 0x06, 0x01, 0x2a};

    /** SEQUENCE { pvno 2, sender CN=Al, recipient empty, time 2026-01-01 12:00:00Z, senderKID 010203,
     * transactionID aabb, freeText { "hi" }, generalInfo { INFO } } */
    private static final byte[] HEADER = bytes(
        "30 49 02 01 02 a4 0f 30 0d 31 0b 30 09 06 03 55 04 03 0c 02 41 6c a4 02 30 00"
        + " a0 11 18 0f 32 30 32 36 30 31 30 31 31 32 30 30 30 30 5a a2 05 04 03 01 02 03"
        + " a4 04 04 02 aa bb a7 06 30 04 0c 02 68 69 a8 07 30 05 30 03 06 01 2a");

    /**
     * Expects exactly one space between two-digit hex bytes; the cast keeps the low eight bits, so
     * "aa" (170) becomes the byte -86.
     */
    private static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    /** A certificate made by the JDK's keytool (EC, with a subject key identifier). */
    private static X509Certificate cert(String name) throws Exception {
        String pem = new String(PKIHeaderTest.class.getResourceAsStream(name).readAllBytes(), "US-ASCII");
        // The regex strips the BEGIN and END armor lines, and the MIME decoder skips the line
        // breaks left in the Base64 body.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return new X509Certificate(der, 0, 0);
    }

    private static JSAFE_SecureRandom random() throws Exception {
        return new JSAFE_SecureRandom("SHA-256", "Java");
    }

    private static byte[] der(TypeAndValue info) {
        // getDERLen sizes the buffer exactly before encoding into it at offset 0.
        byte[] out = new byte[info.getDERLen(0)];
        info.getDEREncoding(out, 0, 0);
        return out;
    }

    /** The DER of a general name, or of a directory name made of the given X.500 name. */
    private static byte[] der(GeneralName name) throws Exception {
        byte[] out = new byte[name.getDERLen(0)];
        name.getDEREncoding(out, 0, 0);
        return out;
    }

    private static byte[] der(X500Name name) throws Exception {
        GeneralName general = new GeneralName();
        // Choice 5 wraps the X.500 name as a directory name, the form that the assertions below
        // expect for the header's sender and recipient.
        general.setGeneralName(name, 5);
        return der(general);
    }

    @Test
    void headerBuiltFromARequestEncodesAndDecodesBack() throws Exception {
        X509Certificate sender = cert("sender.pem");
        X509Certificate ca = cert("ca.pem");
        CMPRequestCommon request = new CMPRequestCommon();
        Date time = new Date(1700000000000L);
        request.setMessageTime(time);
        request.setRecipNonce(new byte[] {1, 2, 3});
        // Free text that holds a non-ASCII character and an empty string must survive encoding and
        // come back in the same order.
        request.setFreeText(new String[] {"h\u00e9llo", ""});
        request.setGeneralInfo(new TypeAndValue[] {new TypeAndValue(INFO, 0, 0)});
        // [1] AlgorithmIdentifier { ecdsa-with-SHA256 }, as a decoded header holds it
        byte[] protectionAlg = bytes("a1 0c 30 0a 06 08 2a 86 48 ce 3d 04 03 02");

        // Building takes the sender and recipient names from the two certificates and keeps the
        // already tagged protection algorithm as given; the sender nonce is generated here, so the
        // test reads it back from built.
        PKIHeader built = new PKIHeader(request, new CMPProtectInfo(sender, ca), protectionAlg, random());
        byte[] der = built.derEncode();
        PKIHeader decoded = new PKIHeader(der, 0);

        assertEquals(2, decoded.pvno);
        assertArrayEquals(der(sender.getSubjectName()), der(decoded.sender));
        assertArrayEquals(der(ca.getSubjectName()), der(decoded.recipient));
        assertEquals(time, decoded.messageTime);
        assertArrayEquals(protectionAlg, decoded.getProtectionAlg());
        // Extension type 14 is looked up and cast to SubjectKeyID; its key ID must appear as
        // senderKID.
        SubjectKeyID keyID = (SubjectKeyID) sender.getExtensions().getExtensionByType(14);
        assertArrayEquals(keyID.getKeyID(), decoded.getSenderKID());
        // The request had no transaction ID set by the test, yet after building it holds a 16-byte
        // one, which the header carries unchanged.
        assertEquals(16, request.getTransactionID().length);
        assertArrayEquals(request.getTransactionID(), decoded.getTransactionID());
        assertEquals(16, decoded.getSenderNonce().length);
        assertArrayEquals(built.getSenderNonce(), decoded.getSenderNonce());
        assertArrayEquals(new byte[] {1, 2, 3}, decoded.getRecipNonce());
        assertArrayEquals(new String[] {"h\u00e9llo", ""}, decoded.freeText);
        assertArrayEquals(INFO, der(decoded.generalInfo[0]));
        // Re-encoding the decoded header must reproduce the original bytes exactly, so decoding
        // must keep every field, including the raw protectionAlg.
        assertArrayEquals(der, decoded.derEncode());
    }

    @Test
    void headerDecodedFromHandMadeDER() throws Exception {
        // The hand-made header holds no protectionAlg and no senderNonce, and both decode as null.
        PKIHeader header = new PKIHeader(HEADER, 0);

        assertEquals(2, header.pvno);
        // The byte ranges 5 to 22 and 22 to 26 are where the sender and recipient sit in HEADER;
        // each decoded name must re-encode to the same bytes.
        assertArrayEquals(Arrays.copyOfRange(HEADER, 5, 22), der(header.sender));
        assertArrayEquals(Arrays.copyOfRange(HEADER, 22, 26), der(header.recipient));
        // The expected instant is the header's time given in milliseconds since the epoch.
        assertEquals(new Date(1767268800000L), header.messageTime);
        assertArrayEquals(new byte[] {1, 2, 3}, header.getSenderKID());
        assertArrayEquals(new byte[] {(byte) 0xaa, (byte) 0xbb}, header.getTransactionID());
        assertNull(header.getProtectionAlg());
        assertNull(header.getSenderNonce());
        assertArrayEquals(new String[] {"hi"}, header.freeText);
        assertArrayEquals(INFO, der(header.generalInfo[0]));
    }

    @Test
    void passwordProtectionNamesTheKeyAndNeedsIt() throws Exception {
        byte[] keyID = {7, 7};
        // Protection by key ID with no certificate: the ID becomes senderKID, and the sender
        // becomes a directory name built from an empty X500Name.
        PKIHeader header = new PKIHeader(new PKIHeader(new CMPRequestCommon(),
            new CMPProtectInfo(keyID, null), null, random()).derEncode(), 0);
        assertArrayEquals(keyID, header.getSenderKID());
        assertArrayEquals(der(new X500Name()), der(header.sender));

        // A null key ID is refused as soon as the protect info is built, before any header exists.
        assertThrows(CMPException.class, () -> new CMPProtectInfo((byte[]) null, null));
    }

    @Test
    void rejectsAnUnsupportedVersionAndBadDER() throws Exception {
        CMPRequestCommon request = new CMPRequestCommon();
        // Version 1 makes building throw CMPException, even when no protect info is given.
        request.setVersion(1);
        assertThrows(CMPException.class, () -> new PKIHeader(request, null, null, random()));

        // Dropping the final byte leaves the outer length claiming more bytes than remain.
        assertThrows(CMPException.class, () -> new PKIHeader(Arrays.copyOf(HEADER, HEADER.length - 1), 0));
        byte[] badTag = HEADER.clone();
        // Only this one byte differs from the valid HEADER, so the failure comes from it alone.
        badTag[2] = 0x04;
        assertThrows(CMPException.class, () -> new PKIHeader(badTag, 0));
    }
}
