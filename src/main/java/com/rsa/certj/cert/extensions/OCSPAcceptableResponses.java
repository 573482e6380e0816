package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.DER;
import java.util.Arrays;

/**
 * The OCSP acceptable responses request extension (id-pkix-ocsp-response, type 104):
 * AcceptableResponses ::= SEQUENCE OF OBJECT IDENTIFIER. Each response type is given as the
 * content octets of its OBJECT IDENTIFIER.
 */
public class OCSPAcceptableResponses extends X509V3Extension {

    static final String OID = "1.3.6.1.5.5.7.48.1.4";

    /** id-pkix-ocsp-basic, 1.3.6.1.5.5.7.48.1.1. */
    public static final byte[] ID_PKIX_OCSP_BASIC = {0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x01};

    private byte[] responseTypes = new byte[0];

    public OCSPAcceptableResponses() {
        super(104, OID, false);
    }

    public void addAcceptableResponse(byte[] oid, int offset, int length) {
        byte[] content = new byte[length];
        System.arraycopy(oid, offset, content, 0, length);
        byte[] der = DER.encode(0x06, content);
        int end = responseTypes.length;
        responseTypes = Arrays.copyOf(responseTypes, end + der.length);
        System.arraycopy(der, 0, responseTypes, end, der.length);
    }

    protected byte[] getValueDER() {
        return DER.encode(0x30, responseTypes);
    }
}
