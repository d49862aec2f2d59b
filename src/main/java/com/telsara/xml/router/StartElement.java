package com.telsara.xml.router;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Represents a start element SAX event.
 */
class StartElement extends SAXEvent {

    private String m_name;
    private AttributeList m_attributes;

    /**
     * Constructor.
     * 
     * @param name The element's name.
     * @param attributes The element's attributes.
     */
    public StartElement(String name, AttributeList attributes) {

        m_name = name;
        // Copy the attributes, since a SAX parser may reuse its list after startElement returns
        // and this event is sent later.
        m_attributes = new AttributeListImpl(attributes);
    }

    @Override
    public void send(DocumentHandler handler) throws SAXException {

        handler.startElement(m_name, m_attributes);
    }
}
