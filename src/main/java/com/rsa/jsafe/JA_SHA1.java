package com.rsa.jsafe;

/** The SHA-1 digest algorithm, as a type the X9.31 scheme accepts; its computation comes with the keyed MAC. */
class JA_SHA1 implements HashAlgorithm {
}
