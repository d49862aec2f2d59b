/*
 * Holds an end-element SAX event by name so that send can replay it later to any DocumentHandler.
 */
package com.telsara.xml.router;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

class EndElement
  extends SAXEvent
{
  private String m_name;

  public EndElement(String name)
  {
    m_name = name;
  }

  public void send(DocumentHandler documentHandler)
    throws SAXException
  {
    documentHandler.endElement(m_name);
  }
}
