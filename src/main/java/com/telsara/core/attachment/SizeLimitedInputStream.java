/*
 * Wraps a stream and counts the bytes that pass through read and skip, throwing IOException with
 * EXCEPTION_TEXT once the running count passes the limit. mark and reset delegate to the wrapped
 * stream and also save and restore the count, so bytes read again after a rewind are not counted
 * twice.
 */
package com.telsara.core.attachment;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading or skipping more than the limit throws IOException with EXCEPTION_TEXT. With a limit of 100, 100
 * bytes pass and the 101st fails.
 */
public class SizeLimitedInputStream extends InputStream {
    public static final String EXCEPTION_TEXT = "LIMIT_EXCEEDED";

    private InputStream m_wrapped;
    private long m_position;
    private long m_limit;  // in bytes
    private long m_mark; // used for mark/reset

    public SizeLimitedInputStream(InputStream wrapped, long sizeLimit) {
        m_wrapped = wrapped;
        m_limit = sizeLimit;
    }

    public long getBytesRead() {
        return m_position;
    }

    public int read() throws IOException {
        int ret = m_wrapped.read();
        // Only non-negative results count; -1 at end of stream leaves the position unchanged.
        if (ret >= 0) {
            ++m_position;
            // The check comes after incrementing, so the byte that crosses the limit has already
            // been consumed when the exception is thrown.
            if (m_position > m_limit) {
                throw new IOException(EXCEPTION_TEXT);
            }
        }
        return ret;
    }

    public int available() throws IOException {
        return m_wrapped.available();
    }

    public void close() throws IOException {
        m_wrapped.close();
        super.close();
    }

    public synchronized void mark(int readLimit) {
        m_wrapped.mark(readLimit);
        // Saving the position lets reset roll the count back to this point.
        m_mark = m_position;
    }

    public boolean markSupported() {
        return m_wrapped.markSupported();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int count = m_wrapped.read(b, off, len);
        // A result of -1 or 0 adds nothing. With a limit of 100 and 90 bytes already read, a
        // 20-byte read sets the position to 110 and throws, although the buffer already holds
        // those bytes.
        if (count > 0) {
            m_position += count;
            if (m_position > m_limit) {
                throw new IOException(EXCEPTION_TEXT);
            }
        }
        return count;
    }

    public int read(byte[] b) throws IOException {
        int count = m_wrapped.read(b);
        if (count > 0) {
            m_position += count;
            if (m_position > m_limit) {
                throw new IOException(EXCEPTION_TEXT);
            }
        }
        return count;
    }

    public synchronized void reset() throws IOException {
        m_wrapped.reset();
        m_position = m_mark;
    }

    public long skip(long n) throws IOException {
        long skipped = m_wrapped.skip(n);
        // The wrapped stream may skip fewer than n bytes, so only the bytes actually skipped are
        // counted.
        m_position += skipped;
        if (m_position > m_limit) {
            throw new IOException(EXCEPTION_TEXT);
        }
        return skipped;
    }

}
