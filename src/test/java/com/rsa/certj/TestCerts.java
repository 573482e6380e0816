/*
 * Builds RSA key pairs and X.509 v3 certificates for tests with the JDK's internal certificate
 * classes, and converts the results into the library's own types. cert fills a certificate body
 * from the given names, serial and subject key, signs it with the issuer's private key, and
 * returns its DER wrapped in the library's X509Certificate. privateKey exposes a JDK RSA CRT key
 * as a JSAFE_PrivateKey whose key data are its eight components. Passing the same pair as both
 * subject and issuer key gives a self-signed certificate.
 */
package com.rsa.certj;

import com.rsa.jsafe.JSAFE_PrivateKey;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/** Test certificates made with the JDK: RSA keys, signed by a given issuer key. */
public final class TestCerts {

    /**
     * Each call generates a fresh 1024-bit pair, so certificates made from separate calls never
     * share a key.
     */
    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A certificate of subject's key with the given extensions, signed with issuerKey. */
    public static com.rsa.certj.cert.X509Certificate cert(String subject, String issuer, long serial, KeyPair subjectKey,
            KeyPair issuerKey, Extension... extensions) throws Exception {
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(serial)));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
        info.set(X509CertInfo.SUBJECT, new X500Name(subject));
        info.set(X509CertInfo.ISSUER, new X500Name(issuer));
        info.set(X509CertInfo.KEY, new CertificateX509Key(subjectKey.getPublic()));
        // Valid from now for one day, since 86400000 ms is 24 hours.
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 86400000L)));
        // The extensions field is set only when at least one extension is given, so a call without
        // extensions yields a certificate with no extensions field at all.
        if (extensions.length > 0) {
            CertificateExtensions list = new CertificateExtensions();
            for (Extension extension : extensions) {
                // Each extension is filed under the string form of its OID.
                list.set(extension.getExtensionId().toString(), extension);
            }
            info.set(X509CertInfo.EXTENSIONS, list);
        }
        X509CertImpl cert = new X509CertImpl(info);
        // Signing uses the issuer key pair's private key whatever the issuer name says, so the
        // caller must keep the name and the key consistent; the body must be complete before this
        // call.
        cert.sign(issuerKey.getPrivate(), "SHA256withRSA");
        return new com.rsa.certj.cert.X509Certificate(cert.getEncoded(), 0, 0);
    }

    /** The key as a jsafe private key: its key data are the eight CRT tokens. */
    public static JSAFE_PrivateKey privateKey(KeyPair pair) {
        // The cast throws ClassCastException for a private key that is not in CRT form; the JDK's
        // RSA generator produces CRT keys.
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
        BigInteger[] v = {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
            k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
        return new JSAFE_PrivateKey() {
            public String getAlgorithm() {
                return "RSA";
            }

            public String[] getSupportedGetFormats() {
                return new String[0];
            }

            // The format name is ignored, so every request returns the same eight tokens.
            public byte[][] getKeyData(String format) {
                return getKeyData();
            }

            public byte[][] getKeyData() {
                byte[][] tokens = new byte[8][];
                for (int i = 0; i < 8; i++) {
                    // toByteArray gives two's-complement bytes, so a value whose top bit is set
                    // carries a leading zero byte; a new array set is built on each call.
                    tokens[i] = v[i].toByteArray();
                }
                return tokens;
            }
        };
    }
}
