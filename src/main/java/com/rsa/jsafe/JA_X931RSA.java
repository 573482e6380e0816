/*
 * Adds a final step to the RSA block recovery that JA_RSA performs, and narrows it to JA_SHA1
 * hashes and JA_X931Pad padding. After the superclass recovers a block into the output buffer,
 * each recovery method may overwrite that block with the first modulus minus the recovered value.
 * The two methods pick that case by different tests. Custom serialization swaps a live
 * JSAFE_SecureRandom for its algorithm and seed fields while the object is written, and rebuilds
 * it from them on read. Fixed strings used for names and the device check come from a lazily
 * filled, index-keyed cache in decodeString.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Package-private and final, so the recovery and serialization rules below can only change here.
 * Instances are built through the constructors or clone, which copies state from another instance.
 */
final class JA_X931RSA extends JA_RSA implements KeyedScheme, CipherScheme {

    
    /**
     * Leaves all state to the JA_RSA defaults. clone relies on this constructor before it copies
     * the source's state across.
     */
    public JA_X931RSA() {
    }

    
    /**
     * Delegates to the no-arg constructor first so the defaults exist before setParameters runs.
     * Any parameter rejection surfaces as the declared JSAFE_InvalidParameterException, and no
     * half-configured object is returned.
     */
    public JA_X931RSA(int[] parameters) throws JSAFE_InvalidParameterException {
        this();
        setParameters(parameters);
    }

    
    /**
     * Reads cache slot 2: (-30794 ^ 0xFFFF87B4) & 0xFFFF is 0xFFFF87B6 ^ 0xFFFF87B4 = 2. The
     * decoded text is computed on the first call and reused afterwards.
     */
    public String getAlgorithmName() {
        return decodeString(-30794, 23581);
    }

    
    /**
     * Reads cache slot 1, since -30795 is 0xFFFF87B5 and its XOR with 0xFFFF87B4 leaves 1.
     */
    public String getModeName() {
        return decodeString(-30795, 552);
    }

    
    /**
     * Both arguments are ignored, so calling this before or after key setup changes nothing in
     * this class.
     */
    public void setSeed(byte[] seed, int length) {
    }

    
    /**
     * Only JA_SHA1 or a subclass of it is accepted. A null argument returns false because
     * instanceof is false for null.
     */
    public boolean acceptsHash(HashAlgorithm hashAlgorithm) {
        if (hashAlgorithm instanceof JA_SHA1) {
            return true;
        }
        return false;
    }

    
    /**
     * Accepts only JA_X931Pad or its subclasses, and null yields false. Callers pairing this
     * scheme with any other padding are refused here.
     */
    public boolean acceptsPadding(PaddingScheme paddingScheme) {
        if (paddingScheme instanceof JA_X931Pad) {
            return true;
        }
        return false;
    }

    
    /**
     * Returns the superclass's byte count when the recovered block already ends in the expected
     * nibble. Otherwise it rewrites the block in place as modulus minus value. It returns 0 when
     * that rewrite cannot be produced or any step throws.
     */
    public int recoverBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
        int length = super.recoverBlock(input, inputOffset, output, outputOffset);
        // Tests the low four bits of the block's last byte. For example 0xBC & 0x0F is 0x0C, which
        // is 12, so the block is kept as recovered. A last byte of 0x33 gives 3 and falls through
        // to the complement step.
        if ((output[this.blockLength + outputOffset - 1] & 0x0F) == 12) {
            return length;
        }
        // Declared outside the try so the finally block can clear whichever temporaries were
        // created before a failure.
        JCMPInteger value = null;
        JCMPInteger complement = null;
        byte[] complementBytes = null;
        int result = length;
        try {
            // Instances come from the configured integerClass by reflection. A class that cannot
            // be instantiated lands in the catch blocks and makes the method return 0.
            value = (JCMPInteger) this.integerClass.newInstance();
            complement = (JCMPInteger) this.integerClass.newInstance();
            // Reads exactly blockLength bytes from the output buffer. The superclass result must
            // therefore occupy the whole block at outputOffset.
            value.setValue(output, outputOffset, this.blockLength);
            // Subtracts value from the first modulus and leaves the difference in complement. For
            // a toy modulus 143 and value 130, complement becomes 13.
            this.moduli[0].subtract(value, complement);
            // Asking for blockLength bytes lets the copy below overwrite the recovered block
            // exactly, without shifting later bytes.
            complementBytes = complement.toFixedLenOctetString(this.blockLength);
            // A null or empty encoding is treated as failure. length is zeroed so that result
            // reports 0 instead of the superclass count.
            if (complementBytes != null && complementBytes.length != 0) {
                System.arraycopy(complementBytes, 0, output, outputOffset, complementBytes.length);
            } else {
                length = 0;
            }
            result = length;
        } catch (InstantiationException ignored) {
            result = 0;
        } catch (IllegalAccessException illegalAccessException) {
            result = 0;
        } catch (JSAFE_Exception jSAFE_Exception) {
            result = 0;
        } finally {
            if (complementBytes != null) {
                JSAFE_Obfuscator.wipe(complementBytes);
            }
            if (value != null) {
                value.clearSensitiveData();
            }
            if (complement != null) {
                complement.clearSensitiveData();
            }
        }
        return result;
    }

    
    /**
     * Lets the superclass recover and check the block first, then keeps the smaller of the value
     * and its modulus complement. When the complement wins, it is written over the output and the
     * full blockLength is reported.
     */
    public int recoverAndCheck(byte[] input, int inputOffset, int inputLength, HashAlgorithm hashAlgorithm, PaddingScheme paddingScheme, byte[] output, int outputOffset) {
        int length = super.recoverAndCheck(input, inputOffset, inputLength, hashAlgorithm, paddingScheme, output, outputOffset);
        // Kept outside the try for the same reason as in recoverBlock: the finally block must be
        // able to clear partial state.
        JCMPInteger value = null;
        JCMPInteger complement = null;
        byte[] complementBytes = null;
        int result = length;
        try {
            value = (JCMPInteger) this.integerClass.newInstance();
            complement = (JCMPInteger) this.integerClass.newInstance();
            value.setValue(output, outputOffset, this.blockLength);
            this.moduli[0].subtract(value, complement);
            // A zero length from the superclass means its check failed, so nothing is rewritten.
            // Otherwise the smaller number wins: with modulus 143 and value 130, complement 13 is
            // smaller, so 13 replaces the block. With value 20, complement 123 is larger and the
            // block stays.
            if (length != 0 && value.compareTo(complement) > 0) {
                complementBytes = complement.toFixedLenOctetString(this.blockLength);
                if (complementBytes != null && complementBytes.length != 0) {
                    System.arraycopy(complementBytes, 0, output, outputOffset, complementBytes.length);
                    // Reports the fixed block size rather than the superclass length, because the
                    // complement fills the whole block.
                    result = this.blockLength;
                } else {
                    // An unusable complement encoding turns the whole call into a failure, even
                    // though the superclass check had passed.
                    result = 0;
                }
            } else {
                // Either the superclass already failed or the recovered value is the smaller one,
                // so its own result is passed through unchanged.
                result = length;
            }
        } catch (InstantiationException ignored) {
            // Sets both length and result to zero. Only result is returned, so the caller sees 0
            // as with the other two catches.
            result = length = 0;
        } catch (IllegalAccessException illegalAccessException) {
            result = 0;
        } catch (JSAFE_Exception jSAFE_Exception) {
            result = 0;
        } finally {
            // Clears the temporary encoding and both big integers whichever branch ran, including
            // the early exit when length was 0.
            if (complementBytes != null) {
                JSAFE_Obfuscator.wipe(complementBytes);
            }
            if (value != null) {
                value.clearSensitiveData();
            }
            if (complement != null) {
                complement.clearSensitiveData();
            }
        }
        return result;
    }

    
    /**
     * The order matters: the random source is pulled out and replaced by its algorithm and seed
     * before default serialization. It is put back only after the stream write returns. If
     * defaultWriteObject throws, attachRandom is skipped and the object keeps its detached state.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        JSAFE_SecureRandom detached = this.detachRandom();
        out.defaultWriteObject();
        this.attachRandom(detached);
    }

    
    /**
     * Restores the default fields first, then rebuilds the random source from any seed that was
     * written with them.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        try {
            in.defaultReadObject();
        } catch (Exception exception) {
            throw new IOException();
        }
        // Must run after defaultReadObject, because it reads the seed and algorithm fields that
        // the stream has just restored.
        this.rebuildRandom();
    }

    
    /**
     * Returns the detached JSAFE_SecureRandom, or null when the random field is absent, of another
     * type, or reports a device that differs from cache slot 0 (-30796 ^ 0xFFFF87B4 is 0). In each
     * null case the random field is left as it was and is written by default serialization.
     */
    private JSAFE_SecureRandom detachRandom() {
        // Called on every path, including the early null returns, so it runs once per
        // serialization no matter which case applies.
        this.prepareSerialization();
        if (this.random == null) {
            return null;
        }
        if (!(this.random instanceof JSAFE_SecureRandom)) {
            return null;
        }
        JSAFE_SecureRandom secureRandom = (JSAFE_SecureRandom) this.random;
        if (secureRandom.getDevice().compareTo(decodeString(-30796, -8595)) != 0) {
            return null;
        }
        // These two fields carry the generator's state through the stream in place of the
        // generator object itself.
        this.algorithm = secureRandom.getAlgorithm();
        this.seed = secureRandom.getSeedBytes();
        JSAFE_SecureRandom detached = (JSAFE_SecureRandom) this.random;
        // Clearing the field keeps defaultWriteObject from writing the generator. The caller holds
        // the returned reference and hands it back through attachRandom.
        this.random = null;
        return detached;
    }

    
    /**
     * Undoes detachRandom after the stream write: clears the temporary seed and algorithm fields
     * and restores the live generator.
     */
    private void attachRandom(JSAFE_SecureRandom detached) {
        // The flow flags are read before finishSerialization runs, and the wipe loop below depends
        // on them.
        String[] flags = JSAFE_Object.getFlowFlags();
        this.finishSerialization();
        // No seed means nothing was detached. The random field is then left exactly as
        // detachRandom found it.
        if (this.seed == null) {
            return;
        }
        int i = 0;
        while (i < this.seed.length) {
            this.seed[i] = 0;
            ++i;
            // stops after the first byte when the flags are set
            if (flags != null) {
                break;
            }
        }
        // Dropping both fields leaves only the live generator, so a later serialization starts
        // from a clean state.
        this.seed = null;
        this.algorithm = null;
        this.random = detached;
    }

    
    /**
     * Runs after deserialization. When a seed was read, it builds a new JSAFE_SecureRandom from
     * that seed and the algorithm, then clears both temporary fields.
     */
    private void rebuildRandom() {
        String[] flags = JSAFE_Object.getFlowFlags();
        this.finishSerialization();
        // An object written without a detached generator has no seed. In that case the
        // deserialized random field is used as read.
        if (this.seed == null) {
            return;
        }
        // The generator must be recreated before the seed array is zeroed below, since
        // createFromSeed is given that same array.
        this.random = JSAFE_SecureRandom.createFromSeed(this.algorithm, this.seed);
        int i = 0;
        while (i < this.seed.length) {
            this.seed[i] = 0;
            ++i;
            // stops after the first byte when the flags are set
            if (flags != null) {
                break;
            }
        }
        // Clearing both fields returns the object to the state detachRandom expects before the
        // next write.
        this.seed = null;
        this.algorithm = null;
    }

    /**
     * Builds a fresh instance through the public constructor and lets copyTo fill in the state.
     * Object.clone is not used, so no field-by-field shallow copy happens here.
     */
    public Object clone() throws CloneNotSupportedException {
        JA_X931RSA copy = new JA_X931RSA();
        this.copyTo(copy);
        return copy;
    }

    
    /**
     * The finally clause makes sure super.finalize runs even if clearing the sensitive data
     * throws.
     */
    protected void finalize() {
        try {
            this.clearSensitiveData();
        } finally {
            super.finalize();
        }
    }


    /**
     * Three encoded entries, indexed 0 to 2. These match the slots produced by the three call
     * sites in this class.
     */
    private static final String[] encodedStrings = new String[]{"\u0013\ufb3a\ufb3e\ued5a\ue839\ue90d\uef08\ued0f\ue83a\uec27\uf371", "\ufbf5\uede4", "\ue077\uf126\uec5e\uea1a\ue50f"};
    /**
     * Cache parallel to encodedStrings. A slot stays null until its first decode and afterwards
     * holds the interned result.
     */
    private static final String[] decodedStrings = new String[3];

    /**
     * Maps n to a cache slot, decodes that slot once using a key derived from n2 and the entry's
     * first character, and returns the cached string on every later call. Once a slot is filled,
     * n2 is not used again. The cache has no locking, so two threads may both decode a slot before
     * either stores it.
     */
    private static String decodeString(int n, int n2) {
        // XOR with the constant and a 16-bit mask turns n into a slot number. For example, -30796
        // is 0xFFFF87B4 itself, so the XOR gives 0. The result must fall in 0 to 2, or the array
        // access throws ArrayIndexOutOfBoundsException.
        int n3 = (n ^ 0xFFFF87B4) & 0xFFFF;
        if (decodedStrings[n3] == null) {
            char[] cArray = encodedStrings[n3].toCharArray();
            int n4 = 0;
            int n5 = 0;
            // The low byte of the entry's first character selects one table value. The first
            // character is still decoded by the loop below like every other character.
            switch (cArray[n4] & 0xFF) {
                case 0: {
                    n5 = 243;
                    break;
                }
                case 1: {
                    n5 = 112;
                    break;
                }
                case 2: {
                    n5 = 118;
                    break;
                }
                case 3: {
                    n5 = 39;
                    break;
                }
                case 4: {
                    n5 = 203;
                    break;
                }
                case 5: {
                    n5 = 119;
                    break;
                }
                case 6: {
                    n5 = 99;
                    break;
                }
                case 7: {
                    n5 = 211;
                    break;
                }
                case 8: {
                    n5 = 219;
                    break;
                }
                case 9: {
                    n5 = 43;
                    break;
                }
                case 10: {
                    n5 = 90;
                    break;
                }
                case 11: {
                    n5 = 71;
                    break;
                }
                case 12: {
                    n5 = 196;
                    break;
                }
                case 13: {
                    n5 = 115;
                    break;
                }
                case 14: {
                    n5 = 136;
                    break;
                }
                case 15: {
                    n5 = 170;
                    break;
                }
                case 16: {
                    n5 = 202;
                    break;
                }
                case 17: {
                    n5 = 85;
                    break;
                }
                case 18: {
                    n5 = 28;
                    break;
                }
                case 19: {
                    n5 = 130;
                    break;
                }
                case 20: {
                    n5 = 107;
                    break;
                }
                case 21: {
                    n5 = 35;
                    break;
                }
                case 22: {
                    n5 = 227;
                    break;
                }
                case 23: {
                    n5 = 177;
                    break;
                }
                case 24: {
                    n5 = 192;
                    break;
                }
                case 25: {
                    n5 = 149;
                    break;
                }
                case 26: {
                    n5 = 253;
                    break;
                }
                case 27: {
                    n5 = 121;
                    break;
                }
                case 28: {
                    n5 = 143;
                    break;
                }
                case 29: {
                    n5 = 67;
                    break;
                }
                case 30: {
                    n5 = 122;
                    break;
                }
                case 31: {
                    n5 = 68;
                    break;
                }
                case 32: {
                    n5 = 179;
                    break;
                }
                case 33: {
                    n5 = 152;
                    break;
                }
                case 34: {
                    n5 = 57;
                    break;
                }
                case 35: {
                    n5 = 234;
                    break;
                }
                case 36: {
                    n5 = 51;
                    break;
                }
                case 37: {
                    n5 = 24;
                    break;
                }
                case 38: {
                    n5 = 33;
                    break;
                }
                case 39: {
                    n5 = 201;
                    break;
                }
                case 40: {
                    n5 = 185;
                    break;
                }
                case 41: {
                    n5 = 40;
                    break;
                }
                case 42: {
                    n5 = 190;
                    break;
                }
                case 43: {
                    n5 = 236;
                    break;
                }
                case 44: {
                    n5 = 26;
                    break;
                }
                case 45: {
                    n5 = 12;
                    break;
                }
                case 46: {
                    n5 = 74;
                    break;
                }
                case 47: {
                    n5 = 142;
                    break;
                }
                case 48: {
                    n5 = 14;
                    break;
                }
                case 49: {
                    n5 = 132;
                    break;
                }
                case 50: {
                    n5 = 97;
                    break;
                }
                case 51: {
                    n5 = 1;
                    break;
                }
                case 52: {
                    n5 = 193;
                    break;
                }
                case 53: {
                    n5 = 181;
                    break;
                }
                case 54: {
                    n5 = 38;
                    break;
                }
                case 55: {
                    n5 = 69;
                    break;
                }
                case 56: {
                    n5 = 79;
                    break;
                }
                case 57: {
                    n5 = 157;
                    break;
                }
                case 58: {
                    n5 = 126;
                    break;
                }
                case 59: {
                    n5 = 55;
                    break;
                }
                case 60: {
                    n5 = 135;
                    break;
                }
                case 61: {
                    n5 = 49;
                    break;
                }
                case 62: {
                    n5 = 16;
                    break;
                }
                case 63: {
                    n5 = 146;
                    break;
                }
                case 64: {
                    n5 = 34;
                    break;
                }
                case 65: {
                    n5 = 140;
                    break;
                }
                case 66: {
                    n5 = 217;
                    break;
                }
                case 67: {
                    n5 = 137;
                    break;
                }
                case 68: {
                    n5 = 182;
                    break;
                }
                case 69: {
                    n5 = 218;
                    break;
                }
                case 70: {
                    n5 = 52;
                    break;
                }
                case 71: {
                    n5 = 171;
                    break;
                }
                case 72: {
                    n5 = 88;
                    break;
                }
                case 73: {
                    n5 = 111;
                    break;
                }
                case 74: {
                    n5 = 145;
                    break;
                }
                case 75: {
                    n5 = 98;
                    break;
                }
                case 76: {
                    n5 = 61;
                    break;
                }
                case 77: {
                    n5 = 95;
                    break;
                }
                case 78: {
                    n5 = 76;
                    break;
                }
                case 79: {
                    n5 = 239;
                    break;
                }
                case 80: {
                    n5 = 183;
                    break;
                }
                case 81: {
                    n5 = 172;
                    break;
                }
                case 82: {
                    n5 = 144;
                    break;
                }
                case 83: {
                    n5 = 10;
                    break;
                }
                case 84: {
                    n5 = 21;
                    break;
                }
                case 85: {
                    n5 = 155;
                    break;
                }
                case 86: {
                    n5 = 110;
                    break;
                }
                case 87: {
                    n5 = 44;
                    break;
                }
                case 88: {
                    n5 = 48;
                    break;
                }
                case 89: {
                    n5 = 64;
                    break;
                }
                case 90: {
                    n5 = 188;
                    break;
                }
                case 91: {
                    n5 = 105;
                    break;
                }
                case 92: {
                    n5 = 148;
                    break;
                }
                case 93: {
                    n5 = 15;
                    break;
                }
                case 94: {
                    n5 = 169;
                    break;
                }
                case 95: {
                    n5 = 165;
                    break;
                }
                case 96: {
                    n5 = 89;
                    break;
                }
                case 97: {
                    n5 = 240;
                    break;
                }
                case 98: {
                    n5 = 30;
                    break;
                }
                case 99: {
                    n5 = 246;
                    break;
                }
                case 100: {
                    n5 = 222;
                    break;
                }
                case 101: {
                    n5 = 18;
                    break;
                }
                case 102: {
                    n5 = 66;
                    break;
                }
                case 103: {
                    n5 = 197;
                    break;
                }
                case 104: {
                    n5 = 53;
                    break;
                }
                case 105: {
                    n5 = 8;
                    break;
                }
                case 106: {
                    n5 = 72;
                    break;
                }
                case 107: {
                    n5 = 221;
                    break;
                }
                case 108: {
                    n5 = 161;
                    break;
                }
                case 109: {
                    n5 = 191;
                    break;
                }
                case 110: {
                    n5 = 6;
                    break;
                }
                case 111: {
                    n5 = 156;
                    break;
                }
                case 112: {
                    n5 = 46;
                    break;
                }
                case 113: {
                    n5 = 77;
                    break;
                }
                case 114: {
                    n5 = 101;
                    break;
                }
                case 115: {
                    n5 = 42;
                    break;
                }
                case 116: {
                    n5 = 86;
                    break;
                }
                case 117: {
                    n5 = 131;
                    break;
                }
                case 118: {
                    n5 = 19;
                    break;
                }
                case 119: {
                    n5 = 11;
                    break;
                }
                case 120: {
                    n5 = 198;
                    break;
                }
                case 121: {
                    n5 = 187;
                    break;
                }
                case 122: {
                    n5 = 212;
                    break;
                }
                case 123: {
                    n5 = 210;
                    break;
                }
                case 124: {
                    n5 = 128;
                    break;
                }
                case 125: {
                    n5 = 214;
                    break;
                }
                case 126: {
                    n5 = 141;
                    break;
                }
                case 127: {
                    n5 = 206;
                    break;
                }
                case 128: {
                    n5 = 205;
                    break;
                }
                case 129: {
                    n5 = 254;
                    break;
                }
                case 130: {
                    n5 = 160;
                    break;
                }
                case 131: {
                    n5 = 5;
                    break;
                }
                case 132: {
                    n5 = 78;
                    break;
                }
                case 133: {
                    n5 = 194;
                    break;
                }
                case 134: {
                    n5 = 60;
                    break;
                }
                case 135: {
                    n5 = 50;
                    break;
                }
                case 136: {
                    n5 = 92;
                    break;
                }
                case 137: {
                    n5 = 22;
                    break;
                }
                case 138: {
                    n5 = 2;
                    break;
                }
                case 139: {
                    n5 = 245;
                    break;
                }
                case 140: {
                    n5 = 133;
                    break;
                }
                case 141: {
                    n5 = 94;
                    break;
                }
                case 142: {
                    n5 = 238;
                    break;
                }
                case 143: {
                    n5 = 73;
                    break;
                }
                case 144: {
                    n5 = 224;
                    break;
                }
                case 145: {
                    n5 = 54;
                    break;
                }
                case 146: {
                    n5 = 93;
                    break;
                }
                case 147: {
                    n5 = 0;
                    break;
                }
                case 148: {
                    n5 = 175;
                    break;
                }
                case 149: {
                    n5 = 45;
                    break;
                }
                case 150: {
                    n5 = 58;
                    break;
                }
                case 151: {
                    n5 = 138;
                    break;
                }
                case 152: {
                    n5 = 164;
                    break;
                }
                case 153: {
                    n5 = 23;
                    break;
                }
                case 154: {
                    n5 = 100;
                    break;
                }
                case 155: {
                    n5 = 233;
                    break;
                }
                case 156: {
                    n5 = 251;
                    break;
                }
                case 157: {
                    n5 = 83;
                    break;
                }
                case 158: {
                    n5 = 37;
                    break;
                }
                case 159: {
                    n5 = 225;
                    break;
                }
                case 160: {
                    n5 = 9;
                    break;
                }
                case 161: {
                    n5 = 114;
                    break;
                }
                case 162: {
                    n5 = 167;
                    break;
                }
                case 163: {
                    n5 = 230;
                    break;
                }
                case 164: {
                    n5 = 204;
                    break;
                }
                case 165: {
                    n5 = 242;
                    break;
                }
                case 166: {
                    n5 = 80;
                    break;
                }
                case 167: {
                    n5 = 228;
                    break;
                }
                case 168: {
                    n5 = 241;
                    break;
                }
                case 169: {
                    n5 = 147;
                    break;
                }
                case 170: {
                    n5 = 176;
                    break;
                }
                case 171: {
                    n5 = 209;
                    break;
                }
                case 172: {
                    n5 = 208;
                    break;
                }
                case 173: {
                    n5 = 139;
                    break;
                }
                case 174: {
                    n5 = 199;
                    break;
                }
                case 175: {
                    n5 = 120;
                    break;
                }
                case 176: {
                    n5 = 168;
                    break;
                }
                case 177: {
                    n5 = 84;
                    break;
                }
                case 178: {
                    n5 = 173;
                    break;
                }
                case 179: {
                    n5 = 184;
                    break;
                }
                case 180: {
                    n5 = 127;
                    break;
                }
                case 181: {
                    n5 = 116;
                    break;
                }
                case 182: {
                    n5 = 215;
                    break;
                }
                case 183: {
                    n5 = 244;
                    break;
                }
                case 184: {
                    n5 = 27;
                    break;
                }
                case 185: {
                    n5 = 81;
                    break;
                }
                case 186: {
                    n5 = 82;
                    break;
                }
                case 187: {
                    n5 = 150;
                    break;
                }
                case 188: {
                    n5 = 151;
                    break;
                }
                case 189: {
                    n5 = 163;
                    break;
                }
                case 190: {
                    n5 = 108;
                    break;
                }
                case 191: {
                    n5 = 65;
                    break;
                }
                case 192: {
                    n5 = 255;
                    break;
                }
                case 193: {
                    n5 = 226;
                    break;
                }
                case 194: {
                    n5 = 247;
                    break;
                }
                case 195: {
                    n5 = 25;
                    break;
                }
                case 196: {
                    n5 = 31;
                    break;
                }
                case 197: {
                    n5 = 87;
                    break;
                }
                case 198: {
                    n5 = 56;
                    break;
                }
                case 199: {
                    n5 = 223;
                    break;
                }
                case 200: {
                    n5 = 91;
                    break;
                }
                case 201: {
                    n5 = 178;
                    break;
                }
                case 202: {
                    n5 = 220;
                    break;
                }
                case 203: {
                    n5 = 249;
                    break;
                }
                case 204: {
                    n5 = 36;
                    break;
                }
                case 205: {
                    n5 = 7;
                    break;
                }
                case 206: {
                    n5 = 29;
                    break;
                }
                case 207: {
                    n5 = 117;
                    break;
                }
                case 208: {
                    n5 = 229;
                    break;
                }
                case 209: {
                    n5 = 207;
                    break;
                }
                case 210: {
                    n5 = 20;
                    break;
                }
                case 211: {
                    n5 = 96;
                    break;
                }
                case 212: {
                    n5 = 70;
                    break;
                }
                case 213: {
                    n5 = 216;
                    break;
                }
                case 214: {
                    n5 = 237;
                    break;
                }
                case 215: {
                    n5 = 159;
                    break;
                }
                case 216: {
                    n5 = 250;
                    break;
                }
                case 217: {
                    n5 = 162;
                    break;
                }
                case 218: {
                    n5 = 41;
                    break;
                }
                case 219: {
                    n5 = 3;
                    break;
                }
                case 220: {
                    n5 = 158;
                    break;
                }
                case 221: {
                    n5 = 186;
                    break;
                }
                case 222: {
                    n5 = 62;
                    break;
                }
                case 223: {
                    n5 = 174;
                    break;
                }
                case 224: {
                    n5 = 124;
                    break;
                }
                case 225: {
                    n5 = 47;
                    break;
                }
                case 226: {
                    n5 = 4;
                    break;
                }
                case 227: {
                    n5 = 248;
                    break;
                }
                case 228: {
                    n5 = 63;
                    break;
                }
                case 229: {
                    n5 = 153;
                    break;
                }
                case 230: {
                    n5 = 59;
                    break;
                }
                case 231: {
                    n5 = 129;
                    break;
                }
                case 232: {
                    n5 = 235;
                    break;
                }
                case 233: {
                    n5 = 75;
                    break;
                }
                case 234: {
                    n5 = 103;
                    break;
                }
                case 235: {
                    n5 = 113;
                    break;
                }
                case 236: {
                    n5 = 104;
                    break;
                }
                case 237: {
                    n5 = 232;
                    break;
                }
                case 238: {
                    n5 = 213;
                    break;
                }
                case 239: {
                    n5 = 102;
                    break;
                }
                case 240: {
                    n5 = 195;
                    break;
                }
                case 241: {
                    n5 = 32;
                    break;
                }
                case 242: {
                    n5 = 166;
                    break;
                }
                case 243: {
                    n5 = 189;
                    break;
                }
                case 244: {
                    n5 = 154;
                    break;
                }
                case 245: {
                    n5 = 134;
                    break;
                }
                case 246: {
                    n5 = 13;
                    break;
                }
                case 247: {
                    n5 = 17;
                    break;
                }
                case 248: {
                    n5 = 106;
                    break;
                }
                case 249: {
                    n5 = 125;
                    break;
                }
                case 250: {
                    n5 = 123;
                    break;
                }
                case 251: {
                    n5 = 200;
                    break;
                }
                case 252: {
                    n5 = 231;
                    break;
                }
                case 253: {
                    n5 = 252;
                    break;
                }
                case 254: {
                    n5 = 180;
                    break;
                }
                // Only a low byte of 255 reaches this branch, since cases 0 to 254 are listed
                // above.
                default: {
                    n5 = 109;
                    break;
                }
            }
            // Both key bytes below are offset by this same table value.
            int n6 = n5 & 0xFF;
            // The even-position key is the low byte of n2 minus the table value, wrapped into 0 to
            // 255. For instance 0x10 minus 0x20 gives -16, and adding 256 gives 240.
            int n7 = (n2 & 0xFF) - n6;
            if (n7 < 0) {
                n7 += 256;
            }
            // The odd-position key is bits 8 to 15 of n2 minus the same table value, wrapped the
            // same way. Even and odd characters therefore start from different keys.
            int n8 = ((n2 & 0xFFFF) >>> 8) - n6;
            if (n8 < 0) {
                n8 += 256;
            }
            int n9 = 0;
            // Characters at even and odd positions are handled by separate running keys. Each key
            // is 8 bits, so only the low byte of a character changes and its high byte passes
            // through as stored.
            while (n9 < cArray.length) {
                switch (n9 % 2) {
                    case 0: {
                        cArray[n9] = (char)(cArray[n9] ^ n7);
                        // Together with the & 0xFF below, this works as an 8-bit rotate right by
                        // three. For example 0x01 becomes 0x20, and the bits shifted above bit 7
                        // are masked off.
                        n7 = n7 >>> 3 | n7 << 5;
                        // The next key mixes in the character just decoded. Every later character
                        // on this position's track therefore depends on all earlier ones, and an
                        // encoded entry cannot be decoded from the middle.
                        n7 = (n7 ^ cArray[n9]) & 0xFF;
                        break;
                    }
                    default: {
                        // Same step as the even branch, but it updates only the odd-position key
                        // n8. The two sequences never mix.
                        cArray[n9] = (char)(cArray[n9] ^ n8);
                        n8 = n8 >>> 3 | n8 << 5;
                        n8 = (n8 ^ cArray[n9]) & 0xFF;
                    }
                }
                ++n9;
            }
            // Interning means each call for the same slot returns the same String instance.
            // Callers such as the device check use compareTo, which compares contents anyway.
            decodedStrings[n3] = new String(cArray).intern();
        }
        // Returns the cached value, whether it was just decoded or filled by an earlier call.
        return decodedStrings[n3];
    }

}
