package com.adobe.air.ipa;

import com.adobe.air.ADTPackager;
import com.adobe.air.AIROutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Writes an iOS package: the same zip writing as AIROutputStream (no iOS build tool is run). The application's
 * executable and the framework binaries get their Mach-O code signatures (MachoSigner, through IPASigning) with the
 * packager's signing identity.
 */
public class IPAOutputStream extends AIROutputStream
{
	private String m_configType = "";
	private File m_executable;
	private File m_entitlements;
	private File m_infoPlist;
	private File m_codeResources;

	/** The build configuration the package is made for ("" until one is set). */
	public String getConfigType()
	{
		return m_configType;
	}

	/**
	 * The application's executable, which finalizeSig signs in place and adds to the package, with the entitlements
	 * plist and the package's Info.plist and CodeResources files whose SHA-1 and SHA-256 digests the signature holds.
	 */
	public void setCodeSigning(File executable, File entitlements, File infoPlist, File codeResources)
	{
		m_executable = executable;
		m_entitlements = entitlements;
		m_infoPlist = infoPlist;
		m_codeResources = codeResources;
	}

	/** Signs the application's executable and adds it, then writes the package's signature. */
	@Override
	public void finalizeSig() throws IOException, GeneralSecurityException
	{
		if (m_executable != null)
		{
			ADTPackager packager = getPackager();
			IPASigning.signExecutable(m_executable, packager.getPrivateKey(), packager.getCertificateChain(), m_entitlements,
					getApplicationDescriptor().id(), digests(m_infoPlist), digests(m_codeResources), m_configType);
			addFile(m_executable, m_executable.getName(), true);
		}
		super.finalizeSig();
	}

	/** Signs the framework's binary (with the framework identifier set before it), then writes it. */
	@Override
	public void finalizeFrameworkSig(String path, File binary, String frameworkDirectory) throws IOException, GeneralSecurityException
	{
		if (binary != null && m_entitlements != null)
		{
			ADTPackager packager = getPackager();
			IPASigning.signFramework(binary, packager.getPrivateKey(), packager.getCertificateChain(), m_entitlements,
					getFrameworkIdentifier(), digests(m_infoPlist), digests(m_codeResources), m_configType);
		}
		super.finalizeFrameworkSig(path, binary, frameworkDirectory);
	}

	/** The SHA-1 and SHA-256 digests of a file. */
	private static byte[][] digests(File file) throws IOException, GeneralSecurityException
	{
		byte[] data = Files.readAllBytes(file.toPath());
		return new byte[][] { MessageDigest.getInstance("SHA-1").digest(data), MessageDigest.getInstance("SHA-256").digest(data) };
	}
}
