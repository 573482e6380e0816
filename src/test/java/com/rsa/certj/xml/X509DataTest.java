/*
 * Tests that X509Data finds stored certificates by issuer and serial number, by subject name and
 * by subject key identifier, and that it fails with XMLException when it cannot. Three
 * certificates from one CA, each with its own key identifier, are placed once in a shared
 * database, and every lookup goes through getCertificates with the shared CertJ.
 */
package com.rsa.certj.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.TestCerts;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import java.security.KeyPair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sun.security.x509.SubjectKeyIdentifierExtension;

class X509DataTest {

    private static final byte[] KEY_ID = {1, 2, 3, 4};
    private static CertJ certJ;
    /**
     * Filled by database() in order: stored[i] has subject CN=Holder i, serial 1000 + i and key ID
     * 1, 2, 3, 4 + i.
     */
    private static X509Certificate[] stored = new X509Certificate[3];

    @BeforeAll
    static void database() throws Exception {
        KeyPair ca = TestCerts.keyPair();
        certJ = new CertJ("Java", null);
        DatabaseService database = (DatabaseService) certJ.bindServices(1);
        for (int i = 0; i < 3; i++) {
            // The key IDs differ only in the last byte, so KEY_ID matches stored[0] and no other.
            byte[] keyID = {1, 2, 3, (byte) (4 + i)};
            stored[i] = TestCerts.cert("CN=Holder " + i, "CN=Test CA", 1000 + i, TestCerts.keyPair(), ca,
                new SubjectKeyIdentifierExtension(keyID));
            database.insertCertificate(stored[i]);
        }
    }

    private static Certificate[] find(X500Name issuer, long serial, X500Name subject, byte[] keyID) throws Exception {
        // A serial of 0 means none; otherwise toByteArray gives the signed big-endian form, so
        // 1001 becomes the two bytes 03 e9.
        byte[] serialNumber = serial == 0 ? null : java.math.BigInteger.valueOf(serial).toByteArray();
        SubjectKeyID ski = keyID == null ? null : new SubjectKeyID(keyID, 0, keyID.length, false);
        // The two trailing nulls leave the remaining X509Data fields unset.
        return new X509Data(issuer, serialNumber, subject, ski, null, null).getCertificates(certJ);
    }

    @Test
    void certificatesAreFoundByIssuerAndSerialBySubjectAndByKeyID() throws Exception {
        X500Name ca = new X500Name("CN=Test CA");
        assertArrayEquals(new Certificate[] {stored[1]}, find(ca, 1001, null, null));
        assertArrayEquals(new Certificate[] {stored[2]}, find(null, 0, new X500Name("CN=Holder 2"), null));
        assertArrayEquals(new Certificate[] {stored[0]}, find(null, 0, null, KEY_ID));
        // all three naming the same certificate give it once
        assertArrayEquals(new Certificate[] {stored[0]}, find(ca, 1000, new X500Name("CN=Holder 0"), KEY_ID));
    }

    @Test
    void errors() throws Exception {
        // An X509Data with nothing set cannot generate key info.
        assertThrows(XMLException.class, () -> new X509Data().generateKeyInfo(null, "", ""));
        // An issuer without a serial number is refused rather than matched by issuer alone.
        assertThrows(XMLException.class, () -> find(new X500Name("CN=Test CA"), 0, null, null));
        // No stored certificate has serial 999, and an empty result throws instead of returning an
        // empty array.
        assertThrows(XMLException.class, () -> find(new X500Name("CN=Test CA"), 999, null, null));
        // A key ID that matches no stored certificate fails the same way.
        assertThrows(XMLException.class, () -> find(null, 0, null, new byte[] {9}));
    }
}
