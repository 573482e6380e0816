/*
 * Reads and writes the PKCS#8 PrivateKeyInfo of RSA keys. decode walks the nested DER with read,
 * which returns contents offset and length, and next, which steps past an element. It requires the
 * algorithm identifier bytes to equal RSA_ALGORITHM_ID. It then collects the eight leading
 * integers and any other-prime entries, and passes each value's offset and length to the key in a
 * fixed order: n, e, d, primes, exponents, coefficients. encode takes components in that same
 * order and rebuilds the structure.
 */
package com.rsa.jsafe;

import static com.rsa.jsafe.DerCodec.INTEGER;
import static com.rsa.jsafe.DerCodec.OCTET_STRING;
import static com.rsa.jsafe.DerCodec.SEQUENCE;

import java.util.ArrayList;
import java.util.List;

/**
 * PKCS#8 PrivateKeyInfo encoding of RSA private keys (RFC 5208, and RFC 8017 A.1.2 for the
 * RSAPrivateKey inside), with the DER helpers it and the other key encoders use.
 */
final class RSAPrivateKeyEncoding {

    /** The algorithm identifier of rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters. */
    static final byte[] RSA_ALGORITHM_ID = {0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
        (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00};

    private RSAPrivateKeyEncoding() {
    }

    /**
     * Fills the key from the PrivateKeyInfo at offset. The key holds n, e, d, the primes, their
     * exponents and then their coefficients (qInv, then each other prime's t).
     */
    static void decode(JA_RSAPrivateKey key, byte[] encoding, int offset) throws JSAFE_InvalidKeyException {
        // info[0] is the contents offset of the outer SEQUENCE, so the version is read from inside
        // it.
        int[] info = read(encoding, offset, SEQUENCE);
        int[] version = read(encoding, info[0], INTEGER);
        int[] algorithm = read(encoding, next(version), SEQUENCE);
        int[] octets = read(encoding, next(algorithm), OCTET_STRING);
        // This span runs from the end of the version to the end of the algorithm SEQUENCE, so it
        // covers the whole element, tag and length included, and must match the 15 bytes exactly.
        byte[] algorithmId = new byte[next(algorithm) - next(version)];
        System.arraycopy(encoding, next(version), algorithmId, 0, algorithmId.length);
        if (!java.util.Arrays.equals(algorithmId, RSA_ALGORITHM_ID)) {
            throw new JSAFE_InvalidKeyException("Not an RSA private key");
        }
        int[] rsaKey = read(encoding, octets[0], SEQUENCE);
        int end = next(rsaKey);
        // Skips the RSAPrivateKey version INTEGER without reading its value.
        int position = next(read(encoding, rsaKey[0], INTEGER));
        List<int[]> primes = new ArrayList<>();
        List<int[]> exponents = new ArrayList<>();
        List<int[]> coefficients = new ArrayList<>();
        int[][] head = new int[8][];
        // The eight integers are n, e, d, p, q, dP, dQ and qInv.
        for (int i = 0; i < 8; i++) {
            head[i] = read(encoding, position, INTEGER);
            position = next(head[i]);
        }
        primes.add(head[3]);
        primes.add(head[4]);
        exponents.add(head[5]);
        exponents.add(head[6]);
        coefficients.add(head[7]);
        // Bytes left before the end of RSAPrivateKey are taken as the SEQUENCE of other-prime
        // entries, each holding a prime, an exponent and a coefficient.
        if (position < end) {
            int[] others = read(encoding, position, SEQUENCE);
            for (int at = others[0]; at < next(others); ) {
                int[] info2 = read(encoding, at, SEQUENCE);
                int[] r = read(encoding, info2[0], INTEGER);
                int[] d = read(encoding, next(r), INTEGER);
                int[] t = read(encoding, next(d), INTEGER);
                primes.add(r);
                exponents.add(d);
                coefficients.add(t);
                at = next(info2);
            }
        }
        List<int[]> values = new ArrayList<>(List.of(head[0], head[1], head[2]));
        values.addAll(primes);
        values.addAll(exponents);
        // With k primes, coefficients holds qInv plus one per extra prime, which is k - 1 entries,
        // so this takes all of them. The total is 2 + 3k values: 8 for two primes, 11 for three.
        values.addAll(coefficients.subList(0, primes.size() - 1));
        // The components are allocated for the prime count before any setComponent call fills
        // them.
        key.allocateComponents(primes.size());
        for (int i = 0; i < values.size(); i++) {
            int[] value = values.get(i);
            if (!key.setComponent(encoding, value[0], value[1], i, i - 2)) {
                throw new JSAFE_InvalidKeyException("Invalid RSA private key encoding");
            }
        }
    }

    /** The PrivateKeyInfo of key components laid out as decode fills them. */
    static byte[] encode(int primeCount, byte[][] components) throws JSAFE_InvalidKeyException {
        // The layout matches decode's: k = 2 needs 8 components, and k = 3 needs 11.
        if (primeCount < 2 || components == null || components.length != 2 + 3 * primeCount) {
            throw new JSAFE_InvalidKeyException("Invalid RSA private key components");
        }
        for (byte[] component : components) {
            if (component == null) {
                throw new JSAFE_InvalidKeyException("Invalid RSA private key components");
            }
        }
        // These are start indices into components: for k = 2 the primes start at 3, the exponents
        // at 5 and the coefficients at 7.
        int primes = 3;
        int exponents = primes + primeCount;
        int coefficients = exponents + primeCount;
        // The version is 1 for more than two primes, else 0. The empty last entry is replaced
        // below by the other-prime SEQUENCE when k > 2.
        byte[][] fields = {
            DerCodec.integer(new byte[] {(byte) (primeCount > 2 ? 1 : 0)}),
            DerCodec.integer(components[0]), DerCodec.integer(components[1]), DerCodec.integer(components[2]),
            DerCodec.integer(components[primes]), DerCodec.integer(components[primes + 1]),
            DerCodec.integer(components[exponents]), DerCodec.integer(components[exponents + 1]),
            DerCodec.integer(components[coefficients]), new byte[0]};
        if (primeCount > 2) {
            byte[][] others = new byte[primeCount - 2][];
            for (int i = 2; i < primeCount; i++) {
                // The coefficient index lags the prime index by one because coefficients starts
                // with qInv. For k = 3 and i = 2, the entry takes the prime at index 5, the
                // exponent at index 8 and the coefficient at index 10.
                others[i - 2] = DerCodec.encode(SEQUENCE, DerCodec.integer(components[primes + i]),
                    DerCodec.integer(components[exponents + i]), DerCodec.integer(components[coefficients + i - 1]));
            }
            fields[9] = DerCodec.encode(SEQUENCE, others);
        }
        // The outer version is 0, the algorithm identifier is inserted as ready-made DER, and
        // RSAPrivateKey is wrapped in an OCTET STRING.
        return DerCodec.encode(SEQUENCE, DerCodec.integer(new byte[] {0}), RSA_ALGORITHM_ID, DerCodec.encode(OCTET_STRING, DerCodec.encode(SEQUENCE, fields)));
    }

    /** Reads the DER element of the tag at offset: returns {contents offset, contents length}. */
    static int[] read(byte[] data, int offset, int tag) throws JSAFE_InvalidKeyException {
        try {
            // The codec spans from offset to the end of data, and pos is the contents offset after
            // the tag and length.
            DerCodec element = new DerCodec(data, offset, data == null ? 0 : data.length).read(tag);
            return new int[] {element.pos, element.length()};
        } catch (JSAFE_InputException | ArrayIndexOutOfBoundsException e) {
            throw new JSAFE_InvalidKeyException("Invalid DER encoding");
        }
    }

    /** The offset just past an element that read returned. */
    static int next(int[] element) {
        // For contents at offset 4 with length 10, the next element starts at 14.
        return element[0] + element[1];
    }
}
