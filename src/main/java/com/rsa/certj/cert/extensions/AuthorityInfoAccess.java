package com.rsa.certj.cert.extensions;

/**
 * The authority information access extension (type 100): AuthorityInfoAccessSyntax ::=
 * SEQUENCE OF AccessDescription, kept as its DER.
 */
public class AuthorityInfoAccess extends X509V3Extension {

    static final String OID = "1.3.6.1.5.5.7.1.1";

    private final byte[] value;

    public AuthorityInfoAccess(byte[] value, int offset, int length, boolean critical) {
        super(100, OID, critical);
        this.value = new byte[length];
        System.arraycopy(value, offset, this.value, 0, length);
    }

    protected byte[] getValueDER() {
        return value.clone();
    }
}
