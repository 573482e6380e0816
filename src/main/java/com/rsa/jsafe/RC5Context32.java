/*
 * RC5 encryption of 8-byte blocks using 32-bit words. setKey expands a byte key into a table of
 * 2*rounds+2 words. encryptBlock walks that table forward and decryptBlock walks it backward.
 * After keying, the table is handed to a KeyMasker, and serialization, clone and
 * clearSensitiveData each keep that masker paired with the current table. regA and regB are fields
 * used as working registers by setKey and by both block methods, so every call overwrites what the
 * previous one left there.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class RC5Context32 extends BlockCipherContext
  implements Cloneable, Serializable
{
  /**
   * Expanded key table; its length is fixed at construction and setKey rewrites every entry.
   */
  private int[] state;
  private transient KeyMasker masker;
  /**
   * Bound used by the key and round loops instead of state.length; clone copies it across.
   */
  private int stateLength;
  private static final int MAGIC_P32 = -1209970333;
  private static final int MAGIC_Q32 = -1640531527;
  /**
   * Working registers: setKey leaves its last mixing values here, and each block call reloads them
   * from its input block.
   */
  private int regA;
  private int regB;

  RC5Context32(int rounds)
  {
    // Two table words per round plus state[0] and state[1], which are added before the rounds; 12
    // rounds give 26 ints, and 0 rounds give 2 ints so the round loops do not run.
    int words = 2 * rounds + 2;
    this.state = new int[words];
    this.stateLength = words;
  }

  private RC5Context32()
  {
  }

  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    // The masker is transient, so the table is unmasked for the default write and masked again
    // afterwards; the stream carries the unmasked table.
    unmaskKey();
    out.defaultWriteObject();
    remaskKey();
  }

  private void readObject(ObjectInputStream in)
    throws IOException
  {
    try
    {
      in.defaultReadObject();
    }
    catch (Exception e) {
      // Any failure surfaces as a bare IOException that does not carry the original exception.
      throw new IOException();
    }
    // The transient masker is null after deserialization, so a new one is built over the restored
    // table.
    rebuildMask();
  }

  private void rebuildMask()
  {
    if (this.state == null)
      return;

    this.masker = JSAFE_Obfuscator.createMasker(this.state);
    this.masker.mask();
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    RC5Context32 copy = new RC5Context32();
    try
    {
      copy.state = null;
      // The table is copied together with this masker; attachMasker then gives the copy its
      // masker.
      if (this.state != null)
        copy.state = ((int[])JSAFE_Obfuscator.copyArray(this.state, this.masker));
    }
    catch (CloneNotSupportedException e) {
      // checkCloneError returns its argument unchanged, so the original exception is rethrown.
      throw checkCloneError(e);
    }
    copy.masker = JSAFE_Obfuscator.attachMasker(copy.state);
    copy.regA = this.regA;
    copy.regB = this.regB;
    copy.stateLength = this.stateLength;
    return copy;
  }

  void setKey(byte[] key, int offset, int length)
  {
    String[] guard = JSAFE_Object.getFlowFlags();
    // An existing masker is unmasked first, so the single mask() call at the end covers the newly
    // written table.
    if (this.masker != null)
      this.masker.unmask();
    // Key word count, rounded up, with at least one word for an empty key: 10 bytes give (10+3)/4
    // = 3 words, and 0 bytes give one zero word.
    int i = length == 0 ? 1 : (length + 3) / 4;

    int[] keyWords = new int[i];

    // load the key bytes little-endian into words
    int j = 0;
    // Full 4-byte words come first, little-endian; new int[] starts at zero, so += acts as OR. For
    // a 10-byte key this fills words 0 and 1.
    while (length >= 4) {
      keyWords[j] += (key[(offset++)] & 0xFF);
      keyWords[j] += ((key[(offset++)] & 0xFF) << 8);
      keyWords[j] += ((key[(offset++)] & 0xFF) << 16);
      keyWords[(j++)] += ((key[(offset++)] & 0xFF) << 24);
      length -= 4; if (guard != null)
        break;  }
    // The 1 to 3 leftover bytes go into the next word at shifts 0, 8 and 16; for 10 bytes, bytes 8
    // and 9 land in word 2 at shifts 0 and 8.
    int shift = 0;
    while (length > 0) {
      keyWords[j] += ((key[(offset++)] & 0xFF) << shift);
      length--;
      shift += 8; if (guard != null)
        break;
    }
    // Seeds the table as a progression: state[k] = MAGIC_P32 + k*MAGIC_Q32, wrapping modulo 2^32.
    this.state[0] = MAGIC_P32;
    int k = 1;
    while (k < this.stateLength) {
      this.state[k] = (this.state[(k - 1)] + MAGIC_Q32);
      k++; if (guard != null)
        break;
    }
    int m = 0;
    int n = 0;
    this.regA = 0;
    this.regB = 0;

    // mix the key words into the expanded table
    int passes = i > this.stateLength ? 3 * i : 3 * this.stateLength;
    // Runs 3 * max(key words, table words) steps, so each entry of the longer array is mixed three
    // times; a 16-byte key with 12 rounds gives 3 * max(4, 26) = 78 steps.
    while (passes > 0) {
      this.regA += this.regB + this.state[m];
      this.regA = (this.regA << 3 | this.regA >>> 29);
      this.state[m] = this.regA;
      int sum = (this.regA + this.regB); this.regB = (keyWords[n] + sum);
      int rotation = (sum & 0x1F);
      // Java uses only the low 5 bits of an int shift count, so for rotation 0 the >>> 32 acts as
      // >>> 0 and regB comes out unchanged.
      this.regB = (this.regB << rotation | this.regB >>> 32 - rotation);
      keyWords[n] = this.regB;
      // m and n wrap independently, so the shorter array is cycled more often.
      if (++m >= this.stateLength)
        m = 0;
      if (++n >= i)
        n = 0;
      passes--; if (guard != null) {
        break;
      }

    }

    // After clearSensitiveData the masker is null, so a new one is created for this table.
    if (this.masker == null) {
      this.masker = JSAFE_Obfuscator.createMasker(this.state);
    }
    this.masker.mask();

    JSAFE_Obfuscator.wipe(keyWords);
  }

  void encryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
  {
    // Bytes 0-3 form regA and bytes 4-7 form regB, little-endian. The table is read as stored,
    // with no unmasking in this method.
    this.regA = (input[inOffset] & 0xFF);
    this.regA += ((input[(++inOffset)] & 0xFF) << 8);
    this.regA += ((input[(++inOffset)] & 0xFF) << 16);
    this.regA += ((input[(++inOffset)] & 0xFF) << 24);
    this.regB = (input[(++inOffset)] & 0xFF);
    this.regB += ((input[(++inOffset)] & 0xFF) << 8);
    this.regB += ((input[(++inOffset)] & 0xFF) << 16);
    this.regB += ((input[(++inOffset)] & 0xFF) << 24);

    this.regA += this.state[0];
    String[] guard = JSAFE_Object.getFlowFlags();
    this.regB += this.state[1];
    int i = 2;
    // Each step is one round using two table words: with 26 words i runs 2, 4, ..., 24, giving 12
    // rounds.
    while (i < this.stateLength) {
      this.regA ^= this.regB;
      int j = this.regB & 0x1F;
      this.regA = (this.regA << j | this.regA >>> 32 - j);
      this.regA += this.state[i];
      this.regB ^= this.regA;
      j = this.regA & 0x1F;
      this.regB = (this.regB << j | this.regB >>> 32 - j);
      this.regB += this.state[(i + 1)];
      i += 2; if (guard != null) {
        break;
      }

    }

    // Output uses the same layout as the input; all input is read before any write, so input and
    // output may be the same array region.
    output[outOffset] = ((byte)(this.regA & 0xFF));
    output[(++outOffset)] = ((byte)(this.regA >>> 8 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regA >>> 16 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regA >>> 24 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB >>> 8 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB >>> 16 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB >>> 24 & 0xFF));
  }

  void decryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
  {
    this.regA = (input[inOffset] & 0xFF);
    this.regA += ((input[(++inOffset)] & 0xFF) << 8);
    String[] guard = JSAFE_Object.getFlowFlags();
    this.regA += ((input[(++inOffset)] & 0xFF) << 16);
    this.regA += ((input[(++inOffset)] & 0xFF) << 24);
    this.regB = (input[(++inOffset)] & 0xFF);
    this.regB += ((input[(++inOffset)] & 0xFF) << 8);
    this.regB += ((input[(++inOffset)] & 0xFF) << 16);
    this.regB += ((input[(++inOffset)] & 0xFF) << 24);

    // Rounds run in reverse: with 26 words i runs 25, 23, ..., 3. Each round subtracts a table
    // word, rotates right by the other register's low 5 bits and XORs.
    int i = this.stateLength - 1;
    while (i > 2) {
      this.regB -= this.state[i];
      int j = this.regA & 0x1F;
      this.regB = (this.regB >>> j | this.regB << 32 - j);
      this.regB ^= this.regA;

      this.regA -= this.state[(i - 1)];
      j = this.regB & 0x1F;
      this.regA = (this.regA >>> j | this.regA << 32 - j);
      this.regA ^= this.regB;
      i -= 2; if (guard != null) {
        break;
      }

    }

    // The additions of state[0] and state[1] are undone last, mirroring encryptBlock.
    this.regB -= this.state[1];
    this.regA -= this.state[0];

    output[outOffset] = ((byte)(this.regA & 0xFF));
    output[(++outOffset)] = ((byte)(this.regA >>> 8 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regA >>> 16 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regA >>> 24 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB >>> 8 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB >>> 16 & 0xFF));
    output[(++outOffset)] = ((byte)(this.regB >>> 24 & 0xFF));
  }

  /**
   * remaskKey and unmaskKey do nothing when no masker exists, for example after
   * clearSensitiveData.
   */
  void remaskKey()
  {
    if (this.masker != null)
      this.masker.mask();
  }

  void unmaskKey() {
    if (this.masker != null)
      this.masker.unmask();
  }

  void clearSensitiveData() {
    super.clearSensitiveData();
    // The table is wiped through its masker, which is then dropped so the next setKey builds a
    // fresh one.
    JSAFE_Obfuscator.wipeMasked(this.state, this.masker);
    this.masker = null;
    this.regA = 0;
    this.regB = 0;
  }

  private static CloneNotSupportedException checkCloneError(CloneNotSupportedException e)
  {
    return e;
  }
}
