/*
 * Holds a DSA public key as four byte arrays (prime, subprime, generator, public value), most
 * significant byte first, and moves the key in and out through named formats. The setters strip
 * leading zero bytes, record bit lengths and check ranges: prime 512 to 4096 bits, subprime
 * exactly 160 bits, and generator and public value below the prime. The public value is
 * range-checked only when domain parameters are already stored, so setKeyData(byte[][]) loads the
 * parameters first. Getters return copies, or an encoding built by DSAPublicKeyEncoding, and
 * return an empty array rather than failing when data is missing. Every format name and message
 * comes from decodeString, which unmasks entries of a static string table built once in the static
 * initializer.
 */
package com.rsa.jsafe;

import java.io.Serializable;

/**
 * Key objects are mutable. Each setter first clears what it replaces, and clearSensitiveData or
 * finalization passes the arrays to overwrite before dropping them. Cloning goes through copyTo,
 * so the copy owns separate arrays.
 */
public class JA_DSAPublicKey extends JSAFE_PublicKey implements JSAFE_Key, Cloneable,
        Serializable {
    /**
     * Bit length of prime, counted from its most significant set bit; it is 0 whenever no domain
     * parameters are loaded.
     */
    private int primeBits;
    /**
     * Bit length of subprime, counted the same way; setDomainParameters accepts only 160.
     */
    private int subprimeBits;
    /**
     * Modulus bytes with leading zero bytes stripped, so after a normal load index 0 is non-zero
     * and lengths can be compared directly.
     */
    private byte[] prime;
    private byte[] subprime;
    private byte[] generator;
    /**
     * Public value bytes. They may be set without domain parameters, in which case
     * getSupportedGetFormats leaves out the full-key format.
     */
    private byte[] publicValue;
    /**
     * Masked string table filled by the static initializer. decodeString reads its slots and never
     * changes them.
     */
    private static final String[] encodedStrings;
    /**
     * Cache of unmasked strings with the same 24 slots as encodedStrings. Each slot is filled on
     * the first use of that slot.
     */
    private static final String[] decodedStrings;

    /**
     * Copies each non-null array with clone so the target never shares storage with this key, then
     * copies the bit lengths. A null source array leaves the target's field as it was, which is
     * null for the fresh instance that clone() creates.
     */
    protected void copyTo(JA_DSAPublicKey key) throws CloneNotSupportedException {
        if (this.prime != null)
            key.prime = (byte[])this.prime.clone();
        if (this.subprime != null)
            key.subprime = (byte[])this.subprime.clone();
        if (this.generator != null)
            key.generator = (byte[])this.generator.clone();
        if (this.publicValue != null)
            key.publicValue = (byte[])this.publicValue.clone();
        key.primeBits = this.primeBits;
        key.subprimeBits = this.subprimeBits;
        // copyBaseState carries over the state held by the base class, which the field copies
        // above do not cover.
        key.copyBaseState(this);
    }

    /**
     * Offers formats only for data that is present. With no public value it offers none. With all
     * three domain parameters it offers four names, led by the full-key format. Otherwise it
     * offers three names without that format. dataEquals scans this list on another key to decide
     * which export to request.
     */
    public String[] getSupportedGetFormats() {
        try {
            if (this.publicValue == null)
                return new String[0];
            // Breaking out of this labeled block on any missing domain parameter skips to the
            // shorter list after it.
            withParams: {
                try {
                    if (this.prime == null)
                        break withParams;
                    if (this.subprime == null)
                        break withParams;
                    if (this.generator == null)
                        break withParams;
                } catch (NullPointerException nullPointerException) {
                    // wrapException returns its argument unchanged, so the original exception is
                    // what gets thrown.
                    throw wrapException(nullPointerException);
                }
                // The full-key name comes first only when every component is present.
                return new String[] { decodeString(-8909, 18609), decodeString(-8922, -12881),
                            decodeString(-8911, 10079), decodeString(-8907, 13137) };
            }
            return new String[] { decodeString(-8922, -12881), decodeString(-8911, 10079),
                        decodeString(-8907, 13137) };
        } catch (Throwable throwable) {
            // rethrow passes any Throwable on unchanged, checked ones included, without wrapping
            // it in a RuntimeException.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns a one-element array holding a copy of the public value, so callers cannot change the
     * key through the result. The array is empty when no value is set.
     */
    private byte[][] getPublicValueData() {
        try {
            if (this.publicValue == null)
                return new byte[0][];
            try {
                // A fresh array is handed out on each call, so callers may alter or wipe it
                // freely.
                byte[] array = new byte[this.publicValue.length];
                System.arraycopy(this.publicValue, 0, array, 0, this.publicValue.length);
                return new byte[][] { array };
            } catch (NullPointerException nullPointerException) {
                throw wrapException(nullPointerException);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Dispatches on exact string equality through compareTo. The two encoded formats differ only
     * in the selector passed to getEncodedKeyData (null or a decoded name). The public-value
     * format returns the value alone, and the full-key format returns the four components. A null
     * format throws NullPointerException, and an unknown name reaches the caller as
     * JSAFE_UnimplementedException.
     */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        try {
            if (format.compareTo(decodeString(-8911, 10079)) == 0)
                return getEncodedKeyData(null);
            if (format.compareTo(decodeString(-8907, 13137)) == 0)
                return getEncodedKeyData(decodeString(-8901, -20055));
            if (format.compareTo(decodeString(-8922, -12881)) == 0)
                return getPublicValueData();
            try {
                // Any name not matched above is rejected here. The full-key name falls through to
                // getKeyData().
                if (format.compareTo(decodeString(-8909, 18609)) != 0)
                    throw new JSAFE_UnimplementedException(decodeString(-8906, 22269));
            } catch (JSAFE_UnimplementedException ex) {
                throw wrapException(ex);
            }
            return getKeyData();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Encodes all components with DSAPublicKeyEncoding, passing the selector through unchanged. A
     * missing public value and a JSAFE_Exception from encoding both yield an empty array, so
     * callers must check the length rather than expect an exception.
     */
    private byte[][] getEncodedKeyData(String selector) {
        try {
            if (this.publicValue == null)
                return new byte[0][];
            try {
                // Domain parameters are passed even when null; only the public value is checked
                // beforehand.
                byte[] array = DSAPublicKeyEncoding.encode(selector, this.prime, this.subprime, this.generator,
                                                this.publicValue);
                return new byte[][] { array };
            } catch (JSAFE_Exception ex) {
                return new byte[0][];
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns copies in the fixed order prime, subprime, generator, public value. dataEquals and
     * setKeyData(byte[][]) rely on that order. If any of the four is null, the result is an empty
     * array.
     */
    public byte[][] getKeyData() {
        try {
            // Breaking out of this labeled block skips the copying and reaches the empty result.
            complete: {
                try {
                    if (this.prime == null)
                        break complete;
                    if (this.subprime == null)
                        break complete;
                    if (this.generator == null)
                        break complete;
                } catch (NullPointerException nullPointerException) {
                    throw wrapException(nullPointerException);
                }
                try {
                    if (this.publicValue == null)
                        break complete;
                    // Each component is copied into a new array so the caller never holds the
                    // key's own storage.
                    byte[] primeCopy = new byte[this.prime.length];
                    System.arraycopy(this.prime, 0, primeCopy, 0, this.prime.length);
                    byte[] subprimeCopy = new byte[this.subprime.length];
                    System.arraycopy(this.subprime, 0, subprimeCopy, 0, this.subprime.length);
                    byte[] generatorCopy = new byte[this.generator.length];
                    System.arraycopy(this.generator, 0, generatorCopy, 0, this.generator.length);
                    byte[] valueCopy = new byte[this.publicValue.length];
                    System.arraycopy(this.publicValue, 0, valueCopy, 0, this.publicValue.length);
                    return new byte[][] { primeCopy, subprimeCopy, generatorCopy, valueCopy };
                } catch (NullPointerException nullPointerException) {
                    throw wrapException(nullPointerException);
                }
            }
            return new byte[0][];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * These bounds, in bits, match the prime range that setDomainParameters enforces.
     */
    public int getMinimumKeyLength() {
        return 512;
    }

    public int getMaximumKeyLength() {
        return 4096;
    }

    /**
     * The name comes from the string table, like every other literal in the class.
     */
    public String getAlgorithm() {
        return decodeString(-8898, -22753);
    }

    /**
     * Returns a fresh array on each call, so callers may change it without affecting the key.
     */
    public String[] getSupportedSetFormats() {
        return new String[] { decodeString(-8904, -20681), decodeString(-8902, -6353),
                    decodeString(-8921, 19183), decodeString(-8923, -25346) };
    }

    /**
     * Only another JA_DSAPublicKey can be equal. A null argument fails the instanceof test and
     * gives false. dataEquals then compares the contents.
     */
    public boolean equals(Object other) {
        try {
            try {
                if (!(other instanceof JA_DSAPublicKey))
                    return false;
            } catch (NullPointerException ex) {
                throw wrapException(ex);
            }
            return dataEquals(other);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Compares this key's components with what another JSAFE_PublicKey exports through its public
     * getters, not its fields. Any exception gives false, including a ClassCastException for an
     * argument that is not a key and an index past the end of an empty export.
     */
    public boolean dataEquals(Object other) {
        // The flow flags change the shape of the loops below: when they are non-null, each format
        // scan stops after one step.
        String[] flags = JSAFE_Object.getFlowFlags();
        try {
            JSAFE_PublicKey pubKey = (JSAFE_PublicKey) other;
            int i;
            byte[][] keyData;
            // With no public value here, the other key matches when its algorithm name equals the
            // decoded name and it does not offer the full-key format.
            if (this.publicValue == null) {
                try {
                    // An exception thrown here, after passing through wrapException, is still
                    // caught by the outer handler and turns into false.
                    if (pubKey.getAlgorithm().compareTo(decodeString(-8905, -30377)) != 0)
                        return false;
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
                String[] formats = pubKey.getSupportedGetFormats();
                i = 0;
                // This do-while runs at least once and repeats only while flags is null. An empty
                // format list returns true on the first pass.
                do {
                    if (i >= formats.length)
                        return true;
                    if (formats[i].equals(decodeString(-8909, 18609)))
                        return false;
                    i++;
                } while (flags == null);
                return true;
            }
            // With all domain parameters present, the other key's four-part export is requested.
            // Otherwise its public-value export is used, provided it advertises that format.
            if (this.prime != null && this.subprime != null && this.generator != null) {
                keyData = pubKey.getKeyData(decodeString(-8909, 18609));
            } else {
                String[] formats = pubKey.getSupportedGetFormats();
                i = 0;
                // Stops at the first matching name. Reaching formats.length means the format is
                // absent, so the keys count as different.
                while (i < formats.length) {
                    try {
                        if (formats[i].compareTo(decodeString(-8922, -12881)) == 0)
                            break;
                    } catch (Exception ex) {
                        throw wrapException(ex);
                    }
                    i++;
                    if (flags != null)
                        break;
                }
                // An empty list also ends here, since i stays 0 and equals the length.
                if (i == formats.length)
                    return false;
                keyData = pubKey.getKeyData(decodeString(-8922, -12881));
                // With flow flags set, the public-value export just fetched is replaced by the
                // full-key export.
                if (flags != null)
                    keyData = pubKey.getKeyData(decodeString(-8909, 18609));
            }
            i = 0;
            try {
                // A multi-entry export carries prime, subprime and generator in slots 0 to 2,
                // which puts the public value in slot 3. A single-entry export holds only the
                // public value, in slot 0. For example, a four-entry array sets i to 3 after the
                // three parameter checks.
                if (keyData.length > 1) {
                    if (!(valuesEqual(this.prime, null, keyData[0], null)))
                        return false;
                    if (!(valuesEqual(this.subprime, null, keyData[1],
                                null)))
                        return false;
                    if (!(valuesEqual(this.generator, null, keyData[2],
                                null)))
                        return false;
                    i = 3;
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            // This check runs for both export shapes. A mismatch returns false here, and an
            // exception from the lookup returns false in the handler below.
            if (!(valuesEqual(this.publicValue, null, keyData[i],
                        null)))
                return false;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh instance and lets copyTo duplicate the arrays and state, so changes to the
     * clone never reach this key.
     */
    public Object clone() throws CloneNotSupportedException {
        JA_DSAPublicKey copy = new JA_DSAPublicKey();
        copyTo(copy);
        return copy;
    }

    /**
     * Returns the exception unchanged, so each throw through it keeps the original type and stack
     * trace.
     */
    private static Exception wrapException(Exception ex)
    {
        return ex;
    }

    // Unmasks an entry of the string table and caches the result.
    private static String decodeString(int i, int j)
    {
        // XOR with the constant turns the caller's first argument into a slot of the 24-entry
        // tables. An argument that maps outside 0 to 23 throws ArrayIndexOutOfBoundsException.
        int k = (i ^ 0xffffdd31) & 0xffff;
        // A cached string is returned at once, so each slot is unmasked at most once. A null
        // encoded entry returns an empty string and is not cached.
        if (JA_DSAPublicKey.decodedStrings[k] == null)
        {
            if (JA_DSAPublicKey.encodedStrings[k] == null) return "";
            // Works on a copy of the characters, so encodedStrings keeps the masked form.
            char chars[] = JA_DSAPublicKey.encodedStrings[k].toCharArray();
            int m;
            // The low byte of the first masked character selects m from a fixed 256-entry table,
            // with 255 handled by the default.
            switch (chars[0] & 0xff)
            {
                case 0:
                    m = 92;
                    break;

                case 1:
                    m = 185;
                    break;

                case 2:
                    m = 129;
                    break;

                case 3:
                    m = 13;
                    break;

                case 4:
                    m = 33;
                    break;

                case 5:
                    m = 205;
                    break;

                case 6:
                    m = 45;
                    break;

                case 7:
                    m = 148;
                    break;

                case 8:
                    m = 86;
                    break;

                case 9:
                    m = 204;
                    break;

                case 10:
                    m = 75;
                    break;

                case 11:
                    m = 46;
                    break;

                case 12:
                    m = 134;
                    break;

                case 13:
                    m = 163;
                    break;

                case 14:
                    m = 93;
                    break;

                case 15:
                    m = 145;
                    break;

                case 16:
                    m = 212;
                    break;

                case 17:
                    m = 161;
                    break;

                case 18:
                    m = 136;
                    break;

                case 19:
                    m = 138;
                    break;

                case 20:
                    m = 199;
                    break;

                case 21:
                    m = 215;
                    break;

                case 22:
                    m = 198;
                    break;

                case 23:
                    m = 146;
                    break;

                case 24:
                    m = 149;
                    break;

                case 25:
                    m = 244;
                    break;

                case 26:
                    m = 63;
                    break;

                case 27:
                    m = 47;
                    break;

                case 28:
                    m = 192;
                    break;

                case 29:
                    m = 150;
                    break;

                case 30:
                    m = 21;
                    break;

                case 31:
                    m = 151;
                    break;

                case 32:
                    m = 24;
                    break;

                case 33:
                    m = 48;
                    break;

                case 34:
                    m = 207;
                    break;

                case 35:
                    m = 152;
                    break;

                case 36:
                    m = 131;
                    break;

                case 37:
                    m = 125;
                    break;

                case 38:
                    m = 236;
                    break;

                case 39:
                    m = 42;
                    break;

                case 40:
                    m = 99;
                    break;

                case 41:
                    m = 175;
                    break;

                case 42:
                    m = 82;
                    break;

                case 43:
                    m = 62;
                    break;

                case 44:
                    m = 171;
                    break;

                case 45:
                    m = 58;
                    break;

                case 46:
                    m = 135;
                    break;

                case 47:
                    m = 111;
                    break;

                case 48:
                    m = 140;
                    break;

                case 49:
                    m = 211;
                    break;

                case 50:
                    m = 216;
                    break;

                case 51:
                    m = 252;
                    break;

                case 52:
                    m = 39;
                    break;

                case 53:
                    m = 143;
                    break;

                case 54:
                    m = 141;
                    break;

                case 55:
                    m = 22;
                    break;

                case 56:
                    m = 248;
                    break;

                case 57:
                    m = 51;
                    break;

                case 58:
                    m = 81;
                    break;

                case 59:
                    m = 195;
                    break;

                case 60:
                    m = 233;
                    break;

                case 61:
                    m = 116;
                    break;

                case 62:
                    m = 64;
                    break;

                case 63:
                    m = 49;
                    break;

                case 64:
                    m = 35;
                    break;

                case 65:
                    m = 23;
                    break;

                case 66:
                    m = 80;
                    break;

                case 67:
                    m = 65;
                    break;

                case 68:
                    m = 25;
                    break;

                case 69:
                    m = 162;
                    break;

                case 70:
                    m = 228;
                    break;

                case 71:
                    m = 213;
                    break;

                case 72:
                    m = 110;
                    break;

                case 73:
                    m = 11;
                    break;

                case 74:
                    m = 104;
                    break;

                case 75:
                    m = 224;
                    break;

                case 76:
                    m = 221;
                    break;

                case 77:
                    m = 87;
                    break;

                case 78:
                    m = 191;
                    break;

                case 79:
                    m = 95;
                    break;

                case 80:
                    m = 77;
                    break;

                case 81:
                    m = 249;
                    break;

                case 82:
                    m = 227;
                    break;

                case 83:
                    m = 155;
                    break;

                case 84:
                    m = 123;
                    break;

                case 85:
                    m = 43;
                    break;

                case 86:
                    m = 37;
                    break;

                case 87:
                    m = 113;
                    break;

                case 88:
                    m = 78;
                    break;

                case 89:
                    m = 105;
                    break;

                case 90:
                    m = 1;
                    break;

                case 91:
                    m = 214;
                    break;

                case 92:
                    m = 229;
                    break;

                case 93:
                    m = 16;
                    break;

                case 94:
                    m = 234;
                    break;

                case 95:
                    m = 253;
                    break;

                case 96:
                    m = 230;
                    break;

                case 97:
                    m = 44;
                    break;

                case 98:
                    m = 167;
                    break;

                case 99:
                    m = 157;
                    break;

                case 100:
                    m = 231;
                    break;

                case 101:
                    m = 50;
                    break;

                case 102:
                    m = 177;
                    break;

                case 103:
                    m = 0;
                    break;

                case 104:
                    m = 241;
                    break;

                case 105:
                    m = 130;
                    break;

                case 106:
                    m = 30;
                    break;

                case 107:
                    m = 176;
                    break;

                case 108:
                    m = 147;
                    break;

                case 109:
                    m = 169;
                    break;

                case 110:
                    m = 247;
                    break;

                case 111:
                    m = 38;
                    break;

                case 112:
                    m = 34;
                    break;

                case 113:
                    m = 66;
                    break;

                case 114:
                    m = 74;
                    break;

                case 115:
                    m = 36;
                    break;

                case 116:
                    m = 193;
                    break;

                case 117:
                    m = 153;
                    break;

                case 118:
                    m = 132;
                    break;

                case 119:
                    m = 12;
                    break;

                case 120:
                    m = 122;
                    break;

                case 121:
                    m = 5;
                    break;

                case 122:
                    m = 137;
                    break;

                case 123:
                    m = 187;
                    break;

                case 124:
                    m = 208;
                    break;

                case 125:
                    m = 222;
                    break;

                case 126:
                    m = 142;
                    break;

                case 127:
                    m = 118;
                    break;

                case 128:
                    m = 40;
                    break;

                case 129:
                    m = 206;
                    break;

                case 130:
                    m = 127;
                    break;

                case 131:
                    m = 120;
                    break;

                case 132:
                    m = 184;
                    break;

                case 133:
                    m = 188;
                    break;

                case 134:
                    m = 89;
                    break;

                case 135:
                    m = 159;
                    break;

                case 136:
                    m = 8;
                    break;

                case 137:
                    m = 174;
                    break;

                case 138:
                    m = 108;
                    break;

                case 139:
                    m = 112;
                    break;

                case 140:
                    m = 182;
                    break;

                case 141:
                    m = 126;
                    break;

                case 142:
                    m = 181;
                    break;

                case 143:
                    m = 254;
                    break;

                case 144:
                    m = 172;
                    break;

                case 145:
                    m = 20;
                    break;

                case 146:
                    m = 165;
                    break;

                case 147:
                    m = 61;
                    break;

                case 148:
                    m = 225;
                    break;

                case 149:
                    m = 41;
                    break;

                case 150:
                    m = 103;
                    break;

                case 151:
                    m = 168;
                    break;

                case 152:
                    m = 235;
                    break;

                case 153:
                    m = 119;
                    break;

                case 154:
                    m = 121;
                    break;

                case 155:
                    m = 245;
                    break;

                case 156:
                    m = 31;
                    break;

                case 157:
                    m = 79;
                    break;

                case 158:
                    m = 73;
                    break;

                case 159:
                    m = 76;
                    break;

                case 160:
                    m = 186;
                    break;

                case 161:
                    m = 56;
                    break;

                case 162:
                    m = 217;
                    break;

                case 163:
                    m = 166;
                    break;

                case 164:
                    m = 243;
                    break;

                case 165:
                    m = 70;
                    break;

                case 166:
                    m = 18;
                    break;

                case 167:
                    m = 115;
                    break;

                case 168:
                    m = 189;
                    break;

                case 169:
                    m = 226;
                    break;

                case 170:
                    m = 94;
                    break;

                case 171:
                    m = 255;
                    break;

                case 172:
                    m = 238;
                    break;

                case 173:
                    m = 26;
                    break;

                case 174:
                    m = 2;
                    break;

                case 175:
                    m = 60;
                    break;

                case 176:
                    m = 59;
                    break;

                case 177:
                    m = 52;
                    break;

                case 178:
                    m = 114;
                    break;

                case 179:
                    m = 10;
                    break;

                case 180:
                    m = 209;
                    break;

                case 181:
                    m = 223;
                    break;

                case 182:
                    m = 210;
                    break;

                case 183:
                    m = 4;
                    break;

                case 184:
                    m = 97;
                    break;

                case 185:
                    m = 220;
                    break;

                case 186:
                    m = 237;
                    break;

                case 187:
                    m = 96;
                    break;

                case 188:
                    m = 9;
                    break;

                case 189:
                    m = 232;
                    break;

                case 190:
                    m = 178;
                    break;

                case 191:
                    m = 128;
                    break;

                case 192:
                    m = 14;
                    break;

                case 193:
                    m = 183;
                    break;

                case 194:
                    m = 15;
                    break;

                case 195:
                    m = 218;
                    break;

                case 196:
                    m = 124;
                    break;

                case 197:
                    m = 27;
                    break;

                case 198:
                    m = 106;
                    break;

                case 199:
                    m = 160;
                    break;

                case 200:
                    m = 88;
                    break;

                case 201:
                    m = 179;
                    break;

                case 202:
                    m = 84;
                    break;

                case 203:
                    m = 107;
                    break;

                case 204:
                    m = 144;
                    break;

                case 205:
                    m = 6;
                    break;

                case 206:
                    m = 202;
                    break;

                case 207:
                    m = 72;
                    break;

                case 208:
                    m = 197;
                    break;

                case 209:
                    m = 98;
                    break;

                case 210:
                    m = 139;
                    break;

                case 211:
                    m = 101;
                    break;

                case 212:
                    m = 55;
                    break;

                case 213:
                    m = 28;
                    break;

                case 214:
                    m = 203;
                    break;

                case 215:
                    m = 19;
                    break;

                case 216:
                    m = 85;
                    break;

                case 217:
                    m = 3;
                    break;

                case 218:
                    m = 164;
                    break;

                case 219:
                    m = 133;
                    break;

                case 220:
                    m = 109;
                    break;

                case 221:
                    m = 53;
                    break;

                case 222:
                    m = 180;
                    break;

                case 223:
                    m = 90;
                    break;

                case 224:
                    m = 54;
                    break;

                case 225:
                    m = 194;
                    break;

                case 226:
                    m = 250;
                    break;

                case 227:
                    m = 69;
                    break;

                case 228:
                    m = 83;
                    break;

                case 229:
                    m = 158;
                    break;

                case 230:
                    m = 91;
                    break;

                case 231:
                    m = 156;
                    break;

                case 232:
                    m = 68;
                    break;

                case 233:
                    m = 102;
                    break;

                case 234:
                    m = 200;
                    break;

                case 235:
                    m = 201;
                    break;

                case 236:
                    m = 170;
                    break;

                case 237:
                    m = 251;
                    break;

                case 238:
                    m = 71;
                    break;

                case 239:
                    m = 246;
                    break;

                case 240:
                    m = 7;
                    break;

                case 241:
                    m = 240;
                    break;

                case 242:
                    m = 32;
                    break;

                case 243:
                    m = 173;
                    break;

                case 244:
                    m = 100;
                    break;

                case 245:
                    m = 239;
                    break;

                case 246:
                    m = 196;
                    break;

                case 247:
                    m = 17;
                    break;

                case 248:
                    m = 67;
                    break;

                case 249:
                    m = 29;
                    break;

                case 250:
                    m = 117;
                    break;

                case 251:
                    m = 57;
                    break;

                case 252:
                    m = 242;
                    break;

                case 253:
                    m = 190;
                    break;

                case 254:
                    m = 154;
                    break;

                default:
                    m = 219;
                    break;
            }
            int l = m;
            // Two 8-bit starting keys come from j: the low byte for even positions and the second
            // byte for odd positions, each reduced by m modulo 256. For example, a low byte of 16
            // with m = 92 gives 16 - 92 + 256 = 180.
            int evenKey = (j & 0xff) - l;
            if (evenKey < 0)
                evenKey += 256;
            int oddKey = ((j & 0xffff) >>> 8) - l;
            if (oddKey < 0)
                oddKey += 256;
            // Each character is XORed with the key for its parity. That key is then rotated right
            // by 3 within 8 bits and mixed with the character just produced, so every output
            // depends on all earlier characters of the same parity. For example, key 0x01 rotates
            // to 0x20 before the XOR.
            for (int n = 0; n < chars.length; n++)
                if (n % 2 == 0)
                {
                    chars[n] ^= evenKey;
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xff;
                }
                else
                {
                    chars[n] ^= oddKey;
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xff;
                }

            // Interning makes every lookup return the same String instance as any equal literal.
            JA_DSAPublicKey.decodedStrings[k] = (new String(chars)).intern();
        }
        return JA_DSAPublicKey.decodedStrings[k];
    }

    /**
     * The unchecked cast to T is erased, so the original Throwable leaves unchanged even when it
     * is checked and undeclared. Callers write throw rethrow(t) only to satisfy the compiler; the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T
    {
        throw (T) thrown;
    }

    /**
     * Dispatches on the get-format names. The two encoded formats clear the public value, demand
     * exactly one byte array and decode it into this key. The full-key and public-value formats
     * delegate to their setters. Any other name clears the public value and then throws
     * JSAFE_UnimplementedException.
     */
    public void setKeyData(String format, byte[][] data)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException
    { try {
        try {
            if (format.compareTo(decodeString(-8911, 10079)) == 0)
            {
                try {
                    clearPublicValue();
                    // A null or wrong-size array is refused before data[0] is read.
                    if ((data == null) || (data.length != 1))
                        throw new JSAFE_UnimplementedException(decodeString(-8912, 26595));
                } catch (JSAFE_UnimplementedException ex) {
                    throw wrapException(ex);
                }
                // Decoding starts at offset 0 of the single element and writes the result into
                // this key.
                DSAPublicKeyEncoding.decode(this, data[0], 0);
            }
            else if (format.compareTo(decodeString(-8907, 13137)) == 0)
            {
                try {
                    clearPublicValue();
                    if ((data == null) || (data.length != 1))
                        throw new JSAFE_UnimplementedException(decodeString(-8912, 26595));
                } catch (JSAFE_UnimplementedException ex) {
                    throw wrapException(ex);
                }
                DSAPublicKeyEncoding.decode(this, data[0], 0);
            }
            else if (format.compareTo(decodeString(-8909, 18609)) == 0)
                setKeyData(data);
            else if (format.compareTo(decodeString(-8922, -12881)) == 0)
                setPublicValueData(data);
            else
            {
                // Clearing happens before the throw, so the previous public value is lost even
                // when the call fails.
                clearPublicValue();
                throw new JSAFE_UnimplementedException(decodeString(-8928, 10175));
            }
        } catch (JSAFE_UnimplementedException ex) {
            throw wrapException(ex);
        }
    } catch (Throwable throwable) {
        throw rethrow(throwable);
    }
    }

    /**
     * Loads all four components in export order: prime, subprime, generator, public value. The old
     * public value and parameters are both cleared first, so a failure part way leaves only the
     * components stored before it.
     */
    public void setKeyData(byte[][] data)
            throws JSAFE_InvalidKeyException
    {
        try {
            try {
                clearPublicValue();
                clearKeyParams();
                // Exactly four entries are required, matching the layout getKeyData() produces.
                if ((data == null) || (data.length != 4))
                    throw new JSAFE_InvalidKeyException(decodeString(-8927, -25961));
            } catch (NullPointerException nullPointerException) {
                throw wrapException(nullPointerException);
            }
            try {
                // -1 turns off the caller-supplied prime limit, leaving only the fixed 512 to
                // 4096-bit range. The parameters are stored before the public value so that
                // setPublicValue can check the value against the prime.
                setDomainParameters(-1, data[0], 0, data[0].length,
                                data[1], 0, data[1].length,
                                data[2], 0, data[2].length);
                setPublicValue(data[3], 0, data[3].length);
            } catch (NullPointerException nullPointerException) {
                // A null element shows up as a NullPointerException from .length and is reported
                // as an invalid key.
                throw new JSAFE_InvalidKeyException(decodeString(-8899, 20422));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Accepts exactly one non-null array and stores it as the public value. setPublicValue
     * range-checks it only when domain parameters are already present.
     */
    private void setPublicValueData(byte[][] data) 
            throws JSAFE_InvalidKeyException
    {
        try {
            try {
                clearPublicValue();
                if ((data == null) || (data.length != 1))
                    throw new JSAFE_InvalidKeyException(decodeString(-8925, -21137));
            } catch (JSAFE_InvalidKeyException ex) {
                throw wrapException(ex);
            }
            try {
                // A null element is refused here, before setPublicValue reads its length.
                if (data[0] == null)
                    throw new JSAFE_InvalidKeyException(decodeString(-8899, 20422));
            } catch (JSAFE_InvalidKeyException ex) {
                throw wrapException(ex);
            }
            setPublicValue(data[0], 0, data[0].length);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Replaces only the public value before decoding from the given offset. Any stored domain
     * parameters stay unless the decoder replaces them.
     */
    public void setEncodedKey(byte[] encoding, int offset)
            throws JSAFE_InvalidKeyException
    {
        clearPublicValue();
        DSAPublicKeyEncoding.decode(this, encoding, offset);
    }

    /**
     * Stores prime, subprime and generator from slices of caller arrays, copying them so later
     * changes to the inputs do not reach the key. Each slice must hold a non-zero byte at or after
     * its offset. maxPrimeBits is an extra upper limit, where -1 means none.
     */
    void setDomainParameters(int maxPrimeBits, byte[] primeBytes, int primeOffset, int primeLength,
            byte[] subprimeBytes, int subprimeOffset, int subprimeLength,
            byte[] generatorBytes, int generatorOffset, int generatorLength)
            throws JSAFE_InvalidKeyException
    {
        try {
            String[] flags = JSAFE_Object.getFlowFlags();
            // Old parameters are cleared first. A rejected call therefore leaves the key without
            // domain parameters, or with only those stored before the failing check.
            clearKeyParams();
            // skip leading zero bytes
            while (primeBytes[primeOffset] == 0)
            {
                primeOffset++;
                primeLength--;
                // With flow flags set, the zero skip stops after one byte.
                if (flags != null)
                    break;
            }
            this.prime = new byte[primeLength];
            System.arraycopy(primeBytes, primeOffset, this.prime, 0, primeLength);
            // The bit length starts at eight per byte and loses one for each leading zero bit of
            // the first byte. For example, 64 bytes led by 0x0F give 512 - 4 = 508 bits, which the
            // range check below rejects.
            this.primeBits = (8 * this.prime.length);
            int i = this.prime[0] & 0xFF;
            // The loop tests the top bit of the shifted first byte and ends once a set bit reaches
            // bit 7. A non-zero byte needs at most seven shifts.
            for (int j = i & 0x80; j == 0; j = i & 0x80)
            {
                this.primeBits -= 1;
                i <<= 1;
                if (flags != null)
                    break;
            }
            try {
                // The caller's limit is checked before the fixed range.
                if ((maxPrimeBits != -1) && (this.primeBits > maxPrimeBits))
                    throw new JSAFE_InvalidKeyException(decodeString(-8926, -10711));
            } catch (JSAFE_InvalidKeyException ex) {
                throw wrapException(ex);
            }
            try {
                // The range is 512 to 4096 inclusive, the same bounds that getMinimumKeyLength and
                // getMaximumKeyLength report.
                if ((this.primeBits < 512) || (this.primeBits > 4096))
                    throw new JSAFE_InvalidKeyException(decodeString(-8910, 30925));
            } catch (JSAFE_InvalidKeyException ex) {
                throw wrapException(ex);
            }
            // The subprime gets the same zero stripping and bit counting as the prime.
            while (subprimeBytes[subprimeOffset] == 0)
            {
                subprimeOffset++;
                subprimeLength--;
                if (flags != null)
                    break;
            }
            this.subprime = new byte[subprimeLength];
            System.arraycopy(subprimeBytes, subprimeOffset, this.subprime, 0, subprimeLength);
            this.subprimeBits = (8 * this.subprime.length);
            i = this.subprime[0] & 0xFF;
            for (int j = i & 0x80; j == 0; j = i & 0x80)
            {
                this.subprimeBits -= 1;
                i <<= 1;
                if (flags != null)
                    break;
            }
            try {
                // Together these two comparisons allow exactly 160 bits. A 20-byte subprime led by
                // 0x7F has 159 bits and is refused.
                if ((this.subprimeBits < 160) || (this.subprimeBits > 160))
                    throw new JSAFE_InvalidKeyException(decodeString(-8924, -26735));
            } catch (JSAFE_InvalidKeyException ex) {
                throw wrapException(ex);
            }
            // Generator zeros are stripped too, but no bit length is kept for it.
            while (generatorBytes[generatorOffset] == 0)
            {
                generatorOffset++;
                generatorLength--;
                if (flags != null)
                    break;
            }
            try {
                this.generator = new byte[generatorLength];
                System.arraycopy(generatorBytes, generatorOffset, this.generator, 0,
                                generatorLength);
                // With leading zeros stripped from both, a generator with more bytes than the
                // prime is larger than it.
                if (this.generator.length > this.prime.length)
                    throw new JSAFE_InvalidKeyException(decodeString(-8903, -19953));
            } catch (JSAFE_InvalidKeyException ex) {
                throw wrapException(ex);
            }
            // the generator must be smaller than the prime
            if (this.generator.length == this.prime.length)
            {
                // Equal lengths need a byte-by-byte compare from the most significant end: the
                // first smaller byte accepts and the first larger byte rejects. For example, prime
                // C5 10 and generator C5 20 tie at byte 0 and fail at byte 1.
                int k = 0;
                while (k < this.generator.length)
                {
                    if ((this.generator[k] & 0xFF) < (this.prime[k] & 0xFF))
                        break;
                    try {
                        if ((this.generator[k] & 0xFF) > (this.prime[k] & 0xFF))
                            throw new JSAFE_InvalidKeyException(decodeString(-8908, -6493));
                    } catch (JSAFE_InvalidKeyException ex) {
                        throw wrapException(ex);
                    }
                    k++;
                    if (flags != null)
                        break;
                }
                try {
                    // k reaching the end means every byte matched, so the generator equals the
                    // prime and is refused.
                    if (k >= this.generator.length)
                        throw new JSAFE_InvalidKeyException(decodeString(-8908, -6493));
                } catch (JSAFE_InvalidKeyException ex) {
                    throw wrapException(ex);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Strips leading zeros from the slice and copies it as the new public value. When all domain
     * parameters exist, it then requires the value to be below the prime, using the same
     * length-then-bytes rule as the generator check.
     */
    void setPublicValue(byte[] value, int offset, int length)
            throws JSAFE_InvalidKeyException
    {
        try {
            String[] flags = JSAFE_Object.getFlowFlags();
            // Clearing first means that a failure while stripping or copying leaves no public
            // value.
            clearPublicValue();
            while (value[offset] == 0)
            {
                offset++;
                length--;
                // With flow flags set, the zero skip stops after one byte.
                if (flags != null)
                    break;
            }
            try {
                this.publicValue = new byte[length];
                System.arraycopy(value, offset, this.publicValue, 0,
                                length);
                // Without domain parameters there is nothing to compare against, so any length is
                // accepted here.
                if ((this.prime == null) || (this.subprime == null)
                                || (this.generator == null))
                    return;
                // More bytes than the prime, after stripping, means a larger number.
                if (this.publicValue.length > this.prime.length)
                    throw new JSAFE_InvalidKeyException(decodeString(-8897, -2319));
            } catch (JSAFE_InvalidKeyException ex) {
                throw wrapException(ex);
            }
            // the public value must be smaller than the prime
            if (this.publicValue.length == this.prime.length)
            {
                // This is the same most-significant-first compare as for the generator. A value
                // equal to the prime runs through every byte and is caught by the check after the
                // loop.
                int k = 0;
                while (k < this.publicValue.length)
                {
                    if ((this.publicValue[k] & 0xFF) < (this.prime[k] & 0xFF))
                        break;
                    try {
                        if ((this.publicValue[k] & 0xFF) > (this.prime[k] & 0xFF))
                            throw new JSAFE_InvalidKeyException(decodeString(-8900, 28223));
                    } catch (JSAFE_InvalidKeyException ex) {
                        throw wrapException(ex);
                    }
                    k++;
                    if (flags != null)
                        break;
                }
                try {
                    // k reaching the end means all bytes were equal, so the value equals the prime
                    // and is refused.
                    if (k >= this.publicValue.length)
                        throw new JSAFE_InvalidKeyException(decodeString(-8900, 28223));
                } catch (JSAFE_InvalidKeyException ex) {
                    throw wrapException(ex);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Passes the current array to overwrite before dropping the reference. Every setter that
     * replaces the public value calls this first.
     */
    private void clearPublicValue()
    {
        overwrite(this.publicValue);
        this.publicValue = null;
    }

    /**
     * Does the same for the three domain parameters and resets both bit lengths to 0, so the
     * lengths never describe arrays that are gone.
     */
    private void clearKeyParams()
    {
        overwrite(this.prime);
        overwrite(this.generator);
        overwrite(this.subprime);
        this.generator = null;
        this.subprime = null;
        this.prime = null;
        this.subprimeBits = 0;
        this.primeBits = 0;
    }

    /**
     * Runs the base-class cleanup first, then clears this class's public value and domain
     * parameters.
     */
    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        clearPublicValue();
        clearKeyParams();
    }

    /**
     * Clears the key material when the object is finalized. The finally block makes sure the base
     * finalizer still runs if clearing throws.
     */
    protected void finalize()
    {
        try {
            clearSensitiveData();
        } finally {
            super.finalize();
        }
    }

    // Unpacks the length-prefixed, masked string table used by decodeString.
    static
    {
        // Both unpacking passes append to this one array, and count tracks the next free slot
        // across them.
        String[] strings = new String[24];
        int count = 0;
        String str = "";
        int length = str.length();
        // The first chunk length is fixed at 15. After each chunk, the character that follows it
        // gives the next chunk's length, so the data is a chain of length-prefixed pieces.
        char c = '\017';
        int pos = -1;
        // Each pass runs only when its source text has characters.
        if (length > 0) do
        {
            // Skips past the length character to the chunk's first character.
            pos++;
            char[] chars = str.substring(pos, pos + c).toCharArray();
            int n = 0;
            do
            {
                // The per-position mask repeats every seven characters.
                int mask = n % 7;
                if (mask == 0)
                    mask = 92;
                else if (mask == 1)
                    mask = 69;
                else if (mask == 2)
                    mask = 114;
                else if (mask == 3)
                    mask = 64;
                else if (mask == 4)
                    mask = 38;
                else if (mask == 5)
                    mask = 106;
                else
                    mask = 99;
                // The first pass XORs with 29 ^ mask. At position 0 the mask is 92, giving 29 ^ 92
                // = 65.
                chars[n] = (char)(chars[n] ^ (29 ^ mask));
                n++;
            }
            while (n < chars.length);
            strings[count++] = new String(chars).intern();
            // Moves to the length character of the next chunk, if any remains.
            pos += c;
            if (pos < length)
                c = str.charAt(pos);
        }
        while (pos < length);
        str = "";
        length = str.length();
        c = '\017';
        pos = -1;
        if (length > 0) do
        {
            pos++;
            char[] chars = str.substring(pos, pos + c).toCharArray();
            int n = 0;
            do
            {
                int mask = n % 7;
                if (mask == 0)
                    mask = 92;
                else if (mask == 1)
                    mask = 69;
                else if (mask == 2)
                    mask = 114;
                else if (mask == 3)
                    mask = 64;
                else if (mask == 4)
                    mask = 38;
                else if (mask == 5)
                    mask = 106;
                else
                    mask = 99;
                // The second pass uses 106 instead of 29. At position 0 this gives 106 ^ 92 = 54.
                chars[n] = (char)(chars[n] ^ (106 ^ mask));
                n++;
            }
            while (n < chars.length);
            strings[count++] = new String(chars).intern();
            pos += c;
            if (pos < length)
                c = str.charAt(pos);
        }
        while (pos < length);
        // Slots beyond the unpacked count stay null, and decodeString returns an empty string for
        // them.
        encodedStrings = strings;
        // The cache has the same 24 slots and starts with all of them null.
        decodedStrings = new String[24];
    }
}
