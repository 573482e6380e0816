package com.adobe.air.apk;

import com.adobe.air.AIROutputStream;

/**
 * Writes an Android package: the same zip writing as AIROutputStream (no Android build tool is run).
 */
public class APKOutputStream extends AIROutputStream
{
	/** The folder of the package's final file. */
	public String getOutputDir()
	{
		return getOutputFile().getParent();
	}

	/** The name of the package's final file. */
	public String getOutputFileName()
	{
		return getOutputFile().getName();
	}
}
