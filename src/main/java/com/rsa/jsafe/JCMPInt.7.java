package com.rsa.jsafe;
import java.io.Serializable;
import java.security.SecureRandom;

public class JCMPInt implements JCMPInteger, Cloneable, Serializable {
  
  public static final int[] sqrt2Bytes;
  public static byte[] topBytes;
  private int[] magnitude;
  private int length;
  private transient KeyMasker masker;
  private int state;
  
  private static final int ZERO = 0;
  private static final int OBFUSCATED_FLAG = 1;
  private static final int FLAG_BIT_1 = 2;
  private static final int BITS_PER_WORD = 32;
  private static final String[] stringTable;

  
  public boolean buildPrime(JCMPInteger seed, SecureRandom rand, boolean forSigning) throws JSAFE_InputException {
    try {
      if (this.length == 0) {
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
    
    this.magnitude[0] = this.magnitude[0] | 0x1;
    return JA_Prime.findPrime(this, null, null, seed, 0, rand);
  }
  
  public boolean buildRSAPrime(JCMPInteger e, SecureRandom rand, boolean forSigning) throws JSAFE_InputException {
    try {
      if (this.length == 0) {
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
      this.magnitude[0] = this.magnitude[0] | 0x1;
      if (e != null) {
        return JA_Prime.findRSAPrime(this, e, rand, forSigning);
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    return JA_Prime.findPrime(this, null, null, e, 0, rand);
  }
  
  public boolean generatePrime(int length, JCMPInteger e, int maxTries, boolean checkW, SecureRandom rand) throws JSAFE_InputException {
    try {
      if (length <= 9) {
        throw new JSAFE_InputException 
          (decodeString(-25481, 5484));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    byte seedLength13 = 13;
    JCMPInt Xp = null, Xq = null;
    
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
      if (leadingBits == 1) {
        secondByteMask = 0x80;
      }
      if (leadingBits != 0) {
        leadingBits = 8 - leadingBits;
      }
      firstByteMask = 0xC0 >>> leadingBits;
    } 
    
    int remainingMask = 0xFF >>> leadingBits;
    
    if (checkW) {
      rand.nextBytes(seed1);
      rand.nextBytes(seed2);
      seed1[0] = (byte)(seed1[0] & 0x1F);
      seed1[0] = (byte)(seed1[0] | 0x10);
      seed1[seed1.length - 1] = (byte)(seed1[seed1.length - 1] | 0x1);
         
      seed2[0] = (byte)(seed2[0] & 0x1F);
      seed2[0] = (byte)(seed2[0] | 0x10);
      seed2[seed2.length - 1] = (byte)(seed2[seed2.length - 1] | 0x1);
    } 
    
    rand.nextBytes(buffer);
    buffer[0] = (byte)(buffer[0] & remainingMask);
    buffer[0] = (byte)(buffer[0] | firstByteMask);
    buffer[1] = (byte)(buffer[1] | secondByteMask);
    buffer[buffer.length - 1] = (byte)(buffer[buffer.length - 1] | 0x1);
    
    if (checkW) {
      if (!compareToSqrt2(buffer)) {
        return false;
      } 
      Xp = new JCMPInt();
      Xq = new JCMPInt();
      try {
        Xp.setValue(seed1, 0, seed1.length);
        Xq.setValue(seed2, 0, seed2.length);
        
        JSAFE_Obfuscator.clear(seed1);
        JSAFE_Obfuscator.clear(seed2);
        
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
    
    JSAFE_Obfuscator.clear(buffer);
    
    boolean result = JA_Prime.findPrime(this, Xp, Xq, e, maxTries, rand);
    
    if (Xp != null) {
      Xp.clearSensitiveData();
    }
    if (Xq != null) {
      Xq.clearSensitiveData();
    }
    return result;
  }
  
  public boolean generateRSAPrime(int length, JCMPInteger e, int maxTries, boolean checkW, SecureRandom rand, byte[] firstByteInput, byte[][] remainingSeeds) throws JSAFE_InputException {
    String[] flags = JSAFE_Object.controlFlags();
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
    
    if (checkW) {
      seed1 = new byte[seedLength13];
      seed2 = new byte[seedLength13];
    } 
    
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
        System.arraycopy(buffer, 0, topBytes, 0, 4);
        topBytes[0] = (byte)(topBytes[0] | 0xFFFFFF80);
        if (!compareToSqrt2(topBytes)) {
          topBytes[0] = (byte)(topBytes[0] | 0x4);
        }
        
        int lengthPart2 = (keyLength - 25) / 8;
        System.arraycopy(topBytes, 0, buffer, 0, 4);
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
    
    if (checkW) {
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
    } 
    
    return generateRSAPrime(length, e, maxTries, checkW, rand, seed1, 
        seed2, buffer, new byte[][] { null, null, null });
  }

  
  public boolean generateRSAPrime(int length, JCMPInteger e, int maxTries, boolean checkW, SecureRandom rand, byte[] seed1, byte[] seed2, byte[] firstByteInput, byte[][] remainingSeeds) throws JSAFE_InputException {
    String[] flags = JSAFE_Object.controlFlags();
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
    
    int[] firstByteArray = {};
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
      
      setValue(firstByteInput, 0, buf_length);
      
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

  
  static boolean compareToSqrt2(byte[] bArr) {
    String[] flags = JSAFE_Object.controlFlags();
    int len = 4;
    for (int pos = 0; pos < len; pos++) {
      try {
        if ((bArr[pos] & 0xFF) >= sqrt2Bytes[pos]) {
          return true;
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
    String[] flags = JSAFE_Object.controlFlags();
    
    if (bits <= 0) {
      return;
    }
    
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
    
    int lastWord = this.length - 2;
    
    int shiftR = 32 - bits;
    int highbits = this.magnitude[this.length - 1] >>> shiftR;
    this.magnitude[this.length - 1] <<= bits;
    if (highbits != 0) {
      int doublee[] = new int[0];
      append2(doublee, 0, 1);
    } 
    int hbits = 0;
    int k = 0;
    while (k <= lastWord) {
      int shifted = this.magnitude[k] << bits | hbits;
      hbits = this.magnitude[k] >>> shiftR;
      this.magnitude[k] = shifted;
      k++;
      if (flags != null) {
        break;
      }
    } 
    this.magnitude[k] = this.magnitude[k] | hbits;
    
    hbits = 0;
    shiftR = 0;
    
    trimLeadingZeros();
  }

  
  public void shiftLeftByWords(int words) {
    String[] flags = JSAFE_Object.controlFlags();
    
    if (words <= 0) {
      return;
    }
    
    try {
      if (this.magnitude.length < this.length + words) {
        int[] temp = new int[this.magnitude.length + words];
        System.arraycopy(this.magnitude, 0, temp, words, this.length);
        this.magnitude = temp;
        this.length += words;
        trimLeadingZeros();
        return;
      } 
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    for (int k = this.length - 1; k >= 0; k--) {
      this.magnitude[k + words] = this.magnitude[k];
      if (flags != null) {
        break;
      }
    } 
    for (int j = 0; j < words; j++) {
      this.magnitude[j] = 0;
      if (flags != null) {
        break;
      }
    } 
    this.length += words;
    
    trimLeadingZeros();
  }

  
  public void shiftRightByBits(int bits) {
    String[] flags = JSAFE_Object.controlFlags();
    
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
    
    int shiftL = 32 - bits;
    int lowbits = 0;
    
    for (int k = this.length - 1; k >= 0; k--) {
      int hbits = this.magnitude[k] << shiftL;
      this.magnitude[k] = this.magnitude[k] >>> bits;
      this.magnitude[k] = this.magnitude[k] | lowbits;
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
    String[] flags = JSAFE_Object.controlFlags();
    
    if (words <= 0) {
      return;
    }
    
    try {
      if (words >= this.length) {
        this.magnitude[0] = 0;
        this.length = 1;
        return;
      } 
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    
    for (int k = 0; k < this.length - words; k++) {
      this.magnitude[k] = this.magnitude[k + words];
      if (flags != null) {
        break;
      }
    } 
    this.length -= words;
    
    trimLeadingZeros();
  }

  
  private void incrementFrom(int start) {
    String[] flags = JSAFE_Object.controlFlags();
    
    while (start < this.length) {
      long x = (this.magnitude[start] & 0xFFFFFFFFL) + 1L;
      try {
        this.magnitude[start] = (int)x;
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
    int prev[] = new int[0];
    append2(prev, 0, 1);
  }

  
  private void decrementFrom(int start) throws JSAFE_InputException {
    String[] flags = JSAFE_Object.controlFlags();
    
    try {
      if (start >= this.length) {
        throw new JSAFE_InputException(decodeString(-25486, 10559));
      }
    } catch (JSAFE_InputException _ex) {
      throw passThrough(_ex);
    } 
    
    while (start < this.length) {
      long x = (this.magnitude[start] & 0xFFFFFFFFL) - 1L;
      this.magnitude[start] = (int)x;
      long sb = x + 1L;
      if (sb >>> 32L == 0L) {
        // Drop the highest word once it has become zero.
        if (this.magnitude[start] == 0 && start == this.length - 1) {
          this.length--;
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

  
  private void trimLeadingZeros() {
    String[] flags = JSAFE_Object.controlFlags();
    
    try {
      if (this.magnitude == null) {
        this.length = 0;
        return;
      } 
    } catch (ClassCastException _ex) {
      throw passThrough(_ex);
    } 
    int i = this.length - 1;
    while (i > 0 && this.magnitude[i] == 0) {
      this.length--;
      i--;
      if (flags != null)
        return; 
    } 
  }
}
