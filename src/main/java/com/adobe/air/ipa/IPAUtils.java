package com.adobe.air.ipa;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helpers for iOS packages.
 */
public final class IPAUtils
{
	/** The magic number that starts a universal (fat) Mach-O file, which holds one binary per architecture. */
	private static final int FAT_MAGIC = 0xCAFEBABE;

	private static String s_targetPlatform = "";

	private IPAUtils()
	{
	}

	/** True if the file is a universal binary (or a universal static library). */
	public static boolean hasUniversalIOSBinary(String path) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(path)))
		{
			return in.available() >= 4 && in.readInt() == FAT_MAGIC;
		}
	}

	/** The packaging target the user named ("" until one is set). */
	public static String getTargetPlatform()
	{
		return s_targetPlatform;
	}

	public static void setTargetPlatform(String targetPlatform)
	{
		s_targetPlatform = targetPlatform;
	}
}
