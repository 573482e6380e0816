package com.rsa.jsafe;

/** Marks the algorithm objects that carry a scheme's parameters. */
interface CipherScheme {
}
