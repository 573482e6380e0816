package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.X509V3Extension;
import java.util.Vector;

/**
 * A list of extensions: Extensions ::= SEQUENCE OF Extension. The list type tells what the list
 * belongs to (0 certificate, 1 database search, 4 single OCSP request, 5 OCSP request).
 */
public class X509V3Extensions implements Cloneable {

    private final int listType;
    private Vector extensions = new Vector();

    public X509V3Extensions(int listType) {
        this.listType = listType;
    }

    /** The first extension of the given type, or null. */
    public X509V3Extension getExtensionByType(int type) throws CertificateException {
        for (int i = 0; i < extensions.size(); i++) {
            X509V3Extension extension = (X509V3Extension) extensions.elementAt(i);
            if (extension.getExtensionType() == type) {
                return extension;
            }
        }
        return null;
    }

    public int getExtensionCount() {
        return extensions.size();
    }

    public X509V3Extension getExtension(int index) {
        return (X509V3Extension) extensions.elementAt(index);
    }

    public void addV3Extension(X509V3Extension extension) throws CertificateException {
        if (extension == null) {
            throw new CertificateException("null extension");
        }
        extensions.addElement(extension);
    }

    /** A copy holding the same extensions; adding to it leaves this list as it is. */
    public Object clone() throws CloneNotSupportedException {
        X509V3Extensions copy = (X509V3Extensions) super.clone();
        copy.extensions = (Vector) extensions.clone();
        return copy;
    }

    private byte[] encoding() {
        byte[][] parts = new byte[extensions.size()][];
        for (int i = 0; i < parts.length; i++) {
            X509V3Extension extension = (X509V3Extension) extensions.elementAt(i);
            parts[i] = new byte[extension.getDERLen(0)];
            extension.getDEREncoding(parts[i], 0, 0);
        }
        return DER.encode(0x30, parts);
    }

    public int getDERLen(int special) {
        return DER.wrap(encoding(), special).length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) {
        return DER.put(DER.wrap(encoding(), special), out, offset);
    }
}
