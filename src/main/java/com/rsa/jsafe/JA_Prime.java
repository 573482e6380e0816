package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Prime search for JCMPInt: from a start value upwards, optionally in the residue class of the
 * ANSI X9.31 auxiliary primes (p = 1 mod p1, p = -1 mod p2), with gcd(p - 1, e) = 1 when e is
 * given. Candidates pass trial division by the small primes, then Miller-Rabin rounds.
 */
final class JA_Prime {

    private static final int ROUNDS = 40;
    private static final int[] SMALL_PRIMES = smallPrimes(2000);

    private JA_Prime() {
    }

    /**
     * Replaces start by the first prime found from it that keeps its bit length; false when none
     * is found in maxTries candidates (no limit when maxTries is 0 or less) or below the next bit
     * length.
     */
    static boolean findPrime(JCMPInt start, JCMPInt p1, JCMPInt p2, JCMPInteger e, int maxTries,
                             SecureRandom rand) throws JSAFE_InputException {
        int bits = start.getBitLength();
        JCMPInt candidate = new JCMPInt();
        JCMPInt step = new JCMPInt();
        JCMPInt temp = new JCMPInt();
        try {
            if (p1 == null || p2 == null) {
                candidate.setValue(start);
                if (candidate.isEven()) {
                    candidate.addInPlace(1);
                }
                step.setValue(2);
            } else {
                JCMPInt modulus = new JCMPInt();
                p1.multiply(p2, modulus);
                JCMPInt residue = crtResidue(p1, p2, modulus);
                // candidate = start + ((residue - start) mod modulus)
                start.modReduce(modulus, temp);
                if (residue.compareTo(temp) < 0) {
                    residue.addInPlace(modulus);
                }
                residue.subtract(temp, temp);
                start.add(temp, candidate);
                if (candidate.isEven()) {
                    candidate.addInPlace(modulus);
                }
                modulus.add(modulus, step);
            }
            for (int tries = 0; maxTries <= 0 || tries < maxTries; tries++) {
                if (candidate.getBitLength() > bits) {
                    return false;
                }
                if (isProbablePrime(candidate, rand) && coprimeToE(candidate, (JCMPInt) e)) {
                    start.setValue(candidate);
                    return true;
                }
                candidate.addInPlace(step);
            }
            return false;
        } finally {
            candidate.clearSensitiveData();
            temp.clearSensitiveData();
        }
    }

    /** An RSA prime from start: a prime p with gcd(p - 1, e) = 1. */
    static boolean findRSAPrime(JCMPInt start, JCMPInteger e, SecureRandom rand, boolean forSigning)
            throws JSAFE_InputException {
        return findPrime(start, null, null, e, 0, rand);
    }

    /** An X9.31 prime from start and the auxiliary primes p1, p2; the caller passes no seed. */
    static boolean findRSAPrimeWithSeeds(JCMPInt start, JCMPInt p1, JCMPInt p2, JCMPInteger e,
                                         int maxTries, SecureRandom rand, byte[] seed)
            throws JSAFE_InputException {
        return findPrime(start, p1, p2, e, maxTries, rand);
    }

    /** The residue r mod p1*p2 with r = 1 mod p1 and r = -1 mod p2. */
    private static JCMPInt crtResidue(JCMPInt p1, JCMPInt p2, JCMPInt modulus) throws JSAFE_InputException {
        JCMPInt reduced = new JCMPInt();
        JCMPInt inverse1 = new JCMPInt();
        JCMPInt inverse2 = new JCMPInt();
        JCMPInt term1 = new JCMPInt();
        JCMPInt term2 = new JCMPInt();
        p2.modReduce(p1, reduced);
        if (!reduced.modInvert(p1, inverse1)) {
            throw new JSAFE_InputException("auxiliary primes are not coprime");
        }
        p1.modReduce(p2, reduced);
        if (!reduced.modInvert(p2, inverse2)) {
            throw new JSAFE_InputException("auxiliary primes are not coprime");
        }
        // r = p2 * (p2^-1 mod p1) + modulus - p1 * (p1^-1 mod p2), reduced
        p2.multiply(inverse1, term1);
        term1.addInPlace(modulus);
        p1.multiply(inverse2, term2);
        term1.subtract(term2, reduced);
        reduced.modReduce(modulus, term1);
        return term1;
    }

    private static boolean coprimeToE(JCMPInt candidate, JCMPInt e) throws JSAFE_InputException {
        if (e == null) {
            return true;
        }
        JCMPInt less = new JCMPInt();
        JCMPInt gcd = new JCMPInt();
        candidate.subtract(JCMPInt.ONE, less);
        JCMPInt.computeGCD(less, e, gcd);
        return gcd.compareTo(JCMPInt.ONE) == 0;
    }

    /** Trial division by the small primes, then Miller-Rabin with random bases. */
    static boolean isProbablePrime(JCMPInt n, SecureRandom rand) throws JSAFE_InputException {
        byte[] bytes = n.toOctetString();
        for (int prime : SMALL_PRIMES) {
            int rest = 0;
            for (byte b : bytes) {
                rest = (rest * 256 + (b & 0xFF)) % prime;
            }
            if (rest == 0) {
                return n.getBitLength() <= 11 && n.intValue() == prime;
            }
        }
        if (n.getBitLength() <= 21) {
            return true; // below the square of the largest small prime
        }
        JCMPInt less = new JCMPInt();
        JCMPInt odd = new JCMPInt();
        JCMPInt base = new JCMPInt();
        JCMPInt x = new JCMPInt();
        JCMPInt temp = new JCMPInt();
        n.subtract(JCMPInt.ONE, less);
        odd.setValue(less);
        int twos = 0;
        while (odd.isEven()) {
            odd.shiftRightByBits(1);
            twos++;
        }
        byte[] random = new byte[bytes.length];
        for (int round = 0; round < ROUNDS; round++) {
            rand.nextBytes(random);
            base.setValue(random, 0, random.length);
            base.modReduce(less, temp);     // base in [2, n - 2]
            if (temp.compareTo(JCMPInt.ONE) <= 0) {
                temp.addInPlace(2);
            }
            temp.modExp(odd, n, x);
            if (x.compareTo(JCMPInt.ONE) == 0 || x.compareTo(less) == 0) {
                continue;
            }
            boolean witness = true;
            for (int i = 1; i < twos && witness; i++) {
                x.modMultiply(x, n, temp);
                x.setValue(temp);
                if (x.compareTo(less) == 0) {
                    witness = false;
                }
            }
            if (witness) {
                return false;
            }
        }
        return true;
    }

    private static int[] smallPrimes(int limit) {
        boolean[] composite = new boolean[limit];
        int count = 0;
        int[] primes = new int[limit];
        for (int i = 2; i < limit; i++) {
            if (!composite[i]) {
                primes[count++] = i;
                for (int j = i * i; j < limit; j += i) {
                    composite[j] = true;
                }
            }
        }
        return java.util.Arrays.copyOf(primes, count);
    }
}
