/*
 * Holds the header fields of a CMP message and converts them to and from DER. One constructor
 * BER-decodes a received header and fills the fields from the matching containers. The other
 * builds an outgoing header from request context and protection info, and it creates the
 * transaction id and a fresh sender nonce. derEncode writes the fields back in the same container
 * order the decoder reads them. Error text for every CMPException comes from lookupString, which
 * decodes entries of a static table built once at class load.
 */
package com.rsa.certj.provider.pki.cmp;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN1Template;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.GenTimeContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.asn1.UTF8StringContainer;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.GeneralName;
import com.rsa.certj.cert.extensions.GeneralNames;
import com.rsa.certj.cert.extensions.SubjectAltName;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.util.Date;

/**
 * PKI header used by CMP.
 *
 */
class PKIHeader {
  /**
   * Starts at -1. The building constructor always sets it to 2, while the decoding constructor
   * takes whatever integer the message carries.
   */
  protected int pvno;
  /**
   * Sender and recipient may stay null after building, for example under PBM protection or with no
   * recipient certificate; derEncode replaces a null with an empty name before encoding.
   */
  protected GeneralName sender;
  protected GeneralName recipient;
  protected Date messageTime;
  protected CmpBytes protectionAlg;
  /**
   * Each CmpBytes field stays null when the element is absent. A present element with zero length
   * is kept as non-null, but taggedContainer leaves it out when re-encoding.
   */
  protected CmpBytes senderKID;
  protected CmpBytes recipKID;
  protected CmpBytes transactionID;
  protected CmpBytes senderNonce;
  protected CmpBytes recipNonce;
  private final int blockSize;
  private final int nonceSize;
  private final int digestLen;
  /**
   * Null means the free text element is absent. After decoding, a zero-length or missing UTF-8
   * element becomes "" at its index, so indexes match the element order.
   */
  protected String[] freeText;
  protected TypeAndValue[] generalInfo;
  
  /**
   * Parses a DER header starting at derIndex; only the version, sender and recipient are required,
   * and the other fields stay null when their elements are absent.
   */
  protected PKIHeader(byte[] dermes, int derIndex) throws CMPException {
    this.pvno = -1;
    this.sender = null;
    this.recipient = null;
    this.messageTime = null;
    this.protectionAlg = null;
    this.senderKID = null;
    this.recipKID = null;
    this.transactionID = null;
    this.senderNonce = null;
    this.recipNonce = null;
    this.freeText = null;
    this.generalInfo = null;
    this.blockSize = 16;
    this.nonceSize = 16;
    this.digestLen = 16;
    IntegerContainer version;
    EncodedContainer snd;
    EncodedContainer rcpt;
    GenTimeContainer time;
    EncodedContainer prot;
    OctetStringContainer sKid;
    OctetStringContainer rKid;
    OctetStringContainer tid;
    OctetStringContainer sNonce;
    OctetStringContainer rNonce;
    OfContainer ft;
    OfContainer gi;
    try {
      EndContainer end = new EndContainer();
      SequenceContainer seq = new SequenceContainer(0);
      version = new IntegerContainer(0);
      snd = new EncodedContainer(ASN1.ANY);
      rcpt = new EncodedContainer(ASN1.ANY);
      time = new GenTimeContainer(10551296);
      prot = new EncodedContainer(10563585);
      sKid = new OctetStringContainer(10551298);
      rKid = new OctetStringContainer(10551299);
      tid = new OctetStringContainer(10551300);
      sNonce = new OctetStringContainer(10551301);
      rNonce = new OctetStringContainer(10551302);
      ft = new OfContainer(10551303, ASN1.SEQUENCE, new EncodedContainer(ASN1.UTF8_STRING));
      gi = new OfContainer(10551304, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
      // The array order is the wire order and must match the contents array in derEncode, or a
      // header written by this class could not be read back.
      ASN1Container[] cons = new ASN1Container[] { seq, version, snd, rcpt, time, prot,
          sKid, rKid, tid, sNonce, rNonce, ft, gi, end };
      // One decode pass fills every container; after this, each optional container's dataPresent
      // flag shows whether its element was present.
      ASN1.berDecode(dermes, derIndex, cons);
    } catch (ASN_Exception e) {
      throw new CMPException(lookupString(-21309, 724) + e.getMessage() + lookupString(-21308, -26302));
    }
    try {
      // A version that cannot be read as an int is reported as its own CMPException, separate from
      // the structural decode failure above.
      this.pvno = version.getValueAsInt();
    } catch (ASN_Exception e) {
      throw new CMPException(lookupString(-21296, -16395) + e.getMessage() + lookupString(-21308, -26302));
    }
    // nameFromContainer throws when the element is missing or empty, so a header without a sender
    // or recipient is rejected here rather than given an empty name.
    this.sender = nameFromContainer(snd, lookupString(-21312, -23970));
    this.recipient = nameFromContainer(rcpt, lookupString(-21294, 3019));
    if(time.dataPresent) {
      this.messageTime = time.theTime;
    }
    // protectionAlg keeps the raw encoded element, tag and length included, which lets derEncode
    // write it back unchanged through an EncodedContainer.
    this.protectionAlg = this.bytesFromContainer(prot);
    this.senderKID = this.bytesFromContainer(sKid);
    this.recipKID = this.bytesFromContainer(rKid);
    this.transactionID = this.bytesFromContainer(tid);
    this.senderNonce = this.bytesFromContainer(sNonce);
    this.recipNonce = this.bytesFromContainer(rNonce);
    if(ft.dataPresent) {
      int count = ft.getContainerCount();
      this.freeText = new String[count];
      for(int j = 0; j < count; ++j) {
        try {
          ASN1Container element = ft.containerAt(j);
          // Each SEQUENCE OF element was captured as raw UTF8String encoding, so it is decoded a
          // second time to reach the text bytes.
          UTF8StringContainer text = new UTF8StringContainer(0);
          ASN1Container[] cons2 = new ASN1Container[] { text };
          ASN1.berDecode(element.data, element.dataOffset, cons2);
          if(text.dataPresent && text.dataLen != 0) {
            this.freeText[j] = new String(text.data, text.dataOffset, text.dataLen, java.nio.charset.StandardCharsets.UTF_8);
          } else {
            this.freeText[j] = "";
          }
        } catch (ASN_Exception e) {
          throw new CMPException(lookupString(-21306, -830) + e.getMessage() + lookupString(-21308, -26302));
        }
      }
    }
    // Each general info element is handed to TypeAndValue to parse; a parse failure in any entry
    // rejects the whole header.
    if(gi.dataPresent) {
      int count = gi.getContainerCount();
      this.generalInfo = new TypeAndValue[count];
      for(int j = 0; j < count; ++j) {
        try {
          ASN1Container element = gi.containerAt(j);
          this.generalInfo[j] = new TypeAndValue(element.data, element.dataOffset, 0);
        } catch (ASN_Exception e) {
          throw new CMPException(lookupString(-21302, 9247) + e.getMessage() + lookupString(-21308, -26302));
        }
      }
    }
  }
  
  /**
   * Builds an outgoing header. Call order matters: protection info sets the names and key ids
   * first, then altProt may set the algorithm, and the transaction id is ensured in the context
   * before it is read back.
   */
  protected PKIHeader(CMPRequestCommon context, CMPProtectInfo prot, byte[] altProt,
                      JSAFE_SecureRandom rand) throws CMPException {
    this.pvno = -1;
    this.sender = null;
    this.recipient = null;
    this.messageTime = null;
    this.protectionAlg = null;
    this.senderKID = null;
    this.recipKID = null;
    this.transactionID = null;
    this.senderNonce = null;
    this.recipNonce = null;
    this.freeText = null;
    this.generalInfo = null;
    this.blockSize = 16;
    this.nonceSize = 16;
    this.digestLen = 16;
    int ver = context.getVersion();
    // Any positive version other than 2 is refused; zero or negative means unset. For example,
    // version 1 throws, while version 0 or 2 both give pvno 2.
    if(ver > 0 && ver != 2) {
      throw new CMPException(lookupString(-21298, -26886) + context.getVersion() + lookupString(-21291, -26083) + 2
          + lookupString(-21308, -26302));
    } else {
      this.pvno = 2;
      // applyProtection never sets protectionAlg, so it stays null unless altProt is supplied
      // below.
      this.applyProtection(prot);
      this.messageTime = context.getMessageTime();
      if(altProt != null) {
        this.protectionAlg = new CmpBytes(this, altProt, null);
      }
      // This runs after applyProtection, so a key id taken from the recipient certificate is
      // cleared and the built header carries none. The recipient name set there is kept.
      this.recipKID = null;
      // A generated id is stored in the context as well, so later messages that share this context
      // reuse it; reading context.getTransactionID on the next line depends on this call coming
      // first.
      this.ensureTransactionId(context, rand);
      this.transactionID = new CmpBytes(this, context.getTransactionID(), null);
      // A new 16-byte nonce is drawn for every header built, and randomBytes keeps its first byte
      // below 128.
      this.senderNonce = new CmpBytes(this, this.randomBytes(rand, 16), null);
      // recipNonce is set only when the context already holds one, normally echoed from an earlier
      // response; otherwise it stays null and is not encoded.
      if(context.getRecipNonce() != null) {
        this.recipNonce = new CmpBytes(this, context.getRecipNonce(), null);
      }
      this.freeText = context.getFreeText();
      this.generalInfo = context.getGeneralInfo();
    }
  }
  
  /**
   * Null prot leaves both names and key ids null. Under PBM protection only the sender key id is
   * set, so the sender name stays null and derEncode later writes an empty name.
   */
  private void applyProtection(CMPProtectInfo prot) throws CMPException {
    if(prot != null) {
      if(prot.pbmProtected()) {
        this.senderKID = new CmpBytes(this, prot.getKeyID(), null);
      } else {
        X509Certificate senderCert = prot.getSenderCert();
        this.sender = this.nameFromCert(senderCert);
        this.senderKID = this.keyIdFromCert(senderCert);
      }
      // A recipient certificate is optional in both protection modes; without one, the recipient
      // name stays null here.
      X509Certificate target = prot.getRecipCert();
      if(target != null) {
        this.recipient = this.nameFromCert(target);
        this.recipKID = this.keyIdFromCert(target);
      }
    }
  }
  
  /**
   * Chooses the certificate's subject name when it has at least one RDN. Otherwise it takes the
   * first entry of the alternative name extension, and falls back to an empty name, so it never
   * returns null.
   */
  private GeneralName nameFromCert(X509Certificate cert) throws CMPException {
    GeneralName altName = null;
    X500Name theName = cert.getSubjectName();
    // A subject with zero RDNs counts the same as no subject, which sends lookup to the
    // extensions.
    if(theName == null || theName.getRDNCount() == 0) {
      X509V3Extensions exts = cert.getExtensions();
      if(exts != null) {
        SubjectAltName san = null;
        try {
          san = (SubjectAltName)exts.getExtensionByType(17);
        } catch (CertificateException e) {
          throw new CMPException(lookupString(-21304, 28025) + e.getMessage() + lookupString(-21297, 28547));
        }
        if(san != null) {
          try {
            GeneralNames names = san.getGeneralNames();
            // Only index 0 is used; a certificate with several alternative names contributes just
            // the first one.
            if(names != null && names.getNameCount() > 0) {
              altName = names.getGeneralName(0);
            }
          } catch (NameException e) {
            throw new CMPException(lookupString(-21299, 2701) + e.getMessage() + lookupString(-21308, -26302));
          }
        }
      }
    } else {
      try {
        altName = new GeneralName();
        altName.setGeneralName(theName, 5);
      } catch (NameException e) {
        throw new CMPException(lookupString(-21305, 5239) + e.getMessage() + lookupString(-21308, -26302));
      }
    }
    if(altName == null) {
      altName = this.emptyGeneralName();
    }
    return altName;
  }
  
  /**
   * Returns the subject key identifier as CmpBytes. It returns null when the certificate has no
   * extensions or no such extension, and then the header simply omits that key id.
   */
  private CmpBytes keyIdFromCert(X509Certificate cert) throws CMPException {
    X509V3Extensions exts = cert.getExtensions();
    if(exts != null) {
      SubjectKeyID keyID = null;
      try {
        keyID = (SubjectKeyID)exts.getExtensionByType(14);
      } catch (CertificateException e) {
        throw new CMPException(lookupString(-21290, -2512) + e.getMessage() + lookupString(-21308, -26302));
      }
      return keyID == null?null:new CmpBytes(this, keyID.getKeyID(), null);
    } else {
      return null;
    }
  }
  
  /**
   * Writes sender and recipient into this object when they are null, so calling this method
   * changes the header's state. Each optional field becomes an OPTIONAL container with dataPresent
   * false when absent, so it adds no bytes.
   */
  protected byte[] derEncode() throws CMPException {
    if(this.sender == null) {
      this.sender = this.emptyGeneralName();
    }
    if(this.recipient == null) {
      this.recipient = this.emptyGeneralName();
    }
    byte[] sDERBytes;
    try {
      // The name is sized with getDERLen and then written into an array of exactly that length, so
      // it can be embedded as a ready-made encoding.
      sDERBytes = new byte[this.sender.getDERLen(0)];
      this.sender.getDEREncoding(sDERBytes, 0, 0);
    } catch (NameException e) {
      throw new CMPException(lookupString(-21303, 26122) + e.getMessage() + lookupString(-21308, -26302));
    }
    byte[] rDERBytes;
    try {
      rDERBytes = new byte[this.recipient.getDERLen(0)];
      this.recipient.getDEREncoding(rDERBytes, 0, 0);
    } catch (NameException e) {
      throw new CMPException(lookupString(-21310, 23137) + e.getMessage() + lookupString(-21308, -26302));
    }
    byte[] encoding;
    try {
      EndContainer end = new EndContainer();
      SequenceContainer seq = new SequenceContainer(0, true, 0);
      IntegerContainer version = new IntegerContainer(0, true, 0, this.pvno);
      EncodedContainer snd = new EncodedContainer(0, true, 0, sDERBytes, 0, sDERBytes.length);
      EncodedContainer rcpt = new EncodedContainer(0, true, 0, rDERBytes, 0, rDERBytes.length);
      GenTimeContainer time;
      if(this.messageTime == null) {
        time = new GenTimeContainer(ASN1.OPTIONAL, false, 0, null);
      } else {
        time = new GenTimeContainer(10551296, true, 0, this.messageTime);
      }
      EncodedContainer prot;
      if(this.protectionAlg == null) {
        prot = new EncodedContainer(ASN1.OPTIONAL, false, 0, null, 0, 0);
      } else {
        prot = new EncodedContainer(0, true, 0, CmpBytes.dataOf(this.protectionAlg),
            CmpBytes.offsetOf(this.protectionAlg), CmpBytes.lengthOf(this.protectionAlg));
      }
      // Passing tags 2 through 6 gives the same option values, 10551298 through 10551302, that the
      // decoding constructor uses for these five fields, which keeps the round trip consistent.
      ASN1Container sKid = this.taggedContainer(this.senderKID, 2);
      ASN1Container rKid = this.taggedContainer(this.recipKID, 3);
      ASN1Container tid = this.taggedContainer(this.transactionID, 4);
      ASN1Container sNonce = this.taggedContainer(this.senderNonce, 5);
      ASN1Container rNonce = this.taggedContainer(this.recipNonce, 6);
      OfContainer ft;
      // An empty but non-null array still produces a present SEQUENCE OF with no items, unlike
      // null, which omits the element entirely.
      if(this.freeText != null) {
        ft = new OfContainer(10551303, true, 0, ASN1.SEQUENCE, new EncodedContainer(ASN1.UTF8_STRING));
        for(int i = 0; i < this.freeText.length; ++i) {
          byte[] text = this.freeText[i].getBytes(java.nio.charset.StandardCharsets.UTF_8);
          try {
            ft.addContainer(new UTF8StringContainer(0, true, 0, text, 0, text.length));
          } catch (ASN_Exception e) {
            throw new CMPException(lookupString(-21300, 6775) + e.getMessage() + lookupString(-21308, -26302));
          }
        }
      } else {
        ft = new OfContainer(ASN1.OPTIONAL, false, 0, 0, null);
      }
      OfContainer gi;
      if(this.generalInfo != null) {
        gi = new OfContainer(10551304, true, 0, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
        for(int i = 0; i < this.generalInfo.length; ++i) {
          TypeAndValue entry = this.generalInfo[i];
          // Each entry is first encoded into its own array sized by getDERLen, then added as a raw
          // encoded element.
          byte[] der = new byte[entry.getDERLen(0)];
          entry.getDEREncoding(der, 0, 0);
          EncodedContainer tempContainer = new EncodedContainer(0, true, 0, der, 0, der.length);
          try {
            gi.addContainer(tempContainer);
          } catch (ASN_Exception e) {
            throw new CMPException(lookupString(-21293, 19554) + e.getMessage() + lookupString(-21308, -26302));
          }
        }
      } else {
        gi = new OfContainer(ASN1.OPTIONAL, false, 0, 0, null);
      }
      ASN1Container[] contents = new ASN1Container[] { seq, version, snd, rcpt, time, prot,
          sKid, rKid, tid, sNonce, rNonce, ft, gi, end };
      ASN1Template template = new ASN1Template(contents);
      // derEncodeInit returns the total encoded length; the output buffer is sized from it before
      // derEncode fills it from offset 0.
      int len = template.derEncodeInit();
      encoding = new byte[len];
      template.derEncode(encoding, 0);
    } catch (ASN_Exception e) {
      throw new CMPException(lookupString(-21295, 28286) + e.getMessage() + lookupString(-21308, -26302));
    }
    return encoding;
  }
  
  /**
   * Each getter returns null for an absent field; otherwise it returns the bytes that
   * CmpBytes.bytesOf gives for the stored value.
   */
  protected byte[] getSenderKID() {
    return this.copyOf(this.senderKID);
  }
  
  protected byte[] getRecipKID() {
    return this.copyOf(this.recipKID);
  }
  
  protected byte[] getSenderNonce() {
    return this.copyOf(this.senderNonce);
  }
  
  protected byte[] getRecipNonce() {
    return this.copyOf(this.recipNonce);
  }
  
  protected byte[] getTransactionID() {
    return this.copyOf(this.transactionID);
  }
  
  protected byte[] getProtectionAlg() {
    return this.copyOf(this.protectionAlg);
  }
  
  private byte[] copyOf(CmpBytes bytes) {
    return bytes == null?null:CmpBytes.bytesOf(bytes);
  }
  
  /**
   * Uses the context's transaction id when one is set. Only when it is null does this draw 16
   * random bytes and write them back into the context.
   */
  private void ensureTransactionId(CMPRequestCommon context, JSAFE_SecureRandom rand) throws CMPException {
    byte[] tid = context.getTransactionID();
    if(tid == null) {
      tid = this.randomBytes(rand, 16);
      context.setTransactionID(tid);
    }
  }
  
  // Regenerates until the high bit of the first byte is clear.
  private byte[] randomBytes(JSAFE_SecureRandom rand, int len) {
    byte[] out = new byte[len];
    // For example, a first byte of 0x9A has its high bit set and triggers another full draw. On
    // average about two draws are needed, and the length stays fixed.
    do {
      rand.generateRandomBytes(out, 0, out.length);
    } while((out[0] & 128) != 0);
    return out;
  }
  
  /**
   * Creates a name wrapping an X500Name with no RDNs. This fills the required sender or recipient
   * slot when no real name is known.
   */
  private GeneralName emptyGeneralName() throws CMPException {
    GeneralName targetName = new GeneralName();
    try {
      targetName.setGeneralName(new X500Name(), 5);
    } catch (NameException e) {
      throw new CMPException(lookupString(-21311, 9421) + e.getMessage());
    }
    return targetName;
  }
  
  private GeneralName nameFromContainer(ASN1Container con, String type) throws CMPException {
    // Treats a present element of zero length the same as a missing one. The type text names which
    // field failed in the exception message.
    if(con.dataPresent && con.dataLen != 0) {
      try {
        return new GeneralName(con.data, con.dataOffset, 0);
      } catch (NameException e) {
        throw new CMPException(lookupString(-21301, 4944) + type + lookupString(-21307, -12011) + e.getMessage()
            + lookupString(-21308, -26302));
      }
    } else {
      throw new CMPException(lookupString(-21289, -3451) + type + lookupString(-21308, -26302));
    }
  }
  
  /**
   * Returns a present OCTET STRING for non-empty bytes and an absent OPTIONAL container otherwise,
   * so null and zero-length values encode the same way.
   */
  private ASN1Container taggedContainer(CmpBytes bytes, int tag) throws ASN_Exception {
    return bytes != null && CmpBytes.lengthOf(bytes) != 0?new OctetStringContainer(10551296 | tag,
        true, 0, CmpBytes.dataOf(bytes), CmpBytes.offsetOf(bytes), CmpBytes.lengthOf(bytes)):new EncodedContainer(ASN1.OPTIONAL,
        false, 0, null, 0, 0);
  }
  
  /**
   * Unlike taggedContainer, this keeps a present zero-length element as non-null CmpBytes over the
   * decoded buffer.
   */
  private CmpBytes bytesFromContainer(ASN1Container con) {
    return !con.dataPresent? null : new CmpBytes(this, con.data, con.dataOffset, con.dataLen, null);
  }

  // Decodes and caches the table string with the given id.
  private static String lookupString(int id, int seed) {
    // The id is XORed with a fixed constant and cut to 16 bits to give the table slot. For
    // example, id -21309 is 0xFFFFACC3 and lands in slot 0, while -21308 lands in slot 7.
    int index = (id ^ 0xffffacc3) & 0xffff;
    // An id whose slot was never filled yields an empty string instead of failing.
    if(stringTable[index] == null) return "";
    // Each slot is decoded at most once, and later calls return the cached, interned result.
    if(stringCache[index] == null) {
      char[] chars = stringTable[index].toCharArray();
      int base;
      // The low byte of the first stored char picks a starting value from this fixed mapping; a
      // byte of 255 falls to the default.
      switch(chars[0] & 0xff) {
        case 0: base = 232; break;
        case 1: base = 17; break;
        case 2: base = 145; break;
        case 3: base = 163; break;
        case 4: base = 192; break;
        case 5: base = 89; break;
        case 6: base = 46; break;
        case 7: base = 118; break;
        case 8: base = 199; break;
        case 9: base = 73; break;
        case 10: base = 63; break;
        case 11: base = 35; break;
        case 12: base = 126; break;
        case 13: base = 254; break;
        case 14: base = 109; break;
        case 15: base = 128; break;
        case 16: base = 105; break;
        case 17: base = 12; break;
        case 18: base = 168; break;
        case 19: base = 68; break;
        case 20: base = 95; break;
        case 21: base = 176; break;
        case 22: base = 213; break;
        case 23: base = 141; break;
        case 24: base = 43; break;
        case 25: base = 139; break;
        case 26: base = 55; break;
        case 27: base = 101; break;
        case 28: base = 117; break;
        case 29: base = 251; break;
        case 30: base = 1; break;
        case 31: base = 253; break;
        case 32: base = 11; break;
        case 33: base = 228; break;
        case 34: base = 146; break;
        case 35: base = 107; break;
        case 36: base = 49; break;
        case 37: base = 77; break;
        case 38: base = 44; break;
        case 39: base = 40; break;
        case 40: base = 16; break;
        case 41: base = 173; break;
        case 42: base = 4; break;
        case 43: base = 32; break;
        case 44: base = 216; break;
        case 45: base = 130; break;
        case 46: base = 112; break;
        case 47: base = 183; break;
        case 48: base = 15; break;
        case 49: base = 203; break;
        case 50: base = 252; break;
        case 51: base = 22; break;
        case 52: base = 225; break;
        case 53: base = 26; break;
        case 54: base = 135; break;
        case 55: base = 206; break;
        case 56: base = 158; break;
        case 57: base = 30; break;
        case 58: base = 58; break;
        case 59: base = 84; break;
        case 60: base = 98; break;
        case 61: base = 171; break;
        case 62: base = 210; break;
        case 63: base = 59; break;
        case 64: base = 91; break;
        case 65: base = 97; break;
        case 66: base = 142; break;
        case 67: base = 60; break;
        case 68: base = 195; break;
        case 69: base = 238; break;
        case 70: base = 94; break;
        case 71: base = 78; break;
        case 72: base = 218; break;
        case 73: base = 162; break;
        case 74: base = 222; break;
        case 75: base = 121; break;
        case 76: base = 223; break;
        case 77: base = 185; break;
        case 78: base = 52; break;
        case 79: base = 122; break;
        case 80: base = 194; break;
        case 81: base = 62; break;
        case 82: base = 148; break;
        case 83: base = 116; break;
        case 84: base = 211; break;
        case 85: base = 36; break;
        case 86: base = 167; break;
        case 87: base = 39; break;
        case 88: base = 93; break;
        case 89: base = 7; break;
        case 90: base = 230; break;
        case 91: base = 165; break;
        case 92: base = 172; break;
        case 93: base = 147; break;
        case 94: base = 182; break;
        case 95: base = 177; break;
        case 96: base = 110; break;
        case 97: base = 188; break;
        case 98: base = 197; break;
        case 99: base = 37; break;
        case 100: base = 24; break;
        case 101: base = 69; break;
        case 102: base = 208; break;
        case 103: base = 85; break;
        case 104: base = 111; break;
        case 105: base = 47; break;
        case 106: base = 249; break;
        case 107: base = 184; break;
        case 108: base = 151; break;
        case 109: base = 205; break;
        case 110: base = 96; break;
        case 111: base = 137; break;
        case 112: base = 82; break;
        case 113: base = 0; break;
        case 114: base = 160; break;
        case 115: base = 140; break;
        case 116: base = 155; break;
        case 117: base = 76; break;
        case 118: base = 217; break;
        case 119: base = 90; break;
        case 120: base = 48; break;
        case 121: base = 23; break;
        case 122: base = 164; break;
        case 123: base = 18; break;
        case 124: base = 6; break;
        case 125: base = 196; break;
        case 126: base = 204; break;
        case 127: base = 115; break;
        case 128: base = 72; break;
        case 129: base = 29; break;
        case 130: base = 50; break;
        case 131: base = 170; break;
        case 132: base = 124; break;
        case 133: base = 3; break;
        case 134: base = 31; break;
        case 135: base = 240; break;
        case 136: base = 187; break;
        case 137: base = 53; break;
        case 138: base = 179; break;
        case 139: base = 42; break;
        case 140: base = 157; break;
        case 141: base = 104; break;
        case 142: base = 209; break;
        case 143: base = 51; break;
        case 144: base = 214; break;
        case 145: base = 56; break;
        case 146: base = 166; break;
        case 147: base = 198; break;
        case 148: base = 21; break;
        case 149: base = 235; break;
        case 150: base = 14; break;
        case 151: base = 28; break;
        case 152: base = 201; break;
        case 153: base = 180; break;
        case 154: base = 153; break;
        case 155: base = 127; break;
        case 156: base = 132; break;
        case 157: base = 191; break;
        case 158: base = 152; break;
        case 159: base = 86; break;
        case 160: base = 224; break;
        case 161: base = 233; break;
        case 162: base = 70; break;
        case 163: base = 241; break;
        case 164: base = 125; break;
        case 165: base = 92; break;
        case 166: base = 133; break;
        case 167: base = 202; break;
        case 168: base = 144; break;
        case 169: base = 8; break;
        case 170: base = 67; break;
        case 171: base = 10; break;
        case 172: base = 66; break;
        case 173: base = 27; break;
        case 174: base = 242; break;
        case 175: base = 74; break;
        case 176: base = 154; break;
        case 177: base = 220; break;
        case 178: base = 239; break;
        case 179: base = 81; break;
        case 180: base = 229; break;
        case 181: base = 221; break;
        case 182: base = 174; break;
        case 183: base = 20; break;
        case 184: base = 136; break;
        case 185: base = 161; break;
        case 186: base = 138; break;
        case 187: base = 119; break;
        case 188: base = 106; break;
        case 189: base = 2; break;
        case 190: base = 83; break;
        case 191: base = 65; break;
        case 192: base = 102; break;
        case 193: base = 189; break;
        case 194: base = 113; break;
        case 195: base = 193; break;
        case 196: base = 150; break;
        case 197: base = 34; break;
        case 198: base = 5; break;
        case 199: base = 149; break;
        case 200: base = 80; break;
        case 201: base = 143; break;
        case 202: base = 13; break;
        case 203: base = 248; break;
        case 204: base = 200; break;
        case 205: base = 245; break;
        case 206: base = 79; break;
        case 207: base = 250; break;
        case 208: base = 243; break;
        case 209: base = 178; break;
        case 210: base = 255; break;
        case 211: base = 87; break;
        case 212: base = 131; break;
        case 213: base = 159; break;
        case 214: base = 219; break;
        case 215: base = 247; break;
        case 216: base = 19; break;
        case 217: base = 33; break;
        case 218: base = 237; break;
        case 219: base = 236; break;
        case 220: base = 108; break;
        case 221: base = 120; break;
        case 222: base = 41; break;
        case 223: base = 246; break;
        case 224: base = 231; break;
        case 225: base = 134; break;
        case 226: base = 207; break;
        case 227: base = 71; break;
        case 228: base = 226; break;
        case 229: base = 45; break;
        case 230: base = 215; break;
        case 231: base = 64; break;
        case 232: base = 75; break;
        case 233: base = 156; break;
        case 234: base = 25; break;
        case 235: base = 181; break;
        case 236: base = 212; break;
        case 237: base = 88; break;
        case 238: base = 123; break;
        case 239: base = 38; break;
        case 240: base = 175; break;
        case 241: base = 57; break;
        case 242: base = 54; break;
        case 243: base = 190; break;
        case 244: base = 169; break;
        case 245: base = 186; break;
        case 246: base = 99; break;
        case 247: base = 61; break;
        case 248: base = 244; break;
        case 249: base = 129; break;
        case 250: base = 227; break;
        case 251: base = 114; break;
        case 252: base = 103; break;
        case 253: base = 234; break;
        case 254: base = 9; break;
        default: base = 100; break;
      }
      // Two running keys are derived from the seed, each taken modulo 256 after subtracting the
      // starting value. For example, seed 724 is 0x02D4, so with a starting value of 17, evenKey
      // is 212 - 17 = 195 and oddKey is 2 - 17 + 256 = 241.
      int evenKey = (seed & 0xff) - base;
      if(evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xffff) >>> 8) - base;
      if(oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions use separate keys. After each char is XORed, its key is rotated
      // right by 3 within 8 bits and then mixed with the decoded char, so each output depends on
      // all earlier chars at the same parity.
      for(int i = 0; i < chars.length; ++i) {
        if(i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char)(chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      // Interning lets repeated lookups of the same id share a single String instance.
      stringCache[index] = new String(chars).intern();
    }

    return stringCache[index];
  }
  /**
   * Holds the encoded form of each entry and is filled once by the static block. Its 23 slots are
   * indexed as computed in lookupString.
   */
  private static final String[] stringTable;
  /**
   * Filled lazily by lookupString and parallel to stringTable, with null meaning not yet decoded.
   */
  private static final String[] stringCache;

  // Unpacks the length-prefixed segments of the packed strings into the string table.
  static {
    // The seven values are cycled by character position in both unpacking loops; each loop XORs
    // them with its own constant, 112 for the first and 86 for the second.
    int[] mask = {93, 94, 99, 116, 98, 122, 6};
    String[] table = new String[23];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // The first segment's length is this initial char value. Every later length is read from the
    // single char just after the previous segment, which is why pos is pre-incremented past it.
    char segmentLength = '.';
    int pos = -1;
    while(packedLength > 0) {
      ++pos;
      char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
      int j = 0;
      do {
        // The do-while reads chars[0] before checking the length, so every segment is assumed to
        // hold at least one char.
        chars[j] = (char)(chars[j] ^ (112 ^ mask[j % 7]));
        ++j;
      } while(j < chars.length);
      table[count++] = new String(chars).intern();
      // Unpacking stops once the position reaches the end of the packed text. Both loops write
      // into one shared table through count, so the second block's entries follow the first's.
      if((pos += segmentLength) >= packedLength) {
        break;
      }
      segmentLength = packed.charAt(pos);
    }
    packed = "";
    packedLength = packed.length();
    segmentLength = 'E';
    pos = -1;
    while(packedLength > 0) {
      ++pos;
      char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
      int j = 0;
      do {
        chars[j] = (char)(chars[j] ^ (86 ^ mask[j % 7]));
        ++j;
      } while(j < chars.length);
      table[count++] = new String(chars).intern();
      if((pos += segmentLength) >= packedLength) {
        break;
      }
      segmentLength = packed.charAt(pos);
    }
    // The cache starts with every slot null and the same size as the table, so each lookupString
    // index is valid for both arrays.
    stringTable = table;
    stringCache = new String[23];
  }
}
