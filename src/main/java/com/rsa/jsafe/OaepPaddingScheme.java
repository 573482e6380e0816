/*
 * Pads and unpads an RSA block with OAEP. Padding builds DB = label hash, zeros, 0x01 and the
 * message, masks DB with MGF1 of a random seed, then masks the seed with MGF1 of the masked DB,
 * and writes 0x00, seed and DB. Unpadding removes the masks in the reverse order and checks the
 * leading byte, the label hash and the separator before it throws. The label is the only state,
 * and clone copies it.
 */
package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/** EME-OAEP padding (RFC 8017, 7.1) with SHA-1 and MGF1 over SHA-1, and a label that is empty by default. */
final class OaepPaddingScheme extends PaddingScheme {

    private static final int HASH_LENGTH = 20;

    private byte[] label = new byte[0];

    void setLabel(byte[] data, int offset, int length) {
        // A null array gives the empty label, whose SHA-1 becomes the first 20 bytes of DB.
        label = (data == null) ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length);
    }

    byte[] getLabel() {
        return label.clone();
    }

    String getDigestAlgorithm() {
        return "SHA1";
    }

    String getMaskGeneratingFunction() {
        return "MGF1";
    }

    String getMaskAlgorithm() {
        return "SHA1";
    }

    String getParameterSource() {
        return "SpecifiedParameters";
    }

    public String getName() {
        return "OAEP";
    }

    public boolean requiresRandom() {
        return true;
    }

    /**
     * For blockSize 128 this gives 128 - 40 - 2 = 86 bytes.
     */
    public int maxInputLength(int blockSize) {
        return blockSize - 2 * HASH_LENGTH - 2;
    }

    /**
     * For 86 bytes in a 128-byte block this gives 42, the same value pad returns.
     */
    public int paddedLength(int inputLength, int blockSize) {
        return blockSize - inputLength % blockSize;
    }

    public int pad(byte[] block, int offset, int length, int blockSize, Object context, SecureRandom random)
        throws JSAFE_PaddingException {
        if (length > maxInputLength(blockSize)) {
            throw new JSAFE_PaddingException("Message too long for OAEP padding");
        }
        // The block's leading zero byte and the seed take 21 bytes, so DB fills the rest: 107
        // bytes for blockSize 128.
        byte[] db = new byte[blockSize - HASH_LENGTH - 1];
        System.arraycopy(digest(label), 0, db, 0, HASH_LENGTH);
        // The 0x01 goes just before the message. Zeros fill the gap back to the hash: a message of
        // 86 bytes puts it at db[20], so there are no zeros.
        db[db.length - length - 1] = 1;
        System.arraycopy(block, offset, db, db.length - length, length);
        byte[] seed = new byte[HASH_LENGTH];
        random.nextBytes(seed);
        xor(db, mgf1(seed, db.length));
        // The seed is masked with the already masked DB, so unpad must unmask the seed first.
        xor(seed, mgf1(db, HASH_LENGTH));
        block[offset] = 0;
        System.arraycopy(seed, 0, block, offset + 1, HASH_LENGTH);
        System.arraycopy(db, 0, block, offset + 1 + HASH_LENGTH, db.length);
        Arrays.fill(db, (byte) 0);
        // The message is overwritten in place, so block must hold blockSize bytes from offset.
        return blockSize - length;
    }

    public int unpad(byte[] block, int offset, int length, Object context) throws JSAFE_PaddingException {
        if (length < 2 * HASH_LENGTH + 2) {
            throw new JSAFE_PaddingException("OAEP decoding error");
        }
        byte[] seed = Arrays.copyOfRange(block, offset + 1, offset + 1 + HASH_LENGTH);
        byte[] db = Arrays.copyOfRange(block, offset + 1 + HASH_LENGTH, offset + length);
        xor(seed, mgf1(db, HASH_LENGTH));
        xor(db, mgf1(seed, db.length));
        // The non-short-circuit | evaluates the leading-byte check and the hash check together,
        // and both feed a single exception.
        boolean bad = block[offset] != 0
            | !MessageDigest.isEqual(digest(label), Arrays.copyOf(db, HASH_LENGTH));
        int start = HASH_LENGTH;
        while (start < db.length && db[start] == 0) {
            start++;
        }
        bad |= start == db.length || db[start] != 1;
        if (bad) {
            Arrays.fill(db, (byte) 0);
            throw new JSAFE_PaddingException("OAEP decoding error");
        }
        int messageLength = db.length - start - 1;
        // The message is moved to index 0 of block, not to offset.
        System.arraycopy(db, start + 1, block, 0, messageLength);
        Arrays.fill(db, (byte) 0);
        return messageLength;
    }

    public Object clone() throws CloneNotSupportedException {
        OaepPaddingScheme copy = (OaepPaddingScheme) super.clone();
        // super.clone shares the array, so the copy gets its own label.
        copy.label = label.clone();
        return copy;
    }

    private static byte[] digest(byte[] data) {
        try {
            // Each call creates its own MessageDigest, so calls share no digest state.
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MGF1 over SHA-1 (RFC 8017, B.2.1). */
    private static byte[] mgf1(byte[] seed, int length) {
        byte[] mask = new byte[length];
        byte[] input = Arrays.copyOf(seed, seed.length + 4);
        // Each round adds 20 bytes, taken from SHA-1 of the seed followed by a big-endian 4-byte
        // counter. For 107 bytes, counters 0 to 5 run, and the last round supplies 7 bytes.
        for (int counter = 0, done = 0; done < length; counter++, done += HASH_LENGTH) {
            for (int i = 0; i < 4; i++) {
                input[seed.length + i] = (byte) (counter >>> (24 - 8 * i));
            }
            byte[] h = digest(input);
            System.arraycopy(h, 0, mask, done, Math.min(HASH_LENGTH, length - done));
        }
        return mask;
    }

    private static void xor(byte[] target, byte[] mask) {
        for (int i = 0; i < target.length; i++) {
            target[i] ^= mask[i];
        }
    }
}
