/*
 * Wraps any exception as the cause of a SAX exception.
 */
package com.telsara.xml.router;

import org.xml.sax.SAXException;

public class ASVSAXWriterException extends SAXException {
    public ASVSAXWriterException(Exception e) {
        super(e);
    }
}
