/*
 * Holds DSA domain parameters p, q and g as unsigned big-endian byte arrays, filled in one of
 * three ways. They can be decoded from a DER encoding through DSAParameterEncoding, set as raw
 * components that setComponents strips of leading zeros and range-checks, or generated with
 * JA_PQGGen after generateInit or generateFIPSInit has recorded the bit sizes and random source.
 * The getters return copies or fresh encodings, and empty results until all three values are
 * present. clearSensitiveData zeroes the values and returns the object to the reset state, so
 * generate works only after a successful init. Custom serialization swaps a suitable random
 * generator for its saved seed state while writing and rebuilds it on reading.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

public class JA_DSAParameters extends JSAFE_Parameters implements CipherScheme, Cloneable, Serializable {
   /**
    * Significant bit lengths of p and q: byte count times 8 minus the leading zero bits of the
    * first byte (setComponents), or the requested sizes (initGenerator, which always sets qBits to
    * 160); both are zeroed by clearSensitiveData.
    */
   protected int pBits;
   protected int qBits;
   /**
    * p, q and g are unsigned big-endian magnitudes; after setComponents none starts with a zero
    * byte, and every getter treats the parameters as absent unless all three are non-null.
    */
   protected byte[] p;
   protected byte[] q;
   protected byte[] g;
   /**
    * Buffers filled by the seeded generation path in generate and read back by exportState; being
    * transient, they are not serialized, so a deserialized object returns an empty array from
    * exportState until it generates again.
    */
   protected transient byte[] primeBuffer;
   protected transient byte[] seedBytes;
   transient int[] counter;
   /**
    * Source passed to the generators; initGenerator replaces it only when a non-null source is
    * given, so a later init may reuse the one from an earlier call.
    */
   protected SecureRandom random;
   /**
    * Filled by detachRandom just before default serialization writes the fields, then zeroed and
    * cleared again by attachRandom after writing or by restoreRandom after reading.
    */
   protected byte[] savedRandomSeed;
   protected String savedRandomAlgorithm;
   /**
    * Arithmetic class handed to JA_PQGGen; set explicitly by setImplementationClass or lazily from
    * ArithmeticDefaults when generate runs.
    */
   protected Class implementationClass;
   /**
    * Becomes STATE_INITIALIZED only at the end of a successful initGenerator; clearSensitiveData
    * puts it back to STATE_RESET, and generate and generateReInit both refuse to run in the reset
    * state.
    */
   protected int state = STATE_RESET;
   protected static final int STATE_RESET = 1;
   protected static final int STATE_INITIALIZED = 2;
   /**
    * Set by generateFIPSInit to force the seeded generation path; neither generateInit nor
    * clearSensitiveData resets it.
    */
   protected boolean fipsMode;
   /**
    * Both tables have 29 slots indexed by decodeString: the encoded table is built once at class
    * load, and the decoded table is a lazily filled cache.
    */
   private static final String[] encodedStrings = loadEncodedStrings();
   private static final String[] decodedStrings = new String[29];

   /**
    * The name comes from the decoded string table, like every other literal in this class.
    */
   public String getAlgorithm() {
      return decodeString(12800, 31237);
   }

   /**
    * Returns a fixed list of three names whether or not parameters are present; the last two are
    * the names that setParameterData(String, byte[][]) routes to DER decoding.
    */
   public String[] getSupportedSetFormats() {
      return new String[]{decodeString(12829, -10352), decodeString(12804, -5762), decodeString(12815, -26950)};
   }

   /**
    * Names are offered only once p, q and g are all set, the same condition under which
    * getParameterData(String) returns data rather than an empty array.
    */
   public String[] getSupportedGetFormats() {
      return this.p != null && this.q != null && this.g != null
         ? new String[]{decodeString(12817, 9210), decodeString(12804, -5762), decodeString(12815, -26950)}
         : new String[0];
   }

   /**
    * Decoding is delegated entirely; setParameterData treats p, q or g still being null after this
    * call as a failed decode, so the decoder must fill them on this object.
    */
   public void setDerEncoding(byte[] encoding, int offset) throws JSAFE_UnimplementedException {
      DSAParameterEncoding.decode(this, encoding, offset);
   }

   /**
    * Requires all three values, and each missing one raises the same exception; a null format is
    * encoded as null, and a non-null name may be rewritten before encoding as follows.
    */
   public byte[] getDERAlgorithmID(String format) throws JSAFE_UnimplementedException {
      String[] guard = JSAFE_Object.getFlowFlags();
      if (this.p == null) {
         throw new JSAFE_UnimplementedException(decodeString(12801, -25230));
      } else if (this.q == null) {
         throw new JSAFE_UnimplementedException(decodeString(12801, -25230));
      } else if (this.g == null) {
         throw new JSAFE_UnimplementedException(decodeString(12801, -25230));
      } else {
         if (format == null) {
            return DSAParameterEncoding.encode(null, this.p, this.q, this.g);
         } else {
            resolveFormat: {
               // A format equal to one particular name is swapped for another fixed name before it
               // reaches the encoder.
               if (format.compareTo(decodeString(12810, 6649)) == 0) {
                  format = decodeString(12824, 29188);
                  if (guard == null) {
                     break resolveFormat;
                  }
               }

               // Any name other than a second particular one is passed to the encoder as given;
               // that second name is turned into null, so it encodes exactly like a null format.
               if (format.compareTo(decodeString(12818, -7298)) != 0) {
                  return DSAParameterEncoding.encode(format, this.p, this.q, this.g);
               }

               format = null;
            }

            return DSAParameterEncoding.encode(format, this.p, this.q, this.g);
         }
      }
   }

   /**
    * Lazy default: an explicitly chosen class is kept, and the default is fetched only when none
    * has been set.
    */
   protected void initImplementationClass() {
      if (this.implementationClass == null) {
         this.implementationClass = ArithmeticDefaults.getIntegerClass();
      }
   }

   /**
    * The class is accepted only if a throwaway instance can be created and cast to JCMPInteger;
    * instantiation failures map to JSAFE_InvalidArithmeticException, a failed cast propagates as
    * ClassCastException, and in either case the field keeps its previous value.
    */
   public void setImplementationClass(Class implClass) throws JSAFE_InvalidArithmeticException {
      try {
         // Instantiating verifies that the class is a usable JCMPInteger implementation
         JCMPInteger integer = (JCMPInteger)implClass.newInstance();
      } catch (InstantiationException e) {
         throw new JSAFE_InvalidArithmeticException(decodeString(12806, -15313));
      } catch (IllegalAccessException e) {
         throw new JSAFE_InvalidArithmeticException(decodeString(12811, -742));
      }

      this.implementationClass = implClass;
   }

   /**
    * Clears first, so values left from an earlier call cannot satisfy the null checks below; a
    * null format throws NullPointerException from equals.
    */
   public void setParameterData(String format, byte[][] data) throws JSAFE_InputException, JSAFE_UnimplementedException {
      this.clearSensitiveData();
      if (format.equals(decodeString(12804, -5762)) || format.equals(decodeString(12815, -26950))) {
         // A DER name requires exactly one element holding the whole encoding, which is decoded
         // from offset 0.
         if (data.length != 1) {
            throw new JSAFE_InputException(decodeString(12808, 7044));
         }

         this.setDerEncoding(data[0], 0);
         // After decoding, each of p, q and g that is still missing raises the same input
         // exception.
         if (this.p == null) {
            throw new JSAFE_InputException(decodeString(12827, -24459));
         }

         if (this.q == null) {
            throw new JSAFE_InputException(decodeString(12827, -24459));
         }

         if (this.g == null) {
            throw new JSAFE_InputException(decodeString(12827, -24459));
         }
      } else {
         // Any other name must equal the raw-components name, whose data is the three arrays p, q
         // and g in that order.
         if (format.compareTo(decodeString(12817, 9210)) != 0) {
            throw new JSAFE_UnimplementedException(decodeString(12831, 18696));
         }

         this.setParameterData(data);
      }
   }

   /**
    * Rejects null and any element count other than three; each component is taken whole, and -1
    * removes the upper limit on p, while a null inner array fails with NullPointerException when
    * its length is read.
    */
   public void setParameterData(byte[][] data) throws JSAFE_InputException {
      if (data == null) {
         throw new JSAFE_InputException(decodeString(12825, 14650));
      } else if (data.length != 3) {
         throw new JSAFE_InputException(decodeString(12825, 14650));
      } else {
         this.setComponents(-1, data[0], 0, data[0].length, data[1], 0, data[1].length, data[2], 0, data[2].length);
      }
   }

   /**
    * Copies each component from its slice and validates in a fixed order: p against maxPBits (-1
    * meaning no limit), then p within 512 to 4096 bits, then q at exactly 160 bits, then g shorter
    * than p or numerically smaller. Fields are assigned as checking proceeds, so when a later
    * check throws, the components already copied remain set on this object.
    */
   void setComponents(
      int maxPBits, byte[] pBytes, int pOffset, int pLength, byte[] qBytes, int qOffset, int qLength, byte[] gBytes, int gOffset, int gLength
   ) throws JSAFE_InputException {
      String[] guard = JSAFE_Object.getFlowFlags();
      // Starts from a cleared object so the previous parameters are zeroed before the new ones are
      // copied in.
      this.clearSensitiveData();

      // Skip leading zero bytes
      while (pBytes[pOffset] == 0) {
         // Each leading zero byte shortens the copy: a 130-byte slice starting 0x00 0x00 0xB1
         // becomes a 128-byte p starting at 0xB1.
         pLength--;
         pOffset++;
         if (guard != null) {
            break;
         }
      }

      this.p = new byte[pLength];
      System.arraycopy(pBytes, pOffset, this.p, 0, pLength);
      // Example: a 128-byte p whose first byte is 0x0F starts at 1024 bits; the loop below finds
      // four zero bits before bit 7 is set, giving pBits 1020.
      this.pBits = this.p.length * 8;

      // Drop the unused high bits of the first byte from the bit count
      int topByte;
      // Only bit 7 of the shifted value is tested, so bits pushed above the byte do not matter;
      // the loop stops at the first set bit.
      for (topByte = this.p[0] & 255; (topByte & 128) == 0; topByte <<= 1) {
         this.pBits--;
         if (guard != null) {
            break;
         }
      }

      // The caller's limit is checked before the fixed range, so a value over maxPBits reports
      // that error even if it would also fall outside 512 to 4096; 4096 bits passes and 4097
      // fails.
      if (maxPBits == -1 || this.pBits <= maxPBits) {
         if (this.pBits >= 512) {
            if (this.pBits <= 4096) {
               while (qBytes[qOffset] == 0) {
                  qLength--;
                  qOffset++;
                  if (guard != null) {
                     break;
                  }
               }

               this.q = new byte[qLength];
               System.arraycopy(qBytes, qOffset, this.q, 0, qLength);
               this.qBits = this.q.length * 8;

               for (topByte = this.q[0] & 255; (topByte & 128) == 0; topByte <<= 1) {
                  this.qBits--;
                  if (guard != null) {
                     break;
                  }
               }

               // Both comparisons together accept exactly 160 bits, for example 20 bytes with the
               // top bit of the first set, or a 21-byte slice whose leading zero byte was
               // stripped.
               if (this.qBits >= 160) {
                  if (this.qBits <= 160) {
                     while (gBytes[gOffset] == 0) {
                        gLength--;
                        gOffset++;
                        if (guard != null) {
                           break;
                        }
                     }

                     this.g = new byte[gLength];
                     System.arraycopy(gBytes, gOffset, this.g, 0, gLength);
                     // With leading zeros stripped from both, a longer g is necessarily larger
                     // than p, so it is rejected without a byte comparison; a shorter g is
                     // necessarily smaller and needs none.
                     if (this.g.length > this.p.length) {
                        throw new JSAFE_InputException(decodeString(12803, -30282));
                     }

                     // g must be smaller than p
                     if (this.g.length == this.p.length) {
                        // Equal lengths are compared as unsigned bytes from the most significant
                        // end: g {0x05, 0x10} against p {0x05, 0x20} breaks at index 1 and is
                        // accepted, while g equal to p runs the index to the end and is rejected
                        // below.
                        int index = 0;

                        while (index < this.g.length) {
                           if ((this.g[index] & 255) < (this.p[index] & 255)) {
                              break;
                           }

                           if ((this.g[index] & 255) > (this.p[index] & 255)) {
                              throw new JSAFE_InputException(decodeString(12828, 15825));
                           }

                           index++;
                           if (guard != null) {
                              break;
                           }
                        }

                        if (index >= this.g.length) {
                           throw new JSAFE_InputException(decodeString(12828, 15825));
                        }
                     }
                  } else {
                     throw new JSAFE_InputException(decodeString(12830, -20721));
                  }
               } else {
                  throw new JSAFE_InputException(decodeString(12830, -20721));
               }
            } else {
               throw new JSAFE_InputException(decodeString(12816, -18662));
            }
         } else {
            throw new JSAFE_InputException(decodeString(12816, -18662));
         }
      } else {
         throw new JSAFE_InputException(decodeString(12814, -12996));
      }
   }

   /**
    * Returns an empty array unless p, q and g are all set. The first DER name encodes with a null
    * format, the second encodes with another fixed format name, the raw-components name returns
    * copies, and any other name throws; a null format throws NullPointerException from compareTo.
    */
   public byte[][] getParameterData(String format) throws JSAFE_UnimplementedException {
      if (this.p == null) {
         return new byte[0][];
      } else if (this.q == null) {
         return new byte[0][];
      } else if (this.g == null) {
         return new byte[0][];
      } else if (format.compareTo(decodeString(12804, -5762)) != 0) {
         if (format.compareTo(decodeString(12815, -26950)) != 0) {
            if (format.compareTo(decodeString(12817, 9210)) != 0) {
               throw new JSAFE_UnimplementedException(decodeString(12819, 11971));
            } else {
               return this.getParameterData();
            }
         } else {
            byte[] encoded = DSAParameterEncoding.encode(decodeString(12802, -26680), this.p, this.q, this.g);
            return new byte[][]{encoded};
         }
      } else {
         byte[] encoded = DSAParameterEncoding.encode(null, this.p, this.q, this.g);
         return new byte[][]{encoded};
      }
   }

   /**
    * Returns fresh copies in the order p, q, g, so changes made by the caller never reach the
    * stored parameters.
    */
   public byte[][] getParameterData() {
      if (this.p != null && this.q != null && this.g != null) {
         byte[] pCopy = new byte[this.p.length];
         System.arraycopy(this.p, 0, pCopy, 0, this.p.length);
         byte[] qCopy = new byte[this.q.length];
         System.arraycopy(this.q, 0, qCopy, 0, this.q.length);
         byte[] gCopy = new byte[this.g.length];
         System.arraycopy(this.g, 0, gCopy, 0, this.g.length);
         return new byte[][]{pCopy, qCopy, gCopy};
      } else {
         return new byte[0][];
      }
   }

   /**
    * Works only after generate has allocated the prime and seed buffers; the counter value is
    * written into counterOut[0], so counterOut needs at least one element. Returns clones of p, q,
    * g, the prime buffer and the seed, in that order, and otherwise an empty array with counterOut
    * untouched.
    */
   public byte[][] exportState(int[] counterOut) {
      if (this.p != null
         && this.q != null
         && this.g != null
         && this.primeBuffer != null
         && this.seedBytes != null) {
         counterOut[0] = this.counter[0];
         return new byte[][]{
            (byte[])this.p.clone(),
            (byte[])this.q.clone(),
            (byte[])this.g.clone(),
            (byte[])this.primeBuffer.clone(),
            (byte[])this.seedBytes.clone()
         };
      } else {
         return new byte[0][];
      }
   }

   /**
    * Delegates with no sessions.
    */
   public void generateInit(int[] keySize, SecureRandom random) throws JSAFE_InvalidParameterException {
      this.generateInit(keySize, random, null);
   }

   /**
    * The sessions argument is not used; both plain entry points reach the same initGenerator.
    */
   public void generateInit(int[] keySize, SecureRandom random, JSAFE_Session[] sessions) throws JSAFE_InvalidParameterException {
      this.initGenerator(keySize, random);
   }

   /**
    * The flag is set before the shared init so that generate later takes the seeded path, whatever
    * the CryptoJ mode.
    */
   public void generateFIPSInit(int[] keySize, SecureRandom random) throws JSAFE_InvalidParameterException {
      this.fipsMode = true;
      this.initGenerator(keySize, random);
   }

   /**
    * Clearing first also resets the state and bit counts, so a rejected key size leaves the object
    * in the reset state; a non-null random is stored before validation and is kept even when the
    * size is rejected.
    */
   private void initGenerator(int[] keySize, SecureRandom random) throws JSAFE_InvalidParameterException {
      this.clearSensitiveData();
      if (random != null) {
         this.random = random;
      }

      // keySize must be a one-element array; 1024 passes, while 1000 fails (1000 % 64 = 40) and
      // 448 fails for being below 512. The CryptoJ mode only selects which message is thrown, and
      // no upper bound is applied here.
      if (keySize != null && keySize.length == 1) {
         int bits = keySize[0];
         if (CryptoJ.getMode() != 0) {
            if (bits < 512 || bits % 64 != 0) {
               throw new JSAFE_InvalidParameterException(decodeString(12813, -1385));
            }
         } else if (bits < 512 || bits % 64 != 0) {
            throw new JSAFE_InvalidParameterException(decodeString(12812, 32063));
         }

         this.pBits = bits;
         // A random source is needed, either passed now or kept from an earlier init; without one
         // the call fails after pBits is set but before the state becomes initialized.
         if (this.random == null) {
            throw new JSAFE_InvalidParameterException(decodeString(12809, 26556));
         } else {
            this.qBits = 160;
            if (random != null) {
               this.random = random;
            }

            // Marking the object initialized is the last step, so generate and generateReInit run
            // only after every check above has passed.
            this.state = STATE_INITIALIZED;
         }
      } else {
         throw new JSAFE_InvalidParameterException(decodeString(12826, -12573));
      }
   }

   /**
    * Drops the references to p, q and g but keeps the bit sizes, random source and state, so
    * generate can run again with the same settings.
    */
   public void generateReInit() throws JSAFE_InvalidUseException {
      if (this.state != STATE_INITIALIZED) {
         throw new JSAFE_InvalidUseException(decodeString(12820, -15361));
      } else {
         this.p = null;
         this.q = null;
         this.g = null;
      }
   }

   /**
    * Sizes are rounded up to whole bytes: pBits 1024 gives 128 bytes and qBits 160 gives 20. g and
    * the prime buffer match p's length, the seed buffer is 20 bytes and the counter is a single
    * int; all of them are passed to JA_PQGGen as output buffers.
    */
   public void generate() throws JSAFE_InvalidUseException {
      String[] guard = JSAFE_Object.getFlowFlags();
      if (this.state != STATE_INITIALIZED) {
         throw new JSAFE_InvalidUseException(decodeString(12805, 936));
      } else {
         // Picks the default arithmetic class only if setImplementationClass was never called.
         this.initImplementationClass();
         int pLength = (this.pBits + 7) / 8;
         this.p = new byte[pLength];
         int qLength = (this.qBits + 7) / 8;
         this.q = new byte[qLength];
         this.g = new byte[pLength];
         this.primeBuffer = new byte[pLength];
         this.counter = new int[1];
         this.seedBytes = new byte[20];
         // The unseeded generator is used only when not in FIPS mode and the CryptoJ mode is
         // non-zero; the seeded generator also fills the prime buffer, seed and counter that
         // exportState returns.
         if (!this.fipsMode && CryptoJ.getMode() != 0) {
            JA_PQGGen.generatePQG(this.p, this.pBits, this.q, this.qBits, this.g, this.random, this.implementationClass);
         } else {
            JA_PQGGen.generatePQGWithSeed(
               this.p, this.pBits, this.q, this.qBits, this.g, this.primeBuffer, this.seedBytes, this.counter, this.random, this.implementationClass
            );
            if (guard != null) {
               JA_PQGGen.generatePQG(this.p, this.pBits, this.q, this.qBits, this.g, this.random, this.implementationClass);
            }
         }
      }
   }

   /**
    * Detaching before defaultWriteObject means a matching generator is written as its saved
    * algorithm and seed state; reattaching afterwards gives this object its generator back and
    * wipes the saved seed copy.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      JSAFE_SecureRandom detached = this.detachRandom();
      out.defaultWriteObject();
      this.attachRandom(detached);
   }

   /**
    * Any failure of the default read is reported as a plain IOException without a cause; the
    * generator is then rebuilt from the saved seed state if one was written.
    */
   private void readObject(ObjectInputStream in) throws IOException {
      try {
         in.defaultReadObject();
      } catch (Exception e) {
         throw new IOException();
      }

      this.restoreRandom();
   }

   /**
    * Only a JSAFE_SecureRandom whose device equals one particular name is swapped out. For a null
    * source or any other generator, null is returned and no field changes, so default
    * serialization writes that generator object itself.
    */
   private JSAFE_SecureRandom detachRandom() {
      if (this.random == null) {
         return null;
      } else if (!(this.random instanceof JSAFE_SecureRandom)) {
         return null;
      } else {
         JSAFE_SecureRandom secureRandom = (JSAFE_SecureRandom)this.random;
         if (secureRandom.getDevice().compareTo(decodeString(12807, -16323)) != 0) {
            return null;
         } else {
            this.savedRandomAlgorithm = secureRandom.getAlgorithm();
            this.savedRandomSeed = secureRandom.getSeedState();
            // The random field is nulled so that defaultWriteObject does not write the generator
            // object alongside its saved state.
            JSAFE_SecureRandom detached = (JSAFE_SecureRandom)this.random;
            this.random = null;
            return detached;
         }
      }
   }

   /**
    * Returns early when nothing was saved, which is the case when detachRandom returned null, so
    * random is left as it was.
    */
   private void attachRandom(JSAFE_SecureRandom detached) {
      String[] guard = JSAFE_Object.getFlowFlags();
      if (this.savedRandomSeed == null) {
         return;
      }

      int index = 0;

      // Zeroes the saved seed bytes before the reference is dropped.
      while (index < this.savedRandomSeed.length) {
         this.savedRandomSeed[index] = 0;
         index++;
         if (guard != null) {
            break;
         }
      }

      this.savedRandomSeed = null;
      this.savedRandomAlgorithm = null;
      this.random = detached;
   }

   /**
    * Runs only if the stream carried a saved seed; the generator is rebuilt with fromSeedState,
    * and then the saved copy is zeroed and cleared.
    */
   private void restoreRandom() {
      String[] guard = JSAFE_Object.getFlowFlags();
      if (this.savedRandomSeed == null) {
         return;
      }

      this.random = JSAFE_SecureRandom.fromSeedState(this.savedRandomAlgorithm, this.savedRandomSeed);
      int index = 0;

      while (index < this.savedRandomSeed.length) {
         this.savedRandomSeed[index] = 0;
         index++;
         if (guard != null) {
            break;
         }
      }

      this.savedRandomSeed = null;
      this.savedRandomAlgorithm = null;
   }

   /**
    * Builds a new instance rather than calling super.clone. p, q and g are deep-copied and the bit
    * sizes, arithmetic class and state are copied, but the random source is shared, so the
    * original and the copy draw from the same generator object; copyStateFrom handles the
    * inherited state.
    */
   public Object clone() throws CloneNotSupportedException {
      JA_DSAParameters copy = new JA_DSAParameters();
      if (this.p != null) {
         copy.p = (byte[])this.p.clone();
      }

      if (this.q != null) {
         copy.q = (byte[])this.q.clone();
      }

      if (this.g != null) {
         copy.g = (byte[])this.g.clone();
      }

      copy.pBits = this.pBits;
      copy.qBits = this.qBits;
      copy.implementationClass = this.implementationClass;
      copy.state = this.state;
      copy.random = this.random;
      copy.copyStateFrom(this);
      return copy;
   }

   /**
    * Overwrites the contents of p, g and q before dropping the references, and resets the state,
    * so generate needs a fresh init afterwards.
    */
   public void clearSensitiveData() {
      super.clearSensitiveData();
      overwrite(this.p);
      overwrite(this.g);
      overwrite(this.q);
      this.qBits = this.pBits = 0;
      this.g = this.q = this.p = null;
      this.state = STATE_RESET;
   }

   /**
    * Clears the parameters when the object is finalized; super.finalize runs in the finally block
    * even if clearing throws.
    */
   protected void finalize() {
      try {
         this.clearSensitiveData();
      } finally {
         super.finalize();
      }
   }

   /**
    * Returns its argument unchanged.
    */
   private static Exception passThrough(Exception e) {
      return e;
   }

   /**
    * Fills consecutive slots of a 29-entry table from two packed segments. Within a segment, the
    * first chunk length is a fixed starting value, and each later chunk is preceded by one
    * character holding its length. Every character is XORed with a key that repeats every seven
    * positions, and each result is interned.
    */
   private static String[] loadEncodedStrings() {
      String[] strings = new String[29];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      char chunkLength = 31;
      // Starting at -1 lets the increment at the top of each pass land on index 0 for the first
      // chunk and step over the length character before each later chunk.
      int offset = -1;

      // Each chunk after the first is preceded by a character holding its length
      while (packedLength > 0) {
         // Trace with starting length 31: the first pass reads indexes 0 to 30 and leaves offset
         // at 31; the character there gives the next length L, and the next pass reads from 32 to
         // 31 + L.
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         int pos = 0;

         do {
            // The key for position pos is 78 XOR one of seven constants chosen by pos % 7, so
            // positions 0 and 7 share the key 78 ^ 52.
            chars[pos] = (char)(chars[pos] ^ (78 ^ (pos % 7 != 0 ? (pos % 7 != 1 ? (pos % 7 != 2 ? (pos % 7 != 3 ? (pos % 7 != 4 ? (pos % 7 != 5 ? 10 : 58) : 82) : 110) : 117) : 23) : 52)));
            pos++;
         } while (pos < chars.length);

         strings[count++] = new String(chars).intern();
         offset += chunkLength;
         // The segment ends once the offset passes its length; otherwise the character at the
         // offset supplies the next chunk length.
         if (offset >= packedLength) {
            break;
         }

         chunkLength = packed.charAt(offset);
      }

      packed = "";
      packedLength = packed.length();
      // The second segment uses the same chunk layout with its own starting length, and its
      // strings continue in the slots after the first segment's through the shared count.
      chunkLength = 35;
      offset = -1;

      while (packedLength > 0) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         int pos = 0;

         do {
            // Same seven-position cycle as above, but with base value 89.
            chars[pos] = (char)(chars[pos] ^ (89 ^ (pos % 7 != 0 ? (pos % 7 != 1 ? (pos % 7 != 2 ? (pos % 7 != 3 ? (pos % 7 != 4 ? (pos % 7 != 5 ? 10 : 58) : 82) : 110) : 117) : 23) : 52)));
            pos++;
         } while (pos < chars.length);

         strings[count++] = new String(chars).intern();
         offset += chunkLength;
         if (offset >= packedLength) {
            break;
         }

         chunkLength = packed.charAt(offset);
      }

      return strings;
   }

   /**
    * The slot is id XOR 12808 in 16 bits, so id 12800 maps to slot 8 and id 12817 to slot 25. A
    * slot with no encoded entry returns an empty string and nothing is cached for it.
    */
   private static String decodeString(int id, int seed) {
      int index = (id ^ 12808) & 65535;
      if (decodedStrings[index] == null) {
         if (encodedStrings[index] == null) return "";
         char[] chars = encodedStrings[index].toCharArray();
         int mask;
         // The low byte of the first character selects the mask; any value not listed, which can
         // only be 255, takes the default.
         switch (chars[0] & 255) {
            case 0:
               mask = 200;
               break;
            case 1:
               mask = 140;
               break;
            case 2:
               mask = 72;
               break;
            case 3:
               mask = 226;
               break;
            case 4:
               mask = 192;
               break;
            case 5:
               mask = 214;
               break;
            case 6:
               mask = 210;
               break;
            case 7:
               mask = 97;
               break;
            case 8:
               mask = 28;
               break;
            case 9:
               mask = 113;
               break;
            case 10:
               mask = 114;
               break;
            case 11:
               mask = 253;
               break;
            case 12:
               mask = 55;
               break;
            case 13:
               mask = 185;
               break;
            case 14:
               mask = 124;
               break;
            case 15:
               mask = 213;
               break;
            case 16:
               mask = 121;
               break;
            case 17:
               mask = 182;
               break;
            case 18:
               mask = 158;
               break;
            case 19:
               mask = 160;
               break;
            case 20:
               mask = 127;
               break;
            case 21:
               mask = 91;
               break;
            case 22:
               mask = 78;
               break;
            case 23:
               mask = 105;
               break;
            case 24:
               mask = 180;
               break;
            case 25:
               mask = 248;
               break;
            case 26:
               mask = 49;
               break;
            case 27:
               mask = 117;
               break;
            case 28:
               mask = 84;
               break;
            case 29:
               mask = 227;
               break;
            case 30:
               mask = 27;
               break;
            case 31:
               mask = 152;
               break;
            case 32:
               mask = 240;
               break;
            case 33:
               mask = 50;
               break;
            case 34:
               mask = 88;
               break;
            case 35:
               mask = 18;
               break;
            case 36:
               mask = 82;
               break;
            case 37:
               mask = 83;
               break;
            case 38:
               mask = 232;
               break;
            case 39:
               mask = 32;
               break;
            case 40:
               mask = 69;
               break;
            case 41:
               mask = 1;
               break;
            case 42:
               mask = 217;
               break;
            case 43:
               mask = 23;
               break;
            case 44:
               mask = 166;
               break;
            case 45:
               mask = 187;
               break;
            case 46:
               mask = 59;
               break;
            case 47:
               mask = 211;
               break;
            case 48:
               mask = 99;
               break;
            case 49:
               mask = 218;
               break;
            case 50:
               mask = 130;
               break;
            case 51:
               mask = 75;
               break;
            case 52:
               mask = 13;
               break;
            case 53:
               mask = 37;
               break;
            case 54:
               mask = 86;
               break;
            case 55:
               mask = 188;
               break;
            case 56:
               mask = 139;
               break;
            case 57:
               mask = 2;
               break;
            case 58:
               mask = 205;
               break;
            case 59:
               mask = 70;
               break;
            case 60:
               mask = 56;
               break;
            case 61:
               mask = 170;
               break;
            case 62:
               mask = 22;
               break;
            case 63:
               mask = 197;
               break;
            case 64:
               mask = 142;
               break;
            case 65:
               mask = 215;
               break;
            case 66:
               mask = 255;
               break;
            case 67:
               mask = 134;
               break;
            case 68:
               mask = 165;
               break;
            case 69:
               mask = 123;
               break;
            case 70:
               mask = 179;
               break;
            case 71:
               mask = 36;
               break;
            case 72:
               mask = 132;
               break;
            case 73:
               mask = 216;
               break;
            case 74:
               mask = 95;
               break;
            case 75:
               mask = 101;
               break;
            case 76:
               mask = 223;
               break;
            case 77:
               mask = 12;
               break;
            case 78:
               mask = 116;
               break;
            case 79:
               mask = 39;
               break;
            case 80:
               mask = 167;
               break;
            case 81:
               mask = 133;
               break;
            case 82:
               mask = 236;
               break;
            case 83:
               mask = 119;
               break;
            case 84:
               mask = 93;
               break;
            case 85:
               mask = 7;
               break;
            case 86:
               mask = 173;
               break;
            case 87:
               mask = 65;
               break;
            case 88:
               mask = 129;
               break;
            case 89:
               mask = 16;
               break;
            case 90:
               mask = 156;
               break;
            case 91:
               mask = 122;
               break;
            case 92:
               mask = 247;
               break;
            case 93:
               mask = 80;
               break;
            case 94:
               mask = 231;
               break;
            case 95:
               mask = 68;
               break;
            case 96:
               mask = 115;
               break;
            case 97:
               mask = 62;
               break;
            case 98:
               mask = 76;
               break;
            case 99:
               mask = 191;
               break;
            case 100:
               mask = 74;
               break;
            case 101:
               mask = 0;
               break;
            case 102:
               mask = 154;
               break;
            case 103:
               mask = 146;
               break;
            case 104:
               mask = 203;
               break;
            case 105:
               mask = 172;
               break;
            case 106:
               mask = 190;
               break;
            case 107:
               mask = 193;
               break;
            case 108:
               mask = 33;
               break;
            case 109:
               mask = 5;
               break;
            case 110:
               mask = 46;
               break;
            case 111:
               mask = 136;
               break;
            case 112:
               mask = 126;
               break;
            case 113:
               mask = 71;
               break;
            case 114:
               mask = 151;
               break;
            case 115:
               mask = 100;
               break;
            case 116:
               mask = 153;
               break;
            case 117:
               mask = 245;
               break;
            case 118:
               mask = 233;
               break;
            case 119:
               mask = 120;
               break;
            case 120:
               mask = 11;
               break;
            case 121:
               mask = 145;
               break;
            case 122:
               mask = 64;
               break;
            case 123:
               mask = 41;
               break;
            case 124:
               mask = 181;
               break;
            case 125:
               mask = 230;
               break;
            case 126:
               mask = 225;
               break;
            case 127:
               mask = 21;
               break;
            case 128:
               mask = 60;
               break;
            case 129:
               mask = 42;
               break;
            case 130:
               mask = 148;
               break;
            case 131:
               mask = 183;
               break;
            case 132:
               mask = 222;
               break;
            case 133:
               mask = 169;
               break;
            case 134:
               mask = 73;
               break;
            case 135:
               mask = 254;
               break;
            case 136:
               mask = 212;
               break;
            case 137:
               mask = 239;
               break;
            case 138:
               mask = 244;
               break;
            case 139:
               mask = 201;
               break;
            case 140:
               mask = 137;
               break;
            case 141:
               mask = 43;
               break;
            case 142:
               mask = 243;
               break;
            case 143:
               mask = 57;
               break;
            case 144:
               mask = 38;
               break;
            case 145:
               mask = 249;
               break;
            case 146:
               mask = 228;
               break;
            case 147:
               mask = 184;
               break;
            case 148:
               mask = 98;
               break;
            case 149:
               mask = 246;
               break;
            case 150:
               mask = 195;
               break;
            case 151:
               mask = 111;
               break;
            case 152:
               mask = 234;
               break;
            case 153:
               mask = 108;
               break;
            case 154:
               mask = 17;
               break;
            case 155:
               mask = 174;
               break;
            case 156:
               mask = 104;
               break;
            case 157:
               mask = 194;
               break;
            case 158:
               mask = 51;
               break;
            case 159:
               mask = 118;
               break;
            case 160:
               mask = 14;
               break;
            case 161:
               mask = 25;
               break;
            case 162:
               mask = 186;
               break;
            case 163:
               mask = 202;
               break;
            case 164:
               mask = 103;
               break;
            case 165:
               mask = 221;
               break;
            case 166:
               mask = 131;
               break;
            case 167:
               mask = 162;
               break;
            case 168:
               mask = 125;
               break;
            case 169:
               mask = 177;
               break;
            case 170:
               mask = 150;
               break;
            case 171:
               mask = 128;
               break;
            case 172:
               mask = 90;
               break;
            case 173:
               mask = 164;
               break;
            case 174:
               mask = 34;
               break;
            case 175:
               mask = 161;
               break;
            case 176:
               mask = 15;
               break;
            case 177:
               mask = 206;
               break;
            case 178:
               mask = 20;
               break;
            case 179:
               mask = 238;
               break;
            case 180:
               mask = 31;
               break;
            case 181:
               mask = 168;
               break;
            case 182:
               mask = 175;
               break;
            case 183:
               mask = 209;
               break;
            case 184:
               mask = 9;
               break;
            case 185:
               mask = 8;
               break;
            case 186:
               mask = 198;
               break;
            case 187:
               mask = 19;
               break;
            case 188:
               mask = 77;
               break;
            case 189:
               mask = 144;
               break;
            case 190:
               mask = 138;
               break;
            case 191:
               mask = 219;
               break;
            case 192:
               mask = 96;
               break;
            case 193:
               mask = 196;
               break;
            case 194:
               mask = 66;
               break;
            case 195:
               mask = 29;
               break;
            case 196:
               mask = 4;
               break;
            case 197:
               mask = 208;
               break;
            case 198:
               mask = 204;
               break;
            case 199:
               mask = 30;
               break;
            case 200:
               mask = 89;
               break;
            case 201:
               mask = 109;
               break;
            case 202:
               mask = 6;
               break;
            case 203:
               mask = 157;
               break;
            case 204:
               mask = 54;
               break;
            case 205:
               mask = 189;
               break;
            case 206:
               mask = 94;
               break;
            case 207:
               mask = 242;
               break;
            case 208:
               mask = 85;
               break;
            case 209:
               mask = 176;
               break;
            case 210:
               mask = 235;
               break;
            case 211:
               mask = 143;
               break;
            case 212:
               mask = 10;
               break;
            case 213:
               mask = 199;
               break;
            case 214:
               mask = 141;
               break;
            case 215:
               mask = 3;
               break;
            case 216:
               mask = 147;
               break;
            case 217:
               mask = 40;
               break;
            case 218:
               mask = 67;
               break;
            case 219:
               mask = 26;
               break;
            case 220:
               mask = 107;
               break;
            case 221:
               mask = 171;
               break;
            case 222:
               mask = 45;
               break;
            case 223:
               mask = 35;
               break;
            case 224:
               mask = 92;
               break;
            case 225:
               mask = 135;
               break;
            case 226:
               mask = 112;
               break;
            case 227:
               mask = 237;
               break;
            case 228:
               mask = 81;
               break;
            case 229:
               mask = 106;
               break;
            case 230:
               mask = 87;
               break;
            case 231:
               mask = 52;
               break;
            case 232:
               mask = 207;
               break;
            case 233:
               mask = 58;
               break;
            case 234:
               mask = 229;
               break;
            case 235:
               mask = 44;
               break;
            case 236:
               mask = 63;
               break;
            case 237:
               mask = 224;
               break;
            case 238:
               mask = 110;
               break;
            case 239:
               mask = 149;
               break;
            case 240:
               mask = 252;
               break;
            case 241:
               mask = 178;
               break;
            case 242:
               mask = 241;
               break;
            case 243:
               mask = 79;
               break;
            case 244:
               mask = 251;
               break;
            case 245:
               mask = 61;
               break;
            case 246:
               mask = 48;
               break;
            case 247:
               mask = 47;
               break;
            case 248:
               mask = 24;
               break;
            case 249:
               mask = 250;
               break;
            case 250:
               mask = 163;
               break;
            case 251:
               mask = 155;
               break;
            case 252:
               mask = 53;
               break;
            case 253:
               mask = 102;
               break;
            case 254:
               mask = 159;
               break;
            default:
               mask = 220;
         }

         // Both starting keys are a seed byte minus the mask, modulo 256: a low byte of 5 with
         // mask 200 gives 5 - 200 + 256 = 61. The masks with 255 and 65535 also make negative
         // seeds usable; seed -1 gives 255 for both bytes.
         int evenKey = (seed & 255) - mask;
         if (evenKey < 0) {
            evenKey += 256;
         }

         int oddKey = ((seed & 65535) >>> 8) - mask;
         if (oddKey < 0) {
            oddKey += 256;
         }

         // Even and odd positions use separate rolling keys fed by the decoded characters
         for (int pos = 0; pos < chars.length; pos++) {
            if (pos % 2 == 0) {
               chars[pos] = (char)(chars[pos] ^ evenKey);
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 255;
            } else {
               chars[pos] = (char)(chars[pos] ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 255;
            }
         }

         // Once cached, a slot is returned as is, so later calls with the same id ignore their
         // seed.
         decodedStrings[index] = new String(chars).intern();
      }

      return decodedStrings[index];
   }
}
