/*
 * Checks the JCMPInt multiprecision integer against java.math.BigInteger. Values go in through
 * setValue on two's-complement bytes and come out through toOctetString, and each arithmetic,
 * modular, shift and bit operation is compared with BigInteger over a seeded random stream.
 * Further tests cover CRT exponentiation on generated keys, prime generation and the sqrt(2)
 * bound, and results from masked operands. They also cover the exceptions for negative results,
 * zero divisors, unsuitable moduli and short prime lengths.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;
import org.junit.jupiter.api.Test;

class JCMPIntTest {

    private static final BigInteger E = BigInteger.valueOf(65537);
    private final Random random = new Random(42);

    static JCMPInt of(BigInteger value) {
        // toByteArray may add a leading zero sign byte, for example 255 becomes 00 FF, and
        // setValue must read that as the same non-negative value.
        byte[] bytes = value.toByteArray();
        JCMPInt result = new JCMPInt();
        result.setValue(bytes, 0, bytes.length);
        return result;
    }

    static BigInteger big(JCMPInt value) {
        // Read as unsigned, so a set top bit does not produce a negative BigInteger.
        return new BigInteger(1, value.toOctetString());
    }

    /** Words of 0, 1, 0xFFFFFFFF or random bits, so that carries and borrows cross words. */
    private BigInteger value(int maxWords) {
        BigInteger v = BigInteger.ZERO;
        // nextInt(maxWords) plus the inclusive loop gives 1 to maxWords words, each shifted in at
        // the bottom; maxWords 8 gives up to 256 bits.
        for (int i = random.nextInt(maxWords); i >= 0; i--) {
            long[] choices = {0, 1, 0xFFFFFFFFL, random.nextInt() & 0xFFFFFFFFL};
            v = v.shiftLeft(32).or(BigInteger.valueOf(choices[random.nextInt(4)]));
        }
        return v;
    }

    @Test
    void arithmeticAgreesWithBigInteger() throws Exception {
        for (int i = 0; i < 1500; i++) {
            // y is at least 1 so divide never meets zero, and m is odd and at least 3 for the
            // modular operations below.
            BigInteger x = value(8), y = value(8).max(BigInteger.ONE);
            BigInteger m = value(8).setBit(0).max(BigInteger.valueOf(3));
            // xm and ym are reduced below m to serve as inputs to modMultiply, modExp and
            // modInvert, and the exponent e is at most three words.
            BigInteger xm = x.mod(m), ym = y.mod(m), e = value(3);
            int shift = random.nextInt(100), v = random.nextInt();
            String at = "x=" + x.toString(16) + " y=" + y.toString(16) + " m=" + m.toString(16);
            JCMPInt r = new JCMPInt(), r2 = new JCMPInt();

            // Shifting by one unsigned place clears the sign bit, so setValue always gets a
            // non-negative int.
            r.setValue(v >>> 1);
            assertEquals(BigInteger.valueOf(v >>> 1), big(r));
            assertEquals(x.compareTo(y), Integer.signum(of(x).compareTo(of(y))), at);
            // BigInteger gives zero a bit length of 0 where JCMPInt reports 1, hence the max.
            assertEquals(Math.max(1, x.bitLength()), of(x).getBitLength(), at);
            of(x).add(of(y), r);
            assertEquals(x.add(y), big(r), at);
            r = of(x);
            r.addInPlace(of(y));
            assertEquals(x.add(y), big(r), at);
            // addInPlace with a negative int throws when the sum would go below zero, so the check
            // runs only for non-negative sums.
            if (x.add(BigInteger.valueOf(v)).signum() >= 0) {
                r = of(x);
                r.addInPlace(v);
                assertEquals(x.add(BigInteger.valueOf(v)), big(r), at + " v=" + v);
            }
            // The larger operand minus the smaller, since a negative difference throws.
            of(x.max(y)).subtract(of(x.min(y)), r);
            assertEquals(x.max(y).subtract(x.min(y)), big(r), at);
            r = of(x.max(y));
            r.subtractInPlace(of(x.min(y)));
            assertEquals(x.max(y).subtract(x.min(y)), big(r), at);
            of(x).multiply(of(y), r);
            assertEquals(x.multiply(y), big(r), at);
            of(x).divide(of(y), r, r2);
            assertEquals(x.divide(y), big(r), at);
            assertEquals(x.mod(y), big(r2), at);
            of(x).modReduce(of(m), r);
            assertEquals(x.mod(m), big(r), at);
            of(xm).modMultiply(of(ym), of(m), r);
            assertEquals(xm.multiply(ym).mod(m), big(r), at);
            of(xm).modExp(of(e), of(m), r);
            assertEquals(xm.modPow(e, m), big(r), at + " e=" + e.toString(16));
            // An inverse exists only for a nonzero xm that is coprime to m.
            if (xm.signum() > 0 && xm.gcd(m).equals(BigInteger.ONE)) {
                assertTrue(of(xm).modInvert(of(m), r), at);
                assertEquals(xm.modInverse(m), big(r), at);
            }
            // GCD and LCM are checked only for positive x; x = 0 is skipped.
            if (x.signum() > 0) {
                JCMPInt.computeGCD(of(x), of(y), r);
                assertEquals(x.gcd(y), big(r), at);
                JCMPInt.computeLCM(of(x), of(y), r);
                assertEquals(x.multiply(y).divide(x.gcd(y)), big(r), at);
            }
            r = of(x);
            r.shiftLeftByBits(shift);
            assertEquals(x.shiftLeft(shift), big(r), at);
            r = of(x);
            r.shiftRightByBits(shift);
            assertEquals(x.shiftRight(shift), big(r), at);
            r = of(x);
            // Whole words only: a shift of 70 becomes 2 words, which is 64 bits.
            r.shiftLeftByWords(shift / 32);
            assertEquals(x.shiftLeft(shift / 32 * 32), big(r), at);
            r = of(x);
            r.shiftRightByWords(shift / 32);
            assertEquals(x.shiftRight(shift / 32 * 32), big(r), at);
            r = of(x);
            r.setBit(shift, 1);
            assertEquals(x.setBit(shift), big(r), at);
            assertEquals(x.testBit(shift) ? 1 : 0, of(x).getBit(shift), at);
            // Only values that fit in 40 bytes are checked, and the output must be exactly 40
            // bytes with leading zeros.
            if (x.bitLength() <= 8 * 40) {
                byte[] fixed = of(x).toFixedLenOctetString(40);
                assertEquals(40, fixed.length);
                assertEquals(x, new BigInteger(1, fixed), at);
            }
        }
    }

    @Test
    void modExpCRTAgreesWithBigInteger() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Each prime has between 96 and 295 bits.
            BigInteger p = BigInteger.probablePrime(96 + random.nextInt(200), random);
            BigInteger q = BigInteger.probablePrime(96 + random.nextInt(200), random);
            BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
            // Skips pairs where the primes coincide or 65537 has no inverse mod phi, since d could
            // not be formed.
            if (p.equals(q) || !phi.gcd(E).equals(BigInteger.ONE)) {
                continue;
            }
            BigInteger n = p.multiply(q), d = E.modInverse(phi);
            // One bit fewer than n keeps the message below the modulus.
            BigInteger message = new BigInteger(n.bitLength() - 1, random);
            // The layout is n, p, q, d mod (p-1), d mod (q-1) and q^-1 mod p, and the 2 passed to
            // modExpCRT below is the prime count.
            JCMPInteger[] key = {of(n), of(p), of(q), of(d.mod(p.subtract(BigInteger.ONE))),
                of(d.mod(q.subtract(BigInteger.ONE))), of(q.modInverse(p))};
            JCMPInt result = new JCMPInt();
            of(message).modExpCRT(2, key, result);
            assertEquals(message.modPow(d, n), big(result));
        }
    }

    @Test
    void generatedPrimesHaveTheAskedLength() throws Exception {
        SecureRandom rand = new SecureRandom();
        JCMPInt e = of(E);
        // Both settings of checkW must give a 256-bit probable prime whose p - 1 is coprime to e.
        for (boolean checkW : new boolean[] {false, true}) {
            JCMPInt prime = new JCMPInt();
            while (!prime.generatePrime(256, e, 0, checkW, rand)) {
                // a false return asks for another try
            }
            assertPrime(big(prime), 256);
        }
        // X9.31 from its seeds, with a JSAFE_SecureRandom filling the middle bytes
        JSAFE_SecureRandom seeded = new JSAFE_SecureRandom("SHA-256", "software");
        JCMPInt prime = new JCMPInt();
        byte[][] seeds = new byte[3][];
        while (!prime.generateRSAPrime(512, e, 0, true, seeded, null, seeds)) {
            // a false return asks for another try
        }
        BigInteger p = big(prime);
        assertPrime(p, 512);
        // 0xB504F333 shifted left 480 gives the 512-bit bound just under sqrt(2) * 2^511.
        BigInteger sqrt2Bound = BigInteger.valueOf(0xB504F333L).shiftLeft(512 - 32);
        assertTrue(p.compareTo(sqrt2Bound) >= 0, "below sqrt(2) * 2^511");
        // without checkW the auxiliary primes are built from seeds too
        prime = new JCMPInt();
        while (!prime.generateRSAPrime(512, e, 0, false, rand, null, new byte[3][])) {
            // a false return asks for another try
        }
        assertPrime(big(prime), 512);

        // The start value 2^159 + 12345 has 160 bits, and buildRSAPrime must move it to a 160-bit
        // prime.
        JCMPInt start = of(BigInteger.ONE.shiftLeft(159).add(BigInteger.valueOf(12345)));
        assertTrue(start.buildRSAPrime(e, rand, false));
        assertPrime(big(start), 160);
    }

    private static void assertPrime(BigInteger p, int bits) {
        assertEquals(bits, p.bitLength());
        assertTrue(p.isProbablePrime(64), p.toString(16));
        assertEquals(BigInteger.ONE, p.subtract(BigInteger.ONE).gcd(E));
    }

    @Test
    void sqrt2BoundComparesTheTopBytesInOrder() {
        // The top four bytes are compared with B504F333: B4FFFFFF and B504F2FF fall below it and
        // give false, while B5050000 and C0000000 are above it and give true.
        assertFalse(JCMPInt.compareToSqrt2(new byte[] {(byte) 0xB4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        assertFalse(JCMPInt.compareToSqrt2(new byte[] {(byte) 0xB5, 0x04, (byte) 0xF2, (byte) 0xFF}));
        assertTrue(JCMPInt.compareToSqrt2(new byte[] {(byte) 0xB5, 0x05, 0, 0}));
        assertTrue(JCMPInt.compareToSqrt2(new byte[] {(byte) 0xC0, 0, 0, 0}));
    }

    @Test
    void maskedOperandsGiveTheSameResultsAndStayMasked() throws Exception {
        BigInteger bx = new BigInteger("ffffffff00000000ffffffff", 16), by = new BigInteger("1ffffffff", 16);
        JCMPInt x = of(bx), y = of(by);
        // Both operands are masked before the operations, and the results must still match
        // BigInteger.
        x.obfuscate();
        y.obfuscate();
        JCMPInt sum = new JCMPInt(), quotient = new JCMPInt(), remainder = new JCMPInt();
        x.add(y, sum);
        x.divide(y, quotient, remainder);
        assertEquals(bx.add(by), big(sum));
        assertEquals(bx.divide(by), big(quotient));
        assertEquals(bx.mod(by), big(remainder));
        assertEquals(1, x.compareTo(y));
        assertTrue(x.isOdd());
        assertNotEquals(0, prepareFlags(x) & prepareFlags(y), "operands lost their mask");
    }

    private static int prepareFlags(JCMPInt value) {
        int unmasked = JCMPInt.prepareOperands(value, null, null);
        JCMPInt.obfuscateOperands(unmasked, value, null, null);
        return unmasked;
    }

    @Test
    void negativeResultsAreRefused() throws Exception {
        // A negative int for setValue or as a power of two is refused.
        assertThrows(JSAFE_InputException.class, () -> new JCMPInt().setValue(-1));
        assertThrows(JSAFE_InputException.class, () -> new JCMPInt().setPowerOfTwo(-1));
        assertThrows(JSAFE_InputException.class, () -> of(BigInteger.ONE).subtract(of(BigInteger.TWO), new JCMPInt()));
        JCMPInt small = of(BigInteger.ONE.shiftLeft(64));
        // 2^64 - 2^65 is negative, so the in-place subtraction throws.
        assertThrows(JSAFE_InputException.class, () -> small.subtractInPlace(of(BigInteger.ONE.shiftLeft(65))));
        JCMPInt word = of(BigInteger.valueOf(5));
        // 5 + (-6) = -1, so adding a negative int must throw.
        assertThrows(JSAFE_InputException.class, () -> word.addInPlace(-6));
    }

    @Test
    void divisionByZeroIsRefused() {
        JCMPInt zero = of(BigInteger.ZERO);
        // Both divide and modReduce refuse a zero divisor.
        assertThrows(JSAFE_InputException.class, () -> of(BigInteger.TEN).divide(zero, new JCMPInt(), new JCMPInt()));
        assertThrows(JSAFE_InputException.class, () -> of(BigInteger.TEN).modReduce(zero, new JCMPInt()));
    }

    @Test
    void montgomeryNeedsAnOddModulusAboveTheBase() throws Exception {
        JCMPInt base = of(BigInteger.valueOf(7)), exponent = of(BigInteger.valueOf(65537));
        // 2^80 is an even modulus, which modExp refuses.
        assertThrows(JSAFE_InputException.class,
            () -> base.modExp(exponent, of(BigInteger.ONE.shiftLeft(80)), new JCMPInt()));
        // A modulus of 9 below the base 10 is refused by modExp and by modInvert.
        assertThrows(JSAFE_InputException.class,
            () -> of(BigInteger.TEN).modExp(exponent, of(BigInteger.valueOf(9)), new JCMPInt()));
        assertThrows(JSAFE_InputException.class,
            () -> of(BigInteger.TEN).modInvert(of(BigInteger.valueOf(9)), new JCMPInt()));
        // gcd(6, 9) = 3, so there is no inverse, and modInvert returns false rather than throwing.
        assertFalse(of(BigInteger.valueOf(6)).modInvert(of(BigInteger.valueOf(9)), new JCMPInt()));
    }

    @Test
    void primeGenerationRefusesShortLengths() {
        SecureRandom rand = new SecureRandom();
        // A 9-bit length, a 100-bit start for buildPrime and a zero start for buildRSAPrime are
        // each too short and throw.
        assertThrows(JSAFE_InputException.class, () -> new JCMPInt().generatePrime(9, null, 0, false, rand));
        assertThrows(JSAFE_InputException.class, () -> of(BigInteger.ONE.shiftLeft(99)).buildPrime(null, rand, false));
        assertThrows(JSAFE_InputException.class, () -> new JCMPInt().buildRSAPrime(of(E), rand, false));
    }
}
