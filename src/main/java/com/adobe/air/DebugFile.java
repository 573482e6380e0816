package com.adobe.air;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

/**
 * The program's debug log: lines are appended to the file that the system property
 * "com.adobe.air.DebugFile" names; without it nothing is logged.
 */
public final class DebugFile
{
	private static final String FILE = System.getProperty("com.adobe.air.DebugFile");

	private DebugFile()
	{
	}

	public static boolean isLogging()
	{
		return FILE != null;
	}

	public static synchronized void log(String message)
	{
		if (FILE == null)
		{
			return;
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(FILE, true)))
		{
			out.println(message);
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
