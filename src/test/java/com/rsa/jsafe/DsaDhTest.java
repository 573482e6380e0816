package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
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
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger big(byte[] value) {
        return new BigInteger(1, value);
    }

    private static byte[] bytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    @SuppressWarnings("unchecked")
    private static <T> T serialCopy(T object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ObjectOutputStream(out).writeObject(object);
        return (T) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
    }

    @Test
    void dsaPrivateKeyFromTheJdkReadsBack() throws Exception {
        DSAPrivateKey jdk = (DSAPrivateKey) DSA.getPrivate();
        JA_DSAPrivateKey key = new JA_DSAPrivateKey();
        key.setKeyData("", new byte[][] {jdk.getEncoded()});
        byte[][] data = key.getKeyData();
        assertEquals(jdk.getParams().getP(), big(data[0]));
        assertEquals(jdk.getParams().getQ(), big(data[1]));
        assertEquals(jdk.getParams().getG(), big(data[2]));
        assertEquals(jdk.getX(), big(data[3]));
        assertArrayEquals(jdk.getEncoded(), key.getKeyData("")[0]);

        JA_DSAPrivateKey fromComponents = new JA_DSAPrivateKey();
        fromComponents.setKeyData(data);
        assertArrayEquals(jdk.getEncoded(), fromComponents.getKeyData("")[0]);
        assertThrows(JSAFE_UnimplementedException.class, () -> key.getKeyData("PKCS #8"));

        JA_DSAPrivateKey clone = (JA_DSAPrivateKey) key.clone();
        assertArrayEquals(data, clone.getKeyData());
        assertArrayEquals(data, serialCopy(key).getKeyData());
        // equals stops at the hidden format name: getKeyData("") hands the PKCS#8 encoding, not the components.
        assertFalse(key.equals(clone));
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
        assertEquals(0, key.getSupportedGetFormats().length);
        assertArrayEquals(data, clone.getKeyData());
    }

    @Test
    void dsaPublicKeyFromTheJdkReadsBack() throws Exception {
        DSAPublicKey jdk = (DSAPublicKey) DSA.getPublic();
        JA_DSAPublicKey key = new JA_DSAPublicKey();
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
        assertFalse(key.equals(clone));
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
    }

    @Test
    void dhPrivateKeyFromTheJdkReadsBack() throws Exception {
        DHPrivateKey jdk = (DHPrivateKey) DH.getPrivate();
        JA_DHPrivateKey key = new JA_DHPrivateKey();
        key.setEncodedKeyData(jdk.getEncoded(), 0);
        byte[][] data = key.getKeyData();
        assertEquals(jdk.getParams().getP(), big(data[0]));
        assertEquals(jdk.getParams().getG(), big(data[1]));
        assertEquals(jdk.getX(), big(data[3]));

        JA_DHPrivateKey fromComponents = new JA_DHPrivateKey();
        fromComponents.setKeyData("", data);
        byte[] encoded = fromComponents.getKeyData("")[0];
        DHPrivateKey back = (DHPrivateKey) KeyFactory.getInstance("DH").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        assertEquals(jdk.getX(), back.getX());
        assertEquals(jdk.getParams().getP(), back.getParams().getP());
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
        data[3][data[3].length - 1] ^= 1;
        assertFalse(key.dataEquals(offeringComponents));
        assertFalse(key.equals(new JA_DHPrivateKey()));
    }

    @Test
    void badPrimeLengthIsRefused() {
        DSAPrivateKey dsa = (DSAPrivateKey) DSA.getPrivate();
        byte[] shortP = new byte[40];
        shortP[0] = (byte) 0x80;
        byte[] q = bytes(dsa.getParams().getQ()), x = bytes(dsa.getX());
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_DSAPrivateKey().setKeyData(new byte[][] {shortP, q, {2}, x}));
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_DSAPublicKey().setKeyData(new byte[][] {shortP, q, {2}, {3}}));
        assertThrows(JSAFE_InvalidKeyException.class,
            () -> new JA_DHPrivateKey().setKeyData(new byte[][] {new byte[] {(byte) 0x80, 1}, {2}, {1}, {3}}));
    }

    @Test
    void baseNotBelowThePrimeIsRefused() {
        DSAPrivateKey dsa = (DSAPrivateKey) DSA.getPrivate();
        byte[] p = bytes(dsa.getParams().getP()), q = bytes(dsa.getParams().getQ()), x = bytes(dsa.getX());
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPrivateKey().setKeyData(new byte[][] {p, q, p, x}));
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPublicKey().setKeyData(new byte[][] {p, q, p, {3}}));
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
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DHPrivateKey().setKeyData(""/* four components */, three));
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPrivateKey().setKeyData("", three));
        byte[] truncated = Arrays.copyOf(DSA.getPublic().getEncoded(), 60);
        assertThrows(JSAFE_InvalidKeyException.class, () -> new JA_DSAPublicKey().setEncodedKey(truncated, 0));
    }
}
