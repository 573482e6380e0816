/*
 * Tests the RSA private key holder by loading it from CRT byte tokens, from a PKCS#8 encoding and
 * from a versioned multi-prime form, then reading the tokens back each way. Other tests check the
 * blinding values, and check that a clone and a Java-serialised copy keep their data after the
 * source's clearSensitiveData. The rest cover how equality behaves and which token counts and
 * format names are refused. Every test works from the fixed key pair and token array in
 * RsaTestKeys.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The key's format names are hidden strings and read "", so "" names the first format each method tests. */
class JA_RSAPrivateKeyTest {

    @Test
    void keySetFromCrtValuesReadsBack() throws Exception {
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        // The setter gets a copy, so the shared TOKENS array stays untouched for the comparisons
        // that follow.
        key.setKeyData("", RsaTestKeys.copy(RsaTestKeys.TOKENS));
        assertArrayEquals(RsaTestKeys.TOKENS, key.getKeyData(""));
        // The no-argument getter must give the same tokens as the "" format.
        assertArrayEquals(RsaTestKeys.TOKENS, key.getKeyData());
        // The version form: the same values with the prime count at index 3.
        byte[][] versioned = key.getMultiPrimeKeyData(false);
        // Two-prime data gives nine entries, the eight tokens plus the count, so the value at
        // index 3 is 2.
        assertEquals(9, versioned.length);
        assertArrayEquals(new byte[] {2}, versioned[3]);
        JA_RSAPrivateKey fromVersioned = new JA_RSAPrivateKey();
        fromVersioned.setMultiPrimeKeyData(versioned);
        assertArrayEquals(RsaTestKeys.TOKENS, fromVersioned.getKeyData());
    }

    @Test
    void pkcs8EncodingFillsTheKey() throws Exception {
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        // The JDK's own PKCS#8 encoding of the same private key, read from offset 0, must yield
        // exactly RsaTestKeys.TOKENS.
        key.setEncodedKeyData(RsaTestKeys.PAIR.getPrivate().getEncoded(), 0);
        assertArrayEquals(RsaTestKeys.TOKENS, key.getKeyData());
        // The SEQUENCE header declares three content bytes but only two follow, so the key must be
        // refused as invalid.
        assertThrows(JSAFE_InvalidKeyException.class, () -> key.setEncodedKeyData(new byte[] {0x30, 0x03, 0x02, 0x01}, 0));
    }

    @Test
    void blindingValuesInvertEachOther() throws Exception {
        byte[][] data = RsaTestKeys.privateKey().getKeyDataWithBlinding();
        assertEquals(11, data.length);
        // Only the modulus, the public exponent and the two blinding entries at 9 and 10 are read,
        // so the check needs no private value.
        java.math.BigInteger n = new java.math.BigInteger(1, data[0]);
        java.math.BigInteger e = new java.math.BigInteger(1, data[1]);
        java.math.BigInteger blind = new java.math.BigInteger(1, data[9]);
        java.math.BigInteger inverse = new java.math.BigInteger(1, data[10]);
        // blind = r^e and inverse = r^-1, so blind * inverse^e = 1 (mod n)
        assertEquals(java.math.BigInteger.ONE, blind.multiply(inverse.modPow(e, n)).mod(n));
    }

    @Test
    void cloneAndSerialisedCopyKeepTheDataAfterTheSourceIsWiped() throws Exception {
        JA_RSAPrivateKey key = RsaTestKeys.privateKey();
        // The blinding values are read before cloning and wiping, to compare with both copies
        // afterwards.
        byte[][] blinding = key.getKeyDataWithBlinding();
        JA_RSAPrivateKey clone = (JA_RSAPrivateKey) key.clone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialised before the wipe, so the stream holds the full key.
        new ObjectOutputStream(bytes).writeObject(key);
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
        assertEquals(0, key.getSupportedGetFormats().length);

        JA_RSAPrivateKey read = (JA_RSAPrivateKey) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Both copies still match after the wipe, which holds only if neither shares the arrays
        // that clearSensitiveData cleared.
        assertArrayEquals(RsaTestKeys.TOKENS, clone.getKeyData());
        assertArrayEquals(RsaTestKeys.TOKENS, read.getKeyData());
        // The blinding values survive serialisation with their maskers.
        assertArrayEquals(blinding, read.getKeyDataWithBlinding());
        assertArrayEquals(blinding, clone.getKeyDataWithBlinding());
    }

    @Test
    void compareStopsWhereTheHiddenFormatNameLeadsIt() throws Exception {
        // dataEquals asks the other key for its modulus-and-private-exponent format, whose name is
        // hidden; "" gets the CRT tokens instead, so the private exponent meets e and set keys never match.
        JA_RSAPrivateKey key = RsaTestKeys.privateKey();
        assertNotEquals(key, key.clone());
        // Two empty keys compare equal, while an empty key against a set one gives false.
        assertEquals(new JA_RSAPrivateKey(), new JA_RSAPrivateKey());
        assertFalse(new JA_RSAPrivateKey().equals(key));
    }

    @Test
    void wrongTokenCountsAndUnknownFormatsAreRefused() throws Exception {
        JA_RSAPrivateKey key = new JA_RSAPrivateKey();
        // Seven tokens, one short of the eight the two-prime form holds.
        byte[][] seven = Arrays.copyOf(RsaTestKeys.TOKENS, 7);
        assertThrows(JSAFE_InvalidKeyException.class, () -> key.setKeyData("", seven));
        assertThrows(JSAFE_InvalidKeyException.class, () -> key.setKeyData(seven));
        byte[][] versioned = RsaTestKeys.privateKey().getMultiPrimeKeyData(false);
        // A prime count of 3 on data laid out for two primes must be refused.
        versioned[3] = new byte[] {3};
        assertThrows(JSAFE_InvalidKeyException.class, () -> key.setMultiPrimeKeyData(versioned));
        // Three null entries are too few for any versioned form.
        assertThrows(JSAFE_InvalidKeyException.class, () -> key.setMultiPrimeKeyData(new byte[3][]));
        // "PKCS8" is not a format either getter or setter accepts, so both throw the unimplemented
        // exception.
        assertThrows(JSAFE_UnimplementedException.class, () -> key.getKeyData("PKCS8"));
        assertThrows(JSAFE_UnimplementedException.class, () -> key.setKeyData("PKCS8", RsaTestKeys.TOKENS));
        // None of the refused calls left data in the key.
        assertTrue(key.getKeyData().length == 0);
    }
}
