package com.telsara.xml.router;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * This document handler drops whitespace-only character data from the stream.
 */
class StripHandler extends HandlerBase {

    private DocumentHandler m_handler;

    /**
     * Constructor.
     * 
     * @param handler The document handler to which to pass the filtered stream.
     */
    public StripHandler(DocumentHandler handler) {

        m_handler = handler;
    }

    /**
     * Only element and character events reach m_handler. The other HandlerBase callbacks, such as
     * startDocument, do nothing.
     */
    @Override
    public void startElement(String name, AttributeList attributes) throws SAXException {

        m_handler.startElement(name, attributes);
    }

    @Override
    public void endElement(String name) throws SAXException {

        m_handler.endElement(name);
    }

    @Override
    public void characters(char[] chars, int offset, int length) throws SAXException {

        // Only space, tab and newline count as whitespace here. A chunk containing '\r' or any
        // other character is passed on whole, surrounding whitespace included.
        int endpos = offset + length;
        int i;
        for (i = offset; i < endpos && (chars[i] == ' ' || chars[i] == '\t' || chars[i] == '\n'); i++) {
            // Do nothing.
        }
        if (i == endpos) {
            return;
        }

        m_handler.characters(chars, offset, length);
    }

}
