/*
 * Builds the ServiceLocator value DER once in the constructor: the issuer Name DER followed by the
 * locator's AuthorityInfoAccess DER inside one SEQUENCE. getValueDER returns a copy of it each
 * time.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.DER;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;

/**
 * The OCSP service locator single-request extension (id-pkix-ocsp-service-locator, type 107):
 * ServiceLocator ::= SEQUENCE { issuer Name, locator AuthorityInfoAccessSyntax }.
 */
public class OCSPServiceLocator extends X509V3Extension {

    static final String OID = "1.3.6.1.5.5.7.48.1.7";

    private final byte[] value;

    public OCSPServiceLocator(X500Name issuer, AuthorityInfoAccess locator) throws NameException {
        super(107, OID, false);
        if (issuer == null) {
            throw new NameException("no issuer name for the service locator");
        }
        byte[] name = new byte[issuer.getDERLen(0)];
        issuer.getDEREncoding(name, 0, 0);
        // The issuer comes before the locator, as the SEQUENCE requires.
        value = DER.encode(0x30, name, locator.getValueDER());
    }

    protected byte[] getValueDER() {
        // A copy, so callers cannot change the stored value.
        return value.clone();
    }
}
