package com.adobe.air.ipa;

import com.adobe.air.ADTException;
import com.adobe.air.Base64Util;
import com.adobe.air.DebugFile;
import com.adobe.air.Plist;
import com.adobe.ucf.ISigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerEncoder;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * MachoSigner loads X509 certificates and signing keys and applies an iOS
 * code signature to a Mach-O "thin" (i.e., not FAT) executable.
 */
public class MachoSigner implements ISigner {
      private static final String SHA1_WITH_RSA;

      private static final String SHA256_WITH_RSA;

      private static final String SHA1;

      private static final String SHA256;

      private static final byte SHA1_HASH_TYPE = 1;
      private static final byte SHA256_HASH_TYPE = 2;
      private static final int PAGE_SIZE = 4096;

      private static final String CHAIN_RESOURCE_PATH;

      private static final String GET_TASK_ENTITLEMENT;

      private static final String BETA_REPORTS_ACTIVE;

      private boolean ready = false;
      private String m_configType;
      private boolean m_isDistProvisioningProfile = false;
      private String applicationIdentifier = null;
      private String frameworkIdentifier = null;
      private PrivateKey signingKey = null;
      private Certificate signingCert = null;
      private Certificate issuingCert = null;
      private List<Certificate> signingChain = new ArrayList<Certificate>();
      private String teamIdentifier = null;
      private byte[] hashInfoPlist = null;
      private byte[] hashInfoPlist256 = null;
      private byte[] hashCodeResources = null;
      private byte[] hashCodeResources256 = null;
      private byte[] hashFrameworkInfoPlist = null;
      private byte[] hashFrameworkInfoPlist256 = null;
      private byte[] hashFrameworkCodeResources = null;
      private byte[] hashFrameworkCodeResources256 = null;
      private EntitlementsPlist entitlementsPlist = null;
      private EntitlementsPlist frameworkEntitlementsPlist = null;

      private static final String[] stringTable;
      private static final String[] decodedStringCache;

      static
      {
              // Unpack the encoded string table: two packed strings, each split into
              // length-prefixed parts that are xor-masked with a per-pack key.
              String[] table = new String[89];
              int count = 0;
              String packed = "";
              int packedLength = packed.length();
              char partLength = '\r';
              int offset = -1;
              int key = 24;
              boolean secondPack = false;
              while (packedLength > 0)
              {
                      offset++;
                      char[] chars = packed.substring(offset, offset + partLength).toCharArray();
                      int pos = 0;
                      do
                      {
                              int mask;
                              switch (pos % 7)
                              {
                              case 0:
                                      mask = 82;
                                      break;
                              case 1:
                                      mask = 25;
                                      break;
                              case 2:
                                      mask = 104;
                                      break;
                              case 3:
                                      mask = 121;
                                      break;
                              case 4:
                                      mask = 116;
                                      break;
                              case 5:
                                      mask = 42;
                                      break;
                              default:
                                      mask = 76;
                                      break;
                              }
                              chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                              pos++;
                      }
                      while (pos < chars.length);
                      table[count++] = new String(chars).intern();
                      if ((offset += partLength) < packedLength)
                      {
                              partLength = packed.charAt(offset);
                              continue;
                      }
                      if (secondPack)
                      {
                              break;
                      }
                      packed = "";
                      packedLength = packed.length();
                      partLength = '\u0007';
                      offset = -1;
                      key = 68;
                      secondPack = true;
              }
              stringTable = table;
              decodedStringCache = new String[89];
              BETA_REPORTS_ACTIVE = decodeString(19607, -28512);
              CHAIN_RESOURCE_PATH = decodeString(19609, -21244);
              GET_TASK_ENTITLEMENT = decodeString(19682, -19467);
              SHA256 = decodeString(19706, 7098);
              SHA256_WITH_RSA = decodeString(19647, -10064);
              SHA1_WITH_RSA = decodeString(19708, 26258);
              SHA1 = decodeString(19595, 14666);
      }

      protected MachoSigner()
      {

      }

      /**
	     * Test if thin MachO signing is supported on current platform.
	     *
	     * @return true if thin MachO signing is supported otherwise false;
	     */
      public static boolean supportsCodeSigning()
      {
              boolean supported = true;

              try
              {
                      new X500Name(decodeString(19599, -25006),
                                           decodeString(19628, -10652),
                                           decodeString(19610, -12594),
                                           decodeString(19586, 5582),
                                           decodeString(19613, 1324),
                                           decodeString(19698, -28770));
              }
              catch (IllegalAccessError e)
              {
                      supported = false;
              }
              catch (IOException e)
              {
                      // ignored
              }

              return supported;
      }

      public void setConfig(String config)
      {
              m_configType = config;
      }

      public void setIsDistProvisioningProfile(boolean isDistCert)
      {
              m_isDistProvisioningProfile = isDistCert;
      }

      /**
	     * Sign the thin MachO executable with the configured signing key and
	     * certificate with signature metadata tied to the configured application
	     * identifier, team ID, and entitlements. Must be called only after the
	     * necessary entitlements and hashes have been provided via setter methods.
	     * If the executable is already signed, its original signature is replaced.
	     *
	     * @param target
	     *                the MachO executable to be code signed
	     * @param arch
	     *                64 for a 64-bit executable, any other value for 32-bit
	     * @throws IOException
	     *                 when the executable cannot be opened or is not a valid MachO file.
	     */
      public void sign(File target, int arch) throws IOException, CertificateNotYetValidException,
      	CertificateExpiredException, GeneralSecurityException
      {
              RandomAccessFile rfile = null;
              try
              {
                      rfile = new RandomAccessFile(target, decodeString(19603, 27617));
                      sign(rfile, arch);
              }
              finally
              {
                      try
                      {
                              if (rfile != null)
                              {
                                      rfile.close();
                              }
                      }
                      catch (IOException e) { throw e; }
                      rfile = null;
              }
      }

      public void loadCertificatesDetails() throws IOException, CertificateNotYetValidException,
	      CertificateExpiredException, GeneralSecurityException
      {
              // Ensure certificate is still valid
              try
              {
                      ((X509Certificate) signingCert).checkValidity(new java.util.Date());

              }
              catch (CertificateExpiredException cee)
              {
                      String message = cee.getMessage().replace(decodeString(19639, -26950), decodeString(19597, 14687));
                      throw new java.security.cert.CertificateExpiredException(message);
              }
              catch (CertificateNotYetValidException cnyve)
              {
                      String message = cnyve.getMessage().replace(decodeString(19608, -6998), decodeString(19594, -9641));
                      throw new java.security.cert.CertificateNotYetValidException(message);
              }
              X500Principal issuerPrincipal =
              ((X509Certificate) signingCert).getIssuerX500Principal();

              X500Principal subjectPrincipal =
              ((X509Certificate) signingCert).getSubjectX500Principal();

              String distinguishedName = subjectPrincipal.getName();
              try
              {
                      List<Rdn> rdns = new LdapName(distinguishedName).getRdns();
                      for (Rdn rdn : rdns)
                      {
                              if (rdn.getType().equals(decodeString(19689, 4108)))
                              {
                                      teamIdentifier = rdn.getValue().toString();
                              }
                      }
              }
              catch (InvalidNameException ine)
              {
                      throw new CertificateException(decodeString(19612, 20421));
              }

              issuingCert = null;

              DebugFile.log(decodeString(19622, 25879));
              DebugFile.log(decodeString(19703, 11343) + distinguishedName);
              DebugFile.log(decodeString(19631, -2418) + issuerPrincipal.getName());

              for (Certificate cert : signingChain)
              {
                      X500Principal pri = ((X509Certificate) cert).getSubjectX500Principal();
                      DebugFile.log(decodeString(19707, 1735) + pri.getName());
                      if (issuerPrincipal.equals(pri))
                      {
                              DebugFile.log(decodeString(19632, 9310));
                              issuingCert = cert;
                              break;
                      }
              }
              if (issuingCert == null)
              {
                      DebugFile.log(decodeString(19700, -13785));
                      throw new CertificateException(decodeString(19646, -24412));
              }
      }

      public void prepareToSignFramework(boolean builtIn)
      throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException
      {
          loadCertificateChain();

          if (frameworkIdentifier == null)
          	throw new IllegalStateException(decodeString(19692, 13049));
          if (frameworkEntitlementsPlist == null)
          	throw new IllegalStateException(decodeString(19699, -23543));
          if (!builtIn && hashFrameworkCodeResources == null)
          	throw new IllegalStateException(decodeString(19710, 4391));
          if (hashFrameworkInfoPlist == null)
          	throw new IllegalStateException(decodeString(19584, 14290));
          if (signingCert == null)
          	throw new IllegalStateException(decodeString(19605, -3666));
          if (signingKey == null)
          	throw new IllegalStateException(decodeString(19615, -20638));
          if (signingChain.size() == 0)
          	throw new IllegalStateException(decodeString(19697, -20714));
          if (!(signingCert instanceof X509Certificate))
          	throw new CertificateException(decodeString(19606, -15870));
          if (!ready)
              loadCertificatesDetails();

          ready = true;
      }

      public void prepareToSign()
      throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException
      {
          loadCertificateChain();

          if (applicationIdentifier == null)
          	throw new IllegalStateException(decodeString(19635, -5748));
          if (entitlementsPlist == null)
          	throw new IllegalStateException(decodeString(19592, -4960));
          if (hashCodeResources == null)
          	throw new IllegalStateException(decodeString(19623, -4436));
          if (hashInfoPlist == null)
          	throw new IllegalStateException(decodeString(19600, 3069));
          if (signingCert == null)
          	throw new IllegalStateException(decodeString(19616, 3819));
          if (signingKey == null)
          	throw new IllegalStateException(decodeString(19617, -12102));
          if (signingChain.size() == 0)
          	throw new IllegalStateException(decodeString(19688, -23658));
          if (!(signingCert instanceof X509Certificate))
          	throw new CertificateException(decodeString(19621, 13895));
          if (!ready)
              loadCertificatesDetails();

          ready = true;
      }

      private void sign(RandomAccessFile file, int arch) throws IOException, CertificateNotYetValidException,
      	CertificateExpiredException, GeneralSecurityException
      {
          if (!ready)
              prepareToSign();
          int expectedMagic =
          arch == 64 ? MACH_MAGIC_64BIT : MACH_MAGIC_32BIT;
          if (readIntLE(file) != expectedMagic)
          {
              throw new IOException(decodeString(19638, -15382));
          }


          int fileLength = (int) file.length();
          int codeLimit = (fileLength+15)/16*16;

          // Walk the load commands
          file.seek(16);
          int ncmds = readIntLE(file);
          int cmdOffset = arch == 64 ? HEADER_64 : HEADER ;
          int segmentCmd = arch == 64 ? MACH_CMD_SEGMENT_64BIT : MACH_CMD_SEGMENT_32BIT;

          int linkeditCmdOffset = 0;
          long segLength = 0;
          int dataOffset = 0;
          boolean hasSignature = false;

          file.seek(cmdOffset);
          for (int i = 0; i < ncmds; i++)
          {
              //probing these sections
              int curoffset = (int)file.getFilePointer();
              int cmd = readIntLE(file);
              int cmdLength = readIntLE(file);
              if (cmd == segmentCmd)
              {
                  byte[] linkeditSegmentName = {};
                  byte[] textSegmentName = {};
                  byte[] segmentName = new byte[16];
                  file.read(segmentName);
                  if (Arrays.equals(segmentName, linkeditSegmentName))
                  {
                      linkeditCmdOffset = curoffset;
                  }
                  else if (Arrays.equals(segmentName, textSegmentName))
                  {
                      if (arch == 64)
                      {
                          readLongLE(file);
                          readLongLE(file);
                          readLongLE(file);
                          segLength = readLongLE(file);
                      }
                      else
                      {
                          readIntLE(file);
                          readIntLE(file);
                          readIntLE(file);
                          segLength = readIntLE(file);
                      }
                  }
              }
              else if (cmd == MACH_CMD_SIGNATURE)
              {
                  codeLimit = readIntLE(file);
                  dataOffset = readIntLE(file);
                  hasSignature = true;
              }
              file.seek(curoffset+cmdLength);
          }

          boolean hasBuiltInFramework = isDistributionCert();
          byte[] requirementsBlob = newRequirementsBlob();
          byte[] entitlementBlob = null;
          byte[] entitlementDerBlob = null;
          if (applicationIdentifier != null)
          {
                  entitlementBlob = newEntitlementBlob(hasBuiltInFramework);
                  entitlementDerBlob = newEntitlementDerBlob(hasBuiltInFramework);
          }
          byte[] dirBlob1 = null;
          byte[] dirBlob256 = null;
          if (frameworkIdentifier != null && applicationIdentifier==null)
          {
                  dirBlob1 = newCodeDirectoryBlob(file, codeLimit, frameworkIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, true, SHA1_HASH_TYPE, segLength);
                  dirBlob256 = newCodeDirectoryBlob(file, codeLimit, frameworkIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, true, SHA256_HASH_TYPE, segLength);
          }
          if (applicationIdentifier != null)
          {
                  dirBlob1 = newCodeDirectoryBlob(file, codeLimit, applicationIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, false, SHA1_HASH_TYPE, segLength);
                  dirBlob256 = newCodeDirectoryBlob(file, codeLimit, applicationIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, false, SHA256_HASH_TYPE, segLength);
          }
          byte[] digitalSignatureBlob = newCMSBlob(dirBlob1, dirBlob256);

          // Superblob header (12 bytes) followed by the index entries (8 bytes each)
          int superRequirementsOffset = 12 + (32 + (entitlementBlob!=null ? 8:0) + (entitlementDerBlob!=null ? 8:0));
          int superDirectoryOffset = superRequirementsOffset + dirBlob1.length;
          int superEntitlementOffset = superDirectoryOffset + requirementsBlob.length;
          int superEntitlementDerOffset = superEntitlementOffset + (entitlementBlob!=null ? entitlementBlob.length : 0);
          int superDirectoryOffset256 =  superEntitlementDerOffset + (entitlementDerBlob!=null ? entitlementDerBlob.length : 0);
          int superDigitalSigOffset =  superDirectoryOffset256 + dirBlob256.length;
          int superBlobLength = (superDigitalSigOffset+digitalSignatureBlob.length+15)/16*16;

          if (hasSignature && superBlobLength>dataOffset)
          {
                  throw new ADTException(decodeString(19634, 21579), 12);
          }
          if (linkeditCmdOffset == 0)
          {
                  throw new IOException(decodeString(19644, -20496));
          }

          if (!hasSignature)
          {
                  int linkeditVmSizeOffset, linkeditFileSizeOffset;

                  if (arch == 64)
                  {

                          linkeditVmSizeOffset = linkeditCmdOffset+12+16+4;
                          linkeditFileSizeOffset = linkeditCmdOffset+20+16+12;

                  }
                  else
                  {
                          linkeditVmSizeOffset = linkeditCmdOffset+12+16;
                          linkeditFileSizeOffset = linkeditCmdOffset+20+16;

                  }
                  file.seek(linkeditFileSizeOffset);
                  int linkedItSize = (readIntLE(file)+15)/16*16;
                  int linkedItSegAllocatedSize = (linkedItSize+superBlobLength+PAGE_SIZE-1)/PAGE_SIZE*PAGE_SIZE;

                  // Have to update sizes on multiple places
                  file.seek(linkeditFileSizeOffset);
                  writeIntLE(file, linkedItSize+superBlobLength);
                  file.seek(linkeditVmSizeOffset);
                  writeIntLE(file, linkedItSegAllocatedSize);
                  file.seek(16);
                  writeIntLE(file, ncmds + 1 );

                  file.seek( SEG_OFFSET + OFFSET );
                  int loadCommandsSize = readIntLE(file);
                  file.seek( SEG_OFFSET + OFFSET );
                  writeIntLE(file, loadCommandsSize + SEG_OFFSET);


                  cmdOffset = arch == 64 ? HEADER_64 : HEADER ;
                  long ptr = cmdOffset + loadCommandsSize;
                  file.seek(ptr);
                  writeIntLE(file, MACH_CMD_SIGNATURE);
                  writeIntLE(file, SEG_OFFSET); // Command size
                  writeIntLE(file, codeLimit); // Data offset
                  writeIntLE(file, superBlobLength); // Data size

                  file.seek(fileLength);
                  for (int i=fileLength; i<codeLimit; i++)
                  {
                          file.write(0);
                  }
          }
          byte[] dirBlob1_2 = null;
          byte[] dirBlob256_2 = null;
          if (frameworkIdentifier != null && applicationIdentifier==null)
          {
                  dirBlob1_2 = newCodeDirectoryBlob(file, codeLimit, frameworkIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, true, SHA1_HASH_TYPE, segLength);
                  dirBlob256_2 = newCodeDirectoryBlob(file, codeLimit, frameworkIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, true, SHA256_HASH_TYPE, segLength);
          }
          if (applicationIdentifier != null)
          {
                  dirBlob1_2 = newCodeDirectoryBlob(file, codeLimit, applicationIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, false, SHA1_HASH_TYPE, segLength);
                  dirBlob256_2 = newCodeDirectoryBlob(file, codeLimit, applicationIdentifier, entitlementBlob, entitlementDerBlob, requirementsBlob, false, SHA256_HASH_TYPE, segLength);
          }
          byte[] digitalSignatureBlob_2 = newCMSBlob(dirBlob1_2, dirBlob256_2);

          // Write superblob
          file.seek(codeLimit);
          file.writeInt(SUPERBLOB_MAGIC);
          file.writeInt(superDigitalSigOffset + digitalSignatureBlob_2.length);

          int numBlobs = 4;
          if ( entitlementBlob!=null) numBlobs++;
          if ( entitlementDerBlob!=null) numBlobs++;
          file.writeInt(numBlobs);
          file.writeInt(HASH_TYPE_CODEDIRECTORY);
          file.writeInt(superRequirementsOffset);

          file.writeInt(HASH_TYPE_REQUIREMENTS);
          file.writeInt(superDirectoryOffset);
          if (entitlementBlob!=null)
          {
                  file.writeInt(HASH_TYPE_ENTITLEMENT);
                  file.writeInt(superEntitlementOffset);
          }
          if (entitlementDerBlob!=null)
          {
                  file.writeInt(HASH_TYPE_ENTITLEMENT_DER);
                  file.writeInt(superEntitlementDerOffset);
          }
          file.writeInt(0x1000);
          file.writeInt(superDirectoryOffset256);
          file.writeInt(0x10000);
          file.writeInt(superDigitalSigOffset);

          file.write(dirBlob1_2);
          file.write(requirementsBlob);
          if (entitlementBlob!=null) file.write(entitlementBlob);
          if (entitlementDerBlob!=null) file.write(entitlementDerBlob);
          file.write(dirBlob256_2);
          file.write(digitalSignatureBlob_2);

          while (file.getFilePointer() < codeLimit + superBlobLength)
          {
                  file.write(0);
          }
      }


      private byte[] newEntitlementBlob(boolean isDistribution) throws GeneralSecurityException, IOException
      {

          if (entitlementsPlist==null && frameworkEntitlementsPlist==null)
              throw new GeneralSecurityException(decodeString(19629, -4117));

          String entitlementXML;

          Plist.DictionaryNode root = null;
          if (frameworkEntitlementsPlist!=null)
          {
                  root = frameworkEntitlementsPlist.getRootDictionary();
          }

          if (entitlementsPlist!=null)
          {
                  root = entitlementsPlist.getRootDictionary();
          }

          if (root.getNode(decodeString(19696, 17740)) == null)
          {
                  root.putBoolean(decodeString(19696, 17740), !isDistribution);
                  if (isDistribution && m_configType.equals(decodeString(19627, -4853)) && m_isDistProvisioningProfile)
                  {
                          root.putBoolean(decodeString(19602, -25890), true);
                  }
          }

          if (frameworkEntitlementsPlist!=null && entitlementsPlist==null)
          {
                  entitlementXML = decodeString(19601, -4878);
          }
          else
          {
                  entitlementXML = entitlementsPlist.getXMLString();
                  entitlementXML = entitlementXML.replace('\r', ' ');

          }

          int magic = 0xfade7171;
          int length = 8+entitlementXML.length();
          ByteBuffer buffer = ByteBuffer.allocate(length);
          buffer.putInt(magic);
          buffer.putInt(length);
          buffer.put(entitlementXML.getBytes(decodeString(19624, -31604)));
          return buffer.array();
      }

      // Builds the DER-encoded entitlements blob.
      private byte[] newEntitlementDerBlob(boolean isDistribution) throws GeneralSecurityException, IOException
      {
          if (entitlementsPlist==null && frameworkEntitlementsPlist==null)
              throw new GeneralSecurityException(decodeString(19591, 14660));

          int magic = 0xfade7172;

          if (frameworkEntitlementsPlist!=null && entitlementsPlist==null)
          {
              ByteBuffer buffer = ByteBuffer.allocate(10);
              buffer.putInt(magic);
              buffer.putInt(10);
              buffer.put((byte)0x30); //SEQUENCE type
              buffer.put((byte)0x00); //SEQUENCE length
              return buffer.array();
          }
          else
          {
              Plist.DictionaryNode root = entitlementsPlist.getRootDictionary();

              if (root.getNode(decodeString(19590, -25096)) == null)
              {
                  root.putBoolean(decodeString(19696, 17740), !isDistribution);
                  if (isDistribution && m_configType.equals(decodeString(19642, 27186)) && m_isDistProvisioningProfile)
                  {
                          root.putBoolean(decodeString(19598, -31464), true);
                  }
              }
              Set<String> keys = root.keySet();
              List<DerOutputStream> wholeNodes = new ArrayList<DerOutputStream>(keys.size());
              for (String key : keys)
              {
                  DerOutputStream wholeNode = new DerOutputStream();

                  DerValue[] wholeNodeSeq = new DerValue[2];
                  wholeNodeSeq[0] = new DerValue(DerValue.tag_UTF8String, key);

                  Plist.PlistNode plistnode= root.getNode(key);

                  if (plistnode instanceof Plist.StringNode)
                  {
                      wholeNodeSeq[1] = new DerValue(DerValue.tag_UTF8String, (String)plistnode.getValue());
                  }
                  else if (plistnode instanceof Plist.BooleanNode)
                  {
                      byte boolean_data[] = new byte[1];
                      boolean_data[0] = (byte) ((Boolean)plistnode.getValue()?1:0);
                      wholeNodeSeq[1] = new DerValue(DerValue.tag_Boolean, boolean_data);
                  }
                  else if (plistnode instanceof Plist.ArrayNode)
                  {
                      List<Plist.PlistNode> arraylist = ((List<Plist.PlistNode>)plistnode.getValue());
                      DerValue[] arraynodes = new DerValue[arraylist.size()];
                      for (int i=0; i < arraylist.size(); i++)
                      {
                          if (arraylist.get(i) instanceof Plist.StringNode)
                          {
                              arraynodes[i] = new DerValue(DerValue.tag_UTF8String, (String) (arraylist.get(i)).getValue());
                          }
                          else
                          {
                              System.err.println(decodeString(19611, -3902) + key + decodeString(19641, -27283) +  i);
                              arraynodes[i] = new DerValue(DerValue.tag_UTF8String, decodeString(19637, 31916));
                          }
                      }
                      DerOutputStream seq = new DerOutputStream();
                      seq.putSequence(arraynodes);
                      wholeNodeSeq[1] = new DerValue(seq.toByteArray());
                  }
                  else
                  {
                      System.err.println(decodeString(19625, -4911) + key + "");
                      wholeNodeSeq[1] = new DerValue(DerValue.tag_UTF8String, decodeString(19702, -10923));
                  }
                  wholeNode.putSequence(wholeNodeSeq);
                  wholeNodes.add(wholeNode);
              }

              DerOutputStream derOutput = new DerOutputStream();
              derOutput.putOrderedSetOf((byte) 0x31, wholeNodes.toArray(new DerEncoder[wholeNodes.size()]));
              byte encoded[] = derOutput.toByteArray();
              int length = 8+encoded.length;
              ByteBuffer buffer = ByteBuffer.allocate(length);
              buffer.putInt(magic);
              buffer.putInt(length);
              buffer.put(encoded);
              return buffer.array();
          }
      }

      private byte[] newRequirementsBlob() throws IOException
      {
          final int topMagic = 0xFADE0C01;
          final int topOffset = 20;
          final int topCount = 1;
          final int requirementType = 3;
          final int requirementsStart = 72;
          final int expressionMagic = 0xFADE0C00;
          final int certFieldLength = 12;

          final int exprForm = 1;
          final int opAnd = 6;
          final int opIdent = 2;
          final int opAppleGenericAnchor = 15;
          final int opCertField = 11;
          final int leafCertIndex = 0;
          final int matchEqual = 1;
          final int opCertGeneric = 14;
          final int intermediateCertIndex = 1;
          final int matchExists = 0;

          String subject = new X500Name(((X509Certificate) signingCert).getSubjectX500Principal().getName()).getCommonName();
          byte[] issuerOIDBytes = getIssuerOID();

          byte[] identifier = null;
          if (frameworkIdentifier != null && applicationIdentifier==null )
          {
                  identifier = frameworkIdentifier.getBytes(decodeString(19587, -2810));
          }
          if (applicationIdentifier != null)
          {
              identifier = applicationIdentifier.getBytes(decodeString(19624, -31604));
          }
          int paddedIdentifierLength = (identifier.length+3) & ~3;
          decodeString(19695, -17026);
          int paddedSubjectLength = (subject.getBytes(decodeString(19624, -31604)).length+3) & ~3;
          int paddedOIDLength = (issuerOIDBytes.length+3) & ~3;
          int expressionSize = requirementsStart
                  + (paddedIdentifierLength + certFieldLength + paddedSubjectLength + paddedOIDLength);
          int size = topOffset + expressionSize;
          ByteBuffer buffer = ByteBuffer.allocate(size);
          buffer.putInt(topMagic);
          buffer.putInt(size);
          buffer.putInt(topCount);
          buffer.putInt(requirementType);
          buffer.putInt(topOffset);
          buffer.putInt(expressionMagic);
          buffer.putInt(expressionSize);
          buffer.putInt(exprForm);
          buffer.putInt(opAnd);
          buffer.putInt(opIdent);
          buffer.putInt(identifier.length);
          buffer.put(identifier);
          for (int i=identifier.length; i<paddedIdentifierLength; i++)
              buffer.put((byte)0);

          buffer.putInt(opAnd);
          buffer.putInt(opAppleGenericAnchor);
          buffer.putInt(opAnd);
          buffer.putInt(opCertField);
          buffer.putInt(leafCertIndex);
          final String certFieldKey = decodeString(19701, 2926);
          buffer.putInt(certFieldKey.getBytes(decodeString(19624, -31604)).length);
          buffer.put(certFieldKey.getBytes(decodeString(19624, -31604)));
          buffer.put((byte)0);
          buffer.put((byte)0);

          buffer.putInt(matchEqual);
          buffer.putInt(subject.getBytes(decodeString(19624, -31604)).length);
          buffer.put(subject.getBytes(decodeString(19624, -31604)));
          for (int i=subject.getBytes(decodeString(19624, -31604)).length; i<paddedSubjectLength; i++)
          {
              buffer.put((byte)0);
          }

          buffer.putInt(opCertGeneric);
          buffer.putInt(intermediateCertIndex);
          buffer.putInt(issuerOIDBytes.length);
          buffer.put(issuerOIDBytes);
          for (int i=issuerOIDBytes.length; i<paddedOIDLength; i++)
          {
              buffer.put((byte)0);
          }

          buffer.putInt(matchExists);

          return buffer.array();
      }

      private byte[] getIssuerOID() throws IOException
      {
          decodeString(19614, 18294);
          String oid = decodeString(19640, -7889);
          String[] tokens = oid.split(decodeString(19620, -12978));
          if(tokens.length < 2) {
              throw new IOException(decodeString(19596, 13057));
          }
          int breakCount;
          breakCount = 1;
          for(int i=2; i<tokens.length; i++)
          {
              int count = 0;
              int value = Integer.parseInt(tokens[i]);
              while(value != 0)
              {
                  count++;
                  value >>= 7;
              }
              breakCount += count;
          }

          byte[] oidBytes = new byte[breakCount];
          oidBytes[0] = (byte)(40*Integer.parseInt(tokens[0])+Integer.parseInt(tokens[1]));
          int offset = 0;
          for(int i=2; i<tokens.length; i++)
          {
              int count = 0;
              int value = Integer.parseInt(tokens[i]);
              while(value != 0)
              {
                  count++;
                  value >>= 7;
              }
              value = Integer.parseInt(tokens[i]);
              for(int j=count; j>0; j--)
              {
                  byte octet = (byte)(value & 0x7f);
                  if(j < count)
                  {
                      octet |= 0x80;
                  }
                  oidBytes[offset+j] = octet;
                  value >>= 7;
              }
              offset += count;
          }
          return oidBytes;
      }

      private byte[] newCodeDirectoryBlob(RandomAccessFile file, int codeLimit, String identifier, byte[] entitlementBlob, byte[] entitlementDerBlob, byte[] requirementsBlob, boolean frameworkOnly, byte hashType, long textSegLength) throws IOException, NoSuchAlgorithmException
      {
          assert codeLimit % 16 == 0;

          final int magic = 0xfade0c02;

          final int version = 0x20400;
          final int flags = 0;
          int specialSlots = 3;
          if (entitlementBlob!=null) specialSlots+=2;
          if (entitlementDerBlob!=null) specialSlots+=2;
          final int identOffset = 88;
          final byte spare1 = 0;
          final int spare2 = 0;
          final int scatterOffset = 0;
          final int spare3 = 0;
          final long codeLimit64 = 0;
          final long execSegBase = 0;

          int hashSize;
          MessageDigest md;

          switch (hashType)
          {
          case SHA1_HASH_TYPE:
              hashSize = 20;
              md = MessageDigest.getInstance(decodeString(19619, -21191));
              break;

          case SHA256_HASH_TYPE:
              hashSize = 32;
              md = MessageDigest.getInstance(decodeString(19705, 31052));
              break;
          default:
              throw new ADTException(decodeString(19618, -9880), 12);
          }

          byte[] ident = identifier.getBytes(decodeString(19624, -31604));
          byte[] teamID = null;
          if (teamIdentifier == null)
          {
                  throw new ADTException(decodeString(19645, 5394), 12);
          }
          teamID = teamIdentifier.getBytes(decodeString(19624, -31604));

          final int numCodeSlots = (codeLimit + PAGE_SIZE-1)/PAGE_SIZE;
          final int hashOffset = identOffset + teamID.length + 1 + ident.length + 1 + specialSlots*hashSize;
          final int blobSize = identOffset + teamID.length + 1 + ident.length + 1 + (specialSlots+numCodeSlots)*hashSize;
          ByteBuffer buffer = ByteBuffer.allocate(blobSize);

          buffer.putInt(magic);
          buffer.putInt(blobSize);

          buffer.putInt(version);
          buffer.putInt(flags);
          buffer.putInt(hashOffset);
          buffer.putInt(identOffset);

          buffer.putInt(specialSlots);
          buffer.putInt(numCodeSlots);
          buffer.putInt(codeLimit);
          buffer.put((byte)hashSize);
          buffer.put(hashType);
          buffer.put(spare1);
          buffer.put(PAGE_SIZE_LOG2);
          buffer.putInt(spare2);
          buffer.putInt(scatterOffset);
          buffer.putInt(identOffset+ident.length+1); // team ID offset
          buffer.putInt(spare3);
          buffer.putLong(codeLimit64);
          buffer.putLong(execSegBase);
          buffer.putLong(textSegLength);

          long processFlags = 0;
          if (!frameworkOnly)
          {
                  processFlags |= 0x1;
                  if (!isDistributionCert())
                  {
                          processFlags |= 0x10;
                  }
          }
          buffer.putLong(processFlags);

          buffer.put(identifier.getBytes(decodeString(19624, -31604)));
          buffer.put((byte)0);
          buffer.put(teamIdentifier.getBytes(decodeString(19624, -31604)));
          buffer.put((byte)0);

          // write special slot values, highest slot first
          if (entitlementDerBlob != null)
          {
              buffer.put(md.digest(entitlementDerBlob));
              for (int j = 0; j < hashSize; j++)
              {
                   buffer.put((byte)0);
              }
          }

          if (entitlementBlob != null)
          {
              buffer.put(md.digest(entitlementBlob));
              for (int j = 0; j < hashSize; j++)
              {
                   buffer.put((byte)0);
              }
          }

          if (SHA1_HASH_TYPE == hashType)
          {
              if (!frameworkOnly)
              {
                  buffer.put(hashCodeResources);
              }
              else
              {
                  if (hashFrameworkCodeResources == null)
                  {
                      for (int j = 0; j < hashSize; j++)
                      {
                        buffer.put((byte)0);
                      }
                  }
                  if (hashFrameworkCodeResources != null)
                      buffer.put(hashFrameworkCodeResources);
              }
          }
          else
          {
              if (!frameworkOnly)
              {
                  buffer.put(hashCodeResources256);
              }
              else
              {
                  if (hashFrameworkCodeResources256 == null)
                  {
                      for (int j = 0; j < hashSize; j++)
                      {
                        buffer.put((byte)0);
                      }
                  }
                  if (hashFrameworkCodeResources256 != null)
                      buffer.put(hashFrameworkCodeResources256);
              }
          }

          buffer.put(md.digest(requirementsBlob));

          if (SHA1_HASH_TYPE == hashType)
          {
                if (!frameworkOnly)
                    buffer.put(hashInfoPlist);
                else
                {
                        if (hashFrameworkInfoPlist != null)
                            buffer.put(hashFrameworkInfoPlist);
                }
          }
          else
          {
               if (!frameworkOnly)
               {
                  buffer.put(hashInfoPlist256);
               }
               else
               {
                  if (hashFrameworkInfoPlist256!=null)
                      buffer.put(hashFrameworkInfoPlist256);
               }
          }

          // hash each code page
          file.seek(0);
          byte[] buf = new byte[PAGE_SIZE];
          long remaining = codeLimit;
          while (remaining > 0)
          {
                  md.update(buf, 0, file.read(buf, 0, (int) Math.min(PAGE_SIZE, remaining)));
                  buffer.put(md.digest());
                  remaining -= PAGE_SIZE;
          }
          return buffer.array();
      }

      private byte[] newCMSBlob(byte[] directory, byte[] directory256) throws IOException, GeneralSecurityException
      {
          ByteArrayOutputStream out = new ByteArrayOutputStream(PAGE_SIZE);
          signToStream(out, directory, directory256);
          int magic = 0xfade0b01;
          int blobLength = 8 + out.size();
          ByteBuffer buffer = ByteBuffer.allocate(blobLength);
          buffer.putInt(magic);
          buffer.putInt(blobLength);
          buffer.put(out.toByteArray());
          return buffer.array();
      }

      private void signToStream(OutputStream out, byte[] hash, byte[] hash256) throws IOException, GeneralSecurityException
      {
          final String SHA1_DIGEST = decodeString(19593, 32636);
          final String SHA256_DIGEST = decodeString(19693, 28202);
          MessageDigest md = MessageDigest.getInstance(SHA256_DIGEST);
          md.update(hash);
          byte[] cmsMessageDigest = md.digest();

          md = MessageDigest.getInstance(SHA1_DIGEST);
          md.update(hash);
          byte[] cmsMessageDigest1 = md.digest();

          md = MessageDigest.getInstance(SHA256_DIGEST);
          md.update(hash256);
          byte[] cmsMessageDigest2 = md.digest();

          String base64Digest1 = Base64Util.encode(cmsMessageDigest1,
                  cmsMessageDigest1.length);

          String base64Digest2 = Base64Util.encode(cmsMessageDigest2,
                  cmsMessageDigest1.length);
          String appData = decodeString(19704, 20636) +
                          base64Digest1 +
                          decodeString(19643, -6171) +
                          base64Digest2 +
                          decodeString(19589, 26448);

          ObjectIdentifier digestSetAttributeOid
                = newOid(new int[]
                {
                });

          ObjectIdentifier appDataAttributeOid
                = newOid(new int[]
                {
                });

          ObjectIdentifier firstDigestOid
                = newOid(new int[]
                {
                });

          ObjectIdentifier secondDigestOid
                = newOid(new int[]
                {
                });

          DerOutputStream appleDevID1Envelope = new DerOutputStream();
          appleDevID1Envelope.putOID(firstDigestOid);
          appleDevID1Envelope.putOctetString(cmsMessageDigest1);

          DerOutputStream appleDevID2Envelope = new DerOutputStream();
          appleDevID2Envelope.putOID(secondDigestOid);
          appleDevID2Envelope.putOctetString(cmsMessageDigest2);

          DerOutputStream appleDevID3Envelope = new DerOutputStream();
          appleDevID3Envelope.write(DerValue.tag_Sequence, appleDevID2Envelope);
          appleDevID3Envelope.write(DerValue.tag_Sequence, appleDevID1Envelope);

          DerOutputStream appleDevID4Envelope = new DerOutputStream();
          appleDevID4Envelope.write(DerValue.tag_Set, appleDevID3Envelope);

          DerOutputStream plistEnvelope = new DerOutputStream();
          plistEnvelope.write(DerValue.tag_OctetString, appData.getBytes(StandardCharsets.UTF_8));

          DerOutputStream plistEnvelopeSet = new DerOutputStream();
          plistEnvelopeSet.write(DerValue.tag_Set, plistEnvelope);

          Date signingTime = new Date();

          PKCS9Attribute attrs[] = new PKCS9Attribute[]
          {
                  new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                  new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID,cmsMessageDigest),
                  new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, signingTime),
                  new PKCS9Attribute(digestSetAttributeOid, appleDevID4Envelope.toByteArray()),
                  new PKCS9Attribute(appDataAttributeOid, plistEnvelopeSet.toByteArray())
          };

          PKCS9Attributes signedAttrs = new PKCS9Attributes(attrs);

          byte[] rawSignature = null;
          try
          {
                  Signature sig = Signature.getInstance(decodeString(19630, 26743));
                  sig.initSign(signingKey);
                  sig.update(signedAttrs.getDerEncoding());
                  rawSignature = sig.sign();
          }
          catch (NoSuchAlgorithmException e)
          {
                  // This should not happen
                  assert false;
          }

          PKCS9Attributes unsignedAttrs = null;

          // Re-encode the issuer name's PrintableString values as UTF8String
          byte[] issuerName = asn1ConvertPrintableStringToUtf8(new X500Name(((X509Certificate) signingCert).getIssuerX500Principal().getName()).getEncoded());
          X500Name signerIssuerName;

          signerIssuerName = new X500Name(issuerName);

          BigInteger signerSerialNumber = ((X509Certificate) signingCert).getSerialNumber();
          SignerInfo si = new SignerInfo(signerIssuerName,
                  signerSerialNumber,
                  new AlgorithmId(AlgorithmId.SHA256_oid),
                  signedAttrs,
                  new AlgorithmId(AlgorithmId.RSAEncryption_oid),
                  rawSignature,
                  unsignedAttrs);

          // Create PKCS7 data
          ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
          AlgorithmId[] algorithms = new AlgorithmId[1];
          algorithms[0] = AlgorithmId.get(SHA256_DIGEST);

          SignerInfo[] signerInfos = new SignerInfo[1];
          signerInfos[0] = si;

          // Follow the chain from the signing certificate up through its issuers
          List<X509Certificate> certs = new ArrayList<X509Certificate>();
          String issuerPrinc = null;
          for (Certificate c : signingChain)
          {
                  X500Principal subPrinc = ((X509Certificate) c).getSubjectX500Principal();
                  X500Principal iPrinc = ((X509Certificate) c).getIssuerX500Principal();
                  if (issuerPrinc == null || issuerPrinc.equals(subPrinc.getName()))
                  {
                          certs.add((X509Certificate) c);
                          issuerPrinc = iPrinc.getName();
                  }
          }
          PKCS7 p7 = new PKCS7(algorithms, contentInfo,
                  certs.toArray(new
                  X509Certificate[0]), signerInfos);

          p7.encodeSignedData(out);
      }

      private byte[] asn1ConvertPrintableStringToUtf8(byte[] derInput) throws IOException
      {
          ByteArrayOutputStream out = new ByteArrayOutputStream(
                  derInput.length);
          boolean keepNextString = false;
          int idx = 0;

          while (idx < derInput.length)
          {
              // Load tag and length
              byte tag = derInput[idx];
              int len = derInput[idx + 1];
              int lengthBytes = 0;

              if ((len & 0x80) != 0)
              {
                  // Long Form
                  lengthBytes = len & 0x7f;
                  len = 0;
                  for (int i = 0; i < lengthBytes; i++)
                  {
                      len = (len << 8) + (0xff & derInput[idx + 2 + i]);
                  }
              }

              int headerLength = 1 + 1 + lengthBytes;
              int hlen;

              switch (tag)
              {
              case DerValue.tag_Sequence:
              case DerValue.tag_Set:
                  // copy only the header and descend into the contents
                  hlen = headerLength;
                  out.write(derInput, idx, hlen);
                  break;
              case DerValue.tag_ObjectId:
              {
                  if (len == 0x3 && derInput[idx + 2] == 0x55 && derInput[idx + 3] == 0x4 && derInput[idx + 4] == 0x6)
                  {
                      // countryName (2.5.4.6): its value is kept as is
                      keepNextString = true;
                  }
                  hlen = headerLength + len;
                  out.write(derInput, idx, hlen);
                  break;
              }
              case DerValue.tag_PrintableString:
              {
                  hlen = headerLength + len;
                  if (keepNextString)
                  {
                      out.write(derInput, idx, hlen);
                      keepNextString = false;
                      break;
                  }
                  String str = DerValue.wrap(derInput, idx, hlen).getAsString();
                  DerOutputStream derOut = new DerOutputStream();
                  derOut.putUTF8String(str);
                  byte[] encodedStr = derOut.toByteArray();
                  try
                  {
                          out.write(encodedStr);
                          derOut.close();
                  }
                  catch (IOException ioe) { throw ioe; }
                  break;
              }
              default:
                  hlen = headerLength + len;
                  out.write(derInput, idx, hlen);
              }

              idx += hlen;
          }

          if (derInput.length != out.size())
              throw new IllegalStateException(decodeString(19691, -26776));

          return out.toByteArray();
      }

      private void loadCertificateChain() throws FileNotFoundException, CertificateException, IOException
      {
          final String CERTIFICATE_FACTORY = decodeString(19626, 32749);
          InputStream in = null;
          CertificateFactory cf;
          try
          {
              in = getClass().getClassLoader().getResourceAsStream(decodeString(19694, 22152));
              cf = CertificateFactory.getInstance(CERTIFICATE_FACTORY);
              Collection<? extends Certificate> chain = cf.generateCertificates(in);
              for (Certificate cert : chain)
              {
                      if (!signingChain.contains(cert))
                              signingChain.add(cert);
              }
          }
          finally
          {
              if (in != null) {
                  try {
                      in.close();
                  }
                  catch (IOException e) { throw e; }
                  in = null;
              }
          }
      }

      private void loadSigningCert(String keyPath, String password) throws KeyStoreException, FileNotFoundException,
          IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException
      {
          KeyStore ks = KeyStore.getInstance(decodeString(19604, -27330));
          FileInputStream is = null;
          try
          {
                  is = new FileInputStream(keyPath);
                  ks.load(is, password.toCharArray());
          }
          finally
          {
                  if (is != null)
                  {
                          is.close();
                          is = null;
                  }
          }
          String alias = null;
          Enumeration<String> e = ks.aliases();
          while (e.hasMoreElements())
          {
                  String name = e.nextElement();
                  if (ks.isKeyEntry(name))
                  {
                          alias = name;
                  }
          }
          signingKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
          signingCert = ks.getCertificate(alias);
          signingChain.add(signingCert);
      }

      public String getThumbPrint() throws NoSuchAlgorithmException, CertificateEncodingException
      {
              MessageDigest md = MessageDigest.getInstance(decodeString(19619, -21191));
              md.update(signingCert.getEncoded());
              return hexify(md.digest());
      }

      public boolean isDistributionCert() throws IOException
      {

              X500Name secX500Name = new X500Name(((X509Certificate) signingCert).getSubjectX500Principal().getName());
              if (secX500Name.getCommonName().startsWith(decodeString(19633, -7540)) ||
                    secX500Name.getCommonName().startsWith(decodeString(19585, -31086)) ||
                    secX500Name.getCommonName().startsWith(decodeString(19690, 26203)))
              {
                      return true;
              }
              else
              {
                      return false;
              }
      }

      /** Converts data to a string of hex digits. */
      private static String hexify(byte[] data)
      {
              final char[] hexDigits = {};
              StringBuffer result = new StringBuffer(data.length * 2);
              for (int i = 0; i < data.length; i++)
              {
                      result.append(hexDigits[(data[i] & 0xf0) >> 4]);
                      result.append(hexDigits[data[i] & 0x0f]);
              }
              return result.toString();
      }

      /** Compute the digest of a file. */
      private static byte[] newDigestOfFile(File file) throws IOException, NoSuchAlgorithmException
      {
          MessageDigest md;
          md = MessageDigest.getInstance(decodeString(19588, -921));
          FileInputStream in = null;
          try
          {
              in = new FileInputStream(file);
              byte[] buf = new byte[PAGE_SIZE];
              while (true)
              {
                  int n = in.read(buf);
                  if (n == -1)
                  {
                          break;
                  }
                  md.update(buf, 0, n);
              }
          }
          finally
          {
              if (in != null)
                  in.close();
              in = null;
          }
          return md.digest();
      }

      // Mach-O header sizes
      private static final int HEADER = 28;
      private static final int HEADER_64 = 32;

      private static final int MACH_MAGIC_32BIT = 0xFeedFace;
      private static final int MACH_MAGIC_64BIT = 0xFeedFacf;

      private static final int MACH_CMD_SEGMENT_32BIT = 0x1;
      private static final int MACH_CMD_SEGMENT_64BIT = 0x19;
      private static final int MACH_CMD_SIGNATURE = 0x1D;
      private static final int SEG_OFFSET = 16;
      private static final int OFFSET = 4;

      // Blob slot types within the SuperBlob
      private static final int HASH_TYPE_CODEDIRECTORY = 0;
      private static final int HASH_TYPE_REQUIREMENTS = 2;
      private static final int HASH_TYPE_ENTITLEMENT = 5;
      private static final int HASH_TYPE_ENTITLEMENT_DER = 7;

      private static final int SUPERBLOB_MAGIC = 0xfade0cc0;

      private static final byte PAGE_SIZE_LOG2 = 0xc;

      private int readIntLE(RandomAccessFile file) throws IOException
      {
          int b1 = file.readUnsignedByte();
          int b2 = file.readUnsignedByte();
          int b3 = file.readUnsignedByte();
          int b4 = file.readUnsignedByte();
          return b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
      }

      private void writeIntLE(RandomAccessFile file, int value) throws IOException
      {
          file.write(value);
          file.write(value >> 8);
          file.write(value >> 16);
          file.write(value >> 24);
      }

      private long readLongLE(RandomAccessFile file) throws IOException
      {
          long lower = readIntLE(file);
          long upper = readIntLE(file);
          return lower | (upper << 32);
      }

      @Override
      public void setPrivateKey(PrivateKey privateKey)
      {
              signingKey = privateKey;
      }

      @Override
      public void setSignerCertificate(Certificate signerCert)
      {
              signingCert = signerCert;
      }

      @Override
      public void setCertificateChain(Certificate[] certs)
      {
              signingChain = new ArrayList<Certificate>(Arrays.asList(certs));
      }

      @Override
      public void setAlsoIncludeOldStyleTimestamp()
      {
              throw new UnsupportedOperationException(decodeString(19711, 16417));
      }

      @Override
      public void setTimestampURL(String timestampURL)
      {
              throw new UnsupportedOperationException(decodeString(19636, -15127));
      }

      @Override
      public void setOutput(File outFile)
      {
              throw new UnsupportedOperationException(decodeString(19709, -17142));

      }

      protected void setHashInfoPlist(byte[] hash, byte[] hash256)
      {
              hashInfoPlist = hash;
              hashInfoPlist256 = hash256;
      }

      protected void setHashCodeResources(byte[] hash, byte[] hash256)
      {
              hashCodeResources = hash;
              hashCodeResources256 = hash256;
      }

     protected void setApplicationIdentifier(String applicationId)
     {
          applicationIdentifier = applicationId;
     }

     public void setEntitlementsPlist(EntitlementsPlist plist)
     {
            entitlementsPlist = plist;
     }
     public EntitlementsPlist getEntitlementsPlist()
     {
            return entitlementsPlist;
     }

     public void setFrameworkEntitlementsPlist(EntitlementsPlist plist)
     {
            frameworkEntitlementsPlist = plist;
     }

     protected void setFrameworkIdentifier(String applicationId)
     {
        frameworkIdentifier = applicationId;
     }

     protected void setHashFrameworkInfoPlist(byte[] hash, byte[] hash256)
     {
        hashFrameworkInfoPlist = hash;
        hashFrameworkInfoPlist256 = hash256;
     }

     protected void setHashFrameworkCodeResources(byte[] hash, byte[] hash256)
     {
        hashFrameworkCodeResources = hash;
        hashFrameworkCodeResources256 = hash256;
     }

        private static ObjectIdentifier newOid(int[] components) throws IOException {
                return ObjectIdentifier.of(Arrays.stream(components).mapToObj(Integer::toString).collect(Collectors.joining(".")));
        }

        private final static Exception passThrough(Exception x) {
	        return x;
        }

        // Decodes and caches an entry of the string table.
        private final static String decodeString(int id, int token) {
	        id ^= 0x4cba;
	        int cacheIdx = id & 0xffff;
	        if (stringTable [cacheIdx] == null) return "";
	        if (decodedStringCache [cacheIdx] == null) {
		        char c [] = stringTable [cacheIdx].toCharArray ();
		        int mask;
		        switch (c [0] & 0xff) {
			            case 0: mask = 83; break;
			            case 1: mask = 130; break;
			            case 2: mask = 184; break;
			            case 3: mask = 55; break;
			            case 4: mask = 248; break;
			            case 5: mask = 154; break;
			            case 6: mask = 230; break;
			            case 7: mask = 26; break;
			            case 8: mask = 147; break;
			            case 9: mask = 32; break;
			            case 10: mask = 64; break;
			            case 11: mask = 7; break;
			            case 12: mask = 145; break;
			            case 13: mask = 0; break;
			            case 14: mask = 143; break;
			            case 15: mask = 84; break;
			            case 16: mask = 91; break;
			            case 17: mask = 52; break;
			            case 18: mask = 81; break;
			            case 19: mask = 195; break;
			            case 20: mask = 74; break;
			            case 21: mask = 255; break;
			            case 22: mask = 79; break;
			            case 23: mask = 209; break;
			            case 24: mask = 3; break;
			            case 25: mask = 50; break;
			            case 26: mask = 16; break;
			            case 27: mask = 104; break;
			            case 28: mask = 68; break;
			            case 29: mask = 243; break;
			            case 30: mask = 108; break;
			            case 31: mask = 208; break;
			            case 32: mask = 150; break;
			            case 33: mask = 181; break;
			            case 34: mask = 141; break;
			            case 35: mask = 237; break;
			            case 36: mask = 212; break;
			            case 37: mask = 127; break;
			            case 38: mask = 165; break;
			            case 39: mask = 201; break;
			            case 40: mask = 60; break;
			            case 41: mask = 241; break;
			            case 42: mask = 61; break;
			            case 43: mask = 92; break;
			            case 44: mask = 4; break;
			            case 45: mask = 169; break;
			            case 46: mask = 224; break;
			            case 47: mask = 254; break;
			            case 48: mask = 197; break;
			            case 49: mask = 163; break;
			            case 50: mask = 120; break;
			            case 51: mask = 45; break;
			            case 52: mask = 148; break;
			            case 53: mask = 244; break;
			            case 54: mask = 188; break;
			            case 55: mask = 176; break;
			            case 56: mask = 63; break;
			            case 57: mask = 100; break;
			            case 58: mask = 151; break;
			            case 59: mask = 37; break;
			            case 60: mask = 140; break;
			            case 61: mask = 65; break;
			            case 62: mask = 73; break;
			            case 63: mask = 159; break;
			            case 64: mask = 199; break;
			            case 65: mask = 25; break;
			            case 66: mask = 223; break;
			            case 67: mask = 38; break;
			            case 68: mask = 136; break;
			            case 69: mask = 111; break;
			            case 70: mask = 240; break;
			            case 71: mask = 126; break;
			            case 72: mask = 233; break;
			            case 73: mask = 215; break;
			            case 74: mask = 206; break;
			            case 75: mask = 118; break;
			            case 76: mask = 82; break;
			            case 77: mask = 172; break;
			            case 78: mask = 69; break;
			            case 79: mask = 115; break;
			            case 80: mask = 178; break;
			            case 81: mask = 214; break;
			            case 82: mask = 56; break;
			            case 83: mask = 203; break;
			            case 84: mask = 187; break;
			            case 85: mask = 225; break;
			            case 86: mask = 137; break;
			            case 87: mask = 253; break;
			            case 88: mask = 12; break;
			            case 89: mask = 185; break;
			            case 90: mask = 9; break;
			            case 91: mask = 18; break;
			            case 92: mask = 95; break;
			            case 93: mask = 146; break;
			            case 94: mask = 117; break;
			            case 95: mask = 39; break;
			            case 96: mask = 43; break;
			            case 97: mask = 103; break;
			            case 98: mask = 48; break;
			            case 99: mask = 236; break;
			            case 100: mask = 123; break;
			            case 101: mask = 53; break;
			            case 102: mask = 190; break;
			            case 103: mask = 98; break;
			            case 104: mask = 139; break;
			            case 105: mask = 17; break;
			            case 106: mask = 129; break;
			            case 107: mask = 179; break;
			            case 108: mask = 75; break;
			            case 109: mask = 113; break;
			            case 110: mask = 160; break;
			            case 111: mask = 112; break;
			            case 112: mask = 71; break;
			            case 113: mask = 8; break;
			            case 114: mask = 5; break;
			            case 115: mask = 173; break;
			            case 116: mask = 96; break;
			            case 117: mask = 90; break;
			            case 118: mask = 24; break;
			            case 119: mask = 116; break;
			            case 120: mask = 211; break;
			            case 121: mask = 70; break;
			            case 122: mask = 66; break;
			            case 123: mask = 22; break;
			            case 124: mask = 30; break;
			            case 125: mask = 196; break;
			            case 126: mask = 245; break;
			            case 127: mask = 122; break;
			            case 128: mask = 34; break;
			            case 129: mask = 40; break;
			            case 130: mask = 167; break;
			            case 131: mask = 133; break;
			            case 132: mask = 144; break;
			            case 133: mask = 235; break;
			            case 134: mask = 107; break;
			            case 135: mask = 51; break;
			            case 136: mask = 87; break;
			            case 137: mask = 142; break;
			            case 138: mask = 36; break;
			            case 139: mask = 11; break;
			            case 140: mask = 177; break;
			            case 141: mask = 250; break;
			            case 142: mask = 200; break;
			            case 143: mask = 2; break;
			            case 144: mask = 106; break;
			            case 145: mask = 221; break;
			            case 146: mask = 222; break;
			            case 147: mask = 170; break;
			            case 148: mask = 204; break;
			            case 149: mask = 46; break;
			            case 150: mask = 234; break;
			            case 151: mask = 42; break;
			            case 152: mask = 77; break;
			            case 153: mask = 168; break;
			            case 154: mask = 124; break;
			            case 155: mask = 54; break;
			            case 156: mask = 1; break;
			            case 157: mask = 247; break;
			            case 158: mask = 228; break;
			            case 159: mask = 210; break;
			            case 160: mask = 15; break;
			            case 161: mask = 239; break;
			            case 162: mask = 175; break;
			            case 163: mask = 58; break;
			            case 164: mask = 152; break;
			            case 165: mask = 238; break;
			            case 166: mask = 246; break;
			            case 167: mask = 35; break;
			            case 168: mask = 21; break;
			            case 169: mask = 183; break;
			            case 170: mask = 88; break;
			            case 171: mask = 217; break;
			            case 172: mask = 85; break;
			            case 173: mask = 229; break;
			            case 174: mask = 47; break;
			            case 175: mask = 189; break;
			            case 176: mask = 192; break;
			            case 177: mask = 149; break;
			            case 178: mask = 10; break;
			            case 179: mask = 249; break;
			            case 180: mask = 44; break;
			            case 181: mask = 132; break;
			            case 182: mask = 33; break;
			            case 183: mask = 121; break;
			            case 184: mask = 109; break;
			            case 185: mask = 110; break;
			            case 186: mask = 161; break;
			            case 187: mask = 156; break;
			            case 188: mask = 182; break;
			            case 189: mask = 219; break;
			            case 190: mask = 93; break;
			            case 191: mask = 128; break;
			            case 192: mask = 164; break;
			            case 193: mask = 138; break;
			            case 194: mask = 157; break;
			            case 195: mask = 186; break;
			            case 196: mask = 23; break;
			            case 197: mask = 193; break;
			            case 198: mask = 13; break;
			            case 199: mask = 62; break;
			            case 200: mask = 6; break;
			            case 201: mask = 78; break;
			            case 202: mask = 125; break;
			            case 203: mask = 242; break;
			            case 204: mask = 89; break;
			            case 205: mask = 174; break;
			            case 206: mask = 29; break;
			            case 207: mask = 202; break;
			            case 208: mask = 218; break;
			            case 209: mask = 14; break;
			            case 210: mask = 86; break;
			            case 211: mask = 155; break;
			            case 212: mask = 252; break;
			            case 213: mask = 226; break;
			            case 214: mask = 135; break;
			            case 215: mask = 194; break;
			            case 216: mask = 119; break;
			            case 217: mask = 162; break;
			            case 218: mask = 49; break;
			            case 219: mask = 57; break;
			            case 220: mask = 80; break;
			            case 221: mask = 166; break;
			            case 222: mask = 19; break;
			            case 223: mask = 99; break;
			            case 224: mask = 153; break;
			            case 225: mask = 102; break;
			            case 226: mask = 101; break;
			            case 227: mask = 251; break;
			            case 228: mask = 76; break;
			            case 229: mask = 220; break;
			            case 230: mask = 158; break;
			            case 231: mask = 213; break;
			            case 232: mask = 231; break;
			            case 233: mask = 131; break;
			            case 234: mask = 207; break;
			            case 235: mask = 97; break;
			            case 236: mask = 134; break;
			            case 237: mask = 198; break;
			            case 238: mask = 105; break;
			            case 239: mask = 31; break;
			            case 240: mask = 114; break;
			            case 241: mask = 191; break;
			            case 242: mask = 180; break;
			            case 243: mask = 41; break;
			            case 244: mask = 171; break;
			            case 245: mask = 205; break;
			            case 246: mask = 227; break;
			            case 247: mask = 59; break;
			            case 248: mask = 72; break;
			            case 249: mask = 20; break;
			            case 250: mask = 94; break;
			            case 251: mask = 216; break;
			            case 252: mask = 232; break;
			            case 253: mask = 28; break;
			            case 254: mask = 27; break;
			            default: mask = 67; break;
		        }
		        int kl = (token & 0xff) - mask;
		        if (kl < 0) kl += 256;
		        int kh = ((token & 0xffff) >>> 8) - mask;
		        if (kh < 0) kh += 256;
		        for (int j = 0; j < c.length; j ++) {
			        if (j % 2 == 0) {
				        c [j] = (char) (c [j] ^ kl);
				        kl = ((kl >>> 3 | kl << 5) ^ c [j]) & 0xff;
			        } else {
				        c [j] = (char) (c [j] ^ kh);
				        kh = ((kh >>> 3 | kh << 5) ^ c [j]) & 0xff;
			        }
		        }
		        decodedStringCache [cacheIdx] = new String (c).intern ();
	        }
	        return decodedStringCache [cacheIdx];
        }
}
