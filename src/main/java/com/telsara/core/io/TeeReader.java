package com.telsara.core.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.CharBuffer;

/**
 * A TeeReader reads from an underlying Reader and writes all data read to another Writer.
 */
public final class TeeReader extends FilterReader
{
	/** Writer that receives output. */
	private final Writer m_w;

	public TeeReader(Reader r, Writer w)
	{
		super(r);
		m_w = w;
	}

	/**
	 * The reader is closed first. The writer is still flushed and closed if that fails, and still
	 * closed if the flush fails.
	 */
	public void close() throws IOException
	{
		try
		{
			in.close();
		}
		finally
		{
			try
			{
				m_w.flush(); //in case m_w is buffered, force a flush so it writes (and can be closed)
			}
			finally
			{
				m_w.close();
			}
		}
	}

	/**
	 * Every char read is copied to the writer. At end of stream the writer is flushed instead.
	 */
	public int read() throws IOException
	{
		int i = in.read();
		if (i == -1)
		{
			m_w.flush();
		}
		else
		{
			m_w.write(i);
		}
		return i;
	}

	public int read(char[] cbuf) throws IOException
	{
		int count = in.read(cbuf);
		if (count == -1)
		{
			m_w.flush();
		}
		else
		{
			m_w.write(cbuf, 0, count);
		}
		return count;
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int count = in.read(cbuf, off, len);
		if (count == -1)
		{
			m_w.flush();
		}
		else
		{
			m_w.write(cbuf, off, count);
		}
		return count;
	}

	/**
	 * The buffer must be array-backed and writable, as CharBuffer.array() requires.
	 */
	public int read(CharBuffer target) throws IOException
	{
		int count = in.read(target);
		if (count == -1)
		{
			m_w.flush();
		}
		else
		{
			// the chars just read end at the buffer's current position
			m_w.write(target.array(), target.arrayOffset() + target.position() - count, count);
		}
		return count;
	}
}
