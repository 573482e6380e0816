package com.adobe.air.ipa;

import com.adobe.air.AIROutputStream;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Writes an iOS package: the same zip writing as AIROutputStream (no iOS build tool is run). The Mach-O code
 * signing of the application and framework binaries joins where the members below say.
 */
public class IPAOutputStream extends AIROutputStream
{
	private String m_configType = "";

	/** The build configuration the package is made for ("" until one is set). */
	public String getConfigType()
	{
		return m_configType;
	}

	/** Writes the package's signature. The application binary's code signature is to be made before it. */
	@Override
	public void finalizeSig() throws IOException, GeneralSecurityException
	{
		super.finalizeSig();
	}

	/** Writes the framework's binary. Its code signature, with the framework identifier, is to be made before it. */
	@Override
	public void finalizeFrameworkSig(String path, File binary, String frameworkDirectory) throws IOException, GeneralSecurityException
	{
		super.finalizeFrameworkSig(path, binary, frameworkDirectory);
	}

	/** The identifier of the framework whose binary finalizeFrameworkSig writes next, for its code signature. */
	@Override
	public void setFrameworkIdentifier(String identifier)
	{
		super.setFrameworkIdentifier(identifier);
	}
}
