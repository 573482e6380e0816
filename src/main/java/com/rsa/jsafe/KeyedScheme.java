package com.rsa.jsafe;

/** A signature scheme over a keyed primitive: its names, and the digests and paddings it accepts. */
interface KeyedScheme {

    String getAlgorithmName();

    String getModeName();

    void setSeed(byte[] seed, int length);

    boolean acceptsHash(HashAlgorithm hash);

    boolean acceptsPadding(PaddingScheme padding);
}
