package com.adobe.ucf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Helpers for running other programs.
 */
public final class Utils
{
	private Utils()
	{
	}

	/** Copies what a program writes on one of its streams into a buffer, until the stream ends. */
	public static class OutputEater implements Runnable
	{
		private final InputStream m_in;
		private final OutputStream m_out;

		public OutputEater(InputStream in, OutputStream out)
		{
			m_in = in;
			m_out = out;
		}

		@Override
		public void run()
		{
			try
			{
				m_in.transferTo(m_out);
			} catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}
}
