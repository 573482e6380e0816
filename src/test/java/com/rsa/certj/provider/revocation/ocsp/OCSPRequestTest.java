/*
 * Tests OCSP request encoding against the JDK: the expected CertID of each certificate is computed
 * independently with JDK digests and DER writers and compared with what the library encodes. A
 * shared CA, two end-entity certificates and their keys are created once before all tests. The
 * second certificate carries an authority information access extension with an OCSP address, which
 * must show up in its request's extensions. The tests decode the library's output with ASN.1
 * container templates, check the unsigned and the signed forms, and check two refusals: a
 * certificate whose issuer the responder lacks, and a signer without a private key.
 */
package com.rsa.certj.provider.revocation.ocsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.TestCerts;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AccessDescription;
import sun.security.x509.AlgorithmId;
import sun.security.x509.AuthorityInfoAccessExtension;
import sun.security.x509.GeneralName;
import sun.security.x509.URIName;

class OCSPRequestTest {

    /**
     * Context-specific, explicit and optional; the tests OR a tag number into it, as in EXPLICIT |
     * 1 and EXPLICIT | 2, and the plain value serves for tag number 0.
     */
    private static final int EXPLICIT = ASN1.CONTEXT_EXPLICIT | ASN1.OPTIONAL;
    private static final String OCSP_URI = "http://ocsp.example/";
    /**
     * Set once by certificates() before all tests and shared by them.
     */
    private static KeyPair caKey;
    private static KeyPair userKey;
    private static X509Certificate ca;
    private static X509Certificate first;
    private static X509Certificate second;

    @BeforeAll
    static void certificates() throws Exception {
        caKey = TestCerts.keyPair();
        userKey = TestCerts.keyPair();
        // The CA is self-signed with serial 1; first uses userKey so that the signed test can sign
        // with its private key, and second gets a fresh key pair plus the OCSP access description.
        ca = TestCerts.cert("CN=Test CA", "CN=Test CA", 1, caKey, caKey);
        first = TestCerts.cert("CN=First", "CN=Test CA", 2, userKey, caKey);
        second = TestCerts.cert("CN=Second", "CN=Test CA", 300, TestCerts.keyPair(), caKey, new AuthorityInfoAccessExtension(
            List.of(new AccessDescription(AccessDescription.Ad_OCSP_Id, new GeneralName(new URIName(OCSP_URI))))));
    }

    private static java.security.cert.X509Certificate jdk(X509Certificate cert) throws Exception {
        // Round-trips through DER so that the JDK's CertificateFactory parses the same bytes the
        // library holds.
        byte[] der = new byte[cert.getDERLen(0)];
        cert.getDEREncoding(der, 0, 0);
        return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] bytes(ASN1Container c) {
        // For an EncodedContainer the slice is the whole encoding, tag and length included, as the
        // CertID check against a full SEQUENCE shows; for the BitStringContainer it is the
        // signature bytes passed to verify.
        return Arrays.copyOfRange(c.data, c.dataOffset, c.dataOffset + c.dataLen);
    }

    /** The CertID, computed here with the JDK. */
    private static byte[] expectedCertID(X509Certificate cert) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The CA's SubjectPublicKeyInfo; the issuer key hash comes from ca, which issued every
        // certificate in this class.
        DerValue keyInfo = new DerValue(jdk(ca).getPublicKey().getEncoded());
        // Reads past the AlgorithmIdentifier so that the next read returns the subjectPublicKey
        // bit string.
        keyInfo.data.getDerValue();
        DerOutputStream certID = new DerOutputStream();
        // CertID order: hash algorithm, issuer name hash, issuer key hash, serial number, all
        // wrapped below in one SEQUENCE.
        AlgorithmId.get("SHA-1").encode(certID);
        certID.putOctetString(sha1.digest(jdk(cert).getIssuerX500Principal().getEncoded()));
        // The key hash covers only the bit string's contents, not its tag and length or the rest
        // of the key info.
        certID.putOctetString(sha1.digest(keyInfo.data.getUnalignedBitString().toByteArray()));
        certID.putInteger(jdk(cert).getSerialNumber());
        DerOutputStream id = new DerOutputStream();
        id.write(DerValue.tag_Sequence, certID);
        return id.toByteArray();
    }

    /** Request ::= SEQUENCE { reqCert CertID, singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL } */
    private static ASN1Container[] request(ASN1Container request) throws Exception {
        // Template: the Request SEQUENCE, its CertID kept as raw encoding, the optional [0]
        // extensions, then the end marker; callers read indexes 1 and 2.
        ASN1Container[] fields = {new SequenceContainer(0), new EncodedContainer(ASN1.SEQUENCE),
            new EncodedContainer(EXPLICIT), new EndContainer()};
        ASN1.berDecode(request.data, request.dataOffset, fields);
        return fields;
    }

    private static boolean contains(byte[] data, byte[] part) {
        // Tries every start offset at which part still fits; an empty part matches at offset 0.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return true;
            }
        }
        return false;
    }

    private static OCSPResponderInternal responder(int flags, X509Certificate signer) {
        // The CA list holds only ca, so only certificates issued by it can be asked about; the
        // CertIDs are hashed with SHA-1, matching expectedCertID.
        return new OCSPResponderInternal(flags, new OCSPRequestControl("SHA-1", null, signer, null),
            new X509Certificate[] {ca}, "SHA256withRSA");
    }

    @Test
    void unsignedRequestHoldsTheCertIDsAndTheNonce() throws Exception {
        CertJ certJ = new CertJ("Java", null);
        OCSPRequest request = new OCSPRequest(certJ, responder(0, null), new Certificate[] {first, second});
        // The database bound here is empty, which is enough because this request is not signed.
        byte[] der = request.encode(new CertPathCtx((DatabaseService) certJ.bindServices(1)));

        OfContainer list = new OfContainer(0, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
        EncodedContainer extensions = new EncodedContainer(EXPLICIT | 2);
        EncodedContainer signature = new EncodedContainer(EXPLICIT);
        // Template for the whole OCSPRequest: outer SEQUENCE, TBSRequest SEQUENCE, optional [0]
        // version, optional [1] requestor name, the request list, optional [2] extensions, end of
        // TBS, optional [0] signature, end. berDecode returning der.length shows that nothing
        // trails the request.
        assertEquals(der.length, ASN1.berDecode(der, 0, new ASN1Container[] {new SequenceContainer(0),
            new SequenceContainer(0), new EncodedContainer(EXPLICIT), new EncodedContainer(EXPLICIT | 1), list,
            extensions, new EndContainer(), signature, new EndContainer()}));
        assertEquals(2, list.getContainerCount());
        ASN1Container[] firstRequest = request(list.containerAt(0));
        ASN1Container[] secondRequest = request(list.containerAt(1));
        // The requests keep the order in which the certificates were passed in.
        assertArrayEquals(expectedCertID(first), bytes(firstRequest[1]));
        // first has no access extension, so its request carries no single-request extensions.
        assertFalse(firstRequest[2].dataPresent);
        assertArrayEquals(expectedCertID(second), bytes(secondRequest[1]));
        // the service locator of the second certificate: its issuer and the OCSP address of its AIA
        byte[] locator = bytes(secondRequest[2]);
        // The locator must hold this fixed encoding, the issuer's encoded name and the URI's ASCII
        // bytes.
        assertTrue(contains(locator, HexFormat.of().parseHex("06092b0601050507300107")));
        assertTrue(contains(locator, jdk(second).getIssuerX500Principal().getEncoded()));
        assertTrue(contains(locator, OCSP_URI.getBytes()));
        assertFalse(signature.dataPresent);

        byte[] nonce = request.getNonce();
        // The nonce is 16 bytes and must sit, wrapped in its extension, inside the request
        // extensions.
        assertEquals(16, nonce.length);
        // A fixed prefix followed by the hex of the nonce, parsed back into bytes.
        byte[] nonceExtension = HexFormat.of().parseHex("301f06092b0601050507300102041204"
            + "10" + HexFormat.of().formatHex(nonce));
        assertTrue(contains(bytes(extensions), nonceExtension));
        // responder flag 1: no nonce
        assertNull(new OCSPRequest(certJ, responder(1, null), new Certificate[] {first}).getNonce());
    }

    @Test
    void signedRequestVerifiesWithTheSignersCertificate() throws Exception {
        CertJ certJ = new CertJ("Java", null);
        DatabaseService database = (DatabaseService) certJ.bindServices(1);
        // The database holds the CA, for the certificate path, and first's private key filed by
        // its certificate, which signing has to find.
        database.insertCertificate(ca);
        database.insertPrivateKeyByCertificate(first, TestCerts.privateKey(userKey));
        // first is the signer; only second is asked about.
        OCSPRequest request = new OCSPRequest(certJ, responder(4, first), new Certificate[] {second});
        byte[] der = request.encode(new CertPathCtx(database));

        EncodedContainer tbs = new EncodedContainer(ASN1.SEQUENCE);
        EncodedContainer signature = new EncodedContainer(EXPLICIT);
        // Top level: the TBSRequest kept as raw encoding, then the optional [0] signature.
        ASN1.berDecode(der, 0, new ASN1Container[] {new SequenceContainer(0), tbs, signature, new EndContainer()});
        EncodedContainer algorithm = new EncodedContainer(ASN1.SEQUENCE);
        BitStringContainer bits = new BitStringContainer(0);
        OfContainer certs = new OfContainer(EXPLICIT, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
        // Inside [0]: the Signature SEQUENCE with the algorithm, the signature bits and the
        // optional [0] certificate list.
        ASN1.berDecode(signature.data, signature.dataOffset, new ASN1Container[] {new SequenceContainer(EXPLICIT),
            algorithm, bits, certs, new EndContainer()});

        assertArrayEquals(AlgorithmId.get("SHA256withRSA").encode(), bytes(algorithm));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(jdk(first).getPublicKey());
        // The signature covers the complete TBSRequest encoding.
        verifier.update(bytes(tbs));
        assertTrue(verifier.verify(bytes(bits)));
        // the signer's certificate, then its path: the CA found in the database
        assertEquals(2, certs.getContainerCount());
        assertEquals(jdk(first), CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(bytes(certs.containerAt(0)))));
        assertEquals(jdk(ca), CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(bytes(certs.containerAt(1)))));
    }

    @Test
    void aCertificateWithoutItsIssuerIsRefused() {
        // The responder below knows only second as a CA, so first's issuer is not among its CA
        // certificates.
        X509Certificate[] certs = {first};
        OCSPResponderInternal stranger = new OCSPResponderInternal(0, new OCSPRequestControl("SHA-1", null, null, null),
            new X509Certificate[] {second}, "SHA256withRSA");
        // Refused at construction, before any encoding takes place.
        NotSupportedException e = assertThrows(NotSupportedException.class,
            () -> new OCSPRequest(new CertJ("Java", null), stranger, certs));
        assertTrue(e.getMessage().contains("no issuer certificate"), e.getMessage());
    }

    @Test
    void aSignerWithoutPrivateKeyIsRefused() throws Exception {
        CertJ certJ = new CertJ("Java", null);
        // A signer is named, but the empty database holds no private key for it, so encoding is
        // refused while construction is not.
        OCSPRequest request = new OCSPRequest(certJ, responder(0, first), new Certificate[] {second});
        NotSupportedException e = assertThrows(NotSupportedException.class,
            () -> request.encode(new CertPathCtx((DatabaseService) certJ.bindServices(1))));
        assertTrue(e.getMessage().contains("no RSA private key"), e.getMessage());
    }
}
