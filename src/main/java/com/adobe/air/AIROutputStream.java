package com.adobe.air;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a package: a zip file whose first entry is its mimetype (stored), then its files, then, when signed,
 * an XML signature (W3C XML-DSig, with the signer's certificate chain) whose references are the SHA-256
 * digests of the signed entries, in the OCF container's signatures file.
 */
public class AIROutputStream
{
	public static final String MIMETYPE_PATH = "mimetype";
	public static final String SIGNATURE_PATH = "META-INF/signatures.xml";
	/** The folder of an application package's own files. */
	public static final String META_PATH = "META-INF/app/";
	public static final String APPLICATION_DESCRIPTOR_PATH = META_PATH + "application.xml";
	private static final String SIGNATURES_NS = "urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0";

	private File m_file;
	private File m_output;
	private ZipOutputStream m_zip;
	private boolean m_mimetypeWritten;
	private final Map<String, byte[]> m_signedDigests = new LinkedHashMap<String, byte[]>();
	private final Map<String, Integer> m_permissions = new LinkedHashMap<String, Integer>();
	private ADTPackager m_packager;
	private ApplicationDescriptor m_applicationDescriptor;
	private File m_applicationXmlFile;
	private String m_frameworkIdentifier;
	private Listener m_listener;

	public AIROutputStream()
	{
	}

	/** The temporary file written and the package's final file. */
	void setOutputFile(File file, File output)
	{
		m_file = file;
		m_output = output;
	}

	protected File getOutputFile()
	{
		return m_output;
	}

	/** The packager whose signing identity finalizeSig uses. */
	public void setPackager(ADTPackager packager)
	{
		m_packager = packager;
	}

	protected ADTPackager getPackager()
	{
		return m_packager;
	}

	public void setListener(Listener listener)
	{
		m_listener = listener;
	}

	/** Writes the mimetype entry, which must come first; no entry when the mimetype is null. */
	public void addMimeTypeFile(String mimetype, boolean sign) throws IOException
	{
		if (mimetype != null)
		{
			addEntry(MIMETYPE_PATH, mimetype.getBytes(StandardCharsets.US_ASCII), sign, true);
			m_mimetypeWritten = true;
		}
	}

	public void addFile(File file, String path, boolean sign) throws IOException
	{
		addEntry(path, Files.readAllBytes(file.toPath()), sign, false);
	}

	/** Copies an extension package's entries; its own signature only when withSignature. */
	public void addANEFile(ZipFile ane, boolean withSignature) throws IOException
	{
		copyEntries(ane, withSignature ? Collections.<String>emptySet() : Collections.singleton(SIGNATURE_PATH));
	}

	/**
	 * Copies a package's entries, but for its signature and the entries excluded (null: none), and reads
	 * its application descriptor. The entries are copied as they are, whatever the source and target platform.
	 */
	public void addAIRFile(ZipFile air, String sourcePlatform, String targetPlatform, Collection<String> excluded) throws IOException
	{
		List<String> left = new ArrayList<String>(Arrays.asList(SIGNATURE_PATH));
		if (excluded != null)
		{
			left.addAll(excluded);
		}
		copyEntries(air, left);
	}

	private void copyEntries(ZipFile zip, Collection<String> excluded) throws IOException
	{
		List<? extends ZipEntry> entries = Collections.list(zip.entries());
		int done = 0;
		for (ZipEntry entry : entries)
		{
			String name = entry.getName();
			if (!entry.isDirectory() && !excluded.contains(name) && !(m_mimetypeWritten && name.equals(MIMETYPE_PATH)))
			{
				byte[] data = read(zip, entry);
				if (name.equals(APPLICATION_DESCRIPTOR_PATH))
				{
					m_applicationDescriptor = new ApplicationDescriptor(data, zip.getName() + ":" + name, false);
				}
				addEntry(name, data, true, entry.getMethod() == ZipEntry.STORED);
			}
			if (m_listener != null)
			{
				m_listener.progress(++done, entries.size());
			}
		}
	}

	/** Copies one entry of another zip to the path, with the Unix permissions given (0: none). */
	public void addFileFromZipEntry(ZipEntry entry, ZipFile zip, String path, int permissions) throws IOException
	{
		addEntry(path, read(zip, entry), true, false);
		if (permissions != 0)
		{
			m_permissions.put(path, permissions);
		}
	}

	private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException
	{
		try (InputStream in = zip.getInputStream(entry))
		{
			return in.readAllBytes();
		}
	}

	/** Writes the application descriptor's file at its place in the package. */
	public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
	{
		m_applicationDescriptor = descriptor;
		addEntry(APPLICATION_DESCRIPTOR_PATH, descriptor.bytes(), sign, false);
	}

	public ApplicationDescriptor getApplicationDescriptor()
	{
		return m_applicationDescriptor;
	}

	/** The descriptor file the package was made from. */
	public void setApplicationXmlFile(File file)
	{
		m_applicationXmlFile = file;
	}

	/** Writes a framework's binary, held back until its folder was done, at its path; nothing when there is none. */
	public void finalizeFrameworkSig(String path, File binary, String frameworkDirectory) throws IOException, GeneralSecurityException
	{
		if (binary != null)
		{
			addFile(binary, path, true);
		}
	}

	/** The identifier of the framework being written. */
	public void setFrameworkIdentifier(String identifier)
	{
		m_frameworkIdentifier = identifier;
	}

	protected String getFrameworkIdentifier()
	{
		return m_frameworkIdentifier;
	}

	private void addEntry(String path, byte[] data, boolean sign, boolean stored) throws IOException
	{
		if (m_zip == null)
		{
			m_zip = new ZipOutputStream(new FileOutputStream(m_file));
		}
		ZipEntry entry = new ZipEntry(path);
		if (stored)
		{
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		m_zip.putNextEntry(entry);
		m_zip.write(data);
		m_zip.closeEntry();
		if (sign)
		{
			try
			{
				m_signedDigests.put(path, MessageDigest.getInstance("SHA-256").digest(data));
			} catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}
	}

	/** Signs the signed entries with the packager's key and writes the signature as the last entry. */
	public void finalizeSig() throws IOException, GeneralSecurityException
	{
		PrivateKey key = m_packager.getPrivateKey();
		Certificate[] chain = m_packager.getCertificateChain();
		if (key == null || chain == null || chain.length == 0)
		{
			throw new GeneralSecurityException("no signing key and certificate chain");
		}
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
		List<Reference> references = new ArrayList<Reference>();
		for (Map.Entry<String, byte[]> signed : m_signedDigests.entrySet())
		{
			references.add(factory.newReference(uri(signed.getKey()), sha256, null, null, null, signed.getValue()));
		}
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(signatureMethod(key), null), references);
		KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
		KeyInfo keyInfo = keyInfos.newKeyInfo(Collections.singletonList(keyInfos.newX509Data(Arrays.asList(chain))));
		try
		{
			DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
			builders.setNamespaceAware(true);
			Document document = builders.newDocumentBuilder().newDocument();
			Element root = document.createElementNS(SIGNATURES_NS, "signatures");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", SIGNATURES_NS);
			document.appendChild(root);
			factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, root));
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
			addEntry(SIGNATURE_PATH, xml.toByteArray(), false, false);
		} catch (Exception e)
		{
			throw new GeneralSecurityException(e);
		}
	}

	private static String uri(String path) throws GeneralSecurityException
	{
		try
		{
			return new URI(null, null, path, null).toASCIIString();
		} catch (URISyntaxException e)
		{
			throw new GeneralSecurityException(e);
		}
	}

	private static String signatureMethod(PrivateKey key)
	{
		switch (key.getAlgorithm())
		{
			case "EC":
				return SignatureMethod.ECDSA_SHA256;
			case "DSA":
				return SignatureMethod.DSA_SHA256;
			default:
				return SignatureMethod.RSA_SHA256;
		}
	}

	/** Finishes the zip file and records the Unix permissions of the entries that have some. */
	public void close() throws IOException
	{
		if (m_zip == null)
		{
			m_zip = new ZipOutputStream(new FileOutputStream(m_file));
		}
		m_zip.close();
		if (!m_permissions.isEmpty())
		{
			CentralDirectoryReader directory = new CentralDirectoryReader(m_file, true);
			try
			{
				for (Map.Entry<String, Integer> permissions : m_permissions.entrySet())
				{
					directory.searchHeader(permissions.getKey());
					directory.setPermissions(permissions.getValue());
				}
			} finally
			{
				directory.close();
			}
		}
	}
}
