package com.telsara.core.io;

import java.io.IOException;
import java.io.Writer;

/**
 * <p>A TeeWriter writes to a set of writes simultaneously so that they all get the same data, provided as the inverse of
 * a TeeReader for writers.</p>
 * <p>This does not handle Exceptions very wisely, indeed once a writer fails, the following ones will not be closed or flushed.</p>
 */
public final class TeeWriter extends Writer
{
	private final Writer[] m_w;

	/**
	 * The array is kept as passed. With no writers, every operation does nothing.
	 */
	public TeeWriter(Writer... w)
	{
		m_w = w;
	}

	public void close() throws IOException
	{
		for (Writer w : m_w)
		{
			w.close();
		}
	}

	public void flush() throws IOException
	{
		for (Writer w : m_w)
		{
			w.flush();
		}
	}

	/**
	 * Writers receive the data in array order, and an exception stops the writers after it.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		for (Writer w : m_w)
		{
			w.write(cbuf, off, len);
		}

	}

}
