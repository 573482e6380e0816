/*
 * Builds an OCSP request for a set of certificates and DER-encodes it. The constructor fills three
 * arrays indexed by certificate position (cert IDs, service locators, per-entry extensions) and
 * prepares request-wide extensions, adding a random nonce unless the responder's flags turn that
 * off. setSingleRequestExtensions may then attach extensions to one entry before encoding. encode
 * works outward: each entry becomes a request sequence, the list and request extensions form the
 * to-be-signed request, a signature is added when a signer certificate is configured, and
 * everything is wrapped in the outer request sequence.
 */
package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN1Template;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.AuthorityInfoAccess;
import com.rsa.certj.cert.extensions.GeneralName;
import com.rsa.certj.cert.extensions.OCSPAcceptableResponses;
import com.rsa.certj.cert.extensions.OCSPNonce;
import com.rsa.certj.cert.extensions.OCSPServiceLocator;
import com.rsa.certj.cert.extensions.X509V3Extension;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_Signature;

import java.util.Vector;

/**
 * The class is final and its constructor is protected, so instances are created only from within
 * this package; each keeps its responder and CertJ context for the later encode call.
 */
public final class OCSPRequest
{
   /**
    * Private copy made by setNonce; stays null when the responder flags disable the nonce.
    */
   private byte[] nonce;
   /**
    * certIDs, serviceLocators and singleRequestExtensions are parallel arrays sized to the
    * certificate count, so index i in each describes the same certificate.
    */
   private OCSPCertID[] certIDs;
   /**
    * Slot stays null when that certificate has no authority information access extension.
    */
   private X509V3Extension[] serviceLocators;
   /**
    * Slot stays null unless setSingleRequestExtensions filled it.
    */
   private X509V3Extensions[] singleRequestExtensions;
   /**
    * Request-wide extensions; built by initRequestExtensions and extended by setNonce, then
    * encoded into the to-be-signed request.
    */
   private X509V3Extensions requestExtensions;
   /**
    * Assigned only after every certificate was processed, so a failing constructor never leaves a
    * half-built request with a responder.
    */
   private OCSPResponderInternal responder;
   private CertJ certJ;

   protected OCSPRequest(CertJ certJ, OCSPResponderInternal responder, Certificate[] certificates) throws CertificateException, NotSupportedException {
      // Control flag shared with OCSPResponder; it decides whether the loop below continues.
      int flag = OCSPResponder.controlFlag();
      int count = certificates.length;
      // The four checked exception types below are rethrown as NotSupportedException carrying only
      // the original message.
      try {
         this.certJ = certJ;
         // Must run before setNonce: initRequestExtensions assigns requestExtensions outright, so
         // a nonce added earlier would be lost.
         this.initRequestExtensions(responder);
         // Bit value 1 of the responder flags suppresses the nonce; when it is clear, 16 random
         // bytes from the CertJ random object become the nonce extension.
         if((responder.getFlags() & 1) == 0) {
            JSAFE_SecureRandom random = certJ.getRandomObject();
            byte[] nonceBytes = new byte[16];
            random.generateRandomBytes(nonceBytes, 0, 16);
            this.setNonce(nonceBytes, 0, 16);
         }

         this.singleRequestExtensions = new X509V3Extensions[count];
         this.certIDs = new OCSPCertID[count];
         this.serviceLocators = new X509V3Extension[count];
         int index = 0;
         while(index < count) {
            // Each certificate must be an X509Certificate, otherwise the cast throws
            // ClassCastException.
            X509Certificate cert = (X509Certificate)certificates[index];
            X509Certificate caCert = responder.getResponderCACert(cert);
            // The cert ID is computed from the issuing CA certificate the responder supplies plus
            // the target certificate, hashed with the digest algorithm from the request control.
            this.certIDs[index] = new OCSPCertID(certJ, caCert, cert, responder.getRequestControl().getDigestAlgorithm());
            X500Name issuerName = cert.getIssuerName();
            X509V3Extensions extensions = cert.getExtensions();
            if(extensions != null) {
               // Extension type 100 is the Authority Information Access extension.
               AuthorityInfoAccess authorityInfoAccess = (AuthorityInfoAccess)extensions.getExtensionByType(100);
               if(authorityInfoAccess != null) {
                  // The locator pairs the certificate's issuer name with its access information
                  // and is later added to that entry's single-request extensions by
                  // encodeRequestList.
                  this.serviceLocators[index] = new OCSPServiceLocator(issuerName, authorityInfoAccess);
               }
            }

            ++index;
            if(flag == 0) {
               break;
            }
         }

         this.responder = responder;
      }
      catch(CertificateException e) {
         throw new NotSupportedException(e.getMessage());
      }
      catch(NoServiceException e) {
         throw new NotSupportedException(e.getMessage());
      }
      catch(RandomException e) {
         throw new NotSupportedException(e.getMessage());
      }
      catch(NameException e) {
         throw new NotSupportedException(e.getMessage());
      }
   }

   private void initRequestExtensions(OCSPResponderInternal responder) throws NotSupportedException {
      int flag = OCSPResponder.controlFlag();
      // Configured extensions are cloned so that adding the acceptable-responses extension here,
      // or a nonce later, never changes the responder's configuration object.
      X509V3Extensions configured = responder.getRequestControl().getRequestExtensions();
      try {
         created: {
            if(configured != null) {
               this.requestExtensions = (X509V3Extensions)configured.clone();
               // With a nonzero control flag the clone is kept; otherwise execution falls through
               // and a fresh empty set with capacity 5 replaces it.
               if(flag != 0) {
                  break created;
               }
            }

            this.requestExtensions = new X509V3Extensions(5);
         }

         OCSPAcceptableResponses acceptableResponses = new OCSPAcceptableResponses();
         // Declares that only the basic OCSP response type is accepted, copying the whole
         // identifier array.
         acceptableResponses.addAcceptableResponse(OCSPAcceptableResponses.ID_PKIX_OCSP_BASIC, 0, OCSPAcceptableResponses.ID_PKIX_OCSP_BASIC.length);
         this.requestExtensions.addV3Extension(acceptableResponses);
      }
      catch(CloneNotSupportedException e) {
         throw new NotSupportedException(e.getMessage());
      }
      catch(CertificateException e) {
         throw new NotSupportedException(e.getMessage());
      }
   }

   /**
    * Precondition: the constructor has sized the arrays, index is below the certificate count, and
    * extensions is non-null, since clone on null throws NullPointerException.
    */
   protected void setSingleRequestExtensions(int index, X509V3Extensions extensions) throws NotSupportedException {
      try {
         // The clone keeps later changes by the caller from altering what gets encoded.
         this.singleRequestExtensions[index] = ((X509V3Extensions)extensions.clone());
      }
      catch(CloneNotSupportedException e) {
         throw new NotSupportedException(e.getMessage());
      }

      return;
   }

   protected byte[] getNonce() {
      // Returns the stored array itself rather than a copy.
      return this.nonce;
   }

   /**
    * Returns the number of nonce bytes stored, or 0 when value is null or length is 0, in which
    * case nothing changes.
    */
   protected int setNonce(byte[] value, int offset, int length) throws CertificateException {
      if(value == null || length == 0) {
         return 0;
      }

      // Copies only the range offset..offset+length, so the caller's buffer can be reused
      // afterwards.
      this.nonce = new byte[length];
      System.arraycopy(value, offset, this.nonce, 0, length);
      OCSPNonce nonceExtension = new OCSPNonce(this.nonce, 0, length);
      // Normally already set by the constructor; the fallback lets setNonce also work when
      // requestExtensions is still null.
      if(this.requestExtensions == null) {
         this.requestExtensions = new X509V3Extensions(5);
      }

      this.requestExtensions.addV3Extension(nonceExtension);
      return length;
   }

   protected OCSPCertID getCertID(int index) {
      return this.certIDs[index];
   }

   protected byte[] encode(CertPathCtx pathCtx) throws NotSupportedException {
      // Without a signer certificate, requestorName and signature stay null, and the request is
      // encoded unsigned with both fields absent.
      X500Name requestorName = null;
      byte[] signature = null;
      try {
         X509Certificate signerCert = this.responder.getRequestControl().getSignerCert();
         if(signerCert != null) {
            requestorName = signerCert.getSubjectName();
         }

         // The version is passed as 0, so encodeTbsRequest emits its non-present version form.
         byte[] tbsRequest = this.encodeTbsRequest(0, requestorName, this.requestExtensions);
         if(signerCert != null) {
            // The signature covers exactly the tbsRequest bytes that are embedded next, so both
            // must come from this one encoding.
            signature = this.signRequest(this.certJ, pathCtx, this.responder, signerCert, tbsRequest);
         }

         return this.encodeSignedRequest(tbsRequest, signature);
      }
      catch(Exception e) {
         throw new NotSupportedException(e.getMessage());
      }
   }

   private byte[] signRequest(CertJ certJ, CertPathCtx pathCtx, OCSPResponderInternal responder, Certificate signerCert, byte[] tbsRequest) throws NotSupportedException, ASN_Exception {
      EndContainer end = new EndContainer();
      try {
         // The private key is looked up in the path context database by the signer certificate.
         JSAFE_PrivateKey privateKey = pathCtx.getDatabase().selectPrivateKeyByCertificate(signerCert);
         String algorithm = responder.getSignatureAlgorithm();
         JSAFE_Signature signer = JSAFE_Signature.getInstance(algorithm, certJ.getDevice());
         signer.signInit(privateKey, null, certJ.getRandomObject(), certJ.getPKCS11Sessions());
         signer.signUpdate(tbsRequest, 0, tbsRequest.length);
         byte[] signatureBytes = signer.signFinal();
         // A second Signature object with the same algorithm name is created only to obtain the
         // DER algorithm identifier that goes next to the signature.
         byte[] algorithmID = (JSAFE_Signature.getInstance(algorithm, this.certJ.getDevice())).getDERAlgorithmID();
         // The signature goes into a bit string whose bit count is the byte count times 8, for
         // example 256 bytes giving 2048 bits; the certificate chain follows and the end container
         // closes the sequence.
         ASN1Template template = new ASN1Template(new ASN1Container[]{new SequenceContainer(10551296, true, 0), new EncodedContainer(0, true, 0, algorithmID, 0, algorithmID.length), new BitStringContainer(0, true, 0, signatureBytes, 0, signatureBytes.length, signatureBytes.length * 8, false), this.encodeCertificateChain(responder.getFlags(), responder.getRequestControl().getExtraCerts(), pathCtx, signerCert), end});
         return this.derEncodeTemplate(template);
      }
      catch(JSAFE_Exception e) {
         throw new NotSupportedException(e.getMessage());
      }
      catch(CertJException e) {
         throw new NotSupportedException(e.getMessage());
      }
   }

   /**
    * Builds the sequence of single requests, one per cert ID, in the same order as the
    * certificates given to the constructor.
    */
   private byte[] encodeRequestList() throws NotSupportedException {
      int flag = OCSPResponder.controlFlag();
      try {
         OfContainer requestList = null;
         int index = 0;
         while(index < this.certIDs.length) {
            X509V3Extensions extensions;
            // With a nonzero control flag each case stops at its own label: no extensions, a new
            // set holding only the locator, the stored set as is, or a clone of the stored set
            // plus the locator.
            resolved: {
               if(this.singleRequestExtensions[index] == null) {
                  if(this.serviceLocators[index] == null) {
                     extensions = null;
                     if(flag != 0) {
                        break resolved;
                     }
                  }

                  extensions = new X509V3Extensions(4);
                  extensions.addV3Extension(this.serviceLocators[index]);
                  if(flag != 0) {
                     break resolved;
                  }
               }

               if(this.serviceLocators[index] == null) {
                  extensions = this.singleRequestExtensions[index];
                  if(flag != 0) {
                     break resolved;
                  }
               }

               // Cloning before adding the locator leaves the stored per-entry extensions
               // unchanged, so encoding the request twice does not add the locator twice.
               extensions = ((X509V3Extensions)this.singleRequestExtensions[index].clone());
               extensions.addV3Extension(this.serviceLocators[index]);
            }

            byte[] encodedRequest = this.encodeRequestWithExtensions(this.certIDs[index].encode(), extensions);
            if(requestList == null) {
               // The list container is created lazily on the first entry; with no certificates it
               // stays null.
               requestList = new OfContainer(0, true, 0, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
            }
            requestList.addContainer(new EncodedContainer(0, true, 0, encodedRequest, 0, encodedRequest.length));
            ++index;
            // The loop continues past an entry only while the control flag is nonzero.
            if(flag == 0) {
               break;
            }
         }

         return this.derEncodeTemplate(new ASN1Template(new ASN1Container[]{requestList}));
      }
      catch(ASN_Exception e) {
         throw new NotSupportedException(e.getMessage());
      }
      catch(CertificateException e) {
         throw new NotSupportedException(e.getMessage());
      }
      catch(CloneNotSupportedException e) {
         throw new NotSupportedException(e.getMessage());
      }
   }

   private byte[] encodeTbsRequest(int version, X500Name requestorName, X509V3Extensions extensions) throws NotSupportedException, ASN_Exception {
      // Fields are emitted in order: version, requestor name, request list, request extensions,
      // closed by the end container.
      SequenceContainer sequence = new SequenceContainer(0, true, 0);
      int flag = OCSPResponder.controlFlag();
      EndContainer end = new EndContainer();
      try {
         IntegerContainer versionContainer;
         versionSet: {
            if(version != 0) {
               versionContainer = new IntegerContainer(10682368, true, 0, version);
               if(flag != 0) {
                  break versionSet;
               }
            }

            // A version of 0 yields a container built with false and value 0 instead of an
            // explicit version field.
            versionContainer = new IntegerContainer(10682368, false, 0, 0);
         }

         EncodedContainer requestorContainer;
         requestorSet: {
            if(requestorName != null) {
               GeneralName generalName = new GeneralName();
               // The requestor name is wrapped as a GeneralName of choice 5 before encoding.
               generalName.setGeneralName(requestorName, 5);
               // Length and encoding use the same tag value, so the buffer sized here exactly fits
               // what getDEREncoding writes.
               int nameLength = generalName.getDERLen(10551297);
               byte[] nameEncoding = new byte[nameLength];
               generalName.getDEREncoding(nameEncoding, 0, 10551297);
               requestorContainer = new EncodedContainer(10551297, true, 0, nameEncoding, 0, nameLength);
               if(flag != 0) {
                  break requestorSet;
               }
            }

            // With no requestor name an empty placeholder built with false and no data is used,
            // the same form used for omitted extensions and signatures.
            requestorContainer = new EncodedContainer(10551297, false, 0, null, 0, 0);
         }

         byte[] requestList = this.encodeRequestList();
         EncodedContainer requestListContainer = new EncodedContainer(0, true, 0, requestList, 0, requestList.length);
         EncodedContainer extensionsContainer;
         extensionsSet: {
            if(extensions != null) {
               int extensionsLength = extensions.getDERLen(10551298);
               byte[] extensionsEncoding = new byte[extensionsLength];
               extensions.getDEREncoding(extensionsEncoding, 0, 10551298);
               extensionsContainer = new EncodedContainer(10551298, true, 0, extensionsEncoding, 0, extensionsLength);
               if(flag != 0) {
                  break extensionsSet;
               }
            }

            extensionsContainer = new EncodedContainer(10551298, false, 0, null, 0, 0);
         }

         return this.derEncodeTemplate(new ASN1Template(new ASN1Container[]{sequence, versionContainer, requestorContainer, requestListContainer, extensionsContainer, end}));
      }
      catch(NameException e) {
         throw new NotSupportedException(e.getMessage());
      }
   }

   private ASN1Container encodeCertificateChain(int flags, X509Certificate[] extraCerts, CertPathCtx pathCtx, Certificate signerCert) throws NotSupportedException, ASN_Exception {
      // These loops use loopFlag and stop after one element when it is nonzero, unlike the
      // controlFlag loops above.
      int flag = OCSPResponder.loopFlag();
      Vector certs = new Vector();
      // Bit value 2 in the responder flags leaves out the signer certificate; bit value 4 adds the
      // path CertJ builds for it.
      if((flags & 2) == 0) {
         certs.addElement(signerCert);
      }

      // Entries are collected in order: signer certificate, built path, then extra certificates;
      // for example flags 4, a three-certificate path and one extra certificate give five entries
      // when every loop runs to the end.
      if((flags & 4) != 0) {
         Vector path = new Vector();
         try {
            this.certJ.buildCertPath(pathCtx, signerCert, path, null, null, null);
            int index = 0;
            while(index < path.size()) {
               certs.addElement(path.elementAt(index));
               ++index;
               if(flag != 0) {
                  break;
               }
            }
         }
         catch(CertJException e) {
            // A path-building failure is rethrown as ASN_Exception, which encode later turns into
            // NotSupportedException.
            throw new ASN_Exception(e.getMessage());
         }
      }

      if(extraCerts != null) {
         int index = 0;
         while(index < extraCerts.length) {
            certs.addElement(extraCerts[index]);
            ++index;
            if(flag != 0) {
               break;
            }
         }
      }

      // When nothing was collected, the certificate field is emitted as an empty non-present
      // container.
      if(certs.isEmpty()) {
         return new EncodedContainer(10551296, false, 0, null, 0, 0);
      }

      OfContainer container = new OfContainer(10551296, true, 0, ASN1.SEQUENCE, new EncodedContainer(ASN1.SEQUENCE));
      int index = 0;
      while(index < certs.size()) {
         Certificate cert = (Certificate)certs.elementAt(index);
         // Every collected entry must be an X509Certificate; its DER length sizes the buffer for
         // the encoding below.
         byte[] encoding = new byte[((X509Certificate)cert).getDERLen(0)];
         try {
            ((X509Certificate)cert).getDEREncoding(encoding, 0, 0);
            container.addContainer(new EncodedContainer(0, true, 0, encoding, 0, encoding.length));
         }
         catch(CertificateException e) {
            throw new NotSupportedException(e.getMessage());
         }
         catch(ASN_Exception e) {
            throw new NotSupportedException(e.getMessage());
         }

         ++index;
         if(flag != 0) {
            break;
         }
      }

      return container;
   }

   private byte[] encodeRequestWithExtensions(byte[] certID, X509V3Extensions extensions) throws NotSupportedException, ASN_Exception {
      int extensionsLength = 0;
      byte[] extensionsEncoding = null;
      if(extensions != null) {
         // With null extensions the length stays 0 and an empty container holding no data is
         // passed to the template.
         extensionsLength = extensions.getDERLen(10551296);
         extensionsEncoding = new byte[extensionsLength];
         extensions.getDEREncoding(extensionsEncoding, 0, 10551296);
      }

      // A single request is the cert ID encoding followed by its optional extensions inside one
      // sequence.
      return this.derEncodeTemplate(new ASN1Template(new ASN1Container[]{new SequenceContainer(0, true, 0), new EncodedContainer(0, true, 0, certID, 0, certID.length), new EncodedContainer(0, true, 0, extensionsEncoding, 0, extensionsLength), new EndContainer()}));
   }

   private byte[] encodeSignedRequest(byte[] tbsRequest, byte[] signature) throws NotSupportedException, ASN_Exception {
      SequenceContainer sequence = new SequenceContainer(0, true, 0);
      int flag = OCSPResponder.controlFlag();
      EncodedContainer tbsContainer = new EncodedContainer(0, true, 0, tbsRequest, 0, tbsRequest.length);
      EncodedContainer signatureContainer;
      signatureSet: {
         // A null signature gives a non-present container; with a nonzero control flag that choice
         // stands, otherwise execution falls through to the present form.
         if(signature == null) {
            signatureContainer = new EncodedContainer(10551296, false, 0, null, 0, 0);
            if(flag != 0) {
               break signatureSet;
            }
         }

         signatureContainer = new EncodedContainer(10551296, true, 0, signature, 0, signature.length);
      }

      ASN1Template template = new ASN1Template(new ASN1Container[]{sequence, tbsContainer, signatureContainer, new EndContainer()});
      return this.derEncodeTemplate(template);
   }

   private byte[] derEncodeTemplate(ASN1Template template) throws NotSupportedException {
      int expectedLength;
      byte[] encoding;
      int actualLength;
      try {
         // derEncodeInit returns the encoded size, so the buffer is allocated to exactly that
         // length before derEncode fills it.
         expectedLength = template.derEncodeInit();
         encoding = new byte[expectedLength];
         actualLength = template.derEncode(encoding, 0);
      }
      catch(ASN_Exception e) {
         throw new NotSupportedException(e.getMessage());
      }

      // Returns null when the bytes written differ from the predicted length; callers receive that
      // null unchanged.
      return expectedLength == actualLength ? encoding : null;
   }
}
