package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * File helpers shared by the packagers.
 */
public final class Utils
{
	private Utils()
	{
	}

	/** Returns the version byte of a SWF file's header ("FWS", "CWS" or "ZWS", then the version). */
	public static int getSWFVersion(File swf) throws IOException
	{
		try (InputStream in = new FileInputStream(swf))
		{
			return getSWFVersion(in, swf.getPath());
		}
	}

	static int getSWFVersion(InputStream in, String name) throws IOException
	{
		byte[] header = in.readNBytes(4);
		if (header.length < 4 || "FCZ".indexOf(header[0]) < 0 || header[1] != 'W' || header[2] != 'S')
		{
			throw new InvalidInputException("not a SWF file: " + name);
		}
		return header[3] & 0xff;
	}

	/** Creates a new, empty directory inside the given one. */
	public static File createTempDirectory(File parent) throws IOException
	{
		return Files.createTempDirectory(parent.toPath(), "adt").toFile();
	}

	/** Extracts the entries of a zip file whose names start with the prefix into the directory. */
	public static void extractZipFile(File zipFile, File dir, String prefix) throws IOException
	{
		try (ZipFile zip = new ZipFile(zipFile))
		{
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				if (!entry.getName().startsWith(prefix))
				{
					continue;
				}
				File target = new File(dir, entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry))
				{
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Puts a path inside a package in one Unicode form (NFC), whatever form the platform's file names use. */
	public static String performPlatformUnicodePathNormalization(String path)
	{
		return Normalizer.normalize(path, Normalizer.Form.NFC);
	}

	/** The folder that holds this program's jar (or classes). */
	public static File getSDKLibDir()
	{
		try
		{
			return new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		} catch (URISyntaxException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Starts a program with each argument passed as it is (no shell), in the given directory (null: the current one). */
	public static Process execSafely(File dir, List<String> command) throws IOException
	{
		return new ProcessBuilder(new ArrayList<String>(command)).directory(dir).start();
	}

	/** Parses an XML file (namespace-aware) and returns its root element. */
	public static Element parseXML(File file) throws DescriptorValidationException
	{
		try (InputStream in = new FileInputStream(file))
		{
			return parseXML(in, file.getPath());
		} catch (IOException e)
		{
			throw new DescriptorValidationException(file.getPath() + ": " + e);
		}
	}

	public static Element parseXML(InputStream in, String name) throws DescriptorValidationException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e)
		{
			throw new DescriptorValidationException(name + ": " + e.getMessage());
		}
	}

	/** The version of a descriptor namespace: the whole number in its last path part (".../25.0" is 25); 0 if none. */
	public static int namespaceVersion(String namespaceURI)
	{
		String last = namespaceURI == null ? "" : namespaceURI.substring(namespaceURI.lastIndexOf('/') + 1);
		int end = 0;
		while (end < last.length() && Character.isDigit(last.charAt(end)))
		{
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(last.substring(0, end));
	}

	/** The child elements of a parent with the given local name, in document order. */
	public static List<Element> children(Element parent, String name)
	{
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && name.equals(n.getLocalName()))
			{
				found.add((Element) n);
			}
		}
		return found;
	}

	/** The trimmed text of the first child element with the given name, or null. */
	public static String childText(Element parent, String name)
	{
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}
}
