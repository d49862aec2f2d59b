package com.telsara.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>BufferedInputStream</code> adds functionality to another input stream-namely, the ability to buffer the input 
 * and to support the <code>mark</code> and <code>reset</code> methods.  It wraps an existing input stream and uses an 
 * internal buffer to increase efficiency.  Each read does not necessarily go directly to the internal <code>InputStream</code>.
 * This increases performance because the system does not have to do as much physical I/O.  The buffer also makes it 
 * possible to implement the <code>mark</code> and <code>reset</code> methods.
 * 
 */
public class BufferedInputStream extends FilterInputStream {
    // Number of bytes to read ahead
    private static final int DEFAULTBUFFERSIZE = 2048;

    // Buffer
    private byte[] m_buffer;

    // Number of bytes valid
    private int m_count;

    // Current read position in the buffer
    private int m_position;

    // Value of the mark position, or -1 if the mark is not set
    private int m_markPosition = -1;

    // Maximum read ahead bytes
    private int m_markLimit;

    /**
     * Check to make sure that underlying input stream has not been nulled
     * out due to close.
     */
    private void ensureOpen() throws IOException {
        // close sets in to null, so any call after close fails here with IOException.
        if (in == null)
            throw new IOException("Stream closed");
    }

    /**
     * Creates a <code>BufferedInputStream</code> and saves its argument,
     * the input stream <code>in</code>, for later use.  An internal
     * buffer array is created.
     * 
     * @param in
     *            the underlying input stream.
     */
    public BufferedInputStream(InputStream in) {
        // Reads ahead up to 2048 bytes at a time.
        this(in, DEFAULTBUFFERSIZE);
    }

    /**
     * Creates a <code>BufferedInputStream</code> with the specified buffer
     * size, and saves its argument, the input stream <code>in</code>, for later
     * use.  An internal buffer array of length <code>size</code>
     * is created.
     * 
     * @param in
     *            the underlying input stream.
     * @param size
     *            the buffer size.
     * @exception IllegalArgumentException
     *                if size <= 0.
     */
    public BufferedInputStream(InputStream in, int size) {
        super(in);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        m_buffer = new byte[size];
    }

    /**
     * Fills the buffer with more data, taking into account
     * shuffling and other tricks for dealing with marks.
     * This method assumes that all data has already been read in,
     * hence pos >= count.
     */
    private void fill() throws IOException {
        // Called only when m_position >= m_count. With no mark the whole buffer can be reused.
        if (m_markPosition < 0)
            m_position = 0; /* no mark: throw away the buffer */
        else if (m_position >= m_buffer.length)/* no room left in buffer */
            if (m_markPosition > 0) { /* can throw away early part of the buffer */
                // Keeps only the bytes from the mark on. With mark 1500 and position 2048, 548
                // bytes move to the front, position becomes 548 and mark becomes 0.
                int sz = m_position - m_markPosition;
                System.arraycopy(m_buffer, m_markPosition, m_buffer, 0, sz);
                m_position = sz;
                m_markPosition = 0;
            } else if (m_buffer.length >= m_markLimit) {
                m_markPosition = -1; /* buffer got too big, invalidate mark */
                m_position = 0; /* drop buffer contents */
            } else { /* grow buffer */
                // Doubles the buffer, capped at the mark limit: position 2048 and limit 3000 give
                // 3000.
                int nsz = m_position * 2;
                if (nsz > m_markLimit)
                    nsz = m_markLimit;
                byte[] nbuf = new byte[nsz];
                System.arraycopy(m_buffer, 0, nbuf, 0, m_position);
                m_buffer = nbuf;
            }
        // m_count is set first, so a read that returns -1 or 0 adds no bytes.
        m_count = m_position;
        int n = in.read(m_buffer, m_position, m_buffer.length - m_position);
        if (n > 0)
            m_count = n + m_position;
    }

    /**
     * See
     * the general contract of the <code>read</code>
     * method of <code>InputStream</code>.
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     * @exception IOException
     *                if this input stream has been closed by invoking its
     *                {@link #close()} method, or an I/O error occurs.
     * @see java.io.FilterInputStream#in
     */
    public int read() throws IOException {
        ensureOpen();
        if (m_position >= m_count) {
            fill();
            if (m_position >= m_count)
                return -1;
        }
        // Masking gives 128 to 255 for high bytes, so -1 is left to mean end of stream.
        return m_buffer[m_position++] & 0xff;
    }

    /**
     * Read characters into a portion of an array, reading from the underlying
     * stream at most once if necessary.
     */
    private int read1(byte[] b, int off, int len) throws IOException {
        int avail = m_count - m_position;
        if (avail <= 0) {
            /*
             * If the requested length is at least as large as the buffer, and
             * if there is no mark/reset activity, do not bother to copy the
             * bytes into the local buffer. In this way buffered streams will
             * cascade harmlessly.
             */
            if (len >= m_buffer.length && m_markPosition < 0) {
                return in.read(b, off, len);
            }
            fill();
            avail = m_count - m_position;
            if (avail <= 0)
                return -1;
        }
        int cnt = (avail < len) ? avail : len;
        System.arraycopy(m_buffer, m_position, b, off, cnt);
        m_position += cnt;
        return cnt;
    }

    /**
     * Reads bytes from this byte-input stream into the specified byte array,
     * starting at the given offset.
     * 
     * <p>
     * This method implements the general contract of the corresponding
     * <code>{@link InputStream#read(byte[], int, int) read}</code> method of
     * the <code>{@link InputStream}</code> class. As an additional convenience,
     * it attempts to read as many bytes as possible by repeatedly invoking the
     * <code>read</code> method of the underlying stream. This iterated
     * <code>read</code> continues until one of the following conditions
     * becomes true:
     * <ul>
     * 
     * <li> The specified number of bytes have been read,
     * 
     * <li> The <code>read</code> method of the underlying stream returns
     * <code>-1</code>, indicating end-of-file, or
     * 
     * <li> The <code>available</code> method of the underlying stream returns
     * zero, indicating that further input requests would block.
     * 
     * </ul>
     * If the first <code>read</code> on the underlying stream returns
     * <code>-1</code> to indicate end-of-file then this method returns
     * <code>-1</code>. Otherwise this method returns the number of bytes
     * actually read.
     * 
     * @param b
     *            destination buffer.
     * @param off
     *            offset at which to start storing bytes.
     * @param len
     *            maximum number of bytes to read.
     * @return the number of bytes read, or <code>-1</code> if the end of the
     *         stream has been reached.
     * @exception IOException
     *                if this input stream has been closed by invoking its
     *                {@link #close()} method, or an I/O error occurs.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        // One test catches a negative off or len, an overflowing off + len, and a range that runs
        // past b.length.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int n = 0;
        for (;;) {
            int nread = read1(b, off + n, len - n);
            if (nread <= 0)
                return (n == 0) ? nread : n;
            n += nread;
            if (n >= len)
                return n;
            // if no bytes available without blocking, return
            if (in.available() <= 0)
                return n;
        }
    }

    /**
     * See the general contract of the <code>skip</code>
     * method of <code>InputStream</code>.
     * 
     * @exception IOException
     *                if the stream does not support seek,
     *                or if this input stream has been closed by
     *                invoking its {@link #close()} method, or an I/O error occurs.
     */
    public long skip(long n) throws IOException {
        ensureOpen();
        if (n <= 0)
            return 0;

        long avail = m_count - m_position;
        if (avail <= 0) {
            // If no mark position set then don't keep in buffer
            if (m_markPosition < 0)
                return in.skip(n);

            // Fill in buffer to save bytes for reset
            fill();
            avail = m_count - m_position;
            if (avail <= 0)
                return 0;
        }
        // Skips only what is buffered, so the result may be less than n.
        long skipped = (avail < n) ? avail : n;
        m_position += skipped;
        return skipped;
    }

    /**
     * See the general contract of the <code>available</code>
     * method of <code>InputStream</code>.
     * 
     * @exception IOException
     *                if this input stream has been closed by invoking its
     *                {@link #close()} method, or an I/O error occurs.
     */
    public int available() throws IOException {
        ensureOpen();
        return m_count - m_position + in.available();
    }

    /**
     * See the general contract of the <code>mark</code>
     * method of <code>InputStream</code>.
     * 
     * @param readlimit
     *            the maximum limit of bytes that can be read before the
     *            mark position becomes invalid.
     * @see #reset()
     */
    public void mark(int readlimit) {
        // readlimit caps how far fill grows the buffer to keep the mark; reading beyond it may
        // drop the mark.
        m_markLimit = readlimit;
        m_markPosition = m_position;
    }

    /**
     * See the general contract of the <code>reset</code>
     * method of <code>InputStream</code>.
     * <p>
     * If the mark position is <code>-1</code>
     * (no mark has been set or the mark has been
     * invalidated), an <code>IOException</code>
     * is thrown. Otherwise, the position is
     * set equal to the mark position.
     * 
     * @exception IOException
     *                if this stream has not been marked or,
     *                if the mark has been invalidated, or the stream
     *                has been closed by invoking its {@link #close()}
     *                method, or an I/O error occurs.
     * @see #mark(int)
     */
    public void reset() throws IOException {
        ensureOpen();
        // No mark, or a mark dropped by fill, makes reset fail.
        if (m_markPosition < 0)
            throw new IOException("Resetting to invalid mark");
        m_position = m_markPosition;
    }

    /**
     * Tests if this <code>InputStream</code> supports mark/reset. The
     * <code>markSupported</code> method of <code>BufferedInputStream</code>
     * returns <code>true</code>.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Closes this input stream and releases any system resources
     * associated with the stream.
     * Once the stream has been closed, further read(), available(), reset(),
     * or skip() invocations will throw an IOException.
     * Closing a previously closed stream has no effect.
     * 
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void close() throws IOException {
        // A second close does nothing.
        if (in == null)
            return;
        in.close();
        in = null;
        // Nulling in and the buffer makes later calls fail in ensureOpen and lets the buffer be
        // reclaimed.
        m_buffer = null;
    }
}
