/*
 * SAX document handler whose callbacks are native methods implemented in the "router" library,
 * which is loaded once when the class initialises. Other HandlerBase callbacks keep their default
 * behaviour.
 */
package com.telsara.xml.router;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class NativeDocumentHandler
  extends HandlerBase
{
  static
    {
      System.loadLibrary("router");
    }

  /**
   * Long value given to the constructor and returned unchanged by getIUnknown. No Java code here
   * reads it otherwise.
   */
  private long m_pIUnknown;

  public NativeDocumentHandler(long pIUnknown)
  {
    m_pIUnknown = pIUnknown;
  }

  public long getIUnknown()
  {
    return m_pIUnknown;
  }

  public native void startDocument()
                               throws SAXException;

  public native void startElement(String tagName, AttributeList attrList)
                               throws SAXException;

  public native void characters(char[] characters, int beginPos, int nchars)
                               throws SAXException;

  public native void endElement(String tagName)
                             throws SAXException;

  public native void endDocument()
                             throws SAXException;

  public native void ignorableWhitespace(char[] ch, int start, int length)
                                  throws SAXException;
}
