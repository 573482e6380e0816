package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class X509Data extends KeyInfo implements Cloneable, Serializable {

    private Vector certificates = null;
    private byte[] serialNumber = null;
    private X500Name issuerName = null;
    private X500Name subjectName = null;
    private SubjectKeyID subjectKeyID = null;
    private X509CRL crl = null;

    public X509Data() {
    }

    /**
     * Constructs an instance of X509Data Object.
     * Any of the arguments may be null.
     * @param	issuerName the issuer name of the issuer/serial entry
     * @param	serialNumber the serial number of the issuer/serial entry
     * @param	subjectName the subject name
     * @param	subjectKeyID the subject key identifier
     * @param	certs the certificates
     * @param	crl the CRL
     */
    public X509Data(
        X500Name issuerName, 
        byte[] serialNumber, 
        X500Name subjectName, 
        SubjectKeyID subjectKeyID, 
        X509Certificate[] certs, 
        X509CRL crl) {
        this.issuerName         = issuerName    ;
        this.serialNumber       = serialNumber  ;
        this.subjectName        = subjectName   ;
        this.subjectKeyID       = subjectKeyID  ;
        if(certs != null){
            certificates = new Vector(certs.length);
            for(int i=0; i<certs.length; i++){
                certificates.addElement(certs[i]);
            }
        }
        this.crl                = crl           ;
    }

    /**
     * @return	the KeyInfo type of X509Data
     */
    public int getKeyInfoType() {
        return 2;
    }

    /**
     * @return	the name of this KeyInfo type
     */
    public String getKeyInfoName() {
        return decryptString(-18682, 25814);
    }

    /**
     * generates a KeyInfo element.
     * @param document	A DOM document element
     * @param ns		A namespace
     * @param prefix	A prefix to use
     * @return  KeyInfo Element			the generated element
     * @exception XMLException Thrown if generation failed
     */
    public Element generateKeyInfo(Document document, String ns, String prefix) throws XMLException {
        //
        // check document
        //
        if(document == null) {
            throw new XMLException(decryptString(-18683, 31276)); 
        }

        Element keyInfo = document.createElementNS(ns, prefix +decryptString(-18676, -12959));
        keyInfo.appendChild(document.createTextNode(decryptString(-18674, -7794)));
        if(issuerName != null){
            if(serialNumber == null) throw new XMLException(decryptString(-18668, 26548));
            Element issuerSerial = document.createElementNS(ns, prefix +decryptString(-18669, -12172));
            keyInfo.appendChild(issuerSerial);
            keyInfo.appendChild(document.createTextNode(decryptString(-18672, -4352)));
            Element issuerElement = document.createElementNS(ns, prefix +decryptString(-18681, -18195));
            issuerElement.appendChild(document.createTextNode(issuerName.toString()));
            Element serialElement = document.createElementNS(ns, prefix +decryptString(-18675, -5697));
            serialElement.appendChild(document.createTextNode(ParserHandler.byteArrayToIntString(serialNumber, 0, serialNumber.length)));
            issuerSerial.appendChild(document.createTextNode(decryptString(-18685, 5142))); issuerSerial.appendChild(issuerElement); issuerSerial.appendChild(document.createTextNode(decryptString(-18687, -17767)));
            issuerSerial.appendChild(serialElement); issuerSerial.appendChild(document.createTextNode(decryptString(-18672, -4352)));
        }
        if(subjectName != null){
            Element subjectElement = document.createElementNS(ns, prefix +decryptString(-18657, -2884));
            subjectElement.appendChild(document.createTextNode(subjectName.toString()));
            keyInfo.appendChild(subjectElement);
            keyInfo.appendChild(document.createTextNode(decryptString(-18672, -4352)));
        }
        if(subjectKeyID != null)
        {
            Element e= document.createElementNS(ns, prefix +decryptString(-18661, -3489));
            byte[] ski = subjectKeyID.getKeyID();
            if (ski != null) {
                byte[] encodedSKI = Base64Transformer.encodeBase64(ski, 0, ski.length);
                e.appendChild(document.createTextNode(new String(encodedSKI)));
            }
            keyInfo.appendChild(e);
            keyInfo.appendChild(document.createTextNode(decryptString(-18672, -4352)));
        }
        try{
            if (crl != null) {
                Element e= document.createElementNS(ns, prefix +decryptString(-18688, -174));
                byte[] byteCRL = new byte[ crl.getDERLen(0) ];
                crl.getDEREncoding(byteCRL, 0, 0);
                byte[] encodedCRL = Base64Transformer.encodeBase64(byteCRL, 0, byteCRL.length);
                e.appendChild(document.createTextNode(new String(encodedCRL)));
                keyInfo.appendChild(e);
                keyInfo.appendChild(document.createTextNode(decryptString(-18672, -4352)));
            }

            if (certificates != null && certificates.size()>0){ 
                for(int i=0; i<certificates.size(); i++) {
                     Element e = document.createElementNS(ns, prefix +decryptString(-18671, -863));
                    if (certificates.elementAt(i) != null) {
                        byte[] byteCert = new byte[ ((X509Certificate)certificates.elementAt(i)).getDERLen(0) ];
                        ((X509Certificate)certificates.elementAt(i)).getDEREncoding(byteCert, 0, 0);
                        byte[] encodedCert = Base64Transformer.encodeBase64(byteCert, 0, byteCert.length);

                        e.appendChild(document.createTextNode(new String(encodedCert)));
                        keyInfo.appendChild(e);
                        if(i == (certificates.size()-1)) {
                            keyInfo.appendChild(document.createTextNode(decryptString(-18684, 22662)));
                        } else {
                            keyInfo.appendChild(document.createTextNode(decryptString(-18672, -4352)));
                        }
                    }
                }
            }
        }catch(CertificateException ce) {
            throw new XMLException(decryptString(-18667, 29661) + ce.getMessage());
        }
        return keyInfo;
    }

    /**
     * Parses a KeyInfo element. Takes a DOM KeyInfo Element
     * and then parses it.
     * @param element to be parsed
     * @param ns	namespace to use
     * @exception XMLException Thrown if the 
     * parse failed
     */
    public void parseKeyInfo(Element element, String ns) throws XMLException {
        try{
            if (element != null) {
                NodeList crlList = element.getElementsByTagNameNS(ns,decryptString(-18670, -19));
                if(crlList.getLength() > 0) {
                    Node node = crlList.item(0);
                    NodeList children = node.getChildNodes();
                    if(children.getLength() > 0) {
                        Node text = children.item(0);
                        String crlStr = text.getNodeValue();
                        byte[] byteCRL = Base64Transformer.decodeBase64Data(crlStr.getBytes(), 0, crlStr.getBytes().length);
                        crl = new X509CRL(byteCRL, 0, 0);
                    }
                }
                NodeList subjectNameList = element.getElementsByTagNameNS(ns,decryptString(-18665, 23555));
                if(subjectNameList.getLength() > 0) {
                    Node node = subjectNameList.item(0);
                    NodeList children = node.getChildNodes();
                    if(children.getLength() > 0) {
                        Node text = children.item(0);
                        String ownerStr = text.getNodeValue();
                        subjectName = new X500Name(trimTrailingSpaces(ownerStr.replace('\n', ' ')));
                    }
                }
                NodeList subjectKeyIDList = element.getElementsByTagNameNS(ns,decryptString(-18678, 23191));
                if(subjectKeyIDList.getLength() > 0) {
                    Node node = subjectKeyIDList.item(0);
                    NodeList children = node.getChildNodes();
                    if(children.getLength() > 0) {
                        Node text = children.item(0);
                        String skiStr = text.getNodeValue();
                        byte[] byteSKI = Base64Transformer.decodeBase64Data(skiStr.getBytes(), 0, skiStr.getBytes().length);
                        subjectKeyID = new SubjectKeyID(byteSKI, 0, byteSKI.length, false);
                    }
                }
                NodeList issuerNameList = element.getElementsByTagNameNS(ns,decryptString(-18666, 993));
                if(issuerNameList.getLength() > 0) {
                    NodeList serialNumberList = element.getElementsByTagNameNS(ns,decryptString(-18662, 19073));

                    if(serialNumberList.getLength() == 0) throw new XMLException(decryptString(-18680, 13666));
                    Node node = serialNumberList.item(0);
                    NodeList children = node.getChildNodes();
                    if(children.getLength() > 0) {
                        Node text = children.item(0);
                        String sernumStr = text.getNodeValue();
                        serialNumber = ParserHandler.intStringToByteArray(sernumStr);
                    }
                    node = issuerNameList.item(0);
                    children = node.getChildNodes();
                    if(children.getLength() > 0) {
                        Node text = children.item(0);
                        String issuerStr = text.getNodeValue();
                        issuerName = new X500Name(trimTrailingSpaces(issuerStr.replace('\n', ' ')));
                    }
                }
                NodeList certificateList = element.getElementsByTagNameNS(ns,decryptString(-18658, -12926));
                if(certificateList.getLength() > 0) {
                    if (certificates == null) {
                        certificates = new Vector(certificateList.getLength());
                    } else {
                        certificates.ensureCapacity(certificateList.getLength());
                        certificates.removeAllElements();
                    }

                    for(int i=0; i<certificateList.getLength(); i++) {
                        Node node = certificateList.item(i);
                        NodeList children = node.getChildNodes();
                        if(children.getLength() > 0) {
                            Node text = children.item(0);
                            String certStr = text.getNodeValue();

                            if (certStr != null) {
                                byte[] certBytes = Base64Transformer.decodeBase64Data(certStr.getBytes(), 0, certStr.getBytes().length);

                                if (certBytes != null) {
                                    certificates.insertElementAt(new X509Certificate(certBytes, 0, 0), i);
                                }
                            }
                        }
                    } 
                }
            }
        }catch(Exception e) {
            throw new XMLException(decryptString(-18673, 2217) + e.getMessage());
        }
    }

    /**
    * Takes a String and returns another String 
    * which doesn't have the trailing spaces.
    * @param inpStr Input string which may have trailing spaces
    * @return String modified string
    */

    private String trimTrailingSpaces(String inpStr){
        int lastIndex = inpStr.length();
        for(int i= lastIndex; i>0; i--){
            String tmpStr = inpStr.substring(i-1, i);
            if(!tmpStr.equals(" ")){
                return inpStr.substring(0, i);
            }
        }
        return "";
    }

    public void setX509SubjectName (X500Name subName) {subjectName = subName;}
    public void setX509IssuerSerial (X500Name issName, byte[] serial) {
        issuerName = issName;
        serialNumber = serial;
    }
    public void setX509SKI (SubjectKeyID subKeyID) {subjectKeyID = subKeyID;}
    public void setX509CRL (X509CRL x509CRL) {crl = x509CRL;}
    public void setKey (JSAFE_PublicKey key) throws XMLException {throw new XMLException(decryptString(-18660, 18705));}
    public void setCertificates(Certificate[] certs) {
         if(certs != null){
            if(certificates==null){
                certificates = new Vector(certs.length);
            } else{
                certificates.ensureCapacity(certs.length);
                certificates.removeAllElements();
            }

            for(int i=0; i<certs.length; i++){
                certificates.addElement(certs[i]);
            }
        }
    }

    /**
     * Returns the certificates held by this object. If there are
     * none, they are looked up through the database service of the
     * given CertJ object, using the issuer and serial number, the
     * subject name and the subject key identifier.
     * @param certj	CertJ object
     * @return Certificate Object type
     * @exception XMLException thrown if there's an error
     */
    public Certificate[] getCertificates(CertJ certj) throws XMLException{
        DatabaseService database = null;
        Vector certVec = new Vector();
        int i = 0;
        int j = 0;

        if(certificates != null){
            X509Certificate[] certs = new X509Certificate[certificates.size()];
            certificates.copyInto(certs);
            return certs;
        }

        if(certj == null) throw new XMLException(decryptString(-18664, -19349));

        try{
            database = (DatabaseService) certj.bindServices(1);
            if (crl != null) {
                database.insertCRL(crl);
            }
            if(issuerName != null && serialNumber != null)
            {
                database.selectCertificateByIssuerAndSerialNumber(issuerName, serialNumber, certVec);
            }
            else if (serialNumber != null || issuerName != null) {
                throw new XMLException(decryptString(-18677, -20294));
            }

            if(subjectName != null) 
            {
                if(certVec.size() == 0) {
                    database.selectCertificateBySubject(subjectName, certVec);
                } else {
                    for (i = 0; i < certVec.size(); i++) {
                        if (((X509Certificate) (certVec.elementAt(i))).compareSubjectName(subjectName)) {
                            if(certificates==null) certificates =  new Vector();
                            certificates.addElement(certVec.elementAt(i));
                        }
                    }
                }
            }
            if(subjectKeyID != null) {
                byte[] certKeyID = null;
                byte[] wantedKeyID = null;
                X509V3Extensions certExtensions = null;
                if(certVec.size() != 0) {
                    for(i=0; i<certVec.size(); i++) {
                        certExtensions = ((X509Certificate) (certVec.elementAt(i))).getExtensions();
                        if (certExtensions == null)
                            continue;
                        SubjectKeyID ski = (SubjectKeyID) certExtensions.getExtensionByType(14);
                        if (ski != null) {
                            certKeyID = ski.getKeyID();
                            wantedKeyID = subjectKeyID.getKeyID();
                            if (CertJUtils.byteArraysEqual(certKeyID, wantedKeyID) && (certificates == null || !certificates.contains(certVec.elementAt(i))))
                            {
                                if(certificates==null) certificates = new Vector();
                                certificates.addElement(certVec.elementAt(i));
                            }
                        }
                    }
                }else if(certVec.size() == 0)
                {
                    // Try selecting by the subject key ID
                    certExtensions = new X509V3Extensions(1);
                    certExtensions.addV3Extension(subjectKeyID);
                    database.selectCertificateByExtensions(null, certExtensions, certVec);   
                }   
            }             
            if(certVec.size() == 0) throw new XMLException(decryptString(-18679, -3533));
            if (certificates == null) {
                certificates = new Vector(certVec.size());

                for(j=0; j<certVec.size(); j++) {
                    certificates.addElement(certVec.elementAt(j));
                }
            }

            X509Certificate[] certs = new X509Certificate[certificates.size()];
            certificates.copyInto(certs);
            return certs;
        }
        catch(CertJException cje){
            throw new XMLException(decryptString(-18663, 1319) + cje.getMessage());
        } catch (CertificateException cfe) {
            throw new XMLException(decryptString(-18686, -11013) + cfe.getMessage());
        }
    }

    public X509CRL getX509CRL(){
        return crl;
    }

    public SubjectKeyID getX509SKI () {
        return subjectKeyID;
    }
    public X500Name getX509SubjectName () {
        return subjectName;
    }
    public X500Name getX509IssuerName () {
        return issuerName;
    }
    public byte[] getSerialNum(){
        return serialNumber;
    }
    public boolean hasKey () {return false;}
    public JSAFE_PublicKey getKey () {return null;}

/**
 * This method will return true if the KeyInfo Object
 * contains the certificates/objects required to construct
 * a Certificate Object.
 * @return True if this KeyInfo object has sufficient information to
 * construct a certificate object
 */     
    public boolean hasCertificate(){
        if ((certificates == null) && 
                ((serialNumber == null || issuerName == null) && 
                subjectKeyID == null && subjectName == null)) 
        {
                return false;
        }
        return true;
    }

   /**
    * Clones X509Data.
    * @return The cloned instance.
    */     
    public Object clone() throws CloneNotSupportedException {

        X509Data newX509Data = (X509Data) super.clone();

        // do deep copy
        if(issuerName != null) newX509Data.issuerName = (X500Name) issuerName.clone();
        if(serialNumber != null) newX509Data.serialNumber = serialNumber.clone();
        if(subjectName != null) newX509Data.subjectName = (X500Name) subjectName.clone();
        if(subjectKeyID != null) newX509Data.subjectKeyID = (SubjectKeyID) subjectKeyID.clone();
        if(certificates != null) {
            newX509Data.certificates = new Vector(certificates.size());
            for(int i=0; i<certificates.size(); i++){
                newX509Data.certificates.addElement(((X509Certificate)certificates.elementAt(i)).clone());
            }
        }
        if (crl != null) newX509Data.crl = (X509CRL) crl.clone();

        return newX509Data;
    }

    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;

    // Unpacks the masked string table from its two packed blocks.
    static {
        String[] table = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u001c';
        int offset = -1;
        while (packedLength > 0) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 110;
                    break;
                case 4:
                    mask = 58;
                    break;
                case 5:
                    mask = 6;
                    break;
                default:
                    mask = 51;
                    break;
                }
                chars[k] = (char) (chars[k] ^ (26 ^ mask));
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        packed = "";
        packedLength = packed.length();
        chunkLength = '\u000f';
        offset = -1;
        while (packedLength > 0) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 110;
                    break;
                case 4:
                    mask = 58;
                    break;
                case 5:
                    mask = 6;
                    break;
                default:
                    mask = 51;
                    break;
                }
                chars[k] = (char) (chars[k] ^ (32 ^ mask));
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        encryptedStrings = table;
        decryptedStrings = new String[31];
    }

    // Decodes an entry of the string table on first use and caches it.
    private static String decryptString(int id, int key) {
        int index = (id ^ 0xffffb702) & 0xffff;
        if (encryptedStrings[index] == null) return "";
        if (decryptedStrings[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            int seed;
            switch (chars[0] & 0xff) {
            case 0:
                seed = 12;
                break;
            case 1:
                seed = 20;
                break;
            case 2:
                seed = 135;
                break;
            case 3:
                seed = 134;
                break;
            case 4:
                seed = 110;
                break;
            case 5:
                seed = 144;
                break;
            case 6:
                seed = 38;
                break;
            case 7:
                seed = 66;
                break;
            case 8:
                seed = 223;
                break;
            case 9:
                seed = 76;
                break;
            case 10:
                seed = 176;
                break;
            case 11:
                seed = 61;
                break;
            case 12:
                seed = 6;
                break;
            case 13:
                seed = 209;
                break;
            case 14:
                seed = 190;
                break;
            case 15:
                seed = 75;
                break;
            case 16:
                seed = 247;
                break;
            case 17:
                seed = 114;
                break;
            case 18:
                seed = 26;
                break;
            case 19:
                seed = 41;
                break;
            case 20:
                seed = 197;
                break;
            case 21:
                seed = 10;
                break;
            case 22:
                seed = 163;
                break;
            case 23:
                seed = 37;
                break;
            case 24:
                seed = 4;
                break;
            case 25:
                seed = 137;
                break;
            case 26:
                seed = 55;
                break;
            case 27:
                seed = 206;
                break;
            case 28:
                seed = 48;
                break;
            case 29:
                seed = 143;
                break;
            case 30:
                seed = 136;
                break;
            case 31:
                seed = 191;
                break;
            case 32:
                seed = 123;
                break;
            case 33:
                seed = 99;
                break;
            case 34:
                seed = 106;
                break;
            case 35:
                seed = 115;
                break;
            case 36:
                seed = 255;
                break;
            case 37:
                seed = 29;
                break;
            case 38:
                seed = 226;
                break;
            case 39:
                seed = 153;
                break;
            case 40:
                seed = 8;
                break;
            case 41:
                seed = 192;
                break;
            case 42:
                seed = 124;
                break;
            case 43:
                seed = 44;
                break;
            case 44:
                seed = 157;
                break;
            case 45:
                seed = 182;
                break;
            case 46:
                seed = 31;
                break;
            case 47:
                seed = 18;
                break;
            case 48:
                seed = 14;
                break;
            case 49:
                seed = 148;
                break;
            case 50:
                seed = 243;
                break;
            case 51:
                seed = 42;
                break;
            case 52:
                seed = 200;
                break;
            case 53:
                seed = 60;
                break;
            case 54:
                seed = 65;
                break;
            case 55:
                seed = 40;
                break;
            case 56:
                seed = 117;
                break;
            case 57:
                seed = 170;
                break;
            case 58:
                seed = 104;
                break;
            case 59:
                seed = 133;
                break;
            case 60:
                seed = 241;
                break;
            case 61:
                seed = 188;
                break;
            case 62:
                seed = 15;
                break;
            case 63:
                seed = 118;
                break;
            case 64:
                seed = 175;
                break;
            case 65:
                seed = 231;
                break;
            case 66:
                seed = 43;
                break;
            case 67:
                seed = 109;
                break;
            case 68:
                seed = 230;
                break;
            case 69:
                seed = 210;
                break;
            case 70:
                seed = 67;
                break;
            case 71:
                seed = 68;
                break;
            case 72:
                seed = 107;
                break;
            case 73:
                seed = 246;
                break;
            case 74:
                seed = 32;
                break;
            case 75:
                seed = 47;
                break;
            case 76:
                seed = 100;
                break;
            case 77:
                seed = 74;
                break;
            case 78:
                seed = 215;
                break;
            case 79:
                seed = 45;
                break;
            case 80:
                seed = 193;
                break;
            case 81:
                seed = 184;
                break;
            case 82:
                seed = 213;
                break;
            case 83:
                seed = 105;
                break;
            case 84:
                seed = 152;
                break;
            case 85:
                seed = 57;
                break;
            case 86:
                seed = 212;
                break;
            case 87:
                seed = 244;
                break;
            case 88:
                seed = 248;
                break;
            case 89:
                seed = 87;
                break;
            case 90:
                seed = 183;
                break;
            case 91:
                seed = 127;
                break;
            case 92:
                seed = 196;
                break;
            case 93:
                seed = 198;
                break;
            case 94:
                seed = 249;
                break;
            case 95:
                seed = 50;
                break;
            case 96:
                seed = 219;
                break;
            case 97:
                seed = 19;
                break;
            case 98:
                seed = 13;
                break;
            case 99:
                seed = 86;
                break;
            case 100:
                seed = 250;
                break;
            case 101:
                seed = 64;
                break;
            case 102:
                seed = 2;
                break;
            case 103:
                seed = 162;
                break;
            case 104:
                seed = 81;
                break;
            case 105:
                seed = 221;
                break;
            case 106:
                seed = 189;
                break;
            case 107:
                seed = 85;
                break;
            case 108:
                seed = 63;
                break;
            case 109:
                seed = 238;
                break;
            case 110:
                seed = 169;
                break;
            case 111:
                seed = 96;
                break;
            case 112:
                seed = 5;
                break;
            case 113:
                seed = 201;
                break;
            case 114:
                seed = 154;
                break;
            case 115:
                seed = 78;
                break;
            case 116:
                seed = 130;
                break;
            case 117:
                seed = 155;
                break;
            case 118:
                seed = 216;
                break;
            case 119:
                seed = 141;
                break;
            case 120:
                seed = 21;
                break;
            case 121:
                seed = 166;
                break;
            case 122:
                seed = 140;
                break;
            case 123:
                seed = 205;
                break;
            case 124:
                seed = 151;
                break;
            case 125:
                seed = 116;
                break;
            case 126:
                seed = 202;
                break;
            case 127:
                seed = 80;
                break;
            case 128:
                seed = 165;
                break;
            case 129:
                seed = 158;
                break;
            case 130:
                seed = 70;
                break;
            case 131:
                seed = 173;
                break;
            case 132:
                seed = 203;
                break;
            case 133:
                seed = 225;
                break;
            case 134:
                seed = 128;
                break;
            case 135:
                seed = 98;
                break;
            case 136:
                seed = 220;
                break;
            case 137:
                seed = 242;
                break;
            case 138:
                seed = 33;
                break;
            case 139:
                seed = 11;
                break;
            case 140:
                seed = 25;
                break;
            case 141:
                seed = 27;
                break;
            case 142:
                seed = 222;
                break;
            case 143:
                seed = 232;
                break;
            case 144:
                seed = 233;
                break;
            case 145:
                seed = 82;
                break;
            case 146:
                seed = 174;
                break;
            case 147:
                seed = 103;
                break;
            case 148:
                seed = 93;
                break;
            case 149:
                seed = 90;
                break;
            case 150:
                seed = 168;
                break;
            case 151:
                seed = 92;
                break;
            case 152:
                seed = 208;
                break;
            case 153:
                seed = 126;
                break;
            case 154:
                seed = 120;
                break;
            case 155:
                seed = 150;
                break;
            case 156:
                seed = 59;
                break;
            case 157:
                seed = 160;
                break;
            case 158:
                seed = 252;
                break;
            case 159:
                seed = 234;
                break;
            case 160:
                seed = 95;
                break;
            case 161:
                seed = 132;
                break;
            case 162:
                seed = 167;
                break;
            case 163:
                seed = 73;
                break;
            case 164:
                seed = 49;
                break;
            case 165:
                seed = 227;
                break;
            case 166:
                seed = 102;
                break;
            case 167:
                seed = 125;
                break;
            case 168:
                seed = 16;
                break;
            case 169:
                seed = 54;
                break;
            case 170:
                seed = 39;
                break;
            case 171:
                seed = 91;
                break;
            case 172:
                seed = 171;
                break;
            case 173:
                seed = 195;
                break;
            case 174:
                seed = 180;
                break;
            case 175:
                seed = 71;
                break;
            case 176:
                seed = 145;
                break;
            case 177:
                seed = 9;
                break;
            case 178:
                seed = 97;
                break;
            case 179:
                seed = 172;
                break;
            case 180:
                seed = 149;
                break;
            case 181:
                seed = 218;
                break;
            case 182:
                seed = 179;
                break;
            case 183:
                seed = 111;
                break;
            case 184:
                seed = 113;
                break;
            case 185:
                seed = 112;
                break;
            case 186:
                seed = 207;
                break;
            case 187:
                seed = 77;
                break;
            case 188:
                seed = 3;
                break;
            case 189:
                seed = 178;
                break;
            case 190:
                seed = 36;
                break;
            case 191:
                seed = 235;
                break;
            case 192:
                seed = 72;
                break;
            case 193:
                seed = 46;
                break;
            case 194:
                seed = 69;
                break;
            case 195:
                seed = 17;
                break;
            case 196:
                seed = 58;
                break;
            case 197:
                seed = 79;
                break;
            case 198:
                seed = 245;
                break;
            case 199:
                seed = 34;
                break;
            case 200:
                seed = 119;
                break;
            case 201:
                seed = 23;
                break;
            case 202:
                seed = 56;
                break;
            case 203:
                seed = 7;
                break;
            case 204:
                seed = 22;
                break;
            case 205:
                seed = 181;
                break;
            case 206:
                seed = 177;
                break;
            case 207:
                seed = 101;
                break;
            case 208:
                seed = 53;
                break;
            case 209:
                seed = 253;
                break;
            case 210:
                seed = 138;
                break;
            case 211:
                seed = 199;
                break;
            case 212:
                seed = 122;
                break;
            case 213:
                seed = 156;
                break;
            case 214:
                seed = 240;
                break;
            case 215:
                seed = 204;
                break;
            case 216:
                seed = 108;
                break;
            case 217:
                seed = 121;
                break;
            case 218:
                seed = 211;
                break;
            case 219:
                seed = 62;
                break;
            case 220:
                seed = 159;
                break;
            case 221:
                seed = 239;
                break;
            case 222:
                seed = 35;
                break;
            case 223:
                seed = 185;
                break;
            case 224:
                seed = 186;
                break;
            case 225:
                seed = 146;
                break;
            case 226:
                seed = 88;
                break;
            case 227:
                seed = 94;
                break;
            case 228:
                seed = 139;
                break;
            case 229:
                seed = 236;
                break;
            case 230:
                seed = 194;
                break;
            case 231:
                seed = 28;
                break;
            case 232:
                seed = 83;
                break;
            case 233:
                seed = 251;
                break;
            case 234:
                seed = 89;
                break;
            case 235:
                seed = 1;
                break;
            case 236:
                seed = 217;
                break;
            case 237:
                seed = 129;
                break;
            case 238:
                seed = 214;
                break;
            case 239:
                seed = 161;
                break;
            case 240:
                seed = 30;
                break;
            case 241:
                seed = 84;
                break;
            case 242:
                seed = 237;
                break;
            case 243:
                seed = 131;
                break;
            case 244:
                seed = 52;
                break;
            case 245:
                seed = 142;
                break;
            case 246:
                seed = 51;
                break;
            case 247:
                seed = 187;
                break;
            case 248:
                seed = 0;
                break;
            case 249:
                seed = 147;
                break;
            case 250:
                seed = 224;
                break;
            case 251:
                seed = 254;
                break;
            case 252:
                seed = 228;
                break;
            case 253:
                seed = 229;
                break;
            case 254:
                seed = 24;
                break;
            default:
                seed = 164;
                break;
            }
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0)
                evenKey += 256;
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0)
                oddKey += 256;
            for (int k = 0; k < chars.length; k++) {
                if (k % 2 == 0) {
                    chars[k] = (char) (chars[k] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xff;
                } else {
                    chars[k] = (char) (chars[k] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xff;
                }
            }
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }
}
