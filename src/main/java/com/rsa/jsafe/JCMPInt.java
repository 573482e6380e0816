package com.rsa.jsafe;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable {

    public static final JCMPInt ZERO;
    public static final JCMPInt ONE;

    private int[] words;
    private int wordCount;
    private transient KeyMasker cache;
    private int flags;

    private static final int FLAG_NONE = 0;
    private static final int OBFUSCATED_FLAG = 1;
    private static final int FLAG_BIT_1 = 2;
    private static final int FLAG_BIT_2 = 4;
    private static final int BITS_PER_WORD = 32;

    private static final long WORD_MASK = 4294967295L;

    private static final String errorTag;
    private static final String[] stringTable;
    private static final String[] decodedStrings;
    public static final int[] sqrt2Bytes;
    public static byte[] topBytes;

    // Unpacks the string table: each chunk is XOR-decoded with a rolling seven-value key.
    static {
        String[] decoded = new String[17];
        int count = 0;

        String packed = "";
        int packedLength = "".length();
        char chunkLength = '9';
        int position = -1;
        while (true) {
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
        while (true) {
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
        sqrt2Bytes = new int[]{};
        topBytes = new byte[4];
        ZERO = fromWord(0);
        ONE = fromWord(1);
    }

    public JCMPInt() {
        JSAFE_Object.checkInitialized();
    }

    private static JCMPInt fromWord(int word) {
        JCMPInt jcmpint = new JCMPInt();
        jcmpint.setWord(word);
        return jcmpint;
    }

    public void setValue(int value) throws JSAFE_InputException {
        if (value < 0) {
            throw new JSAFE_InputException(decodeString(-25480, -16251));
        } else {
            this.ensureCapacity(1);
            this.words[0] = value;
            this.wordCount = 1;
        }
    }

    private void setWord(int value) {
        this.ensureCapacity(1);
        this.words[0] = value;
        this.wordCount = 1;
    }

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

        this.wordCount = jcmpint.wordCount;
        this.trimLeadingZeros();
    }

    public void setValue(byte[] bytes, int offset, int n) {
        int wordsNeeded = (n * 8 + 31) / 32;
        String[] flowFlags = JSAFE_Object.getFlowFlags();
        this.ensureCapacity(wordsNeeded);
        this.wordCount = wordsNeeded;
        // Bytes are big-endian: read from the last byte backwards into the low words.
        int position = offset + n - 1;
        int wordIndex = 0;
        while (wordIndex < this.wordCount) {
            int topShift = 24;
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

        this.trimLeadingZeros();
    }

    public void setPowerOfTwo(int bit) throws JSAFE_InputException {
        if (bit < 0) {
            this.reset();
            throw new JSAFE_InputException(decodeString(-25487, 22958));
        } else {
            this.zeroAndSetLength(bit / 32 + 1);
            this.setBit(bit, 1);
        }
    }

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

        this.wordCount = 1;
    }

    private boolean ensureCapacity(int length) {
        if (this.words == null) {
            this.words = new int[length];
            return true;
        } else if (this.words.length >= length) {
            this.reset();
            return false;
        } else {
            if (this.cache != null) {
                this.clearSensitiveData();
            }

            this.words = new int[length];
            return true;
        }
    }

    public boolean isEven() {
        boolean even;
        if ((this.flags & 1) == 0) {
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

}
