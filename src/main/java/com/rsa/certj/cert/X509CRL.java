/*
 * Keeps the DER of an X.509 CRL, once the JDK's CertificateFactory has accepted it, and writes
 * those same bytes back out. The constructor is the only place the bytes are set. getDERLen and
 * getDEREncoding both wrap the stored bytes in the given special tag, so a caller sizes its buffer
 * with getDERLen before calling getDEREncoding with the same special value.
 */
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;

/** An X.509 CRL; its DER is checked by the JDK's CertificateFactory. */
public class X509CRL implements Cloneable {

    private final byte[] encoding;

    /** Decodes the CRL at offset, inside the special tag word (0 for none). */
    public X509CRL(byte[] data, int offset, int special) throws CertificateException {
        try {
            encoding = DER.element(data, offset, special, 0x30);
            // The parsed CRL is discarded; this call only rejects bytes the JDK cannot read, and
            // the raw encoding is what is kept.
            CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoding));
        } catch (IOException | java.security.cert.CRLException | java.security.cert.CertificateException e) {
            // All three failure kinds become one CertificateException of this package.
            throw new CertificateException("invalid CRL: " + e.getMessage());
        }
    }

    public int getDERLen(int special) {
        return DER.wrap(encoding, special).length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) throws CertificateException {
        return DER.putEncoding(DER.wrap(encoding, special), out, offset, "CRL");
    }

    /**
     * The copy shares the encoding array, which this class never writes after construction.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
