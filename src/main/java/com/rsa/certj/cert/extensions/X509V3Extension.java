package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.DER;
import java.io.IOException;
import java.io.Serializable;

/**
 * A certificate (or request) extension: Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER,
 * critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }. A subclass gives its type number
 * (the last arc of an id-ce extension: 14 subject key ID, 17 subject alternative name), its OID
 * and the DER that extnValue holds.
 */
public abstract class X509V3Extension implements Cloneable, Serializable {

    private final int type;
    private final String oid;
    private final boolean critical;

    protected X509V3Extension(int type, String oid, boolean critical) {
        this.type = type;
        this.oid = oid;
        this.critical = critical;
    }

    /** The extension of the given OID read from the DER of its value; null for an unknown OID. */
    public static X509V3Extension fromValue(String oid, byte[] value, boolean critical) throws CertificateException {
        try {
            switch (oid) {
                case SubjectKeyID.OID:
                    byte[] keyID = DER.element(value, 0, 0, 0);
                    int start = DER.headerLength(keyID, 0);
                    return new SubjectKeyID(keyID, start, keyID.length - start, critical);
                case SubjectAltName.OID:
                    return new SubjectAltName(value, 0, value.length, critical);
                case AuthorityInfoAccess.OID:
                    return new AuthorityInfoAccess(value, 0, value.length, critical);
                default:
                    return null;
            }
        } catch (IOException e) {
            throw new CertificateException("invalid extension " + oid + ": " + e.getMessage());
        }
    }

    public int getExtensionType() {
        return type;
    }

    /** The DER that the extnValue OCTET STRING holds. */
    protected abstract byte[] getValueDER();

    private byte[] encoding() {
        byte[] flag = critical ? new byte[] {0x01, 0x01, (byte) 0xff} : new byte[0];
        return DER.encode(0x30, DER.oid(oid), flag, DER.encode(0x04, getValueDER()));
    }

    public int getDERLen(int special) {
        return DER.wrap(encoding(), special).length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) {
        return DER.put(DER.wrap(encoding(), special), out, offset);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
