package com.telsara.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class implements an output stream in which the data is 
 * written into a byte array. The buffer automatically grows as data 
 * is written to it. 
 * The data can be retrieved using <code>toByteArray()</code> and
 * <code>toString()</code>.
 * <p>
 * Closing a <tt>ByteArrayOutputStream</tt> has no effect. The methods in
 * this class can be called after the stream has been closed without
 * generating an <tt>IOException</tt>.
 * 
 */
public class ByteArrayOutputStream extends OutputStream {

    /** Buffer */
    private byte[] m_buffer;

    /** Number of buffer elements in use */
    private int m_count;
    
    /**
     * True when the buffer has been given to an InputStream
     *  
     */
    private boolean m_sharingBuffer;

    /**
     * Creates a new <code>ByteArrayOutputStream</code> with the default
     * size.
     */
    public ByteArrayOutputStream() {
        // Starts with a 32-byte buffer.
        this(32);
    }

    /**
     * Creates a new <code>ByteArrayOutputStream</code> with the specified
     * initial size.
     * 
     * @param size the initial size.
     * @exception IllegalArgumentException if size is negative.
     */
    public ByteArrayOutputStream(int size) {
        // A size of 0 is allowed; the first write then grows to the exact size needed.
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        m_buffer = new byte[size];
        m_sharingBuffer = false;
    }

    /**
     * Writes the specified byte to this <code>ByteArrayOutputStream</code>.
     * 
     * @param  b   the byte to be written.
     */
    public void write(int b) {
        int newcount = m_count + 1;
        if (newcount > m_buffer.length) {
            // Grows to twice the capacity or the exact size needed, whichever is larger: capacity
            // 32 with 32 used and 100 more written gives 132. With capacity 0, doubling gives 0,
            // so newcount wins.
            byte newbuf[] = new byte[Math.max(m_buffer.length << 1, newcount)];
            System.arraycopy(m_buffer, 0, newbuf, 0, m_count);
            m_buffer = newbuf;
            // The new array is private to this stream; a stream from getInputStream keeps reading
            // the old one.
            m_sharingBuffer = false;
        }
        m_buffer[m_count] = (byte) b;
        m_count = newcount;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array 
     * starting at offset <code>off</code> to this <code>ByteArrayOutputStream</code>.
     * 
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     * @throws IndexOutOfBoundsException if the system arraycopy would go out of bounds
     */
    public void write(byte[] b, int off, int len) {
        // (off + len) < 0 catches int overflow of the sum.
        if ((off < 0) || (off > b.length) || (len < 0) ||
                ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = m_count + len;
        if (newcount > m_buffer.length) {
            byte newbuf[] = new byte[Math.max(m_buffer.length << 1, newcount)];
            System.arraycopy(m_buffer, 0, newbuf, 0, m_count);
            m_buffer = newbuf;
            m_sharingBuffer = false;
        }
        System.arraycopy(b, off, m_buffer, m_count, len);
        m_count = newcount;
    }

    /**
     * Writes the complete contents of this <code>ByteArrayOutputStream</code> to
     * the specified output stream argument, as if by calling the output
     * stream's write method using <code>out.write(buf, 0, count)</code>.
     * 
     * @param      out   the output stream to which to write the data.
     * @exception  IOException  if an I/O error occurs.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(m_buffer, 0, m_count);
    }

    /**
     * Resets the <code>count</code> field of this <code>ByteArrayOutputStream</code>
     * to zero, so that all currently accumulated output in the 
     * output stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space unless it is shared
     * with an input stream.
     */
    public void reset() {
        if (m_sharingBuffer) {
            // A shared array is replaced rather than reused, so new writes cannot overwrite bytes
            // an input stream still reads. The new array has m_count bytes, 0 if nothing was
            // written.
            m_buffer = new byte[m_count];
            m_sharingBuffer = false;
        }
        m_count = 0;
    }

    /**
     * Creates a newly allocated byte array. Its size is the current 
     * size of this output stream and the valid contents of the buffer 
     * have been copied into it. 
     * 
     * @return the current contents of this output stream, as a byte array.
     * @see #size()
     */
    public byte[] toByteArray() {
        // Returns a copy; changing it does not affect this stream.
        byte newbuf[] = new byte[m_count];
        System.arraycopy(m_buffer, 0, newbuf, 0, m_count);
        return newbuf;
    }

    /**
     * Returns the current size of the buffer.
     * 
     * @return the number of valid bytes in this output stream.
     */
    public int size() {
        return m_count;
    }

    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the platform's default character encoding.
     * 
     * @return String translated from the buffer's contents.
     */
    public String toString() {
        // Uses the platform default charset.
        return new String(m_buffer, 0, m_count);
    }

    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the specified character encoding.
     * 
     * @param   enc  a character-encoding name.
     * @return String translated from the buffer's contents.
     */
    public String toString(String enc) throws UnsupportedEncodingException {
        return new String(m_buffer, 0, m_count, enc);
    }

    /**
     * Creates a newly allocated string. Its size is the current size of 
     * the output stream and the valid contents of the buffer have been 
     * copied into it. Each character <i>c</i> in the resulting string is 
     * constructed from the corresponding element <i>b</i> in the byte 
     * array such that:
     * <blockquote><pre>
     *     c == (char)(((hibyte &amp; 0xff) << 8) | (b &amp; 0xff))
     * </pre></blockquote>
     * 
     * @deprecated This method does not properly convert bytes into characters.
     * Use the <code>toString(String enc)</code> method, which takes an encoding-name
     * argument, or the <code>toString()</code> method, which uses the 
     * platform's default character encoding.
     * 
     * @param      hibyte    the high byte of each resulting Unicode character.
     * @return the current contents of the output stream, as a string.
     * @see #size()
     * @see #toString(String)
     * @see #toString()
     */
    public String toString(int hibyte) {
        // Each character takes hibyte as its high byte and the buffered byte as its low byte.
        return new String(m_buffer, hibyte, 0, m_count);
    }

    /**
     * Flushing a <tt>ByteArrayOutputStream</tt> has no effect.
     */
    public void flush() {
    }

    /**
     * Closing a <tt>ByteArrayOutputStream</tt> has no effect. The methods in
     * this class can be called after the stream has been closed without
     * generating an <tt>IOException</tt>.
     *                             
     */
    public void close() {
    }
    
    /**
     * Creates an input stream which wraps the underlying buffer
     * WARNING:  The input stream is mutable
     * 
     * @return  a ByteArrayInputStream linked to the same data as this ByteArrayOutputStream
     */
    public ByteArrayInputStream getInputStream() {
        // No copy is made. The stream sees only the first m_count bytes; later writes that fit go
        // into the same array past that point.
        m_sharingBuffer = true;
        return new ByteArrayInputStream(m_buffer, 0, m_count);
    }

}
