/*
 * Holds one RSA key's values as JCMPInt numbers and applies the raw RSA transform to blocks as
 * long as the modulus. init reads a public or private key's byte tokens into moduli (n and e) and,
 * for a private key, into crtValues and the optional blind and unblind pair, and sets blockLength
 * from n's bit length. encryptBlock and decryptBlock both route through transform, which refuses
 * any block not below n. Until init succeeds, moduli and crtValues are null and both block methods
 * return 0. clearSensitiveData, which init calls first, drops every held value, and
 * computeBlinding is a static helper that derives blinding values from a seeded generator.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The RSA primitive (RFC 8017, 5.1) as the engine of an asymmetric cipher: the public-key transform
 * with n and e, the private-key transform by the Chinese remainder theorem over the primes of a
 * JA_RSAPrivateKey, optionally blinded with the key's blinding values. The arithmetic runs through JCMPInt.
 */
class JA_RSA extends JSAFE_Object implements AsymmetricEngine, Cloneable, Serializable {

    /** id-RSAES-OAEP (1.2.840.113549.1.1.7) and id-pSpecified (1.2.840.113549.1.1.9). */
    private static final byte[] RSAES_OAEP = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 7};
    private static final byte[] P_SPECIFIED = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 9};

    /** The length of the modulus in bytes. */
    int blockLength;
    Class integerClass = JCMPInt.class;
    /** [0] the modulus n, [1] the public exponent e. */
    JCMPInteger[] moduli;
    SecureRandom random;
    String algorithm;
    byte[] seed;
    /** For a private key: n, the primes, their exponents and their coefficients, as JCMPInt.modExpCRT takes them. */
    private JCMPInteger[] crtValues;
    /**
     * The number of primes in the private key, taken from the first byte of tokens[3]; crtValues
     * holds 3 * primeCount entries.
     */
    private int primeCount;
    /**
     * When nonzero, init asks the private key for its data with blinding values; it takes effect
     * only on the next init.
     */
    private int blinding;
    /**
     * The multipliers applied to the input before, and to the result after, the CRT
     * exponentiation; both stay null for a public key or for private-key tokens that carry no
     * blinding values.
     */
    private JCMPInteger blind;
    private JCMPInteger unblind;

    JA_RSA() {
    }

    /** RSA takes no algorithm parameters. */
    void setParameters(int[] parameters) throws JSAFE_InvalidParameterException {
        // A null or empty array is accepted; any non-empty array is refused.
        if (parameters != null && parameters.length != 0) {
            throw new JSAFE_InvalidParameterException("RSA takes no parameters");
        }
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public void setParameters(byte[] parameters, int offset) throws JSAFE_UnimplementedException {
        throw new JSAFE_UnimplementedException("RSA takes no encoded parameters");
    }

    /** The AlgorithmIdentifier of RSAES-OAEP (RFC 8017, A.2.1) with SHA-1, MGF1 and the label. */
    public byte[] getEncodedParameters(PaddingScheme padding) throws JSAFE_UnimplementedException {
        if (!(padding instanceof OaepPaddingScheme)) {
            throw new JSAFE_UnimplementedException("No algorithm identifier for this padding");
        }
        byte[] label = ((OaepPaddingScheme) padding).getLabel();
        // An empty label leaves the source field out, so the result holds only the OAEP identifier
        // and an empty inner SEQUENCE; a non-empty label goes under context tag [2] (0xA2) as
        // pSpecified with the label as an OCTET STRING.
        byte[] source = label.length == 0 ? new byte[0]
            : DerCodec.encode(0xA2, DerCodec.encode(DerCodec.SEQUENCE, P_SPECIFIED, DerCodec.encode(DerCodec.OCTET_STRING, label)));
        return DerCodec.encode(DerCodec.SEQUENCE, RSAES_OAEP, DerCodec.encode(DerCodec.SEQUENCE, source));
    }

    public int getMaxInputLength(PaddingScheme padding) {
        // The padding decides how much of a modulus-length block is left for data.
        return padding.maxInputLength(blockLength);
    }

    public int[] getAlgorithmParameters() {
        return new int[0];
    }

    public void setBlinding(int blinding) {
        this.blinding = blinding;
    }

    public int getBlinding() {
        return blinding;
    }

    public String init(JSAFE_Key key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions) {
        // Clearing first means values from an earlier key never linger: after a public-key init
        // crtValues is null, so decryptBlock returns 0.
        clearSensitiveData();
        // A null generator keeps the one given to an earlier init.
        if (random != null) {
            this.random = random;
        }
        byte[][] tokens;
        if (key instanceof JA_RSAPublicKey) {
            try {
                tokens = ((JA_RSAPublicKey) key).getKeyData(JA_RSAPublicKey.FORMAT);
            } catch (JSAFE_UnimplementedException e) {
                // Errors come back as a message string; null means success.
                return e.getMessage();
            }
        } else if (key instanceof JA_RSAPrivateKey) {
            JA_RSAPrivateKey privateKey = (JA_RSAPrivateKey) key;
            // The layout read below is n, e, one further token, a token whose first byte is the
            // prime count, then the CRT values, and with blinding on the blind and unblind values
            // at the end.
            tokens = blinding != 0 ? privateKey.getKeyDataWithBlinding() : privateKey.getMultiPrimeKeyData(false);
            // Fewer than four tokens means there is no prime-count token to read.
            if (tokens.length < 4) {
                return "The RSA private key holds no CRT values";
            }
            primeCount = tokens[3][0];
            crtValues = new JCMPInteger[3 * primeCount];
            // Slot 0 is left for n, filled once moduli is built; for two primes crtValues has 6
            // slots and tokens[4] to tokens[8] fill slots 1 to 5.
            for (int i = 1; i < crtValues.length; i++) {
                crtValues[i] = value(tokens[i + 3]);
            }
            // Blinding values are taken only when exactly two tokens follow the CRT values: for
            // two primes a length of 11 puts blind at tokens[9] and unblind at tokens[10].
            if (tokens.length == 3 * primeCount + 5) {
                blind = value(tokens[3 * primeCount + 3]);
                unblind = value(tokens[3 * primeCount + 4]);
            }
        } else {
            return "Not an RSA key";
        }
        moduli = new JCMPInteger[] {value(tokens[0]), value(tokens[1])};
        if (crtValues != null) {
            // crtValues[0] is the same object as moduli[0], so clearing crtValues also clears n's
            // value.
            crtValues[0] = moduli[0];
        }
        // The bit length rounded up to whole bytes: a 2047-bit modulus gives (2047 + 7) / 8 = 256.
        blockLength = (((JCMPInt) moduli[0]).getBitLength() + 7) / 8;
        // The token arrays are overwritten once their values have been read.
        for (byte[] token : tokens) {
            overwrite(token);
        }
        return null;
    }

    public String initForDecryption(JSAFE_Key key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions) {
        return init(key, padding, random, sessions);
    }

    public int blockSize() {
        return blockLength;
    }

    public int outputSize() {
        return blockLength;
    }

    public int publicBlockSize() {
        return blockLength;
    }

    public int publicOutputSize() {
        return blockLength;
    }

    /** Whether the block is a value below the modulus. */
    public boolean checkBlock(byte[] block, int offset) {
        // Reads blockLength bytes at offset and clears the temporary after the comparison.
        JCMPInt x = new JCMPInt();
        x.setValue(block, offset, blockLength);
        boolean below = x.compareTo(moduli[0]) < 0;
        x.clearSensitiveData();
        return below;
    }

    public void startBlock() {
    }

    public void flushBlock() {
    }

    public int encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
        // Before any init, moduli is null and 0 bytes are written.
        return moduli == null ? 0 : transform(input, inputOffset, output, outputOffset, false);
    }

    public int decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
        // Needs a private key: after a public-key init crtValues is null and 0 is returned.
        return crtValues == null ? 0 : transform(input, inputOffset, output, outputOffset, true);
    }

    /**
     * x^e mod n of the block x, or with the private key x^d mod n by the CRT, blinded when the
     * key's blinding values are held; returns the bytes written, 0 when x is not below n.
     */
    private int transform(byte[] input, int inputOffset, byte[] output, int outputOffset, boolean privateKey) {
        JCMPInt x = new JCMPInt();
        JCMPInt y = new JCMPInt();
        JCMPInt t = new JCMPInt();
        try {
            x.setValue(input, inputOffset, blockLength);
            // Input at or above n is refused with 0 rather than reduced.
            if (x.compareTo(moduli[0]) >= 0) {
                return 0;
            }
            if (!privateKey) {
                // The public path uses e and n alone, with no blinding.
                x.modExp(moduli[1], moduli[0], y);
                return write(y, blockLength, output, outputOffset);
            }
            // Multiplying by blind before and by unblind after gives the plain x^d mod n only when
            // the pair matches as computeBlinding makes it, r^e and r^-1 mod n: (x r^e)^d r^-1 =
            // x^d.
            if (blind != null) {
                x.modMultiply(blind, moduli[0], t);
                // modMultiply writes into t, so the product is copied back into x and t is free
                // for the unblinding step.
                x.setValue(t);
            }
            x.modExpCRT(primeCount, crtValues, y);
            if (unblind != null) {
                y.modMultiply(unblind, moduli[0], t);
                y.setValue(t);
            }
            return write(y, blockLength, output, outputOffset);
        } catch (JSAFE_InputException e) {
            return 0;
        } finally {
            // Runs on every return path, the early 0 included, so no temporary keeps its value.
            x.clearSensitiveData();
            y.clearSensitiveData();
            t.clearSensitiveData();
        }
    }

    /** The public-key transform of one block of blockLength bytes. */
    public int recoverBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
        // The same as encryptBlock: the public-key transform, returning 0 before init or for a
        // block not below n.
        return encryptBlock(input, inputOffset, output, outputOffset);
    }

    /** The private-key transform of a padded block, which must be blockLength bytes long. */
    public int recoverAndCheck(byte[] input, int inputOffset, int inputLength, HashAlgorithm hash,
                               PaddingScheme padding, byte[] output, int outputOffset) {
        // The hash and padding are not consulted here; any length other than blockLength gives 0.
        if (inputLength != blockLength) {
            return 0;
        }
        return decryptBlock(input, inputOffset, output, outputOffset);
    }

    public boolean supportsWrap(boolean withAlgorithmId) {
        return false;
    }

    public byte[] wrapKey(JSAFE_SecretKey key, boolean withAlgorithmId, PaddingScheme padding)
        throws JSAFE_InvalidUseException {
        // RSA supports no key wrapping here; a caller encrypts the key bytes instead.
        throw new JSAFE_InvalidUseException("RSA wraps keys by encrypting them");
    }

    public JSAFE_SecretKey unwrapKey(byte[] wrapped, int offset, int length, boolean withAlgorithmId,
                                     PaddingScheme padding, String device) throws JSAFE_InvalidUseException {
        throw new JSAFE_InvalidUseException("RSA unwraps keys by decrypting them");
    }

    /** The values are serializable as they are. */
    void prepareSerialization() {
    }

    void finishSerialization() {
    }

    /**
     * Every number is rebuilt as a new JCMPInt, so the copy and the original clear their values
     * independently; the random generator is shared, while algorithm and seed are not set on the
     * copy.
     */
    void copyTo(JA_RSA copy) {
        copy.blockLength = blockLength;
        copy.integerClass = integerClass;
        copy.random = random;
        copy.primeCount = primeCount;
        copy.blinding = blinding;
        copy.moduli = copy(moduli);
        copy.crtValues = copy(crtValues);
        copy.blind = blind == null ? null : copy(new JCMPInteger[] {blind})[0];
        copy.unblind = unblind == null ? null : copy(new JCMPInteger[] {unblind})[0];
    }

    /**
     * Builds a fresh JA_RSA rather than calling super.clone, so all state comes through copyTo.
     */
    public Object clone() throws CloneNotSupportedException {
        JA_RSA copy = new JA_RSA();
        copyTo(copy);
        return copy;
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        // Walks crtValues and the blind and unblind pair, skipping nulls; moduli is dropped
        // without its entries being cleared here.
        for (JCMPInteger[] values : new JCMPInteger[][] {crtValues, {blind, unblind}}) {
            for (int i = 0; values != null && i < values.length; i++) {
                if (values[i] != null) {
                    values[i].clearSensitiveData();
                }
            }
        }
        crtValues = null;
        blind = null;
        unblind = null;
        moduli = null;
        // With blockLength at 0, the size methods report 0 until the next init.
        blockLength = 0;
    }

    /**
     * Computes blinding values for the modulus and public exponent: a random r below n from a
     * generator seeded with seed[offset..offset+length), then r^e mod n into blindOut and
     * r^-1 mod n into inverseOut, each as long as n. False when r has no inverse.
     */
    static boolean computeBlinding(byte[] n, byte[] p, byte[] q, byte[] e, byte[] seed, int offset, int length,
                     byte[] blindOut, byte[] inverseOut) {
        JCMPInt modulus = value(n);
        JCMPInt r = new JCMPInt();
        JCMPInt blindValue = new JCMPInt();
        JCMPInt inverse = new JCMPInt();
        byte[] bytes = new byte[n.length];
        try {
            // The generator is seeded before its first nextBytes call; with the JDK's SHA1PRNG
            // this makes r follow from the seed bytes.
            SecureRandom generator = SecureRandom.getInstance("SHA1PRNG");
            byte[] seedBytes = new byte[length];
            System.arraycopy(seed, offset, seedBytes, 0, length);
            generator.setSeed(seedBytes);
            generator.nextBytes(bytes);
            // n.length random bytes reduced mod n give r in the range 0 to n - 1.
            value(bytes).modReduce(modulus, r);
            // An r of 0 or 1 is refused, as is one with no inverse mod n; false leaves both output
            // arrays unwritten.
            if (r.compareTo(value(new byte[] {1})) <= 0 || !r.modInvert(modulus, inverse)) {
                return false;
            }
            r.modExp(value(e), modulus, blindValue);
            // Each result is written at the full length of its output array, for example 256 bytes
            // for a 2048-bit n.
            write(blindValue, blindOut.length, blindOut, 0);
            write(inverse, inverseOut.length, inverseOut, 0);
            return true;
        } catch (NoSuchAlgorithmException | JSAFE_InputException ex) {
            return false;
        } finally {
            // Wipes the random bytes and the r, blind and inverse temporaries on every path.
            wipe(bytes, r, blindValue, inverse);
        }
    }

    private static void wipe(byte[] bytes, JCMPInt... values) {
        JSAFE_Obfuscator.wipe(bytes);
        for (JCMPInt v : values) {
            v.clearSensitiveData();
        }
    }

    /**
     * Reads the whole array into a new JCMPInt.
     */
    private static JCMPInt value(byte[] bytes) {
        JCMPInt v = new JCMPInt();
        v.setValue(bytes, 0, bytes.length);
        return v;
    }

    private static JCMPInteger[] copy(JCMPInteger[] values) {
        // A null array stays null, as crtValues is for a public key.
        if (values == null) {
            return null;
        }
        JCMPInteger[] copy = new JCMPInteger[values.length];
        for (int i = 0; i < values.length; i++) {
            JCMPInt v = new JCMPInt();
            v.setValue(values[i]);
            copy[i] = v;
        }
        return copy;
    }

    /** Writes the value as length big-endian bytes at offset; returns length. */
    private static int write(JCMPInt v, int length, byte[] output, int offset) throws JSAFE_InputException {
        byte[] bytes = v.toFixedLenOctetString(length);
        System.arraycopy(bytes, 0, output, offset, length);
        // The temporary byte array is wiped once its bytes are copied out.
        JSAFE_Obfuscator.wipe(bytes);
        return length;
    }
}
