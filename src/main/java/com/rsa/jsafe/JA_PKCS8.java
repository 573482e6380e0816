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
        return DerCodec.encode(by.SEQUENCE, id, DerCodec.encode(by.OCTET_STRING, data));
    }

    /** The {offset, length} of the encrypted octets of the encoding at offset. */
    static int[] locateEncryptedKey(byte[] encoding, int offset) throws JSAFE_InvalidUseException {
        try {
            int[] outer = by.read(encoding, offset, by.SEQUENCE);
            int[] algorithm = by.read(encoding, outer[0], by.SEQUENCE);
            return by.read(encoding, by.next(algorithm), by.OCTET_STRING);
        } catch (JSAFE_InvalidKeyException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }
}
