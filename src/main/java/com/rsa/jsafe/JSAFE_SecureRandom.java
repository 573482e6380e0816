package com.rsa.jsafe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * A random generator whose state can be exported and rebuilt: a hash chain over a message digest
 * (the algorithm). Each output block is H(state || 1); after each block the state becomes
 * H(state || 0); seeding sets it to H(state || seed).
 */
public class JSAFE_SecureRandom extends SecureRandom {

    private final String algorithm;
    private final String device;
    private final Chain chain;

    /** A generator over the digest algorithm, on the named device, seeded from the system. */
    public JSAFE_SecureRandom(String algorithm, String device) throws NoSuchAlgorithmException {
        this(algorithm, device, new Chain(MessageDigest.getInstance(algorithm), null));
        setSeed(SecureRandom.getSeed(chain.digest.getDigestLength()));
    }

    private JSAFE_SecureRandom(String algorithm, String device, Chain chain) {
        super(chain, null);
        this.algorithm = algorithm;
        this.device = device;
        this.chain = chain;
    }

    public String getDevice() {
        return device;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    /** A fresh copy of the state: the chaining value, then the device name. */
    public byte[] getSeedState() {
        synchronized (chain) {
            byte[] name = device.getBytes(StandardCharsets.UTF_8);
            byte[] state = Arrays.copyOf(chain.state, chain.state.length + name.length);
            System.arraycopy(name, 0, state, chain.state.length, name.length);
            return state;
        }
    }

    public byte[] getSeedBytes() {
        return getSeedState();
    }

    public byte[] getState() {
        return getSeedState();
    }

    /** Rebuilds a generator from its algorithm and a state that getSeedState returned. */
    public static JSAFE_SecureRandom fromSeedState(String algorithm, byte[] state) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            int n = digest.getDigestLength();
            String device = new String(state, n, state.length - n, StandardCharsets.UTF_8);
            return new JSAFE_SecureRandom(algorithm, device, new Chain(digest, Arrays.copyOf(state, n)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSAFE_SecureRandom createFromSeed(String algorithm, byte[] state) {
        return fromSeedState(algorithm, state);
    }

    public static JSAFE_SecureRandom restore(String algorithm, byte[] state) {
        return fromSeedState(algorithm, state);
    }

    public void generateRandomBytes(byte[] out, int offset, int length) {
        byte[] bytes = new byte[length];
        nextBytes(bytes);
        System.arraycopy(bytes, 0, out, offset, length);
        Arrays.fill(bytes, (byte) 0);
    }

    private static final class Chain extends SecureRandomSpi {

        private final MessageDigest digest;
        private byte[] state;

        Chain(MessageDigest digest, byte[] state) {
            this.digest = digest;
            this.state = state != null ? state : new byte[digest.getDigestLength()];
        }

        private byte[] next(byte[] input) {
            digest.update(state);
            digest.update(input);
            return digest.digest();
        }

        @Override
        protected synchronized void engineSetSeed(byte[] seed) {
            state = next(seed);
        }

        @Override
        protected synchronized void engineNextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i += state.length) {
                byte[] block = next(new byte[] {1});
                System.arraycopy(block, 0, bytes, i, Math.min(block.length, bytes.length - i));
                state = next(new byte[] {0});
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return SecureRandom.getSeed(numBytes);
        }
    }
}
