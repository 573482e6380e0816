package com.adobe.air;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the bundle identifier ("CFBundleIdentifier") of a binary property list ("bplist00") whose top object is a
 * dictionary.
 */
public final class PListParser
{
	/** The identifier of the property list parsed last, or null if it has none. */
	public static String identifier;

	private static final String IDENTIFIER_KEY = "CFBundleIdentifier";

	private PListParser()
	{
	}

	public static void parse(byte[] plist) throws IOException
	{
		identifier = null;
		if (plist.length < 40 || !new String(plist, 0, 6, StandardCharsets.US_ASCII).equals("bplist"))
		{
			throw new IOException("not a binary property list");
		}
		ByteBuffer buffer = ByteBuffer.wrap(plist);
		int trailer = plist.length - 32;
		int offsetSize = buffer.get(trailer + 6);
		int refSize = buffer.get(trailer + 7);
		int table = (int) buffer.getLong(trailer + 24);
		int top = object(buffer, table, offsetSize, (int) buffer.getLong(trailer + 16));
		if ((buffer.get(top) & 0xf0) != 0xd0)
		{
			return;
		}
		int[] count = length(buffer, top);
		for (int i = 0; i < count[0]; i++)
		{
			int key = object(buffer, table, offsetSize, unsigned(buffer, count[1] + i * refSize, refSize));
			int value = object(buffer, table, offsetSize, unsigned(buffer, count[1] + (count[0] + i) * refSize, refSize));
			if (IDENTIFIER_KEY.equals(string(buffer, key)))
			{
				identifier = string(buffer, value);
			}
		}
	}

	private static int object(ByteBuffer buffer, int table, int offsetSize, int ref)
	{
		return unsigned(buffer, table + ref * offsetSize, offsetSize);
	}

	private static int unsigned(ByteBuffer buffer, int at, int size)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
		{
			value = value << 8 | buffer.get(at + i) & 0xff;
		}
		return value;
	}

	/** An object's element count and where its data starts; a low nibble of 15 means an integer object follows. */
	private static int[] length(ByteBuffer buffer, int at)
	{
		int count = buffer.get(at) & 0x0f;
		if (count != 0x0f)
		{
			return new int[] {count, at + 1};
		}
		int size = 1 << (buffer.get(at + 1) & 0x0f);
		return new int[] {unsigned(buffer, at + 2, size), at + 2 + size};
	}

	private static String string(ByteBuffer buffer, int at)
	{
		int[] length = length(buffer, at);
		switch (buffer.get(at) & 0xf0)
		{
			case 0x50:
				return new String(buffer.array(), length[1], length[0], StandardCharsets.US_ASCII);
			case 0x60:
				return new String(buffer.array(), length[1], length[0] * 2, StandardCharsets.UTF_16BE);
			default:
				return null;
		}
	}
}
