package com.rsa.jsafe;

/** The number of primes allowed for an RSA modulus of a given size. */
final class JA_MultiPrimeCount {

    private JA_MultiPrimeCount() {
    }

    /** Whether a modulus of the given bits may have primeCount primes: 2 always, 3 from 1024 bits, 4 from 4096, 5 from 8192. */
    static boolean isAllowed(int primeCount, int bits) {
        int max = bits >= 8192 ? 5 : bits >= 4096 ? 4 : bits >= 1024 ? 3 : 2;
        return primeCount >= 2 && primeCount <= max;
    }
}
