package com.rsa.jsafe;

import java.io.Serializable;

/**
 * A MAC key: computes the HMAC of RFC 2104 over data, with the hash that the subclass creates.
 */
public abstract class KeyedMac extends JSAFE_Object implements JSAFE_Key, Serializable {

    private byte[] keyData;

    protected KeyedMac(byte[] keyData) {
        this.keyData = keyData.clone();
    }

    protected KeyedMac() {
    }

    public abstract String getAlgorithm();

    /** A new hash of the kind this MAC is built on. */
    public abstract JA_SHA1 createHash();

    /** An instance of the same class without key, filled by clone(). */
    protected abstract KeyedMac newEmptyKey();

    /** Returns the MAC of length bytes of data at offset: H(K ^ opad, H(K ^ ipad, data)). */
    public byte[] computeMac(byte[] data, int offset, int length) {
        JA_SHA1 hash = createHash();
        byte[] key = keyData;
        if (key.length > JA_SHA1.BLOCK_SIZE) {
            hash.update(key, 0, key.length);
            key = hash.digest();
        }
        byte[] pad = new byte[JA_SHA1.BLOCK_SIZE];
        for (int i = 0; i < pad.length; i++) {
            pad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
        }
        hash.update(pad, 0, pad.length);
        hash.update(data, offset, length);
        byte[] inner = hash.digest();
        for (int i = 0; i < pad.length; i++) {
            pad[i] ^= 0x36 ^ 0x5c;
        }
        hash.update(pad, 0, pad.length);
        hash.update(inner, 0, inner.length);
        overwrite(pad);
        return hash.digest();
    }

    public Object clone() {
        KeyedMac copy = newEmptyKey();
        copy.keyData = keyData == null ? null : keyData.clone();
        return copy;
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        overwrite(keyData);
    }
}
