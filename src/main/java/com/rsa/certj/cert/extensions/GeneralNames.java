/*
 * Decodes a SEQUENCE OF GeneralName eagerly: the constructor decodes every child as a GeneralName,
 * so one bad entry fails the whole decode. The names are then read by index.
 */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.DER;
import com.rsa.certj.cert.NameException;
import java.io.IOException;

/** GeneralNames ::= SEQUENCE OF GeneralName, decoded from DER. */
public class GeneralNames {

    private final GeneralName[] names;

    /** Decodes the GeneralNames at offset, inside the special tag word (0 for none). */
    public GeneralNames(byte[] data, int offset, int special) throws NameException {
        try {
            byte[] der = DER.element(data, offset, special, 0x30);
            // The extracted outer element must carry the universal SEQUENCE tag.
            if (der[0] != 0x30) {
                throw new NameException("GeneralNames is not a SEQUENCE");
            }
            int[] children = DER.children(der, 0);
            names = new GeneralName[children.length];
            for (int i = 0; i < children.length; i++) {
                // Each child offset points into der, so each child is decoded with no special tag.
                names[i] = new GeneralName(der, children[i], 0);
            }
        } catch (IOException e) {
            throw new NameException("invalid GeneralNames encoding: " + e.getMessage());
        }
    }

    public int getNameCount() {
        return names.length;
    }

    public GeneralName getGeneralName(int index) throws NameException {
        // An index out of range, including any index into an empty sequence, throws NameException.
        if (index < 0 || index >= names.length) {
            throw new NameException("no general name at index " + index);
        }
        return names[index];
    }
}
