/*
 * Copies a nonce slice at construction and encodes it as an OCTET STRING for extnValue; the
 * extension is never marked critical.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.DER;

/** The OCSP nonce request extension (id-pkix-ocsp-nonce, type 102): Nonce ::= OCTET STRING. */
public class OCSPNonce extends X509V3Extension {

    static final String OID = "1.3.6.1.5.5.7.48.1.2";

    private final byte[] nonce;

    public OCSPNonce(byte[] nonce, int offset, int length) {
        super(102, OID, false);
        this.nonce = new byte[length];
        // The copy means later writes to the caller's array do not change the nonce.
        System.arraycopy(nonce, offset, this.nonce, 0, length);
    }

    protected byte[] getValueDER() {
        return DER.encode(0x04, nonce);
    }
}
