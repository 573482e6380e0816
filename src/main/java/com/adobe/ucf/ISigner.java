package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * A signer of packages or binaries: takes the signing identity, an optional timestamp service and the output.
 */
public interface ISigner
{
    void setPrivateKey(PrivateKey privateKey);

    void setSignerCertificate(Certificate signerCert);

    void setCertificateChain(Certificate[] certs) throws CertificateException;

    void setAlsoIncludeOldStyleTimestamp();

    void setTimestampURL(String timestampURL);

    void setOutput(File outFile) throws IOException;
}
