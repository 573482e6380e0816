package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A native extension package: a zip file holding the extension descriptor at DESCRIPTOR_PATH and, per platform,
 * the platform's files in the folder PLATFORM_PATH + platform name + "/".
 */
public class ANEFile
{
	/** The platform whose files serve every platform the extension does not implement itself. */
	public static final String DEFAULT_PLATFORM = "default";
	static final String PLATFORM_PATH = "META-INF/ANE/";
	static final String DESCRIPTOR_PATH = PLATFORM_PATH + "extension.xml";

	/** The entries of one platform's folder, and the zip file that holds them. */
	public static class ZipEntryIterator implements Iterable<ZipEntry>
	{
		private final ZipFile m_zip;
		private final List<ZipEntry> m_entries;

		ZipEntryIterator(ZipFile zip, List<ZipEntry> entries)
		{
			m_zip = zip;
			m_entries = entries;
		}

		public ZipFile getZipFile()
		{
			return m_zip;
		}

		@Override
		public Iterator<ZipEntry> iterator()
		{
			return m_entries.iterator();
		}
	}

	private final File m_file;
	private final ExtensionDescriptor m_descriptor;

	public ANEFile(File file) throws IOException
	{
		m_file = file;
		try (ZipFile zip = getZipFile(file))
		{
			ZipEntry entry = zip.getEntry(DESCRIPTOR_PATH);
			if (entry == null)
			{
				throw new InvalidInputException(file + ": no extension descriptor");
			}
			try (InputStream in = zip.getInputStream(entry))
			{
				m_descriptor = new ExtensionDescriptor(Utils.parseXML(in, file + ":" + DESCRIPTOR_PATH), true, file.getPath());
			}
		}
	}

	public static ZipFile getZipFile(File file) throws IOException
	{
		return new ZipFile(file);
	}

	public File getFile()
	{
		return m_file;
	}

	public ExtensionDescriptor getDescriptor()
	{
		return m_descriptor;
	}

	public String id()
	{
		return m_descriptor.id();
	}

	/** Whether the extension declares the platform for a deployment that is allowed. */
	public boolean supportsPlatform(String platform, boolean allowAppBundled, boolean allowDeviceBundled)
	{
		ExtensionDescriptor.Platform p = m_descriptor.platform(platform);
		return p != null && (allowAppBundled && p.applicationDeployment || allowDeviceBundled && p.deviceDeployment);
	}

	/** The highest SWF version among the SWF files of the platform's folder (0 if none). */
	public int getMaxSWFVersion(String platform) throws IOException
	{
		int max = 0;
		ZipEntryIterator files = getFilesForPlatform(platform);
		try (ZipFile zip = files.getZipFile())
		{
			for (ZipEntry entry : files)
			{
				if (entry.getName().endsWith(".swf"))
				{
					try (InputStream in = zip.getInputStream(entry))
					{
						max = Math.max(max, Utils.getSWFVersion(in, entry.getName()));
					}
				}
			}
		}
		return max;
	}

	/** Whether the package holds a signature. */
	public boolean isSigned() throws IOException
	{
		try (ZipFile zip = getZipFile(m_file))
		{
			return zip.getEntry(AIROutputStream.SIGNATURE_PATH) != null;
		}
	}

	/** The files of the platform's folder; the caller closes the iterator's zip file. */
	public ZipEntryIterator getFilesForPlatform(String platform) throws IOException
	{
		ZipFile zip = getZipFile(m_file);
		String folder = PLATFORM_PATH + platform + "/";
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		for (ZipEntry entry : Collections.list(zip.entries()))
		{
			if (entry.getName().startsWith(folder) && !entry.isDirectory())
			{
				entries.add(entry);
			}
		}
		return new ZipEntryIterator(zip, entries);
	}
}
