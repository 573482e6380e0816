/*
 * Tests the RSA/OAEP asymmetric cipher through encrypt and decrypt helpers that run init, update
 * and final in that order and trim the buffer to the bytes written. Results are cross-checked with
 * the JDK's SHA-1 OAEP cipher in both directions. Key wrap, the OAEP label, the DER algorithm
 * identifier, oversized input, calls in the wrong state and unusable keys are tested too.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;

class JG_AsymmetricCipherTest {

    private static final byte[] MESSAGE = "a key to carry".getBytes(StandardCharsets.US_ASCII);

    private static byte[] encrypt(JSAFE_AsymmetricCipher cipher, byte[] message) throws Exception {
        cipher.encryptInit(RsaTestKeys.publicKey(), new SecureRandom());
        // The buffer is sized by getOutputBufferSize from the input length, and the final call
        // writes at the offset where the update's bytes end.
        byte[] out = new byte[cipher.getOutputBufferSize(message.length)];
        int length = cipher.encryptUpdate(message, 0, message.length, out, 0);
        length += cipher.encryptFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    private static byte[] decrypt(JSAFE_AsymmetricCipher cipher, byte[] data) throws Exception {
        cipher.decryptInit(RsaTestKeys.privateKey());
        byte[] out = new byte[cipher.getOutputBufferSize(data.length)];
        int length = cipher.decryptUpdate(data, 0, data.length, out, 0);
        length += cipher.decryptFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    @Test
    void oaepRoundTripThatTheJdkDecryptsToo() throws Exception {
        JSAFE_AsymmetricCipher cipher = JSAFE_AsymmetricCipher.getInstance("RSA/OAEP", "Java");
        byte[] encrypted = encrypt(cipher, MESSAGE);
        // The ciphertext length equals the modulus length in bytes.
        assertEquals(128, encrypted.length);

        // The JDK cipher must decrypt the same ciphertext with the private key of the same pair.
        Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        jdk.init(Cipher.DECRYPT_MODE, RsaTestKeys.PAIR.getPrivate());
        assertArrayEquals(MESSAGE, jdk.doFinal(encrypted));
        assertArrayEquals(MESSAGE, decrypt(cipher, encrypted));

        jdk.init(Cipher.ENCRYPT_MODE, RsaTestKeys.PAIR.getPublic());
        ((JG_AsymmetricCipher) cipher).setBlinding(1);
        assertArrayEquals(MESSAGE, decrypt(cipher, jdk.doFinal(MESSAGE)));

        // key wrap and unwrap: an RC2 key's bytes carried under OAEP
        SizedSecretKey key = new SizedSecretKey();
        // The first 8 bytes of MESSAGE become the secret key's data.
        key.setSecretKeyData(MESSAGE, 0, 8);
        cipher.encryptInit(RsaTestKeys.publicKey(), new SecureRandom());
        byte[] wrapped = cipher.wrapKey(key, true);
        cipher.decryptInit(RsaTestKeys.privateKey());
        // Unwrapping with the private key must give back identical key bytes.
        JSAFE_SecretKey unwrapped = cipher.unwrapSecretKey(wrapped, 0, wrapped.length, true, null, null);
        assertArrayEquals(key.getSecretKeyData(""), unwrapped.getSecretKeyData(""));
    }

    @Test
    void labelAndAlgorithmIdentifier() throws Exception {
        JG_AsymmetricCipher cipher = (JG_AsymmetricCipher) JSAFE_AsymmetricCipher.getInstance("RSA/OAEP", null);
        // id-RSAES-OAEP with all parameters at their defaults
        assertEquals("300d06092a864886f70d0101073000", hex(cipher.getDERAlgorithmID()));
        // The label is used on both sides: the clone keeps it and decrypts, but after clearing it
        // the same ciphertext fails with a padding exception.
        byte[] label = {1, 2, 3};
        cipher.setOAEPParameters(label, 0, label.length);
        byte[] encrypted = encrypt(cipher, MESSAGE);
        assertArrayEquals(MESSAGE, decrypt((JSAFE_AsymmetricCipher) cipher.clone(), encrypted));
        cipher.setOAEPParameters(null, 0, 0);
        assertThrows(JSAFE_PaddingException.class, () -> decrypt(cipher, encrypted));
        // "RSA/PKCS1" is not available and must throw the unimplemented exception.
        assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_AsymmetricCipher.getInstance("RSA/PKCS1", null));
    }

    @Test
    void blocksLongerThanTheModulusOrThePaddingAllowsAreRefused() throws Exception {
        JSAFE_AsymmetricCipher cipher = JSAFE_AsymmetricCipher.getInstance("RSA/OAEP", null);
        cipher.encryptInit(RsaTestKeys.publicKey(), new SecureRandom());
        // 128 - 2*20 - 1 = 87 bytes, one more than the 86 that SHA-1 OAEP allows under a 128-byte
        // modulus.
        byte[] tooLong = new byte[128 - 2 * 20 - 1];
        assertThrows(JSAFE_InputException.class,
            () -> cipher.encryptUpdate(tooLong, 0, tooLong.length, new byte[256], 0));

        cipher.decryptInit(RsaTestKeys.privateKey());
        // 129 bytes is longer than the 128-byte block.
        assertThrows(JSAFE_InputException.class,
            () -> cipher.decryptUpdate(new byte[129], 0, 129, new byte[256], 0));
        // A block of the modulus length but a value above it fails in the private-key transform.
        byte[] aboveModulus = new byte[128];
        Arrays.fill(aboveModulus, (byte) 0xFF);
        cipher.decryptInit(RsaTestKeys.privateKey());
        // The update accepts the block, and the failure shows at decryptFinal as a padding
        // exception.
        cipher.decryptUpdate(aboveModulus, 0, 128, new byte[256], 0);
        assertThrows(JSAFE_PaddingException.class, () -> cipher.decryptFinal(new byte[256], 0));
    }

    @Test
    void callsInTheWrongStateAndUnusableKeysAreRefused() throws Exception {
        JSAFE_AsymmetricCipher cipher = JSAFE_AsymmetricCipher.getInstance("RSA/OAEP", null);
        // Before any init, both final and update calls are refused.
        assertThrows(JSAFE_InvalidUseException.class, () -> cipher.encryptFinal(new byte[128], 0));
        assertThrows(JSAFE_InvalidUseException.class, () -> cipher.decryptUpdate(new byte[1], 0, 1, new byte[128], 0));
        cipher.encryptInit(RsaTestKeys.publicKey(), new SecureRandom());
        // After encryptInit, decryptFinal and decryptReInit are refused.
        assertThrows(JSAFE_InvalidUseException.class, () -> cipher.decryptFinal(new byte[128], 0));
        assertThrows(JSAFE_InvalidUseException.class, cipher::decryptReInit);
        cipher.encryptUpdate(MESSAGE, 0, 4, new byte[128], 0);
        // mid-operation, a new init is refused
        assertThrows(JSAFE_InvalidUseException.class, () -> cipher.decryptInit(RsaTestKeys.privateKey()));
        cipher.encryptReInit();
        // After encryptReInit a new init is allowed, but a private key with no data is refused.
        assertThrows(JSAFE_InvalidKeyException.class, () -> cipher.decryptInit(new JA_RSAPrivateKey()));
        // OAEP needs a random generator
        JSAFE_AsymmetricCipher fresh = JSAFE_AsymmetricCipher.getInstance("RSA/OAEP", null);
        // A null random generator is refused at encryptInit.
        assertThrows(JSAFE_InvalidUseException.class, () -> fresh.encryptInit(RsaTestKeys.publicKey(), null));
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
