package com.adobe.air.certificate;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.GenTimeContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.SequenceContainer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * The TBSCertificate of a self-signed X.509 certificate (RFC 5280; version 1, no extensions): a
 * random positive serial number, the signature algorithm sha256WithRSAEncryption, the subject as
 * issuer and subject, a validity of the given number of years from now, and the RSA public key.
 */
class X509TBSCertificate
{
    /** AlgorithmIdentifier { sha256WithRSAEncryption (1.2.840.113549.1.1.11), NULL }. */
    private static final byte[] SIGNATURE_ALGORITHM = {0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00};
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final X500Principal subject;
    private final RSAPublicKey publicKey;
    private final int validity;

    X509TBSCertificate(X500Principal subject, RSAPublicKey publicKey, int validity)
    {
        this.subject = subject;
        this.publicKey = publicKey;
        this.validity = validity;
    }

    /** The DER TBSCertificate; the validity starts now, to the second. */
    byte[] getEncoded() throws ASN_Exception
    {
        Calendar time = Calendar.getInstance(UTC);
        time.set(Calendar.MILLISECOND, 0);
        ASN1Container notBefore = time(time);
        time.add(Calendar.YEAR, validity);
        ASN1Container notAfter = time(time);
        byte[] name = subject.getEncoded();
        byte[] key = publicKey.getEncoded();
        int serial = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1;
        return ASN1.derEncode(new ASN1Container[] {new SequenceContainer(0, true, 0), new IntegerContainer(0, true, 0, serial),
                encoded(SIGNATURE_ALGORITHM), encoded(name), new SequenceContainer(0, true, 0), notBefore, notAfter,
                new EndContainer(), encoded(name), encoded(key), new EndContainer()});
    }

    /** The DER AlgorithmIdentifier of the signature, as the TBSCertificate names it. */
    byte[] getEncodedSignature()
    {
        return SIGNATURE_ALGORITHM.clone();
    }

    private static ASN1Container encoded(byte[] der) throws ASN_Exception
    {
        return new EncodedContainer(0, true, 0, der, 0, der.length);
    }

    /** UTCTime through 2049, GeneralizedTime from 2050 on (RFC 5280, 4.1.2.5). */
    private static ASN1Container time(Calendar time) throws ASN_Exception
    {
        Date date = time.getTime();
        if (time.get(Calendar.YEAR) >= 2050)
            return new GenTimeContainer(0, true, 0, date);
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(UTC);
        byte[] text = format.format(date).getBytes(StandardCharsets.US_ASCII);
        byte[] der = new byte[text.length + 2];
        der[0] = 0x17;
        der[1] = (byte) text.length;
        System.arraycopy(text, 0, der, 2, text.length);
        return encoded(der);
    }
}
