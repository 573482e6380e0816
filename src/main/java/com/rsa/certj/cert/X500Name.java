package com.rsa.certj.cert;

import java.io.IOException;
import java.io.Serializable;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name. Parsing, the string form and the DER are the JDK's
 * (javax.security.auth.x500.X500Principal); toString gives the RFC 2253 form, which the String
 * constructor reads back.
 */
public class X500Name implements Cloneable, Serializable {

    private X500Principal name;

    /** An empty name (no RDN). */
    public X500Name() {
        name = new X500Principal("");
    }

    public X500Name(String name) throws NameException {
        try {
            this.name = new X500Principal(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new NameException("invalid X.500 name: " + e.getMessage());
        }
    }

    /** Decodes the Name at offset, inside the special tag word (0 for none). */
    public X500Name(byte[] data, int offset, int special) throws NameException {
        try {
            name = new X500Principal(DER.element(data, offset, special, 0x30));
        } catch (IOException | IllegalArgumentException e) {
            throw new NameException("invalid X.500 name encoding: " + e.getMessage());
        }
    }

    public int getRDNCount() {
        try {
            return DER.children(name.getEncoded(), 0).length;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getDERLen(int special) {
        return DER.wrap(name.getEncoded(), special).length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) {
        return DER.put(DER.wrap(name.getEncoded(), special), out, offset);
    }

    public String toString() {
        return name.getName(X500Principal.RFC2253);
    }

    public boolean equals(Object other) {
        return other instanceof X500Name && name.equals(((X500Name) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
