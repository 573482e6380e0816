/*
 * Runs an asymmetric cipher one block at a time by pairing an AsymmetricEngine with a
 * PaddingScheme and tracking progress in an integer state field. An init method picks the
 * operation, lets the engine set up the key, then sizes a one-block buffer from the block and
 * output sizes the engine reports. The process methods send whole blocks from the caller's input
 * straight to the engine and keep any leftover partial block in buffer, and the finish methods pad
 * or unpad that last block. Secret-key wrap and unwrap either hand off to the engine or run the
 * inherited update and final calls over the raw key bytes. Serialization turns a restorable random
 * generator into algorithm and state fields and rebuilds it on read.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

public final class JG_AsymmetricCipher
  extends JSAFE_AsymmetricCipher
  implements Cloneable, Serializable
{
  /**
   * Values for operation, set by the init methods and tested before every engine block call to
   * choose between encryptBlock and decryptBlock.
   */
  private static final int ENCRYPT_MODE = 1;
  private static final int DECRYPT_MODE = 2;
  /**
   * Life-cycle values held in state; the process, restart and finish methods each throw when the
   * state belongs to the other direction or to no initialized operation.
   */
  private static final int STATE_UNINITIALIZED = 1;
  private static final int STATE_ENCRYPT_INIT = 2;
  private static final int STATE_ENCRYPT_UPDATE = 3;
  private static final int STATE_ENCRYPT_DONE = 4;
  private static final int STATE_DECRYPT_INIT = 5;
  private static final int STATE_DECRYPT_UPDATE = 6;
  private static final int STATE_DECRYPT_DONE = 7;
  /**
   * Marker from padding.maxInputLength for no upper bound; processEncrypt and processDecrypt skip
   * their total-length check when maxInputSize holds it.
   */
  private static final int NO_MAX_INPUT = -1;
  /**
   * Message table built by the static initializer and read by decodeString through the index it
   * derives from an id.
   */
  private static final String[] ENCODED_STRINGS;
  /**
   * Cache of decoded messages, one slot per ENCODED_STRINGS entry at the same index.
   */
  private static final String[] DECODED_STRINGS;
  /**
   * Given to the engine on init, wrap, unwrap and parameter encoding; the OAEP accessors act only
   * when it is an OaepPaddingScheme.
   */
  private PaddingScheme padding;
  /**
   * Kept across init calls, because a null generator argument leaves the one already stored in
   * place; finishEncrypt hands it to padding.pad.
   */
  private SecureRandom random;
  private AsymmetricEngine engine;
  /**
   * Input bytes per engine block, read from the engine at init; buffer is allocated with exactly
   * this length.
   */
  private int blockSize;
  /**
   * Bytes one engine block writes; output offsets advance by this amount, not by the count the
   * engine returns.
   */
  private int outputSize;
  /**
   * Upper bound on total input for one operation, or NO_MAX_INPUT; the decrypt-only init methods
   * cap it at one block.
   */
  private int maxInputSize;
  /**
   * Holds a partial block between process calls; bufferedLength counts the valid bytes starting at
   * index 0.
   */
  private byte[] buffer;
  private int bufferedLength;
  private int operation;
  private int state;
  /**
   * Set only while serializing, between detachRandom and attachRandom, or after reading until
   * restoreRandom rebuilds the generator.
   */
  private String randomAlgorithm;
  private byte[] randomState;
  
  /**
   * The state begins uninitialized and blockSize, outputSize and buffer stay unset, so process and
   * finish calls throw until an init method has queried the engine.
   */
  public JG_AsymmetricCipher(AsymmetricEngine engine, PaddingScheme padding)
  {
    this.engine = engine;
    this.padding = padding;
    
    state = STATE_UNINITIALIZED;
  }
  
  /**
   * Used by clone, which fills in the fields it copies itself.
   */
  private JG_AsymmetricCipher() {}
  
  /**
   * Does nothing when the padding is not OAEP, so a label set on other paddings is dropped without
   * an error.
   */
  public void setOAEPParameters(byte[] label, int offset, int length)
  {
    if ((padding instanceof OaepPaddingScheme)) {
      ((OaepPaddingScheme)padding).setLabel(label, offset, length);
    }
  }
  
  /**
   * Returns null rather than throwing when the padding is not OAEP.
   */
  public byte[] getOAEPParameters()
  {
    if ((padding instanceof OaepPaddingScheme)) {
      return ((OaepPaddingScheme)padding).getLabel();
    }
    return null;
  }
  
  public String getEncryptionAlgorithm()
  {
    return engine.getAlgorithm();
  }
  
  protected void setParameters(byte[] parameters, int offset)
    throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
  {
    engine.setParameters(parameters, offset);
  }
  
  public byte[] getEncodedParameters()
    throws JSAFE_UnimplementedException
  {
    return engine.getEncodedParameters(padding);
  }
  
  public String getPaddingScheme()
  {
    return padding.getName();
  }
  
  /**
   * Like the other OAEP getters, answers null for non-OAEP padding instead of failing.
   */
  public String getOAEPDigestAlgorithm()
  {
    if ((padding instanceof OaepPaddingScheme)) {
      return ((OaepPaddingScheme)padding).getDigestAlgorithm();
    }
    return null;
  }
  
  public String getOAEPMaskGeneratingFunction()
  {
    if ((padding instanceof OaepPaddingScheme)) {
      return ((OaepPaddingScheme)padding).getMaskGeneratingFunction();
    }
    return null;
  }
  
  public String getOAEPMaskUnderlyingAlgorithm()
  {
    if ((padding instanceof OaepPaddingScheme)) {
      return ((OaepPaddingScheme)padding).getMaskAlgorithm();
    }
    return null;
  }
  
  public String getOAEPParameterSource()
  {
    if ((padding instanceof OaepPaddingScheme)) {
      return ((OaepPaddingScheme)padding).getParameterSource();
    }
    return null;
  }
  
  /**
   * Computed by the engine for the current padding, whereas the maxInputSize field comes from
   * padding.maxInputLength at init time.
   */
  protected int getMaxInputLength()
  {
    return engine.getMaxInputLength(padding);
  }
  
  /**
   * Meaningful only after an init method has copied the size from the engine; zero before that.
   */
  protected int getInputBlockSize()
  {
    return blockSize;
  }
  
  protected int getOutputBlockSize()
  {
    return outputSize;
  }
  
  public int[] getAlgorithmParameters()
  {
    return engine.getAlgorithmParameters();
  }
  
  /**
   * Counts the bytes still buffered together with the new input, then adds the padding overhead
   * for that total. Example: with 10 bytes buffered and 20 new, the padding is asked about 30
   * bytes and the result is 30 plus what it reports for a block of blockSize.
   */
  protected int computeOutputSize(int inputLength)
  {
    inputLength += bufferedLength;
    return inputLength + padding.paddedLength(inputLength, blockSize);
  }
  
  /**
   * Skipped when there is no engine; getBlinding then answers 0.
   */
  public void setBlinding(int blinding)
  {
    if (engine != null) {
      engine.setBlinding(blinding);
    }
  }
  
  public int getBlinding()
  {
    if (engine != null) {
      return engine.getBlinding();
    }
    return 0;
  }
  
  /**
   * status[0] starts at 3, so a rejection because of the state returns with status 3, while any
   * result reached after the state check leaves status 1. Any state except the two update states
   * is accepted, so restarting mid-stream needs restartEncrypt, not a new init.
   */
  protected String initEncrypt(JSAFE_PublicKey key, SecureRandom secureRandom, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    operation = ENCRYPT_MODE;
    switch (state)
    {
    case STATE_UNINITIALIZED: 
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_DONE: 
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_DONE: 
      if (secureRandom != null) {
        random = secureRandom;
      }
      // Fails before the engine is touched when the padding needs randomness and neither this call
      // nor an earlier one supplied a generator.
      if ((padding.requiresRandom()) && (random == null)) {
        return decodeString(-13590, 3630);
      }
      status[0] = 1;
      
      // The engine receives the generator argument as passed, which may be null even when a stored
      // generator satisfied the check above.
      String error = engine.init(key, padding, secureRandom, sessions);
      if (error != null) {
        return error;
      }
      // Sizes are read only after engine.init because they depend on the key just set; clearing
      // bufferedLength discards any partial block left from an earlier operation.
      engine.flushBlock();
      blockSize = engine.blockSize();
      outputSize = engine.outputSize();
      // A new buffer per init lets a key with a different block size take effect.
      buffer = new byte[blockSize];
      maxInputSize = padding.maxInputLength(blockSize);
      bufferedLength = 0;
      state = STATE_ENCRYPT_INIT;
      
      return null;
    }
    return decodeString(-13602, -27759);
  }
  
  /**
   * Runs the same steps as initEncrypt with a private key, setting operation to DECRYPT_MODE.
   */
  protected String initDecrypt(JSAFE_PrivateKey key, SecureRandom secureRandom, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    operation = DECRYPT_MODE;
    switch (state)
    {
    case STATE_UNINITIALIZED: 
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_DONE: 
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_DONE: 
      if (secureRandom != null) {
        random = secureRandom;
      }
      if ((padding.requiresRandom()) && (random == null)) {
        return decodeString(-13619, -191);
      }
      status[0] = 1;
      
      String error = engine.init(key, padding, secureRandom, sessions);
      if (error != null) {
        return error;
      }
      engine.flushBlock();
      blockSize = engine.blockSize();
      outputSize = engine.outputSize();
      buffer = new byte[blockSize];
      maxInputSize = padding.maxInputLength(blockSize);
      bufferedLength = 0;
      state = STATE_ENCRYPT_INIT;
      
      return null;
    }
    return decodeString(-13602, -27759);
  }
  
  /**
   * Drops buffered input and returns to the start of encryption without calling the engine again,
   * so the key, sizes and buffer allocation stay as the last init set them.
   */
  protected void restartEncrypt()
    throws JSAFE_InvalidUseException
  {
    switch (state)
    {
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_UPDATE: 
    case STATE_ENCRYPT_DONE: 
      bufferedLength = 0;
      state = STATE_ENCRYPT_INIT;
      
      return;
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_UPDATE: 
    case STATE_DECRYPT_DONE: 
      throw new JSAFE_InvalidUseException(decodeString(-13629, -19127));
    }
    throw new JSAFE_InvalidUseException(decodeString(-13615, 11216));
  }
  
  /**
   * Accepted only right after an init or restart, before any data has gone through processEncrypt,
   * since the wrap path reuses the encrypt buffer and state.
   */
  protected byte[] wrapSecretKey(JSAFE_SecretKey key, boolean withAlgorithmId)
    throws JSAFE_InvalidUseException
  {
    if (state != STATE_ENCRYPT_INIT) {
      throw new JSAFE_InvalidUseException(decodeString(-13626, -14927));
    }
    byte[] algorithmId = null;
    int algorithmIdLength = 0;
    if (withAlgorithmId) {
      try
      {
        // A missing DER algorithm identifier and an unimplemented one are both reported as misuse
        // rather than passed on.
        algorithmId = getDERAlgorithmID();
        if (algorithmId == null) {
          throw new JSAFE_InvalidUseException(decodeString(-13608, 20241));
        }
        algorithmIdLength = algorithmId.length;
      }
      catch (JSAFE_UnimplementedException e)
      {
        throw new JSAFE_InvalidUseException(decodeString(-13620, -20920));
      }
    }
    byte[] wrapped = null;
    byte[] result = null;
    int wrappedLength = 0;
    // When the engine can wrap natively it does the whole job and the cipher is marked done;
    // otherwise the key bytes are encrypted through the update and final calls like ordinary data.
    if (engine.supportsWrap(withAlgorithmId))
    {
      wrapped = engine.wrapKey(key, withAlgorithmId, padding);
      wrappedLength = wrapped.length;
      
      state = STATE_ENCRYPT_DONE;
    }
    else
    {
      byte[] keyData = null;
      try
      {
        keyData = key.getSecretKeyData(key.getKeyWrappingFormat(withAlgorithmId));
        
        // The scratch array is sized by getOutputBufferSize, which may exceed what is written; the
        // length actually written is tracked in wrappedLength for trimming below.
        wrapped = new byte[getOutputBufferSize(keyData.length)];
        int updateLength = encryptUpdate(keyData, 0, keyData.length, wrapped, 0);
        
        wrappedLength = updateLength + encryptFinal(wrapped, updateLength);
      }
      catch (JSAFE_InputException e)
      {
        // Each checked failure of the fallback is rethrown as JSAFE_InvalidUseException with the
        // same message, keeping the declared throws list to one type.
        throw new JSAFE_InvalidUseException(e.getMessage());
      }
      catch (JSAFE_UnimplementedException e)
      {
        throw new JSAFE_InvalidUseException(e.getMessage());
      }
      catch (JSAFE_PaddingException e)
      {
        throw new JSAFE_InvalidUseException(e.getMessage());
      }
      finally
      {
        // Runs on success and on every exception, so the raw key bytes are overwritten on all
        // exits.
        if (keyData != null) {
          overwrite(keyData);
        }
      }
    }
    if (withAlgorithmId)
    {
      // With an algorithm identifier, only the first wrappedLength bytes of wrapped are encoded
      // together with the identifier, so no trimming is needed on this path.
      result = JA_PKCS8.encodeEncryptedKey(algorithmId, 0, algorithmIdLength, wrapped, 0, wrappedLength);
    }
    else if (wrappedLength != wrapped.length)
    {
      result = new byte[wrappedLength];
      System.arraycopy(wrapped, 0, result, 0, wrappedLength);
    }
    else
    {
      result = wrapped;
    }
    return result;
  }
  
  protected int processEncrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException
  {
    // Copy loops stop early when the control flags are set.
    String[] controlFlags = JSAFE_Object.getFlowFlags();
    int produced = 0;
    switch (state)
    {
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_UPDATE: 
      // Empty or negative input produces nothing but still moves to the update state, so a later
      // restart or finish behaves as after real data.
      if (inputLength <= 0)
      {
        state = STATE_ENCRYPT_UPDATE;
        return 0;
      }
      // The limit covers everything fed since init, buffered bytes included. Example: maxInputSize
      // 50, 40 bytes buffered and 20 new gives total 60 and an InputException.
      int total = bufferedLength + inputLength;
      if (maxInputSize != NO_MAX_INPUT) {
        if (total > maxInputSize) {
          throw new JSAFE_InputException(decodeString(-13628, -4800));
        }
      }
      // A partial block is topped up first and sent from buffer, so later blocks can be read
      // straight from input. Example: blockSize 64, 40 buffered, 30 new: 24 bytes complete the
      // block, total drops from 70 to 6, and those 6 are buffered at the end.
      if (bufferedLength != 0) {
        if (total >= blockSize)
        {
          for (int i = bufferedLength; i < blockSize; i++)
          {
            buffer[i] = input[inputOffset];inputOffset++;
            if (controlFlags != null) {
              break;
            }
          }
          // engine.checkBlock must accept a block before it is encrypted; a rejected block ends
          // the call with an InputException.
          if (!engine.checkBlock(buffer, 0)) {
            throw new JSAFE_InputException(decodeString(-13603, 24649));
          }
          engine.startBlock();
          int blockOutput = 0;
          if (operation == ENCRYPT_MODE) {
            blockOutput = engine.encryptBlock(buffer, 0, output, outputOffset);
          } else if (operation == DECRYPT_MODE) {
            blockOutput = engine.decryptBlock(buffer, 0, output, outputOffset);
          } else {
            throw new JSAFE_InvalidUseException(decodeString(-13613, -12272));
          }
          produced += blockOutput;
          // A block that yields no output is treated as an engine failure.
          if (blockOutput == 0) {
            throw new JSAFE_InvalidUseException(decodeString(-13609, -26229));
          }
          // The offset advances by the fixed outputSize, so each block occupies one output slot
          // whatever count the engine reported.
          outputOffset += outputSize;
          
          total -= blockSize;
          bufferedLength = 0;
        }
        else
        {
          // Too little for a full block: every new byte is appended and nothing is written to
          // output.
          for (int i = bufferedLength; i < total; i++)
          {
            buffer[i] = input[inputOffset];inputOffset++;
            if (controlFlags != null) {
              break;
            }
          }
          bufferedLength = total;
          state = STATE_ENCRYPT_UPDATE;
          
          return 0;
        }
      }
      // Whole blocks are processed in place from the caller's array, each starting with
      // engine.startBlock, and each block's output goes to the next outputSize slot.
      while (total >= blockSize)
      {
        if (!engine.checkBlock(input, inputOffset)) {
          throw new JSAFE_InputException(decodeString(-13614, -19246));
        }
        engine.startBlock();
        int blockOutput = 0;
        if (operation == ENCRYPT_MODE) {
          blockOutput = engine.encryptBlock(input, inputOffset, output, outputOffset);
        } else if (operation == DECRYPT_MODE) {
          blockOutput = engine.decryptBlock(input, inputOffset, output, outputOffset);
        } else {
          throw new JSAFE_InvalidUseException(decodeString(-13610, -31606));
        }
        produced += blockOutput;
        if (blockOutput == 0) {
          throw new JSAFE_InvalidUseException(decodeString(-13631, 16669));
        }
        inputOffset += blockSize;
        outputOffset += outputSize;
        
        total -= blockSize;
        if (controlFlags != null) {
          break;
        }
      }
      // Whatever is left after the whole blocks, always less than blockSize, is copied to the
      // start of buffer for the next call or finishEncrypt.
      engine.flushBlock();
      bufferedLength = total;
      if (bufferedLength > 0)
      {
        for (int i = 0; i < bufferedLength; i++)
        {
          buffer[i] = input[inputOffset];inputOffset++;
          if (controlFlags != null) {
            break;
          }
        }
      }
      state = STATE_ENCRYPT_UPDATE;
      
      return produced;
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_UPDATE: 
    case STATE_DECRYPT_DONE: 
      throw new JSAFE_InvalidUseException(decodeString(-13627, 19810));
    default: 
      throw new JSAFE_InvalidUseException(decodeString(-13621, 28162));
    }
  }
  
  /**
   * Pads the buffered tail and encrypts it as the final block; DONE and uninitialized states fall
   * through to the last throw, so a second finish needs a restart or init first.
   */
  protected int finishEncrypt(byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
  {
    String[] controlFlags = JSAFE_Object.getFlowFlags();
    switch (state)
    {
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_UPDATE: 
      // pad writes after the buffered bytes and returns how many it added; the sum must be zero or
      // exactly one block. Example: blockSize 64 with 20 buffered needs pad to add 44.
      bufferedLength += padding.pad(buffer, 0, bufferedLength, blockSize, null, random);
      // No buffered data and no padding added means there is no final block; the operation ends
      // with 0 bytes written.
      if (bufferedLength == 0)
      {
        state = STATE_ENCRYPT_DONE;
        
        return 0;
      }
      // Any other length means the padding could not fill the block, which is reported with the
      // block size in the message.
      if (bufferedLength != blockSize) {
        throw new JSAFE_InputException(decodeString(-13632, 26150) + blockSize + decodeString(-13618, -23070));
      }
      if (!engine.checkBlock(buffer, 0)) {
        throw new JSAFE_InputException(decodeString(-13625, -32087));
      }
      engine.startBlock();
      
      int blockOutput = 0;
      if (operation == ENCRYPT_MODE) {
        blockOutput = engine.encryptBlock(buffer, 0, output, outputOffset);
      } else if (operation == DECRYPT_MODE) {
        blockOutput = engine.decryptBlock(buffer, 0, output, outputOffset);
      } else {
        throw new JSAFE_InvalidUseException(decodeString(-13610, -31606));
      }
      if (blockOutput == 0) {
        throw new JSAFE_InvalidUseException(decodeString(-13631, 16669));
      }
      // The buffer is marked empty only after a successful block, so an earlier throw leaves the
      // padded bytes counted in bufferedLength.
      bufferedLength = 0;
      engine.flushBlock();
      state = STATE_ENCRYPT_DONE;
      
      return blockOutput;
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_UPDATE: 
      throw new JSAFE_InvalidUseException(decodeString(-13622, 3785));
    }
    throw new JSAFE_InvalidUseException(decodeString(-13612, 26348));
  }
  
  /**
   * Sets up decryption through engine.initForDecryption without a random generator and takes the
   * engine's public block and output sizes instead of blockSize and outputSize.
   */
  public String initDecryptPrivate(JSAFE_PrivateKey key, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    operation = DECRYPT_MODE;
    switch (state)
    {
    case STATE_UNINITIALIZED: 
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_DONE: 
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_DONE: 
      status[0] = 1;
      
      String error = engine.initForDecryption(key, padding, null, sessions);
      if (error != null) {
        return error;
      }
      engine.flushBlock();
      blockSize = engine.publicBlockSize();
      outputSize = engine.publicOutputSize();
      buffer = new byte[blockSize];
      maxInputSize = padding.maxInputLength(blockSize);
      // When the padding sets any limit, the limit is replaced by a single block, so the whole
      // input may be at most blockSize bytes; an unlimited padding stays unlimited.
      if (maxInputSize != NO_MAX_INPUT) {
        maxInputSize = blockSize;
      }
      bufferedLength = 0;
      state = STATE_DECRYPT_INIT;
      
      return null;
    }
    return decodeString(-13602, -27759);
  }
  
  /**
   * Runs the same steps as initDecryptPrivate for a public key, with operation set to
   * ENCRYPT_MODE, ending in the decrypt initial state.
   */
  public String initEncryptPublic(JSAFE_PublicKey key, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    operation = ENCRYPT_MODE;
    switch (state)
    {
    case STATE_UNINITIALIZED: 
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_DONE: 
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_DONE: 
      status[0] = 1;
      
      String error = engine.initForDecryption(key, padding, null, sessions);
      if (error != null) {
        return error;
      }
      engine.flushBlock();
      blockSize = engine.publicBlockSize();
      outputSize = engine.publicOutputSize();
      buffer = new byte[blockSize];
      maxInputSize = padding.maxInputLength(blockSize);
      if (maxInputSize != NO_MAX_INPUT) {
        maxInputSize = blockSize;
      }
      bufferedLength = 0;
      state = STATE_DECRYPT_INIT;
      
      return null;
    }
    return decodeString(-13624, -27658);
  }
  
  /**
   * Drops buffered input and returns to the start of decryption without calling the engine again.
   */
  protected void restartDecrypt()
    throws JSAFE_InvalidUseException
  {
    switch (state)
    {
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_UPDATE: 
    case STATE_ENCRYPT_DONE: 
      throw new JSAFE_InvalidUseException(decodeString(-13611, 20077));
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_UPDATE: 
    case STATE_DECRYPT_DONE: 
      bufferedLength = 0;
      state = STATE_DECRYPT_INIT;
      
      return;
    }
    throw new JSAFE_InvalidUseException(decodeString(-13623, 22286));
  }
  
  /**
   * Accepted only in the decrypt initial state. A null device falls back to this object's device
   * for the new key.
   */
  public JSAFE_SecretKey unwrapSecretKey(byte[] wrappedKey, int offset, int length, boolean withAlgorithmId, String algorithm, String device)
    throws JSAFE_InvalidUseException
  {
    if (state != STATE_DECRYPT_INIT) {
      throw new JSAFE_InvalidUseException(decodeString(-13606, 30285));
    }
    if (device == null) {
      device = getDevice();
    }
    if (withAlgorithmId)
    {
      // With an algorithm identifier, the encoded wrapper is parsed and the caller's length is
      // replaced by the location's length of the encrypted key inside it.
      int[] location = JA_PKCS8.locateEncryptedKey(wrappedKey, offset);
      offset = location[0];
      length = location[1];
    }
    // A native engine unwrap returns the key directly; otherwise the wrapped bytes are decrypted
    // through the update and final calls into a scratch array.
    if (engine.supportsWrap(withAlgorithmId))
    {
      state = STATE_ENCRYPT_DONE;
      return engine.unwrapKey(wrappedKey, offset, length, withAlgorithmId, padding, device);
    }
    byte[] keyData = null;
    JSAFE_SecretKey secretKey;
    try
    {
      keyData = new byte[getOutputBufferSize(length)];
      int updateLength = decryptUpdate(wrappedKey, offset, length, keyData, 0);
      int keyLength = updateLength + decryptFinal(keyData, updateLength);
      // With an identifier the decrypted bytes are parsed from offset 0 and carry their own key
      // type; without one the caller's algorithm names the key and keyLength bounds the data.
      if (withAlgorithmId)
      {
        secretKey = JSAFE_SecretKey.decodeWrappedKey(keyData, 0, device);
      }
      else
      {
        secretKey = JSAFE_SecretKey.getInstance(algorithm, device);
        secretKey.setSecretKeyData(keyData, 0, keyLength);
      }
    }
    catch (JSAFE_UnimplementedException e)
    {
      throw new JSAFE_InvalidUseException(decodeString(-13617, -28846));
    }
    catch (JSAFE_InvalidKeyException e)
    {
      throw new JSAFE_InvalidUseException(e.getMessage());
    }
    catch (JSAFE_InputException e)
    {
      throw new JSAFE_InvalidUseException(e.getMessage());
    }
    catch (JSAFE_PaddingException e)
    {
      throw new JSAFE_InvalidUseException(e.getMessage());
    }
    finally
    {
      // The decrypted key material is overwritten on every exit, including each rethrown failure.
      if (keyData != null) {
        overwrite(keyData);
      }
    }
    return secretKey;
  }
  
  /**
   * Decrypts whole blocks as they arrive but may hold back the final block so finishDecrypt can
   * strip its padding; input is copied into buffer only for partial or held blocks.
   */
  public int processDecrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException
  {
    String[] controlFlags = JSAFE_Object.getFlowFlags();
    int produced = 0;
    switch (state)
    {
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_UPDATE: 
    case STATE_ENCRYPT_DONE: 
      throw new JSAFE_InvalidUseException(decodeString(-13589, -5517));
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_UPDATE: 
      if (inputLength <= 0)
      {
        state = STATE_DECRYPT_UPDATE;
        return 0;
      }
      int total = inputLength + bufferedLength;
      int free = blockSize - bufferedLength;
      if (maxInputSize != NO_MAX_INPUT) {
        if (total > maxInputSize) {
          throw new JSAFE_InputException(decodeString(-13616, -22814));
        }
      }
      // Keep the last block buffered when the padding may need it in finishDecrypt.
      int threshold;
      // The threshold decides whether an exactly full last block is decrypted now or kept.
      // Example: blockSize 128 and total 256: with threshold 128 one block is decrypted and 128
      // bytes stay buffered; with threshold 127 both blocks are decrypted and nothing is buffered.
      if (padding.paddedLength(0, blockSize) == 0) {
        threshold = blockSize - 1;
      } else {
        threshold = blockSize;
      }
      // An empty buffer: if all the input fits within the threshold it is only buffered and
      // nothing is written.
      if (free == blockSize)
      {
        if (total <= threshold)
        {
          for (int i = bufferedLength; i < total; i++)
          {
            buffer[i] = input[inputOffset];inputOffset++;
            if (controlFlags != null) {
              break;
            }
          }
          bufferedLength = total;
          state = STATE_DECRYPT_UPDATE;
          
          return 0;
        }
      }
      else if (free == 0)
      {
        engine.startBlock();
        if (operation == DECRYPT_MODE) {
          produced += engine.decryptBlock(buffer, 0, output, outputOffset);
        } else if (operation == ENCRYPT_MODE) {
          produced += engine.encryptBlock(buffer, 0, output, outputOffset);
        } else {
          throw new JSAFE_InvalidUseException(decodeString(-13610, -31606));
        }
        outputOffset += outputSize;
        
        total -= blockSize;
        bufferedLength = 0;
      }
      else
      {
        // A partly filled buffer: small input is only appended; otherwise the buffer is completed
        // from input and decrypted before the main loop.
        if (total <= threshold)
        {
          for (int i = bufferedLength; i < total; i++)
          {
            buffer[i] = input[inputOffset];inputOffset++;
            if (controlFlags != null) {
              break;
            }
          }
          bufferedLength = total;
          state = STATE_DECRYPT_UPDATE;
          
          return 0;
        }
        for (int i = bufferedLength; i < blockSize; i++)
        {
          buffer[i] = input[inputOffset];inputOffset++;
          if (controlFlags != null) {
            break;
          }
        }
        engine.startBlock();
        if (operation == DECRYPT_MODE) {
          produced += engine.decryptBlock(buffer, 0, output, outputOffset);
        } else if (operation == ENCRYPT_MODE) {
          produced += engine.encryptBlock(buffer, 0, output, outputOffset);
        } else {
          throw new JSAFE_InvalidUseException(decodeString(-13610, -31606));
        }
        outputOffset += outputSize;
        
        total -= blockSize;
        bufferedLength = 0;
      }
      // Unlike processEncrypt, startBlock runs once before the loop, and this path neither calls
      // checkBlock nor rejects blocks that produce no output.
      engine.startBlock();
      // Strictly greater, so with threshold equal to blockSize a total of exactly one block leaves
      // the loop and is kept.
      while (total > threshold)
      {
        if (operation == DECRYPT_MODE) {
          produced += engine.decryptBlock(input, inputOffset, output, outputOffset);
        } else if (operation == ENCRYPT_MODE) {
          produced += engine.encryptBlock(input, inputOffset, output, outputOffset);
        } else {
          throw new JSAFE_InvalidUseException(decodeString(-13610, -31606));
        }
        inputOffset += blockSize;
        outputOffset += outputSize;
        
        total -= blockSize;
        if (controlFlags != null) {
          break;
        }
      }
      engine.flushBlock();
      // The remainder, at most one block, is copied to the start of buffer for the next call or
      // finishDecrypt.
      bufferedLength = total;
      if (total > 0)
      {
        for (int i = 0; i < bufferedLength; i++)
        {
          buffer[i] = input[inputOffset];inputOffset++;
          if (controlFlags != null) {
            break;
          }
        }
      }
      state = STATE_DECRYPT_UPDATE;
      
      return produced;
    default: 
      throw new JSAFE_InvalidUseException(decodeString(-13612, 26348));
    }
  }
  
  /**
   * Decrypts the held-back block, strips its padding and writes the plaintext; a second call fails
   * until a restart or init.
   */
  public int finishDecrypt(byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
  {
    String[] controlFlags = JSAFE_Object.getFlowFlags();
    int processed = 0;
    switch (state)
    {
    case STATE_ENCRYPT_INIT: 
    case STATE_ENCRYPT_UPDATE: 
    case STATE_ENCRYPT_DONE: 
      throw new JSAFE_InvalidUseException(decodeString(-13604, 28292));
    case STATE_DECRYPT_INIT: 
    case STATE_DECRYPT_UPDATE: 
      break;
    default: 
      throw new JSAFE_InvalidUseException(decodeString(-13607, 6328));
    }
    byte[] block = null;
    int unpaddedLength;
    // Nothing buffered means no final block, so 0 bytes are written and the operation ends.
    if (bufferedLength == 0)
    {
      unpaddedLength = 0;
    }
    else
    {
      // The held block must be complete; a partial one means the ciphertext length was not a
      // multiple of blockSize.
      if (bufferedLength != blockSize) {
        throw new JSAFE_InputException(decodeString(-13630, 21390) + blockSize + decodeString(-13601, 25966));
      }
      // A fresh scratch block receives the decrypted data, so padding bytes never reach the
      // caller's array.
      block = new byte[outputSize];
      
      engine.startBlock();
      if (operation == DECRYPT_MODE) {
        processed += engine.decryptBlock(buffer, 0, block, 0);
      } else if (operation == ENCRYPT_MODE) {
        processed += engine.encryptBlock(buffer, 0, block, 0);
      } else {
        throw new JSAFE_InvalidUseException(decodeString(-13610, -31606));
      }
      engine.flushBlock();
      // unpad reports how many leading bytes of the block are message data; only that many are
      // copied, so output needs room for them at outputOffset.
      unpaddedLength = padding.unpad(block, 0, outputSize, null);
      if (unpaddedLength > 0)
      {
        for (int i = 0; i < unpaddedLength; i++)
        {
          output[outputOffset] = block[i];outputOffset++;
          if (controlFlags != null) {
            break;
          }
        }
      }
    }
    // The scratch block is overwritten after its bytes are copied out.
    if (block != null) {
      overwrite(block);
    }
    state = STATE_DECRYPT_DONE;
    return unpaddedLength;
  }
  
  /**
   * Takes a restorable generator out of random so its algorithm name and state bytes are written
   * in its place, then puts the same generator back and clears those fields.
   */
  private void writeObject(ObjectOutputStream stream)
    throws IOException
  {
    JSAFE_SecureRandom detached = detachRandom();
    stream.defaultWriteObject();
    
    attachRandom(detached);
  }
  
  /**
   * Any failure of the default read, including a missing class, becomes a bare IOException without
   * the original cause; the generator is rebuilt afterwards.
   */
  private void readObject(ObjectInputStream stream)
    throws IOException
  {
    try
    {
      stream.defaultReadObject();
    }
    catch (Exception e)
    {
      throw new IOException();
    }
    restoreRandom();
  }
  
  /**
   * Detaches only a JSAFE_SecureRandom whose device name matches one fixed message; any other
   * generator returns null and stays in random for default serialization.
   */
  private JSAFE_SecureRandom detachRandom()
  {
    if (random == null) {
      return null;
    }
    if (!(random instanceof JSAFE_SecureRandom)) {
      return null;
    }
    JSAFE_SecureRandom secureRandom = (JSAFE_SecureRandom)random;
    if (secureRandom.getDevice().compareTo(decodeString(-13605, 2517)) != 0) {
      return null;
    }
    randomAlgorithm = secureRandom.getAlgorithm();
    randomState = secureRandom.getState();
    secureRandom = (JSAFE_SecureRandom)random;
    random = null;
    
    return secureRandom;
  }
  
  /**
   * Does nothing when nothing was detached. Otherwise the saved state bytes are zeroed before the
   * reference is dropped, and the original generator is put back.
   */
  private void attachRandom(JSAFE_SecureRandom secureRandom)
  {
    String[] controlFlags = JSAFE_Object.getFlowFlags();
    if (randomState == null) {
      return;
    }
    for (int i = 0; i < randomState.length; i++)
    {
      randomState[i] = 0;
      if (controlFlags != null) {
        break;
      }
    }
    randomState = null;
    randomAlgorithm = null;
    random = secureRandom;
  }
  
  /**
   * Rebuilds the generator from the saved algorithm and state, then zeroes and drops the state
   * bytes so they do not stay in the object.
   */
  private void restoreRandom()
  {
    String[] controlFlags = JSAFE_Object.getFlowFlags();
    if (randomState == null) {
      return;
    }
    random = JSAFE_SecureRandom.restore(randomAlgorithm, randomState);
    for (int i = 0; i < randomState.length; i++)
    {
      randomState[i] = 0;
      if (controlFlags != null) {
        break;
      }
    }
    randomState = null;
    randomAlgorithm = null;
  }
  
  /**
   * Engine, padding and buffer are cloned so the copy can continue the operation independently,
   * while the random generator is shared; copyBaseState carries over the superclass state.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    JG_AsymmetricCipher copy = new JG_AsymmetricCipher();
    if (engine != null) {
      copy.engine = ((AsymmetricEngine)engine.clone());
    }
    if (padding != null) {
      copy.padding = ((PaddingScheme)padding.clone());
    }
    copy.random = random;
    copy.blockSize = blockSize;
    copy.outputSize = outputSize;
    copy.maxInputSize = maxInputSize;
    if (buffer != null) {
      copy.buffer = ((byte[])buffer.clone());
    }
    copy.bufferedLength = bufferedLength;
    copy.state = state;
    copy.operation = operation;
    
    copy.copyBaseState(this);
    
    return copy;
  }
  
  /**
   * Adds nothing beyond the superclass clearing.
   */
  public void clearSensitiveData()
  {
    super.clearSensitiveData();
  }
  
  /**
   * Clears the engine's key data and the buffer and returns to the uninitialized state, so an init
   * method must run before further use.
   */
  protected void resetState()
  {
    if (engine != null) {
      engine.clearSensitiveData();
    }
    overwrite(buffer);
    state = STATE_UNINITIALIZED;
  }
  
  /**
   * Clears sensitive data when the object is collected, covering instances whose owner never
   * cleared them.
   */
  protected void finalize()
  {
    clearSensitiveData();
  }
  
  private static Exception passException(Exception exception)
  {
    return exception;
  }
  
  // Unpacks the encoded message table; entries are decoded on demand by decodeString.
  static
  {
    String[] strings = new String[34];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // The first segment's length is this initial char; each later length is read from the char
    // just after the previous segment.
    char segmentLength = '!';
    int position = -1;
    while (packedLength > 0)
    {
      position++;
      // The increment skips the length char, so each segment starts one place after it.
      char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do
      {
        int key;
        switch (index % 7)
        {
        case 0: 
          key = 67;
          break;
        case 1: 
          key = 49;
          break;
        case 2: 
          key = 65;
          break;
        case 3: 
          key = 61;
          break;
        case 4: 
          key = 68;
          break;
        case 5: 
          key = 32;
          break;
        default: 
          key = 68;
          break;
        }
        // Each char is XORed with a mask built from a value chosen by its index modulo 7 and a
        // constant fixed for this table part.
        chars[index] = ((char)(chars[index] ^ (55 ^ key)));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();
      // Parsing ends once the position runs past the packed data; otherwise the char at the new
      // position gives the next segment's length.
      if ((position += segmentLength) >= packedLength) {
        break;
      }
      segmentLength = packed.charAt(position);
    }
    // Second table part, parsed the same way but with a different XOR constant, filling the slots
    // after the first part.
    String morePacked = "";
    int morePackedLength = morePacked.length();
    char moreSegmentLength = '%';
    int morePosition = -1;
    while (morePackedLength > 0)
    {
      morePosition++;
      char[] chars = morePacked.substring(morePosition, morePosition + moreSegmentLength).toCharArray();
      int index = 0;
      do
      {
        int key;
        switch (index % 7)
        {
        case 0: 
          key = 67;
          break;
        case 1: 
          key = 49;
          break;
        case 2: 
          key = 65;
          break;
        case 3: 
          key = 61;
          break;
        case 4: 
          key = 68;
          break;
        case 5: 
          key = 32;
          break;
        default: 
          key = 68;
          break;
        }
        chars[index] = ((char)(chars[index] ^ (7 ^ key)));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();
      if ((morePosition += moreSegmentLength) >= morePackedLength) {
        break;
      }
      moreSegmentLength = morePacked.charAt(morePosition);
    }
    ENCODED_STRINGS = strings;
    DECODED_STRINGS = new String[34];
    java.util.Arrays.fill(DECODED_STRINGS, "");
  }
  
  // Decodes the message with the given id once and caches it.
  private static String decodeString(int id, int key)
  {
    // The id is XORed with a constant and cut to its low 16 bits to give the table index, so
    // callers pass ids rather than indexes.
    int index = (id ^ 0xFFFFCACA) & 0xFFFF;
    if (DECODED_STRINGS[index] == null)
    {
      char[] chars = ENCODED_STRINGS[index].toCharArray();
      int seed;
      // The seed is looked up from the low byte of the entry's first char through a fixed table.
      switch (chars[0] & 0xFF)
      {
      case 0: seed = 122; break;
      case 1: seed = 218; break;
      case 2: seed = 53; break;
      case 3: seed = 166; break;
      case 4: seed = 48; break;
      case 5: seed = 229; break;
      case 6: seed = 90; break;
      case 7: seed = 219; break;
      case 8: seed = 112; break;
      case 9: seed = 153; break;
      case 10: seed = 33; break;
      case 11: seed = 240; break;
      case 12: seed = 2; break;
      case 13: seed = 152; break;
      case 14: seed = 232; break;
      case 15: seed = 134; break;
      case 16: seed = 140; break;
      case 17: seed = 97; break;
      case 18: seed = 177; break;
      case 19: seed = 136; break;
      case 20: seed = 41; break;
      case 21: seed = 168; break;
      case 22: seed = 147; break;
      case 23: seed = 116; break;
      case 24: seed = 185; break;
      case 25: seed = 19; break;
      case 26: seed = 23; break;
      case 27: seed = 223; break;
      case 28: seed = 101; break;
      case 29: seed = 18; break;
      case 30: seed = 181; break;
      case 31: seed = 111; break;
      case 32: seed = 201; break;
      case 33: seed = 222; break;
      case 34: seed = 62; break;
      case 35: seed = 100; break;
      case 36: seed = 113; break;
      case 37: seed = 119; break;
      case 38: seed = 57; break;
      case 39: seed = 40; break;
      case 40: seed = 1; break;
      case 41: seed = 233; break;
      case 42: seed = 239; break;
      case 43: seed = 141; break;
      case 44: seed = 212; break;
      case 45: seed = 226; break;
      case 46: seed = 244; break;
      case 47: seed = 172; break;
      case 48: seed = 114; break;
      case 49: seed = 253; break;
      case 50: seed = 250; break;
      case 51: seed = 110; break;
      case 52: seed = 236; break;
      case 53: seed = 83; break;
      case 54: seed = 215; break;
      case 55: seed = 7; break;
      case 56: seed = 184; break;
      case 57: seed = 127; break;
      case 58: seed = 94; break;
      case 59: seed = 87; break;
      case 60: seed = 75; break;
      case 61: seed = 135; break;
      case 62: seed = 118; break;
      case 63: seed = 82; break;
      case 64: seed = 66; break;
      case 65: seed = 102; break;
      case 66: seed = 24; break;
      case 67: seed = 63; break;
      case 68: seed = 148; break;
      case 69: seed = 64; break;
      case 70: seed = 231; break;
      case 71: seed = 238; break;
      case 72: seed = 221; break;
      case 73: seed = 52; break;
      case 74: seed = 123; break;
      case 75: seed = 11; break;
      case 76: seed = 138; break;
      case 77: seed = 158; break;
      case 78: seed = 93; break;
      case 79: seed = 37; break;
      case 80: seed = 105; break;
      case 81: seed = 49; break;
      case 82: seed = 204; break;
      case 83: seed = 44; break;
      case 84: seed = 150; break;
      case 85: seed = 225; break;
      case 86: seed = 65; break;
      case 87: seed = 163; break;
      case 88: seed = 246; break;
      case 89: seed = 132; break;
      case 90: seed = 167; break;
      case 91: seed = 211; break;
      case 92: seed = 35; break;
      case 93: seed = 154; break;
      case 94: seed = 85; break;
      case 95: seed = 92; break;
      case 96: seed = 50; break;
      case 97: seed = 196; break;
      case 98: seed = 38; break;
      case 99: seed = 161; break;
      case 100: seed = 6; break;
      case 101: seed = 99; break;
      case 102: seed = 34; break;
      case 103: seed = 133; break;
      case 104: seed = 27; break;
      case 105: seed = 170; break;
      case 106: seed = 29; break;
      case 107: seed = 77; break;
      case 108: seed = 237; break;
      case 109: seed = 55; break;
      case 110: seed = 220; break;
      case 111: seed = 39; break;
      case 112: seed = 213; break;
      case 113: seed = 188; break;
      case 114: seed = 73; break;
      case 115: seed = 43; break;
      case 116: seed = 245; break;
      case 117: seed = 60; break;
      case 118: seed = 107; break;
      case 119: seed = 146; break;
      case 120: seed = 165; break;
      case 121: seed = 193; break;
      case 122: seed = 121; break;
      case 123: seed = 183; break;
      case 124: seed = 51; break;
      case 125: seed = 68; break;
      case 126: seed = 84; break;
      case 127: seed = 159; break;
      case 128: seed = 156; break;
      case 129: seed = 191; break;
      case 130: seed = 145; break;
      case 131: seed = 178; break;
      case 132: seed = 67; break;
      case 133: seed = 115; break;
      case 134: seed = 126; break;
      case 135: seed = 175; break;
      case 136: seed = 155; break;
      case 137: seed = 208; break;
      case 138: seed = 103; break;
      case 139: seed = 128; break;
      case 140: seed = 21; break;
      case 141: seed = 16; break;
      case 142: seed = 129; break;
      case 143: seed = 160; break;
      case 144: seed = 206; break;
      case 145: seed = 227; break;
      case 146: seed = 54; break;
      case 147: seed = 120; break;
      case 148: seed = 14; break;
      case 149: seed = 190; break;
      case 150: seed = 130; break;
      case 151: seed = 8; break;
      case 152: seed = 3; break;
      case 153: seed = 189; break;
      case 154: seed = 252; break;
      case 155: seed = 228; break;
      case 156: seed = 30; break;
      case 157: seed = 117; break;
      case 158: seed = 144; break;
      case 159: seed = 89; break;
      case 160: seed = 46; break;
      case 161: seed = 56; break;
      case 162: seed = 242; break;
      case 163: seed = 20; break;
      case 164: seed = 247; break;
      case 165: seed = 179; break;
      case 166: seed = 10; break;
      case 167: seed = 125; break;
      case 168: seed = 69; break;
      case 169: seed = 32; break;
      case 170: seed = 71; break;
      case 171: seed = 249; break;
      case 172: seed = 17; break;
      case 173: seed = 61; break;
      case 174: seed = 198; break;
      case 175: seed = 31; break;
      case 176: seed = 203; break;
      case 177: seed = 78; break;
      case 178: seed = 47; break;
      case 179: seed = 174; break;
      case 180: seed = 106; break;
      case 181: seed = 36; break;
      case 182: seed = 143; break;
      case 183: seed = 209; break;
      case 184: seed = 251; break;
      case 185: seed = 58; break;
      case 186: seed = 186; break;
      case 187: seed = 74; break;
      case 188: seed = 98; break;
      case 189: seed = 142; break;
      case 190: seed = 241; break;
      case 191: seed = 207; break;
      case 192: seed = 104; break;
      case 193: seed = 9; break;
      case 194: seed = 12; break;
      case 195: seed = 151; break;
      case 196: seed = 42; break;
      case 197: seed = 180; break;
      case 198: seed = 109; break;
      case 199: seed = 80; break;
      case 200: seed = 255; break;
      case 201: seed = 200; break;
      case 202: seed = 70; break;
      case 203: seed = 28; break;
      case 204: seed = 0; break;
      case 205: seed = 235; break;
      case 206: seed = 137; break;
      case 207: seed = 243; break;
      case 208: seed = 195; break;
      case 209: seed = 91; break;
      case 210: seed = 79; break;
      case 211: seed = 169; break;
      case 212: seed = 199; break;
      case 213: seed = 26; break;
      case 214: seed = 205; break;
      case 215: seed = 197; break;
      case 216: seed = 72; break;
      case 217: seed = 210; break;
      case 218: seed = 5; break;
      case 219: seed = 164; break;
      case 220: seed = 88; break;
      case 221: seed = 22; break;
      case 222: seed = 162; break;
      case 223: seed = 13; break;
      case 224: seed = 45; break;
      case 225: seed = 15; break;
      case 226: seed = 124; break;
      case 227: seed = 182; break;
      case 228: seed = 157; break;
      case 229: seed = 248; break;
      case 230: seed = 25; break;
      case 231: seed = 214; break;
      case 232: seed = 234; break;
      case 233: seed = 194; break;
      case 234: seed = 81; break;
      case 235: seed = 95; break;
      case 236: seed = 96; break;
      case 237: seed = 59; break;
      case 238: seed = 108; break;
      case 239: seed = 254; break;
      case 240: seed = 224; break;
      case 241: seed = 230; break;
      case 242: seed = 76; break;
      case 243: seed = 139; break;
      case 244: seed = 131; break;
      case 245: seed = 187; break;
      case 246: seed = 216; break;
      case 247: seed = 86; break;
      case 248: seed = 217; break;
      case 249: seed = 202; break;
      case 250: seed = 192; break;
      case 251: seed = 149; break;
      case 252: seed = 176; break;
      case 253: seed = 4; break;
      case 254: seed = 173; break;
      default: seed = 171; break;
      }
      // Two running keys come from the low and high bytes of the key argument, each reduced by the
      // seed modulo 256. Example: a key byte of 10 and a seed of 30 give 10 - 30 + 256 = 236.
      int evenKey = (key & 0xFF) - seed;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((key & 0xFFFF) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions use separate running keys; after each char its key is rotated right
      // by 3 bits within a byte and XORed with the decoded char, so each result depends on the
      // earlier chars of the same parity.
      for (int i = 0; i < chars.length; i++)
      {
        char c = chars[i];
        if (i % 2 == 0)
        {
          chars[i] = ((char)(c ^ evenKey));
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xFF;
        }
        else
        {
          chars[i] = ((char)(c ^ oddKey));
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xFF;
        }
      }
      // The decoded text is stored so later calls with the same id return it without decoding
      // again.
      DECODED_STRINGS[index] = new String(chars).intern();
    }
    return DECODED_STRINGS[index];
  }
}
