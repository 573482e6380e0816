/*
 * Holds a DSA private key: three domain parameters stored as unsigned big-endian byte arrays, plus
 * a private value that stays masked in memory between uses. Key material comes in through
 * setKeyData, setPrivateKeyData or the package-level setParameters and setPrivateValueBytes. These
 * strip leading zero bytes, check bit lengths and numeric ranges, and then mask the value. Key
 * material goes out through getKeyData, which unmasks the value only long enough to copy or encode
 * it. The clear methods overwrite arrays before dropping them, and serialization, cloning and
 * comparison each unmask the value or rebuild its masker around their work; format names and error
 * texts come from decryptString, which caches each result on first use.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable private key whose value array is guarded by a transient masker, so any code path
 * that reads maskedValue has to pair unmask with mask.
 */
public class JA_DSAPrivateKey extends JSAFE_PrivateKey implements JSAFE_Key, Cloneable, Serializable {
    /**
     * Modulus with leading zero bytes removed; setParameters only keeps it once its bit length is
     * between 512 and 4096.
     */
    private byte[] prime;
    /**
     * Divisor parameter with leading zero bytes removed; setParameters requires it to be exactly
     * 160 bits.
     */
    private byte[] subprime;
    /**
     * Generator-style parameter with leading zero bytes removed; setParameters rejects it unless
     * it is numerically below prime.
     */
    private byte[] base;
    /**
     * Exact bit length of prime, derived in setParameters; clearKeyParts resets it to zero.
     */
    private   int pBits;
    private   int qBits;
    /**
     * Private value with leading zero bytes removed; outside short unmask/mask windows it holds
     * masked bytes, so its contents must not be read or encoded directly.
     */
    private byte[]    maskedValue;
    /**
     * Transient, so it is not written by serialization; readObject recreates it through
     * rebuildMask, and clearMaskedValue sets it back to null together with maskedValue.
     */
    private transient KeyMasker masker;

    public JA_DSAPrivateKey() {
    }

    public String getAlgorithm() {
        return decryptString(32388, -31024);
    }

    /**
     * The same four formats setKeyData accepts: the first takes the four-component array, the
     * second a lone private value, and the last two a single encoded block.
     */
    public String[] getSupportedSetFormats() {
        return new String[] { decryptString(32404, 21925), decryptString(32414, -29830), decryptString(32389, 15508), decryptString(32407, -9479) };
    }

    /**
     * Returns nothing until a private value exists; with all three domain parameters set it
     * mirrors the set formats, otherwise it returns a three-entry list that keeps the
     * private-value format.
     */
    public String[] getSupportedGetFormats() {
        if (maskedValue == null) {
            return new String[0];
        } else if (prime != null && subprime != null && this.base != null) {
            return new String[] { decryptString(32404, 21925), decryptString(32414, -29830), decryptString(32389, 15508), decryptString(32407, -9479) };
        } else {
            return new String[] { decryptString(32414, -29830), decryptString(32411, 31897), decryptString(32402, -21117) };
        }
    }

    public void setKeyData(String format, byte[][] keyData) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        if (format.compareTo(decryptString(32389, 15508)) == 0 || format.compareTo(decryptString(32407, -9479)) == 0) {
            // The old private value is wiped before the length check, so even a rejected call
            // discards it.
            clearMaskedValue();
            if (keyData.length != 1) {
                throw new JSAFE_InvalidKeyException(decryptString(32408, 25820));
            }

            // DSAPrivateKeyEncoding.decode writes the parsed key back into this object, reading
            // only the first element from offset 0.
            DSAPrivateKeyEncoding.decode(this, keyData[0], 0);
        } else if (format.compareTo(decryptString(32404, 21925)) == 0) {
            this.setKeyData(keyData);
        } else if (format.compareTo(decryptString(32414, -29830)) == 0) {
            this.setPrivateValueData(keyData);
        } else {
            throw new JSAFE_UnimplementedException(decryptString(32405, 3571));
        }
    }

    /**
     * Expects exactly {prime, subprime, base, value} in that order; the previous value and
     * parameters are wiped before the input is validated.
     */
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        clearMaskedValue();
        clearKeyParts();
        if (keyData == null || keyData.length != 4) {
            throw new JSAFE_InvalidKeyException(decryptString(32385, 30982));
        }

        try {
            // Passing -1 as maxBits lifts the caller's upper limit. The parameters are set first
            // so that setPrivateValueBytes can range-check the value against subprime.
            this.setParameters(-1, keyData[0], 0, keyData[0].length, keyData[1], 0, keyData[1].length, keyData[2], 0, keyData[2].length);
            this.setPrivateValueBytes(keyData[3], 0, keyData[3].length);
        } catch (NullPointerException e) {
            throw new JSAFE_InvalidKeyException(decryptString(32390, 18053));
        }
    }

    /**
     * Accepts exactly one non-null array; the domain parameters are left as they are, so the value
     * is range-checked only if they are already set.
     */
    private void setPrivateValueData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        this.clearMaskedValue();
        if (keyData != null && keyData.length == 1) {
            if (keyData[0] == null) {
                throw new JSAFE_InvalidKeyException(decryptString(32384, -31583));
            } else {
                this.setPrivateValueBytes(keyData[0], 0, keyData[0].length);
            }
        } else {
            throw new JSAFE_InvalidKeyException(decryptString(32384, -31583));
        }
    }

    /**
     * Decodes an encoded private key that starts at offset inside a larger buffer, after wiping
     * any previous value.
     */
    public void setPrivateKeyData(byte[] encoded, int offset) throws JSAFE_InvalidKeyException {
        this.clearMaskedValue();
        DSAPrivateKeyEncoding.decode(this, encoded, offset);
    }

    /**
     * Copies p, q and g out of their slices and strips leading zeros from each. It then requires p
     * to be at most maxBits (unless maxBits is -1) and within 512 to 4096 bits, q to be 160 bits,
     * and g to be below p. Each check runs right after its own copy, so on an exception the fields
     * already copied stay set.
     */
    void setParameters(int maxBits, byte[] pBytes, int pOffset, int pLength, byte[] qBytes, int qOffset, int qLength, byte[] gBytes, int gOffset, int gLength) throws JSAFE_InvalidKeyException {
        String[] flags = JSAFE_Object.getFlowFlags();
        this.clearKeyParts();

        // Skips leading zero bytes; for example, a 66-byte slice starting 0x00 0x00 0xB3 becomes
        // offset + 2 with 64 bytes.
        while (pBytes[pOffset] == 0) {
            ++pOffset;
            --pLength;
            if (flags != null) {
                break;
            }
        }

        this.prime = new byte[pLength];
        System.arraycopy(pBytes, pOffset, this.prime, 0, pLength);

        // Bit length: byte count times eight, less the leading zero bits of the top byte.
        this.pBits = this.prime.length * 8;
        // The & 255 reads the byte as unsigned. For example, 64 bytes with top byte 0x1F give 512
        // - 3 = 509 bits, which the range check below rejects.
        int topByte = this.prime[0] & 255;
        while ((topByte & 128) == 0) {
            --this.pBits;
            topByte <<= 1;
            if (flags != null) {
                break;
            }
        }

        // If p exceeds the caller's maxBits, the check fails here and the final else reports it;
        // the 512 to 4096 check applies in either case.
        if (maxBits == -1 || this.pBits <= maxBits) {
            if (this.pBits < 512 || this.pBits > 4096) {
                throw new JSAFE_InvalidKeyException(decryptString(32403, 7688));
            }

            while (qBytes[qOffset] == 0) {
                ++qOffset;
                --qLength;
                if (flags != null) {
                    break;
                }
            }

            this.subprime = new byte[qLength];
            System.arraycopy(qBytes, qOffset, this.subprime, 0, qLength);

            this.qBits = this.subprime.length * 8;
            topByte = this.subprime[0] & 255;
            while ((topByte & 128) == 0) {
                --this.qBits;
                topByte <<= 1;
                if (flags != null) {
                    break;
                }
            }

            // Both bounds are 160, so q must be exactly 160 bits. For example, 20 bytes with the
            // top bit set pass, while 21 bytes with top byte 0x01 give 161 bits and fail.
            if (this.qBits >= 160 && this.qBits <= 160) {
                while (gBytes[gOffset] == 0) {
                    ++gOffset;
                    --gLength;
                    if (flags != null) {
                        break;
                    }
                }

                this.base = new byte[gLength];
                System.arraycopy(gBytes, gOffset, this.base, 0, gLength);
                // The base must be smaller than the prime.
                if (this.base.length > this.prime.length) {
                    throw new JSAFE_InvalidKeyException(decryptString(32415, 26897));
                } else {
                    // For equal lengths the arrays are compared as unsigned big-endian numbers,
                    // and the first smaller byte of g proves g < p. For example, with p
                    // {0x05,0x10} and g {0x05,0x20}, index 0 ties and index 1 has 0x20 > 0x10, so
                    // it throws.
                    if (this.base.length == this.prime.length) {
                        int index = 0;
                        while (index < this.base.length) {
                            if ((this.base[index] & 255) < (this.prime[index] & 255)) {
                                break;
                            }

                            if ((this.base[index] & 255) > (this.prime[index] & 255)) {
                                throw new JSAFE_InvalidKeyException(decryptString(32401, -21578));
                            }

                            ++index;
                            if (flags != null) {
                                break;
                            }
                        }

                        // Running off the end means every byte tied, so g equals p, and that is
                        // rejected too.
                        if (index >= this.base.length) {
                            throw new JSAFE_InvalidKeyException(decryptString(32401, -21578));
                        }
                    }

                }
            } else {
                throw new JSAFE_InvalidKeyException(decryptString(32406, 2711));
            }
        } else {
            throw new JSAFE_InvalidKeyException(decryptString(32391, -3035));
        }
    }

    /**
     * Copies the value from a slice and strips its leading zeros. It range-checks the value
     * against subprime only when all three domain parameters are present, then binds a new masker
     * to the array and masks it in place.
     */
    void setPrivateValueBytes(byte[] value, int offset, int length) throws JSAFE_InvalidKeyException {
        String[] flags = JSAFE_Object.getFlowFlags();
        this.clearMaskedValue();

        while (value[offset] == 0) {
            ++offset;
            --length;
            if (flags != null) {
                break;
            }
        }

        this.maskedValue = new byte[length];
        System.arraycopy(value, offset, this.maskedValue, 0, length);
        // With domain parameters present, the private value must be smaller than the subprime.
        if (this.prime != null && this.subprime != null && this.base != null) {
            // Both arrays have no leading zeros, so comparing their lengths is enough to show the
            // value is larger.
            if (this.maskedValue.length > this.subprime.length) {
                throw new JSAFE_InvalidKeyException(decryptString(32412, 10772));
            }

            // Uses the same unsigned byte-by-byte comparison as for g against p; a value equal to
            // subprime is rejected.
            if (this.maskedValue.length == this.subprime.length) {
                int index = 0;
                while (index < this.maskedValue.length) {
                    if ((this.maskedValue[index] & 255) < (this.subprime[index] & 255)) {
                        break;
                    }

                    if ((this.maskedValue[index] & 255) > (this.subprime[index] & 255)) {
                        throw new JSAFE_InvalidKeyException(decryptString(32386, 22669));
                    }

                    ++index;
                    if (flags != null) {
                        break;
                    }
                }

                if (index >= this.maskedValue.length) {
                    throw new JSAFE_InvalidKeyException(decryptString(32386, 22669));
                }
            }
        }

        // Masking happens only after the checks, because the comparisons above need the plain
        // bytes.
        this.masker = JSAFE_Obfuscator.createMasker(this.maskedValue);
        this.masker.mask();
    }

    /**
     * Matches the upper bound on prime's bit length that setParameters enforces.
     */
    public int getMaximumKeyLength() {
        return 4096;
    }

    /**
     * Matches the lower bound on prime's bit length that setParameters enforces.
     */
    public int getMinimumKeyLength() {
        return 512;
    }

    /**
     * The two encoded formats differ only in the selector handed to DSAPrivateKeyEncoding.encode:
     * null or the string from decryptString(32400, 216).
     */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (format.compareTo(decryptString(32389, 15508)) == 0) {
            return this.getEncodedKeyData(null);
        } else if (format.compareTo(decryptString(32407, -9479)) == 0) {
            return this.getEncodedKeyData(decryptString(32400, 216));
        } else if (format.compareTo(decryptString(32414, -29830)) == 0) {
            return this.getPrivateKeyCopy();
        } else if (format.compareTo(decryptString(32404, 21925)) == 0) {
            return this.getKeyData();
        } else {
            throw new JSAFE_UnimplementedException(decryptString(32387, 29137));
        }
    }

    /**
     * Returns fresh copies in the order prime, subprime, base, value, or an empty array unless all
     * four are set.
     */
    public byte[][] getKeyData() {
        byte[] primeCopy;
        byte[] subprimeCopy;
        byte[] baseCopy;
        byte[] valueCopy;
        if (this.prime != null && this.subprime != null && this.base != null && this.maskedValue != null) {
            primeCopy = new byte[this.prime.length];
            System.arraycopy(this.prime, 0, primeCopy, 0, this.prime.length);
            subprimeCopy = new byte[this.subprime.length];
            System.arraycopy(this.subprime, 0, subprimeCopy, 0, this.subprime.length);
            baseCopy = new byte[this.base.length];
            System.arraycopy(this.base, 0, baseCopy, 0, this.base.length);
            valueCopy = new byte[this.maskedValue.length];
            // The value is unmasked only for the copy, so the caller gets plain bytes while the
            // field goes back to masked.
            this.masker.unmask();
            System.arraycopy(this.maskedValue, 0, valueCopy, 0, this.maskedValue.length);
            this.masker.mask();
            return new byte[][]{primeCopy, subprimeCopy, baseCopy, valueCopy};
        } else {
            return new byte[0][];
        }
    }

    /**
     * Returns a one-element array holding a plain copy of the value, or an empty array when no
     * value is set.
     */
    private byte[][] getPrivateKeyCopy() {
        if (this.maskedValue == null) {
            return new byte[0][];
        } else {
            byte[] valueCopy = new byte[this.maskedValue.length];
            this.masker.unmask();
            System.arraycopy(this.maskedValue, 0, valueCopy, 0, this.maskedValue.length);
            this.masker.mask();
            return new byte[][]{valueCopy};
        }
    }

    /**
     * Unmasks the value for encoding; prime, subprime and base are passed as stored, and they may
     * be null when only the value was set.
     */
    private byte[][] getEncodedKeyData(String selector) {
        if (this.maskedValue == null) {
            return new byte[0][];
        } else {
            this.masker.unmask();

            byte[][] result;
            try {
                byte[] encoded = DSAPrivateKeyEncoding.encode(selector, this.prime, this.subprime, this.base, this.maskedValue);
                result = new byte[][]{encoded};
            } catch (JSAFE_Exception e) {
                // An encoding failure produces an empty result instead of propagating.
                result = new byte[0][];
            } finally {
                // Runs in finally, so the value is masked again whether or not encoding succeeds.
                this.masker.mask();
            }

            return result;
        }
    }

    /**
     * The masker is not serialized, so the value is unmasked for the default write and masked
     * again afterwards.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        this.unmaskKey();
        stream.defaultWriteObject();
        this.remaskKey();
    }

    /**
     * Any failure while reading is reported as a bare IOException. After a successful read,
     * rebuildMask masks the value that was just read in plain form.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        try {
            stream.defaultReadObject();
        } catch (Exception e) {
            throw new IOException();
        }

        this.rebuildMask();
    }

    /**
     * Does nothing when no value has been set, because the masker is then null.
     */
    protected void unmaskKey() {
        if (this.masker != null) {
            this.masker.unmask();
        }

    }

    protected void remaskKey() {
        if (this.masker != null) {
            this.masker.mask();
        }

    }

    /**
     * Creates a new masker over the current array and masks it; readObject relies on this because
     * the transient masker comes back null.
     */
    protected void rebuildMask() {
        if (this.maskedValue != null) {
            this.masker = JSAFE_Obfuscator.createMasker(this.maskedValue);
            this.masker.mask();
        }

    }

    /**
     * Requires this exact class; dataEquals itself accepts any JSAFE_PrivateKey.
     */
    public boolean equals(Object other) {
        return other instanceof JA_DSAPrivateKey && this.dataEquals(other);
    }

    /**
     * Compares against another key by pulling that key's data through its public getters. Any
     * exception, including a failed cast, counts as unequal. Sensitive copies taken from the other
     * key are overwritten in finally.
     */
    public boolean dataEquals(Object other) {
        String[] flags = JSAFE_Object.getFlowFlags();
        byte[][] keyData = null;

        try {
            JSAFE_PrivateKey key = (JSAFE_PrivateKey) other;
            // With no value here, the other key counts as equal only when its algorithm matches a
            // fixed name and it does not list one particular get format.
            if (this.maskedValue == null) {
                if (key.getAlgorithm().compareTo(decryptString(32409, 17146)) != 0) {
                    return false;
                }

                String[] formats = key.getSupportedGetFormats();
                int index = 0;
                while (index < formats.length) {
                    if (formats[index].equals(decryptString(32413, -5150))) {
                        return false;
                    }

                    ++index;
                    if (flags != null) {
                        break;
                    }
                }

                return true;
            }

            // With full parameters here, the four-component array is fetched; otherwise the other
            // key must advertise a given format before its lone private value is fetched.
            if (this.prime != null && this.subprime != null && this.base != null) {
                keyData = key.getKeyData(decryptString(32404, 21925));
            } else {
                String[] formats = key.getSupportedGetFormats();
                int index = 0;
                while (index < formats.length && formats[index].compareTo(decryptString(32410, -21278)) != 0) {
                    ++index;
                    if (flags != null) {
                        break;
                    }
                }

                if (index == formats.length) {
                    return false;
                }

                keyData = key.getKeyData(decryptString(32414, -29830));
                if (flags != null) {
                    keyData = key.getKeyData(decryptString(32404, 21925));
                }
            }

            // An array with more than one element is treated as four components with the value at
            // index 3; a single element is the value at index 0.
            int valueIndex = 0;
            if (keyData.length > 1) {
                if (!valuesEqual(this.prime, null, keyData[0], null)) {
                    return false;
                }

                if (!valuesEqual(this.subprime, null, keyData[1], null)) {
                    return false;
                }

                if (!valuesEqual(this.base, null, keyData[2], null)) {
                    return false;
                }

                valueIndex = 3;
            }

            // Only the stored value is passed along with its masker, since the domain parameters
            // are held unmasked.
            return valuesEqual(this.maskedValue, this.masker, keyData[valueIndex], null);
        } catch (Exception e) {
            return false;
        } finally {
            // Wipe the private value copy obtained from the other key.
            if (keyData != null) {
                // Only the private value copy is overwritten; the other key's parameters are not
                // sensitive and are left as they are.
                if (keyData.length == 1) {
                    overwrite(keyData[0]);
                    if (flags != null) {
                        overwrite(keyData[3]);
                    }
                } else if (keyData.length > 3) {
                    overwrite(keyData[3]);
                }
            }

        }
    }

    /**
     * Builds a fresh instance and fills it through copyInto instead of using Object.clone, so no
     * array is shared between the two keys.
     */
    public Object clone() throws CloneNotSupportedException {
        JA_DSAPrivateKey key = new JA_DSAPrivateKey();
        this.copyInto(key);
        return key;
    }

    protected void copyInto(JA_DSAPrivateKey target) throws CloneNotSupportedException {
        if (this.prime != null) {
            target.prime = (byte[]) this.prime.clone();
        }

        if (this.subprime != null) {
            target.subprime = (byte[]) this.subprime.clone();
        }

        if (this.base != null) {
            target.base = (byte[]) this.base.clone();
        }

        if (this.maskedValue != null) {
            // The value is copied with the source's masker, and a masker is attached to the copy
            // with attachMasker, not with createMasker followed by mask.
            target.maskedValue = JSAFE_Obfuscator.copyArray(this.maskedValue, this.masker);
            target.masker = JSAFE_Obfuscator.attachMasker(target.maskedValue);
        }

        target.pBits = this.pBits;
        target.qBits = this.qBits;
        // Copies the state held by the superclass, which this class does not touch directly.
        target.copyBaseState(this);
    }

    /**
     * clearArray receives the current masker; nulling both fields afterwards makes every getter
     * report that no value is set.
     */
    private void clearMaskedValue() {
        if (this.maskedValue != null) {
            JSAFE_Obfuscator.clearArray(this.maskedValue, this.masker);
            this.maskedValue = null;
            this.masker = null;
        }

    }

    /**
     * Overwrites each parameter before dropping the reference and resets the bit counts; overwrite
     * receives null when a parameter was never set.
     */
    private void clearKeyParts() {
        overwrite(this.prime);
        overwrite(this.base);
        overwrite(this.subprime);
        this.prime = null;
        this.subprime = null;
        this.base = null;
        this.pBits = 0;
        this.qBits = 0;
    }

    /**
     * Wipes the superclass state, then the private value, then the domain parameters.
     */
    public void clearSensitiveData() {
        super.clearSensitiveData();
        this.clearMaskedValue();
        this.clearKeyParts();
    }

    /**
     * super.finalize runs even if clearing throws.
     */
    protected void finalize() {
        try {
            this.clearSensitiveData();
        } finally {
            super.finalize();
        }

    }

    /**
     * Source table of 24 entries built once in the static block and indexed by decryptString.
     */
    private static final String[] obfuscatedStrings;
    /**
     * Lazily filled cache, parallel to the source table, holding results already produced by
     * decryptString.
     */
    private static final String[] decodedStrings;
    static {
        // Reads both packed blocks into buildStrings in order; stringCounter keeps running across
        // blocks, so the second block's entries follow the first block's.
        String[] buildStrings = new String[24];
        int stringCounter = 0;

        // Two packed blocks, each with its own key; chunks after the first are prefixed by their length.
        String[] blobs = { "", "" };
        int[] keys = { 28, 36 };
        for (int block = 0; block < blobs.length; block++) {
            String blob = blobs[block];
            int blobLength = blob.length();

            // Starting at -1 lets the increment at the top of the loop skip each length character.
            // The first chunk is read from [0, 26), offset moves to 26 where the next length sits,
            // and the next pass reads from 27.
            int offset = -1;
            int bytesToRead = 26;
            while (blobLength > 0) {
                offset++;
                String chunk = blob.substring(offset, offset + bytesToRead);
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                do {
                    int salt;
                    // The salt repeats every 7 characters, and cases 0 and 6 share 41. For
                    // example, block 0 at index 1 XORs with 28 ^ 115 = 111.
                    switch (index % 7) {
                        case 0: salt =  41; break; case 1: salt = 115; break;
                        case 2: salt =  78; break; case 3: salt = 105; break;
                        case 4: salt =   9; break; case 5: salt =  29; break;
                        default: salt = 41; break;
                    }
                    chars[index] = (char) (chars[index] ^ (keys[block] ^ salt));
                    index++;
                } while (index < length);
                String decoded = new String(chars).intern();
                buildStrings[stringCounter++] = decoded;
                offset += bytesToRead;
                if (offset >= blobLength) {
                    break; // stop when we read all strings
                }
                bytesToRead = blob.charAt(offset); // read next chunk size
            }
        }
        obfuscatedStrings = buildStrings;
        // Starts empty; decryptString stores each result here on first request.
        decodedStrings = new String[24];
    }

    /**
     * Maps key to a table slot, returns the cached string if there is one, and otherwise derives
     * two rolling byte keys from seed and the entry's first character, then decodes and caches the
     * entry.
     */
    private static String decryptString(int key, int seed) {
        // Maps key to a slot; for example, 32388 (0x7E84) ^ 0x7E96 = 0x12, which is slot 18. Every
        // key used in this class lands in slots 0 through 23.
        int mask = (key ^ 0x7E96) & 0xFFFF;
        if (decodedStrings[mask] != null) {
            return decodedStrings[mask];
        }
        if (obfuscatedStrings[mask] == null) return "";
        char[] chars = obfuscatedStrings[mask].toCharArray();
        int base;
        // The first character's low byte picks a base value from the table; only 255 reaches the
        // default case.
        switch (chars[0]&0xFF) {
            case  0: base = 158; break; case  1: base =  21; break;
            case  2: base =  71; break; case  3: base =  87; break;
            case  4: base =  43; break; case  5: base = 218; break;
            case  6: base =  93; break; case  7: base = 182; break;
            case  8: base = 129; break; case  9: base = 127; break;
            case 10: base = 156; break; case 11: base = 111; break;
            case 12: base =  35; break; case 13: base = 235; break;
            case 14: base = 149; break; case 15: base =  33; break;
            case 16: base = 189; break; case 17: base = 217; break;
            case 18: base =  46; break; case 19: base = 102; break;
            case 20: base = 174; break; case 21: base =  73; break;
            case 22: base = 180; break; case 23: base = 155; break;
            case 24: base =  50; break; case 25: base =  30; break;
            case 26: base =  91; break; case 27: base =  66; break;
            case 28: base =  32; break; case 29: base =  86; break;
            case 30: base =  11; break; case 31: base = 178; break;
            case 32: base =  24; break; case 33: base = 126; break;
            case 34: base = 152; break; case 35: base =  38; break;
            case 36: base =  14; break; case 37: base = 119; break;
            case 38: base =  17; break; case 39: base =  36; break;
            case 40: base = 240; break; case 41: base = 195; break;
            case 42: base = 248; break; case 43: base = 173; break;
            case 44: base =  76; break; case 45: base = 229; break;
            case 46: base = 124; break; case 47: base =  74; break;
            case 48: base = 131; break; case 49: base = 118; break;
            case 50: base =  92; break; case 51: base = 237; break;
            case 52: base =   5; break; case 53: base =  97; break;
            case 54: base = 168; break; case 55: base = 123; break;
            case 56: base = 216; break; case 57: base = 188; break;
            case 58: base = 112; break; case 59: base =  37; break;
            case 60: base =  90; break; case 61: base = 190; break;
            case 62: base = 232; break; case 63: base = 239; break;
            case 64: base =  57; break; case 65: base = 121; break;
            case 66: base = 207; break; case 67: base = 134; break;
            case 68: base = 245; break; case 69: base = 210; break;
            case 70: base = 243; break; case 71: base =   8; break;
            case 72: base =   4; break; case 73: base = 115; break;
            case 74: base = 159; break; case 75: base =  23; break;
            case 76: base =  26; break; case 77: base = 160; break;
            case 78: base =  81; break; case 79: base = 249; break;
            case 80: base =  53; break; case 81: base = 211; break;
            case 82: base =   0; break; case 83: base =  60; break;
            case 84: base = 226; break; case 85: base = 223; break;
            case 86: base = 184; break; case 87: base = 166; break;
            case 88: base =  70; break; case 89: base = 145; break;
            case 90: base = 106; break; case 91: base = 219; break;
            case 92: base = 117; break; case 93: base = 113; break;
            case 94: base =  95; break; case 95: base = 193; break;
            case 96: base =  51; break; case 97: base = 222; break;
            case 98: base = 170; break; case 99: base =  44; break;
            case 100: base =  34; break; case 101: base = 133; break;
            case 102: base =  62; break; case 103: base =  28; break;
            case 104: base = 100; break; case 105: base = 241; break;
            case 106: base = 238; break; case 107: base = 205; break;
            case 108: base = 196; break; case 109: base =  16; break;
            case 110: base = 139; break; case 111: base =  65; break;
            case 112: base = 198; break; case 113: base = 203; break;
            case 114: base = 167; break; case 115: base = 175; break;
            case 116: base =   9; break; case 117: base = 247; break;
            case 118: base = 206; break; case 119: base = 225; break;
            case 120: base = 107; break; case 121: base = 165; break;
            case 122: base =  56; break; case 123: base = 151; break;
            case 124: base =  39; break; case 125: base = 130; break;
            case 126: base =  98; break; case 127: base = 251; break;
            case 128: base =  19; break; case 129: base = 101; break;
            case 130: base = 140; break; case 131: base = 181; break;
            case 132: base = 212; break; case 133: base =  45; break;
            case 134: base =  42; break; case 135: base =  72; break;
            case 136: base =  88; break; case 137: base =  84; break;
            case 138: base =  68; break; case 139: base = 120; break;
            case 140: base =   2; break; case 141: base =  20; break;
            case 142: base =   6; break; case 143: base =  15; break;
            case 144: base = 110; break; case 145: base = 142; break;
            case 146: base = 147; break; case 147: base = 242; break;
            case 148: base = 148; break; case 149: base =  67; break;
            case 150: base = 202; break; case 151: base = 137; break;
            case 152: base =  27; break; case 153: base = 220; break;
            case 154: base = 171; break; case 155: base =  40; break;
            case 156: base = 162; break; case 157: base = 255; break;
            case 158: base =  47; break; case 159: base = 187; break;
            case 160: base =  77; break; case 161: base =  64; break;
            case 162: base = 230; break; case 163: base =   1; break;
            case 164: base = 163; break; case 165: base = 185; break;
            case 166: base = 150; break; case 167: base = 214; break;
            case 168: base = 143; break; case 169: base =  99; break;
            case 170: base = 227; break; case 171: base =  89; break;
            case 172: base = 136; break; case 173: base = 146; break;
            case 174: base = 109; break; case 175: base =  59; break;
            case 176: base =  94; break; case 177: base = 103; break;
            case 178: base = 246; break; case 179: base = 204; break;
            case 180: base = 209; break; case 181: base = 125; break;
            case 182: base =  79; break; case 183: base = 153; break;
            case 184: base = 154; break; case 185: base = 192; break;
            case 186: base =  69; break; case 187: base =  31; break;
            case 188: base =  61; break; case 189: base = 252; break;
            case 190: base =  55; break; case 191: base = 234; break;
            case 192: base = 144; break; case 193: base = 105; break;
            case 194: base = 128; break; case 195: base = 228; break;
            case 196: base =   3; break; case 197: base = 172; break;
            case 198: base = 122; break; case 199: base = 250; break;
            case 200: base =  25; break; case 201: base = 215; break;
            case 202: base =  83; break; case 203: base = 141; break;
            case 204: base = 191; break; case 205: base = 169; break;
            case 206: base =  80; break; case 207: base =  63; break;
            case 208: base =  18; break; case 209: base =  13; break;
            case 210: base = 108; break; case 211: base =  96; break;
            case 212: base =  22; break; case 213: base =  54; break;
            case 214: base =  49; break; case 215: base = 254; break;
            case 216: base = 161; break; case 217: base =  78; break;
            case 218: base = 132; break; case 219: base = 244; break;
            case 220: base =  10; break; case 221: base =  41; break;
            case 222: base = 104; break; case 223: base =   7; break;
            case 224: base = 221; break; case 225: base = 114; break;
            case 226: base =  12; break; case 227: base = 231; break;
            case 228: base = 183; break; case 229: base =  29; break;
            case 230: base = 224; break; case 231: base =  48; break;
            case 232: base = 201; break; case 233: base = 200; break;
            case 234: base =  52; break; case 235: base =  58; break;
            case 236: base = 179; break; case 237: base = 199; break;
            case 238: base = 208; break; case 239: base = 194; break;
            case 240: base =  85; break; case 241: base =  75; break;
            case 242: base = 164; break; case 243: base = 135; break;
            case 244: base = 233; break; case 245: base = 213; break;
            case 246: base =  82; break; case 247: base = 236; break;
            case 248: base = 176; break; case 249: base = 186; break;
            case 250: base = 197; break; case 251: base = 116; break;
            case 252: base = 253; break; case 253: base = 177; break;
            case 254: base = 138; break; default: base = 157; break;
        }
        // Each key byte has base subtracted modulo 256. For seed -31024, the & 0xFFFF yields
        // 0x86D0, so k1 starts from 208 and k2 from 134; masking before the shift keeps the sign
        // bits out.
        int k1 = (seed & 0xFF) - base;
        if (k1 < 0) k1 += 256;
        int k2 = ((seed & 0xFFFF) >>> 8) - base;
        if (k2 < 0) k2 += 256;
        // Even positions use k1 and odd positions use k2. After each character the key used is
        // rotated right by 3 within eight bits and XORed with the character just produced, so each
        // output depends on all earlier ones in its lane.
        for (int i = 0; i < chars.length; i++) {
            if (i % 2 == 0) {
                chars[i] = (char)(chars[i] ^ k1);
                k1 = (((k1 >>> 3) | (k1 << 5)) ^ chars[i]) & 0xFF;
            } else {
                chars[i] = (char)(chars[i] ^ k2);
                k2 = (((k2 >>> 3) | (k2 << 5)) ^ chars[i]) & 0xFF;
            }
        }
        // Interned and cached, so repeated calls for the same slot return the same instance.
        decodedStrings[mask] = new String(chars).intern();
        return decodedStrings[mask];
    }
}
