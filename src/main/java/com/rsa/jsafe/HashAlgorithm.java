package com.rsa.jsafe;

/** A message digest algorithm, as the signature schemes test it. */
interface HashAlgorithm {
}
