package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.CertJ;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.DER;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import sun.security.x509.AlgorithmId;

/**
 * The CertID of an OCSP request (RFC 6960): SEQUENCE { hashAlgorithm, issuerNameHash OCTET
 * STRING, issuerKeyHash OCTET STRING, serialNumber INTEGER }, the hashes over the DER of the
 * certificate's issuer name and over the issuer's public key bits.
 */
public class OCSPCertID {

    private final byte[] encoding;

    /** digestAlgorithm: a JDK digest name, for example SHA-1; the JDK does the hashing, not certJ's device. */
    public OCSPCertID(CertJ certJ, X509Certificate issuerCA, X509Certificate cert, String digestAlgorithm)
            throws CertificateException, NoServiceException {
        if (issuerCA == null) {
            throw new CertificateException("no issuer certificate for " + cert.getSubjectName());
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            X500Name issuer = cert.getIssuerName();
            byte[] name = new byte[issuer.getDERLen(0)];
            issuer.getDEREncoding(name, 0, 0);
            byte[] nameHash = digest.digest(name);
            byte[] keyInfo = issuerCA.getSubjectPublicKeyInfo();
            int bits = DER.children(keyInfo, 0)[1];
            int start = bits + DER.headerLength(keyInfo, bits) + 1;
            digest.update(keyInfo, start, bits + DER.length(keyInfo, bits) - start);
            encoding = DER.encode(0x30, AlgorithmId.get(digestAlgorithm).encode(), DER.encode(0x04, nameHash),
                DER.encode(0x04, digest.digest()), DER.encode(0x02, cert.getSerialNumber()));
        } catch (GeneralSecurityException | NullPointerException e) {
            throw new NoServiceException("no digest " + digestAlgorithm + ": " + e.getMessage());
        } catch (IOException e) {
            throw new CertificateException("invalid public key of the issuer: " + e.getMessage());
        }
    }

    public byte[] encode() {
        return encoding.clone();
    }
}
