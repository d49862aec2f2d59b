package com.telsara.core.io;

/**
 * A character stream whose source is a string; java.io.StringReader does the work.
 */
public class StringReader extends java.io.StringReader {
    public StringReader(String s) {
        super(s);
    }
}
