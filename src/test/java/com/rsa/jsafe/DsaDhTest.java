/*
 * Tests the DSA and DH key classes and the DSA parameter class against keys the JDK generates:
 * components and DER encodings are passed in one form, read back in another and compared with the
 * JDK's values. Further tests check cloning, Java serialization, clearing of sensitive data,
 * dataEquals against hand-made keys, and the derivation of generated parameters from their
 * exported seed. The remaining tests check the exceptions raised for short primes, for a base not
 * below the prime and for a wrong number of components. One DSA and one DH 1024-bit pair are
 * generated when the class loads, and all tests share them.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import javax.crypto.interfaces.DHPrivateKey;
import org.junit.jupiter.api.Test;

/**
 * DSA and DH keys. Every format name of these classes is a hidden string that reads "", so a caller
 * reaches, by name, only the first format each method tests: for the DSA keys and DH key's getKeyData
 * the DER encoding (PKCS#8, SubjectPublicKeyInfo), for the DH key's setKeyData the four components.
 */
class DsaDhTest {
    private static final KeyPair DSA = pair("DSA"), DH = pair("DH");

    private static KeyPair pair(String algorithm) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // A static field initializer cannot throw a checked exception, so any generator
            // failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger big(byte[] value) {
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte such as 0x80 stays
        // positive.
        return new BigInteger(1, value);
    }

    private static byte[] bytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // Drops the sign byte that toByteArray adds when the top bit is set: 128 encodes as 00 80
        // and comes back as 80. Zero, encoded as a single 00, becomes an empty array.
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    @SuppressWarnings("unchecked")
    private static <T> T serialCopy(T object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A full serialization round trip, so the tests compare a separately rebuilt object.
        new ObjectOutputStream(out).writeObject(object);
        return (T) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
    }

    @Test
    void generatedParametersAreDsaParameters() throws Exception {
        JA_DSAParameters params = new JA_DSAParameters();
        // Requests a 512-bit prime p; the checks below expect q to come out at 160 bits.
        params.generateInit(new int[] {512}, new SecureRandom());
        params.generate();
        byte[][] data = params.getParameterData();
        BigInteger p = big(data[0]), q = big(data[1]), g = big(data[2]);
        assertEquals(512, p.bitLength());
        assertEquals(160, q.bitLength());
        assertTrue(p.isProbablePrime(50) && q.isProbablePrime(50));
        // q must divide p - 1, and g must have order q, so g^q mod p is 1.
        assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
        assertTrue(g.compareTo(BigInteger.ONE) > 0 && g.compareTo(p) < 0);
        assertEquals(BigInteger.ONE, g.modPow(q, p));

        // FIPS 186-2: q = SHA1(SEED) xor SHA1(SEED + 1), top and bottom bits set; g = h^((p-1)/q) mod p.
        int[] counter = new int[1];
        // The exported state starts with p, q and g; index 3 is the value raised to (p - 1) / q to
        // give g, index 4 is the seed, and counter receives the generation counter.
        byte[][] state = params.exportState(counter);
        assertArrayEquals(data, Arrays.copyOf(state, 3));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        BigInteger seed = big(state[4]);
        // Worked through: seed + 1 is taken mod 2^160 and then bit 160 is set, so toByteArray
        // always yields 21 bytes whose first byte is 01. Dropping that byte leaves exactly 20
        // bytes, which keeps any leading zeros of the incremented seed.
        byte[] next = bytes(seed.add(BigInteger.ONE).mod(BigInteger.ONE.shiftLeft(160)).or(BigInteger.ONE.shiftLeft(160)));
        BigInteger u = big(sha1.digest(state[4])).xor(big(sha1.digest(Arrays.copyOfRange(next, 1, 21))));
        // q is that XOR with its top bit (159) and its lowest bit set.
        assertEquals(u.setBit(159).setBit(0), q);
        assertEquals(g, big(state[3]).modPow(p.subtract(BigInteger.ONE).divide(q), p));
        assertTrue(counter[0] >= 0 && counter[0] < 4096);

        // generateReInit discards the generated values and leaves no parameter data.
        params.generateReInit();
        assertEquals(0, params.getParameterData().length);
    }

    @Test
    void parametersReadBackThroughDer() throws Exception {
        DSAPrivateKey jdk = (DSAPrivateKey) DSA.getPrivate();
        byte[][] pqg = {bytes(jdk.getParams().getP()), bytes(jdk.getParams().getQ()), bytes(jdk.getParams().getG())};
        JA_DSAParameters params = new JA_DSAParameters();
        params.setParameterData(pqg);
        byte[] algorithmId = params.getDERAlgorithmID(null);
        // The "" format yields a single entry, the DER AlgorithmIdentifier: the same bytes that
        // getDERAlgorithmID returns.
        assertArrayEquals(algorithmId, params.getParameterData("")[0]);
        // The AlgorithmIdentifier the JDK's PKCS#8 encoding holds after its version.
        byte[] pkcs8 = jdk.getEncoded();
        // indexOfSubList needs boxed lists; the identifier must start at offset 7 of the PKCS#8
        // bytes.
        int at = Collections.indexOfSubList(Arrays.asList(box(pkcs8)), Arrays.asList(box(algorithmId)));
        assertEquals(7, at);

        JA_DSAParameters decoded = new JA_DSAParameters();
        // Decoding that identifier through "" must restore the same p, q and g components.
        decoded.setParameterData("", new byte[][] {algorithmId});
        assertArrayEquals(pqg, decoded.getParameterData());
        assertArrayEquals(pqg, ((JA_DSAParameters) decoded.clone()).getParameterData());
        assertArrayEquals(pqg, serialCopy(decoded).getParameterData());
        // Format names other than "" are refused, even a descriptive one.
        assertThrows(JSAFE_UnimplementedException.class, () -> decoded.setParameterData("X9.57", pqg));
        decoded.clearSensitiveData();
        assertEquals(0, decoded.getParameterData().length);
    }

    private static Byte[] box(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            boxed[i] = bytes[i];
        }
        return boxed;
    }

    @Test
    void dsaPrivateKeyFromTheJdkReadsBack() throws Exception {
        DSAPrivateKey jdk = (DSAPrivateKey) DSA.getPrivate();
        JA_DSAPrivateKey key = new JA_DSAPrivateKey();
        // Through "", the private key accepts a PKCS#8 encoding; getKeyData() with no name then
        // returns p, q, g and x as unsigned magnitudes.
        key.setKeyData("", new byte[][] {jdk.getEncoded()});
        byte[][] data = key.getKeyData();
        assertEquals(jdk.getParams().getP(), big(data[0]));
        assertEquals(jdk.getParams().getQ(), big(data[1]));
        assertEquals(jdk.getParams().getG(), big(data[2]));
        assertEquals(jdk.getX(), big(data[3]));
        assertArrayEquals(jdk.getEncoded(), key.getKeyData("")[0]);

        JA_DSAPrivateKey fromComponents = new JA_DSAPrivateKey();
        fromComponents.setKeyData(data);
        // Setting the four components and asking for "" reproduces the JDK's PKCS#8 bytes exactly.
        assertArrayEquals(jdk.getEncoded(), fromComponents.getKeyData("")[0]);
        // The descriptive name is refused; only the hidden name reaches the encoding.
        assertThrows(JSAFE_UnimplementedException.class, () -> key.getKeyData("PKCS #8"));

        JA_DSAPrivateKey clone = (JA_DSAPrivateKey) key.clone();
        assertArrayEquals(data, clone.getKeyData());
        assertArrayEquals(data, serialCopy(key).getKeyData());
        // equals stops at the hidden format name: getKeyData("") hands the PKCS#8 encoding, not the components.
        assertFalse(key.equals(clone));
        // After clearing, both the data and the list of supported formats are empty, while the
        // clone still holds its own data.
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
        assertEquals(0, key.getSupportedGetFormats().length);
        assertArrayEquals(data, clone.getKeyData());
    }

    @Test
    void dsaPublicKeyFromTheJdkReadsBack() throws Exception {
        DSAPublicKey jdk = (DSAPublicKey) DSA.getPublic();
        JA_DSAPublicKey key = new JA_DSAPublicKey();
        // Through "", the public key takes a SubjectPublicKeyInfo and returns p, q, g and y.
        key.setKeyData("", new byte[][] {jdk.getEncoded()});
        byte[][] data = key.getKeyData();
        assertEquals(jdk.getParams().getP(), big(data[0]));
        assertEquals(jdk.getParams().getQ(), big(data[1]));
        assertEquals(jdk.getParams().getG(), big(data[2]));
        assertEquals(jdk.getY(), big(data[3]));
        assertArrayEquals(jdk.getEncoded(), key.getKeyData("")[0]);

        JA_DSAPublicKey fromComponents = new JA_DSAPublicKey();
        fromComponents.setKeyData(data);
        assertArrayEquals(jdk.getEncoded(), fromComponents.getKeyData("")[0]);
        JA_DSAPublicKey clone = (JA_DSAPublicKey) key.clone();
        assertArrayEquals(data, clone.getKeyData());
        assertArrayEquals(data, serialCopy(key).getKeyData());
        // The clone holds the same components, yet equals is false, just as for the private key.
        assertFalse(key.equals(clone));
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
    }

    @Test
    void dhPrivateKeyFromTheJdkReadsBack() throws Exception {
        DHPrivateKey jdk = (DHPrivateKey) DH.getPrivate();
        JA_DHPrivateKey key = new JA_DHPrivateKey();
        // Reads the JDK's PKCS#8 from offset 0; the components come back as p, g, a third value
        // and x.
        key.setEncodedKeyData(jdk.getEncoded(), 0);
        byte[][] data = key.getKeyData();
        assertEquals(jdk.getParams().getP(), big(data[0]));
        assertEquals(jdk.getParams().getG(), big(data[1]));
        assertEquals(jdk.getX(), big(data[3]));

        JA_DHPrivateKey fromComponents = new JA_DHPrivateKey();
        // For the DH key, "" on setKeyData takes the four components, while "" on getKeyData gives
        // the PKCS#8 encoding.
        fromComponents.setKeyData("", data);
        byte[] encoded = fromComponents.getKeyData("")[0];
        DHPrivateKey back = (DHPrivateKey) KeyFactory.getInstance("DH").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        assertEquals(jdk.getX(), back.getX());
        assertEquals(jdk.getParams().getP(), back.getParams().getP());
        // The third component is carried into the encoding as the parameters' private-value length
        // L.
        assertEquals(big(data[2]).intValue(), back.getParams().getL());

        JA_DHPrivateKey clone = (JA_DHPrivateKey) key.clone();
        assertArrayEquals(data, clone.getKeyData());
        assertArrayEquals(data, serialCopy(key).getKeyData());
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
    }

    @Test
    void dhDataEqualsComparesThePrivateValue() throws Exception {
        JA_DHPrivateKey key = new JA_DHPrivateKey();
        key.setEncodedKeyData(DH.getPrivate().getEncoded(), 0);
        byte[][] data = key.getKeyData();
        // Offers the components under "" as its only format, so dataEquals compares all four. Each
        // call clones data, so the flip below reaches the offered key; the false result then shows
        // it does not reach key's own value.
        JSAFE_PrivateKey offeringComponents = new JSAFE_PrivateKey() {
            public String getAlgorithm() {
                return "";
            }

            public String[] getSupportedGetFormats() {
                return new String[] {""};
            }

            public byte[][] getKeyData(String format) {
                return getKeyData();
            }

            public byte[][] getKeyData() {
                return new byte[][] {data[0].clone(), data[1].clone(), data[2].clone(), data[3].clone()};
            }
        };
        assertTrue(key.dataEquals(offeringComponents));
        // Flipping only the lowest bit of the private value must be enough to break equality.
        data[3][data[3].length - 1] ^= 1;
        assertFalse(key.dataEquals(offeringComponents));
        // A key that holds no data is not equal to a loaded one.
        assertFalse(key.equals(new JA_DHPrivateKey()));
    }

    /** A key offering the value format ("", the hidden name) among other formats, as a key without parameters does. */
    private static JSAFE_PrivateKey privateValueOnly(byte[] value) {
        return new JSAFE_PrivateKey() {
            public String getAlgorithm() {
                return "";
            }

            public String[] getSupportedGetFormats() {
                return new String[] {"", "PKCS8", "PKCS8-BER"};
            }

            public byte[][] getKeyData(String format) {
                // Only the hidden "" name returns data; the other names give an empty array.
                return format.isEmpty() ? getKeyData() : new byte[0][];
            }

            public byte[][] getKeyData() {
                return new byte[][] {value.clone()};
            }
        };
    }

    @Test
    void keysWithoutParametersCompareTheirValues() throws Exception {
        byte[] y = bytes(((DSAPublicKey) DSA.getPublic()).getY());
        JA_DSAPublicKey publicKey = new JA_DSAPublicKey();
        // Only y is set, with no parameters; dataEquals then matches a key whose data hold y
        // alone.
        publicKey.setPublicValue(y, 0, y.length);
        JSAFE_PublicKey publicValueOnly = new JSAFE_PublicKey() {
            public String getAlgorithm() {
                return "";
            }

            public String[] getSupportedGetFormats() {
                return new String[] {"", "X509", "X509-BER"};
            }

            public byte[][] getKeyData(String format) {
                return new byte[][] {y.clone()};
            }
        };
        assertTrue(publicKey.dataEquals(publicValueOnly));

        byte[] x = bytes(((DSAPrivateKey) DSA.getPrivate()).getX());
        JA_DSAPrivateKey dsaKey = new JA_DSAPrivateKey();
        dsaKey.setPrivateValueBytes(x, 0, x.length);
        assertTrue(dsaKey.dataEquals(privateValueOnly(x)));

        byte[] dhX = bytes(((DHPrivateKey) DH.getPrivate()).getX());
        JA_DHPrivateKey dhKey = new JA_DHPrivateKey();
        dhKey.setPrivateValueData(new byte[][] {dhX});
        assertTrue(dhKey.dataEquals(privateValueOnly(dhX)));
        // The DH key compares the values themselves, so the DSA private value does not match.
        assertFalse(dhKey.dataEquals(privateValueOnly(x)));
    }

    @Test
    void badPrimeLengthIsRefused() {
        DSAPrivateKey dsa = (DSAPrivateKey) DSA.getPrivate();
        // Forty bytes with the top bit set make a 320-bit p, which each setter below refuses.
        byte[] shortP = new byte[40];
        shortP[0] = (byte) 0x80;
        byte[] q = bytes(dsa.getParams().getQ()), x = bytes(dsa.getX());
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_DSAPrivateKey().setKeyData(new byte[][] {shortP, q, {2}, x}));
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_DSAPublicKey().setKeyData(new byte[][] {shortP, q, {2}, {3}}));
        // For DH, a two-byte p of 16 bits is refused the same way.
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_DHPrivateKey().setKeyData(new byte[][] {new byte[] {(byte) 0x80, 1}, {2}, {1}, {3}}));
        assertThrows(JSAFE_InputException.class, () -> new JA_DSAParameters().setParameterData(new byte[][] {shortP, q, {2}}));
        assertThrows(JSAFE_InvalidParameterException.class,
            () -> new JA_DSAParameters().generateInit(new int[] {500}, new SecureRandom()));
        // Calling generate without generateInit is refused as misuse.
        assertThrows(JSAFE_InvalidUseException.class, () -> new JA_DSAParameters().generate());
    }

    @Test
    void baseNotBelowThePrimeIsRefused() {
        DSAPrivateKey dsa = (DSAPrivateKey) DSA.getPrivate();
        byte[] p = bytes(dsa.getParams().getP()), q = bytes(dsa.getParams().getQ()), x = bytes(dsa.getX());
        // A base equal to p is refused: the keys throw an invalid-key error, the parameters an
        // input error.
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPrivateKey().setKeyData(new byte[][] {p, q, p, x}));
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPublicKey().setKeyData(new byte[][] {p, q, p, {3}}));
        assertThrows(JSAFE_InputException.class, () -> new JA_DSAParameters().setParameterData(new byte[][] {p, q, p}));
        DHPrivateKey dh = (DHPrivateKey) DH.getPrivate();
        byte[] dhP = bytes(dh.getParams().getP());
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_DHPrivateKey().setKeyData(new byte[][] {dhP, dhP, {(byte) 0xA0}, bytes(dh.getX())}));
    }

    @Test
    void wrongNumberOfComponentsIsRefused() {
        byte[][] three = {{1}, {2}, {3}};
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPrivateKey().setKeyData(three));
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPublicKey().setKeyData(three));
        // For DH, "" on setKeyData expects four components, so three are refused.
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DHPrivateKey().setKeyData(""/* four components */, three));
        // For the DSA private key, "" expects a single PKCS#8 encoding, so three entries are
        // refused.
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPrivateKey().setKeyData("", three));
        assertThrows(JSAFE_InputException.class, () -> new JA_DSAParameters().setParameterData(Arrays.copyOf(three, 2)));
        // Parameters set through "" expect a single AlgorithmIdentifier.
        assertThrows(JSAFE_InputException.class, () -> new JA_DSAParameters().setParameterData("", three));
        byte[] truncated = Arrays.copyOf(DSA.getPublic().getEncoded(), 60);
        // A public key encoding cut to 60 bytes is refused when decoded from offset 0.
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPublicKey().setEncodedKey(truncated, 0));
    }
}
