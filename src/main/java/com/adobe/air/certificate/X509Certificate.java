/*
 * Produces a DER-encoded X.509 certificate from a subject name, an RSA key pair and a validity
 * value. getEncoded has X509TBSCertificate encode the to-be-signed part and signs those bytes with
 * the private key, using the algorithm name set once in the static initializer. It then appends
 * the algorithm identifier and a BIT STRING holding the signature, and wraps the result in an
 * outer SEQUENCE. A static skip-checks flag is shared by every instance; the constructor and
 * getEncoded read it, and setSkipChecks changes it for all of them.
 */
package com.adobe.air.certificate;

import com.rsa.asn1.ASN1Container;

import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.security.auth.x500.X500Principal;

public class X509Certificate
{
    private X500Principal subject;
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;
    private int validity;
    /**
     * True when assertions are off for this class; getEncoded then returns whatever bytes were
     * written before a failure instead of throwing AssertionError.
     */
    private static final boolean assertionsDisabled;
    private static boolean skipChecks;
    /**
     * Algorithm name passed to Signature.getInstance in getEncoded.
     */
    private static final String signatureAlgorithm;
    
    static {
        if (getSkipChecks()) {
            setSkipChecks(true);
        }
        // Decodes the signature algorithm name
        final char[] charArray = "".toCharArray();
        final int length = charArray.length;
        int n = 0;
        boolean checkBounds = length != 1;
        while (true) {
            if (!checkBounds) {
                int key;
                switch (n % 7) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 92;
                        break;
                    case 4:
                        key = 74;
                        break;
                    case 5:
                        key = 32;
                        break;
                    default:
                        key = 15;
                        break;
                }
                // Each character is XORed with a fixed value combined with a key chosen by its
                // index modulo 7, so the key pattern repeats every seven characters.
                charArray[n] = (char) (charArray[n] ^ (126 ^ key));
                ++n;
                checkBounds = true;
                continue;
            }
            if (length <= n) {
                break;
            }
            checkBounds = false;
        }
        signatureAlgorithm = new String(charArray).intern();
        assertionsDisabled = !X509Certificate.class.desiredAssertionStatus();
    }
    
    /**
     * Stores the arguments without validating them; nothing is encoded or signed until getEncoded
     * runs.
     */
    public X509Certificate(final X500Principal subject, final RSAPrivateKey privateKey, final RSAPublicKey publicKey, final int validity) {
        super();
        final boolean checksEnabled = isChecksEnabled();
        this.subject = subject;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.validity = validity;
        // Writes back the flag value that was read on entry.
        if (ASN1Container.flowMarker() != null) {
            setSkipChecks(!checksEnabled);
        }
    }
    
    public byte[] getEncoded() {
        final boolean skip = getSkipChecks();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final X509TBSCertificate x509TBSCertificate = new X509TBSCertificate(this.subject, this.publicKey, this.validity);
            final byte[] encoded = x509TBSCertificate.getEncoded();
            // The signature covers exactly the encoded to-be-signed bytes, which are written
            // unchanged just below.
            final Signature signer = Signature.getInstance(X509Certificate.signatureAlgorithm);
            signer.initSign(this.privateKey);
            signer.update(encoded);
            final byte[] signature = signer.sign();
            byteArrayOutputStream.write(encoded);
            byteArrayOutputStream.write(x509TBSCertificate.getEncodedSignature());
            // Tag 3 opens a BIT STRING; its length counts the signature plus the leading
            // unused-bits byte.
            byteArrayOutputStream.write(3);
            final int bitStringLength = signature.length + 1;
            boolean shortForm = false;
            // A 128-byte signature gives length 129, whose high byte is 0, so 0x81 and the single
            // byte 0x81 are written. A 256-byte signature gives 257 and takes the 0x82 form with
            // bytes 0x01 0x01.
            if ((bitStringLength >> 8 & 0xFF) == 0) {
                byteArrayOutputStream.write(129);
                byteArrayOutputStream.write(bitStringLength & 0xFF);
                shortForm = !skip;
            }
            if (!shortForm) {
                byteArrayOutputStream.write(130);
                byteArrayOutputStream.write(bitStringLength >> 8 & 0xFF);
                byteArrayOutputStream.write(bitStringLength & 0xFF);
            }
            // Zero unused bits, because the signature fills whole bytes.
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(signature);
            final byte[] contents = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
            // Wraps everything in a SEQUENCE (0x30) with a two-byte long-form length, so only the
            // low 16 bits of the contents length are written.
            byteArrayOutputStream.write(48);
            byteArrayOutputStream.write(130);
            byteArrayOutputStream.write(contents.length >> 8 & 0xFF);
            byteArrayOutputStream.write(contents.length & 0xFF);
            byteArrayOutputStream.write(contents);
        }
        catch (Exception ex) {
            if (!X509Certificate.assertionsDisabled) {
                throw new AssertionError();
            }
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    /**
     * Static, so the change reaches every instance and later constructor calls.
     */
    public static void setSkipChecks(final boolean skipChecks) {
        X509Certificate.skipChecks = skipChecks;
    }
    
    public static boolean getSkipChecks() {
        return X509Certificate.skipChecks;
    }
    
    public static boolean isChecksEnabled() {
        return !getSkipChecks();
    }
}
