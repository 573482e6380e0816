package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;

/**
 * What a request to a responder is built with: the digest algorithm of the CertIDs (a JDK name,
 * for example SHA-1), the request extensions to start from, and the signer's certificate (null
 * for an unsigned request) with extra certificates to send along.
 */
public class OCSPRequestControl {

    private final String digestAlgorithm;
    private final X509V3Extensions requestExtensions;
    private final X509Certificate signerCert;
    private final X509Certificate[] extraCerts;

    public OCSPRequestControl(String digestAlgorithm, X509V3Extensions requestExtensions,
            X509Certificate signerCert, X509Certificate[] extraCerts) {
        this.digestAlgorithm = digestAlgorithm;
        this.requestExtensions = requestExtensions;
        this.signerCert = signerCert;
        this.extraCerts = extraCerts;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public X509V3Extensions getRequestExtensions() {
        return requestExtensions;
    }

    public X509Certificate getSignerCert() {
        return signerCert;
    }

    public X509Certificate[] getExtraCerts() {
        return extraCerts;
    }
}
