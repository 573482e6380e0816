package com.rsa.jsafe;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * This class allows mathematical
 * operations to be performed on a multi-precision integer.
 **/
public class JCMPInt implements JCMPInteger, Cloneable, Serializable {

    /**
     * Built in the static block as one-word values; divide writes ZERO into a quotient through
     * setValue, which copies the words instead of sharing the array.
     */
    public static final JCMPInt ZERO;
    public static final JCMPInt ONE;

    /**
     * Magnitude words, least significant first; only the first wordCount entries count.
     * ensureCapacity reuses a long enough array without clearing it, so entries at and above
     * wordCount can hold stale words.
     */
    private int[] words;
    /**
     * Number of words in use; zero means no value has been set yet. compareTo, getBitLength,
     * addInPlace(int) and setValue(JCMPInteger), on its source, first turn such a value into a
     * single zero word, whereas isZero reports false for it.
     */
    private int wordCount;
    private transient KeyMasker masker;
    /*
    ** Bit 0 of flags is set while the value is held obfuscated.
    */
    private int flags;

    private static final int FLAG_NONE = 0;
    private static final int OBFUSCATED_FLAG = 1;
    private static final int FLAG_BIT_1 = 2;
    private static final int FLAG_BIT_2 = 4;
    private static final int BITS_PER_WORD = 32;

    /**
     * Turns a sign-extended word into its unsigned value in a long, e.g. the int -1 becomes
     * 4294967295, so word sums and comparisons behave as unsigned.
     */
    private static final long WORD_MASK = 4294967295L;

    private static final String errorTag;
    private static final String[] stringTable;
    private static final String[] decodedStrings;
    /**
     * Four-byte reference prefix, most significant first, that compareToSqrt2 checks the leading
     * bytes of a candidate against; the nine-argument generateRSAPrime keeps its own copy of the
     * same four values.
     */
    public static final int[] sqrt2Bytes;
    public static byte[] topBytes;

    // Unpacks the string table: each chunk is XOR-decoded with a rolling seven-value key.
    static {
        // Every slot starts as an empty string, so a slot the unpacking loops never write still
        // holds a non-null string.
        String[] decoded = new String[17];
        java.util.Arrays.fill(decoded, "");
        int count = 0;

        String packed = "";
        int packedLength = "".length();
        char chunkLength = '9';
        int position = -1;
        // The first chunk length comes from chunkLength; each later length is read from the
        // character just after the previous chunk, and position steps past that character before
        // the next substring is cut. Each character is XORed with 49 and a key chosen by its index
        // modulo 7.
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 4;
                        break;
                    case 4:
                        key = 61;
                        break;
                    case 5:
                        key = 50;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (49 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
            } else {
                break;
            }
        }

        String packedTail = "";
        int packedTailLength = "".length();
        char tailChunkLength = '\u0011';
        int tailPosition = -1;
        while (packedTailLength > 0) {
            tailPosition++;
            char[] chars = packedTail.substring(tailPosition, tailPosition + tailChunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 4;
                        break;
                    case 4:
                        key = 61;
                        break;
                    case 5:
                        key = 50;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (67 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((tailPosition += tailChunkLength) < packedTailLength) {
                tailChunkLength = packedTail.charAt(tailPosition);
            } else {
                break;
            }
        }

        stringTable = decoded;
        decodedStrings = new String[17];
        errorTag = decodeString(-25483, 14836);
        sqrt2Bytes = new int[]{0xB5, 0x04, 0xF3, 0x33};
        topBytes = new byte[4];
        // ZERO and ONE go through fromWord, so each gets its own one-word array holding 0 or 1.
        ZERO = fromWord(0);
        ONE = fromWord(1);
    }

    /**
     * Leaves words null and wordCount zero; the first call that sizes the value allocates the
     * array.
     */
    public JCMPInt() {
        JSAFE_Object.checkInitialized();
    }

    /**
     * Builds a one-word value holding the given bits.
     */
    private static JCMPInt fromWord(int word) {
        JCMPInt jcmpint = new JCMPInt();
        jcmpint.setWord(word);
        return jcmpint;
    }

    /**
     * Negative input is rejected because the words hold an unsigned magnitude; 0 is stored as a
     * single zero word. An existing array of any length is kept and only its first word is
     * written.
     */
    public void setValue(int value) throws JSAFE_InputException {
        if (value < 0) {
            throw new JSAFE_InputException(decodeString(-25480, -16251));
        } else {
            this.ensureCapacity(1);
            this.words[0] = value;
            this.wordCount = 1;
        }
    }

    /**
     * Unlike setValue(int), takes any int and stores its bit pattern as an unsigned word, so -1
     * yields 4294967295.
     */
    private void setWord(int value) {
        this.ensureCapacity(1);
        this.words[0] = value;
        this.wordCount = 1;
    }

    /**
     * Copies another value's words into this one. A source with no value is changed into a single
     * zero word, and a masked source is unmasked for the copy and masked again afterwards.
     */
    public void setValue(JCMPInteger value) {
        String[] flowFlags = JSAFE_Object.getFlowFlags();
        JCMPInt jcmpint = (JCMPInt) value;
        if (jcmpint.wordCount == 0) {
            jcmpint.setWord(0);
        }

        this.ensureCapacity(jcmpint.wordCount);
        int otherFlags = jcmpint.flags;
        if ((otherFlags & 1) != 0) {
            jcmpint.deobfuscate();
        }

        int i = 0;
        while (i < jcmpint.wordCount) {
            this.words[i] = jcmpint.words[i];
            i++;
            if (flowFlags != null) {
                break;
            }
        }

        if ((otherFlags & 1) != 0) {
            jcmpint.obfuscate();
        }

        // Trimming after the copy gives a canonical value even from an untrimmed source.
        this.wordCount = jcmpint.wordCount;
        this.trimLeadingZeros();
    }

    public void setValue(byte[] bytes, int offset, int n) {
        // Rounds the byte count up to whole words: n = 5 gives (40 + 31) / 32 = 2 words, the last
        // four bytes filling words[0] and the first byte alone filling words[1]; n = 0 gives no
        // words and wordCount 0.
        int wordsNeeded = (n * 8 + 31) / 32;
        String[] flowFlags = JSAFE_Object.getFlowFlags();
        this.ensureCapacity(wordsNeeded);
        this.wordCount = wordsNeeded;
        // Bytes are big-endian: read from the last byte backwards into the low words.
        int position = offset + n - 1;
        int wordIndex = 0;
        while (wordIndex < this.wordCount) {
            int topShift = 24;
            // For the final partial word fewer than four bytes remain: with n = 1, topShift is 0
            // and one byte goes into bits 0..7.
            if (n < 4) {
                topShift = n - 1 << 3;
            }

            int word = 0;
            int shift = 0;
            while (shift <= topShift) {
                word |= (bytes[position] & 0xff) << shift;
                shift += 8;
                position--;
                if (flowFlags != null) {
                    break;
                }
            }

            this.words[wordIndex] = word;
            wordIndex++;
            n -= 4;
            if (flowFlags != null) {
                break;
            }
        }

        // Leading zero bytes give zero top words, which are dropped here: 00 00 00 00 01 becomes
        // the single word 1.
        this.trimLeadingZeros();
    }

    /**
     * Sets the value to 2^bit. A negative bit number resets the masked state and throws without
     * writing a word.
     */
    public void setPowerOfTwo(int bit) throws JSAFE_InputException {
        if (bit < 0) {
            this.reset();
            throw new JSAFE_InputException(decodeString(-25487, 22958));
        } else {
            // Enough words for the bit, e.g. bit 40 needs 40 / 32 + 1 = 2; zeroAndSetLength leaves
            // wordCount at 1, so setBit appends the second word holding 1 << 8.
            this.zeroAndSetLength(bit / 32 + 1);
            this.setBit(bit, 1);
        }
    }

    /**
     * Sets the value to zero with room for at least length words: a freshly allocated array is
     * already zero, and a reused one has every entry cleared, including those beyond length.
     */
    private void zeroAndSetLength(int length) {
        String[] flowFlags = JSAFE_Object.getFlowFlags();
        if (!this.ensureCapacity(length)) {
            int i = 0;
            while (i < this.words.length) {
                this.words[i] = 0;
                i++;
                if (flowFlags != null) {
                    break;
                }
            }
        }

        // wordCount is 1, not length, because the value is zero; callers that fill more words set
        // wordCount themselves.
        this.wordCount = 1;
    }

    /**
     * Returns true when it allocated a new zero-filled array and false when the existing array was
     * long enough; the false case unmasks through reset and leaves the array and wordCount in
     * place. Callers set wordCount afterwards.
     */
    private boolean ensureCapacity(int length) {
        if (this.words == null) {
            this.words = new int[length];
            return true;
        } else if (this.words.length >= length) {
            this.reset();
            return false;
        } else {
            // When a masker exists, the old array is wiped and the masker and flags are dropped
            // before the larger array replaces it.
            if (this.masker != null) {
                this.clearSensitiveData();
            }

            this.words = new int[length];
            return true;
        }
    }

    /**
     * Reads the low bit of words[0]; a masked value is unmasked for the read and masked again. The
     * words array must already exist.
     */
    public boolean isEven() {
        boolean even;
        if ((this.flags & OBFUSCATED_FLAG) == 0) {
            even = (this.words[0] & 1) == 0;
        } else {
            this.deobfuscate();
            even = (this.words[0] & 1) == 0;
            this.obfuscate();
        }

        return even;
    }

    public boolean isOdd() {
        return !this.isEven();
    }

    /**
     * Zero means exactly one word holding 0; this relies on trimmed values, since an untrimmed
     * two-word zero or a value with wordCount 0 reports false.
     */
    public boolean isZero()
    {
        boolean result;

        if ((flags & OBFUSCATED_FLAG) != 0)
        {
            deobfuscate();

            if (wordCount == 1 &&
                words[0] == 0)
            {
                result = true;
            }
            else
            {
                result = false;
            }

            obfuscate();

            return result;
        }

        if (wordCount != 1)
        {
            return false;
        }

        if (words[0] != 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Same test as isZero against 3; modMultiplyWithCubeCheck uses it to send exponent 3 to
     * modCube.
     */
    boolean isThree()
    {
        boolean result;

        if ((flags & OBFUSCATED_FLAG) != 0)
        {
            deobfuscate();

            if (wordCount == 1 &&
                words[0] == 3)
            {
                result = true;
            }
            else
            {
                result = false;
            }

            obfuscate();

            return result;
        }

        if (wordCount != 1)
        {
            return false;
        }

        if (words[0] != 3)
        {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the value from its big-endian encoding, keeping only the low 32 bits: 2^32 + 5
     * encodes as 01 00 00 00 05 and yields 5, and a value with bit 31 set comes out negative.
     */
    public int intValue()
    {
        byte[] bytes = toOctetString();

        int value = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            value = (value << 8) + (0xFF & (int)bytes[i]);
        }

        return value;
    }

    /**
     * Same as intValue with 64 bits: only the low 64 bits survive, and bit 63 set gives a negative
     * result.
     */
    public long longValue()
    {
        byte[] bytes = toOctetString();

        long value = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            value = (value << 8) + (0xFF & (long)bytes[i]);
        }

        return value;
    }

    /**
     * Minimal big-endian encoding of (bitLength + 7) / 8 bytes; zero encodes as one zero byte
     * because getBitLength reports 1 for it.
     */
    public byte[] toOctetString()
    {
        /* Check for special case of 0 */
        if (wordCount == 0)
        {
            // A value never set encodes like zero.
            return new byte[1];
        }
        int savedFlags = flags;
        if ((savedFlags & OBFUSCATED_FLAG) != 0)
            deobfuscate();

        /* An octet is 1byte = 8 bit */
        int n = (getBitLength() + 7) / 8;
        byte[] result = new byte[n];

        // Fills from the last byte backwards, four bytes per word, the last word writing only the
        // bytes still owed. For 2^32 + 2 the bit length is 33, so n = 5: words[0] writes 00 00 00
        // 02 and words[1] writes the single byte 01.
        for (int idx = n - 1, i = 0; i < wordCount; ++i)
        {
            int word = words[i];
            int cnt = (n >= 4) ? 4 : n;

            for (int j = 0; j < cnt; ++j)
            {
                result[idx--] = (byte)word;
                word >>>= 8;
            }

            n -= 4;
        }
        if ((savedFlags & OBFUSCATED_FLAG) != 0)
            obfuscate();

        return result;
    }

    /**
     * Left-pads the minimal encoding with zero bytes to exactly len, e.g. 0x0102 with len 4 gives
     * 00 00 01 02.
     */
    public byte[] toFixedLenOctetString(int len) throws JSAFE_InputException
    {
        byte[] unknownLen = toOctetString();


        if (unknownLen.length == len)
        {
            return unknownLen;
        }

        // A value too long for len throws; the temporary encoding is wiped first.
        if (unknownLen.length > len)
        {
            JSAFE_Obfuscator.wipe(unknownLen);
            throw new JSAFE_InputException(decodeString(-25482, -26711) + len + ")");
        }

        byte[] knownLen = new byte[len];
        System.arraycopy(unknownLen, 0, knownLen, len - unknownLen.length,
            unknownLen.length);
        JSAFE_Obfuscator.wipe(unknownLen);

        return knownLen;
    }

    /**
     * Counts significant bits; zero reports 1, not 0. It trims the value first, so an untrimmed
     * value loses its zero top words here, and a value never set becomes zero.
     */
    public int getBitLength()
    {
        if (wordCount == 0)
        {
            setWord(0);
        }
        boolean obfuscated = false;

        if ((flags & OBFUSCATED_FLAG) != 0)
        {
            deobfuscate();
            obfuscated = true;
        }

        trimLeadingZeros();

        // The top word is copied to a local before masking again, so the counting below works on
        // the copy only.
        int word = words[wordCount - 1];

        if (obfuscated)
            obfuscate();

        if (wordCount == 1 && word == 0)
            return 1;

        int bitLength = wordCount * BITS_PER_WORD;

        // Narrows the leading-zero count by 16, 8 and 4 bits, then one bit at a time. For a
        // one-word value 0x00001234: the first test leaves 16 and shifts to 0x12340000, the next
        // two tests find set bits, and three single-bit steps give 13, matching 4096 <= 0x1234 <
        // 8192.
        if ((word & 0xFFFF0000) == 0)
        {
            bitLength -= 16;
            word <<= 16;
        }

        if ((word & 0xFF000000) == 0)
        {
            bitLength -= 8;
            word <<= 8;
        }

        if ((word & 0xF0000000) == 0)
        {
            bitLength -= 4;
            word <<= 4;
        }

        // word >= 0 means bit 31 is clear; each pass removes one more leading zero.
        while (word >= 0)
        {
            bitLength--;
            word <<= 1;

            if (bitLength <= 0)
                break;
        }

        return bitLength;
    }

    /**
     * Bits at or above the bit length read as 0 without indexing the words.
     */
    public int getBit(int bitNumber)
    {
        int savedFlags = flags;
        if ((savedFlags & OBFUSCATED_FLAG) != 0)
        {
            deobfuscate();
        }
        if (getBitLength() <= bitNumber)
        {
            if ((savedFlags & OBFUSCATED_FLAG) != 0)
            {
                obfuscate();
            }
            return 0;
        }
        // Example: bit 37 is bit 5 of words[1].
        int wordNumber = bitNumber / BITS_PER_WORD;
        int wordBitNumber = bitNumber % BITS_PER_WORD;
        int bit = words[wordNumber];
        if ((savedFlags & OBFUSCATED_FLAG) != 0)
        {
            obfuscate();
        }
        return (bit >>> wordBitNumber) & 1;
    }

    public void setBit(int bitNumber, int value)
    {
        int wordNumber = bitNumber / BITS_PER_WORD;
        int wordBitNumber = bitNumber % BITS_PER_WORD;

        if (wordNumber >= wordCount)
        {
            // Clearing a bit above the top word changes nothing, since such bits are already zero.
            if (0 == value)
                return;
            int savedFlags = flags;
            if ((savedFlags & OBFUSCATED_FLAG) != 0)
            {
                deobfuscate();
            }
            // Appends words up to wordNumber, zero except the top one: with wordCount 1, setting
            // bit 70 appends {0, 1 << 6}.
            int newWords[] = new int[wordNumber - wordCount + 1];
            newWords[newWords.length - 1] = 1 << wordBitNumber;
            append2(newWords, 0, newWords.length);
            if ((savedFlags & OBFUSCATED_FLAG) != 0)
            {
                obfuscate();
            }
        }
        else
        {
            int savedFlags = flags;
            if ((savedFlags & OBFUSCATED_FLAG) != 0)
            {
                deobfuscate();
            }
            int word = words[wordNumber];
            int mask = 1 << wordBitNumber;
            word &= ~mask;
            if (value != 0)
                word |= mask;
            words[wordNumber] = word;
            // Clearing the top word's last set bit leaves a zero top word, which is dropped here.
            trimLeadingZeros();
            if ((savedFlags & OBFUSCATED_FLAG) != 0)
            {
                obfuscate();
            }
        }
    }

    /**
     * Compares word counts first, which is correct because both values are trimmed; equal counts
     * are compared from the top word down as unsigned numbers. Values never set are first made
     * zero.
     */
    public int compareTo(JCMPInteger operand)
    {
        JCMPInt op = (JCMPInt)operand;

        if (wordCount == 0)
        {
            setWord(0);
        }
        if (op.wordCount == 0)
        {
            op.setWord(0);
        }
        if (wordCount > op.wordCount)
        {
            return 1;
        }
        if (wordCount < op.wordCount)
        {
            return -1;
        }
        // Unmasking happens only once the counts are equal and the words must be read.
        int csFlags = prepareOperands(this, op, null);
        int result = 0;
        for (int idx = wordCount - 1; idx >= 0; --idx)
        {
            // The unsigned view matters: 0x80000000 must rank above 0x7FFFFFFF, which a signed int
            // comparison would reverse.
            long word1 = (long)words[idx] & WORD_MASK;
            long word2 = (long)op.words[idx] & WORD_MASK;
            if (word1 != word2)
            {
                if (word1 <= word2)
                {
                    result = -1;
                    break;
                }
                else
                {
                    result = 1;
                    break;
                }
            }
        }
        if (csFlags != 0)
            obfuscateOperands(csFlags, this, op, null);
        long word1 = 0;
        long word2 = 0;

        return result;
    }

    /**
    Compare operands word by word. Assumes both operands are deobfuscated.
    */
    private int compareWords(JCMPInt op)
    {
        // Unlike compareTo, it does not turn a value with wordCount 0 into zero.
        if (wordCount > op.wordCount)
        {
            return 1;
        }
        if (wordCount < op.wordCount)
        {
            return -1;
        }
        int result = 0;
        for (int idx = wordCount - 1; idx >= 0; --idx)
        {
            long word1 = (long)words[idx] & WORD_MASK;
            long word2 = (long)op.words[idx] & WORD_MASK;
            if (word1 != word2)
            {
                if (word1 <= word2)
                {
                    result = -1;
                    break;
                }
                else
                {
                    result = 1;
                    break;
                }
            }
        }
        long word1 = 0;
        long word2 = 0;

        return result;
    }

    /**
     * Writes this + value into sum, sized to the longer operand; it grows by a word only if the
     * top carries. Example: 0xFFFFFFFF + 1 leaves a zero word with carry 1, and the carry becomes
     * a new top word, giving 2^32.
     */
    public void add(JCMPInteger value, JCMPInteger sum)
    {
        JCMPInt op = (JCMPInt)value;
        JCMPInt result = (JCMPInt)sum;
        int csFlags = prepareOperands(this, op, null);
        int count = wordCount;
        if (op.wordCount > count)
            count = op.wordCount;
        result.ensureCapacity(count);
        int carry = addMagnitudes(words, wordCount, op.words, op.wordCount, result.words);
        if (csFlags != 0)
            obfuscateOperands(csFlags, this, op, null);
        result.wordCount = count;
        // incrementFrom starts at count, which equals wordCount, so it goes straight to append2
        // and adds a top word 1.
        if (carry != 0)
            result.incrementFrom(count);
        result.trimLeadingZeros();
    }

    /**
     * Adds a signed int into the low word. A carry out moves up through incrementFrom when value
     * is non-negative; with a negative value the bits above 32 mark a borrow, taken from the next
     * word by decrementFrom.
     */
    public void addInPlace(int value) throws JSAFE_InputException
    {
        if (wordCount == 0)
        {
            setWord(0);
        }
        int savedFlags = flags;
        if ((savedFlags & OBFUSCATED_FLAG) != 0)
        {
            deobfuscate();
        }
        // Example: 2^32 + 5 plus -6 gives 5 - 6 = -1 as a long, so words[0] becomes 0xFFFFFFFF;
        // the borrow then empties words[1] and the value is 2^32 - 1.
        long result = (long)(words[0] & WORD_MASK) + value;
        words[0] = (int)result;
        if ((result >>> BITS_PER_WORD) != 0)
        {
            if (value >= 0)
            {
                incrementFrom(1);
            }
            else
            {
                // With no higher word to borrow from, e.g. 2 plus -3, decrementFrom throws, since
                // the result would be negative.
                decrementFrom(1);
            }
        }
        trimLeadingZeros();
        if ((savedFlags & OBFUSCATED_FLAG) != 0)
        {
            obfuscate();
        }
    }

    /**
     * In-place addition; a new array is allocated only when the current one is shorter than the
     * longer operand.
     */
    public void addInPlace(JCMPInteger value)
    {
        JCMPInt op = (JCMPInt)value;
        int csFlags = prepareOperands(this, op, null);
        int count = wordCount;
        if (op.wordCount > count)
            count = op.wordCount;
        int[] result = words;
        if (words.length < count)
            result = new int[count];
        int carry = addMagnitudes(words, wordCount, op.words, op.wordCount, result);
        if (result != words)
        {
            clearSensitiveData();
            words = result;
        }
        wordCount = count;
        if (carry != 0)
            incrementFrom(count);
        trimLeadingZeros();
        if (csFlags != 0)
            obfuscateOperands(csFlags, this, op, null);
    }

    /**
     * Helper method to add two arrays together. Returns the final carry.
     */
    private int addMagnitudes(int[] word1, int numWords1, int word2[], int numWords2, int[] result)
    {
        long carry = 0;
        int i;
        // The longer operand picks the branch. In the first, the carry runs through word1's extra
        // words; in the second, word2's extra words are copied first and the carry is then added
        // from numWords1 up. result may be the same array as word1, as in addInPlace.
        if (numWords1 >= numWords2)
        {            
            for (i = 0; i < numWords2; ++i)
            {
                long sum = (long)(word1[i] & WORD_MASK) + (word2[i] & WORD_MASK) + carry;
                result[i] = (int)sum;
                // (2^32 - 1) + (2^32 - 1) + 1 fits in a long, so the shifted sum is 0 or 1.
                carry = sum >>> BITS_PER_WORD;
            }
            for (; i < numWords1; ++i)
            {
                long sum = (long)(word1[i] & WORD_MASK) + carry;
                result[i] = (int)sum;
                carry = sum >>> BITS_PER_WORD;
            }
        }
        else
        {
            for (i = 0; i < numWords1; ++i)
            {
                long sum = (long)(word1[i] & WORD_MASK) + (word2[i] & WORD_MASK) + carry;
                result[i] = (int)sum;
                carry = sum >>> BITS_PER_WORD;
            }
            for (; i < numWords2; ++i)
            {
                result[i] = word2[i];
            }
            for (i = numWords1; carry != 0 && i < numWords2; ++i)
            {
                long sum = (long)(result[i] & WORD_MASK) + carry;
                result[i] = (int)sum;
                carry = sum >>> BITS_PER_WORD;
            }
        }

        // Callers place a returned carry of 1 above the top word.
        return (int)carry;
    }







    /**
     * Writes this - minuend into result. Equal operands give zero; a smaller this gives zero in
     * result and throws, since values cannot be negative.
     */
    public void subtract(JCMPInteger minuend, JCMPInteger result) throws JSAFE_InputException {
        JCMPInt minuendInt = (JCMPInt)minuend;
        JCMPInt resultInt = (JCMPInt)result;
        int deObfuscate = prepareOperands(this, minuendInt, null);
        int comparison = compareWords(minuendInt);

        if (comparison <= 0) {
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, minuendInt, null);
            }
            resultInt.setWord(0);
            if (comparison == 0) {
                return;
            }
            // The result would be negative, so throw exception.
            throw new JSAFE_InputException(decodeString(-25486, 10559));
        }
        // this is larger here, so it has at least as many words as minuend and the difference fits
        // in this value's word count without a final borrow.
        int saveWordCount = this.wordCount;
        resultInt.ensureCapacity(saveWordCount);
        subtractWords(this.words, this.wordCount,
            minuendInt.words, minuendInt.wordCount,
            resultInt.words);
        if (deObfuscate != 0) {
            obfuscateOperands(deObfuscate, this, minuendInt, null);
        }
        resultInt.wordCount = saveWordCount;

        resultInt.trimLeadingZeros();
    }

    /**
     * Reuses addInPlace with the negated amount, so its borrow path throws when decr exceeds the
     * value.
     */
    public void subtractInPlace(int decr) throws JSAFE_InputException {
        addInPlace(-decr);
    }

    /**
     * In-place form of subtract: equal operands give zero, and a larger decr sets zero and throws.
     */
    public void subtractInPlace(JCMPInteger decr) throws JSAFE_InputException {
        JCMPInt inDecr = (JCMPInt)decr;
        int deObfuscate = prepareOperands(this, inDecr, null);
        int comparison = compareWords(inDecr);

        if (comparison <= 0) {
            setWord(0);
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inDecr, null);
            }
            if (comparison == 0) {
                return;
            }
            // The result would be negative, so throw exception.
            throw new JSAFE_InputException(decodeString(-25486, 10559));
        }
        // this.words serves as both input and output: subtractWords reads each input word before
        // writing that position and skips copying upper words when the arrays are the same.
        subtractWords(this.words, this.wordCount,
            inDecr.words, inDecr.wordCount,
            this.words);

        trimLeadingZeros();
    }

    // Subtracts decrement from input into out and returns the final borrow.
    private int subtractWords(int input[], int inLength,
                         int decrement[], int decrLength,
                         int out[]) {
        long carry = 0;

        int i;
        for (i = 0; i < decrLength; i++) {
            // The borrow is kept as 0 or -1 because diff >> 32 is an arithmetic shift: 0 - 1 gives
            // diff -1, an output word 0xFFFFFFFF and carry -1 for the next word.
            long diff = (input[i] & 0xffffffffL) -
                        (decrement[i] & 0xffffffffL) +
                        carry;

            out[i] = (int)diff;
            carry = diff >> 32;
        }
        // inLength must be at least decrLength; upper input words are copied, then the borrow
        // moves up until a word absorbs it.
        if (inLength != decrLength) {
            if (out != input) {
                for (; i < inLength; i++) {
                    out[i] = input[i];
                }

            }
            i = decrLength;
            while (carry != 0 && i < inLength) {
                long diff = (out[i] & 0xffffffffL) +
                            carry;
                out[i] = (int)diff;
                carry = diff >> 32;
                i++;
            }
        }

        // Both callers ensure input exceeds decrement beforehand and ignore this value.
        return (int) carry;
    }


    // Multiplies this value by multiplier and stores the product in res.
    public void multiply(JCMPInteger multiplier, JCMPInteger res) {
        // result is cleared by zeroAndSetLength before either operand is read, so it must be a
        // different object from both; the product needs at most wordCount + multiplier.wordCount
        // words.
        JCMPInt inMultiplier = (JCMPInt)multiplier;
        JCMPInt result = (JCMPInt)res;
        int deObfuscate = prepareOperands(this, inMultiplier, null);

        int need = wordCount + inMultiplier.wordCount;

        // Make room for the product.
        result.zeroAndSetLength(need);

        // Set out[0..rightLength] = left[0] * right
        long l0 = words[0] & 0xffffffffL;
        int rightLength = inMultiplier.wordCount;
        long carry = 0;
        int outOffset = 0;
        // Product plus previous word plus carry never exceeds 2^64 - 1, so >>> 32 recovers the
        // carry exactly: 0xFFFFFFFF times 0xFFFFFFFF is 0xFFFFFFFE00000001, giving word 1 and
        // carry 0xFFFFFFFE.
        for (int rightOffset = 0; rightOffset < rightLength; rightOffset++, outOffset++) {
            long product = ((inMultiplier.words[rightOffset] & 0xffffffffL) * l0) + carry;
            result.words[outOffset] = (int)product;
            carry = product >>> 32;
        }
        // The first row writes positions 0..rightLength outright, so later rows add into words
        // they have already set.
        result.words[outOffset] = (int) carry;

        // Add left[1..leftLength] * right, shifted by one word per step
        for (int i = 1; i < wordCount; i++) {
            long left_i = words[i] & 0xffffffffL;
            outOffset = i;
            long rowCarry = 0;
            // Row i adds words[i] times the multiplier into positions i..i+rightLength-1, and its
            // carry becomes position i+rightLength.
            for (int rightOff = 0; rightOff < rightLength; rightOff++, outOffset++) {
                long product = ((inMultiplier.words[rightOff] & 0xffffffffL) * left_i) +
                               (result.words[outOffset] & 0xffffffffL) +
                               rowCarry;
                result.words[outOffset] = (int)product;
                rowCarry = product >>> 32;
            }
            result.words[outOffset] = (int) rowCarry;
        }
        if (deObfuscate != 0) {
            obfuscateOperands(deObfuscate, this, inMultiplier, null);
        }
        // After the last row outOffset is (wordCount - 1) + rightLength, so the count equals the
        // full need; trimming removes a zero top word.
        result.wordCount = outOffset + 1;
        result.trimLeadingZeros();
    }

    // Adds multiplier * words[offset..offset+length) into target starting at targetOffset.
    private void multiplyAccumulate(int multiplier, int offset, int length, JCMPInt target, int targetOffset) {
        // target must have room through targetOffset + length; a carry out of that word moves
        // higher through incrementFrom.
        long m = multiplier & 0xffffffffL;
        long carry = 0;
        for (int k = 0; k < length; k++, targetOffset++) {
            long product = m * (words[offset + k] & 0xffffffffL) +
                           (target.words[targetOffset] & 0xffffffffL) +
                           carry;
            target.words[targetOffset] = (int)product;
            carry = product >>> 32;
        }
        // The final carry is added to the word just above the span, since that word may already
        // hold part of the value.
        long sum = carry + (target.words[targetOffset] & 0xffffffffL);
        target.words[targetOffset] = (int)sum;
        long overflow = sum >>> 32;
        if (targetOffset + 1 > target.wordCount) {
            target.wordCount = targetOffset + 1;
        }
        if (overflow != 0) {
            target.incrementFrom(targetOffset + 1);
        }
        long nextCarry = 0L;
    }


    /**
     * Writes (this * multiplier) mod modulus into result through a full-width product in a
     * temporary, which is wiped whether or not the reduction throws.
     */
    public void modMultiply(JCMPInteger multiplier, JCMPInteger modulus, JCMPInteger result)
                             throws JSAFE_InputException {

        JCMPInt tempInt = new JCMPInt();
        JCMPInt inMultiplier = (JCMPInt)multiplier;

        // The modulus is unmasked along with the factors because modReduce reads its words; the
        // finally block masks again each operand unmasked here.
        int deObfuscate = prepareOperands(this, inMultiplier, (JCMPInt)modulus);
        multiply(inMultiplier, tempInt);
        try {
            tempInt.modReduce(modulus, result);
        } finally {
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inMultiplier, (JCMPInt)modulus);
            }
            tempInt.clearSensitiveData();
        }
    }


    /**
     * Long division: both numbers are normalized so the divisor's top bit is set, each quotient
     * word is estimated from the top two dividend words and corrected, and the remainder is
     * shifted back. quotient and remainder are cleared before this and divisor are copied into
     * them, so they must be objects other than those two.
     */
    public void divide(JCMPInteger divisor, JCMPInteger quotient, JCMPInteger remainder)
                        throws JSAFE_InputException {
        JCMPInt inDivisor = (JCMPInt)divisor;
        JCMPInt outQuotient = (JCMPInt)quotient;
        JCMPInt outRemainder = (JCMPInt)remainder;
        int deObfuscate = prepareOperands(this, inDivisor, null);

        // Drop leading zero words of the divisor.
        inDivisor.trimLeadingZeros();

        // Get length of quotient.
        int qLength = wordCount - inDivisor.wordCount + 2;

        // qLength is two more than the word-length difference, leaving room for the word the
        // normalizing shift can add to the dividend.
        int quot[] = null;
        if (qLength > 0) {
            quot = new int[qLength];
        }

        // Do some quick error checking and zeroing out.
        if (inDivisor.wordCount == 1 && inDivisor.words[0] == 0) {
            // Division by zero clears both outputs and throws.
            outQuotient.setWord(0);
            outRemainder.setWord(0);
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inDivisor, null);
            }
            throw new JSAFE_InputException(decodeString(-25475, -29579));
        } else {
            // A dividend not above the divisor is settled here: equal gives quotient 1 and
            // remainder 0, smaller gives quotient 0 with this value as the remainder.
            int doQuick = compareWords(inDivisor);
            if (doQuick <= 0) {
                if (deObfuscate != 0) {
                    obfuscateOperands(deObfuscate, this, inDivisor, null);
                }
                if (doQuick == 0) {
                    outQuotient.setWord(1);
                    outRemainder.setWord(0);
                    return;
                }
                outQuotient.setValue(ZERO);
                outRemainder.setValue(this);
                return;
            }
        }

        // Equal bit lengths mean the quotient is 1.
        int bitLL = getBitLength();
        int bitLD = inDivisor.getBitLength();
        // Equal bit lengths with this above divisor mean this < 2 * divisor, so the quotient is 1
        // and one subtraction gives the remainder; e.g. 13 / 9 is 1 remainder 4.
        if ((bitLL == bitLD)) {
            outQuotient.setWord(1);
            subtract(inDivisor, outRemainder);
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inDivisor, null);
            }
            return;
        }

        // Moves the divisor's top bit to bit 31 of its top word: a 70-bit divisor has 70 % 32 = 6
        // bits there, so both numbers shift left by 26.
        int shift = bitLD % BITS_PER_WORD;
        if (shift != 0)
            shift = BITS_PER_WORD - shift;

        // outQuotient temporarily holds the divisor.
        if (qLength > inDivisor.wordCount)
            outQuotient.zeroAndSetLength(qLength);

        // outQuotient holds the divisor copy until the final arraycopy overwrites it with the
        // quotient words.
        outQuotient.setValue(inDivisor);

        // outRemainder holds the working dividend, one word longer than this value.
        outRemainder.zeroAndSetLength(wordCount + 1);
        // zeroAndSetLength reserves one word more than the dividend, so the normalizing shift can
        // spill into a new top word.
        outRemainder.setValue(this);
        if (deObfuscate != 0) {
            obfuscateOperands(deObfuscate, this, inDivisor, null);
        }

        // Normalize outQuotient and outRemainder.
        if (shift != 0) {
            outRemainder.shiftLeftByBits(shift);
            outQuotient.shiftLeftByBits(shift);
        }
        // u and d are the working arrays themselves, so the in-place steps below change
        // outRemainder and outQuotient directly.
        int u[] = outRemainder.words;
        int ulen = outRemainder.wordCount;
        int d[] = outQuotient.words;
        int dlen = outQuotient.wordCount;

        // topQ is the offset that lines the divisor up with the top of the dividend; top is the
        // index of the dividend's top word.
        int top = ulen;
        int topQ = top - dlen;
        top--;

        // Skip equal leading words; if the dividend's top part is at least the divisor, subtract it once.
        int ut = top;
        int dt = dlen - 1;
        // Equal leading words do not decide the comparison, so it moves down to the first
        // differing word or to the divisor's lowest word.
        while (dt > 0 && u[ut] == d[dt]) {
            ut--;
            dt--;
        }
        // If the top dlen dividend words are at least the divisor, one subtraction at offset topQ
        // makes them smaller and quotient word topQ is 1; after normalization one subtraction is
        // enough.
        if ((u[ut] & 0xffffffffL) >= (d[dt] & 0xffffffffL)) {
            long borrow = 0;
            for (int ud = topQ, di = 0; di < dlen; ud++, di++) {
                long diff = borrow + (u[ud] & 0xffffffffL) - (d[di] & 0xffffffffL);
                u[ud] = (int) diff;
                borrow = diff >> 32;
            }
            quot[topQ] = 1;
        }
        topQ--;

        // dTop is the divisor's lowest word and dSec its top word, the estimating divisor; dSkip
        // is dSec halved for the overflow case, and d2 is the second-highest word used to refine
        // estimates.
        long dTop = d[0] & 0xffffffffL;
        long dSec = d[dlen - 1] & 0xffffffffL;
        long dSkip = dSec >>> 1;
        long d2 = 0;
        if (dlen > 1) {
            d2 = d[dlen - 2] & 0xffffffffL;
        }

        long uHold, qhat, carry, mulHigh, mulLow, prevHigh;
        long dMulQHat, dTest;
        // One quotient word per step, for dividend positions top down to dlen, stored at topQ.
        for (int i = top; i >= dlen; i--, topQ--) {
            // The top two dividend words of this step as one 64-bit value.
            uHold = ((long) u[i] << 32) | (u[i-1] & 0xffffffffL);

            // Estimate the quotient word from the top two dividend words.
            if (uHold >= 0) {
                // A non-negative 64-bit value divides directly; carry is that division's
                // remainder.
                qhat = uHold / dSec;
                carry = uHold - (qhat * dSec);
            } else {
                // The two words read as a negative long: divide halved operands,
                // then bring the remainder back into range.
                qhat = (uHold >>> 1) / dSkip;
                carry = uHold - (qhat * dSec);

                // The halved division can miss either way; these loops step qhat by one per pass
                // until the remainder carry lies between 0 and dSec.
                while (carry < 0) {
                    carry += dSec;
                    qhat--;
                }
                while (carry > dSec) {
                    carry -= dSec;
                    qhat++;
                }
            }

            // With a single-word divisor the estimate and carry are the exact quotient word and
            // remainder, so they are stored directly; a zero estimate means the two top words are
            // below the divisor and only the remainder is stored.
            if (dlen == 1
                    || qhat == 0) {
                quot[topQ] = (int) qhat;
                u[i] = 0;
                u[i-1] = (int)carry;
                continue;
            }

            // d2 exists here because dlen > 1.
            dMulQHat = qhat * d2;
            mulHigh = dMulQHat >>> 32;
            mulLow = dMulQHat & 0xffffffffL;

            // Lower the estimate while it is too large for the next divisor word.
            while (carry < mulHigh || (carry == mulHigh && (u[i-2] & 0xffffffffL) < mulLow)) {
                // Each decrement adds dSec back to the remainder and takes d2 off the product's
                // high part, bringing qhat within one of the true quotient word.
                qhat--;
                carry += dSec;
                mulHigh -= d2;
            }

            // Clamps an estimate above one word, which occurs when the top two words divided by
            // dSec reach 2^32.
            if (qhat > 0xffffffffL) {
                qhat = 0xffffffffL;
            }

            // Subtract qhat * divisor from the dividend at offset topQ.
            dMulQHat = qhat * dTop;
            // The multiply-subtract starts at the divisor's lowest word. The borrow is folded into
            // carry: uHold >> 32 is 0 or -1, so subtracting it adds one to the amount owed to the
            // next word.
            uHold = (u[topQ] & 0xffffffffL) - (dMulQHat & 0xffffffffL);
            u[topQ] = (int) uHold;
            carry = (dMulQHat >>> 32) - (uHold >> 32);

            prevHigh = 0;
            int di = 0, ui;
            // Continues with divisor words 1..dlen-1 at dividend positions topQ+1 onward, each
            // product first combined with the pending carry.
            for (ui = topQ + 1; di < dlen-1; ui++, di++) {
                dMulQHat = qhat * (d[di+1] & 0xffffffffL);
                dTest = dMulQHat + carry;
                uHold = (u[ui] & 0xffffffffL) - (dTest & 0xffffffffL);
                u[ui] = (int) uHold;
                carry = (dTest >>> 32) - (uHold >> 32);
            }

            // A carry left over is owed by the top word, which the subtraction brings to zero when
            // qhat is right.
            if (carry != 0) {
                uHold = (u[ui] & 0xffffffffL) - carry;
                u[ui] = 0;

                // The estimate was one too large: add the divisor back.
                if (uHold < 0) {
                    // A negative result means qhat was one too large: the divisor is added back at
                    // offset i - dlen, which equals topQ, and the carry out of the top is dropped
                    // because it cancels the earlier borrow.
                    qhat--;
                    carry = 0;
                    for (di = 0, ui = i-dlen; di < dlen; ui++, di++) {
                        uHold = carry + ((u[ui] & 0xffffffffL) + (d[di] & 0xffffffffL));
                        u[ui] = (int) uHold;
                        carry = uHold >>> 32;
                    }
                }
            }
            quot[topQ] = (int) qhat;
        }
        // The quotient overwrites the normalized divisor copy, and trimming drops its unused top
        // words.
        System.arraycopy(quot, 0, outQuotient.words, 0, qLength);
        outQuotient.wordCount = qLength;
        outQuotient.trimLeadingZeros();

        outRemainder.wordCount = ulen;
        // Shifting right by shift undoes the normalization; the remainder sits in the low dlen
        // words and trimming drops the zeroed words above.
        outRemainder.shiftRightByBits(shift);
        outRemainder.trimLeadingZeros();
    }

    /**
     * Keeps only the remainder; the quotient goes to a temporary that is wiped even when divide
     * throws.
     */
    public void modReduce(JCMPInteger divisor, JCMPInteger remainder)
                        throws JSAFE_InputException{

        JCMPInt tmpInt = new JCMPInt();
        try {
            divide(divisor, tmpInt, remainder);
        } finally {
            tmpInt.clearSensitiveData();
        }
    }



  /**
   * Finds result with this * result = 1 modulo modulus, returning false with result zero when none
   * exists; this must be below modulus.
   */
  public boolean modInvert(JCMPInteger modulusArg, JCMPInteger resultArg)
    throws JSAFE_InputException
  {
    JCMPInt modulus = (JCMPInt)modulusArg;
    String[] collapseFlags = JSAFE_Object.getFlowFlags();
    JCMPInt result = (JCMPInt)resultArg;
    int sign = prepareOperands(this, modulus, null);
    if (compareWords(modulus) >= 0) {
      result.setWord(0);
      if (sign != 0) {
        obfuscateOperands(sign, this, modulus, null);
      }
      throw new JSAFE_InputException(decodeString(-25479, 12402));
    }
    // 0 has no inverse and 1 is its own inverse.
    if (this.wordCount == 1) {
      switch (this.words[0])
      {
      case 0:
        result.setWord(0);
        if (sign != 0) {
          obfuscateOperands(sign, this, modulus, null);
        }
        return false;
      case 1:
        result.setWord(1);
        if (sign != 0) {
          obfuscateOperands(sign, this, modulus, null);
        }
        return true;
      }
    }
    // modulus = divisor * this + remainder; the first quotient, held in divisor, is the starting
    // coefficient of remainder.
    JCMPInt divisor = new JCMPInt();
    JCMPInt remainder = new JCMPInt();
    modulus.divide(this, divisor, remainder);
    // A zero remainder means this, being above 1, divides the modulus, so no inverse exists.
    if ((remainder.wordCount == 1) && (remainder.words[0] == 0))
    {
      result.setWord(0);
      if (sign != 0) {
        obfuscateOperands(sign, this, modulus, null);
      }
      return false;
    }
    // From here on only the copies t, u, divisor and remainder are used, so the inputs can be
    // masked again at once.
    JCMPInt t = new JCMPInt();
    t.setValue(this);
    if (sign != 0) {
      obfuscateOperands(sign, this, modulus, null);
    }

    JCMPInt u = new JCMPInt();
    u.zeroAndSetLength(this.wordCount);
    u.setWord(1);

    // At the top of each pass t = uSign*u*a and remainder = vSign*divisor*a (mod modulus), with a
    // this value; initially t = a with coefficient +1 and remainder = modulus - divisor*a, so its
    // sign is -1.
    int uSign = 1;
    int vSign = -1;

    JCMPInt w = new JCMPInt();

    // Extended Euclid; each coefficient's sign is kept apart from its magnitude
    boolean success;
    // resultSite records which pair reached 1: 1 for remainder with coefficient divisor, 4 for t
    // with coefficient u.
    int resultSite;
    do {
      resultSite = 1;
      success = true;
      if ((remainder.wordCount == 1) && (remainder.words[0] == 1)) {
        break;
      }
      // result is scratch for the quotient q; w receives t mod remainder.
      t.divide(remainder, result, w);
      success = false;
      // A zero remainder before reaching 1 means the gcd exceeds 1, so no inverse exists.
      if ((w.wordCount == 1) && (w.words[0] == 0)) {
        break;
      }
      // t is free once w holds the new remainder, so it takes q * divisor; subtractSigned then
      // makes u the coefficient of w, uSign*u - vSign*q*divisor, and returns its sign.
      result.multiply(divisor, t);
      int oldVSign = vSign;
      vSign = u.subtractSigned(uSign, t, vSign, result);
      // After the swap t holds the new remainder and w the old t, ready for the next division.
      swapContents(t, w);
      resultSite = 4;
      success = true;
      if ((t.wordCount == 1) && (t.words[0] == 1)) {
        break;
      }
      // Mirror step: remainder becomes the remainder of dividing by t, and divisor its
      // coefficient.
      remainder.divide(t, result, w);
      success = false;
      if ((w.wordCount == 1) && (w.words[0] == 0)) {
        break;
      }
      result.multiply(u, remainder);
      int newUSign = vSign;
      // divisor becomes oldVSign*divisor - vSign*q*u; the sign of u, held in vSign, moves into
      // uSign for the next pass.
      vSign = divisor.subtractSigned(oldVSign, remainder, vSign, result);
      uSign = newUSign;
      swapContents(remainder, w);
    } while (collapseFlags == null);

    if (!success) {
      result.reset();
      if (collapseFlags == null) {
        return success;
      }
    }
    // A coefficient with sign +1 is the inverse itself; a negative one gives modulus minus its
    // magnitude. Example: this 3, modulus 7 gives divisor 2 and remainder 1 at once, so the
    // inverse is 7 - 2 = 5, and 3 * 5 = 15 = 1 mod 7.
    switch (resultSite) {
    case 1:
      if (vSign == 1) {
        result.setValue(divisor);
        if (collapseFlags == null) {
          return success;
        }
      }
      modulus.subtract(divisor, result);
      if (collapseFlags == null) {
        return success;
      }
      // fall through
    case 4:
      if (vSign == 1) {
        result.setValue(u);
        if (collapseFlags == null) {
          return success;
        }
      }
      modulus.subtract(u, result);
      if (collapseFlags == null) {
        return success;
      }
    }
    result.reset();
    return false;
  }

  private boolean extendedGcd(JCMPInt modulus, JCMPInt result)
    throws JSAFE_InputException
  {
    JCMPInt phi = new JCMPInt(); JCMPInt alpha = new JCMPInt();
    JCMPInt beta = new JCMPInt(); JCMPInt delta = new JCMPInt();
    String[] collapseFlags = JSAFE_Object.getFlowFlags();

    int betaSign = 1; int alphaSign = 1;

    phi.zeroAndSetLength(modulus.wordCount);
    phi.setWord(1);

    alpha.zeroAndSetLength(modulus.wordCount);

    beta.setValue(this);

    delta.setValue(modulus);

    int shiftCount = beta.countTrailingZeroBits();

    boolean success = true;
    while (true)
    {
      if (beta.wordCount == 1)
      {
        if (beta.words[0] == 1) {
          break;
        }
        if (beta.words[0] == 0) {
          success = false;
          if (collapseFlags == null) {
            break;
          }
        }
      }

      if (beta.compareTo(delta) < 0) {
        JCMPInt temp = beta; beta = delta; delta = temp;
        temp = phi; phi = alpha; alpha = temp;
        int sign = betaSign; betaSign = alphaSign; alphaSign = sign;
      }

      if (((beta.words[0] ^ delta.words[0]) & 0x3) == 0) {
        beta.subtractInPlace(delta);
        betaSign = phi.subtractSigned(betaSign, alpha, alphaSign, result);
        if (collapseFlags != null) {
          beta.addInPlace(delta);
          betaSign = phi.subtractSigned(betaSign, alpha, -alphaSign, result);
        }
      } else {
        beta.addInPlace(delta);
        betaSign = phi.subtractSigned(betaSign, alpha, -alphaSign, result);
      }
      int i = beta.countTrailingZeroBits();
      if (i != 0)
      {
        alpha.shiftLeftByBits(i);
        shiftCount += i;
        if (collapseFlags != null) {
          break;
        }
      }
    }
    if (success)
    {
      while (betaSign < 0) {
        betaSign = phi.subtractSigned(betaSign, modulus, -1, result);
        if (collapseFlags != null) break;
      }

      // Newton iteration for the inverse of the low modulus word mod 2^32
      int base = modulus.words[0];
      for (int i = 0; i < 4; i++) {
        base *= (2 - base * modulus.words[0]);
        if (collapseFlags != null) {
          break;
        }
      }
      base = -base;

      int j = shiftCount >> 5;

      result.zeroAndSetLength(modulus.wordCount + 1 + j);
      result.setValue(phi);

      for (int i = 0; i < j; i++) {
        modulus.multiplyAccumulate(base * result.words[i], 0, modulus.wordCount, result, i);
        if (collapseFlags != null) break;
      }
      result.shiftRightByWords(j);

      for (int i = result.wordCount; i < result.words.length; i++) {
        result.words[i] = 0;
        if (collapseFlags != null) break;
      }

      int bitShift = shiftCount & 0x1F;
      if (bitShift != 0) {
        modulus.multiplyAccumulate(base * result.words[0] & (1 << bitShift) - 1, 0, modulus.wordCount, result, 0);

        result.shiftRightByBits(bitShift);
      }
    }
    if (result.compareTo(modulus) >= 0) {
      result.subtractInPlace(modulus);
    }
    return success;
  }

  private int countTrailingZeroBits()
  {
    String[] collapseFlags = JSAFE_Object.getFlowFlags();
    int i = 0;
    while (i < this.wordCount) {
      if (this.words[i] != 0) break;
      i++;
      if (collapseFlags != null) break;
    }
    if (i >= this.wordCount) return 0;
    int y = this.words[i];
    i <<= 5;
    while ((y & 0x1) != 1)
    {
      y >>>= 1;
      i++;
      if (collapseFlags != null) break;
    }
    if (i != 0) {
      shiftRightByBits(i);
    }
    return i;
  }

  /**
   * Computes aSign*this - bSign*a, stores its magnitude in this and returns its sign, +1 or -1;
   * the four cases choose subtraction or addition of magnitudes. result is scratch and ends up
   * holding this value's old words in the last case.
   */
  public int subtractSigned(int aSign, JCMPInt a, int bSign, JCMPInt result)
    throws JSAFE_InputException
  {
    String[] collapseFlags = JSAFE_Object.getFlowFlags();
    if (compareTo(a) >= 0) {
      // Equal signs with this >= a: the magnitude is this - a and the sign stays aSign.
      if (aSign == bSign) {
        subtractInPlace(a);
        if (collapseFlags == null) {
          return aSign;
        }
      }
      // Opposite signs with this >= a: the magnitudes add and the sign stays aSign.
      addInPlace(a);
      return aSign;
    }
    // this < a with opposite signs also adds magnitudes; the returned -bSign equals aSign.
    if (aSign != bSign) {
      addInPlace(a);
      return -bSign;
    }
    // this < a with equal signs: the magnitude is a - this and the sign flips to -bSign; the swap
    // moves the old words into result so a.subtract can read them while writing this.
    swapContents(this, result);
    a.subtract(result, this);
    return -bSign;
  }

  /**
   * Exchanges only the word arrays and counts; flags and masker stay with each object.
   */
  private static void swapContents(JCMPInt x, JCMPInt y)
  {
    int[] t1 = x.words;
    int t2 = x.wordCount;
    x.words = y.words;
    x.wordCount = y.wordCount;
    y.words = t1;
    y.wordCount = t2;
  }

    
    // Handles exponents whose bit length is at most two.
    protected void modMultiplyWithCubeCheck(JCMPInt exponent, JCMPInt modulus, JCMPInt result, int bitIndex) throws JSAFE_InputException {
        // bitIndex is bitLength - 2, so below zero means the exponent is 0 or 1, giving 1 or this
        // value.
        if (bitIndex < 0) {
            if (exponent.words[0] == 0) {
                result.setWord(1);
            } else {
                result.setValue(this);
            }
            return;
        }
        try {
            // Bit length 2 means exponent 2 or 3; 3 goes to modCube and 2 to a single modular
            // squaring.
            if (exponent.isThree()) {
                modCube(modulus, result);
                return;
            }
        } catch (JSAFE_InputException e) {
            throw passThrough(e);
        }
        modMultiply(this, modulus, result);
    }
    
    /**
     * Computes this^3 mod modulus as (this^2 mod modulus) * this mod modulus; result must differ
     * from this, since result is written in the first step and this is read in the second.
     */
    public void modCube(JCMPInt modulus, JCMPInt result) throws JSAFE_InputException {
        JCMPInt product = new JCMPInt();
        JCMPInt quotient = new JCMPInt();
        try {
            multiply(this, product);
            product.divide(modulus, quotient, result);
            result.multiply(this, product);
            product.divide(modulus, quotient, result);
        } finally {
            product.clearSensitiveData();
            quotient.clearSensitiveData();
        }
    }
    
    /**
     * Computes this^exponent mod modulus with a sliding window over the exponent bits and
     * Montgomery products, where R = 2^(32 * modulus.wordCount). The modulus must be odd, or
     * negInverseWord throws, and this must be below it. The running value moves between curNegM
     * and result on each product, tracked by inResult.
     */
    public void modExp(JCMPInteger exponentValue, JCMPInteger modulusValue, JCMPInteger resultValue) throws JSAFE_InputException {
        JCMPInt exponent = (JCMPInt) exponentValue;
        JCMPInt modulus = (JCMPInt) modulusValue;
        JCMPInt result = (JCMPInt) resultValue;
        JCMPInt curNegM = null;
        JCMPInt[] powerTable = null;
        int compare2Obf = prepareOperands(this, exponent, modulus);
        try {
            try {
                if (compareWords(modulus) >= 0) {
                    result.setWord(0);
                    throw new JSAFE_InputException(decodeString(-25478, -31323));
                }
            } catch (JSAFE_InputException e) {
                throw passThrough(e);
            }
            // Starting from the base covers the exponent's top bit, so the windows scan from bit
            // bitLength - 2 down.
            int bitIndex = exponent.getBitLength() - 2;
            if (bitIndex > 0) {
                // Negated inverse of the modulus's low word mod 2^32, which montgomeryMultiply and
                // montgomerySquare use to clear one low word per row.
                int negInverse = modulus.negInverseWord();
                int windowSize = windowSize(bitIndex);
                // Entries 0..2^(w-1) - 1 hold the odd powers base^1, base^3, ... and the extra
                // last slot holds base^2; a window of 4 gives 8 odd powers plus the square, 9
                // slots.
                int tableSize = 1 << (windowSize - 1);
                tableSize++;
                powerTable = new JCMPInt[tableSize];
                powerTable[0] = new JCMPInt();
                curNegM = new JCMPInt();
                int modulusWords = modulus.wordCount;
                // Room for a double-width product plus one carry word.
                result.zeroAndSetLength((2 * modulusWords) + 1);
                curNegM.zeroAndSetLength((2 * modulusWords) + 1);
                // Bring this value into Montgomery form by shifting it up by the modulus length and reducing.
                result.setValue(this);
                // Shifting by modulusWords words multiplies by R, and the division leaves this*R
                // mod modulus in powerTable[0], the Montgomery form of base^1.
                result.shiftLeftByWords(modulusWords);
                result.divide(modulus, curNegM, powerTable[0]);
                // The running value starts as the base, standing for the exponent's top bit.
                curNegM.setValue(powerTable[0]);
                // 0 while the running value is in curNegM, 1 while it is in result
                int inResult = 0;
                int[] window = new int[2];
                for (;;) {
                    // Near the end the window shrinks so it never reaches below bit 0.
                    if (windowSize > bitIndex + 1) {
                        windowSize = bitIndex + 1;
                    }
                    // Example with exponent 13 (1101): the start covers bit 3, the first window
                    // takes bit 2 alone (one squaring, times base: base^3), the second takes bits
                    // 1..0 as 01 (two squarings, times base: base^13), and bitIndex drops below 0.
                    exponent.extractWindow(windowSize, bitIndex, window);
                    int wndBits = window[0];
                    bitIndex -= wndBits;
                    // window[0] counts the skipped zero bits plus the window width, one squaring
                    // each; when the running value sits in result, the first squaring moves it
                    // back to curNegM.
                    if (inResult == 1) {
                        result.montgomerySquare(modulus, negInverse, curNegM);
                        wndBits--;
                        inResult = 0;
                    }
                    // Squarings alternate target, so no Montgomery call writes into its own input.
                    while (wndBits > 0) {
                        curNegM.montgomerySquare(modulus, negInverse, result);
                        wndBits--;
                        inResult = 1;
                        if (wndBits <= 0) {
                            break;
                        }
                        result.montgomerySquare(modulus, negInverse, curNegM);
                        inResult = 0;
                        wndBits--;
                    }
                    int wndWord = window[1];
                    if (wndWord != 0) {
                        // Window values are odd, so (v - 1) / 2 finds base^v: v = 5 reads entry 2.
                        // Entries are computed on first use.
                        int tableIndex = (wndWord - 1) >>> 1;
                        try {
                            if (powerTable[tableIndex] == null) {
                                computePowerTableEntry(modulus, negInverse, tableIndex, powerTable);
                            }
                        } catch (JSAFE_InputException e) {
                            throw passThrough(e);
                        }
                        try {
                            if (inResult == 0) {
                                powerTable[tableIndex].montgomeryMultiply(curNegM, modulus, negInverse, result);
                            } else {
                                powerTable[tableIndex].montgomeryMultiply(result, modulus, negInverse, curNegM);
                            }
                        } catch (JSAFE_InputException e) {
                            throw passThrough(e);
                        }
                        // The product moved the running value to the other object.
                        inResult ^= 1;
                    }
                    if (bitIndex < 0) {
                        // The final value is gathered in curNegM so the closing product reads from
                        // one fixed place.
                        if (inResult == 1) {
                            swapContents(curNegM, result);
                        }
                        // Multiplying by one takes the value out of Montgomery form.
                        powerTable[0].setWord(1);
                        powerTable[0].montgomeryMultiply(curNegM, modulus, negInverse, result);
                        break;
                    }
                }
            } else {
                // Exponents of at most two bits skip the Montgomery setup.
                modMultiplyWithCubeCheck(exponent, modulus, result, bitIndex);
            }
        } catch (Throwable th) {
            // The failure path wipes the same temporaries as the normal path below and masks the
            // operands again before rethrowing.
            if (curNegM != null) {
                curNegM.clearSensitiveData();
            }
            if (powerTable != null) {
                for (int index = 0; index < powerTable.length; index++) {
                    if (powerTable[index] != null) {
                        powerTable[index].clearSensitiveData();
                    }
                }
            }
            if (compare2Obf != 0) {
                obfuscateOperands(compare2Obf, this, exponent, modulus);
            }
            throw th;
        }
        if (curNegM != null) {
            curNegM.clearSensitiveData();
        }
        if (powerTable != null) {
            for (int index = 0; index < powerTable.length; index++) {
                if (powerTable[index] != null) {
                    powerTable[index].clearSensitiveData();
                }
            }
        }
        if (compare2Obf != 0) {
            obfuscateOperands(compare2Obf, this, exponent, modulus);
        }
    }
    
    // Chooses the sliding-window width from the number of exponent bits.
    private int windowSize(int bitCount) {
        try {
            // Longer exponents get wider windows: a 1024-bit exponent (bitCount 1022) uses 6, a
            // 512-bit one (510) uses 5, a 100-bit one 4, and one under 19 bits uses 2.
            if (bitCount >= 1018) {
                return 6;
            }
            try {
                if (bitCount >= 380) {
                    return 5;
                }
                try {
                    if (bitCount >= 78) {
                        return 4;
                    }
                    try {
                        if (bitCount >= 17) {
                            return 3;
                        }
                        return 2;
                    } catch (ClassCastException e) {
                        throw passThrough(e);
                    }
                } catch (ClassCastException e) {
                    throw passThrough(e);
                }
            } catch (ClassCastException e) {
                throw passThrough(e);
            }
        } catch (ClassCastException e) {
            throw passThrough(e);
        }
    }
    
    /*
    ** Reads the next window of at most maxBits bits starting at bitIndex.
    ** out[0] receives the number of bits consumed, out[1] the odd window value.
    */
    private void extractWindow(int maxBits, int bitIndex, int[] out) {
        // Example: words[0] = 11 (1011), bitIndex 3, maxBits 3: bits = 0xB0000000 has bit 31 set,
        // four bits remain in the word so no refill is needed, and 0xB0000000 >>> 29 = 5 (101) is
        // odd, so out = {3, 5}.
        int wordIndex = bitIndex / 32;
        int bit = bitIndex % 32;
        int shift = 31 - bit;
        int[] data = this.words;
        int nextWord = wordIndex - 1;
        int bits = data[wordIndex] << shift;
        shift++;
        int zeroCount = 0;
        // Skip leading zero bits
        while ((bits & Integer.MIN_VALUE) == 0) {
            try {
                bitIndex--;
                zeroCount++;
                bit--;
                // Running out of bits while skipping zeros: bit 31 is clear, so out[1] is 0 and
                // the caller only squares.
                if (bitIndex < 0) {
                    out[0] = zeroCount;
                    out[1] = bits >> 31;
                    return;
                }
                // The skip crosses into the next lower word, which is loaded whole with its bit 31
                // now on top.
                if (bit < 0) {
                    bits = this.words[nextWord];
                    nextWord--;
                    bit = 31;
                } else {
                    bits <<= 1;
                }
            } catch (ClassCastException e) {
                throw passThrough(e);
            }
        }
        // When fewer than maxBits remain in this word, the next lower word's top bits are ORed in
        // below them; with no lower word the window is cut to the bits left.
        if (bit + 1 < maxBits) {
            if (nextWord >= 0) {
                bits |= this.words[nextWord] >>> (bit + 1);
            } else {
                maxBits = bit + 1;
            }
        }
        shift = 32 - maxBits;
        int value = bits >>> shift;
        // Drop trailing zero bits so the window value is odd
        while ((value & 1) == 0) {
            // Each trailing zero dropped shortens the window by one; those bits are left for the
            // next call, which skips them as leading zeros and turns them into squarings.
            value >>>= 1;
            maxBits--;
        }
        out[0] = zeroCount + maxBits;
        out[1] = value;
    }
    
    // The last table entry holds the square of the base; entry n holds base^(2n+1).
    private void computePowerTableEntry(JCMPInt modulus, int negInverse, int index, JCMPInt[] table) throws JSAFE_InputException {
        // The square is made once, on the first call, from the base in table[0].
        int squareIndex = table.length - 1;
        try {
            if (table[squareIndex] == null) {
                table[squareIndex] = new JCMPInt();
                table[0].montgomerySquare(modulus, negInverse, table[squareIndex]);
            }
        } catch (JSAFE_InputException e) {
            throw passThrough(e);
        }
        try {
            // Entries are filled upward from 1, recursing until a filled predecessor is found, so
            // index must be at least 1 and table[0] must be set.
            if (table[index - 1] == null) {
                computePowerTableEntry(modulus, negInverse, index - 1, table);
            }
        } catch (JSAFE_InputException e) {
            throw passThrough(e);
        }
        table[index] = new JCMPInt();
        // base^(2n+1) = base^(2n-1) * base^2; index 2 is table[1] times the square, base^3 *
        // base^2 = base^5.
        table[index - 1].montgomeryMultiply(table[squareIndex], modulus, negInverse, table[index]);
    }
    
    /**
     * Raises this to a separate exponent modulo each of primeCount primes and recombines the
     * partial results, Garner style, into result. crtValues holds three values per prime; after
     * two pairs trade places, entry prime+1 serves as that prime, entry prime+primeCount+1 as its
     * exponent, and entry prime+2*primeCount as the factor applied to the difference for each
     * prime past the first.
     */
    public void modExpCRT(int primeCount, JCMPInteger[] crtValues, JCMPInteger result) throws JSAFE_InputException {
        try {
        int length = crtValues.length;
        // Exactly three values per prime are required; any other count is an input error.
        if (length != primeCount * 3) {
            throw new JSAFE_InputException(decodeString(-25488, 11150));
        }
        JCMPInt[] crtParams = new JCMPInt[length];
        JCMPInt[] partials = new JCMPInt[primeCount];
        JCMPInt temp = new JCMPInt();
        JCMPInt temp2 = new JCMPInt();
        JCMPInt primeProduct = new JCMPInt();
        // One flag per input, plus a last slot set if any input was unmasked, so the re-masking
        // loops can be skipped otherwise.
        boolean[] inputWasObfuscated = new boolean[length + 1];
        try {
            try {
                int index = 0;
                while (index < length) {
                    // Entries 1 and 2, and entries primeCount + 1 and primeCount + 2, trade places.
                    int target = index;
                    // With primeCount 2, inputs 1, 2, 3 and 4 land in slots 2, 1, 4 and 3.
                    if (index == 1) {
                        target = 2;
                    } else if (index == 2) {
                        target = 1;
                    } else if (index == primeCount + 1) {
                        target = primeCount + 2;
                    } else if (index == primeCount + 2) {
                        target = primeCount + 1;
                    }
                    crtParams[target] = (JCMPInt) crtValues[index];
                    if ((crtParams[target].flags & OBFUSCATED_FLAG) == OBFUSCATED_FLAG) {
                        inputWasObfuscated[target] = true;
                        inputWasObfuscated[length] = true;
                        crtParams[target].deobfuscate();
                    }
                    index++;
                }
                for (int prime = 0; prime < primeCount; prime++) {
                    try {
                        if (prime == 0) {
                            // partials[0] is result itself, so the sum builds up in the caller's
                            // object and is not wiped at the end.
                            partials[prime] = (JCMPInt) result;
                        } else {
                            partials[prime] = new JCMPInt();
                        }
                        // Reducing this mod the prime first satisfies modExp's requirement that
                        // the base be below the modulus.
                        modReduce(crtParams[prime + 1], temp);
                        temp.modExp(crtParams[prime + primeCount + 1], crtParams[prime + 1], partials[prime]);
                    } catch (ClassCastException e) {
                        throw passThrough(e);
                    }
                }
                // primeProduct is the product of the primes combined so far, starting with the
                // first.
                primeProduct.setValue(crtParams[1]);
                for (int prime = 1; ; prime++) {
                    // partials[prime] becomes partials[prime] - partials[0] as magnitude and sign;
                    // a negative difference is turned into its non-negative residue below.
                    if (partials[prime].subtractSigned(1, partials[0], 1, temp) < 0) {
                        try {
                            // A magnitude up to the prime needs one subtraction, prime minus
                            // magnitude; a larger one is reduced mod the prime first and then
                            // subtracted from it.
                            if (partials[prime].compareTo(crtParams[prime + 1]) <= 0) {
                                partials[prime].subtractSigned(1, crtParams[prime + 1], 1, temp);
                            } else {
                                partials[prime].divide(crtParams[prime + 1], temp, temp2);
                                crtParams[prime + 1].subtract(temp2, partials[prime]);
                            }
                        } catch (ClassCastException e) {
                            throw passThrough(e);
                        }
                    }
                    // h = difference * factor mod prime, and primeProduct * h is added, so the sum
                    // stays right modulo every prime used so far. Example with primes 3 and 5,
                    // partials 2 and 3, and factor 2 (the inverse of 3 mod 5): h = (3 - 2) * 2 mod
                    // 5 = 2, sum 2 + 3 * 2 = 8, which is 2 mod 3 and 3 mod 5.
                    partials[prime].multiply(crtParams[prime + (primeCount * 2)], temp);
                    temp.divide(crtParams[prime + 1], temp2, partials[prime]);
                    primeProduct.multiply(partials[prime], temp);
                    partials[0].addInPlace(temp);
                    if (prime == primeCount - 1) {
                        break;
                    }
                    // The product grows by the prime just used only when another prime follows.
                    primeProduct.multiply(crtParams[prime + 1], temp);
                    primeProduct.setValue(temp);
                }
            } catch (ClassCastException e) {
                // A crtValues element that is not a JCMPInt surfaces here as an input error.
                throw new JSAFE_InputException(decodeString(-25476, 904));
            }
        } catch (Throwable th) {
            // On failure the unmasking is undone too, and the partials past the first and the
            // temporaries are wiped before rethrowing.
            if (inputWasObfuscated[length]) {
                for (int index = 0; index < length; index++) {
                    try {
                        if (inputWasObfuscated[index]) {
                            crtParams[index].obfuscate();
                        }
                    } catch (ClassCastException e) {
                        throw passThrough(e);
                    }
                }
            }
            for (int prime = 1; prime < primeCount; prime++) {
                try {
                    if (partials[prime] != null) {
                        partials[prime].clearSensitiveData();
                    }
                } catch (ClassCastException e) {
                    throw passThrough(e);
                }
            }
            temp.clearSensitiveData();
            temp2.clearSensitiveData();
            primeProduct.clearSensitiveData();
            throw th;
        }
        if (inputWasObfuscated[length]) {
            for (int index = 0; index < length; index++) {
                try {
                    if (inputWasObfuscated[index]) {
                        crtParams[index].obfuscate();
                    }
                } catch (ClassCastException e) {
                    throw passThrough(e);
                }
            }
        }
        for (int prime = 1; prime < primeCount; prime++) {
            try {
                if (partials[prime] != null) {
                    partials[prime].clearSensitiveData();
                }
            } catch (ClassCastException e) {
                throw passThrough(e);
            }
        }
        temp.clearSensitiveData();
        temp2.clearSensitiveData();
        primeProduct.clearSensitiveData();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }


	// Returns -1/words[0] modulo 2^32; the lowest word has to be odd.
	private int negInverseWord() throws JSAFE_InputException {
	    String[] guard = JSAFE_Object.getFlowFlags();
	    final long constBase = 1L;
	    final long doublingTwo = 2L;
	    final long maxUint = 4294967295L;
	    // The low word must be odd for an inverse mod 2^32 to exist.
	    long l1 = (long)this.words[0] & maxUint;
	    if ((l1 & constBase) == 0L) {
	        throw new JSAFE_InputException((String)decodeString(-25473, -10890));
	    }

	    // Builds w one bit at a time so that l1*w = 1 mod 2^k for k = 1, 2, ..., 32; w = 1 already
	    // covers k = 1.
	    long w = constBase;
	    long previousMaskOverlap = doublingTwo;
	    long twoBitMask = doublingTwo;
	    twoBitMask |= constBase;
	    // If bit 1 of l1 is set, l1*1 = 3 mod 4, and adding 2 to w fixes it: 3 * 3 = 9 = 1 mod 4.
	    if ((l1 & twoBitMask) >= doublingTwo) {
	        w += constBase << 1;
	    }

	    for(int k = 3; k <= BITS_PER_WORD; ++k) {
	        previousMaskOverlap = doublingTwo << k - 2;
	        twoBitMask |= previousMaskOverlap;
	        // l1*w is already 1 mod 2^(k-1), so mod 2^k it is 1 or 1 + 2^(k-1); the latter exceeds
	        // previousMaskOverlap, and adding 2^(k-1) to w flips that bit because l1 is odd. Only
	        // low bits are kept by the mask, so a product that overflows into the long's sign
	        // still gives the right bits.
	        if ((twoBitMask & l1 * w) > previousMaskOverlap) {
	            w += constBase << k - 1;
	        }
	        if (guard != null) {
	            break;
	        }
	    }

	    // Negated: for words[0] = 3, w = 0xAAAAAAAB and the result is 0x55555555, since 3 *
	    // 0x55555555 = 0xFFFFFFFF = -1 mod 2^32.
	    return (int)(-w & maxUint);
	 }

	// Montgomery product of this and multiplicand modulo modulus, written to addend.
	private void montgomeryMultiply(JCMPInt multiplicand, JCMPInt modulus, int inverseMod, JCMPInt addend) throws JSAFE_InputException {
	    // Interleaves multiplication and reduction rows: row i adds this[i] * multiplicand at
	    // offset i, then adds m * modulus at offset i with m chosen to zero word i. After modSize
	    // rows the low modSize words are zero, and dropping them divides by R = 2^(32 * modSize).
	    // inverseMod comes from negInverseWord, both inputs must be below modulus, and addend must
	    // be a separate object since it is cleared first.
	    int modSize = modulus.wordCount;
	    addend.zeroAndSetLength(2 * modSize + 1);
	    String[] guard = JSAFE_Object.getFlowFlags();
	    long maxUint = 4294967295L;
	    int[] multWords = this.words;
	    int[] mulWords = multiplicand.words;
	    int[] modWords = modulus.words;
	    int[] temp = addend.words;
	    int multLen = multiplicand.wordCount;
	    int thisLen = this.wordCount;
	    long tempWord = (long)multWords[0] & maxUint;
	    long overflow = 0L;
	    int addIndex = 0;
	    long sum;

	    // lowest word of this times the multiplicand
	    while (addIndex < multLen) {
	        sum = tempWord * ((long)mulWords[addIndex] & maxUint) + overflow;
	        temp[addIndex] = (int)sum;
	        overflow = sum >>> BITS_PER_WORD;
	        ++addIndex;
	        if (guard != null) {
	            break;
	        }
	    }
	    // The row's final carry becomes the word just above it.
	    temp[addIndex] = (int)overflow;

	    // m = temp[i] * inverseMod mod 2^32; because inverseMod is -modulus^-1 mod 2^32, adding m
	    // * modulus makes word i exactly zero.
	    long multMod = (long)temp[0] * (long)inverseMod & maxUint;
	    overflow = 0L;
	    addIndex = 0;
	    int modIndex = 0;
	    while (modIndex < modSize) {
	        sum = multMod * ((long)modWords[modIndex] & maxUint) + ((long)temp[addIndex] & maxUint) + overflow;
	        temp[addIndex] = (int)sum;
	        overflow = sum >>> BITS_PER_WORD;
	        ++modIndex;
	        ++addIndex;
	        if (guard != null) {
	            break;
	        }
	    }

	    sum = overflow + ((long)temp[addIndex] & maxUint);
	    temp[addIndex] = (int)sum;
	    overflow = sum >>> BITS_PER_WORD;
	    // A carry out of the word above the row goes one word higher; if that word wraps to zero,
	    // the carry keeps climbing.
	    if (overflow != 0L) {
	        ++temp[addIndex + 1];
	        if (temp[addIndex + 1] == 0) {
	            // incrementFrom only walks up to wordCount, so the full width is set first to let
	            // it reach the upper words.
	            addend.wordCount = 2 * modSize + 1;
	            addend.incrementFrom(addIndex + 2);
	        }
	    }

	    int mulIndex = 1;
	    // Rows for the remaining words of this, each followed by its reduction row.
	    while (mulIndex < thisLen) {
	        tempWord = (long)multWords[mulIndex] & maxUint;
	        overflow = 0L;
	        addIndex = mulIndex;
	        int mulPos = 0;
	        while (mulPos < multLen) {
	            sum = tempWord * ((long)mulWords[mulPos] & maxUint) + ((long)temp[addIndex] & maxUint) + overflow;
	            temp[addIndex] = (int)sum;
	            overflow = sum >>> BITS_PER_WORD;
	            ++mulPos;
	            ++addIndex;
	            if (guard != null) {
	                break;
	            }
	        }

	        sum = overflow + ((long)temp[addIndex] & maxUint);
	        temp[addIndex] = (int)sum;
	        overflow = sum >>> BITS_PER_WORD;
	        if (overflow != 0L) {
	            ++temp[addIndex + 1];
	            if (temp[addIndex + 1] == 0) {
	                addend.wordCount = 2 * modSize + 1;
	                addend.incrementFrom(addIndex + 2);
	            }
	        }

	        multMod = (long)temp[mulIndex] * (long)inverseMod & maxUint;
	        overflow = 0L;
	        addIndex = mulIndex;
	        modIndex = 0;
	        while (modIndex < modSize) {
	            sum = multMod * ((long)modWords[modIndex] & maxUint) + ((long)temp[addIndex] & maxUint) + overflow;
	            temp[addIndex] = (int)sum;
	            overflow = sum >>> BITS_PER_WORD;
	            ++modIndex;
	            ++addIndex;
	            if (guard != null) {
	                break;
	            }
	        }

	        sum = overflow + ((long)temp[addIndex] & maxUint);
	        temp[addIndex] = (int)sum;
	        overflow = sum >>> BITS_PER_WORD;
	        if (overflow != 0L) {
	            ++temp[addIndex + 1];
	            if (temp[addIndex + 1] == 0) {
	                addend.wordCount = 2 * modSize + 1;
	                addend.incrementFrom(addIndex + 2);
	            }
	        }

	        ++mulIndex;
	        if (guard != null) {
	            break;
	        }
	    }

	    // remaining reduction steps where the modulus is longer than this
	    while (mulIndex < modSize) {
	        // When this has fewer words than the modulus, rows without a multiplication still
	        // reduce, so all modSize low words end up zero.
	        multMod = (long)temp[mulIndex] * (long)inverseMod & maxUint;
	        overflow = 0L;
	        addIndex = mulIndex;
	        modIndex = 0;
	        while (modIndex < modSize) {
	            sum = multMod * ((long)modWords[modIndex] & maxUint) + ((long)temp[addIndex] & maxUint) + overflow;
	            temp[addIndex] = (int)sum;
	            overflow = sum >>> BITS_PER_WORD;
	            ++modIndex;
	            ++addIndex;
	            if (guard != null) {
	                break;
	            }
	        }

	        sum = overflow + ((long)temp[addIndex] & maxUint);
	        temp[addIndex] = (int)sum;
	        overflow = sum >>> BITS_PER_WORD;
	        if (overflow != 0L) {
	            ++temp[addIndex + 1];
	            if (temp[addIndex + 1] == 0) {
	                addend.wordCount = 2 * modSize + 1;
	                addend.incrementFrom(addIndex + 2);
	            }
	        }

	        ++mulIndex;
	        if (guard != null) {
	            break;
	        }
	    }

	    addend.wordCount = modSize * 2 + 1;
	    addend.trimLeadingZeros();
	    // Dropping the zeroed low words divides by R; with both inputs below modulus the quotient
	    // is below 2 * modulus, so one subtraction at most brings it into range.
	    addend.shiftRightByWords(modSize);
	    addend.trimLeadingZeros();
	    if (addend.compareTo((JCMPInteger)modulus) >= 0) {
	        addend.subtractInPlace((JCMPInteger)modulus);
	    }
	}

	// Montgomery square of this modulo exponent, written to modulusBigInt.
	private void montgomerySquare(JCMPInt exponent, int modulusInt, JCMPInt modulusBigInt) throws JSAFE_InputException {
	    // Squares through symmetry: cross products words[i] * words[j] with i < j are summed once
	    // and doubled, each words[i]^2 is added, and the same modSize reduction rows as in
	    // montgomeryMultiply follow. For {x0, x1}: 2*x0*x1 at word 1 plus x0^2 at words 0-1 and
	    // x1^2 at words 2-3 is (x0 + x1*2^32)^2.
	    int modSize = exponent.wordCount;
	    String[] guard = JSAFE_Object.getFlowFlags();
	    // modulusBigInt is cleared before this is read, so it must be a different object.
	    modulusBigInt.zeroAndSetLength(2 * modSize + 1);
	    long maxUint = 4294967295L;
	    int[] words1 = this.words;
	    int[] modWords = exponent.words;
	    int[] temp = modulusBigInt.words;
	    int thisLen = this.wordCount;
	    long overflow = 0L;
	    long w = (long)words1[0] & maxUint;
	    long k;
	    long sum;

	    // cross products of the lowest word
	    int mulIndex = 1;
	    // Row 0: words[0] times each higher word, placed at positions 1..thisLen-1 with its carry
	    // at thisLen.
	    while (mulIndex < thisLen) {
	        k = w * ((long)words1[mulIndex] & maxUint) + overflow;
	        temp[mulIndex] = (int)k;
	        overflow = k >>> BITS_PER_WORD;
	        ++mulIndex;
	        if (guard != null) {
	            break;
	        }
	    }
	    temp[mulIndex] = (int)overflow;

	    // remaining cross products
	    int addIndex;
	    mulIndex = 1;
	    while (mulIndex < thisLen - 1) {
	        w = (long)words1[mulIndex] & maxUint;
	        overflow = 0L;
	        // Row i starts at position i + (i + 1), where words[i] * words[i+1] belongs.
	        addIndex = 2 * mulIndex + 1;
	        int x = mulIndex + 1;
	        while (x < thisLen) {
	            k = w * ((long)words1[x] & maxUint) + ((long)temp[addIndex] & maxUint) + overflow;
	            temp[addIndex] = (int)k;
	            overflow = k >>> BITS_PER_WORD;
	            ++x;
	            ++addIndex;
	            if (guard != null) {
	                break;
	            }
	        }

	        sum = overflow + ((long)temp[addIndex] & maxUint);
	        temp[addIndex] = (int)sum;
	        overflow = sum >>> BITS_PER_WORD;
	        if (overflow != 0L) {
	            ++temp[addIndex + 1];
	            if (temp[addIndex + 1] == 0) {
	                modulusBigInt.wordCount = 2 * modSize + 1;
	                modulusBigInt.incrementFrom(addIndex + 2);
	            }
	        }

	        ++mulIndex;
	        if (guard != null) {
	            break;
	        }
	    }

	    // double the cross products, then add the squares of each word
	    modulusBigInt.wordCount = modSize * 2 + 1;
	    // Trimming first lets shiftLeftByBits work from the real top word; the one-bit shift
	    // doubles every cross product.
	    modulusBigInt.trimLeadingZeros();
	    modulusBigInt.shiftLeftByBits(1);
	    modulusBigInt.trimLeadingZeros();
	    // squareWords adds each x_i^2 at positions 2i and 2i+1 of the doubled sum.
	    this.squareWords(modulusBigInt);

	    mulIndex = 0;
	    while (mulIndex < modSize) {
	        // Same reduction as in montgomeryMultiply: w is chosen to make word i zero.
	        w = (long)temp[mulIndex] * (long)modulusInt & maxUint;
	        overflow = 0L;
	        addIndex = mulIndex;
	        int modIndex = 0;
	        while (modIndex < modSize) {
	            sum = w * ((long)modWords[modIndex] & maxUint) + ((long)temp[addIndex] & maxUint) + overflow;
	            temp[addIndex] = (int)sum;
	            overflow = sum >>> BITS_PER_WORD;
	            ++modIndex;
	            ++addIndex;
	            if (guard != null) {
	                break;
	            }
	        }

	        sum = overflow + ((long)temp[addIndex] & maxUint);
	        temp[addIndex] = (int)sum;
	        overflow = sum >>> BITS_PER_WORD;
	        if (overflow != 0L) {
	            ++temp[addIndex + 1];
	            if (temp[addIndex + 1] == 0) {
	                modulusBigInt.wordCount = 2 * modSize + 1;
	                modulusBigInt.incrementFrom(addIndex + 2);
	            }
	        }

	        ++mulIndex;
	        if (guard != null) {
	            break;
	        }
	    }

	    modulusBigInt.wordCount = modSize * 2 + 1;
	    modulusBigInt.trimLeadingZeros();
	    // Dropping modSize zero words divides by R; one conditional subtraction finishes the
	    // reduction.
	    modulusBigInt.shiftRightByWords(modSize);
	    modulusBigInt.trimLeadingZeros();
	    if (modulusBigInt.compareTo((JCMPInteger)exponent) >= 0) {
	        modulusBigInt.subtractInPlace((JCMPInteger)exponent);
	    }

	}

	// Adds the square of each word of this into the matching word pair of word.
	private void squareWords(JCMPInt word) {
	    // word needs room for 2 * wordCount words; a carry past them is handled by incrementFrom.
	    int numberOfWords = this.wordCount;
	    long overflow = 0L;
	    int[] wordsToSquare = word.words;
	    String[] guard = JSAFE_Object.getFlowFlags();
	    int[] words = this.words;
	    int wordsIndex = 0;
	    int squaredWordsIndex = 0;

	    while (wordsIndex < numberOfWords) {
	        long wordSquared = (long)words[wordsIndex] & 4294967295L;
	        wordSquared *= wordSquared;
	        long wordHigh = wordSquared >>> 32;
	        wordSquared &= 4294967295L;
	        // The low half takes the existing word and the previous pair's carry; its overflow
	        // moves into the high half.
	        wordSquared += (long)wordsToSquare[squaredWordsIndex] & 4294967295L;
	        wordSquared += overflow;
	        wordsToSquare[squaredWordsIndex] = (int)wordSquared;
	        wordHigh += (long)wordsToSquare[squaredWordsIndex + 1] & 4294967295L;
	        wordHigh += wordSquared >>> BITS_PER_WORD;
	        wordsToSquare[squaredWordsIndex + 1] = (int)wordHigh;
	        // The high half's overflow carries into the next pair's low word.
	        overflow = wordHigh >>> BITS_PER_WORD;
	        ++wordsIndex;
	        squaredWordsIndex += 2;
	        if (guard != null) {
	            break;
	        }
	    }

	    // The sum now spans at least 2 * wordCount words.
	    if (squaredWordsIndex > word.wordCount) {
	        word.wordCount = squaredWordsIndex;
	    }

	    if (overflow != 0L) {
	        word.incrementFrom(squaredWordsIndex);
	    }

	    overflow = 0L;
	 }

	/**
	 * Writes lcm(this, a) into b through the static form.
	 */
	public void computeLCM(JCMPInteger a, JCMPInteger b) throws JSAFE_InputException {
	    computeLCM((JCMPInteger)this, a, b);
	}

	/**
	 * Computes a * b / gcd(a, b); e.g. 4 and 6 give 24 / 2 = 12. A zero operand makes computeGCD
	 * divide by zero and throw.
	 */
	public static void computeLCM(JCMPInteger a, JCMPInteger b, JCMPInteger result) throws JSAFE_InputException {
		JCMPInteger temp = null;
	    JCMPInteger remainder = null;
	    JCMPInteger prod = null;
	    JCMPInt gcd = null;

	    try {
	        temp = new JCMPInt();
	        remainder = new JCMPInt();
	        prod = new JCMPInt();
	        gcd = new JCMPInt();
	        a.multiply(b, prod);
	        computeGCD((JCMPInt)a, (JCMPInt)b, gcd);
	        prod.divide(gcd, result, remainder);
	   } catch (JSAFE_InputException e) {
	        throw passThrough(e);
	   } finally {
	        if (prod != null) {
	            prod.clearSensitiveData();
	        }

	        if (temp != null) {
	            temp.clearSensitiveData();
	        }

	        if (prod != null) {
	            remainder.clearSensitiveData();
	        }

	        if (gcd != null) {
	            gcd.clearSensitiveData();
	        }
	    }
	}

	/**
	 * Writes gcd(this, a) into b through the static form.
	 */
	public void computeGCD(JCMPInt a, JCMPInt b) throws JSAFE_InputException {
	    computeGCD(this, a, b);
	}

	/**
	 * Euclid's algorithm with repeated modReduce, larger operand first: gcd(48, 18) runs 48 mod 18
	 * = 12, 18 mod 12 = 6, 12 mod 6 = 0 and returns 6. A zero operand leads to division by zero
	 * and an exception.
	 */
	public static void computeGCD(JCMPInt a, JCMPInt b, JCMPInt result) throws JSAFE_InputException {
	    JCMPInt temp1 = null;
	    String[] guard = JSAFE_Object.getFlowFlags();
	    JCMPInt temp2 = null;

	    try {
	        temp1 = new JCMPInt();
	        temp2 = new JCMPInt();
	        if (a.compareTo((JCMPInteger)b) >= 0) {
	            temp1.setValue((JCMPInteger)a);
	            temp2.setValue((JCMPInteger)b);
	            if (guard != null) {
	                temp1.setValue((JCMPInteger)b);
	                temp2.setValue((JCMPInteger)a);
	            }
	        } else {
	            temp1.setValue((JCMPInteger)b);
	            temp2.setValue((JCMPInteger)a);
	        }

	        temp1.modReduce(temp2, result);

	        while(!result.isZero()) {
	            temp1.setValue((JCMPInteger)temp2);
	            temp2.setValue((JCMPInteger)result);
	            temp1.modReduce(temp2, result);
	            if (guard != null) {
	                break;
	            }
	        }

	        // temp2 holds the last nonzero remainder when the loop ends.
	        result.setValue((JCMPInteger)temp2);
	    } finally {
	        if (temp1 != null) {
	            temp1.clearSensitiveData();
	        }

	        if (temp2 != null) {
	            temp2.clearSensitiveData();
	        }

	    }

	}

  
  

  
  /**
   * Makes this value an odd starting point and hands it to JA_Prime.findPrime with seed and rand;
   * the value must be set and have 101 to 2048 bits.
   */
  public boolean buildPrime(JCMPInteger seed, SecureRandom rand, boolean forSigning) throws JSAFE_InputException {
    try {
      if (this.wordCount == 0) {
        throw new JSAFE_InputException 
          (decodeString(-25477, 8478));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    }  int p = getBitLength();     
    try {
      if (p < 101 || p > 2048) {
        throw new JSAFE_InputException 
          (decodeString(-25489, -23069));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    
    // Setting bit 0 makes the start odd without changing its bit length.
    this.words[0] = this.words[0] | 0x1;
    return JA_Prime.findPrime(this, null, null, seed, 0, rand);
  }
  
  /**
   * Same checks as buildPrime; a non-null e sends the search to JA_Prime.findRSAPrime, otherwise
   * findPrime runs.
   */
  public boolean buildRSAPrime(JCMPInteger e, SecureRandom rand, boolean forSigning) throws JSAFE_InputException {
    try {
      if (this.wordCount == 0) {
        throw new JSAFE_InputException 
          (decodeString(-25474, -25959));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    }  int p = getBitLength();
    
    try {
      if (p < 101 || p > 2048) {
        throw new JSAFE_InputException 
          (decodeString(-25484, -12594));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    
    try {
      this.words[0] = this.words[0] | 0x1;
      if (e != null) {
        return JA_Prime.findRSAPrime(this, e, rand, forSigning);
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    return JA_Prime.findPrime(this, null, null, e, 0, rand);
  }
  
  /**
   * Fills this with a random odd length-bit candidate with forced top bits, with checkW also
   * builds two auxiliary primes from 101-bit seeds, then lets JA_Prime.findPrime search; returns
   * false without searching when a step fails.
   */
  public boolean generatePrime(int length, JCMPInteger e, int maxTries, boolean checkW, SecureRandom rand) throws JSAFE_InputException {
    try {
      // A length above 9 gives a buffer of at least two bytes, so buffer[1] below exists.
      if (length <= 9) {
        throw new JSAFE_InputException 
          (decodeString(-25481, 5484));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    byte seedLength13 = 13;
    JCMPInt Xp = null, Xq = null;
    
    // ceil(length / 8) bytes: length 1020 gives 128.
    byte[] buffer = new byte[((length + 7) / 8)];
    
    byte[] seed1 = null, seed2 = null;
    if (checkW) {
      seed1 = new byte[seedLength13];
      seed2 = new byte[seedLength13];
    } 
    
    int firstByteMask = 0x80, secondByteMask = 0;
    int leadingBits = length % 8;
    
    // Without checkW the two top bits are forced, possibly spilling into the second byte.
    if (!checkW) {
      // With length % 8 == 1 the top byte holds one bit, so the second forced bit is the top bit
      // of the next byte: for length 1001, firstByteMask is 0x01 and secondByteMask 0x80.
      if (leadingBits == 1) {
        secondByteMask = 0x80;
      }
      if (leadingBits != 0) {
        leadingBits = 8 - leadingBits;
      }
      // Example for length 1020 without checkW: 1020 % 8 = 4, so leadingBits becomes 4,
      // firstByteMask 0xC0 >>> 4 = 0x0C and remainingMask 0x0F, leaving 4 bits in the top byte
      // with its upper two set.
      firstByteMask = 0xC0 >>> leadingBits;
    } 
    
    int remainingMask = 0xFF >>> leadingBits;
    
    if (checkW) {
      rand.nextBytes(seed1);
      rand.nextBytes(seed2);
      // 13 bytes with the top three bits cleared and bit 4 set give exactly 104 - 3 = 101 bits,
      // the minimum buildPrime accepts; the low bit makes the seed odd.
      seed1[0] = (byte)(seed1[0] & 0x1F);
      seed1[0] = (byte)(seed1[0] | 0x10);
      seed1[seed1.length - 1] = (byte)(seed1[seed1.length - 1] | 0x1);
         
      seed2[0] = (byte)(seed2[0] & 0x1F);
      seed2[0] = (byte)(seed2[0] | 0x10);
      seed2[seed2.length - 1] = (byte)(seed2[seed2.length - 1] | 0x1);
    } 
    
    rand.nextBytes(buffer);
    // Clears the bits above the length in the top byte, then sets the forced ones.
    buffer[0] = (byte)(buffer[0] & remainingMask);
    buffer[0] = (byte)(buffer[0] | firstByteMask);
    buffer[1] = (byte)(buffer[1] | secondByteMask);
    // The candidate is odd.
    buffer[buffer.length - 1] = (byte)(buffer[buffer.length - 1] | 0x1);
    
    if (checkW) {
      // With checkW the leading four bytes must exceed the compareToSqrt2 reference prefix, or no
      // search is made.
      if (!compareToSqrt2(buffer)) {
        return false;
      } 
      Xp = new JCMPInt();
      Xq = new JCMPInt();
      try {
        Xp.setValue(seed1, 0, seed1.length);
        Xq.setValue(seed2, 0, seed2.length);
        
        JSAFE_Obfuscator.wipe(seed1);
        JSAFE_Obfuscator.wipe(seed2);
        
        // The seeds were wiped once copied into Xp and Xq; if either auxiliary prime cannot be
        // built, both are wiped and false is returned.
        if (!Xp.buildPrime(e, rand, checkW) || !Xq
          .buildPrime(e, rand, checkW)) {
          Xp.clearSensitiveData();
          Xq.clearSensitiveData();
          boolean bool = false;
          return bool;
        } 
      } catch (JSAFE_InputException _ex) {
        throw passThrough(_ex);
      } 
    }
    
    setValue(buffer, 0, buffer.length);
    
    JSAFE_Obfuscator.wipe(buffer);
    
    // Xp and Xq are null without checkW.
    boolean result = JA_Prime.findPrime(this, Xp, Xq, e, maxTries, rand);
    
    if (Xp != null) {
      Xp.clearSensitiveData();
    }
    if (Xq != null) {
      Xq.clearSensitiveData();
    }
    return result;
  }
  
  /**
   * Builds the candidate bytes from firstByteInput or at random, draws two 101-bit seeds, and
   * delegates to the nine-argument form with a fresh three-slot array for its outputs.
   */
  public boolean generateRSAPrime(int length, JCMPInteger e, int maxTries, boolean checkW, SecureRandom rand, byte[] firstByteInput, byte[][] remainingSeeds) throws JSAFE_InputException {
    String[] flags = JSAFE_Object.getFlowFlags();
    try {
      if (length <= 9) {
        throw new JSAFE_InputException 
          (decodeString(-25485, 345));
      } 
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    
    int buf_length = (length + 7) / 8;
    byte[] buffer = null;
    byte[] seed1 = null;
    byte[] seed2 = null;
    byte seedLength13 = 13;
    
    // the auxiliary primes are built from seeds with or without checkW
    seed1 = new byte[seedLength13];
    seed2 = new byte[seedLength13];
    
    int firstByteMask = 0x80;
    int secondByteMask = 0;
    int leadingBits = length % 8;
    
    if (!checkW) {
      if (leadingBits == 1) {
        secondByteMask = 0x80;
      }
      if (leadingBits != 0) {
        leadingBits = 8 - leadingBits;
      }
      firstByteMask = 0xC0 >>> leadingBits;
    } 
    
    int remainingMask = 0xFF >>> leadingBits;
    
    if (firstByteInput != null) {
      buffer = (byte[])firstByteInput.clone();
    } else {
      buffer = new byte[buf_length];
      rand.nextBytes(buffer);
      // With maxTries 3 and a holder array, the raw random bytes are kept in remainingSeeds[0]
      // before the forced bits are applied.
      if (maxTries == 3 && remainingSeeds != null) {
        remainingSeeds[0] = (byte[])buffer.clone();
      }
      buffer[0] = (byte)(buffer[0] & remainingMask);
      buffer[0] = (byte)(buffer[0] | firstByteMask);
      buffer[1] = (byte)(buffer[1] | secondByteMask);
      
      buffer[buffer.length - 1] = 
        (byte)(buffer[buffer.length - 1] | 0x1);
      
      if (checkW) {
        int keyLength = length;
        byte[] topBytes = new byte[4];
        System.arraycopy(buffer, 0, topBytes, 0, 4);
        // 0xFFFFFF80 cast to a byte is 0x80, forcing the top bit.
        topBytes[0] = (byte)(topBytes[0] | 0xFFFFFF80);
        if (!compareToSqrt2(topBytes)) {
          topBytes[0] = (byte)(topBytes[0] | 0x4);
        }
        
        // Bytes after the first four are refilled: for length 1024, (1024 - 25) / 8 = 124 covers
        // bytes 4..127 of the 128-byte buffer.
        int lengthPart2 = (keyLength - 25) / 8;
        System.arraycopy(topBytes, 0, buffer, 0, 4);
        // A JSAFE_SecureRandom fills the range in place; any other source fills a new array that
        // is copied in.
        if (rand instanceof JSAFE_SecureRandom) {
          ((JSAFE_SecureRandom)rand)
            .generateRandomBytes(buffer, 4, lengthPart2);
          if (flags != null) {
            byte[] newBuf = new byte[lengthPart2];
            rand.nextBytes(newBuf);
            System.arraycopy(newBuf, 0, buffer, 4, lengthPart2);
          } 
        } else {
          byte[] newBuf = new byte[lengthPart2];
          rand.nextBytes(newBuf);
          System.arraycopy(newBuf, 0, buffer, 4, lengthPart2);
        } 
      } 
    } 
    
    rand.nextBytes(seed1);
    rand.nextBytes(seed2);
    seed1[0] = (byte)(seed1[0] & 0x1F);
    seed1[0] = (byte)(seed1[0] | 0x10);
    seed1[seed1.length - 1] = 
      (byte)(seed1[seed1.length - 1] | 0x1);
    
    seed2[0] = (byte)(seed2[0] & 0x1F);
    seed2[0] = (byte)(seed2[0] | 0x10);
    seed2[seed2.length - 1] = 
      (byte)(seed2[seed2.length - 1] | 0x1);
    
    // The encodings the delegate stores go into this new array, so they stay inside the call.
    return generateRSAPrime(length, e, maxTries, checkW, rand, seed1, 
        seed2, buffer, new byte[][] { null, null, null });
  }

  
  /**
   * Checks the candidate prefix, builds auxiliary primes p and q from the seeds with
   * buildRSAPrime, loads the candidate from firstByteInput and lets JA_Prime.findRSAPrimeWithSeeds
   * search; remainingSeeds receives the encodings of p, q and the final value.
   */
  public boolean generateRSAPrime(int length, JCMPInteger e, int maxTries, boolean checkW, SecureRandom rand, byte[] seed1, byte[] seed2, byte[] firstByteInput, byte[][] remainingSeeds) throws JSAFE_InputException {
    String[] flags = JSAFE_Object.getFlowFlags();
    try {
      if (length <= 9) {
        throw new JSAFE_InputException 
          (decodeString(-25485, 345));
      } 
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    
    int j = 0;
    
    int buf_length = (length + 7) / 8;
    
    int[] firstByteArray = {0xB5, 0x04, 0xF3, 0x33};
    // Walks the first four bytes while they do not exceed the reference: a lower byte rejects the
    // candidate, a higher byte ends the walk and accepts, and four equal bytes also accept, unlike
    // compareToSqrt2. B4.. is rejected, B6.. accepted.
    while (j < 4 && (
      firstByteInput[j] & 0xFF) 
      <= firstByteArray[j]) {
      
      if ((firstByteInput[j] & 0xFF) < firstByteArray[j]) {
        boolean bool = false;
        return bool;
      } 
      j++;
      if (flags != null) {
        break;
      }
    } 
    
    JCMPInt p = new JCMPInt();
    JCMPInt q = new JCMPInt();
    
    p.setValue(seed1, 0, seed1.length);
    q.setValue(seed2, 0, seed2.length);
    
    boolean result = false;
    try {
      if (!p.buildRSAPrime(e, rand, checkW)) {
        boolean bool = false;
        return bool;
      } 
      if (!q.buildRSAPrime(e, rand, checkW)) {
        boolean bool = false;
        return bool;
      } 
      remainingSeeds[0] = p.toOctetString();
      remainingSeeds[1] = q.toOctetString();
      
      // Only the first buf_length bytes of firstByteInput are read.
      setValue(firstByteInput, 0, buf_length);
      
      // remainingSeeds[2] is passed in before it is replaced by the result's encoding.
      result = JA_Prime.findRSAPrimeWithSeeds(this, p, q, e, maxTries, rand, 
          remainingSeeds[2]);
      remainingSeeds[2] = toOctetString();
      
      boolean bool1 = result;
      return bool1;
    } finally {
      if (p != null) {
        p.clearSensitiveData();
      }
      if (q != null) {
        q.clearSensitiveData();
      }
    } 
  }

  
  /**
   * True only when the first four bytes exceed sqrt2Bytes at the first differing byte; four equal
   * bytes give false. bArr needs at least four bytes.
   */
  static boolean compareToSqrt2(byte[] bArr) {
    String[] flags = JSAFE_Object.getFlowFlags();
    int len = 4;
    for (int pos = 0; pos < len; pos++) {
      try {
        if ((bArr[pos] & 0xFF) != sqrt2Bytes[pos]) {
          return (bArr[pos] & 0xFF) > sqrt2Bytes[pos];
        }
      } catch (ClassCastException _ex) {
        throw passThrough(_ex);
      } 
      if (flags != null) {
        break;
      }
    } 
    return false;
  }
  
  public void shiftLeftByBits(int bits) {
    String[] flags = JSAFE_Object.getFlowFlags();
    
    if (bits <= 0) {
      return;
    }
    
    // 37 bits split into one whole word and 5 bits.
    int wds = bits >>> 5;
    bits &= 0x1F;
    
    try {
      if (wds != 0) {
        shiftLeftByWords(wds);
      }
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    try {
      if (bits == 0) {
        return;
      }
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    // lastWord is fixed before append2 can grow wordCount, so the loop below covers only the
    // original lower words.
    int lastWord = this.wordCount - 2;
    
    int shiftR = 32 - bits;
    // The top word is shifted first, and the bits it pushes out become a new top word.
    int highbits = this.words[this.wordCount - 1] >>> shiftR;
    this.words[this.wordCount - 1] <<= bits;
    if (highbits != 0) {
      int doublee[] = new int[]{highbits};
      append2(doublee, 0, 1);
    } 
    int hbits = 0;
    int k = 0;
    // Each lower word passes its high bits to the next; the last carry lands in the original top
    // word. Example: {0x80000001, 1} shifted by 1 becomes {2, 3}, which is 2^32 + 2^31 + 1
    // doubled.
    while (k <= lastWord) {
      int shifted = this.words[k] << bits | hbits;
      hbits = this.words[k] >>> shiftR;
      this.words[k] = shifted;
      k++;
      if (flags != null) {
        break;
      }
    } 
    this.words[k] = this.words[k] | hbits;
    
    hbits = 0;
    shiftR = 0;
    
    trimLeadingZeros();
  }

  
  /**
   * Multiplies by 2^(32 * words).
   */
  public void shiftLeftByWords(int words) {
    String[] flags = JSAFE_Object.getFlowFlags();
    
    if (words <= 0) {
      return;
    }
    
    try {
      if (this.words.length < this.wordCount + words) {
        // A short array is replaced by one words entries longer, the old words copied up and the
        // low words left zero by the allocation.
        int[] temp = new int[this.words.length + words];
        System.arraycopy(this.words, 0, temp, words, this.wordCount);
        this.words = temp;
        this.wordCount += words;
        trimLeadingZeros();
        return;
      } 
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    // Copying from the top down moves each word before its slot is overwritten.
    for (int k = this.wordCount - 1; k >= 0; k--) {
      this.words[k + words] = this.words[k];
      if (flags != null) {
        break;
      }
    } 
    for (int j = 0; j < words; j++) {
      this.words[j] = 0;
      if (flags != null) {
        break;
      }
    } 
    this.wordCount += words;
    
    trimLeadingZeros();
  }

  
  public void shiftRightByBits(int bits) {
    String[] flags = JSAFE_Object.getFlowFlags();
    
    if (bits <= 0) {
      return;
    }
    
    int wds = bits >>> 5;
    bits &= 0x1F;
    
    try {
      if (wds != 0) {
        shiftRightByWords(wds);
      }
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    try {
      if (bits == 0) {
        return;
      }
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    // shiftL is how far each word's low bits move up into the word below.
    int shiftL = 32 - bits;
    int lowbits = 0;
    
    // Top down, each word takes the low bits of the word above: {1, 3} shifted by 1 gives
    // {0x80000000, 1}, which is (3 * 2^32 + 1) / 2 rounded down.
    for (int k = this.wordCount - 1; k >= 0; k--) {
      int hbits = this.words[k] << shiftL;
      this.words[k] = this.words[k] >>> bits;
      this.words[k] = this.words[k] | lowbits;
      lowbits = hbits;
      if (flags != null) {
        break;
      }
    } 
    lowbits = 0;
    shiftL = 0;
    
    trimLeadingZeros();
  }

  
  public void shiftRightByWords(int words) {
    String[] flags = JSAFE_Object.getFlowFlags();
    
    if (words <= 0) {
      return;
    }
    
    try {
      // Shifting out every word leaves zero.
      if (words >= this.wordCount) {
        this.words[0] = 0;
        this.wordCount = 1;
        return;
      } 
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    // Ascending order reads each source word before it is overwritten.
    for (int k = 0; k < this.wordCount - words; k++) {
      this.words[k] = this.words[k + words];
      if (flags != null) {
        break;
      }
    } 
    this.wordCount -= words;
    
    trimLeadingZeros();
  }

  
  /**
   * Adds 1 at word start and propagates the carry; a start at or past wordCount appends a top word
   * 1 directly. Example: {0xFFFFFFFF, 0xFFFFFFFF} from 0 becomes {0, 0, 1}.
   */
  private void incrementFrom(int start) {
    String[] flags = JSAFE_Object.getFlowFlags();
    
    while (start < this.wordCount) {
      long x = (this.words[start] & 0xFFFFFFFFL) + 1L;
      try {
        this.words[start] = (int)x;
        if (x >>> 32L == 0L) {
          return;
        }
      } catch (ClassCastException _ex) {
        throw passThrough(_ex);
      } 
      start++;
      if (flags != null) {
        break;
      }
    } 
    
    // The carry ran past the highest word.
    int prev[] = new int[]{1};
    append2(prev, 0, 1);
  }

  
  /**
   * Subtracts 1 at word start and propagates the borrow; it throws when start is past the top or
   * the borrow runs off the top, since the value would be negative.
   */
  private void decrementFrom(int start) throws JSAFE_InputException {
    String[] flags = JSAFE_Object.getFlowFlags();
    
    try {
      if (start >= this.wordCount) {
        throw new JSAFE_InputException(decodeString(-25486, 10559));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    
    while (start < this.wordCount) {
      long x = (this.words[start] & 0xFFFFFFFFL) - 1L;
      this.words[start] = (int)x;
      // A result from 0 to 2^32 - 1 ends the borrow.
      long sb = x;
      if (sb >>> 32L == 0L) {
        // Drop the highest word once it has become zero.
        if (this.words[start] == 0 && start == this.wordCount - 1) {
          this.wordCount--;
        }
        return;
      } 
      start++;
      if (flags != null) {
        break;
      }
    } 
    throw new JSAFE_InputException(decodeString(-25486, 10559));
  }

  
  /**
   * Drops zero top words but keeps at least one, so zero stays a single zero word; a value with no
   * array gets wordCount 0.
   */
  private void trimLeadingZeros() {
    String[] flags = JSAFE_Object.getFlowFlags();
    
    try {
      if (this.words == null) {
        this.wordCount = 0;
        return;
      } 
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    int i = this.wordCount - 1;
    while (i > 0 && this.words[i] == 0) {
      this.wordCount--;
      i--;
      if (flags != null)
        return; 
    } 
  }

  /** The string table is left blank: every hidden string reads as "" and nothing is decoded. */
  private static String decodeString(int index, int key) {
    return "";
  }

  /** Marks the value masked. Masking is plain: the words stay readable, so results stay right. */
  void obfuscate() {
    if (this.masker == null) {
      this.masker = JSAFE_Obfuscator.createMasker(this.words);
    }
    this.masker.mask();
    this.flags |= OBFUSCATED_FLAG;
  }

  /**
   * Unmasks through the masker when one exists; without one it only clears bit 0.
   */
  void deobfuscate() {
    if (this.masker != null) {
      this.masker.unmask();
    }
    this.flags &= ~OBFUSCATED_FLAG;
  }

  /** Unmasks the masked operands (c may be null); returns one bit per unmasked operand. */
  static int prepareOperands(JCMPInt a, JCMPInt b, JCMPInt c) {
    JCMPInt[] operands = {a, b, c};
    int unmasked = 0;
    for (int i = 0; i < operands.length; i++) {
      if (operands[i] != null && (operands[i].flags & OBFUSCATED_FLAG) != 0) {
        operands[i].deobfuscate();
        // Bit i stands for the i-th argument: only b masked gives 2, a and c gives 5.
        unmasked |= 1 << i;
      }
    }
    return unmasked;
  }

  /** Masks again the operands that prepareOperands unmasked. */
  static void obfuscateOperands(int unmasked, JCMPInt a, JCMPInt b, JCMPInt c) {
    JCMPInt[] operands = {a, b, c};
    for (int i = 0; i < operands.length; i++) {
      if ((unmasked & 1 << i) != 0) {
        operands[i].obfuscate();
      }
    }
  }

  /** Leaves the value in the clear and unmasked, ready to be overwritten. */
  void reset() {
    deobfuscate();
    this.masker = null;
  }

  /** Zero-fills the words and leaves the value empty. */
  public void clearSensitiveData() {
    JSAFE_Obfuscator.wipe(this.words);
    this.wordCount = 0;
    // With flags and masker cleared, later setters treat the object as an unmasked value.
    this.flags = 0;
    this.masker = null;
  }

  /** Appends n words of src, from off, above the highest word. */
  void append2(int[] src, int off, int n) {
    if (this.words == null || this.words.length < this.wordCount + n) {
      // The new array is exactly wordCount + n long, and the old one is wiped after its words are
      // copied.
      int[] grown = new int[this.wordCount + n];
      if (this.words != null) {
        System.arraycopy(this.words, 0, grown, 0, this.wordCount);
        JSAFE_Obfuscator.wipe(this.words);
      }
      this.words = grown;
      this.masker = null;
    }
    System.arraycopy(src, off, this.words, this.wordCount, n);
    this.wordCount += n;
  }

  /** Hands an exception back unchanged, so that the caller throws it. */
  private static <T extends Throwable> T passThrough(T thrown) {
    return thrown;
  }

  /** Hands back the exception of a block that throws at most JSAFE_InputException unchecked. */
  private static JSAFE_InputException rethrow(Throwable thrown) {
    if (thrown instanceof RuntimeException) {
      throw (RuntimeException) thrown;
    }
    if (thrown instanceof Error) {
      throw (Error) thrown;
    }
    return (JSAFE_InputException) thrown;
  }
}
