/*
 * Checks that an X509TBSCertificate built from a subject, an RSA public key and a number of years
 * is a to-be-signed body the JDK accepts. The test signs the body itself and wraps body, algorithm
 * identifier and signature into a certificate SEQUENCE with ASN1.derEncode. It parses the result
 * with the JDK's X.509 CertificateFactory and compares the parsed fields with its inputs.
 */
package com.adobe.air.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.SequenceContainer;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class X509TBSCertificateTest
{
    // The JDK reads the TBSCertificate once the test signs it with the algorithm that
    // getEncodedSignature names; 30 years of validity end after 2049 (GeneralizedTime).
    @Test
    void jdkReadsSubjectKeyAndDates() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        X500Principal subject = new X500Principal("CN=Test Signer, O=Example");
        // Rounded down to whole seconds, since certificate times carry no milliseconds, so the
        // parsed notBefore can be compared with it.
        long start = System.currentTimeMillis() / 1000 * 1000;
        X509TBSCertificate tbs = new X509TBSCertificate(subject, (RSAPublicKey) pair.getPublic(), 30);
        byte[] encoded = tbs.getEncoded();

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(encoded);
        byte[] signature = signer.sign();
        byte[] algorithm = tbs.getEncodedSignature();
        // Body and algorithm identifier go in verbatim as EncodedContainers; the BIT STRING's bit
        // count is eight per signature byte, so it has no unused bits.
        byte[] der = ASN1.derEncode(new ASN1Container[] {new SequenceContainer(0, true, 0),
                new EncodedContainer(0, true, 0, encoded, 0, encoded.length),
                new EncodedContainer(0, true, 0, algorithm, 0, algorithm.length),
                new BitStringContainer(0, true, 0, signature, 0, signature.length, signature.length * 8, false),
                new EndContainer()});

        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // verify throws if the signature does not match, which shows the encoded body is exactly
        // the bytes that were signed.
        certificate.verify(pair.getPublic());
        assertEquals("SHA256withRSA", certificate.getSigAlgName());
        assertEquals(subject, certificate.getSubjectX500Principal());
        // Issuer equals subject, so the certificate is self-issued.
        assertEquals(subject, certificate.getIssuerX500Principal());
        assertEquals(pair.getPublic(), certificate.getPublicKey());
        assertTrue(certificate.getSerialNumber().signum() > 0);
        long notBefore = certificate.getNotBefore().getTime();
        assertTrue(notBefore >= start && notBefore <= System.currentTimeMillis());
        // The expected end adds 30 calendar years in UTC to the parsed start, so a start in year Y
        // ends on the same day and time in Y + 30.
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTime(certificate.getNotBefore());
        end.add(Calendar.YEAR, 30);
        assertEquals(end.getTime(), certificate.getNotAfter());
    }
}
