/*
 * Static helpers that move an RSA private key between DER and text forms. PEM bodies are cut out
 * of or wrapped in BEGIN and END lines, base64 uses MIME rules with 64-character lines, and PKCS#1
 * and PKCS#8 are converted by adding or stripping the PrivateKeyInfo wrapper through
 * RSAPrivateKeyEncoding and DerCodec.
 */
package com.rsa.jsafe;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Conversions between PKCS#1 RSAPrivateKey, PKCS#8 PrivateKeyInfo, base64 and unencrypted PEM. */
final class JA_SSLCKeyEncode {

    /**
     * No instances; every member is static.
     */
    private JA_SSLCKeyEncode() {
    }

    /** The base64 body of an unencrypted PEM block: the lines between its BEGIN and END lines. */
    static byte[] pemDecodeNotEncrypted(byte[] pem) throws JSAFE_InvalidKeyException {
        String text = new String(pem, StandardCharsets.US_ASCII);
        int begin = text.indexOf("-----BEGIN ");
        // The body starts after the newline that ends the BEGIN line.
        int bodyStart = begin < 0 ? -1 : text.indexOf('\n', begin);
        int end = text.indexOf("-----END ");
        // A colon in the body marks PEM header lines such as Proc-Type, which encrypted blocks
        // carry, so such blocks are refused, as is an END line before the body.
        if (bodyStart < 0 || end < bodyStart || text.substring(bodyStart, end).contains(":")) {
            throw new JSAFE_InvalidKeyException("Not an unencrypted PEM block");
        }
        // The body keeps its line breaks, which the MIME decoder in base64Decode skips.
        return text.substring(bodyStart + 1, end).getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] base64Decode(byte[] data) throws JSAFE_InvalidKeyException {
        try {
            // The MIME decoder ignores characters outside the base64 alphabet, such as line
            // breaks.
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new JSAFE_InvalidKeyException("Invalid base64 data");
        }
    }

    static byte[] base64Encode(byte[] data) throws JSAFE_InvalidKeyException {
        if (data == null) {
            throw new JSAFE_InvalidKeyException("No data to encode");
        }
        // Lines of 64 characters joined by a newline, with none after the last; pemEncode adds
        // that one.
        return Base64.getMimeEncoder(64, new byte[] {'\n'}).encode(data);
    }

    /** A PEM block of base64 lines under the label; an unencrypted block uses no salt. */
    static byte[] pemEncode(byte[] base64, String label, byte[] salt) {
        return ("-----BEGIN " + label + "-----\n" + new String(base64, StandardCharsets.US_ASCII)
            + "\n-----END " + label + "-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** Wraps an RSAPrivateKey in a PrivateKeyInfo. */
    static byte[] convertPKCS1ToPKCS8(byte[] pkcs1) throws JSAFE_InvalidKeyException {
        // The result is discarded; the call checks that the input starts with a SEQUENCE.
        RSAPrivateKeyEncoding.read(pkcs1, 0, DerCodec.SEQUENCE);
        // PrivateKeyInfo: version 0, the RSA algorithm identifier, then the PKCS#1 key as an OCTET
        // STRING.
        return DerCodec.encode(DerCodec.SEQUENCE, DerCodec.integer(new byte[] {0}), RSAPrivateKeyEncoding.RSA_ALGORITHM_ID, DerCodec.encode(DerCodec.OCTET_STRING, pkcs1));
    }

    /** The RSAPrivateKey inside a PrivateKeyInfo. */
    static byte[] convertPKCS8ToPKCS1(byte[] pkcs8) throws JSAFE_InvalidKeyException {
        // Each read gives the content offset and length of the element at a position, and next the
        // position after it, so the chain walks the version INTEGER, the algorithm SEQUENCE, then
        // the OCTET STRING holding the PKCS#1 key.
        int[] info = RSAPrivateKeyEncoding.read(pkcs8, 0, DerCodec.SEQUENCE);
        int[] algorithm = RSAPrivateKeyEncoding.read(pkcs8, RSAPrivateKeyEncoding.next(RSAPrivateKeyEncoding.read(pkcs8, info[0], DerCodec.INTEGER)), DerCodec.SEQUENCE);
        int[] octets = RSAPrivateKeyEncoding.read(pkcs8, RSAPrivateKeyEncoding.next(algorithm), DerCodec.OCTET_STRING);
        byte[] pkcs1 = new byte[octets[1]];
        System.arraycopy(pkcs8, octets[0], pkcs1, 0, pkcs1.length);
        return pkcs1;
    }
}
