package com.rsa.jsafe;

/** The ANSI X9.31 signature padding, as the X9.31 scheme tests for it. */
abstract class JA_X931Pad extends PaddingScheme {
}
