/*
 * Reads an X.509 certificate from DER and lets the JDK parse it. It keeps both the raw bytes and
 * the parsed form, so names, serial number, key and the known extensions can be read while the
 * exact original bytes are written back. The constructor extracts the element, parses it, and
 * re-reads the subject and issuer through X500Name from the principals' DER. It then turns the
 * extension OIDs into X509V3Extension objects in readExtensions. Every field is final and set once
 * in the constructor.
 */
package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.X509V3Extension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.util.Set;
import java.util.TreeSet;

/** An X.509 certificate; its DER is parsed by the JDK's CertificateFactory. */
public class X509Certificate extends Certificate implements Cloneable {

    private final byte[] encoding;
    private final java.security.cert.X509Certificate certificate;
    private final X500Name subject;
    private final X500Name issuer;
    private final X509V3Extensions extensions;

    /** Decodes the certificate at offset, inside the special tag word (0 for none). */
    public X509Certificate(byte[] data, int offset, int special) throws CertificateException {
        try {
            encoding = DER.element(data, offset, special, 0x30);
            certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoding));
            subject = new X500Name(certificate.getSubjectX500Principal().getEncoded(), 0, 0);
            issuer = new X500Name(certificate.getIssuerX500Principal().getEncoded(), 0, 0);
        } catch (IOException | java.security.cert.CertificateException | NameException e) {
            throw new CertificateException("invalid certificate: " + e.getMessage());
        }
        // This runs outside the try, so a CertificateException from an extension passes through as
        // is rather than being rewrapped as "invalid certificate".
        extensions = readExtensions(certificate);
    }

    private static X509V3Extensions readExtensions(java.security.cert.X509Certificate certificate)
            throws CertificateException {
        Set critical = certificate.getCriticalExtensionOIDs();
        Set oids = new TreeSet();
        if (critical != null) {
            oids.addAll(critical);
        }
        if (certificate.getNonCriticalExtensionOIDs() != null) {
            oids.addAll(certificate.getNonCriticalExtensionOIDs());
        }
        // A certificate without extensions gives null, not an empty list.
        if (oids.isEmpty()) {
            return null;
        }
        X509V3Extensions list = new X509V3Extensions(0);
        for (Object oid : oids) {
            try {
                // getExtensionValue returns the DER of the extnValue OCTET STRING; stripping its
                // header leaves the DER inside it, which is what fromValue expects.
                byte[] value = DER.element(certificate.getExtensionValue((String) oid), 0, 0, 0);
                int start = DER.headerLength(value, 0);
                byte[] inner = java.util.Arrays.copyOfRange(value, start, value.length);
                X509V3Extension extension = X509V3Extension.fromValue((String) oid, inner, critical.contains(oid));
                // fromValue returns null for OIDs it does not know, and those are left out of the
                // list.
                if (extension != null) {
                    list.addV3Extension(extension);
                }
            } catch (IOException e) {
                throw new CertificateException("invalid extension " + oid + ": " + e.getMessage());
            }
        }
        return list;
    }

    public X500Name getSubjectName() {
        return subject;
    }

    public X500Name getIssuerName() {
        return issuer;
    }

    /** The extensions this class knows (subject key ID, subject alternative name); null if none. */
    public X509V3Extensions getExtensions() {
        return extensions;
    }

    /** The serial number: the content octets of its DER INTEGER. */
    public byte[] getSerialNumber() {
        // BigInteger.toByteArray gives minimal two's-complement bytes, so serial 128 becomes
        // {0x00, 0x80}, as a DER INTEGER needs.
        return certificate.getSerialNumber().toByteArray();
    }

    /** The DER of the SubjectPublicKeyInfo. */
    public byte[] getSubjectPublicKeyInfo() {
        return certificate.getPublicKey().getEncoded();
    }

    public boolean compareSubjectName(X500Name name) {
        return subject.equals(name);
    }

    public int getDERLen(int special) {
        return DER.wrap(encoding, special).length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) throws CertificateException {
        return DER.putEncoding(DER.wrap(encoding, special), out, offset, "certificate");
    }

    /**
     * The copy shares the encoding, the parsed certificate, the names and the extensions list.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
