/*
 * Supplies the SHA-1 parts to KeyedMac: createHash returns a new Sha1Digest, newEmptyKey returns
 * an unkeyed instance, and getAlgorithm returns a name built once in the static initializer.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public class Sha1KeyedMac extends KeyedMac
  implements Cloneable, Serializable
{
  private static final String algorithm;

  public Sha1KeyedMac(byte[] keyData)
  {
    super(keyData);
  }

  protected Sha1KeyedMac()
  {
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  public JA_SHA1 createHash()
  {
    return new Sha1Digest();
  }

  protected KeyedMac newEmptyKey()
  {
    return new Sha1KeyedMac();
  }

  static {
    // decode the algorithm name in place
    char[] chars = "".toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 7) {
      case 0:
        key = 84; break;
      case 1:
        key = 97; break;
      case 2:
        key = 74; break;
      case 3:
        key = 100; break;
      case 4:
        key = 82; break;
      case 5:
        key = 117; break;
      default:
        key = 93; break;
      }
      // Each char is XORed with 33 ^ k, where k is picked by index mod 7; index 9 uses k = 74,
      // giving a mask of 107.
      chars[index] = ((char)(chars[index] ^ (33 ^ key)));
      index++;
    }
    algorithm = new String(chars).intern();
  }
}
