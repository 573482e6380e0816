/*
 * Checks the RC2 and RC5 block ciphers and the SHA-1 keyed MAC against published test vectors. It
 * also checks that out-of-range parameters, unusable keys, and RC2 key wrapping are refused with
 * the library's exceptions. Keys are built from hex by key(). assertBlock runs each vector through
 * encryption and back through decryption, so one vector tests both directions.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class SymmetricCipherTest {

    private static final HexFormat HEX = HexFormat.of();

    /**
     * The whole decoded array becomes the key; SizedSecretKey refuses 0 and 129 bytes, as a test
     * below shows.
     */
    private static SizedSecretKey key(String hex) throws JSAFE_InvalidKeyException {
        SizedSecretKey key = new SizedSecretKey();
        byte[] data = HEX.parseHex(hex);
        key.setSecretKeyData(data, 0, data.length);
        return key;
    }

    /**
     * The plaintext must be exactly one block, because the output buffers are sized to it.
     * Decryption writes to a separate buffer so the ciphertext stays intact for the round-trip
     * comparison.
     */
    private static void assertBlock(BlockCipherAlgorithm cipher, String plain, String expected) {
        byte[] in = HEX.parseHex(plain);
        byte[] out = new byte[in.length];
        byte[] back = new byte[in.length];
        assertEquals(in.length, cipher.encryptBlock(in, 0, out, 0));
        assertEquals(expected, HEX.formatHex(out));
        assertEquals(in.length, cipher.decryptBlock(out, 0, back, 0));
        assertArrayEquals(in, back);
    }

    /** RFC 2268, section 5: key, effective key bits, plaintext, ciphertext. */
    @Test
    void rc2MatchesRfc2268Vectors() throws Exception {
        // The vectors show that key length and effective bits are independent: a one-byte key runs
        // with 64 effective bits, and a 33-byte key with 129.
        String[][] vectors = {
            {"0000000000000000", "63", "0000000000000000", "ebb773f993278eff"},
            {"ffffffffffffffff", "64", "ffffffffffffffff", "278b27e42e2f0d49"},
            {"3000000000000000", "64", "1000000000000001", "30649edf9be7d2c2"},
            {"88", "64", "0000000000000000", "61a8a244adacccf0"},
            {"88bca90e90875a7f0f79c384627bafb2", "128", "0000000000000000", "2269552ab0f85ca6"},
            {"88bca90e90875a7f0f79c384627bafb216f80a6f85920584c42fceb0be255daf1e", "129",
                "0000000000000000", "5b78d3a43dfff1f1"},
        };
        for (String[] v : vectors) {
            // The effective key bits arrive as the only element of the parameter array.
            JA_RC2 rc2 = new JA_RC2(new int[] {Integer.parseInt(v[1])});
            rc2.initSecretKey(key(v[0]), null);
            assertBlock(rc2, v[2], v[3]);
        }
        // This path repeats the first vector through setEffectiveKeyBits and setSecretKey instead
        // of the constructor, and runs it on a clone. The clone must therefore carry the effective
        // bits and the expanded key.
        JA_RC2 rc2 = new JA_RC2();
        rc2.setEffectiveKeyBits(63);
        rc2.setSecretKey(key("0000000000000000"), null);
        assertBlock((BlockCipherAlgorithm) rc2.clone(), "0000000000000000", "ebb773f993278eff");
    }

    /** RC2 parameters (RFC 2268, section 6): below 256 bits a version from the table, above it the bits. */
    @Test
    void rc2ParametersEncodeAndInitTheCipher() throws Exception {
        byte[] iv = HEX.parseHex("0102030405060708");
        byte[] der = new JA_RC2(new int[] {40}).encrypt(iv);
        // The expected DER is a SEQUENCE of 14 bytes: INTEGER 0x00a0 (160, RFC 2268's version for
        // 40 bits), then an 8-byte OCTET STRING holding the IV.
        assertEquals("300e020200a00408" + "0102030405060708", HEX.formatHex(der));
        // 40 and 128 are encoded through the version table, while 300 is above 256 and is encoded
        // as the bit count itself. Decoding each one must restore the same effective bits.
        for (int bits : new int[] {40, 128, 300}) {
            der = new JA_RC2(new int[] {bits}).encrypt(iv);
            JA_RC2 rc2 = new JA_RC2();
            FeedbackParameters params = new FeedbackParameters();
            rc2.initCipher(der, 0, der.length, new JA_FeedbackMode(), params);
            assertEquals(bits, rc2.getKeyBitsArray()[0]);
        }
        // A 7-byte IV still encodes, but initCipher refuses it because RC2 needs an 8-byte IV.
        byte[] shortIv = new JA_RC2().encrypt(new byte[7]);
        assertThrows(JSAFE_IVException.class, () -> new JA_RC2().initCipher(shortIv, 0, shortIv.length,
            null, new FeedbackParameters()));
        // These bytes begin with an OCTET STRING tag instead of the SEQUENCE that the parameters
        // need.
        byte[] notDer = HEX.parseHex("040801020304050607080000");
        assertThrows(JSAFE_InvalidParameterException.class, () -> new JA_RC2().initCipher(notDer, 0,
            notDer.length, null, new FeedbackParameters()));
        // 2000 bits is above 1024, the largest bit count the constructor accepts, so decoding must
        // fail too.
        byte[] tooMany = RC2Support.encrypt(2000, iv);
        assertThrows(JSAFE_InvalidParameterException.class, () -> new JA_RC2().initCipher(tooMany, 0,
            tooMany.length, null, new FeedbackParameters()));
    }

    /** RC5-32/12/16, the test vectors of Rivest's RC5 paper, each ciphertext the next plaintext. */
    @Test
    void rc5MatchesPaperVectors() throws Exception {
        String[][] vectors = {
            {"00000000000000000000000000000000", "0000000000000000", "21a5dbee154b8f6d"},
            {"915f4619be41b2516355a50110a9ce91", "21a5dbee154b8f6d", "f7c013ac5b2b8952"},
            {"783348e75aeb0f2fd7b169bb8dc16787", "f7c013ac5b2b8952", "2f42b3b70369fc92"},
            {"dc49db1375a5584f6485b413b5f12baf", "2f42b3b70369fc92", "65c178b284d197cc"},
            {"5269f149d41ba0152497574d7f153125", "65c178b284d197cc", "eb44e415da319824"},
        };
        // 32-bit words and 12 rounds. One instance is re-keyed for every vector, so initSecretKey
        // must replace the previous key schedule completely.
        JA_RC5 rc5 = new JA_RC5(new int[] {32, 12});
        for (String[] v : vectors) {
            rc5.initSecretKey(key(v[0]), null);
            assertBlock(rc5, v[1], v[2]);
        }
    }

    @Test
    void rc5With64BitWordsRoundTripsSixteenByteBlocks() throws Exception {
        // With 64-bit words a block is two words, or 16 bytes. No published vector is used, so the
        // test checks the round trip and then that changing the last byte of the 18-byte key
        // changes the ciphertext.
        JA_RC5 rc5 = new JA_RC5(new int[] {64, 16});
        assertEquals(16, rc5.getBlockSize());
        rc5.initSecretKey(key("0088375838e21aa1f400abc5432db1e17396"), null);
        byte[] in = HEX.parseHex("00112233445566778899aabbccddeeff");
        byte[] out = new byte[16];
        byte[] back = new byte[16];
        rc5.encryptBlock(in, 0, out, 0);
        rc5.decryptBlock(out, 0, back, 0);
        assertTrue(!Arrays.equals(in, out));
        assertArrayEquals(in, back);
        rc5.initSecretKey(key("009b0ebf7ec0d2828e15d8f0f1c2311e5ee5"), null);
        byte[] other = new byte[16];
        rc5.encryptBlock(in, 0, other, 0);
        assertTrue(!Arrays.equals(out, other));
    }

    /** HMAC-SHA-1, RFC 2202 test cases 1, 2 and 6 (a key longer than the block is hashed first). */
    @Test
    void sha1KeyedMacMatchesRfc2202() {
        assertMac(HEX.parseHex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "Hi There",
            "b617318655057264e28bc0b6fb378c8ef146be00");
        assertMac("Jefe".getBytes(StandardCharsets.US_ASCII), "what do ya want for nothing?",
            "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79");
        // 80 bytes exceeds SHA-1's 64-byte block, so this case exercises hashing the key first.
        byte[] longKey = new byte[80];
        Arrays.fill(longKey, (byte) 0xaa);
        assertMac(longKey, "Test Using Larger Than Block-Size Key - Hash Key First",
            "aa4ae5e15272d00e95705637ce8a3b55ed402112");
    }

    private static void assertMac(byte[] key, String data, String expected) {
        // The two-byte prefix and offset 2 check that computeMac honours its offset and length
        // instead of reading from index 0.
        byte[] bytes = ("xx" + data).getBytes(StandardCharsets.US_ASCII);
        KeyedMac mac = new Sha1KeyedMac(key);
        assertEquals(expected, HEX.formatHex(mac.computeMac(bytes, 2, bytes.length - 2)));
        // The clone must give the same MAC, so it has to carry the keyed state.
        assertEquals(expected, HEX.formatHex(((KeyedMac) mac.clone()).computeMac(bytes, 2, bytes.length - 2)));
    }

    @Test
    void effectiveBitsAndRc5ParametersOutOfRangeAreRefused() throws Exception {
        // 0 and 1025 fall outside the accepted effective-bit range, and RC2 refuses a two-element
        // parameter array.
        for (int[] params : new int[][] {{0}, {1025}, {64, 64}}) {
            assertThrows(JSAFE_InvalidParameterException.class, () -> new JA_RC2(params));
        }
        JA_RC2 rc2 = new JA_RC2(new int[] {1024});
        // Null parameters reset the effective bits to the default of 128.
        rc2.setParameters(null);
        assertEquals(128, rc2.getKeyBitsArray()[0]);
        // An out-of-range value given to setEffectiveKeyBits throws nothing and leaves the bits
        // unchanged.
        rc2.setEffectiveKeyBits(2000);
        assertEquals(128, rc2.getKeyBitsArray()[0]);
        // The refused RC5 parameters are 16-bit words, 256 rounds, negative rounds, and a missing
        // round count.
        for (int[] params : new int[][] {{16, 12}, {32, 256}, {32, -1}, {32}}) {
            assertThrows(JSAFE_InvalidParameterException.class, () -> new JA_RC5(params));
        }
    }

    @Test
    void keysOfTheWrongTypeOrSizeAreRefused() throws Exception {
        // The key is of another type, so RC2 refuses it even though 16 bytes is a usable length.
        JSAFE_SecretKey otherKey = new JSAFE_SecretKey("other", 8, 256) { };
        otherKey.setSecretKeyData(new byte[16], 0, 16);
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_RC2().initSecretKey(otherKey, null));
        // A SizedSecretKey with no data set is refused by both RC2 and RC5.
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_RC2().setSecretKey(new SizedSecretKey(), null));
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_RC5(new int[] {32, 12}).initSecretKey(new SizedSecretKey(), null));
        assertThrows(JSAFE_InvalidKeyException.class, () -> new SizedSecretKey().setSecretKeyData(new byte[0], 0, 0));
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new SizedSecretKey().setSecretKeyData(new byte[129], 0, 129));
    }

    @Test
    void rc2RefusesToWrapAndUnwrapKeys() {
        // Each call must throw JSAFE_InvalidUseException before its null arguments are used, so
        // RC2 refuses wrapping regardless of what it is given.
        JA_RC2 rc2 = new JA_RC2();
        byte[] blob = new byte[16];
        assertThrows(JSAFE_InvalidUseException.class, () -> rc2.wrapKey(new SizedSecretKey(), false, null, null));
        assertThrows(JSAFE_InvalidUseException.class, () -> rc2.unwrapPrivateKey(blob, 0, 16, null, null, null));
        assertThrows(JSAFE_InvalidUseException.class, () -> rc2.unwrapPublicKey(blob, 0, 16, null, null, null));
        assertThrows(JSAFE_InvalidUseException.class,
            () -> rc2.unwrapSecretKey(blob, 0, 16, false, null, null, null));
    }
}
