package com.telsara.core.io;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * This class implements an output stream filter that acts as an <tt>OutputStream</tt> that either encodes or decodes Base64 data.
 *
 */
public final class Base64OutputStream extends FilterOutputStream {
    /**
     * Constructs a Base64OutputStream.
     *
     * @param out the <tt>OutputStream</tt> to write to.
     * @param option a constant specifying whether this stream should act as an encoder or decoder.
     */
    public Base64OutputStream(OutputStream out, Base64StreamOption option) {
        // The 8 is ORed into the option bits given to Base64Imp: ENCODE passes 9 and DECODE passes
        // 8.
        super(new Base64Imp.OutputStream(out, option.intValue() | 8));
    }
}
