/*
 * Implements the RC2 block cipher on 8-byte blocks. expandKey turns a secret key into 64
 * sixteen-bit words in expandedKey, shortened to effectiveKeyBits, and encryptBlock and
 * decryptBlock run the rounds over those words with the block held as four little-endian 16-bit
 * words. A masker kept beside expandedKey masks and unmasks that array; expandKey, serialization,
 * clone, refreshEngine, releaseEngine and clearSensitiveData all work through it, while the block
 * methods read the array as it stands. The effective key bit count reaches the block rounds only
 * through the next key expansion. Messages and the algorithm name come from decryptString, which
 * decodes and caches entries of a static table built once in the static initializer.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

/**
  * The RC2 block cipher with a configurable number of effective key bits.
  */

public final class JA_RC2
    extends JSAFE_Object
    implements BlockCipherAlgorithm, Cloneable, Serializable
{
    /**
     * Always 64 words, one per round key. After expansion each holds a value in 0..65535 built
     * from two schedule bytes. The field is not transient, so writeObject has to unmask it around
     * default serialization.
     */
    private int[] expandedKey = new int[64];
    /**
     * Null until the first key expansion, after deserialization of a null array, and after
     * clearSensitiveData. Every use except the final mask in expandKey checks for null first;
     * expandKey creates the masker just before that call. Being transient, it is rebuilt by
     * readObject.
     */
    private transient KeyMasker masker;
    /**
     * Kept in 1..1024 by setParameters and setEffectiveKeyBits, with 128 as the default. Only
     * expandKey, getKeyBitsArray, clone and encrypt read it.
     */
    private int effectiveKeyBits;

    /**
     * Returned by getBlockSize and by both block methods as the count of bytes they consumed and
     * produced.
     */
    public static final int kRC2BlockSize = 8;


    private void writeObject(ObjectOutputStream objectoutputstream) throws IOException {
        // The stream gets the words in their unmasked form. The remask afterwards puts the
        // in-memory array back the way it was before the write.
        unmaskKey();
        objectoutputstream.defaultWriteObject();
        remaskKey();

    }




    private void readObject(ObjectInputStream objectinputstream) throws IOException {
        try {
            // Any exception here, checked or not, is rethrown as a new IOException with no
            // message.
            objectinputstream.defaultReadObject();
        } catch(Exception exception) {
            throw new IOException();
        }
        // The masker is transient and so missing after reading. rebuildMask puts a new one over
        // the array that was read and masks it, matching the state writeObject started from.
        rebuildMask();
    }

    private void unmaskKey() {
        // With no masker, which means no key was ever expanded, both helpers do nothing.
        if(masker != null)
            masker.unmask();
    }

    private void remaskKey() {
        if(masker != null)
            masker.mask();
    }

    private void rebuildMask()
    {
        // expandedKey can only be null here if the stream carried a null array; the constructors
        // and field initializer never leave it null.
        if(expandedKey == null)
        {
            return;
        } else
        {
            // Each rebuild makes a fresh masker for the current array and masks it straight away.
            masker = JSAFE_Obfuscator.createMasker(expandedKey);
            masker.mask();
            return;
        }
    }



    public Object clone() throws CloneNotSupportedException {
        // Builds a new instance instead of calling super.clone. The copy then gets its own array
        // from copyArray, which is given the source masker, and the masker that attachMasker
        // returns for that array.
        JA_RC2 copy = new JA_RC2();
        copy.expandedKey = (int[] )JSAFE_Obfuscator.copyArray(expandedKey, masker);
        copy.masker = JSAFE_Obfuscator.attachMasker(copy.expandedKey);
        // Copying the bit count keeps getKeyBitsArray and encrypt consistent between the two
        // objects.
        copy.effectiveKeyBits = effectiveKeyBits;
        return copy;
    }


    public JA_RC2()
    {
        // The field initializer has already allocated a zeroed 64-word key array. No masker exists
        // until a key is set.
        effectiveKeyBits = 128;
    }

    /**
      * Creates an RC2 object configured with the given parameters.
      * <BR>
      * @param params The array of parameters used to configure this RC2 object.
      * @see #setParameters
      * @exception JSAFE_InvalidParameterException If field has an
      * invalid parameter.
      */
    public JA_RC2(int params[]) throws JSAFE_InvalidParameterException
    {
        // Goes through setParameters so the same length and range checks apply. An invalid array
        // makes construction fail.
        setParameters(params);
    }

    /**
      * Not supported for RC2.
      * <BR>
      * @exception JSAFE_InvalidUseException Always.
      */
    public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrappedKeyBlob, int blobOffset,
                                      int blobLength, JA_FeedbackMode modes, FeedbackParameters params,
                                      String keyType) throws JSAFE_InvalidUseException
    {
        // Every wrap and unwrap method throws unconditionally. This id maps to decoded table slot
        // 6, since 27873 XOR 0x6CE7 is 6.
        throw new JSAFE_InvalidUseException(decryptString(27873, 25734));
    }

    /**
      * Not supported for RC2.
      * <BR>
      * @exception JSAFE_InvalidUseException Always.
      */
    public JSAFE_PublicKey unwrapPublicKey(byte[] wrappedKeyBlob, int blobOffset,
                                      int blobLength, JA_FeedbackMode modes, FeedbackParameters params,
                                      String keyType) throws JSAFE_InvalidUseException
    {
        // Id 27887 maps to slot 8 (27887 XOR 0x6CE7), the same message as the secret key variant
        // below.
        throw new JSAFE_InvalidUseException(decryptString(27887, 31274));
    }

    /**
      * Not supported for RC2.
      * <BR>
      * @exception JSAFE_InvalidUseException Always.
      */
    public JSAFE_SecretKey unwrapSecretKey(byte wrappedKeyBlob[], int blobOffset,
                                    int blobLength, boolean useErrorBlock,
                                    JA_FeedbackMode modes, FeedbackParameters params, String keyType) throws JSAFE_InvalidUseException
    {
        // Same slot 8 message as unwrapPublicKey.
        throw new JSAFE_InvalidUseException(decryptString(27887, 31274));
    }

    /**
      * Initializes parameters for this RC2 object (currently only the number
      * of effective key bits affecting RC2).
      * <BR>
      * @param params The array of parameters used to configure this RC2 object.
      * <UL>
      * <LI>params[0] Number of effective key bits.
      * </UL>
      * Values range from 1 to 1024 bits, with a default of 128 bits
      * when <code>params</code> is null or empty.
      * <BR>
      *
      * @exception JSAFE_InvalidParameterException If field has an
      * invalid parameter.
      */
    public void setParameters(int params[]) throws JSAFE_InvalidParameterException
    {
        int keyBits;

        // A null or zero-length array falls back to the default of 128 bits.
        if(params == null || params.length == 0)
            keyBits = 128;
        else {
        // Arrays with two or more elements are rejected outright. Their first value is never
        // looked at.
        if(params.length != 1)
            throw new JSAFE_InvalidParameterException(decryptString(27874, -22176));
         else
            keyBits = params[0];
        }
        // The range check applies to the default as well as a supplied value. On failure
        // effectiveKeyBits keeps its previous value.
        if(keyBits < 1 || keyBits > 1024)
        {
            throw new JSAFE_InvalidParameterException(decryptString(27876, 5621));
        } else
        {
            // The new count does not change expandedKey. It is used by the next expandKey, so set
            // it before initSecretKey or setSecretKey.
            effectiveKeyBits = keyBits;
            return;
        }
    }

    /**
      * Gets parameters for this RC2 object (currently only the number of
      * effective key bits affecting RC2).
      * <BR>
      * @return The array of parameters used to configure this RC2 object:
      * <UL>
      * <LI>params[0] Number of effective key bits.
      * </UL>
      */
    public int[] getKeyBitsArray()
    {
        // A fresh array on each call, so a caller that changes the result does not touch
        // effectiveKeyBits.
        int params[] = new int[1];
        params[0] = effectiveKeyBits;
        return params;
    }

    /**
      * Initializes this cipher from the given data, feedback mode and parameters.
      * <br><br>
      * @param data The array holding the data.
      * @param offset The offset within <code>data</code>.
      * @param length The length in bytes of the data at the given offset.
      * @param mode The feedback mode the cipher is to use.
      * @param params The feedback parameters.
      * @see #setParameters
      */
    public void initCipher(byte[] data, int offset, int length, JA_FeedbackMode mode, FeedbackParameters params)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException
    {
        // Hands this object and all arguments to RC2Support. No state is changed in this class
        // directly.
        RC2Support.initCipher(this, data, offset, length, mode, params);
    }

    /**
  	  * Passes the effective key bits and the given data to the RC2 helper
  	  * and returns its result.
  	  * <BR>
  	  * @param plainData The input data.
  	  */

  	public byte[] encrypt(byte[] plainData) {
  		// Passes only the bit count and the data along. The expanded key words in this object are
  		// not handed over.
  		return RC2Support.encrypt(effectiveKeyBits, plainData);
  	}


    /**
      * Returns the RC2 algorithm name.
      */
    public String getAlgorithm()
    {
        // Id 27878 maps to decoded table slot 1.
        return decryptString(27878, 24099);
    }

    /**
      * Gets the block size for RC2: 8.
      * <BR>
      * @return The block size.
      */
    public int getBlockSize()
    {
        return kRC2BlockSize;
    }

    /**
  	  * RC2 does not do padding itself.
  	  * <BR>
  	  * @param doPadding The boolean setting requested.
  	  * @return Always false.
  	  */
  	public boolean supportsPadding(boolean doPadding) {
    	// The argument is ignored, so callers have to pad input to whole 8-byte blocks themselves.
    	return false;
  	}




    /**
      * Sets the key on the object and expands it.
      * <BR>
      * @param key The secret key to use for the operation.
      * @param random Not used.
      * @exception JSAFE_InvalidKeyException If the key given is not capable of working with the algorithm.
      */
    public void initSecretKey(JSAFE_SecretKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException
    {
        // The random source is passed along, but expandKey never reads it.
        expandKey(key, random);
    }

    /**
      * Sets the key on the object and expands it.
      * <BR>
      * @param representation The secret key to use for the operation.
      * @param random Not used.
      * @exception JSAFE_InvalidKeyException If the key given is not capable of working with the algorithm.
      */
    public void setSecretKey(JSAFE_SecretKey representation, SecureRandom random)
        throws JSAFE_InvalidKeyException
    {
        // Same path as initSecretKey. Calling either one again replaces the key words in place.
        expandKey(representation, random);
    }

    /**
      * Sets the number of effective key bits affecting RC2.
      * If keyBits is not in range, default 128 is used.
      * <P>
      * @param keyBits Number of key bits, from 1 to 1024.
      */
    public void setEffectiveKeyBits(int keyBits) {
        // Unlike setParameters, an out-of-range value is not an error. For example 0 or 2000 both
        // become 128 silently.
        if(keyBits < 1 || keyBits > 1024) {
            effectiveKeyBits = 128;
        } else {
            effectiveKeyBits = keyBits;
        }
    }

    private void expandKey(JSAFE_SecretKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException
    {
        byte data[] = null;
        try
        {
            // Key material is taken only through SizedSecretKey. Other key types end in the
            // ClassCastException branch.
            data = ((SizedSecretKey)key).getSecretKeyData(decryptString(27872, 30728));
        }
        catch(ClassCastException _ex)
        {
            // Slot 4 message for a key of the wrong class. Slot 0 below covers a failure while
            // reading the key data.
            throw new JSAFE_InvalidKeyException(decryptString(27875, -10519));
        }
        catch(JSAFE_Exception _ex)
        {
            throw new JSAFE_InvalidKeyException(decryptString(27879, -13946));
        }
        // RC2 builds its schedule in 128 bytes. The supplied key bytes go first and the rest are
        // derived from them.
        byte xd[] = new byte[128];
        if(data != null)
            System.arraycopy(data, 0, xd, 0, data.length);
        // pos starts just past the supplied bytes, so a 16-byte key fills xd[16] through xd[127]
        // in the loop.
        int pos = data.length;
        do
        {
            if(pos >= 128)
                break;
            // Each new byte is the table entry for the sum of the previous byte and the byte one
            // key length back, taken mod 256 by the & 0xff that binds after the +. With a 5-byte
            // key, xd[5] = table[(xd[4] + xd[0]) & 0xff].
            xd[pos] = JA_PI_SUBST.table[xd[pos - 1] + xd[pos - data.length] & 0xff];
            pos++;
        } while(true);
        // Bytes needed to hold the effective bits, rounded up: 128 bits gives 16, 40 bits gives 5,
        // 63 bits gives 8.
        int eKeyLen = effectiveKeyBits + 7 >> 3;
        // Keeps only the bits of the partial top byte. The shift count is 7 - ((bits + 7) & 7), so
        // 128 bits gives 255 >>> 0 = 255, while 63 bits gives 70 & 7 = 6, a shift of 1 and a mask
        // of 127.
        int mask = 255 >>> 7 - (effectiveKeyBits + 7 & 7);
        // Only the lowest byte of the effective tail, at 128 - eKeyLen, is cut down to the
        // effective bits before substitution. Byte 112 for 128 bits, byte 120 for 63 bits.
        xd[128 - eKeyLen] = JA_PI_SUBST.table[xd[128 - eKeyLen] & mask];
        // Walks down to index 0 so each byte depends on the freshly rewritten byte after it and on
        // the byte eKeyLen further up. The & 0xff undoes the sign extension of the XOR of two
        // bytes before the table lookup.
        for(int i = 127 - eKeyLen; i >= 0; i--)
            xd[i] = JA_PI_SUBST.table[(xd[i + 1] ^ xd[i + eKeyLen]) & 0xff];

        if(masker != null)
            masker.unmask();
        for(int i = 0; i < 64; i++)
            expandedKey[i] = (xd[2 * i + 1] << 8 & 0xffff) + (xd[2 * i] & 0xff);

        if(masker == null)
            masker = JSAFE_Obfuscator.createMasker(expandedKey);
        masker.mask();
        for(int i = 0; i < data.length; i++)
            data[i] = 0;

        for(int i = 0; i < xd.length; i++)
            xd[i] = 0;

    }

    /**
      * Encrypts one block of data given the bytes from the
      * <code>in</code> array from offset <code>inOff</code>.
      * The encrypted data is copied into <code>out</code>
      * starting at <code>outOff</code>.
      * <BR>
      * @param in The input byte array.
      * @param inOff The offset into input.
      * @param out The output byte array.
      * @param outOff The offset into output.
      * @return The block size.
      */
    public int encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        // Only the low 16 bits of each word are meaningful.
        int w0 = (in[inOff++] & 0xff) + ((in[inOff++] & 0xff) << 8);
        // Bytes are read little-endian in pairs, so in[inOff] is the low byte of w0 and the eighth
        // byte is the high byte of w3.
        int w1 = (in[inOff++] & 0xff) + ((in[inOff++] & 0xff) << 8);
        int w2 = (in[inOff++] & 0xff) + ((in[inOff++] & 0xff) << 8);
        int w3 = (in[inOff++] & 0xff) + ((in[inOff] & 0xff) << 8);
        int t;
        // One mixing step per line. Each adds a key word and a bitwise select of two other words,
        // chosen by the third, then rotates left within 16 bits by 1, 2, 3 or 5. The >>> reads
        // only the low 16 bits of t. Junk above bit 15 never reaches the low bits, because
        // addition carries only upward.
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[0] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[1] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[2] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[3] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[4] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[5] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[6] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[7] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[8] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[9] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[10] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[11] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[12] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[13] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[14] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[15] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[16] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[17] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[18] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[19] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        // Mashing step after the first 20 mixing steps: each word adds the key word picked by the
        // low 6 bits (0..63) of the word updated just before it.
        w0 += expandedKey[w3 & 0x3f];
        w1 += expandedKey[w0 & 0x3f];
        w2 += expandedKey[w1 & 0x3f];
        w3 += expandedKey[w2 & 0x3f];
        // Mixing resumes at key word 20. Key words are used strictly in order, 0 to 63, across 16
        // groups of four steps.
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[20] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[21] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[22] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[23] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[24] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[25] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[26] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[27] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[28] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[29] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[30] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[31] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[32] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[33] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[34] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[35] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[36] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[37] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[38] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[39] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[40] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[41] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[42] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[43] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        // Second mashing step, after 44 key words have been used. It is the same index rule as the
        // first.
        w0 += expandedKey[w3 & 0x3f];
        w1 += expandedKey[w0 & 0x3f];
        w2 += expandedKey[w1 & 0x3f];
        w3 += expandedKey[w2 & 0x3f];
        // Final 20 mixing steps use key words 44 to 63.
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[44] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[45] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[46] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[47] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[48] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[49] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[50] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[51] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[52] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[53] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[54] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[55] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[56] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[57] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[58] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[59] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        t = (w3 & w2) + (~w3 & w1) + (expandedKey[60] + w0); w0 = t << 1 | (t & 0xffff) >>> 15;
        t = (w0 & w3) + (~w0 & w2) + (expandedKey[61] + w1); w1 = t << 2 | (t & 0xffff) >>> 14;
        t = (w1 & w0) + (~w1 & w3) + (expandedKey[62] + w2); w2 = t << 3 | (t & 0xffff) >>> 13;
        t = (w2 & w1) + (~w2 & w0) + (expandedKey[63] + w3); w3 = t << 5 | (t & 0xffff) >>> 11;
        // Writes the low 16 bits of each word back little-endian, the same byte order used for
        // reading. Upper junk bits are dropped by the masks.
        out[outOff++] = (byte)(w0 & 0xff);
        out[outOff++] = (byte)((w0 & 0xff00) >>> 8);
        out[outOff++] = (byte)(w1 & 0xff);
        out[outOff++] = (byte)((w1 & 0xff00) >>> 8);
        out[outOff++] = (byte)(w2 & 0xff);
        out[outOff++] = (byte)((w2 & 0xff00) >>> 8);
        out[outOff++] = (byte)(w3 & 0xff);
        out[outOff] = (byte)((w3 & 0xff00) >>> 8);
        return kRC2BlockSize;
    }

    /**
      * Decrypts one block of data given the bytes from the
      * <code>in</code> array from offset <code>inOff</code>.
      * The decrypted data is copied into <code>out</code>
      * starting at <code>outOff</code>.
      * <BR>
      * @param in The input byte array.
      * @param inOff The offset into input.
      * @param out The output byte array.
      * @param outOff The offset into output.
      * @return The block size.
      */
    public int decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        // Only the low 16 bits of each word are meaningful.
        int w0 = (in[inOff++] & 0xff) + ((in[inOff++] & 0xff) << 8);
        // Same little-endian layout as encryptBlock, so a block encrypted there decrypts here with
        // the same expandedKey.
        int w1 = (in[inOff++] & 0xff) + ((in[inOff++] & 0xff) << 8);
        int w2 = (in[inOff++] & 0xff) + ((in[inOff++] & 0xff) << 8);
        int w3 = (in[inOff++] & 0xff) + ((in[inOff] & 0xff) << 8);
        // Each line undoes one mixing step: rotate right within 16 bits by the same amount, then
        // subtract the key word and the select term. Key words run from 63 down to 0 and words
        // from w3 down to w0, the reverse of encryptBlock.
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[63] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[62] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[61] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[60] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[59] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[58] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[57] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[56] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[55] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[54] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[53] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[52] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[51] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[50] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[49] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[48] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[47] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[46] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[45] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[44] + (w3 & w2) + (~w3 & w1));
        // Undoes the second mashing step in reverse word order. Each index comes from a word that
        // has not yet been restored in this step, matching the value encryptBlock used.
        w3 -= expandedKey[w2 & 0x3f];
        w2 -= expandedKey[w1 & 0x3f];
        w1 -= expandedKey[w0 & 0x3f];
        w0 -= expandedKey[w3 & 0x3f];
        // Mixing inversions continue from key word 43, down to the first mashing boundary at key
        // word 20.
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[43] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[42] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[41] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[40] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[39] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[38] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[37] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[36] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[35] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[34] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[33] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[32] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[31] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[30] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[29] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[28] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[27] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[26] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[25] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[24] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[23] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[22] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[21] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[20] + (w3 & w2) + (~w3 & w1));
        // Undoes the first mashing step the same way.
        w3 -= expandedKey[w2 & 0x3f];
        w2 -= expandedKey[w1 & 0x3f];
        w1 -= expandedKey[w0 & 0x3f];
        w0 -= expandedKey[w3 & 0x3f];
        // Last 20 inversions use key words 19 down to 0 and recover the plaintext words.
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[19] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[18] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[17] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[16] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[15] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[14] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[13] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[12] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[11] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[10] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[9] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[8] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[7] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[6] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[5] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[4] + (w3 & w2) + (~w3 & w1));
        w3 = ((w3 & 0xffff) >>> 5 | w3 << 11) - (expandedKey[3] + (w2 & w1) + (~w2 & w0));
        w2 = ((w2 & 0xffff) >>> 3 | w2 << 13) - (expandedKey[2] + (w1 & w0) + (~w1 & w3));
        w1 = ((w1 & 0xffff) >>> 2 | w1 << 14) - (expandedKey[1] + (w0 & w3) + (~w0 & w2));
        w0 = ((w0 & 0xffff) >>> 1 | w0 << 15) - (expandedKey[0] + (w3 & w2) + (~w3 & w1));
        // Only the low 16 bits of each word are emitted, so upper bits left by the subtractions
        // are discarded.
        out[outOff++] = (byte)(w0 & 0xff);
        out[outOff++] = (byte)((w0 & 0xff00) >>> 8);
        out[outOff++] = (byte)(w1 & 0xff);
        out[outOff++] = (byte)((w1 & 0xff00) >>> 8);
        out[outOff++] = (byte)(w2 & 0xff);
        out[outOff++] = (byte)((w2 & 0xff00) >>> 8);
        out[outOff++] = (byte)(w3 & 0xff);
        out[outOff] = (byte)((w3 & 0xff00) >>> 8);
        return kRC2BlockSize;
    }

    /**
      * Masks the expanded key, if it has a masker.
      */
    public void refreshEngine()
    {
        // The block methods read expandedKey directly and do no masking of their own; this method
        // and releaseEngine are the public calls that mask and unmask it.
        if(masker != null)
            masker.mask();
    }

    /**
      * Unmasks the expanded key, if it has a masker.
      */
    public void releaseEngine()
    {
        // Does nothing before a key has been set, since there is no masker yet.
        if(masker != null)
            masker.unmask();
    }

    /**
      * Clears the expanded key and drops its masker.
      * @see JSAFE_Object#clearSensitiveData
      */
    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        // clearArray gets the current masker along with the array. Nulling the masker afterwards
        // makes the next expandKey create a new one.
        JSAFE_Obfuscator.clearArray(expandedKey, masker);
        masker = null;
    }

    protected void finalize()
    {
        try {
            // The finally block makes sure the superclass finalizer runs even if clearing throws.
            clearSensitiveData();
        } finally {
            super.finalize();
        }
    }

  /**
    * Wrapping keys with an RC2 cipher is not supported.
    * @return Does not return - an exception is thrown.
    * @exception JSAFE_InvalidUseException This operation is not supported.
    */
  public byte[] wrapKey(JSAFE_Key key, boolean useErrorBlock,
                        JA_FeedbackMode feedbackMode,
                        FeedbackParameters iv)
      throws JSAFE_InvalidUseException {
    // Id 27877 maps to decoded table slot 2.
    throw new JSAFE_InvalidUseException(decryptString(27877, -6917));
  }


    /**
     * Returns its argument unchanged.
     */
    private static Exception unwrapException(Exception _ex) { return _ex; }

    static
    {
        // Nine slots, matching decodedStrings. The ids used in this class map to slots 0 through
        // 8.
        String strs[] = new String[9];
        int count = 0;
        String packed = "";
        // Each packed source is read as a sequence of chunks. The first chunk length is given here
        // and each later one comes from the char that follows the previous chunk.
        int packedLength = packed.length();
        int chunkLength = 16;
        // pos starts at -1 so the increment at the top of each pass lands on 0 for the first
        // chunk. On later passes it steps over the length char.
        int pos = -1;
        // Each packed string holds chunks; the char after a chunk gives the next chunk length.
        while (packedLength > 0) {
            pos++;
            strs[count++] = unpackChunk(packed.substring(pos, pos + chunkLength), 81);
            // Stops once the next position reaches the end, so a source ending right after a chunk
            // needs no trailing length char.
            if ((pos += chunkLength) >= packedLength)
                break;
            chunkLength = packed.charAt(pos);
        }
        packed = "";
        // The second source is parsed the same way with its own first chunk length and seed. count
        // carries on, so its chunks fill the slots after the first source's.
        packedLength = packed.length();
        chunkLength = 5;
        pos = -1;
        while (packedLength > 0) {
            pos++;
            strs[count++] = unpackChunk(packed.substring(pos, pos + chunkLength), 117);
            if ((pos += chunkLength) >= packedLength)
                break;
            chunkLength = packed.charAt(pos);
        }
        // encodedStrings keeps the unpacked but still encoded text. decryptString decodes a slot
        // on first use into decodedStrings.
        encodedStrings = strs;
        decodedStrings = new String[9];
    }

    private static String unpackChunk(String chunk, int seed) {
        // The do-while runs its body before testing the length, so chunk must have at least one
        // char.
        char[] chars = chunk.toCharArray();
        int k = 0;
        do {
            int mix;
            // The XOR value is the seed XORed with one of seven constants picked by position mod
            // 7, so the pattern repeats every seven chars.
            switch (k % 7) {
                case 0: mix = 78; break;
                case 1: mix = 75; break;
                case 2: mix = 39; break;
                case 3: mix = 126; break;
                case 4: mix = 84; break;
                case 5: mix = 23; break;
                default: mix = 40; break;
            }
            chars[k] = (char)(chars[k] ^ (seed ^ mix));
            k++;
        } while (k < chars.length);
        // Interned so identical unpacked chunks share one String instance.
        return new String(chars).intern();
    }

    private static String decryptString(int id, int key) {
        // The id is XORed with 0x6CE7 to get the slot, so id 27879 (0x6CE7) is slot 0 and id 27887
        // is slot 8.
        int index = (id ^ 0x6CE7) & 0xFFFF;
        // An empty slot gives an empty string rather than an exception.
        if (encodedStrings[index] == null)
            return "";
        // Each slot is decoded once, and later calls return the cached String.
        if (decodedStrings[index] == null) {
            char[] data = encodedStrings[index].toCharArray();
            // The low byte of the first char selects an entry in a fixed 256-entry substitution.
            // Its value offsets both running keys below.
            int decodeKey = data[0] & 0xff;
            switch(decodeKey) {
                case 0: decodeKey = 17; break;
                case 1: decodeKey = 24; break;
                case 2: decodeKey = 14; break;
                case 3: decodeKey = 134; break;
                case 4: decodeKey = 103; break;
                case 5: decodeKey = 42; break;
                case 6: decodeKey = 121; break;
                case 7: decodeKey = 98; break;
                case 8: decodeKey = 204; break;
                case 9: decodeKey = 200; break;
                case 10: decodeKey = 197; break;
                case 11: decodeKey = 71; break;
                case 12: decodeKey = 255; break;
                case 13: decodeKey = 208; break;
                case 14: decodeKey = 87; break;
                case 15: decodeKey = 128; break;
                case 16: decodeKey = 30; break;
                case 17: decodeKey = 172; break;
                case 18: decodeKey = 52; break;
                case 19: decodeKey = 44; break;
                case 20: decodeKey = 253; break;
                case 21: decodeKey = 131; break;
                case 22: decodeKey = 117; break;
                case 23: decodeKey = 163; break;
                case 24: decodeKey = 29; break;
                case 25: decodeKey = 139; break;
                case 26: decodeKey = 145; break;
                case 27: decodeKey = 84; break;
                case 28: decodeKey = 123; break;
                case 29: decodeKey = 201; break;
                case 30: decodeKey = 20; break;
                case 31: decodeKey = 221; break;
                case 32: decodeKey = 137; break;
                case 33: decodeKey = 48; break;
                case 34: decodeKey = 157; break;
                case 35: decodeKey = 88; break;
                case 36: decodeKey = 159; break;
                case 37: decodeKey = 85; break;
                case 38: decodeKey = 160; break;
                case 39: decodeKey = 51; break;
                case 40: decodeKey = 175; break;
                case 41: decodeKey = 133; break;
                case 42: decodeKey = 140; break;
                case 43: decodeKey = 207; break;
                case 44: decodeKey = 187; break;
                case 45: decodeKey = 192; break;
                case 46: decodeKey = 237; break;
                case 47: decodeKey = 243; break;
                case 48: decodeKey = 141; break;
                case 49: decodeKey = 149; break;
                case 50: decodeKey = 105; break;
                case 51: decodeKey = 185; break;
                case 52: decodeKey = 3; break;
                case 53: decodeKey = 67; break;
                case 54: decodeKey = 64; break;
                case 55: decodeKey = 142; break;
                case 56: decodeKey = 55; break;
                case 57: decodeKey = 124; break;
                case 58: decodeKey = 39; break;
                case 59: decodeKey = 28; break;
                case 60: decodeKey = 122; break;
                case 61: decodeKey = 93; break;
                case 62: decodeKey = 247; break;
                case 63: decodeKey = 245; break;
                case 64: decodeKey = 127; break;
                case 65: decodeKey = 231; break;
                case 66: decodeKey = 244; break;
                case 67: decodeKey = 216; break;
                case 68: decodeKey = 45; break;
                case 69: decodeKey = 174; break;
                case 70: decodeKey = 10; break;
                case 71: decodeKey = 33; break;
                case 72: decodeKey = 108; break;
                case 73: decodeKey = 179; break;
                case 74: decodeKey = 162; break;
                case 75: decodeKey = 156; break;
                case 76: decodeKey = 43; break;
                case 77: decodeKey = 4; break;
                case 78: decodeKey = 83; break;
                case 79: decodeKey = 194; break;
                case 80: decodeKey = 236; break;
                case 81: decodeKey = 225; break;
                case 82: decodeKey = 161; break;
                case 83: decodeKey = 138; break;
                case 84: decodeKey = 135; break;
                case 85: decodeKey = 47; break;
                case 86: decodeKey = 68; break;
                case 87: decodeKey = 60; break;
                case 88: decodeKey = 167; break;
                case 89: decodeKey = 99; break;
                case 90: decodeKey = 25; break;
                case 91: decodeKey = 150; break;
                case 92: decodeKey = 224; break;
                case 93: decodeKey = 119; break;
                case 94: decodeKey = 223; break;
                case 95: decodeKey = 73; break;
                case 96: decodeKey = 240; break;
                case 97: decodeKey = 196; break;
                case 98: decodeKey = 152; break;
                case 99: decodeKey = 234; break;
                case 100: decodeKey = 59; break;
                case 101: decodeKey = 232; break;
                case 102: decodeKey = 89; break;
                case 103: decodeKey = 202; break;
                case 104: decodeKey = 19; break;
                case 105: decodeKey = 101; break;
                case 106: decodeKey = 211; break;
                case 107: decodeKey = 183; break;
                case 108: decodeKey = 32; break;
                case 109: decodeKey = 37; break;
                case 110: decodeKey = 191; break;
                case 111: decodeKey = 81; break;
                case 112: decodeKey = 18; break;
                case 113: decodeKey = 80; break;
                case 114: decodeKey = 58; break;
                case 115: decodeKey = 86; break;
                case 116: decodeKey = 239; break;
                case 117: decodeKey = 9; break;
                case 118: decodeKey = 249; break;
                case 119: decodeKey = 76; break;
                case 120: decodeKey = 254; break;
                case 121: decodeKey = 171; break;
                case 122: decodeKey = 209; break;
                case 123: decodeKey = 165; break;
                case 124: decodeKey = 54; break;
                case 125: decodeKey = 41; break;
                case 126: decodeKey = 125; break;
                case 127: decodeKey = 205; break;
                case 128: decodeKey = 94; break;
                case 129: decodeKey = 252; break;
                case 130: decodeKey = 8; break;
                case 131: decodeKey = 136; break;
                case 132: decodeKey = 62; break;
                case 133: decodeKey = 40; break;
                case 134: decodeKey = 61; break;
                case 135: decodeKey = 92; break;
                case 136: decodeKey = 102; break;
                case 137: decodeKey = 36; break;
                case 138: decodeKey = 242; break;
                case 139: decodeKey = 2; break;
                case 140: decodeKey = 109; break;
                case 141: decodeKey = 184; break;
                case 142: decodeKey = 27; break;
                case 143: decodeKey = 238; break;
                case 144: decodeKey = 164; break;
                case 145: decodeKey = 195; break;
                case 146: decodeKey = 104; break;
                case 147: decodeKey = 173; break;
                case 148: decodeKey = 38; break;
                case 149: decodeKey = 143; break;
                case 150: decodeKey = 215; break;
                case 151: decodeKey = 100; break;
                case 152: decodeKey = 151; break;
                case 153: decodeKey = 115; break;
                case 154: decodeKey = 189; break;
                case 155: decodeKey = 146; break;
                case 156: decodeKey = 107; break;
                case 157: decodeKey = 120; break;
                case 158: decodeKey = 241; break;
                case 159: decodeKey = 235; break;
                case 160: decodeKey = 53; break;
                case 161: decodeKey = 220; break;
                case 162: decodeKey = 5; break;
                case 163: decodeKey = 230; break;
                case 164: decodeKey = 193; break;
                case 165: decodeKey = 116; break;
                case 166: decodeKey = 46; break;
                case 167: decodeKey = 186; break;
                case 168: decodeKey = 0; break;
                case 169: decodeKey = 177; break;
                case 170: decodeKey = 176; break;
                case 171: decodeKey = 26; break;
                case 172: decodeKey = 251; break;
                case 173: decodeKey = 96; break;
                case 174: decodeKey = 168; break;
                case 175: decodeKey = 210; break;
                case 176: decodeKey = 21; break;
                case 177: decodeKey = 82; break;
                case 178: decodeKey = 182; break;
                case 179: decodeKey = 132; break;
                case 180: decodeKey = 72; break;
                case 181: decodeKey = 22; break;
                case 182: decodeKey = 57; break;
                case 183: decodeKey = 65; break;
                case 184: decodeKey = 106; break;
                case 185: decodeKey = 226; break;
                case 186: decodeKey = 129; break;
                case 187: decodeKey = 118; break;
                case 188: decodeKey = 110; break;
                case 189: decodeKey = 169; break;
                case 190: decodeKey = 166; break;
                case 191: decodeKey = 90; break;
                case 192: decodeKey = 35; break;
                case 193: decodeKey = 188; break;
                case 194: decodeKey = 144; break;
                case 195: decodeKey = 16; break;
                case 196: decodeKey = 114; break;
                case 197: decodeKey = 130; break;
                case 198: decodeKey = 126; break;
                case 199: decodeKey = 154; break;
                case 200: decodeKey = 112; break;
                case 201: decodeKey = 170; break;
                case 202: decodeKey = 222; break;
                case 203: decodeKey = 70; break;
                case 204: decodeKey = 78; break;
                case 205: decodeKey = 75; break;
                case 206: decodeKey = 153; break;
                case 207: decodeKey = 1; break;
                case 208: decodeKey = 31; break;
                case 209: decodeKey = 6; break;
                case 210: decodeKey = 198; break;
                case 211: decodeKey = 91; break;
                case 212: decodeKey = 63; break;
                case 213: decodeKey = 158; break;
                case 214: decodeKey = 155; break;
                case 215: decodeKey = 227; break;
                case 216: decodeKey = 50; break;
                case 217: decodeKey = 148; break;
                case 218: decodeKey = 233; break;
                case 219: decodeKey = 7; break;
                case 220: decodeKey = 69; break;
                case 221: decodeKey = 248; break;
                case 222: decodeKey = 217; break;
                case 223: decodeKey = 77; break;
                case 224: decodeKey = 190; break;
                case 225: decodeKey = 11; break;
                case 226: decodeKey = 113; break;
                case 227: decodeKey = 178; break;
                case 228: decodeKey = 13; break;
                case 229: decodeKey = 203; break;
                case 230: decodeKey = 228; break;
                case 231: decodeKey = 219; break;
                case 232: decodeKey = 49; break;
                case 233: decodeKey = 214; break;
                case 234: decodeKey = 15; break;
                case 235: decodeKey = 212; break;
                case 236: decodeKey = 74; break;
                case 237: decodeKey = 180; break;
                case 238: decodeKey = 66; break;
                case 239: decodeKey = 23; break;
                case 240: decodeKey = 181; break;
                case 241: decodeKey = 34; break;
                case 242: decodeKey = 229; break;
                case 243: decodeKey = 95; break;
                case 244: decodeKey = 199; break;
                case 245: decodeKey = 250; break;
                case 246: decodeKey = 12; break;
                case 247: decodeKey = 246; break;
                case 248: decodeKey = 147; break;
                case 249: decodeKey = 111; break;
                case 250: decodeKey = 213; break;
                case 251: decodeKey = 218; break;
                case 252: decodeKey = 79; break;
                case 253: decodeKey = 56; break;
                case 254: decodeKey = 206; break;
                default: decodeKey = 97; break;
            }
            // k1 starts from the low byte of key and k2 from the next byte, each minus decodeKey
            // and wrapped into 0..255. For key 25734 (0x6486) the bytes are 134 and 100. For
            // -22176 the & 0xffff gives 0xA960, so the bytes are 96 and 169.
            int k1 = (key & 0xff) - decodeKey;
            if (k1<0) k1+=256;
            int k2 = ((key & 0xffff) >>> 8) - decodeKey;
            if (k2<0) k2+=256;
            // Decoding starts at j = 0, so the first char is also decoded. Even positions use k1
            // and odd positions use k2.
            for(int j=0; j < data.length; j++) {
                if (j%2 == 0) {
                    data[j] = (char)(data[j] ^ k1);
                    // After each char, its key is rotated right by 3 within 8 bits and XORed with
                    // the decoded char. So each char's key depends on every earlier char in the
                    // same parity.
                    k1 = (k1 >>>3 | k1 <<5) ^ data[j];
                    k1 = k1 & 0xff;
                } else {
                    data[j] = (char)(data[j] ^ k2);
                    k2 = (k2 >>>3 | k2 <<5) ^ data[j];
                    k2 = k2 & 0xff;
                }
            }
            // Interned and cached, so repeated calls with the same id return the same instance.
            decodedStrings[index] = new String(data).intern();
        }
        return decodedStrings[index];
    }

    /**
     * Cache of decoded strings, filled on demand by decryptString with one slot per encoded entry.
     */
    static private final String decodedStrings[];

    /**
     * Set once in the static initializer. Slots hold unpacked text still waiting for
     * decryptString.
     */
    static private final String encodedStrings[];

}
