package com.telsara.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The class implements a buffered output stream. By setting up such an  
 * output stream, an application can write bytes to the underlying 
 * output stream without necessarily causing a call to the underlying 
 * system for each byte written. 
 * 
 */
public class BufferedOutputStream extends FilterOutputStream {
    // Buffer
    private byte[] m_buffer;

    // Number of valid bytes in the buffer. This value is always
    // in the range <tt>0</tt> through <tt>m_buffer.length</tt>; elements
    // <tt>m_buffer[0]</tt> through <tt>m_buffer[m_count-1]</tt> contain valid
    // byte data.
    private int m_count;

    /**
     * Creates a new buffered output stream to write data to the
     * specified underlying output stream.
     * 
     * @param out the underlying output stream.
     */
    public BufferedOutputStream(OutputStream out) {
        // Buffers up to 512 bytes between writes to the underlying stream.
        this(out, 512);
    }

    /**
     * Creates a new buffered output stream to write data to the
     * specified underlying output stream with the specified buffer
     * size.
     * 
     * @param out the underlying output stream.
     * @param size the buffer size.
     * @exception IllegalArgumentException if size <= 0.
     */
    public BufferedOutputStream(OutputStream out, int size) {
        super(out);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        m_buffer = new byte[size];
    }

    /** Flush the internal buffer */
    private void flushBuffer() throws IOException {
        if (m_count > 0) {
            out.write(m_buffer, 0, m_count);
            m_count = 0;
        }
    }

    /**
     * Writes the specified byte to this output stream. 
     * 
     * @param b the byte to be written.
     * @exception IOException if an I/O error occurs.
     */
    public void write(int b) throws IOException {
        // A full buffer is flushed on the next write, not as soon as it fills.
        if (m_count >= m_buffer.length) {
            flushBuffer();
        }
        m_buffer[m_count++] = (byte) b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this buffered output stream.
     * 
     * <p> Ordinarily this method stores bytes from the given array into this
     * stream's buffer, flushing the buffer to the underlying output stream as
     * needed.  If the requested length is at least as large as this stream's
     * buffer, however, then this method will flush the buffer and write the
     * bytes directly to the underlying output stream.  Thus redundant
     * <code>BufferedOutputStream</code>s will not copy data unnecessarily.
     * 
     * @param b the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     * @exception IOException if an I/O error occurs.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // Writes at least as large as the buffer go straight through, after buffered bytes are
        // flushed so order is kept.
        if (len >= m_buffer.length) {
            // If the request length exceeds the size of the output buffer,
            // flush the output buffer and then write the data directly.
            // In this way buffered streams will cascade harmlessly.
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        // Flushes when the data does not fit: with size 512, count 500 and len 20, the 500 bytes
        // go out, then the 20 are copied.
        if (len > m_buffer.length - m_count) {
            flushBuffer();
        }
        System.arraycopy(b, off, m_buffer, m_count, len);
        m_count += len;
    }

    /**
     * Flushes this buffered output stream. This forces any buffered
     * output bytes to be written out to the underlying output stream.  
     * 
     * @exception IOException if an I/O error occurs.
     * @see java.io.FilterOutputStream#out
     */
    public void flush() throws IOException {
        // FilterOutputStream.close calls flush, so closing also writes out buffered bytes.
        flushBuffer();
        out.flush();
    }
}
