package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.NameException;

/** The subject alternative name extension (type 17), holding the DER of its GeneralNames. */
public class SubjectAltName extends X509V3Extension {

    static final String OID = "2.5.29.17";

    private final byte[] names;

    /** The extension over the GeneralNames DER at offset (length octets). */
    public SubjectAltName(byte[] names, int offset, int length, boolean critical) {
        super(17, OID, critical);
        this.names = new byte[length];
        System.arraycopy(names, offset, this.names, 0, length);
    }

    public GeneralNames getGeneralNames() throws NameException {
        return new GeneralNames(names, 0, 0);
    }

    protected byte[] getValueDER() {
        return names.clone();
    }
}
