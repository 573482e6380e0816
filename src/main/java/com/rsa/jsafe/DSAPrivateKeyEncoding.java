package com.rsa.jsafe;

/** PKCS#8 PrivateKeyInfo of a DSA private key: version 0, the DSA AlgorithmIdentifier, the OCTET STRING of x. */
final class DSAPrivateKeyEncoding {

    private DSAPrivateKeyEncoding() {
    }

    /** Decodes the PrivateKeyInfo at offset into the key (domain parameters first, then x). */
    static void decode(JA_DSAPrivateKey key, byte[] encoding, int offset) throws JSAFE_InvalidKeyException {
        try {
            DerCodec info = new DerCodec(encoding, offset, encoding.length).read(DerCodec.SEQUENCE);
            info.read(DerCodec.INTEGER);
            DerCodec[] pqg = DerCodec.readDsaAlgorithmId(info);
            DerCodec x = info.read(DerCodec.OCTET_STRING).read(DerCodec.INTEGER);
            if (pqg != null) {
                key.setParameters(-1, pqg[0].buf, pqg[0].pos, pqg[0].length(), pqg[1].buf, pqg[1].pos, pqg[1].length(),
                    pqg[2].buf, pqg[2].pos, pqg[2].length());
            }
            key.setPrivateValueBytes(x.buf, x.pos, x.length());
        } catch (JSAFE_InputException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /** Encodes the PrivateKeyInfo; p, q and g may be null (parameters absent). */
    static byte[] encode(String selector, byte[] p, byte[] q, byte[] g, byte[] x) throws JSAFE_UnimplementedException {
        return DerCodec.encode(DerCodec.SEQUENCE, DerCodec.integer(0), DerCodec.dsaAlgorithmId(selector, p, q, g),
            DerCodec.encode(DerCodec.OCTET_STRING, DerCodec.integer(x)));
    }
}
