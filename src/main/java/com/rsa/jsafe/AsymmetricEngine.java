package com.rsa.jsafe;

import java.security.SecureRandom;

/** The block transform under an asymmetric cipher: it holds the key and encrypts or decrypts one block. */
interface AsymmetricEngine extends Cloneable {

    String getAlgorithm();

    void setParameters(byte[] parameters, int offset)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException;

    /** The DER algorithm identifier of this engine with the given padding. */
    byte[] getEncodedParameters(PaddingScheme padding) throws JSAFE_UnimplementedException;

    int getMaxInputLength(PaddingScheme padding);

    int[] getAlgorithmParameters();

    void setBlinding(int blinding);

    int getBlinding();

    /** Takes the key for the padding direction; returns an error text, or null when the key is usable. */
    String init(JSAFE_Key key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions);

    /** Takes the key for the unpadding direction; returns an error text, or null when the key is usable. */
    String initForDecryption(JSAFE_Key key, PaddingScheme padding, SecureRandom random, JSAFE_Session[] sessions);

    int blockSize();

    int outputSize();

    int publicBlockSize();

    int publicOutputSize();

    /** Whether the block at offset is a value the key can transform. */
    boolean checkBlock(byte[] block, int offset);

    void startBlock();

    void flushBlock();

    /** The public-key transform of one block; returns the bytes written, 0 on failure. */
    int encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

    /** The private-key transform of one block; returns the bytes written, 0 on failure. */
    int decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

    boolean supportsWrap(boolean withAlgorithmId);

    byte[] wrapKey(JSAFE_SecretKey key, boolean withAlgorithmId, PaddingScheme padding)
        throws JSAFE_InvalidUseException;

    JSAFE_SecretKey unwrapKey(byte[] wrapped, int offset, int length, boolean withAlgorithmId,
                              PaddingScheme padding, String device) throws JSAFE_InvalidUseException;

    void clearSensitiveData();

    Object clone() throws CloneNotSupportedException;
}
