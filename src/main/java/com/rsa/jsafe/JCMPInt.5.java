package com.rsa.jsafe;
import java.io.Serializable;

/**
 * This class allows mathematical
 * operations to be performed on a multi-precision integer.
 **/

public class JCMPInt implements JCMPInteger, Cloneable, Serializable
{
    private transient KeyMasker cache;
    private int[] words;
    private int wordCount;
    private static final int ZERO = 0;
    private static final int BITS_PER_WORD = 32;
    /*
    ** Bit 0 of flags is set while the value is held obfuscated.
    */
    private int flags;
    
    // Handles exponents whose bit length is at most two.
    protected void modMultiplyWithCubeCheck(JCMPInt exponent, JCMPInt modulus, JCMPInt result, int bitIndex) throws JSAFE_InputException {
        // Exponent bit length 0 or 1: exponent 0 gives 1, exponent 1 gives the base as it stands.
        if (bitIndex < 0) {
            if (exponent.words[0] == 0) {
                result.setWord(1);
            } else {
                result.setValue(this);
            }
            return;
        }
        try {
            if (exponent.isThree()) {
                modCube(modulus, result);
                return;
            }
        } catch (JSAFE_InputException e) {
            throw passThrough(e);
        }
        // The only two-bit exponent other than three is two, so the base is multiplied by itself.
        modMultiply(this, modulus, result);
    }
    
    public void modCube(JCMPInt modulus, JCMPInt result) throws JSAFE_InputException {
        JCMPInt product = new JCMPInt();
        JCMPInt quotient = new JCMPInt();
        try {
            // Two reductions keep the intermediate square below the modulus before the second
            // multiply; the quotient is discarded.
            multiply(this, product);
            product.divide(modulus, quotient, result);
            result.multiply(this, product);
            product.divide(modulus, quotient, result);
        } finally {
            product.clearSensitiveData();
            quotient.clearSensitiveData();
        }
    }
    
    public void modExp(JCMPInteger exponentValue, JCMPInteger modulusValue, JCMPInteger resultValue) throws JSAFE_InputException {
        JCMPInt exponent = (JCMPInt) exponentValue;
        JCMPInt modulus = (JCMPInt) modulusValue;
        JCMPInt result = (JCMPInt) resultValue;
        JCMPInt curNegM = null;
        JCMPInt[] powerTable = null;
        int compare2Obf = prepareOperands(this, exponent, modulus);
        try {
            try {
                if (signOf(modulus) >= 0) {
                    result.setWord(0);
                    throw new JSAFE_InputException(decodeString(-25478, -31323));
                }
            } catch (JSAFE_InputException e) {
                throw passThrough(e);
            }
            // bitIndex is the index of the bit just below the top one, because the top bit is
            // consumed by starting from the base itself; it is negative for exponents 0 and 1 and
            // 0 for exponents 2 and 3.
            int bitIndex = exponent.getBitLength() - 2;
            if (bitIndex > 0) {
                int negInverse = modulus.negInverseWord();
                int windowSize = windowSize(bitIndex);
                // One slot per odd power below 2^windowSize plus a final slot for the square; a
                // 6-bit window gives 32 + 1 = 33 entries.
                int tableSize = 1 << (windowSize - 1);
                tableSize++;
                powerTable = new JCMPInt[tableSize];
                powerTable[0] = new JCMPInt();
                curNegM = new JCMPInt();
                int modulusWords = modulus.wordCount;
                // Sized to hold a double-length product plus one word before reduction.
                result.zeroAndSetLength((2 * modulusWords) + 1);
                curNegM.zeroAndSetLength((2 * modulusWords) + 1);
                // Bring this value into Montgomery form by shifting it up by the modulus length and reducing.
                result.setValue(this);
                result.shiftLeftByWords(modulusWords);
                // The remainder, base * 2^(32 * modulusWords) mod modulus, stays in powerTable[0]
                // as the base power for the table.
                result.divide(modulus, curNegM, powerTable[0]);
                curNegM.setValue(powerTable[0]);
                // 0 while the running value is in curNegM, 1 while it is in result
                int inResult = 0;
                int[] window = new int[2];
                for (;;) {
                    // The window never reaches past the bits still left in the exponent.
                    if (windowSize > bitIndex + 1) {
                        windowSize = bitIndex + 1;
                    }
                    exponent.extractWindow(windowSize, bitIndex, window);
                    int wndBits = window[0];
                    bitIndex -= wndBits;
                    // Montgomery squaring and multiplying write into a separate output, so the
                    // running value moves between curNegM and result on every step and inResult
                    // tracks where it is.
                    if (inResult == 1) {
                        result.montgomerySquare(modulus, negInverse, curNegM);
                        wndBits--;
                        inResult = 0;
                    }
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
                        // Window values are odd, so value v maps to entry (v - 1) / 2; for example
                        // 5 uses entry 2, which holds base^5.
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
                        inResult ^= 1;
                    }
                    if (bitIndex < 0) {
                        // The final multiply reads from curNegM, so the running value is moved
                        // there first.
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
                modMultiplyWithCubeCheck(exponent, modulus, result, bitIndex);
            }
        } catch (Throwable th) {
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
            // Thresholds are in exponent bits after the top one; a 1024-bit exponent gives
            // bitIndex 1022 and a 6-bit window.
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
        // For bitIndex 37 this is word 1, bit 5; shifting left by 26 puts that bit at bit 31.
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
                // Each leading zero bit costs one squaring and no multiply.
                zeroCount++;
                bit--;
                if (bitIndex < 0) {
                    out[0] = zeroCount;
                    // The top bit is zero here, so the window value is 0 and the caller performs
                    // no multiply.
                    out[1] = bits >> 31;
                    return;
                }
                if (bit < 0) {
                    // Once the current word is used up, the next lower word is loaded whole with
                    // its bit 31 on top.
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
        if (bit + 1 < maxBits) {
            if (nextWord >= 0) {
                // Too few bits remain in this word, so the high bits of the next lower word are
                // appended below them.
                bits |= this.words[nextWord] >>> (bit + 1);
            } else {
                // No lower word exists, so the window shrinks to the bits that are left.
                maxBits = bit + 1;
            }
        }
        shift = 32 - maxBits;
        int value = bits >>> shift;
        // Drop trailing zero bits so the window value is odd
        while ((value & 1) == 0) {
            value >>>= 1;
            maxBits--;
        }
        out[0] = zeroCount + maxBits;
        out[1] = value;
    }
    
    // The last table entry holds the square of the base; entry n holds base^(2n+1).
    private void computePowerTableEntry(JCMPInt modulus, int negInverse, int index, JCMPInt[] table) throws JSAFE_InputException {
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
            // Entry index is built from entry index - 1 times the square, filling lower entries by
            // recursion; entry 0 is always present and stops it.
            if (table[index - 1] == null) {
                computePowerTableEntry(modulus, negInverse, index - 1, table);
            }
        } catch (JSAFE_InputException e) {
            throw passThrough(e);
        }
        table[index] = new JCMPInt();
        table[index - 1].montgomeryMultiply(table[squareIndex], modulus, negInverse, table[index]);
    }
    
    public void modExpCRT(int primeCount, JCMPInteger[] crtValues, JCMPInteger result) throws JSAFE_InputException {
        try {
        int length = crtValues.length;
        // Values come in three groups of primeCount: moduli, exponents and coefficients, each
        // offset by one.
        if (length != primeCount * 3) {
            throw new JSAFE_InputException(decodeString(-25488, 11150));
        }
        JCMPInt[] crtParams = new JCMPInt[length];
        JCMPInt[] partials = new JCMPInt[primeCount];
        JCMPInt temp = new JCMPInt();
        JCMPInt temp2 = new JCMPInt();
        JCMPInt primeProduct = new JCMPInt();
        // The extra slot at index length records that any input had bit 0 of flags set.
        boolean[] inputWasObfuscated = new boolean[length + 1];
        try {
            try {
                int index = 0;
                while (index < length) {
                    // Entries 1 and 2, and entries primeCount + 1 and primeCount + 2, trade places.
                    int target = index;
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
                    if ((crtParams[target].flags & 1) == 1) {
                        inputWasObfuscated[target] = true;
                        inputWasObfuscated[length] = true;
                        crtParams[target].deobfuscate();
                    }
                    index++;
                }
                for (int prime = 0; prime < primeCount; prime++) {
                    try {
                        if (prime == 0) {
                            // The first partial result is built directly in the caller's result,
                            // so it is never wiped below.
                            partials[prime] = (JCMPInt) result;
                        } else {
                            partials[prime] = new JCMPInt();
                        }
                        // The base is reduced modulo each prime before exponentiating.
                        modReduce(crtParams[prime + 1], temp);
                        temp.modExp(crtParams[prime + primeCount + 1], crtParams[prime + 1], partials[prime]);
                    } catch (ClassCastException e) {
                        throw passThrough(e);
                    }
                }
                primeProduct.setValue(crtParams[1]);
                for (int prime = 1; ; prime++) {
                    if (partials[prime].subtractSigned(1, partials[0], 1, temp) < 0) {
                        try {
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
                    // The difference is scaled by this prime's coefficient, reduced, multiplied by
                    // the product of the earlier primes and added into the result.
                    partials[prime].multiply(crtParams[prime + (primeCount * 2)], temp);
                    temp.divide(crtParams[prime + 1], temp2, partials[prime]);
                    primeProduct.multiply(partials[prime], temp);
                    partials[0].addInPlace(temp);
                    // The last prime needs no further product, so the loop ends before extending
                    // it.
                    if (prime == primeCount - 1) {
                        break;
                    }
                    primeProduct.multiply(crtParams[prime + 1], temp);
                    primeProduct.setValue(temp);
                }
            } catch (ClassCastException e) {
                // A value that is not a JCMPInt surfaces as an input exception.
                throw new JSAFE_InputException(decodeString(-25476, 904));
            }
        } catch (Throwable th) {
            // Flagged inputs are returned to their flagged form on failure as well as on success.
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
}
