/*
 * Holds one GeneralName as a type number from 1 to 9 plus a value whose Java class depends on that
 * type. It decodes the value from context-tagged DER and encodes it back. The decoding constructor
 * ends in setGeneralName, so the value is checked against the type there as well. The no-argument
 * constructor leaves the value null; encoding then fails, and getDERLen returns 0, until
 * setGeneralName is called.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.DER;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A GeneralName (RFC 5280 CHOICE). Its type is the context tag number plus one: 1 otherName,
 * 2 rfc822Name, 3 dNSName, 4 x400Address, 5 directoryName, 6 ediPartyName, 7 URI, 8 iPAddress,
 * 9 registeredID. The value is an X500Name for type 5, a String for types 2, 3 and 7, and the
 * content octets (byte[]) for the others.
 */
public class GeneralName {

    private int type;
    private Object value;

    public GeneralName() {
    }

    /** Decodes the GeneralName at offset, inside the special tag word (0 for none). */
    public GeneralName(byte[] data, int offset, int special) throws NameException {
        try {
            byte[] der = DER.element(data, offset, special, 0);
            int id = der[0] & 0xff;
            int header = DER.headerLength(der, 0);
            int kind = (id & 0x1f) + 1;
            // The class bits must be context-specific, the tag number at most 8, and the
            // constructed bit must match the type. For example, 0x82 gives kind 3 (dNSName),
            // primitive, and is accepted; 0xA4 gives kind 5, constructed, and is accepted; 0xA2 is
            // rejected because dNSName is primitive.
            if ((id & 0xc0) != 0x80 || kind > 9 || ((id & 0x20) != 0) != isConstructed(kind)) {
                throw new NameException("not a GeneralName: tag " + id);
            }
            if (kind == 5) {
                // directoryName is explicitly tagged: the content after the [4] header is a
                // complete Name DER.
                setGeneralName(new X500Name(der, header, 0), kind);
            } else if (isString(kind)) {
                setGeneralName(new String(der, header, der.length - header, StandardCharsets.US_ASCII), kind);
            } else {
                byte[] content = new byte[der.length - header];
                System.arraycopy(der, header, content, 0, content.length);
                setGeneralName(content, kind);
            }
        } catch (IOException e) {
            throw new NameException("invalid GeneralName encoding: " + e.getMessage());
        }
    }

    public void setGeneralName(Object name, int type) throws NameException {
        // Type 5 needs an X500Name, types 2, 3 and 7 a String, and the other types from 1 to 9 a
        // byte[]; a null value or any other type fails.
        boolean fits = type == 5 ? name instanceof X500Name
            : isString(type) ? name instanceof String : type >= 1 && type <= 9 && name instanceof byte[];
        if (!fits) {
            throw new NameException("a " + (name == null ? "null" : name.getClass().getName())
                + " value does not fit general name type " + type);
        }
        // The fields change only after the check passes, so a rejected call leaves the previous
        // name as it was.
        this.value = name;
        this.type = type;
    }

    private static boolean isString(int type) {
        return type == 2 || type == 3 || type == 7;
    }

    private static boolean isConstructed(int type) {
        return type == 1 || type == 4 || type == 5 || type == 6;
    }

    private byte[] encoding() throws NameException {
        if (value == null) {
            throw new NameException("general name not set");
        }
        // Rebuilds the tag from the type: type 7 gives 0x80 | 6 = 0x86, and type 5 gives 0x80 |
        // 0x20 | 4 = 0xA4.
        int id = 0x80 | (isConstructed(type) ? 0x20 : 0) | (type - 1);
        if (type == 5) {
            X500Name name = (X500Name) value;
            byte[] der = new byte[name.getDERLen(0)];
            name.getDEREncoding(der, 0, 0);
            return DER.encode(id, der);
        }
        return DER.encode(id, isString(type) ? ((String) value).getBytes(StandardCharsets.US_ASCII) : (byte[]) value);
    }

    /** The DER length; 0 while no name is set. */
    public int getDERLen(int special) {
        try {
            return DER.wrap(encoding(), special).length;
        } catch (NameException e) {
            return 0;
        }
    }

    public int getDEREncoding(byte[] out, int offset, int special) throws NameException {
        return DER.put(DER.wrap(encoding(), special), out, offset);
    }
}
