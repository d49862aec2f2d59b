/*
 * EventProducer whose setDocumentHandler and start are native methods from the "router" library,
 * loaded when the class initialises. The long handle is stored and returned unchanged.
 */
package com.telsara.xml.router;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

public class NativeEventProducer
  implements EventProducer
{
  static
    {
      System.loadLibrary("router");
    }

  private long m_pIUnknown;

  public NativeEventProducer(long pIUnknown)
  {
    m_pIUnknown = pIUnknown;
  }

  public long getIUnknown()
  {
    return m_pIUnknown;
  }

  public native void setDocumentHandler(DocumentHandler documentHandler);

  public native void start()
                    throws SAXException;
}
