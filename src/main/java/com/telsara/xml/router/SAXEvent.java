package com.telsara.xml.router;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * Represents a SAX event.
 */
abstract class SAXEvent {

    /**
     * Sends the given event to the given handler.
     * 
     * @param handler The handler to which to send the event.
     */
    public abstract void send(DocumentHandler handler) throws SAXException;

}
