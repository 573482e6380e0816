package com.rsa.jsafe;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable {
	private int[] words;
	private int wordCount;
	private transient KeyMasker cache;
	private int flags;
	private static final int ZERO = 0;
	private static final int OBFUSCATED_FLAG = 1;
	private static final int BITS_PER_WORD = 32;
	private static final String[] stringTable;

	// Returns -1/words[0] modulo 2^32; the lowest word has to be odd.
	private int negInverseWord() throws JSAFE_InputException {
	    String[] guard = JSAFE_Object.flowGuard();
	    final long constBase = 1L;
	    final long doublingTwo = 2L;
	    final long maxUint = 4294967295L;
	    long l1 = (long)this.words[0] & maxUint;
	    // An even word has no inverse modulo 2^32, so the lowest word must be odd.
	    if ((l1 & constBase) == 0L) {
	        throw new JSAFE_InputException((String)decodeString(-25473, -10890));
	    }

	    // Builds the inverse of l1 one bit at a time: after step k, l1*w equals 1 in its low k
	    // bits. For words[0] = 3, w ends at 0xAAAAAAAB and the return value is 0x55555555, since 3
	    // * 0x55555555 = 0xFFFFFFFF, which is -1.
	    long w = constBase;
	    long previousMaskOverlap = doublingTwo;
	    long twoBitMask = doublingTwo;
	    twoBitMask |= constBase;
	    // When l1 ends in binary 11, its inverse modulo 4 is 3, because 3*3 = 9 leaves 1.
	    if ((l1 & twoBitMask) >= doublingTwo) {
	        w += constBase << 1;
	    }

	    for(int k = 3; k <= BITS_PER_WORD; ++k) {
	        // l1*w already equals 1 in the low k-1 bits, so its low k bits are 1 or 2^(k-1)+1. In
	        // the second case bit k-1 of w is set, which clears that bit of the product.
	        previousMaskOverlap = doublingTwo << k - 2;
	        twoBitMask |= previousMaskOverlap;
	        // The product of two values below 2^32 can overflow a signed long, but only its low
	        // bits are masked, so the wrap does no harm.
	        if ((twoBitMask & l1 * w) > previousMaskOverlap) {
	            w += constBase << k - 1;
	        }
	        if (guard != null) {
	            break;
	        }
	    }

	    return (int)(-w & maxUint);
	 }

	// Montgomery product of this and multiplicand modulo modulus, written to addend.
	private void montgomeryMultiply(JCMPInt multiplicand, JCMPInt modulus, int inverseMod, JCMPInt addend) throws JSAFE_InputException {
	    int modSize = modulus.wordCount;
	    // Every later step adds into temp, so it must start at zero. addend therefore must not
	    // share storage with this, multiplicand or modulus.
	    addend.zeroAndSetLength(2 * modSize + 1);
	    String[] guard = JSAFE_Object.flowGuard();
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
	    temp[addIndex] = (int)overflow;

	    // multMod is chosen so that temp[0] + multMod*modulus[0] is 0 modulo 2^32, which makes the
	    // lowest word vanish. The sign extension of temp[0] only affects bits that the mask drops.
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
	    if (overflow != 0L) {
	        // If this word wraps to zero, the carry continues upward through incrementFrom.
	        ++temp[addIndex + 1];
	        if (temp[addIndex + 1] == 0) {
	            addend.wordCount = addIndex + 2;
	            addend.incrementFrom(addIndex + 2);
	        }
	    }

	    int mulIndex = 1;
	    while (mulIndex < thisLen) {
	        tempWord = (long)multWords[mulIndex] & maxUint;
	        overflow = 0L;
	        addIndex = mulIndex;
	        int mulPos = 0;
	        while (mulPos < multLen) {
	            // The sum is at most (2^32-1)^2 + 2*(2^32-1) = 2^64-1, so the unsigned shift
	            // recovers the whole carry.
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
	                addend.wordCount = addIndex + 2;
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
	                addend.wordCount = addIndex + 2;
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
	                addend.wordCount = addIndex + 2;
	                addend.incrementFrom(addIndex + 2);
	            }
	        }

	        ++mulIndex;
	        if (guard != null) {
	            break;
	        }
	    }

	    // The word count is reset to the full buffer because the carry paths may have set it
	    // lower.
	    addend.wordCount = modSize * 2 + 1;
	    addend.trimLeadingZeros();
	    // Every reduced low word is now zero, so dropping modSize words divides by 2^(32*modSize).
	    // One subtraction brings the result below modulus.
	    addend.shiftRightByWords(modSize);
	    addend.trimLeadingZeros();
	    if (addend.compareTo((JCMPInteger)modulus) >= 0) {
	        addend.subtractInPlace((JCMPInteger)modulus);
	    }
	}

	// Montgomery square of this modulo exponent, written to modulusBigInt.
	private void montgomerySquare(JCMPInt exponent, int modulusInt, JCMPInt modulusBigInt) throws JSAFE_InputException {
	    int modSize = exponent.wordCount;
	    String[] guard = JSAFE_Object.flowGuard();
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
	    // The top word has no higher partner, so the last row is skipped.
	    while (mulIndex < thisLen - 1) {
	        w = (long)words1[mulIndex] & maxUint;
	        overflow = 0L;
	        // Word i times word j lands at position i+j, so the first product of row i, with word
	        // i+1, goes to 2i+1.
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
	                modulusBigInt.wordCount = addIndex + 2;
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
	    modulusBigInt.trimLeadingZeros();
	    // A square is twice the sum of cross products plus the squares of the words. The cross
	    // products are computed once, doubled here, and the squares added next.
	    modulusBigInt.shiftLeftByBits(1);
	    modulusBigInt.trimLeadingZeros();
	    this.squareWords(modulusBigInt);

	    mulIndex = 0;
	    while (mulIndex < modSize) {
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
	                modulusBigInt.wordCount = addIndex + 2;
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
	    modulusBigInt.shiftRightByWords(modSize);
	    modulusBigInt.trimLeadingZeros();
	    if (modulusBigInt.compareTo((JCMPInteger)exponent) >= 0) {
	        modulusBigInt.subtractInPlace((JCMPInteger)exponent);
	    }

	}

	// Adds the square of each word of this into the matching word pair of word.
	private void squareWords(JCMPInt word) {
	    int numberOfWords = this.wordCount;
	    long overflow = 0L;
	    int[] wordsToSquare = word.words;
	    String[] guard = JSAFE_Object.flowGuard();
	    int[] words = this.words;
	    int wordsIndex = 0;
	    int squaredWordsIndex = 0;

	    while (wordsIndex < numberOfWords) {
	        long wordSquared = (long)words[wordsIndex] & 4294967295L;
	        wordSquared *= wordSquared;
	        long wordHigh = wordSquared >>> 32;
	        wordSquared &= 4294967295L;
	        wordSquared += (long)wordsToSquare[squaredWordsIndex] & 4294967295L;
	        wordSquared += overflow;
	        wordsToSquare[squaredWordsIndex] = (int)wordSquared;
	        // The high half of a square is at most 2^32-2, so adding a word and a carry of 1 still
	        // fits in 33 bits.
	        wordHigh += (long)wordsToSquare[squaredWordsIndex + 1] & 4294967295L;
	        wordHigh += wordSquared >>> BITS_PER_WORD;
	        wordsToSquare[squaredWordsIndex + 1] = (int)wordHigh;
	        overflow = wordHigh >>> BITS_PER_WORD;
	        ++wordsIndex;
	        squaredWordsIndex += 2;
	        if (guard != null) {
	            break;
	        }
	    }

	    if (squaredWordsIndex > word.wordCount) {
	        word.wordCount = squaredWordsIndex;
	    }

	    if (overflow != 0L) {
	        word.incrementFrom(squaredWordsIndex);
	    }

	    overflow = 0L;
	 }

	/**
	 * This is the LCM of this and a, stored in b.
	 */
	public void computeLCM(JCMPInteger a, JCMPInteger b) {
	    computeLCM((JCMPInteger)this, a, b);
	}

	public static void computeLCM(JCMPInteger a, JCMPInteger b, JCMPInteger result) {
		JCMPInteger temp = null;
	    JCMPInteger remainder = null;
	    JCMPInteger prod = null;
	    JCMPInt gcd = null;

	    try {
	        temp = new JCMPInt();
	        remainder = new JCMPInt();
	        prod = new JCMPInt();
	        gcd = new JCMPInt();
	        // lcm = a*b/gcd. For 4 and 6 the product is 24, the gcd is 2 and the result is 12. a
	        // and b must be JCMPInt objects for the cast below.
	        a.multiply(b, prod);
	        computeGCD((JCMPInt)a, (JCMPInt)b, gcd);
	        prod.divide(gcd, result, remainder);
	   } catch (JSAFE_InputException e) {
	        e.printStackTrace();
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
	 * This is the GCD of this and a, stored in b.
	 */
	public void computeGCD(JCMPInt a, JCMPInt b) throws JSAFE_InputException {
	    computeGCD(this, a, b);
	}

	public static void computeGCD(JCMPInt a, JCMPInt b, JCMPInt result) throws JSAFE_InputException {
	    JCMPInt temp1 = null;
	    String[] guard = JSAFE_Object.flowGuard();
	    JCMPInt temp2 = null;

	    // a and b are copied before result is written, so result may be the same object as either
	    // of them.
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

	        // Euclid's algorithm with the larger value first. For 18 and 12: 18 mod 12 = 6, then
	        // 12 mod 6 = 0, so the result is 6.
	        temp1.modReduce(temp2, result);

	        while(!result.isZero()) {
	            temp1.setValue((JCMPInteger)temp2);
	            temp2.setValue((JCMPInteger)result);
	            temp1.modReduce(temp2, result);
	            if (guard != null) {
	                break;
	            }
	        }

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
}
