package com.rsa.jsafe;
import java.io.Serializable;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable {

    private static final int BITS_PER_WORD = 32;

    private int[] words;
    private int wordCount;
    private transient ValueMask valueMask;
    private int flags;

    private static final int ZERO = 0;
    private static final int OBFUSCATED_FLAG = 1;

    private static final String[] ENCODED_STRINGS;

    public void subtract(JCMPInteger minuend, JCMPInteger result) throws JSAFE_InputException {
        JCMPInt minuendInt = (JCMPInt)minuend;
        JCMPInt resultInt = (JCMPInt)result;
        int deObfuscate = prepareOperands(this, minuendInt, null);
        int comparison = compareWith(minuendInt);

        // Equal operands give zero; a smaller value sets the result to zero and then throws, so no
        // negative result is produced.
        if (comparison <= 0) {
            // The operands are restored before the exception is thrown, just as on a normal
            // return.
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, minuendInt, null);
            }
            resultInt.setWord(ZERO);
            if (comparison == 0) {
                return;
            }
            // The result would be negative, so throw exception.
            throw new JSAFE_InputException(decodeString(-25486, 10559));
        }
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

    public void subtractInPlace(int decr) throws JSAFE_InputException {
        // A negative decrement is handled by addInPlace; the negation of Integer.MIN_VALUE is
        // Integer.MIN_VALUE itself.
        addInPlace(-decr);
    }

    public void subtractInPlace(JCMPInteger decr) throws JSAFE_InputException {
        JCMPInt inDecr = (JCMPInt)decr;
        int deObfuscate = prepareOperands(this, inDecr, null);
        int comparison = compareWith(inDecr);

        // This value is set to zero before the throw, so a failed call does not keep the old
        // value.
        if (comparison <= 0) {
            setWord(ZERO);
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inDecr, null);
            }
            if (comparison == 0) {
                return;
            }
            // The result would be negative, so throw exception.
            throw new JSAFE_InputException(decodeString(-25486, 10559));
        }
        subtractWords(this.words, this.wordCount,
            inDecr.words, inDecr.wordCount,
            this.words);

        trimLeadingZeros();
    }

    // Subtracts decrement from input into out and returns the final borrow.
    private int subtractWords(int input[], int inLength,
                         int decrement[], int decrLength,
                         int out[]) {
        // The borrow is a signed long: each diff lies between -2^32 and 2^32-1, so the arithmetic
        // shift gives 0 or -1. For example, 0 - 1 stores 0xFFFFFFFF and leaves a borrow of -1.
        long carry = 0;

        int i;
        for (i = 0; i < decrLength; i++) {
            long diff = (input[i] & 0xffffffffL) -
                        (decrement[i] & 0xffffffffL) +
                        carry;

            out[i] = (int)diff;
            carry = diff >> 32;
        }
        if (inLength != decrLength) {
            // The high words are copied into out first, so the borrow loop below can read them
            // from out.
            if (out != input) {
                for (; i < inLength; i++) {
                    out[i] = input[i];
                }

            }
            i = decrLength;
            // A word of 0 becomes 0xFFFFFFFF and passes the borrow on, while any other word
            // absorbs it.
            while (carry != 0 && i < inLength) {
                long diff = (out[i] & 0xffffffffL) +
                            carry;
                out[i] = (int)diff;
                carry = diff >> 32;
                i++;
            }
        }

        // This returns -1 only when input is smaller than decrement; the callers compare first and
        // only reach here with a larger input.
        return (int) carry;
    }


    // Multiplies this value by multiplier and stores the product in res.
    public void multiply(JCMPInteger multiplier, JCMPInteger res) {
        JCMPInt inMultiplier = (JCMPInt)multiplier;
        JCMPInt result = (JCMPInt)res;
        int deObfuscate = prepareOperands(this, inMultiplier, null);

        // An n-word value times an m-word value fits in n+m words; for example, 0xFFFFFFFF *
        // 0xFFFFFFFF = 0xFFFFFFFE00000001.
        int need = wordCount + inMultiplier.wordCount;

        // Make room for the product.
        result.zeroAndSetLength(need);

        // Set out[0..rightLength] = left[0] * right
        long l0 = words[0] & 0xffffffffL;
        int rightLength = inMultiplier.wordCount;
        long carry = 0;
        int outOffset = 0;
        for (int rightOffset = 0; rightOffset < rightLength; rightOffset++, outOffset++) {
            // (2^32-1)^2 + (2^32-1) = 2^64 - 2^32 fits in 64 unsigned bits, so the unsigned shift
            // gives the exact carry.
            long product = ((inMultiplier.words[rightOffset] & 0xffffffffL) * l0) + carry;
            result.words[outOffset] = (int)product;
            carry = product >>> 32;
        }
        result.words[outOffset] = (int) carry;

        // Add left[1..leftLength] * right, shifted by one word per step
        for (int i = 1; i < wordCount; i++) {
            long left_i = words[i] & 0xffffffffL;
            outOffset = i;
            long rowCarry = 0;
            for (int rightOff = 0; rightOff < rightLength; rightOff++, outOffset++) {
                // With an existing word added, the maximum is (2^32-1)^2 + 2(2^32-1) = 2^64-1,
                // which still fits only as unsigned, hence >>>.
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
        // outOffset ends at need - 1, so the length covers every word written.
        result.wordCount = outOffset + 1;
        result.trimLeadingZeros();
    }

    // Adds multiplier * words[offset..offset+length) into target starting at targetOffset.
    private void multiplyAccumulate(int multiplier, int offset, int length, JCMPInt target, int targetOffset) {
        long m = multiplier & 0xffffffffL;
        long carry = 0;
        for (int k = 0; k < length; k++, targetOffset++) {
            long product = m * (words[offset + k] & 0xffffffffL) +
                           (target.words[targetOffset] & 0xffffffffL) +
                           carry;
            target.words[targetOffset] = (int)product;
            carry = product >>> 32;
        }
        long sum = carry + (target.words[targetOffset] & 0xffffffffL);
        target.words[targetOffset] = (int)sum;
        long overflow = sum >>> 32;
        // The target's length grows to cover the written top word but never shrinks.
        if (targetOffset + 1 > target.wordCount) {
            target.wordCount = targetOffset + 1;
        }
        if (overflow != 0) {
            target.propagateCarry(targetOffset + 1);
        }
        long nextCarry = 0L;
    }


    public void modMultiply(JCMPInteger multiplier, JCMPInteger modulus, JCMPInteger result)
                             throws JSAFE_InputException {

        JCMPInt tempInt = new JCMPInt();
        JCMPInt inMultiplier = (JCMPInt)multiplier;

        // The modulus is prepared as well, so it is in the same state when modReduce reads it.
        int deObfuscate = prepareOperands(this, inMultiplier, (JCMPInt)modulus);
        multiply(inMultiplier, tempInt);
        try {
            tempInt.modReduce(modulus, result);
        } finally {
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inMultiplier, (JCMPInt)modulus);
            }
            // The full product is wiped even when the reduction throws.
            tempInt.clearSensitiveData();
        }
    }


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

        int quot[] = null;
        // A non-positive qLength means the divisor is longer, which returns at the comparison
        // below before quot is used.
        if (qLength > 0) {
            quot = new int[qLength];
        }

        // Do some quick error checking and zeroing out.
        if (inDivisor.wordCount == 1 && inDivisor.words[0] == 0) {
            outQuotient.setWord(0);
            outRemainder.setWord(0);
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inDivisor, null);
            }
            throw new JSAFE_InputException(decodeString(-25475, -29579));
        } else {
            int doQuick = compareWith(inDivisor);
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
        // The dividend is larger than the divisor but below twice it, so the quotient is 1 and the
        // remainder is their difference.
        if ((bitLL == bitLD)) {
            outQuotient.setWord(1);
            subtract(inDivisor, outRemainder);
            if (deObfuscate != 0) {
                obfuscateOperands(deObfuscate, this, inDivisor, null);
            }
            return;
        }

        // The shift moves the divisor's top bit to bit 31 of its top word; for example, a bit
        // length of 40 gives 40 % 32 = 8, so the shift is 24.
        int shift = bitLD % BITS_PER_WORD;
        if (shift != 0)
            shift = BITS_PER_WORD - shift;

        // outQuotient temporarily holds the divisor.
        if (qLength > inDivisor.wordCount)
            outQuotient.zeroAndSetLength(qLength);

        outQuotient.setValue(inDivisor);

        // outRemainder holds the working dividend, one word longer than this value.
        outRemainder.zeroAndSetLength(wordCount + 1);
        outRemainder.setValue(this);
        // From here on only the copies in outRemainder and outQuotient are used.
        if (deObfuscate != 0) {
            obfuscateOperands(deObfuscate, this, inDivisor, null);
        }

        // Normalize outQuotient and outRemainder.
        if (shift != 0) {
            outRemainder.shiftLeftByBits(shift);
            outQuotient.shiftLeftByBits(shift);
        }
        int u[] = outRemainder.words;
        int ulen = outRemainder.wordCount;
        int d[] = outQuotient.words;
        int dlen = outQuotient.wordCount;

        int top = ulen;
        int topQ = top - dlen;
        top--;

        // Skip equal leading words; if the dividend's top part is larger, subtract the divisor once.
        int ut = top;
        int dt = dlen - 1;
        while (dt > 0 && u[ut] == d[dt]) {
            ut--;
            dt--;
        }
        if ((u[ut] & 0xffffffffL) > (d[dt] & 0xffffffffL)) {
            long borrow = 0;
            for (int ud = topQ, di = 0; di < dlen; ud++, di++) {
                long diff = borrow + (u[ud] & 0xffffffffL) - (d[di] & 0xffffffffL);
                u[ud] = (int) diff;
                borrow = diff >> 32;
            }
            quot[topQ] = 1;
        }
        topQ--;

        long dTop = d[0] & 0xffffffffL;
        long dSec = d[dlen - 1] & 0xffffffffL;
        long dSkip = dSec >>> 1;
        long d2 = 0;
        if (dlen > 1) {
            d2 = d[dlen - 2] & 0xffffffffL;
        }

        long uHold, qhat, carry, mulHigh, mulLow, prevHigh;
        long dMulQHat, dTest;
        for (int i = top; i >= dlen; i--, topQ--) {
            uHold = ((long) u[i] << 32) | (u[i-1] & 0xffffffffL);

            // Estimate the quotient word from the top two dividend words.
            if (uHold >= 0) {
                qhat = uHold / dSec;
                carry = uHold - (qhat * dSec);
            } else {
                // The two words read as a negative long: divide halved operands,
                // then bring the remainder back into range.
                qhat = (uHold >>> 1) / dSkip;
                carry = uHold - (qhat * dSec);

                // These two loops bring carry back into the range 0 to dSec, adjusting qhat by one
                // for each step.
                while (carry < 0) {
                    carry += dSec;
                    qhat--;
                }
                while (carry > dSec) {
                    carry -= dSec;
                    qhat++;
                }
            }

            // With a one-word divisor the estimate and its remainder are exact, so the two top
            // words are replaced directly.
            if (dlen == 1
                    || qhat == 0) {
                quot[topQ] = (int) qhat;
                u[i] = 0;
                u[i-1] = (int)carry;
                continue;
            }

            dMulQHat = qhat * d2;
            mulHigh = dMulQHat >>> 32;
            mulLow = dMulQHat & 0xffffffffL;

            // Lower the estimate while it is too large for the next divisor word.
            while (carry < mulHigh || (carry == mulHigh && (u[i-2] & 0xffffffffL) < mulLow)) {
                qhat--;
                carry += dSec;
                mulHigh -= d2;
            }

            // Quotient words hold 32 bits, so the estimate is capped at 0xFFFFFFFF.
            if (qhat > 0xffffffffL) {
                qhat = 0xffffffffL;
            }

            // Subtract qhat * divisor from the dividend at offset topQ.
            dMulQHat = qhat * dTop;
            uHold = (u[topQ] & 0xffffffffL) - (dMulQHat & 0xffffffffL);
            u[topQ] = (int) uHold;
            carry = (dMulQHat >>> 32) - (uHold >> 32);

            prevHigh = 0;
            int di = 0, ui;
            for (ui = topQ + 1; di < dlen-1; ui++, di++) {
                dMulQHat = qhat * (d[di+1] & 0xffffffffL);
                dTest = dMulQHat + carry;
                uHold = (u[ui] & 0xffffffffL) - (dTest & 0xffffffffL);
                u[ui] = (int) uHold;
                carry = (dTest >>> 32) - (uHold >> 32);
            }

            if (carry != 0) {
                uHold = (u[ui] & 0xffffffffL) - carry;
                u[ui] = 0;

                // The estimate was one too large: add the divisor back.
                if (uHold < 0) {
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
        // outQuotient's array holds at least qLength words, because it was sized to qLength or to
        // the divisor length when that is not smaller.
        System.arraycopy(quot, 0, outQuotient.words, 0, qLength);
        outQuotient.wordCount = qLength;
        outQuotient.trimLeadingZeros();

        outRemainder.wordCount = ulen;
        // Both values were shifted by the same amount, so the quotient is unchanged and only the
        // remainder needs shifting back.
        outRemainder.shiftRightByBits(shift);
        outRemainder.trimLeadingZeros();
    }

    public void modReduce(JCMPInteger divisor, JCMPInteger remainder)
                        throws JSAFE_InputException{

        // Only the remainder is kept; the temporary quotient is wiped even if the division throws.
        JCMPInt tmpInt = new JCMPInt();
        try {
            divide(divisor, tmpInt, remainder);
        } finally {
            tmpInt.clearSensitiveData();
        }
    }

}
