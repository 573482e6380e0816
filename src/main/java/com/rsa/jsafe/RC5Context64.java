/*
 * The 64-bit-word form of RC5, encrypting 16-byte blocks. setKey fills a table of 2*rounds+2 longs
 * from a byte key, and the block methods use it forward and in reverse. A transient KeyMasker
 * covers the table between calls; writeObject unmasks it around the default write, readObject
 * rebuilds the masker, and clone copies the table along with a masker of its own. The fields regA
 * and regB serve as working registers for key setup and for both block methods, so each call
 * overwrites their previous contents.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class RC5Context64 extends BlockCipherContext
  implements Cloneable, Serializable
{
  /**
   * Expanded key table; its size is set by the constructor and setKey overwrites every entry.
   */
  private long[] state;
  private transient KeyMasker masker;
  /**
   * Bounds the key loops and both round loops; it equals the table length set at construction, and
   * clone copies it.
   */
  private int stateLength;
  private static final long MAGIC_P64 = -5196783011329398165L;
  private static final long MAGIC_Q64 = -7046029254386353131L;
  /**
   * Registers shared by setKey and the block methods; each block call loads the two little-endian
   * halves of the block into them.
   */
  private long regA;
  private long regB;

  RC5Context64(int rounds)
  {
    // Two longs per round plus state[0] and state[1]; 12 rounds give 26 longs, and 0 rounds leave
    // only those two pre-round words.
    int words = 2 * rounds + 2;

    this.state = new long[words];
    this.stateLength = words;
  }

  /**
   * Only clone uses this constructor; clone sets state, masker, registers and stateLength itself.
   */
  private RC5Context64()
  {
  }

  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    // Because the masker is transient, the table is written unmasked and re-masked afterwards.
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
      // Every read failure becomes a plain IOException that does not carry the underlying
      // exception.
      throw new IOException();
    }
    // Deserialization leaves the masker null, so a new one is created and applied to the restored
    // table.
    rebuildMask();
  }

  private void rebuildMask()
  {
    // A context without a table gets no masker.
    if (this.state == null)
      return;

    this.masker = JSAFE_Obfuscator.createMasker(this.state);
    this.masker.mask();
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    RC5Context64 copy = new RC5Context64();
    try
    {
      copy.state = null;

      // The table is copied using this context's masker, so the copy starts from the same table
      // contents.
      if (this.state != null)
        copy.state = ((long[])JSAFE_Obfuscator.copyArray(this.state, this.masker));
    }
    catch (CloneNotSupportedException e) {
      // Rethrows the same exception object, since checkCloneError returns it unchanged.
      throw checkCloneError(e);
    }

    // The copy gets its own masker from attachMasker; registers and stateLength are copied as
    // plain values.
    copy.masker = JSAFE_Obfuscator.attachMasker(copy.state);
    copy.regA = this.regA;
    copy.regB = this.regB;
    copy.stateLength = this.stateLength;
    return copy;
  }

  void setKey(byte[] key, int offset, int length)
  {
    String[] guard = JSAFE_Object.getFlowFlags();
    if (this.masker != null)
      this.masker.unmask();

    // Number of 64-bit key words, rounded up, at least one: 10 bytes give (10+7)/8 = 2 words, and
    // an empty key gives a single zero word.
    int i = length == 0 ? 1 : (length + 7) / 8;

    long[] keyWords = new long[i];

    // load the key bytes little-endian into words
    int j = 0;
    // Each full 8-byte group becomes one little-endian long; the array starts zeroed, so += places
    // each byte without overlap.
    while (length >= 8) {
      keyWords[j] += (key[offset] & 0xFFL);
      keyWords[j] += ((key[(offset + 1)] & 0xFFL) << 8);
      keyWords[j] += ((key[(offset + 2)] & 0xFFL) << 16);
      keyWords[j] += ((key[(offset + 3)] & 0xFFL) << 24);
      keyWords[j] += ((key[(offset + 4)] & 0xFFL) << 32);
      keyWords[j] += ((key[(offset + 5)] & 0xFFL) << 40);
      keyWords[j] += ((key[(offset + 6)] & 0xFFL) << 48);
      keyWords[(j++)] += ((key[(offset + 7)] & 0xFFL) << 56);
      offset += 8;
      length -= 8; if (guard != null)
        break;  }
    // The 1 to 7 remaining bytes fill the next word from shift 0 upward; for a 10-byte key, bytes
    // 8 and 9 go into word 1 at shifts 0 and 8.
    int shift = 0;
    while (length > 0) {
      keyWords[j] += ((key[(offset++)] & 0xFFL) << shift);
      length--;
      shift += 8; if (guard != null)
        break;
    }
    // The table starts as MAGIC_P64, MAGIC_P64 + MAGIC_Q64, and so on, each step adding MAGIC_Q64
    // with wraparound modulo 2^64.
    this.state[0] = MAGIC_P64;
    int k = 1;
    while (k < this.stateLength) {
      this.state[k] = (this.state[(k - 1)] + MAGIC_Q64);
      k++; if (guard != null)
        break;
    }
    int m = 0;
    int n = 0;
    this.regA = 0L;
    this.regB = 0L;

    // mix the key words into the expanded table
    int passes = i > this.stateLength ? 3 * i : 3 * this.stateLength;
    // Step count is three times the longer of the key and table lengths: a 16-byte key (2 words)
    // with 12 rounds (26 words) gives 78 steps.
    while (passes > 0) {
      this.regA += this.regB + this.state[m];
      // Rotate left by 3 within 64 bits.
      this.regA = (this.regA << 3 | this.regA >>> 61);
      this.state[m] = this.regA;
      long sum = this.regA + this.regB; this.regB = (keyWords[n] + sum);
      long rotation = sum & 0x3F;
      // Java masks long shift counts to their low 6 bits, so when rotation is 0 the >>> 64 is a
      // shift by 0 and regB is left unchanged.
      this.regB = (this.regB << (int)rotation | this.regB >>> 64 - (int)rotation);
      keyWords[n] = this.regB;
      // The table index and the key index cycle separately, each wrapping to 0 at its own length.
      if (++m >= this.stateLength)
        m = 0;
      if (++n >= i)
        n = 0;
      passes--; if (guard != null) {
        break;
      }

    }

    // A null masker, for example after clearSensitiveData, is replaced by one built over the new
    // table.
    if (this.masker == null) {
      this.masker = JSAFE_Obfuscator.createMasker(this.state);
    }
    this.masker.mask();
    // The temporary key words are wiped once mixing is done.
    JSAFE_Obfuscator.wipe(keyWords);
  }

  void encryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
  {
    // Reads 16 bytes: bytes 0-7 form regA and bytes 8-15 form regB, little-endian. The table is
    // used as stored and is not unmasked here.
    this.regA = (input[inOffset] & 0xFFL);
    this.regA += ((input[(inOffset + 1)] & 0xFFL) << 8);
    this.regA += ((input[(inOffset + 2)] & 0xFFL) << 16);
    this.regA += ((input[(inOffset + 3)] & 0xFFL) << 24);
    String[] guard = JSAFE_Object.getFlowFlags();
    this.regA += ((input[(inOffset + 4)] & 0xFFL) << 32);
    this.regA += ((input[(inOffset + 5)] & 0xFFL) << 40);
    this.regA += ((input[(inOffset + 6)] & 0xFFL) << 48);
    this.regA += ((input[(inOffset + 7)] & 0xFFL) << 56);
    this.regB = (input[(inOffset + 8)] & 0xFFL);
    this.regB += ((input[(inOffset + 9)] & 0xFFL) << 8);
    this.regB += ((input[(inOffset + 10)] & 0xFFL) << 16);
    this.regB += ((input[(inOffset + 11)] & 0xFFL) << 24);
    this.regB += ((input[(inOffset + 12)] & 0xFFL) << 32);
    this.regB += ((input[(inOffset + 13)] & 0xFFL) << 40);
    this.regB += ((input[(inOffset + 14)] & 0xFFL) << 48);
    this.regB += ((input[(inOffset + 15)] & 0xFFL) << 56);
    // The first two table words are added before any round.
    this.regA += this.state[0];
    this.regB += this.state[1];
    int i = 2;
    // One round per pass, using state[i] and state[i+1]; with 26 words, i takes 2, 4, ..., 24,
    // giving 12 rounds.
    while (i < this.stateLength) {
      this.regA ^= this.regB;
      long l = this.regB & 0x3F;
      // The rotation amount comes from the low 6 bits of the other register, so it ranges from 0
      // to 63.
      this.regA = (this.regA << (int)l | this.regA >>> 64 - (int)l);
      this.regA += this.state[i];
      this.regB ^= this.regA;
      l = this.regA & 0x3F;
      this.regB = (this.regB << (int)l | this.regB >>> 64 - (int)l);
      this.regB += this.state[(i + 1)];
      i += 2; if (guard != null) {
        break;
      }

    }

    // regA then regB are written back little-endian; since every input byte is read first, output
    // may overlap input at the same offset.
    output[outOffset] = ((byte)(int)(this.regA & 0xFF));
    output[(outOffset + 1)] = ((byte)(int)(this.regA >>> 8 & 0xFF));
    output[(outOffset + 2)] = ((byte)(int)(this.regA >>> 16 & 0xFF));
    output[(outOffset + 3)] = ((byte)(int)(this.regA >>> 24 & 0xFF));
    output[(outOffset + 4)] = ((byte)(int)(this.regA >>> 32 & 0xFF));
    output[(outOffset + 5)] = ((byte)(int)(this.regA >>> 40 & 0xFF));
    output[(outOffset + 6)] = ((byte)(int)(this.regA >>> 48 & 0xFF));
    output[(outOffset + 7)] = ((byte)(int)(this.regA >>> 56 & 0xFF));
    output[(outOffset + 8)] = ((byte)(int)(this.regB & 0xFF));
    output[(outOffset + 9)] = ((byte)(int)(this.regB >>> 8 & 0xFF));
    output[(outOffset + 10)] = ((byte)(int)(this.regB >>> 16 & 0xFF));
    output[(outOffset + 11)] = ((byte)(int)(this.regB >>> 24 & 0xFF));
    output[(outOffset + 12)] = ((byte)(int)(this.regB >>> 32 & 0xFF));
    output[(outOffset + 13)] = ((byte)(int)(this.regB >>> 40 & 0xFF));
    output[(outOffset + 14)] = ((byte)(int)(this.regB >>> 48 & 0xFF));
    output[(outOffset + 15)] = ((byte)(int)(this.regB >>> 56 & 0xFF));
  }

  void decryptBlock(byte[] input, int inOffset, byte[] output, int outOffset)
  {
    this.regA = (input[inOffset] & 0xFFL);
    this.regA += ((input[(inOffset + 1)] & 0xFFL) << 8);
    this.regA += ((input[(inOffset + 2)] & 0xFFL) << 16);
    this.regA += ((input[(inOffset + 3)] & 0xFFL) << 24);
    this.regA += ((input[(inOffset + 4)] & 0xFFL) << 32);
    String[] guard = JSAFE_Object.getFlowFlags();
    this.regA += ((input[(inOffset + 5)] & 0xFFL) << 40);
    this.regA += ((input[(inOffset + 6)] & 0xFFL) << 48);
    this.regA += ((input[(inOffset + 7)] & 0xFFL) << 56);
    this.regB = (input[(inOffset + 8)] & 0xFFL);
    this.regB += ((input[(inOffset + 9)] & 0xFFL) << 8);
    this.regB += ((input[(inOffset + 10)] & 0xFFL) << 16);
    this.regB += ((input[(inOffset + 11)] & 0xFFL) << 24);
    this.regB += ((input[(inOffset + 12)] & 0xFFL) << 32);
    this.regB += ((input[(inOffset + 13)] & 0xFFL) << 40);
    this.regB += ((input[(inOffset + 14)] & 0xFFL) << 48);
    this.regB += ((input[(inOffset + 15)] & 0xFFL) << 56);

    // Walks the table from the top down by 2: with 26 words, i takes 25, 23, ..., 3, undoing the
    // encryption rounds last-first.
    int i = this.stateLength - 1;
    while (i > 2) {
      this.regB -= this.state[i];
      long l = this.regA & 0x3F;
      // The rotate right by the low 6 bits of regA reverses the left rotation used in
      // encryptBlock.
      this.regB = (this.regB >>> (int)l | this.regB << 64 - (int)l);
      this.regB ^= this.regA;

      this.regA -= this.state[(i - 1)];
      l = this.regB & 0x3F;
      this.regA = (this.regA >>> (int)l | this.regA << 64 - (int)l);
      this.regA ^= this.regB;
      i -= 2; if (guard != null) {
        break;
      }

    }

    // The two pre-round additions are removed after all rounds.
    this.regB -= this.state[1];
    this.regA -= this.state[0];

    output[outOffset] = ((byte)(int)(this.regA & 0xFF));
    output[(outOffset + 1)] = ((byte)(int)(this.regA >>> 8 & 0xFF));
    output[(outOffset + 2)] = ((byte)(int)(this.regA >>> 16 & 0xFF));
    output[(outOffset + 3)] = ((byte)(int)(this.regA >>> 24 & 0xFF));
    output[(outOffset + 4)] = ((byte)(int)(this.regA >>> 32 & 0xFF));
    output[(outOffset + 5)] = ((byte)(int)(this.regA >>> 40 & 0xFF));
    output[(outOffset + 6)] = ((byte)(int)(this.regA >>> 48 & 0xFF));
    output[(outOffset + 7)] = ((byte)(int)(this.regA >>> 56 & 0xFF));
    output[(outOffset + 8)] = ((byte)(int)(this.regB & 0xFF));
    output[(outOffset + 9)] = ((byte)(int)(this.regB >>> 8 & 0xFF));
    output[(outOffset + 10)] = ((byte)(int)(this.regB >>> 16 & 0xFF));
    output[(outOffset + 11)] = ((byte)(int)(this.regB >>> 24 & 0xFF));
    output[(outOffset + 12)] = ((byte)(int)(this.regB >>> 32 & 0xFF));
    output[(outOffset + 13)] = ((byte)(int)(this.regB >>> 40 & 0xFF));
    output[(outOffset + 14)] = ((byte)(int)(this.regB >>> 48 & 0xFF));
    output[(outOffset + 15)] = ((byte)(int)(this.regB >>> 56 & 0xFF));
  }

  /**
   * Both mask hooks do nothing when no masker exists.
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

    // The table is wiped through its masker, and the masker is then discarded so the next setKey
    // creates a new one; registers are zeroed too.
    JSAFE_Obfuscator.wipeMasked(this.state, this.masker);
    this.masker = null;
    this.regA = 0L;
    this.regB = 0L;
  }

  /**
   * Returns the given exception unchanged.
   */
  private static CloneNotSupportedException checkCloneError(CloneNotSupportedException e)
  {
    return e;
  }
}
