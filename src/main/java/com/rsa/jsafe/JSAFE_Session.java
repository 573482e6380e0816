package com.rsa.jsafe;

/** A session of a cryptographic device, handed through to the engines. */
public interface JSAFE_Session {
}
