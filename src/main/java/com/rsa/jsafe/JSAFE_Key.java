package com.rsa.jsafe;

/** Marks the key objects that the algorithm engines take. */
public interface JSAFE_Key {
}
