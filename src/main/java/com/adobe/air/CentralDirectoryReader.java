package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Reads (and, for a file the packager writes, sets) the Unix permissions that a zip file's central directory
 * keeps per entry, which java.util.zip does not expose.
 */
public class CentralDirectoryReader
{
	private static final int END_SIGNATURE = 0x06054b50;
	private static final int HEADER_SIGNATURE = 0x02014b50;
	/** "Version made by" high byte of an entry whose external attributes hold Unix permissions. */
	private static final int MADE_BY_UNIX = 3;

	private final RandomAccessFile m_file;
	private final Map<String, Long> m_headers = new HashMap<String, Long>();
	private long m_current = -1;

	public CentralDirectoryReader(ZipFile zip) throws IOException
	{
		this(new File(zip.getName()), false);
	}

	CentralDirectoryReader(File file, boolean writable) throws IOException
	{
		m_file = new RandomAccessFile(file, writable ? "rw" : "r");
		int tail = (int) Math.min(m_file.length(), 22 + 0xffff);
		ByteBuffer end = read(m_file.length() - tail, tail);
		int at = tail - 22;
		while (at >= 0 && end.getInt(at) != END_SIGNATURE)
		{
			at--;
		}
		if (at < 0)
		{
			m_file.close();
			throw new ZipException("no zip central directory in " + file);
		}
		int count = end.getShort(at + 10) & 0xffff;
		long offset = end.getInt(at + 16) & 0xffffffffL;
		for (int i = 0; i < count; i++)
		{
			ByteBuffer header = read(offset, 46);
			if (header.getInt(0) != HEADER_SIGNATURE)
			{
				m_file.close();
				throw new ZipException("bad zip central directory in " + file);
			}
			int nameLength = header.getShort(28) & 0xffff;
			byte[] name = new byte[nameLength];
			read(offset + 46, nameLength).get(name);
			m_headers.put(new String(name, StandardCharsets.UTF_8), offset);
			offset += 46 + nameLength + (header.getShort(30) & 0xffff) + (header.getShort(32) & 0xffff);
		}
	}

	private ByteBuffer read(long position, int length) throws IOException
	{
		byte[] bytes = new byte[length];
		m_file.seek(position);
		m_file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Finds the central directory header of the entry; the permission calls then apply to it. */
	public boolean searchHeader(String entryName)
	{
		Long offset = m_headers.get(entryName);
		m_current = offset == null ? -1 : offset;
		return offset != null;
	}

	/** The Unix permissions of the entry found last, or 0 if the zip keeps none for it. */
	public int getPermissions() throws IOException
	{
		ByteBuffer header = read(m_current, 46);
		return (header.get(5) & 0xff) == MADE_BY_UNIX ? header.getInt(38) >>> 16 : 0;
	}

	void setPermissions(int permissions) throws IOException
	{
		ByteBuffer header = read(m_current, 46);
		header.put(5, (byte) MADE_BY_UNIX).putInt(38, permissions << 16);
		m_file.seek(m_current);
		m_file.write(header.array());
	}

	public void close() throws IOException
	{
		m_file.close();
	}
}
