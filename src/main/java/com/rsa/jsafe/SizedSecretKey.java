/*
 * A JSAFE_SecretKey whose name is built once in the static initializer and whose constructor
 * passes that name with 1 and 1024 to the superclass.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public class SizedSecretKey extends JSAFE_SecretKey
  implements Cloneable, Serializable
{
  private static final String keyName;

  public SizedSecretKey()
  {
    super(keyName, 1, 1024);
  }

  int normalizeBits(int bits)
  {
    // -1 becomes 128; any other value, such as 256, is returned unchanged.
    return bits == -1 ? 128 : bits;
  }

  static {
    // decode the key name in place
    char[] chars = "".toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 7) {
      case 0:
        key = 75; break;
      case 1:
        key = 122; break;
      case 2:
        key = 107; break;
      case 3:
        key = 104; break;
      case 4:
        key = 95; break;
      case 5:
        key = 123; break;
      default:
        key = 14; break;
      }
      // The mask is 96 ^ k; index 3 uses k = 104, giving 8.
      chars[index] = ((char)(chars[index] ^ (96 ^ key)));
      index++;
    }
    keyName = new String(chars).intern();
  }
}
