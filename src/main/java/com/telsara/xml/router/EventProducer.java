package com.telsara.xml.router;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * start sends events to the handler given through setDocumentHandler.
 */
public interface EventProducer {
    void setDocumentHandler(DocumentHandler documentHandler);

    /**
     * @throws SAXException if calling the handler throws the exception
     */
    void start()
            throws SAXException;
}
