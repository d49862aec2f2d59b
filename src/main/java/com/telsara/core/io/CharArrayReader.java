package com.telsara.core.io;

/**
 * A character stream that reads from part of a char array; java.io.CharArrayReader does the work.
 */
public class CharArrayReader extends java.io.CharArrayReader {
    public CharArrayReader(char[] buf, int offset, int length) {
        super(buf, offset, length);
    }
}
