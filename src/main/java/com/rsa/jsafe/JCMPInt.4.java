package com.rsa.jsafe;
import java.io.Serializable;

public class JCMPInt
        implements JCMPInteger, Cloneable, Serializable
{
  private transient KeyMasker cache;
  private int[] words;
  private int wordCount;
  private static final int FLAG_BIT_2 = 4;
  private static final int ZERO = 0;
  private static final int BITS_PER_WORD = 32;

  public boolean modInvert(JCMPInteger modulusArg, JCMPInteger resultArg)
    throws JSAFE_InputException
  {
    JCMPInt modulus = (JCMPInt)modulusArg;
    String[] collapseFlags = JSAFE_Object.getFlowFlags();
    JCMPInt result = (JCMPInt)resultArg;
    int sign = prepareOperands(this, modulus, null);
    if (signOf(modulus) >= 0) {
      result.setWord(0);
      if (sign != 0) {
        obfuscateOperands(sign, this, modulus, null);
      }
      throw new JSAFE_InputException(decodeString(-25479, 12402));
    }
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
    JCMPInt divisor = new JCMPInt();
    JCMPInt remainder = new JCMPInt();
    modulus.divide(this, divisor, remainder);
    // A zero remainder means this divides modulus, so no inverse exists.
    if ((remainder.wordCount == 1) && (remainder.words[0] == 0))
    {
      result.setWord(0);
      if (sign != 0) {
        obfuscateOperands(sign, this, modulus, null);
      }
      return false;
    }
    JCMPInt t = new JCMPInt();
    t.setValue(this);
    if (sign != 0) {
      obfuscateOperands(sign, this, modulus, null);
    }

    // u = 1 is the coefficient of this; divisor (the quotient) with vSign = -1 is the coefficient
    // of remainder, since modulus - q*this is congruent to -q*this.
    JCMPInt u = new JCMPInt();
    u.zeroAndSetLength(this.wordCount);
    u.setWord(1);

    int uSign = 1;
    int vSign = -1;

    JCMPInt w = new JCMPInt();

    // Extended Euclid; each coefficient's sign is kept apart from its magnitude
    boolean success;
    int resultSite;
    do {
      resultSite = 1;
      success = true;
      if ((remainder.wordCount == 1) && (remainder.words[0] == 1)) {
        break;
      }
      t.divide(remainder, result, w);
      success = false;
      if ((w.wordCount == 1) && (w.words[0] == 0)) {
        break;
      }
      result.multiply(divisor, t);
      int oldVSign = vSign;
      vSign = u.subtractSigned(uSign, t, vSign, result);
      swapContents(t, w);
      resultSite = 4;
      success = true;
      if ((t.wordCount == 1) && (t.words[0] == 1)) {
        break;
      }
      remainder.divide(t, result, w);
      success = false;
      if ((w.wordCount == 1) && (w.words[0] == 0)) {
        break;
      }
      result.multiply(u, remainder);
      int newUSign = vSign;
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
    // The site that reached 1 owns the inverse; a negative sign maps it to modulus minus its
    // magnitude, e.g. 3 mod 7: q = 2, r = 1, result 7 - 2 = 5.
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

      // Both values are odd here; if their low two bits match, the difference is a multiple of 4,
      // otherwise the sum is.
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
        // Removing 2^i from beta is balanced by doubling alpha; shiftCount totals the power of two
        // divided out at the end.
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
        // Adding base * word i times the modulus at word i zeroes that word, so the shift below
        // divides by 2^32 without changing the residue.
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
        // The mask keeps only the low bitShift bits of the multiplier, so after this add the low
        // bitShift bits of result are zero.
        modulus.multiplyAccumulate(base * result.words[0] & (1 << bitShift) - 1, 0, modulus.wordCount, result, 0);

        result.shiftRightByBits(bitShift);
      }
    }
    if (result.compareTo(modulus) >= 0) {
      result.subtractInPlace(modulus);
    }
    return success;
  }

  /**
   * Also shifts this right by the returned count, leaving it odd; returns 0 for zero.
   */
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
    i <<= 3;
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
   * Sets this to aSign*|this| - bSign*|a| and returns the new sign; result is scratch and its
   * contents are lost.
   */
  public int subtractSigned(int aSign, JCMPInt a, int bSign, JCMPInt result)
    throws JSAFE_InputException
  {
    String[] collapseFlags = JSAFE_Object.getFlowFlags();
    if (compareTo(a) >= 0) {
      if (aSign == bSign) {
        subtractInPlace(a);
        if (collapseFlags == null) {
          return aSign;
        }
      }
      addInPlace(a);
      return aSign;
    }
    if (aSign != bSign) {
      addInPlace(a);
      return -bSign;
    }
    // After the swap, result holds the old magnitude of this, so this becomes |a| - |this|.
    swapContents(this, result);
    a.subtract(result, this);
    return -bSign;
  }

  private static void swapContents(JCMPInt x, JCMPInt y)
  {
    int[] t1 = x.words;
    int t2 = x.wordCount;
    x.words = y.words;
    x.wordCount = y.wordCount;
    y.words = t1;
    y.wordCount = t2;
  }
}
