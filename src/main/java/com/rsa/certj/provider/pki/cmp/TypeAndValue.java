package com.rsa.certj.provider.pki.cmp;

import com.rsa.asn1.ASN_Exception;
import com.rsa.certj.cert.DER;
import java.io.IOException;

/**
 * A general-info entry of a PKIHeader: InfoTypeAndValue ::= SEQUENCE { infoType OBJECT
 * IDENTIFIER, infoValue ANY DEFINED BY infoType OPTIONAL }, kept as its DER.
 */
public class TypeAndValue {

    private final byte[] encoding;

    /** Decodes the InfoTypeAndValue at offset, inside the special tag word (0 for none). */
    public TypeAndValue(byte[] data, int offset, int special) throws ASN_Exception {
        try {
            encoding = DER.element(data, offset, special, 0x30);
            int[] parts = DER.children(encoding, 0);
            if (encoding[0] != 0x30 || parts.length < 1 || parts.length > 2 || encoding[parts[0]] != 0x06) {
                throw new ASN_Exception("not an InfoTypeAndValue");
            }
        } catch (IOException e) {
            throw new ASN_Exception("invalid InfoTypeAndValue encoding: " + e.getMessage());
        }
    }

    public int getDERLen(int special) {
        return DER.wrap(encoding, special).length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) {
        return DER.put(DER.wrap(encoding, special), out, offset);
    }
}
