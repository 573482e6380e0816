package com.rsa.jsafe;

/** The SHA-1 digest that a SHA-1 keyed MAC hashes with. */
public class Sha1Digest extends JA_SHA1 {
}
