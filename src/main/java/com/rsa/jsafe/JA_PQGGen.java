package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Generation of the DSA domain parameters p, q and g by the seeded method of FIPS 186-2 (appendix 2:
 * q from SHA-1 of the seed, p searched with a counter, g = h^((p-1)/q) mod p), the arithmetic done
 * in the caller's integer class. Results go, big-endian and left-padded, into the caller's arrays.
 */
final class JA_PQGGen {
    private JA_PQGGen() {
    }

    /** p, q and g only: the seeded method with a seed, counter and h that are then dropped. */
    static void generatePQG(byte[] p, int pBits, byte[] q, int qBits, byte[] g, SecureRandom random, Class implClass)
        throws JSAFE_InvalidUseException {
        byte[] seed = new byte[(qBits + 7) / 8];
        byte[] h = new byte[p.length];
        generatePQGWithSeed(p, pBits, q, qBits, g, h, seed, new int[1], random, implClass);
        JSAFE_Obfuscator.wipe(seed);
    }

    /** p, q and g, with the seed (seed.length bytes), counter and h that produced them. */
    static void generatePQGWithSeed(byte[] p, int pBits, byte[] q, int qBits, byte[] g, byte[] h, byte[] seed,
        int[] counter, SecureRandom random, Class implClass) throws JSAFE_InvalidUseException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            JCMPInt qInt = newInt(implClass), pInt = newInt(implClass), x = newInt(implClass);
            JCMPInt twoQ = newInt(implClass), c = newInt(implClass), t = newInt(implClass);
            int n = (pBits - 1) / 160, b = (pBits - 1) % 160;
            byte[] w = new byte[(n + 1) * 20];
            while (true) {
                // Steps 1-5: q = (SHA1(SEED) xor SHA1(SEED + 1)) with its top and bottom bits set, prime.
                random.nextBytes(seed);
                byte[] u = sha1.digest(seed);
                byte[] next = sha1.digest(add(seed, 1));
                for (int i = 0; i < u.length; i++) {
                    u[i] ^= next[i];
                }
                u[0] |= (byte) 0x80;
                u[u.length - 1] |= 1;
                qInt.setValue(u, 0, u.length);
                if (!JA_Prime.isProbablePrime(qInt, random)) {
                    continue;
                }
                qInt.add(qInt, twoQ);
                // Steps 6-14: up to 4096 candidates p = X - (X mod 2q - 1), X built from SHA1(SEED + offset + k).
                for (int count = 0, offset = 2; count < 4096; count++, offset += n + 1) {
                    for (int k = 0; k <= n; k++) {
                        System.arraycopy(sha1.digest(add(seed, offset + k)), 0, w, w.length - 20 * (k + 1), 20);
                    }
                    // W keeps the low pBits - 1 bits; X = W + 2^(pBits - 1).
                    int top = w.length - (pBits + 7) / 8;
                    int topBits = (pBits - 1) % 8;
                    w[top] = (byte) (w[top] & (1 << topBits) - 1 | 1 << topBits);
                    x.setValue(w, top, w.length - top);
                    x.modReduce(twoQ, c);
                    x.subtract(c, t);
                    t.addInPlace(1);
                    if (t.getBitLength() == pBits && JA_Prime.isProbablePrime(t, random)) {
                        pInt.setValue(t);
                        counter[0] = count;
                        generator(pInt, qInt, g, h, implClass);
                        copy(pInt, p);
                        copy(qInt, q);
                        return;
                    }
                }
            }
        } catch (NoSuchAlgorithmException | JSAFE_InputException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    /** g = h^((p-1)/q) mod p for h = 2, 3, ... until g is not 1. */
    private static void generator(JCMPInt p, JCMPInt q, byte[] gOut, byte[] hOut, Class implClass)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        JCMPInt pMinus1 = newInt(implClass), e = newInt(implClass), rem = newInt(implClass);
        JCMPInt h = newInt(implClass), gInt = newInt(implClass);
        p.subtract(JCMPInt.ONE, pMinus1);
        pMinus1.divide(q, e, rem);
        h.setValue(2);
        while (true) {
            h.modExp(e, p, gInt);
            if (gInt.compareTo(JCMPInt.ONE) != 0) {
                copy(gInt, gOut);
                copy(h, hOut);
                return;
            }
            h.addInPlace(1);
        }
    }

    private static JCMPInt newInt(Class implClass) throws JSAFE_InvalidUseException {
        try {
            return (JCMPInt) ((Class<?>) implClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new JSAFE_InvalidUseException(e.toString());
        }
    }

    /** (value + k) mod 2^(8 * value.length), as a new array. */
    private static byte[] add(byte[] value, int k) {
        byte[] sum = value.clone();
        for (int i = sum.length - 1; i >= 0 && k != 0; i--) {
            k += sum[i] & 0xFF;
            sum[i] = (byte) k;
            k >>>= 8;
        }
        return sum;
    }

    private static void copy(JCMPInt value, byte[] out) throws JSAFE_InputException {
        byte[] bytes = value.toFixedLenOctetString(out.length);
        System.arraycopy(bytes, 0, out, 0, out.length);
    }
}
