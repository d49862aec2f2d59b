package com.telsara.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>ByteArrayInputStream</code> contains
 * an internal buffer that contains bytes that
 * may be read from the stream. An internal
 * counter keeps track of the next byte to
 * be supplied by the <code>read</code> method.
 * 
 */
public class ByteArrayInputStream extends InputStream {
    // Byte buffer
    private byte[] m_buffer;

    // Current position in the buffer
    private int m_position;

    // Mark position
    private int m_mark = 0;

    // Number of bytes to read, exclusive
    private int m_count;

    /**
     * Creates a ByteArrayInputStream
     * so that it  uses <code>buf</code> as its 
     * buffer array.  
     * 
     * @param buf the input buffer.
     */
    public ByteArrayInputStream(byte[] buf) {
        // The array is used as given, not copied; later changes by the caller are seen by reads.
        m_buffer = buf;
        m_position = 0;
        m_count = buf.length;
    }

    /**
     * Creates <code>ByteArrayInputStream</code>
     * that uses <code>buf</code> as its 
     * buffer array. The initial position
     * is <code>offset</code>
     * and the initial count is the smaller of the length of
     * <code>buf</code> and <code>offset + length</code>. If <code>buf</code> is
     * <code>null</code>, this constructor throws a 
     * <code>NullPointerException</code>.
     * 
     * @param buf the input buffer.
     * @param offset the offset in the buffer of the first byte to read.
     * @param length the maximum number of bytes to read from the buffer.
     * @exception NullPointerException if buf is null. 
     */
    public ByteArrayInputStream(byte[] buf, int offset, int length) {
        m_buffer = buf;
        m_position = offset;
        // The end is clamped to the array: a length-10 array with offset 8 and length 5 gives
        // count 10. An offset past the end leaves nothing to read.
        m_count = Math.min(offset + length, buf.length);
        // reset returns to offset, not to 0.
        m_mark = offset;
    }

    /**
     * Read the next byte of data from this input stream. The
     * value byte is returned as an <code>int</code> in the range 
     * <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the stream has been reached, the value 
     * <code>-1</code> is returned. 
     * <p>
     * The <code>read</code> method of 
     * <code>ByteArrayInputStream</code> cannot block. 
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the
     *             stream has been reached.
     */
    public int read() {
        // Masking gives 128 to 255 for high bytes, so -1 is left to mean end of stream.
        return (m_position < m_count) ? (m_buffer[m_position++] & 0xff) : -1;
    }

    /**
     * Reads up to <code>len</code> bytes of data into an array of bytes
     * from this input stream.
     * If <code>pos</code> equals <code>count</code>,
     * then <code>-1</code> is returned to indicate
     * end of file. Otherwise, the  number <code>k</code>
     * of bytes read is equal to the smaller of
     * <code>len</code> and <code>count-pos</code>.
     * If <code>k</code> is positive, then bytes
     * <code>buf[pos]</code> through <code>buf[pos+k-1]</code>
     * are copied into <code>b[off]</code> through
     * <code>b[off+k-1]</code> in the manner performed
     * by <code>System.arraycopy</code>. The
     * value <code>k</code> is added into <code>pos</code>
     * and <code>k</code> is returned.
     * <p>
     * This <code>read</code> method 
     * cannot block. 
     * 
     * @param b the buffer into which the data is read.
     * @param off the start offset of the data.
     * @param len the maximum number of bytes read.
     * @return the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     */
    public int read(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) ||
                ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }

        // The end-of-stream check runs first, so a read of length 0 at the end returns -1, not 0.
        if (m_position >= m_count) {
            return -1;
        }

        if (m_position + len > m_count) {
            // Example: position 8, count 10 and len 5 read 2 bytes.
            len = m_count - m_position;
        }
        if (len <= 0) {
            return 0;
        }
        System.arraycopy(m_buffer, m_position, b, off, len);
        m_position += len;
        return len;
    }

    /**
     * Skips <code>n</code> bytes of input from this input stream. Fewer
     * bytes might be skipped if the end of the input stream is reached.
     * The actual number <code>k</code>
     * of bytes to be skipped is equal to the smaller
     * of <code>n</code> and  <code>count-pos</code>.
     * The value <code>k</code> is added into <code>pos</code>
     * and <code>k</code> is returned.
     * 
     * @param n the number of bytes to be skipped.
     * @return the actual number of bytes skipped.
     */
    public long skip(long n) {
        // Clamped to the bytes left. A negative n skips nothing and returns 0.
        if (m_position + n > m_count) {
            n = m_count - m_position;
        }
        if (n < 0) {
            return 0;
        }
        m_position += n;
        return n;
    }

    /**
     * Returns the number of bytes that can be read from this input 
     * stream without blocking.
     * The value returned is <code>count - pos</code>,
     * which is the number of bytes remaining to be read from the input buffer.
     * 
     * @return the number of bytes that can be read from the input stream
     *             without blocking.
     */
    public int available() {
        return m_count - m_position;
    }

    /**
     * Tests if this <code>InputStream</code> supports mark/reset. The 
     * <code>markSupported</code> method of <code>ByteArrayInputStream</code> 
     * always returns <code>true</code>. 
     *  
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Set the current marked position in the stream.
     * ByteArrayInputStreams set the marked position at the
     * current position in the stream, and ignore the <code>readAheadLimit</code>.
     * A subsequent reset will reposition this stream at the last marked position
     * so subsequent reads will re-read the same bytes.
     * <p>
     * The parameter <code>readAheadLimit</code> is irrelevant because
     * <code>ByteArrayInputStream</code> can supply virtually any number of bytes,
     * until the end of the stream is reached.
     * 
     * @param readAheadLimit  Irrelevent
     */
    public void mark(int readAheadLimit) {
        // readAheadLimit is ignored; the whole array stays available.
        m_mark = m_position;
    }

    /**
     * Resets the buffer to the marked position.  The marked position
     * is 0 unless another position was marked or an offset was specified
     * in the constructor.
     */
    public void reset() {
        // Always succeeds; with no mark set it returns to the starting offset.
        m_position = m_mark;
    }

    /**
     * Closing a <tt>ByteArrayInputStream</tt> has no effect. The methods in
     * this class can be called after the stream has been closed without
     * generating an <tt>IOException</tt>.
     *                             
     */
    public void close() throws IOException {
    }
}
