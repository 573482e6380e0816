package com.rsa.certj.xml;

import com.rsa.certj.CertJException;

/** Thrown when an XML key-info element cannot be generated, parsed or resolved. */
public class XMLException extends CertJException {

    public XMLException(String message) {
        super(message);
    }
}
