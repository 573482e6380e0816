package com.rsa.jsafe;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable
{
    private int         words[];
    private int         wordCount;
    private int         flags;
    private static final int NO_FLAGS   = 0x0;
    private static final int OBFUSCATED = 0x1;
    private static final int CSFLAGS    = 0x2;
    private static final int BITS_PER_WORD = 32;
    private static final long MASK32 = 0xFFFFFFFFL;
    private static final String[] STRING_TABLE;

    public boolean isZero()
    {
        boolean result;

        if ((flags & OBFUSCATED) != 0)
        {
            deobfuscate();

            // Zero is one word holding 0, so a value with wordCount 0 is not reported as zero
            // here.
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

    boolean isThree()
    {
        boolean result;

        if ((flags & OBFUSCATED) != 0)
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

    public int intValue()
    {
        byte[] bytes = toOctetString();

        int value = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            // Only the low 32 bits survive because earlier bytes shift out, e.g. bytes 01 00 00 00
            // 02 give 2.
            value = (value << 8) + (0xFF & (int)bytes[i]);
        }

        return value;
    }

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

    public byte[] toOctetString()
    {
        /* Check for special case of 0 */
        if (wordCount == 0)
        {
            return new byte[1];
        }
        int savedFlags = flags;
        if ((savedFlags & OBFUSCATED) != 0)
            deobfuscate();

        /* An octet is 1byte = 8 bit */
        int n = (getBitLength() + 7) / 8;
        byte[] result = new byte[n];

        for (int idx = n - 1, i = 0; i < wordCount; ++i)
        {
            int word = words[i];
            // The top word writes only the bytes still left, so leading zero bytes are dropped and
            // result stays minimal big-endian.
            int cnt = (n >= 4) ? 4 : n;

            for (int j = 0; j < cnt; ++j)
            {
                result[idx--] = (byte)word;
                word >>>= 8;
            }

            n -= 4;
        }
        if ((savedFlags & OBFUSCATED) != 0)
            obfuscate();

        return result;
    }

    public byte[] toFixedLenOctetString(int len) throws JSAFE_InputException
    {
        byte[] unknownLen = toOctetString();


        if (unknownLen.length == len)
        {
            return unknownLen;
        }

        if (unknownLen.length > len)
        {
            JSAFE_Obfuscator.c(unknownLen);
            throw new JSAFE_InputException(decodeString(-25482, -26711) + len + ")");
        }

        // Left-pads with zero bytes, e.g. a 2-byte value in len 4 is copied to offsets 2 and 3.
        byte[] knownLen = new byte[len];
        System.arraycopy(unknownLen, 0, knownLen, len - unknownLen.length,
            unknownLen.length);
        JSAFE_Obfuscator.c(unknownLen);

        return knownLen;
    }

    public int getBitLength()
    {
        if (wordCount == 0)
        {
            // An empty value is normalized to a stored zero, so this getter can change the object.
            setWord(0);
        }
        boolean obfuscated = false;

        if ((flags & OBFUSCATED) != 0)
        {
            deobfuscate();
            obfuscated = true;
        }

        trimLeadingZeros();

        int word = words[wordCount - 1];

        if (obfuscated)
            obfuscate();

        if (wordCount == 1 && word == 0)
            return 1;

        int bitLength = wordCount * BITS_PER_WORD;

        // Narrows by 16, 8 and 4 bits, then one bit at a time until the sign bit is set. E.g. top
        // word 5: 32-16-8-4-1 = 3 bits.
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

        while (word >= 0)
        {
            bitLength--;
            word <<= 1;

            if (bitLength <= 0)
                break;
        }

        return bitLength;
    }

    public int getBit(int bitNumber)
    {
        int savedFlags = flags;
        if ((savedFlags & OBFUSCATED) != 0)
        {
            deobfuscate();
        }
        // Bits at or above the bit length read as 0; bit 0 is the least significant.
        if (getBitLength() <= bitNumber)
        {
            if ((savedFlags & OBFUSCATED) != 0)
            {
                obfuscate();
            }
            return 0;
        }
        int wordNumber = bitNumber / BITS_PER_WORD;
        int wordBitNumber = bitNumber % BITS_PER_WORD;
        int bit = words[wordNumber];
        if ((savedFlags & OBFUSCATED) != 0)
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
            // Clearing a bit beyond the current length is a no-op.
            if (0 == value)
                return;
            int savedFlags = flags;
            if ((savedFlags & OBFUSCATED) != 0)
            {
                deobfuscate();
            }
            // For bitNumber 40 with one word in use: wordNumber 1, one new word holding 0x100.
            int newWords[] = new int[wordNumber - wordCount + 1];
            newWords[newWords.length - 1] = 1 << wordBitNumber;
            append2(newWords, 0, newWords.length);
            if ((savedFlags & OBFUSCATED) != 0)
            {
                obfuscate();
            }
        }
        else
        {
            int savedFlags = flags;
            if ((savedFlags & OBFUSCATED) != 0)
            {
                deobfuscate();
            }
            int word = words[wordNumber];
            int mask = 1 << wordBitNumber;
            word &= ~mask;
            if (value != 0)
                word |= mask;
            words[wordNumber] = word;
            // Clearing the top bit can leave leading zero words.
            trimLeadingZeros();
            if ((savedFlags & OBFUSCATED) != 0)
            {
                obfuscate();
            }
        }
    }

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
        // Comparing word counts first relies on neither value having leading zero words.
        if (wordCount > op.wordCount)
        {
            return 1;
        }
        if (wordCount < op.wordCount)
        {
            return -1;
        }
        int csFlags = prepareOperands(this, op, null);
        int result = 0;
        for (int idx = wordCount - 1; idx >= 0; --idx)
        {
            // Masking to 32 bits makes the comparison unsigned.
            long word1 = (long)words[idx] & MASK32;
            long word2 = (long)op.words[idx] & MASK32;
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
            long word1 = (long)words[idx] & MASK32;
            long word2 = (long)op.words[idx] & MASK32;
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

    public void add(JCMPInteger value, JCMPInteger sum)
    {
        JCMPInt op = (JCMPInt)value;
        JCMPInt result = (JCMPInt)sum;
        int csFlags = prepareOperands(this, op, null);
        int count = wordCount;
        if (op.wordCount > count)
            count = op.wordCount;
        // Sized to the longer operand; a final carry is added beyond it by incrementFrom.
        result.ensureCapacity(count);
        int carry = addMagnitudes(words, wordCount, op.words, op.wordCount, result.words);
        if (csFlags != 0)
            obfuscateOperands(csFlags, this, op, null);
        result.wordCount = count;
        if (carry != 0)
            result.incrementFrom(count);
        result.trimLeadingZeros();
    }

    public void addInPlace(int value) throws JSAFE_InputException
    {
        if (wordCount == 0)
        {
            setWord(0);
        }
        int savedFlags = flags;
        if ((savedFlags & OBFUSCATED) != 0)
        {
            deobfuscate();
        }
        // A signed int is added to the unsigned low word in a long. E.g. 0xFFFFFFFF + 1 sets bit
        // 32 (carry), and 0 + -1 gives a negative long (borrow), so the upper bits pick the
        // direction.
        long result = (long)(words[0] & MASK32) + value;
        words[0] = (int)result;
        if ((result >>> BITS_PER_WORD) != 0)
        {
            if (value >= 0)
            {
                incrementFrom(1);
            }
            else
            {
                decrementFrom(1);
            }
        }
        trimLeadingZeros();
        if ((savedFlags & OBFUSCATED) != 0)
        {
            obfuscate();
        }
    }

    public void addInPlace(JCMPInteger value)
    {
        JCMPInt op = (JCMPInt)value;
        int csFlags = prepareOperands(this, op, null);
        int count = wordCount;
        if (op.wordCount > count)
            count = op.wordCount;
        // The sum is written in place when words is long enough, so addMagnitudes must tolerate
        // result aliasing its first input.
        int[] result = words;
        if (words.length < count)
            result = new int[count];
        int carry = addMagnitudes(words, wordCount, op.words, op.wordCount, result);
        if (result != words)
        {
            // Wipes the old array before words is replaced, while it is still reachable.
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
        // Adds unsigned words least significant first; result must hold the longer operand, and
        // the returned carry is 0 or 1, e.g. 0xFFFFFFFF + 1 leaves 0 and returns 1.
        long carry = 0;
        int i;
        if (numWords1 >= numWords2)
        {            
            for (i = 0; i < numWords2; ++i)
            {
                long sum = (long)(word1[i] & MASK32) + (word2[i] & MASK32) + carry;
                result[i] = (int)sum;
                carry = sum >>> BITS_PER_WORD;
            }
            for (; i < numWords1; ++i)
            {
                long sum = (long)(word1[i] & MASK32) + carry;
                result[i] = (int)sum;
                carry = sum >>> BITS_PER_WORD;
            }
        }
        else
        {
            for (i = 0; i < numWords1; ++i)
            {
                long sum = (long)(word1[i] & MASK32) + (word2[i] & MASK32) + carry;
                result[i] = (int)sum;
                carry = sum >>> BITS_PER_WORD;
            }
            // Copies the longer operand's upper words, then the loop below ripples any carry
            // through them.
            for (; i < numWords2; ++i)
            {
                result[i] = word2[i];
            }
            for (i = numWords1; carry != 0 && i < numWords2; ++i)
            {
                long sum = (long)(result[i] & MASK32) + carry;
                result[i] = (int)sum;
                carry = sum >>> BITS_PER_WORD;
            }
        }

        return (int)carry;
    }

}
