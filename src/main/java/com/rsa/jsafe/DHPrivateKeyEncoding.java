package com.rsa.jsafe;

/**
 * PKCS#8 PrivateKeyInfo of a Diffie-Hellman private key: version 0, the AlgorithmIdentifier
 * dhKeyAgreement (1.2.840.113549.1.3.1) with the PKCS#3 DHParameter {prime, base, privateValueLength},
 * the OCTET STRING of x.
 */
final class DHPrivateKeyEncoding {
    private static final byte[] DH_KEY_AGREEMENT = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x03, 0x01};

    private DHPrivateKeyEncoding() {
    }

    /** Decodes the PrivateKeyInfo at offset into the key (parameters first, then x). */
    static void decode(JA_DHPrivateKey key, byte[] encoding, int offset) throws JSAFE_InvalidKeyException {
        try {
            DerCodec info = new DerCodec(encoding, offset, encoding.length).read(DerCodec.SEQUENCE);
            info.read(DerCodec.INTEGER);
            DerCodec algorithm = info.read(DerCodec.SEQUENCE);
            if (!algorithm.read(DerCodec.OID).is(DH_KEY_AGREEMENT)) {
                throw new JSAFE_InvalidKeyException("DER: not a DH algorithm identifier");
            }
            DerCodec parameters = algorithm.read(DerCodec.SEQUENCE);
            DerCodec p = parameters.read(DerCodec.INTEGER);
            DerCodec g = parameters.read(DerCodec.INTEGER);
            DerCodec length = parameters.more() ? parameters.read(DerCodec.INTEGER) : null;
            DerCodec x = info.read(DerCodec.OCTET_STRING).read(DerCodec.INTEGER);
            if (length == null) {
                key.setParameters(p.buf, p.pos, p.length(), g.buf, g.pos, g.length(), -1, false, null, 0, 0);
            } else {
                key.setParameters(p.buf, p.pos, p.length(), g.buf, g.pos, g.length(), -1, true, length.buf, length.pos, length.length());
            }
            key.setPrivateValue(x.buf, x.pos, x.length());
        } catch (JSAFE_InputException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /** Encodes the PrivateKeyInfo of prime p, base g, private value x and its length in bits. */
    static byte[] encode(byte[] p, byte[] g, byte[] x, int privateLength) throws JSAFE_UnimplementedException {
        byte[] algorithm = DerCodec.encode(DerCodec.SEQUENCE, DerCodec.encode(DerCodec.OID, DH_KEY_AGREEMENT),
            DerCodec.encode(DerCodec.SEQUENCE, DerCodec.integer(p), DerCodec.integer(g), DerCodec.integer(privateLength)));
        return DerCodec.encode(DerCodec.SEQUENCE, DerCodec.integer(0), algorithm,
            DerCodec.encode(DerCodec.OCTET_STRING, DerCodec.integer(x)));
    }
}
