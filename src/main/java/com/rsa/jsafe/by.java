package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * PKCS#8 PrivateKeyInfo encoding of RSA private keys (RFC 5208, and RFC 8017 A.1.2 for the
 * RSAPrivateKey inside), with the DER helpers it and the other key encoders use.
 */
final class by {

    static final int INTEGER = 0x02;
    static final int OCTET_STRING = 0x04;
    static final int SEQUENCE = 0x30;
    /** The algorithm identifier of rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters. */
    static final byte[] RSA_ALGORITHM_ID = {0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
        (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00};

    private by() {
    }

    /**
     * Fills the key from the PrivateKeyInfo at offset. The key holds n, e, d, the primes, their
     * exponents and then their coefficients (qInv, then each other prime's t).
     */
    static void a(JA_RSAPrivateKey key, byte[] encoding, int offset) throws JSAFE_InvalidKeyException {
        int[] info = read(encoding, offset, SEQUENCE);
        int[] version = read(encoding, info[0], INTEGER);
        int[] algorithm = read(encoding, next(version), SEQUENCE);
        int[] octets = read(encoding, next(algorithm), OCTET_STRING);
        byte[] algorithmId = new byte[next(algorithm) - next(version)];
        System.arraycopy(encoding, next(version), algorithmId, 0, algorithmId.length);
        if (!java.util.Arrays.equals(algorithmId, RSA_ALGORITHM_ID)) {
            throw new JSAFE_InvalidKeyException("Not an RSA private key");
        }
        int[] rsaKey = read(encoding, octets[0], SEQUENCE);
        int end = next(rsaKey);
        int position = next(read(encoding, rsaKey[0], INTEGER));
        List<int[]> primes = new ArrayList<>();
        List<int[]> exponents = new ArrayList<>();
        List<int[]> coefficients = new ArrayList<>();
        int[][] head = new int[8][];
        for (int i = 0; i < 8; i++) {
            head[i] = read(encoding, position, INTEGER);
            position = next(head[i]);
        }
        primes.add(head[3]);
        primes.add(head[4]);
        exponents.add(head[5]);
        exponents.add(head[6]);
        coefficients.add(head[7]);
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
        values.addAll(coefficients.subList(0, primes.size() - 1));
        key.a(primes.size());
        for (int i = 0; i < values.size(); i++) {
            int[] value = values.get(i);
            if (!key.a(encoding, value[0], value[1], i, i - 2)) {
                throw new JSAFE_InvalidKeyException("Invalid RSA private key encoding");
            }
        }
    }

    /** The PrivateKeyInfo of key components laid out as a(JA_RSAPrivateKey, byte[], int) fills them. */
    static byte[] a(int primeCount, byte[][] components) throws JSAFE_InvalidKeyException {
        if (primeCount < 2 || components == null || components.length != 2 + 3 * primeCount) {
            throw new JSAFE_InvalidKeyException("Invalid RSA private key components");
        }
        for (byte[] component : components) {
            if (component == null) {
                throw new JSAFE_InvalidKeyException("Invalid RSA private key components");
            }
        }
        int primes = 3;
        int exponents = primes + primeCount;
        int coefficients = exponents + primeCount;
        byte[][] fields = {
            integer(new byte[] {(byte) (primeCount > 2 ? 1 : 0)}),
            integer(components[0]), integer(components[1]), integer(components[2]),
            integer(components[primes]), integer(components[primes + 1]),
            integer(components[exponents]), integer(components[exponents + 1]),
            integer(components[coefficients]), new byte[0]};
        if (primeCount > 2) {
            byte[][] others = new byte[primeCount - 2][];
            for (int i = 2; i < primeCount; i++) {
                others[i - 2] = tlv(SEQUENCE, integer(components[primes + i]),
                    integer(components[exponents + i]), integer(components[coefficients + i - 1]));
            }
            fields[9] = tlv(SEQUENCE, others);
        }
        return tlv(SEQUENCE, integer(new byte[] {0}), RSA_ALGORITHM_ID, tlv(OCTET_STRING, tlv(SEQUENCE, fields)));
    }

    /** A DER element of the tag whose contents are the parts in order. */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            contents.write(part, 0, part.length);
        }
        int length = contents.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(contents.toByteArray(), 0, length);
        return out.toByteArray();
    }

    /** A DER INTEGER of an unsigned big-endian magnitude. */
    static byte[] integer(byte[] magnitude) {
        int start = 0;
        while (start < magnitude.length - 1 && magnitude[start] == 0) {
            start++;
        }
        boolean pad = magnitude.length == 0 || (magnitude[start] & 0x80) != 0;
        byte[] contents = new byte[magnitude.length - start + (pad ? 1 : 0)];
        System.arraycopy(magnitude, start, contents, pad ? 1 : 0, magnitude.length - start);
        return tlv(INTEGER, contents);
    }

    /** Reads the DER element of the tag at offset: returns {contents offset, contents length}. */
    static int[] read(byte[] data, int offset, int tag) throws JSAFE_InvalidKeyException {
        if (data == null || offset < 0 || offset + 2 > data.length || (data[offset] & 0xFF) != tag) {
            throw new JSAFE_InvalidKeyException("Invalid DER encoding");
        }
        int position = offset + 1;
        int length = data[position++] & 0xFF;
        if (length > 0x80 && length <= 0x84) {
            int bytes = length & 0x7F;
            length = 0;
            for (int i = 0; i < bytes && position < data.length; i++) {
                length = (length << 8) | (data[position++] & 0xFF);
            }
        } else if (length >= 0x80) {
            throw new JSAFE_InvalidKeyException("Invalid DER encoding");
        }
        if (length < 0 || position + length > data.length) {
            throw new JSAFE_InvalidKeyException("Invalid DER encoding");
        }
        return new int[] {position, length};
    }

    /** The offset just past an element that read returned. */
    static int next(int[] element) {
        return element[0] + element[1];
    }
}
