package com.telsara.core.io;

/**
 * The Base 64 filter streams behind Base64InputStream and Base64OutputStream; net.iharder.Base64
 * does the work. Option bit 1 means encode, else decode (white space is skipped when decoding).
 * Option bit 8 means no line breaks, whereas to net.iharder.Base64 it means break lines, so that
 * bit is flipped on the way through.
 */
final class Base64Imp {
    /** Option bit: do not break encoded lines. */
    static final int DONT_BREAK_LINES = 8;

    private Base64Imp() {
    }

    private static int translate(int options) {
        return options ^ DONT_BREAK_LINES;
    }

    static final class InputStream extends net.iharder.Base64.InputStream {
        InputStream(java.io.InputStream in, int options) {
            super(in, translate(options));
        }
    }

    static final class OutputStream extends net.iharder.Base64.OutputStream {
        OutputStream(java.io.OutputStream out, int options) {
            super(out, translate(options));
        }
    }
}
