package com.rsa.jsafe;

/** The feedback mode a block cipher runs in; the ciphers here take it and use none of its members. */
public class JA_FeedbackMode {
}
