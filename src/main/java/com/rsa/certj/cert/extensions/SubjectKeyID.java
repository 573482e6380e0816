/*
 * Keeps the key identifier as bare content octets without a tag and wraps them in an OCTET STRING
 * only when encoding. The constructor, getKeyID and clone each copy the array, so no two holders
 * share it.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.DER;
import java.io.Serializable;

/** The subject key identifier extension (type 14): SubjectKeyIdentifier ::= OCTET STRING. */
public class SubjectKeyID extends X509V3Extension implements Cloneable, Serializable {

    static final String OID = "2.5.29.14";

    private byte[] keyID;

    public SubjectKeyID(byte[] keyID, int offset, int length, boolean critical) {
        super(14, OID, critical);
        this.keyID = new byte[length];
        System.arraycopy(keyID, offset, this.keyID, 0, length);
    }

    public byte[] getKeyID() {
        return keyID.clone();
    }

    protected byte[] getValueDER() {
        return DER.encode(0x04, keyID);
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only the array reference; the next line gives the copy its own array.
        SubjectKeyID copy = (SubjectKeyID) super.clone();
        copy.keyID = keyID.clone();
        return copy;
    }
}
