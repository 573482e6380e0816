package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.X509V3Extension;
import com.rsa.jsafe.JSAFE_PrivateKey;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Vector;

/**
 * The database service, in memory: the certificates, CRLs and private keys put in are kept in
 * the order given. The select methods add the matching certificates to the caller's Vector.
 */
public class DatabaseService {

    private final Vector certificates = new Vector();
    private final Vector crls = new Vector();
    private final Vector keyCertificates = new Vector();
    private final Vector privateKeys = new Vector();

    public void insertCertificate(X509Certificate cert) {
        certificates.addElement(cert);
    }

    public void insertCRL(X509CRL crl) {
        crls.addElement(crl);
    }

    /** Stores the private key that belongs to the certificate. */
    public void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey key) {
        keyCertificates.addElement(encoding(cert));
        privateKeys.addElement(key);
    }

    /** The private key stored for the certificate, or null. */
    public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) {
        byte[] der = encoding(cert);
        for (int i = 0; i < keyCertificates.size(); i++) {
            if (Arrays.equals((byte[]) keyCertificates.elementAt(i), der)) {
                return (JSAFE_PrivateKey) privateKeys.elementAt(i);
            }
        }
        return null;
    }

    /** The serial number is compared as an integer. */
    public void selectCertificateByIssuerAndSerialNumber(X500Name issuer, byte[] serialNumber, Vector result) {
        for (int i = 0; i < certificates.size(); i++) {
            X509Certificate cert = (X509Certificate) certificates.elementAt(i);
            if (cert.getIssuerName().equals(issuer)
                    && new BigInteger(cert.getSerialNumber()).equals(new BigInteger(serialNumber))) {
                result.addElement(cert);
            }
        }
    }

    public void selectCertificateBySubject(X500Name subject, Vector result) {
        for (int i = 0; i < certificates.size(); i++) {
            X509Certificate cert = (X509Certificate) certificates.elementAt(i);
            if (cert.compareSubjectName(subject)) {
                result.addElement(cert);
            }
        }
    }

    /**
     * Adds the certificates (with the subject, when one is given) that hold each of the given
     * extensions with the same encoding.
     */
    public void selectCertificateByExtensions(X500Name subject, X509V3Extensions extensions, Vector result)
            throws CertificateException {
        for (int i = 0; i < certificates.size(); i++) {
            X509Certificate cert = (X509Certificate) certificates.elementAt(i);
            X509V3Extensions own = cert.getExtensions();
            boolean match = own != null && (subject == null || cert.compareSubjectName(subject));
            for (int j = 0; match && j < extensions.getExtensionCount(); j++) {
                X509V3Extension wanted = extensions.getExtension(j);
                X509V3Extension found = own.getExtensionByType(wanted.getExtensionType());
                match = found != null && Arrays.equals(encoding(found), encoding(wanted));
            }
            if (match) {
                result.addElement(cert);
            }
        }
    }

    private static byte[] encoding(Certificate cert) {
        X509Certificate x509 = (X509Certificate) cert;
        byte[] der = new byte[x509.getDERLen(0)];
        try {
            x509.getDEREncoding(der, 0, 0);
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
        return der;
    }

    private static byte[] encoding(X509V3Extension extension) {
        byte[] der = new byte[extension.getDERLen(0)];
        extension.getDEREncoding(der, 0, 0);
        return der;
    }
}
