package com.adobe.air;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The base of the packagers: collects the files of a package by their paths in it, writes them through
 * its output stream into a temporary file beside the output, and renames that file when the package is done.
 */
public abstract class ADTPackager
{
	protected boolean m_sign = true;
	protected boolean m_validate = true;

	/** The path prefix of the files added with addMetaFileOrDir/addMetaWithPath. */
	private final String m_defaultPrefix;
	private final SortedMap<String, File> m_sources = new TreeMap<String, File>();
	private final List<File> m_cleanup = new ArrayList<File>();
	private AIROutputStream m_stream;
	private File m_output;
	private File m_tempFile;
	private PrivateKey m_privateKey;
	private Certificate[] m_certificateChain;
	private String m_timestampURL;

	protected ADTPackager(String defaultPrefix)
	{
		m_defaultPrefix = defaultPrefix;
	}

	public abstract void createPackage() throws IOException, GeneralSecurityException;

	public abstract void setIntermediateFile(File file);

	/** Writes the package unsigned. */
	public void createIntermediate() throws IOException
	{
		m_sign = false;
		try
		{
			createPackage();
		} catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	public void setStream(AIROutputStream stream)
	{
		m_stream = stream;
		stream.setPackager(this);
	}

	protected AIROutputStream getStream()
	{
		return m_stream;
	}

	public SortedMap<String, File> getSources()
	{
		return m_sources;
	}

	public File getOutput()
	{
		return m_output;
	}

	public void setOutput(File output) throws FileNotFoundException, IOException
	{
		m_output = output.getAbsoluteFile();
		if (!m_output.getParentFile().isDirectory())
		{
			throw new FileNotFoundException(m_output.getParent());
		}
		initTempFile("");
	}

	/** Points the stream at a temporary file beside the output, named with the prefix. */
	protected void initTempFile(String prefix) throws IOException
	{
		m_tempFile = new File(m_output.getParentFile(), prefix + m_output.getName() + ".tmp");
		m_stream.setOutputFile(m_tempFile, m_output);
		addFileForCleanup(m_tempFile);
	}

	/** Moves the finished temporary file to the output and deletes the files kept for cleanup. */
	protected void renameOutput() throws IOException
	{
		Files.move(m_tempFile.toPath(), m_output.toPath(), StandardCopyOption.REPLACE_EXISTING);
		cleanup();
	}

	private synchronized void cleanup()
	{
		for (File file : m_cleanup)
		{
			delete(file);
		}
		m_cleanup.clear();
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children)
		{
			delete(child);
		}
		file.delete();
	}

	/** Keeps a file or folder to delete when the package is done, or else when the program ends. */
	public synchronized void addFileForCleanup(File file)
	{
		if (m_cleanup.isEmpty())
		{
			Runtime.getRuntime().addShutdownHook(new Thread(this::cleanup));
		}
		m_cleanup.add(file);
	}

	/** Adds a file, or a folder's files, at their paths relative to the base folder. */
	public void addSourceFileOrDir(File fileOrDir, File base)
	{
		addSourceWithPath(fileOrDir, relativePath(base, fileOrDir));
	}

	/** Adds a file at the path, or a folder's files under it. */
	public void addSourceWithPath(File file, String path)
	{
		if (file.isDirectory())
		{
			for (File child : list(file))
			{
				addSourceWithPath(child, join(path, child.getName()));
			}
		} else
		{
			m_sources.put(path, file);
		}
	}

	/** Adds a file, or a folder's files, under the prefix and the platform's folder, at their paths relative to the base. */
	public void addMetaFileOrDir(File fileOrDir, File base, String platformName)
	{
		addMetaWithPath(fileOrDir, join(platformName, relativePath(base, fileOrDir)));
	}

	/** Adds a file at the path under the prefix, or a folder's files under it. */
	public void addMetaWithPath(File file, String path)
	{
		if (file.isDirectory())
		{
			for (File child : list(file))
			{
				addMetaWithPath(child, join(path, child.getName()));
			}
		} else
		{
			m_sources.put(m_defaultPrefix + path, file);
		}
	}

	private static File[] list(File dir)
	{
		File[] children = dir.listFiles();
		Arrays.sort(children);
		return children;
	}

	private static String join(String path, String name)
	{
		return path.isEmpty() ? name : name.isEmpty() ? path : path + "/" + name;
	}

	private static String relativePath(File base, File file)
	{
		return base.toPath().toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize())
				.toString().replace(File.separatorChar, '/');
	}

	public void setPrivateKey(PrivateKey key)
	{
		m_privateKey = key;
	}

	public void setCertificateChain(Certificate[] chain) throws CertificateException
	{
		m_certificateChain = chain;
	}

	/** The timestamp server's URL; none is contacted while it is empty. */
	public void setTimestampURL(String url)
	{
		m_timestampURL = url;
	}

	public PrivateKey getPrivateKey()
	{
		return m_privateKey;
	}

	public Certificate[] getCertificateChain()
	{
		return m_certificateChain;
	}

	/** Refuses a chain without a signer's certificate, or whose signer's certificate is expired or not yet valid. */
	public void validateSigningCertificate(Certificate[] chain) throws CertificateException
	{
		if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
		{
			throw new CertificateException("no X.509 signing certificate");
		}
		((X509Certificate) chain[0]).checkValidity();
	}

	/** Whether the extensions packaged with an application have their signatures checked. */
	public boolean validateExtensions()
	{
		return m_validate;
	}
}
