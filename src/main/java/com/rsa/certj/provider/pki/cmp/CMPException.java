package com.rsa.certj.provider.pki.cmp;

import com.rsa.certj.CertJException;

/** Thrown when a CMP message part cannot be built, encoded or decoded. */
public class CMPException extends CertJException {

    public CMPException(String message) {
        super(message);
    }
}
