package com.telsara.core.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * This class implements an input stream filter for reading streams that contain Base 64 encoded data.  
 */
public final class Base64InputStream extends FilterInputStream {
    /**
     * Constructs a Base64InputStream.
     *
     * @param in the <tt>InputStream</tt> to read from.
     * @param option a constant specifying whether this stream should act as an encoder or decoder.
     */
    public Base64InputStream(InputStream in, Base64StreamOption option) {
        // The 8 is ORed into the option bits given to Base64Imp: ENCODE passes 9 and DECODE passes
        // 8.
        super(new Base64Imp.InputStream(in, option.intValue() | 8));
    }
}
