/*
 * Holds a Diffie-Hellman private key as four pieces: a prime, a generator, a private-value bit
 * length and the private value itself, each validated as it is set. Callers fill the key through
 * setKeyData by format name, which routes to setParameters and setPrivateValue; those strip
 * leading zero bytes, check sizes against the prime, and hand the private value to a masker so it
 * stays masked while stored. Getters and serialization unmask, copy and re-mask, and the clear
 * methods wipe the arrays and reset privateLength to 0, the state meaning no parameters are held.
 * Parameters must be set before the private value, since its bit-length check reads privateLength.
 * Format names and messages come from lookupString, which decodes entries of a static table once
 * and caches them.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable with a transient masker, so writeObject and readObject manage masking around
 * default serialization; clone builds a fresh instance field by field rather than calling
 * super.clone.
 */
public class JA_DHPrivateKey
extends JSAFE_PrivateKey
implements JSAFE_Key, Cloneable, Serializable {
    /**
     * Prime modulus as unsigned big-endian bytes with leading zero bytes removed, so prime[0] is
     * nonzero and its length sets the key size; null until setParameters succeeds.
     */
    private byte[] prime;
    /**
     * Generator in the same form; once setParameters accepts it, it has fewer bytes than the prime
     * or, at equal length, is numerically smaller.
     */
    private byte[] generator;
    /**
     * Allowed bit length of the private value: set by setParameters to between 160 and one less
     * than the prime's bit count, and 0 when no parameters are held, which makes setPrivateValue
     * skip its length check.
     */
    private int privateLength;
    /**
     * Masker over privateValue; transient, so readObject rebuilds it through restoreGuard, and it
     * is replaced whenever the private value is set, cloned or cleared.
     */
    private transient KeyMasker masker;
    /**
     * Private value, stripped of leading zero bytes and held in masked form; code that reads it
     * calls masker.unmask() first and masker.mask() afterward.
     */
    private byte[] privateValue;
    /**
     * Encoded string table filled by the static initializer, with 19 slots addressed by the index
     * lookupString derives from its id.
     */
    private static final String[] encodedStrings;
    /**
     * Cache parallel to encodedStrings; a slot is filled the first time lookupString decodes it
     * and reused after that.
     */
    private static final String[] decodedStrings;

    static {
        // One slot for each index lookupString can reach; count tracks the next free slot across
        // both blobs.
        String[] strings = new String[19];
        int count = 0;
        // Each block holds length-prefixed chunks whose chars are masked per position
        String blob = "";
        // The loop runs only while the blob is non-empty; the first chunk is 12 chars long ('\f'),
        // and every later chunk is preceded by one char that gives its length.
        int blobLength = blob.length();
        int chunkLength = '\f';
        int pos = 0;
        while (blobLength > 0) {
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The position in the chunk modulo 7 picks one of seven masks; each char is then
                // XORed with 14 ^ mask, so position 0 uses 14 ^ 44 = 34 and position 7 reuses that
                // value.
                switch (k % 7) {
                    case 0: {
                        mask = 44;
                        break;
                    }
                    case 1: {
                        mask = 27;
                        break;
                    }
                    case 2: {
                        mask = 43;
                        break;
                    }
                    case 3: {
                        mask = 96;
                        break;
                    }
                    case 4: {
                        mask = 62;
                        break;
                    }
                    case 5: {
                        mask = 15;
                        break;
                    }
                    default: {
                        mask = 66;
                    }
                }
                chars[k] = (char)(chars[k] ^ (14 ^ mask));
            }
            // Interned so equal strings share one instance; count advances by one per chunk.
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            // Stops at the blob's end; otherwise the char at pos is the next chunk's length and
            // pos steps past it.
            if (pos >= blobLength) {
                break;
            }
            chunkLength = blob.charAt(pos);
            ++pos;
        }
        // Same layout as the first blob, but its first chunk is 25 chars long and chars are XORed
        // with 45 ^ mask, so position 0 uses 45 ^ 44 = 1.
        String secondBlob = "";
        int secondBlobLength = secondBlob.length();
        int secondChunkLength = '\u0019';
        int secondPos = 0;
        while (secondBlobLength > 0) {
            char[] chars = secondBlob.substring(secondPos, secondPos + secondChunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0: {
                        mask = 44;
                        break;
                    }
                    case 1: {
                        mask = 27;
                        break;
                    }
                    case 2: {
                        mask = 43;
                        break;
                    }
                    case 3: {
                        mask = 96;
                        break;
                    }
                    case 4: {
                        mask = 62;
                        break;
                    }
                    case 5: {
                        mask = 15;
                        break;
                    }
                    default: {
                        mask = 66;
                    }
                }
                chars[k] = (char)(chars[k] ^ (45 ^ mask));
            }
            // count carries on from the first loop, so these strings fill the slots after the
            // first blob's.
            strings[count++] = new String(chars).intern();
            secondPos += secondChunkLength;
            if (secondPos >= secondBlobLength) {
                break;
            }
            secondChunkLength = secondBlob.charAt(secondPos);
            ++secondPos;
        }
        // Both tables stay at 19 entries; decodedStrings starts all null and lookupString fills it
        // on demand.
        encodedStrings = strings;
        decodedStrings = new String[19];
    }

    @Override
    public String getAlgorithm() {
        // lookupString maps id -30451 to index 16: its low 16 bits are 0x890D, and 0x890D ^ 0x891D
        // = 0x0010.
        return JA_DHPrivateKey.lookupString(-30451, 11079);
    }

    /**
     * Uses the same three lookup ids that setKeyData(String, byte[][]) compares against, so every
     * listed name is one that method accepts.
     */
    public String[] getSupportedSetFormats() {
        return new String[]{JA_DHPrivateKey.lookupString(-30444, -2708), JA_DHPrivateKey.lookupString(-30439, -17865), JA_DHPrivateKey.lookupString(-30442, -21885)};
    }

    /**
     * Lists the same names as getSupportedSetFormats, dropping the full-form name (id -30444) when
     * prime or generator is missing and returning none when no private value is held.
     */
    public String[] getSupportedGetFormats() {
        if (this.privateValue == null) {
            return new String[0];
        }
        if (this.prime == null || this.generator == null) {
            return new String[]{JA_DHPrivateKey.lookupString(-30439, -17865), JA_DHPrivateKey.lookupString(-30442, -21885)};
        }
        return new String[]{JA_DHPrivateKey.lookupString(-30444, -2708), JA_DHPrivateKey.lookupString(-30439, -17865), JA_DHPrivateKey.lookupString(-30442, -21885)};
    }

    /**
     * Dispatches on the format name to the four-array setter, the encoded setter or the
     * private-value setter, comparing with compareTo so only an exact match selects a branch.
     */
    public void setKeyData(String format, byte[][] keyData) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        if (format.compareTo(JA_DHPrivateKey.lookupString(-30444, -2708)) == 0) {
            this.setKeyData(keyData);
            return;
        }
        // The encoded form takes exactly one array; a null or wrong-sized argument clears the
        // private value before throwing.
        if (format.compareTo(JA_DHPrivateKey.lookupString(-30442, -21885)) == 0) {
            if (keyData == null || keyData.length != 1) {
                this.clearPrivateValue();
                throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30447, -5727));
            }
            this.setEncodedKeyData(keyData[0], 0);
            return;
        }
        if (format.compareTo(JA_DHPrivateKey.lookupString(-30439, -17865)) == 0) {
            // Routes to setPrivateValueData, which keeps the current parameters so the new value
            // is checked against their privateLength.
            this.setPrivateValueData(keyData);
            return;
        }
        // An unknown name clears the private value before throwing, while the parameters are kept.
        this.clearPrivateValue();
        throw new JSAFE_UnimplementedException(JA_DHPrivateKey.lookupString(-30438, -32704));
    }

    /**
     * Expects arrays in the order prime, generator, private bit length, private value. Both parts
     * are cleared first, so any failure leaves the key without a private value.
     */
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        this.clearPrivateValue();
        this.clearParameters();
        if (keyData == null || keyData.length != 4) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30436, 26246));
        }
        try {
            // privateBits -1 with lengthGiven true makes setParameters read privateLength from
            // keyData[2]; parameters go first because setPrivateValue bounds the value by that
            // length.
            this.setParameters(keyData[0], 0, keyData[0].length, keyData[1], 0, keyData[1].length, -1, true, keyData[2], 0, keyData[2].length);
            this.setPrivateValue(keyData[3], 0, keyData[3].length);
        }
        catch (NullPointerException nullPointerException) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30448, -24803));
        }
    }

    /**
     * Replaces only the private value; with parameters held the value must fit in privateLength,
     * and without them (privateLength 0) any length is accepted.
     */
    public void setPrivateValueData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        this.clearPrivateValue();
        if (keyData == null || keyData.length != 1) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30452, 6419));
        }
        // Checked here because keyData[0].length below would otherwise throw a
        // NullPointerException, which this method does not catch.
        if (keyData[0] == null) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30448, -24803));
        }
        this.setPrivateValue(keyData[0], 0, keyData[0].length);
    }

    /**
     * Clears both parts, then hands the bytes from offset on to DHPrivateKeyEncoding.decode with
     * this key as its target.
     */
    public void setEncodedKeyData(byte[] encoded, int offset) throws JSAFE_InvalidKeyException {
        this.clearPrivateValue();
        this.clearParameters();
        DHPrivateKeyEncoding.decode(this, encoded, offset);
    }

    /**
     * Validates and stores prime, generator and privateLength from slices of the given arrays.
     * privateBits other than -1 fixes the length directly; -1 with lengthGiven reads it from
     * lengthData; -1 without lengthGiven leaves it at one less than the prime's bit count.
     */
    void setParameters(byte[] primeData, int primeOffset, int primeLength, byte[] baseData, int baseOffset, int baseLength, int privateBits, boolean lengthGiven, byte[] lengthData, int lengthOffset, int lengthSize) throws JSAFE_InvalidKeyException {
        // Every loop in this method stops after one pass when getFlowFlags returns a non-null
        // array; the comments below describe the null case.
        String[] flowMarker = JSAFE_Object.getFlowFlags();
        this.clearParameters();
        // Skip leading zero bytes of the prime
        while (primeData[primeOffset] == 0) {
            --primeLength;
            ++primeOffset;
            if (flowMarker != null) break;
        }
        // The stored copy begins with a nonzero byte, which the bit-count loop below relies on to
        // end.
        this.prime = new byte[primeLength];
        System.arraycopy(primeData, primeOffset, this.prime, 0, primeLength);
        // Count the significant bits of the prime
        int primeBits = this.prime.length * 8;
        int topByte = this.prime[0] & 0xFF;
        int topBit = topByte & 0x80;
        // Shifts the top byte left until its high bit is set, taking one bit off per shift; a
        // 128-byte prime whose first byte is 0x7F gives 1024 - 1 = 1023 bits.
        while (topBit == 0) {
            --primeBits;
            topBit = (topByte <<= 1) & 0x80;
            if (flowMarker != null) break;
        }
        // Same bounds as getMinimumKeyLength and getMaximumKeyLength: 256 to 2048 significant
        // bits.
        if (primeBits < 256 || primeBits > 2048) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30437, -3525));
        }
        // The generator gets the same zero stripping, so the length checks below compare
        // significant byte counts.
        while (baseData[baseOffset] == 0) {
            --baseLength;
            ++baseOffset;
            if (flowMarker != null) break;
        }
        this.generator = new byte[baseLength];
        System.arraycopy(baseData, baseOffset, this.generator, 0, baseLength);
        // A generator with more significant bytes than the prime is larger than it.
        if (this.generator.length > this.prime.length) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30449, 17839));
        }
        // A generator as long as the prime must still be smaller than it
        if (this.generator.length == this.prime.length) {
            int i = 0;
            // Walks while each generator byte is not below the prime's: a larger byte means a
            // larger generator and throws, and a smaller byte ends the walk and accepts. For prime
            // {0xC3, 0x10} and generator {0xC3, 0x0F}, index 0 ties and index 1 stops the loop at
            // i = 1.
            while (i < this.generator.length && (this.generator[i] & 0xFF) >= (this.prime[i] & 0xFF)) {
                if ((this.generator[i] & 0xFF) > (this.prime[i] & 0xFF)) {
                    throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30443, 28674));
                }
                ++i;
                if (flowMarker != null) break;
            }
            // Reaching the end means every byte tied, so the generator equals the prime and is
            // rejected.
            if (i >= this.generator.length) {
                throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30443, 28674));
            }
        }
        // Default bound when no length is supplied: one bit below the prime's size, e.g. 1023 for
        // a 1024-bit prime.
        this.privateLength = primeBits - 1;
        if (privateBits != -1) {
            this.privateLength = privateBits;
        }
        if (lengthGiven && (privateBits == -1 || flowMarker != null)) {
            // Big-endian private length in bits
            this.privateLength = 0;
            // Each byte shifts the total left by 8 and ORs in the next, so lengthData {0x01, 0x00}
            // gives 256.
            for (int i = 0; i < lengthSize; ++i) {
                this.privateLength <<= 8;
                this.privateLength |= lengthData[i + lengthOffset] & 0xFF;
                if (flowMarker != null) break;
            }
        }
        // Accepted lengths run from 160 up to primeBits - 1, so a privateLength of 0 never leaves
        // this method without an exception.
        if (this.privateLength >= primeBits || this.privateLength < 160) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30433, 5610));
        }
    }

    /**
     * Stores a private value from a slice of data after stripping leading zero bytes; data must
     * hold a nonzero byte from offset on. When parameters are held, the value's bit count must not
     * exceed privateLength.
     */
    void setPrivateValue(byte[] data, int offset, int length) throws JSAFE_InvalidKeyException {
        // As in setParameters, each loop here stops after one pass when getFlowFlags returns
        // non-null.
        String[] flowMarker = JSAFE_Object.getFlowFlags();
        this.clearPrivateValue();
        while (data[offset] == 0) {
            --length;
            ++offset;
            if (flowMarker != null) break;
        }
        this.privateValue = new byte[length];
        System.arraycopy(data, offset, this.privateValue, 0, length);
        // privateLength 0 means no parameters are held, so there is nothing to bound the value by
        // and it is stored as given.
        if (this.privateLength == 0) {
            // The masker is created over the stored array and applied at once, so the field is
            // held masked from here on.
            this.masker = JSAFE_Obfuscator.createMasker(this.privateValue);
            this.masker.mask();
            return;
        }
        int valueBits = this.privateValue.length * 8;
        int topByte = this.privateValue[0] & 0xFF;
        int topBit = topByte & 0x80;
        // Same bit count as for the prime: a 20-byte value starting with 0x01 takes seven shifts
        // to reach the high bit and has 160 - 7 = 153 significant bits.
        while (topBit == 0) {
            --valueBits;
            topBit = (topByte <<= 1) & 0x80;
            if (flowMarker != null) break;
        }
        // A value exactly privateLength bits long is allowed; one bit more is refused.
        if (valueBits > this.privateLength) {
            throw new JSAFE_InvalidKeyException(JA_DHPrivateKey.lookupString(-30440, 5661));
        }
        this.masker = JSAFE_Obfuscator.createMasker(this.privateValue);
        this.masker.mask();
    }

    /**
     * Matches the upper bound setParameters enforces on the prime's bit count.
     */
    public int getMaximumKeyLength() {
        return 2048;
    }

    /**
     * Matches the lower bound setParameters enforces on the prime's bit count.
     */
    public int getMinimumKeyLength() {
        return 256;
    }

    /**
     * Dispatches on the format name to the encoded form, the private value alone or the four-array
     * form; these names are fetched through their own lookup ids, distinct from those setKeyData
     * uses.
     */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (format.compareTo(JA_DHPrivateKey.lookupString(-30441, -12289)) == 0) {
            return this.getEncodedKeyData();
        }
        if (format.compareTo(JA_DHPrivateKey.lookupString(-30445, 20770)) == 0) {
            return this.getPrivateValue();
        }
        // Any name other than the three raises JSAFE_UnimplementedException; the third name falls
        // through to the four-array getKeyData.
        if (format.compareTo(JA_DHPrivateKey.lookupString(-30435, 7502)) != 0) {
            throw new JSAFE_UnimplementedException(JA_DHPrivateKey.lookupString(-30434, 19259));
        }
        return this.getKeyData();
    }

    /**
     * Returns fresh copies in the order setKeyData(byte[][]) accepts: prime, generator,
     * privateLength as big-endian bytes, private value; if any part is missing the result is an
     * empty array.
     */
    @Override
    public byte[][] getKeyData() {
        // As elsewhere, the length-encoding loop stops after one pass when getFlowFlags returns
        // non-null.
        String[] flowMarker = JSAFE_Object.getFlowFlags();
        if (this.prime != null && this.generator != null && this.privateValue != null) {
            // Fewest bytes that hold the private length
            int lengthBytes = 4;
            // privateLength 1023 passes the 65535 test but not the 255 test, leaving 2 bytes.
            if (this.privateLength <= 16777215) {
                --lengthBytes;
                if (this.privateLength <= 65535) {
                    --lengthBytes;
                    if (this.privateLength <= 255) {
                        --lengthBytes;
                    }
                }
            }
            byte[] lengthData = new byte[lengthBytes];
            int shift = 0;
            // Fills from the last byte toward the first, 8 bits at a time, so 1023 becomes {0x03,
            // 0xFF}.
            for (int i = lengthData.length - 1; i >= 0; --i) {
                lengthData[i] = (byte)(this.privateLength >>> shift & 0xFF);
                shift += 8;
                if (flowMarker != null) break;
            }
            byte[] primeCopy = new byte[this.prime.length];
            System.arraycopy(this.prime, 0, primeCopy, 0, this.prime.length);
            int generatorLength = this.generator.length;
            byte[] generatorCopy = new byte[generatorLength];
            System.arraycopy(this.generator, 0, generatorCopy, 0, this.generator.length);
            byte[] privateCopy = new byte[this.privateValue.length];
            // The private value is unmasked only for the copy and re-masked straight after,
            // leaving the stored field masked on return.
            this.masker.unmask();
            System.arraycopy(this.privateValue, 0, privateCopy, 0, this.privateValue.length);
            this.masker.mask();
            return new byte[][]{primeCopy, generatorCopy, lengthData, privateCopy};
        }
        return new byte[0][];
    }

    /**
     * Copy of the private value alone as a one-element array, or an empty array when none is held.
     */
    private byte[][] getPrivateValue() {
        if (this.privateValue == null) {
            return new byte[0][];
        }
        byte[] privateCopy = new byte[this.privateValue.length];
        this.masker.unmask();
        System.arraycopy(this.privateValue, 0, privateCopy, 0, this.privateValue.length);
        this.masker.mask();
        return new byte[][]{privateCopy};
    }

    /**
     * Encodes the three parts plus privateLength through DHPrivateKeyEncoding, returning a
     * one-element array, or an empty one when a part is missing or encoding throws a
     * JSAFE_Exception.
     */
    private byte[][] getEncodedKeyData() {
        if (this.prime == null || this.generator == null || this.privateValue == null) {
            return new byte[0][];
        }
        // The encoder is given the stored private array, so it is unmasked for the duration of the
        // call.
        this.masker.unmask();
        try {
            byte[] returnValueArray = DHPrivateKeyEncoding.encode(this.prime, this.generator, this.privateValue, this.privateLength);
            return new byte[][]{returnValueArray};
        }
        catch (JSAFE_Exception jsafeException) {
            return new byte[0][];
        }
        finally {
            // Runs on normal return and on the caught exception alike, so the stored value is
            // re-masked either way.
            this.masker.mask();
        }
    }

    /**
     * masker is transient, so the private value is unmasked while default serialization writes the
     * fields and masked again afterward; the stream therefore carries the unmasked bytes.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        this.unlockPrivateValue();
        stream.defaultWriteObject();
        this.lockPrivateValue();
    }

    /**
     * Any failure in default deserialization is rethrown as a bare IOException.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        try {
            stream.defaultReadObject();
        }
        catch (Exception exception) {
            throw new IOException();
        }
        // The fields just read hold the unmasked value and no masker, so a new masker is built and
        // applied.
        this.restoreGuard();
    }

    /**
     * Both helpers do nothing when no masker exists, which is the case while no private value has
     * been set.
     */
    private void unlockPrivateValue() {
        if (this.masker != null) {
            this.masker.unmask();
        }
    }

    private void lockPrivateValue() {
        if (this.masker != null) {
            this.masker.mask();
        }
    }

    /**
     * A key read without a private value keeps a null masker.
     */
    private void restoreGuard() {
        if (this.privateValue != null) {
            this.masker = JSAFE_Obfuscator.createMasker(this.privateValue);
            this.masker.mask();
        }
    }

    /**
     * Equal only to another JA_DHPrivateKey whose data matches under dataEquals, although
     * dataEquals itself accepts any JSAFE_PrivateKey.
     */
    public boolean equals(Object object) {
        if (!(object instanceof JA_DHPrivateKey)) {
            return false;
        }
        return this.dataEquals(object);
    }

    /**
     * Compares key material with another private key through that key's public getKeyData
     * interface; any exception, including a failed cast, yields false.
     */
    public boolean dataEquals(Object object) {
        // Besides ending the format search after one pass, a non-null getFlowFlags result makes
        // this method also fetch the other key's full form and pass its fourth array to overwrite.
        String[] flowMarker = JSAFE_Object.getFlowFlags();
        byte[][] otherData = null;
        try {
            JSAFE_PrivateKey other = (JSAFE_PrivateKey)object;
            // With no private value here, the other key matches only if its algorithm name matches
            // and it too reports no readable formats.
            if (this.privateValue == null) {
                if (other.getAlgorithm().compareTo(JA_DHPrivateKey.lookupString(-30446, -29907)) != 0) {
                    return false;
                }
                if (other.getSupportedGetFormats().length == 0) {
                    return true;
                }
                return false;
            }
            if (this.prime != null && this.generator != null) {
                // With parameters here, the other key's full four-array form is fetched so prime,
                // generator and value can all be compared.
                otherData = other.getKeyData(JA_DHPrivateKey.lookupString(-30444, -2708));
            } else {
                // Without parameters the other key must offer the private value format
                String[] formats = other.getSupportedGetFormats();
                int i = 0;
                while (i < formats.length) {
                    if (formats[i].compareTo(JA_DHPrivateKey.lookupString(-30439, -17865)) == 0) {
                        break;
                    }
                    ++i;
                    if (flowMarker != null) break;
                }
                // Reaching the end of the list means the other key offers no bare private value,
                // so the keys are reported as different.
                if (i == formats.length) {
                    return false;
                }
                otherData = other.getKeyData(JA_DHPrivateKey.lookupString(-30439, -17865));
                if (flowMarker != null) {
                    otherData = other.getKeyData(JA_DHPrivateKey.lookupString(-30444, -2708));
                }
            }
            int index = 0;
            // A multi-array result is the full form, whose private value sits at index 3; a
            // one-array result holds it at index 0. An empty result makes otherData[0] throw,
            // which the catch turns into false.
            if (otherData.length > 1) {
                if (!valuesEqual(this.prime, null, otherData[0], null)) {
                    return false;
                }
                if (!valuesEqual(this.generator, null, otherData[1], null)) {
                    return false;
                }
                index = 3;
            }
            // This key's masker is passed with its private value so valuesEqual can compare the
            // masked field; the other key's copy is passed with no masker.
            if (!valuesEqual(this.privateValue, this.masker, otherData[index], null)) {
                return false;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
        finally {
            // The arrays fetched from the other key are copies holding its private value, so the
            // one at index 0 or 3 goes to overwrite whether or not the comparison succeeded.
            if (otherData != null) {
                if (otherData.length == 1) {
                    this.overwrite(otherData[0]);
                }
                if (otherData.length > 3 || flowMarker != null) {
                    this.overwrite(otherData[3]);
                }
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        JA_DHPrivateKey copy = new JA_DHPrivateKey();
        if (this.prime != null) {
            copy.prime = (byte[])this.prime.clone();
        }
        if (this.generator != null) {
            copy.generator = (byte[])this.generator.clone();
        }
        // privateLength is copied even when 0, so a clone without parameters also skips the
        // bit-length check in setPrivateValue.
        copy.privateLength = this.privateLength;
        if (this.privateValue != null) {
            copy.privateValue = JSAFE_Obfuscator.copyArray(this.privateValue, this.masker);
            copy.masker = JSAFE_Obfuscator.attachMasker(copy.privateValue);
        }
        copy.copyBaseState(this);
        return copy;
    }

    private void clearPrivateValue() {
        if (this.privateValue == null) {
            return;
        }
        JSAFE_Obfuscator.clearArray(this.privateValue, this.masker);
        this.privateValue = null;
        this.masker = null;
    }

    /**
     * Resetting privateLength to 0 marks the key as having no parameters, turning off the bound in
     * setPrivateValue; with prime and generator null, getKeyData and getEncodedKeyData return
     * empty arrays.
     */
    private void clearParameters() {
        this.overwrite(this.prime);
        this.overwrite(this.generator);
        this.privateLength = 0;
        this.generator = null;
        this.prime = null;
    }

    /**
     * Clears the superclass state first, then the private value, then the parameters.
     */
    @Override
    public void clearSensitiveData() {
        super.clearSensitiveData();
        this.clearPrivateValue();
        this.clearParameters();
    }

    /**
     * Clears key material when the object is finalized; super.finalize runs even if clearing
     * throws.
     */
    @Override
    protected void finalize() {
        try {
            this.clearSensitiveData();
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Returns the string at the slot chosen by id, decoding it from encodedStrings on first use
     * and caching it in decodedStrings; seed supplies the two starting keys. A slot with no
     * encoded entry yields the empty string and is not cached.
     */
    private static String lookupString(int id, int seed) {
        // Only the low 16 bits of id ^ 0xFFFF891D matter; id -30451 has low bits 0x890D and gives
        // index 16.
        int index = (id ^ 0xFFFF891D) & 0xFFFF;
        if (decodedStrings[index] == null) {
            int start;
            if (encodedStrings[index] == null) return "";
            char[] chars = encodedStrings[index].toCharArray();
            // The low byte of the first encoded char picks a starting offset from this fixed
            // table; cases cover 0 to 254 and the default arm covers 255.
            switch (chars[0] & 0xFF) {
                case 0: {
                    start = 115;
                    break;
                }
                case 1: {
                    start = 191;
                    break;
                }
                case 2: {
                    start = 149;
                    break;
                }
                case 3: {
                    start = 187;
                    break;
                }
                case 4: {
                    start = 76;
                    break;
                }
                case 5: {
                    start = 58;
                    break;
                }
                case 6: {
                    start = 155;
                    break;
                }
                case 7: {
                    start = 250;
                    break;
                }
                case 8: {
                    start = 222;
                    break;
                }
                case 9: {
                    start = 143;
                    break;
                }
                case 10: {
                    start = 198;
                    break;
                }
                case 11: {
                    start = 253;
                    break;
                }
                case 12: {
                    start = 180;
                    break;
                }
                case 13: {
                    start = 248;
                    break;
                }
                case 14: {
                    start = 171;
                    break;
                }
                case 15: {
                    start = 70;
                    break;
                }
                case 16: {
                    start = 203;
                    break;
                }
                case 17: {
                    start = 216;
                    break;
                }
                case 18: {
                    start = 204;
                    break;
                }
                case 19: {
                    start = 55;
                    break;
                }
                case 20: {
                    start = 207;
                    break;
                }
                case 21: {
                    start = 225;
                    break;
                }
                case 22: {
                    start = 245;
                    break;
                }
                case 23: {
                    start = 218;
                    break;
                }
                case 24: {
                    start = 183;
                    break;
                }
                case 25: {
                    start = 184;
                    break;
                }
                case 26: {
                    start = 150;
                    break;
                }
                case 27: {
                    start = 85;
                    break;
                }
                case 28: {
                    start = 142;
                    break;
                }
                case 29: {
                    start = 53;
                    break;
                }
                case 30: {
                    start = 50;
                    break;
                }
                case 31: {
                    start = 56;
                    break;
                }
                case 32: {
                    start = 75;
                    break;
                }
                case 33: {
                    start = 252;
                    break;
                }
                case 34: {
                    start = 201;
                    break;
                }
                case 35: {
                    start = 210;
                    break;
                }
                case 36: {
                    start = 72;
                    break;
                }
                case 37: {
                    start = 114;
                    break;
                }
                case 38: {
                    start = 119;
                    break;
                }
                case 39: {
                    start = 39;
                    break;
                }
                case 40: {
                    start = 30;
                    break;
                }
                case 41: {
                    start = 64;
                    break;
                }
                case 42: {
                    start = 152;
                    break;
                }
                case 43: {
                    start = 135;
                    break;
                }
                case 44: {
                    start = 230;
                    break;
                }
                case 45: {
                    start = 146;
                    break;
                }
                case 46: {
                    start = 168;
                    break;
                }
                case 47: {
                    start = 255;
                    break;
                }
                case 48: {
                    start = 101;
                    break;
                }
                case 49: {
                    start = 194;
                    break;
                }
                case 50: {
                    start = 102;
                    break;
                }
                case 51: {
                    start = 43;
                    break;
                }
                case 52: {
                    start = 24;
                    break;
                }
                case 53: {
                    start = 6;
                    break;
                }
                case 54: {
                    start = 11;
                    break;
                }
                case 55: {
                    start = 49;
                    break;
                }
                case 56: {
                    start = 133;
                    break;
                }
                case 57: {
                    start = 7;
                    break;
                }
                case 58: {
                    start = 175;
                    break;
                }
                case 59: {
                    start = 192;
                    break;
                }
                case 60: {
                    start = 229;
                    break;
                }
                case 61: {
                    start = 227;
                    break;
                }
                case 62: {
                    start = 224;
                    break;
                }
                case 63: {
                    start = 147;
                    break;
                }
                case 64: {
                    start = 190;
                    break;
                }
                case 65: {
                    start = 21;
                    break;
                }
                case 66: {
                    start = 94;
                    break;
                }
                case 67: {
                    start = 98;
                    break;
                }
                case 68: {
                    start = 130;
                    break;
                }
                case 69: {
                    start = 91;
                    break;
                }
                case 70: {
                    start = 124;
                    break;
                }
                case 71: {
                    start = 208;
                    break;
                }
                case 72: {
                    start = 122;
                    break;
                }
                case 73: {
                    start = 237;
                    break;
                }
                case 74: {
                    start = 170;
                    break;
                }
                case 75: {
                    start = 105;
                    break;
                }
                case 76: {
                    start = 242;
                    break;
                }
                case 77: {
                    start = 35;
                    break;
                }
                case 78: {
                    start = 137;
                    break;
                }
                case 79: {
                    start = 123;
                    break;
                }
                case 80: {
                    start = 196;
                    break;
                }
                case 81: {
                    start = 243;
                    break;
                }
                case 82: {
                    start = 40;
                    break;
                }
                case 83: {
                    start = 51;
                    break;
                }
                case 84: {
                    start = 18;
                    break;
                }
                case 85: {
                    start = 209;
                    break;
                }
                case 86: {
                    start = 138;
                    break;
                }
                case 87: {
                    start = 189;
                    break;
                }
                case 88: {
                    start = 219;
                    break;
                }
                case 89: {
                    start = 163;
                    break;
                }
                case 90: {
                    start = 42;
                    break;
                }
                case 91: {
                    start = 96;
                    break;
                }
                case 92: {
                    start = 251;
                    break;
                }
                case 93: {
                    start = 37;
                    break;
                }
                case 94: {
                    start = 231;
                    break;
                }
                case 95: {
                    start = 179;
                    break;
                }
                case 96: {
                    start = 69;
                    break;
                }
                case 97: {
                    start = 48;
                    break;
                }
                case 98: {
                    start = 104;
                    break;
                }
                case 99: {
                    start = 111;
                    break;
                }
                case 100: {
                    start = 153;
                    break;
                }
                case 101: {
                    start = 158;
                    break;
                }
                case 102: {
                    start = 90;
                    break;
                }
                case 103: {
                    start = 109;
                    break;
                }
                case 104: {
                    start = 178;
                    break;
                }
                case 105: {
                    start = 232;
                    break;
                }
                case 106: {
                    start = 213;
                    break;
                }
                case 107: {
                    start = 82;
                    break;
                }
                case 108: {
                    start = 154;
                    break;
                }
                case 109: {
                    start = 185;
                    break;
                }
                case 110: {
                    start = 166;
                    break;
                }
                case 111: {
                    start = 176;
                    break;
                }
                case 112: {
                    start = 100;
                    break;
                }
                case 113: {
                    start = 139;
                    break;
                }
                case 114: {
                    start = 83;
                    break;
                }
                case 115: {
                    start = 151;
                    break;
                }
                case 116: {
                    start = 47;
                    break;
                }
                case 117: {
                    start = 236;
                    break;
                }
                case 118: {
                    start = 110;
                    break;
                }
                case 119: {
                    start = 14;
                    break;
                }
                case 120: {
                    start = 25;
                    break;
                }
                case 121: {
                    start = 188;
                    break;
                }
                case 122: {
                    start = 197;
                    break;
                }
                case 123: {
                    start = 4;
                    break;
                }
                case 124: {
                    start = 92;
                    break;
                }
                case 125: {
                    start = 233;
                    break;
                }
                case 126: {
                    start = 214;
                    break;
                }
                case 127: {
                    start = 77;
                    break;
                }
                case 128: {
                    start = 57;
                    break;
                }
                case 129: {
                    start = 68;
                    break;
                }
                case 130: {
                    start = 112;
                    break;
                }
                case 131: {
                    start = 235;
                    break;
                }
                case 132: {
                    start = 20;
                    break;
                }
                case 133: {
                    start = 23;
                    break;
                }
                case 134: {
                    start = 247;
                    break;
                }
                case 135: {
                    start = 129;
                    break;
                }
                case 136: {
                    start = 80;
                    break;
                }
                case 137: {
                    start = 195;
                    break;
                }
                case 138: {
                    start = 95;
                    break;
                }
                case 139: {
                    start = 206;
                    break;
                }
                case 140: {
                    start = 148;
                    break;
                }
                case 141: {
                    start = 162;
                    break;
                }
                case 142: {
                    start = 97;
                    break;
                }
                case 143: {
                    start = 161;
                    break;
                }
                case 144: {
                    start = 88;
                    break;
                }
                case 145: {
                    start = 217;
                    break;
                }
                case 146: {
                    start = 71;
                    break;
                }
                case 147: {
                    start = 63;
                    break;
                }
                case 148: {
                    start = 220;
                    break;
                }
                case 149: {
                    start = 169;
                    break;
                }
                case 150: {
                    start = 29;
                    break;
                }
                case 151: {
                    start = 15;
                    break;
                }
                case 152: {
                    start = 238;
                    break;
                }
                case 153: {
                    start = 193;
                    break;
                }
                case 154: {
                    start = 45;
                    break;
                }
                case 155: {
                    start = 9;
                    break;
                }
                case 156: {
                    start = 221;
                    break;
                }
                case 157: {
                    start = 62;
                    break;
                }
                case 158: {
                    start = 107;
                    break;
                }
                case 159: {
                    start = 167;
                    break;
                }
                case 160: {
                    start = 165;
                    break;
                }
                case 161: {
                    start = 26;
                    break;
                }
                case 162: {
                    start = 121;
                    break;
                }
                case 163: {
                    start = 249;
                    break;
                }
                case 164: {
                    start = 199;
                    break;
                }
                case 165: {
                    start = 239;
                    break;
                }
                case 166: {
                    start = 160;
                    break;
                }
                case 167: {
                    start = 59;
                    break;
                }
                case 168: {
                    start = 33;
                    break;
                }
                case 169: {
                    start = 46;
                    break;
                }
                case 170: {
                    start = 144;
                    break;
                }
                case 171: {
                    start = 16;
                    break;
                }
                case 172: {
                    start = 17;
                    break;
                }
                case 173: {
                    start = 128;
                    break;
                }
                case 174: {
                    start = 31;
                    break;
                }
                case 175: {
                    start = 254;
                    break;
                }
                case 176: {
                    start = 120;
                    break;
                }
                case 177: {
                    start = 13;
                    break;
                }
                case 178: {
                    start = 61;
                    break;
                }
                case 179: {
                    start = 134;
                    break;
                }
                case 180: {
                    start = 159;
                    break;
                }
                case 181: {
                    start = 215;
                    break;
                }
                case 182: {
                    start = 140;
                    break;
                }
                case 183: {
                    start = 10;
                    break;
                }
                case 184: {
                    start = 44;
                    break;
                }
                case 185: {
                    start = 113;
                    break;
                }
                case 186: {
                    start = 226;
                    break;
                }
                case 187: {
                    start = 106;
                    break;
                }
                case 188: {
                    start = 186;
                    break;
                }
                case 189: {
                    start = 66;
                    break;
                }
                case 190: {
                    start = 8;
                    break;
                }
                case 191: {
                    start = 1;
                    break;
                }
                case 192: {
                    start = 211;
                    break;
                }
                case 193: {
                    start = 200;
                    break;
                }
                case 194: {
                    start = 241;
                    break;
                }
                case 195: {
                    start = 12;
                    break;
                }
                case 196: {
                    start = 116;
                    break;
                }
                case 197: {
                    start = 2;
                    break;
                }
                case 198: {
                    start = 99;
                    break;
                }
                case 199: {
                    start = 145;
                    break;
                }
                case 200: {
                    start = 67;
                    break;
                }
                case 201: {
                    start = 174;
                    break;
                }
                case 202: {
                    start = 41;
                    break;
                }
                case 203: {
                    start = 228;
                    break;
                }
                case 204: {
                    start = 141;
                    break;
                }
                case 205: {
                    start = 3;
                    break;
                }
                case 206: {
                    start = 84;
                    break;
                }
                case 207: {
                    start = 156;
                    break;
                }
                case 208: {
                    start = 86;
                    break;
                }
                case 209: {
                    start = 164;
                    break;
                }
                case 210: {
                    start = 38;
                    break;
                }
                case 211: {
                    start = 0;
                    break;
                }
                case 212: {
                    start = 60;
                    break;
                }
                case 213: {
                    start = 182;
                    break;
                }
                case 214: {
                    start = 181;
                    break;
                }
                case 215: {
                    start = 173;
                    break;
                }
                case 216: {
                    start = 117;
                    break;
                }
                case 217: {
                    start = 54;
                    break;
                }
                case 218: {
                    start = 202;
                    break;
                }
                case 219: {
                    start = 81;
                    break;
                }
                case 220: {
                    start = 118;
                    break;
                }
                case 221: {
                    start = 93;
                    break;
                }
                case 222: {
                    start = 108;
                    break;
                }
                case 223: {
                    start = 177;
                    break;
                }
                case 224: {
                    start = 28;
                    break;
                }
                case 225: {
                    start = 78;
                    break;
                }
                case 226: {
                    start = 240;
                    break;
                }
                case 227: {
                    start = 212;
                    break;
                }
                case 228: {
                    start = 34;
                    break;
                }
                case 229: {
                    start = 131;
                    break;
                }
                case 230: {
                    start = 79;
                    break;
                }
                case 231: {
                    start = 36;
                    break;
                }
                case 232: {
                    start = 205;
                    break;
                }
                case 233: {
                    start = 127;
                    break;
                }
                case 234: {
                    start = 126;
                    break;
                }
                case 235: {
                    start = 244;
                    break;
                }
                case 236: {
                    start = 73;
                    break;
                }
                case 237: {
                    start = 52;
                    break;
                }
                case 238: {
                    start = 125;
                    break;
                }
                case 239: {
                    start = 132;
                    break;
                }
                case 240: {
                    start = 157;
                    break;
                }
                case 241: {
                    start = 5;
                    break;
                }
                case 242: {
                    start = 246;
                    break;
                }
                case 243: {
                    start = 22;
                    break;
                }
                case 244: {
                    start = 89;
                    break;
                }
                case 245: {
                    start = 87;
                    break;
                }
                case 246: {
                    start = 103;
                    break;
                }
                case 247: {
                    start = 223;
                    break;
                }
                case 248: {
                    start = 32;
                    break;
                }
                case 249: {
                    start = 172;
                    break;
                }
                case 250: {
                    start = 136;
                    break;
                }
                case 251: {
                    start = 65;
                    break;
                }
                case 252: {
                    start = 27;
                    break;
                }
                case 253: {
                    start = 74;
                    break;
                }
                case 254: {
                    start = 234;
                    break;
                }
                default: {
                    start = 19;
                }
            }
            // Both keys are bytes of seed less this offset, wrapped into 0..255.
            int offset = start;
            // For seed 11079 (0x2B47) and offset 115, the even key is 0x47 - 115 = 71 - 115 = -44,
            // wrapped to 212.
            int evenKey = (seed & 0xFF) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd key uses seed's second byte: 0x2B - 115 = 43 - 115 = -72, wrapped to 184.
            int oddKey = ((seed & 0xFFFF) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions each use a running key fed by the decoded chars
            for (int k = 0; k < chars.length; k++) {
                // After each char is decoded, its key is rotated right by 3 within 8 bits and
                // XORed with the decoded char, so 212 rotates to 154 before the XOR; each char's
                // key thus depends on every earlier char of the same parity.
                if (k % 2 == 0) {
                    chars[k] = (char)(chars[k] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xFF;
                } else {
                    chars[k] = (char)(chars[k] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xFF;
                }
            }
            // Interned and cached, so later calls with the same index return without decoding,
            // whatever seed they pass.
            JA_DHPrivateKey.decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
