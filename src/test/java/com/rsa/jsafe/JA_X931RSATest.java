/*
 * Tests X9.31 RSA signing by building the padded SHA-1 block by hand, signing it with the private
 * key through recoverAndCheck, and recovering it with the public key on a clone of the same scheme
 * object. A second test passes a short input and an input above the modulus, and checks that both
 * return 0 bytes.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class JA_X931RSATest {

    /** The X9.31 block of a SHA-1 hash: 6B BB..BB BA, the hash, trailer 33 CC. */
    private static byte[] padded(int length, byte[] message) throws Exception {
        byte[] block = new byte[length];
        Arrays.fill(block, (byte) 0xBB);
        block[0] = 0x6B;
        // For block length L, BA sits at L-23 just before the 20 hash bytes at L-22 to L-3,
        // leaving the last two for 33 CC; for example, L = 128 puts BA at 105 and the hash at 106
        // to 125.
        block[length - 23] = (byte) 0xBA;
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(message), 0, block, length - 22, 20);
        block[length - 2] = 0x33;
        block[length - 1] = (byte) 0xCC;
        return block;
    }

    @Test
    void signThenVerifyRecover() throws Exception {
        JA_X931RSA scheme = new JA_X931RSA(new int[0]);
        assertNull(scheme.init(RsaTestKeys.privateKey(), null, null, null));
        int length = scheme.blockSize();
        byte[] block = padded(length, "signed text".getBytes());
        byte[] signature = new byte[length];
        // A successful signature fills the whole block, so the returned length equals blockSize.
        assertEquals(length, scheme.recoverAndCheck(block, 0, length, new JA_SHA1(), null, signature, 0));
        // The signature is min(RR, n - RR), so below n / 2.
        BigInteger n = new BigInteger(1, RsaTestKeys.TOKENS[0]);
        assertTrue(new BigInteger(1, signature).shiftLeft(1).compareTo(n) < 0);

        // The clone is re-initialised with the public key, and recoverBlock must give back the
        // exact padded block that was signed.
        JA_X931RSA verifier = (JA_X931RSA) scheme.clone();
        assertNull(verifier.init(RsaTestKeys.publicKey(), null, null, null));
        byte[] recovered = new byte[length];
        assertEquals(length, verifier.recoverBlock(signature, 0, recovered, 0));
        assertArrayEquals(block, recovered);
        assertTrue(scheme.acceptsHash(new JA_SHA1()));
    }

    @Test
    void aFailedPrivateTransformStaysFailed() throws Exception {
        JA_X931RSA scheme = new JA_X931RSA();
        scheme.init(RsaTestKeys.privateKey(), null, null, null);
        int length = scheme.blockSize();
        // An output buffer holding a value above n / 2 must not turn the failure into n - value.
        byte[] output = RsaTestKeys.TOKENS[0].clone();
        // n is odd, so its last byte is at least 1, and decrementing it gives n - 1 with no
        // borrow, a value well above n / 2.
        output[length - 1]--;
        // An input one byte shorter than the block must be refused with a count of 0.
        assertEquals(0, scheme.recoverAndCheck(new byte[length - 1], 0, length - 1, null, null, output, 0));
        byte[] aboveModulus = new byte[length];
        // All 0xFF bytes exceed n, so the private transform fails and again returns 0.
        Arrays.fill(aboveModulus, (byte) 0xFF);
        assertEquals(0, scheme.recoverAndCheck(aboveModulus, 0, length, null, null, new byte[length], 0));
    }
}
