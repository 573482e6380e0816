/*
 * Describes one entry of a KeyInfo element, which writes itself into a DOM document, reads itself
 * back from an element, and may carry a public key, certificates, or both, with hasKey and
 * hasCertificate telling which are present.
 */
package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.jsafe.JSAFE_PublicKey;
import java.io.Serializable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** An entry of an XML-signature KeyInfo element: the key or certificates it names. */
public abstract class KeyInfo implements Cloneable, Serializable {

    public KeyInfo() {
    }

    public abstract int getKeyInfoType();

    public abstract String getKeyInfoName();

    public abstract Element generateKeyInfo(Document document, String ns, String prefix) throws XMLException;

    public abstract void parseKeyInfo(Element element, String ns) throws XMLException;

    public abstract boolean hasKey();

    public abstract JSAFE_PublicKey getKey();

    public abstract void setKey(JSAFE_PublicKey key) throws XMLException;

    public abstract boolean hasCertificate();

    /**
     * Unlike getKey, this takes a CertJ context and may throw XMLException, so reading
     * certificates can fail where reading the key cannot.
     */
    public abstract Certificate[] getCertificates(CertJ certj) throws XMLException;

    public abstract void setCertificates(Certificate[] certs);
}
