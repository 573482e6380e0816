package com.rsa.jsafe;

/** DER of the DSA domain parameters: the AlgorithmIdentifier of DSA with its Dss-Parms {p, q, g} (X9.57). */
final class DSAParameterEncoding {

    private DSAParameterEncoding() {
    }

    /** Decodes the AlgorithmIdentifier at offset into the parameters; without Dss-Parms they stay unset. */
    static void decode(JA_DSAParameters params, byte[] encoding, int offset) throws JSAFE_UnimplementedException {
        try {
            DerCodec[] pqg = DerCodec.readDsaAlgorithmId(new DerCodec(encoding, offset, encoding.length));
            if (pqg != null) {
                params.setComponents(-1, pqg[0].buf, pqg[0].pos, pqg[0].length(), pqg[1].buf, pqg[1].pos,
                    pqg[1].length(), pqg[2].buf, pqg[2].pos, pqg[2].length());
            }
        } catch (JSAFE_InputException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /** The AlgorithmIdentifier; the selector null takes id-dsa, any other the older identifier. */
    static byte[] encode(String selector, byte[] p, byte[] q, byte[] g) throws JSAFE_UnimplementedException {
        return DerCodec.dsaAlgorithmId(selector, p, q, g);
    }
}
