package com.rsa.certj.provider.pki.cmp;

import com.rsa.certj.cert.X509Certificate;

/**
 * How a CMP message is protected, as far as its PKIHeader tells: by a password-based MAC, named
 * by the key ID of the shared secret, or by the signature of the sender's certificate; the
 * recipient's certificate, if known, names the recipient.
 */
public class CMPProtectInfo {

    private final byte[] keyID;
    private final X509Certificate senderCert;
    private final X509Certificate recipCert;

    /** Password-based MAC protection; the key ID is required. */
    public CMPProtectInfo(byte[] keyID, X509Certificate recipCert) throws CMPException {
        if (keyID == null || keyID.length == 0) {
            throw new CMPException("password-based protection needs a key ID");
        }
        this.keyID = keyID.clone();
        this.senderCert = null;
        this.recipCert = recipCert;
    }

    /** Signature protection; the sender's certificate is required. */
    public CMPProtectInfo(X509Certificate senderCert, X509Certificate recipCert) throws CMPException {
        if (senderCert == null) {
            throw new CMPException("signature protection needs the sender's certificate");
        }
        this.keyID = null;
        this.senderCert = senderCert;
        this.recipCert = recipCert;
    }

    public boolean pbmProtected() {
        return keyID != null;
    }

    public byte[] getKeyID() {
        return keyID == null ? null : keyID.clone();
    }

    public X509Certificate getSenderCert() {
        return senderCert;
    }

    public X509Certificate getRecipCert() {
        return recipCert;
    }
}
