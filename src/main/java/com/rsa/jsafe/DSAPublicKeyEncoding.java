package com.rsa.jsafe;

/** SubjectPublicKeyInfo of a DSA public key: the DSA AlgorithmIdentifier and the BIT STRING of y. */
final class DSAPublicKeyEncoding {

    private DSAPublicKeyEncoding() {
    }

    /** Decodes the SubjectPublicKeyInfo at offset into the key (domain parameters first, then y). */
    static void decode(JA_DSAPublicKey key, byte[] encoding, int offset) throws JSAFE_InvalidKeyException {
        try {
            DerCodec info = new DerCodec(encoding, offset, encoding.length).read(DerCodec.SEQUENCE);
            DerCodec[] pqg = DerCodec.readDsaAlgorithmId(info);
            DerCodec bits = info.read(DerCodec.BIT_STRING);
            bits.pos++;
            DerCodec y = bits.read(DerCodec.INTEGER);
            if (pqg != null) {
                key.setDomainParameters(-1, pqg[0].buf, pqg[0].pos, pqg[0].length(), pqg[1].buf, pqg[1].pos,
                    pqg[1].length(), pqg[2].buf, pqg[2].pos, pqg[2].length());
            }
            key.setPublicValue(y.buf, y.pos, y.length());
        } catch (JSAFE_InputException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /** Encodes the SubjectPublicKeyInfo; p, q and g may be null (parameters absent). */
    static byte[] encode(String selector, byte[] p, byte[] q, byte[] g, byte[] y) throws JSAFE_UnimplementedException {
        byte[] value = DerCodec.integer(y);
        byte[] bits = new byte[value.length + 1];
        System.arraycopy(value, 0, bits, 1, value.length);
        return DerCodec.encode(DerCodec.SEQUENCE, DerCodec.dsaAlgorithmId(selector, p, q, g),
            DerCodec.encode(DerCodec.BIT_STRING, bits));
    }
}
