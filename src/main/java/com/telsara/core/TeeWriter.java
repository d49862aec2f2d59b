/*
 * Copies every character written into two underlying writers, so one stream of output lands in
 * both. Each write, flush and close goes to the first writer and then to the second; if the first
 * throws, the second is not reached for that call.
 */
package com.telsara.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class TeeWriter extends Writer
{
	private Writer m_outWriter1;
	private Writer m_outWriter2;

	public TeeWriter(
		Writer w1, Writer w2)
	{
		m_outWriter1 = w1;
		m_outWriter2 = w2;
	}

	public TeeWriter(
		Writer outWriter)
	{
		// The one-writer form pairs the given writer with a buffered PrintWriter over standard
		// output, so console text may show only after flush, and close also closes System.out.
		this(outWriter, new PrintWriter(System.out));
	}

	public void write(
		char[] cBuf)
		throws IOException
	{
		m_outWriter1.write(cBuf);
		m_outWriter2.write(cBuf);
	}

	public void write(
		int c)
		throws IOException
	{
		m_outWriter1.write(c);
		m_outWriter2.write(c);
	}

	public void write(
		char[] cBuf,
		int off,
		int len)
		throws IOException
	{
		m_outWriter1.write(cBuf, off, len);
		m_outWriter2.write(cBuf, off, len);
	}

	public void write(
		String str,
		int off,
		int len)
		throws IOException
	{
		m_outWriter1.write(str, off, len);
		m_outWriter2.write(str, off, len);
	}

	public void write(
		String str)
		throws IOException
	{
		m_outWriter1.write(str);
		m_outWriter2.write(str);
	}

	public void flush()
		throws IOException
	{
		m_outWriter1.flush();
		m_outWriter2.flush();
	}

	public void close()
		throws IOException
	{
		m_outWriter1.close();
		m_outWriter2.close();
	}
}
