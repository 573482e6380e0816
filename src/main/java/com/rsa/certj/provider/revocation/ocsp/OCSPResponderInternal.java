package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.cert.X509Certificate;

/**
 * A responder as the requests to it are built: its flags (1 no nonce, 2 leave the signer's
 * certificate out, 4 add the signer's certification path), the request control, the CA
 * certificates whose certificates it answers for, and the signature algorithm of signed requests
 * (a JDK name, for example SHA256withRSA).
 */
public class OCSPResponderInternal {

    private final int flags;
    private final OCSPRequestControl requestControl;
    private final X509Certificate[] caCerts;
    private final String signatureAlgorithm;

    public OCSPResponderInternal(int flags, OCSPRequestControl requestControl, X509Certificate[] caCerts,
            String signatureAlgorithm) {
        this.flags = flags;
        this.requestControl = requestControl;
        this.caCerts = caCerts;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public int getFlags() {
        return flags;
    }

    public OCSPRequestControl getRequestControl() {
        return requestControl;
    }

    /** The CA certificate whose subject is the certificate's issuer, or null. */
    public X509Certificate getResponderCACert(X509Certificate cert) {
        for (int i = 0; caCerts != null && i < caCerts.length; i++) {
            if (caCerts[i].compareSubjectName(cert.getIssuerName())) {
                return caCerts[i];
            }
        }
        return null;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
