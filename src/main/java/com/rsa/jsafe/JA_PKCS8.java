package com.rsa.jsafe;

/** The EncryptedPrivateKeyInfo-shaped wrapping of an encrypted key: an algorithm identifier and the encrypted octets. */
final class JA_PKCS8 {

    private JA_PKCS8() {
    }

    static byte[] encodeEncryptedKey(byte[] algorithmId, int idOffset, int idLength,
                                     byte[] encrypted, int offset, int length) {
        byte[] id = new byte[idLength];
        System.arraycopy(algorithmId, idOffset, id, 0, idLength);
        byte[] data = new byte[length];
        System.arraycopy(encrypted, offset, data, 0, length);
        return DerCodec.encode(DerCodec.SEQUENCE, id, DerCodec.encode(DerCodec.OCTET_STRING, data));
    }

    /** The {offset, length} of the encrypted octets of the encoding at offset. */
    static int[] locateEncryptedKey(byte[] encoding, int offset) throws JSAFE_InvalidUseException {
        try {
            int[] outer = RSAPrivateKeyEncoding.read(encoding, offset, DerCodec.SEQUENCE);
            int[] algorithm = RSAPrivateKeyEncoding.read(encoding, outer[0], DerCodec.SEQUENCE);
            return RSAPrivateKeyEncoding.read(encoding, RSAPrivateKeyEncoding.next(algorithm), DerCodec.OCTET_STRING);
        } catch (JSAFE_InvalidKeyException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }
}
