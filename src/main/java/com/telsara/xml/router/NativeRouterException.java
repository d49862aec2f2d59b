/*
 * SAXException that keeps the description as its message. It holds an integer result code, a help
 * context, a help file and a source unchanged for getters. Because it is a SAXException, it can
 * pass through DocumentHandler methods that declare that exception.
 */
package com.telsara.xml.router;

import org.xml.sax.SAXException;

public class NativeRouterException
  extends SAXException
{
  private int m_hresult;
  private int m_helpContext;
  private String m_helpFile;
  private String m_source;

  public NativeRouterException(int hresult,
                               String description,
                               int helpContext,
                               String helpFile,
                               String source)
  {
    super(description);

    m_hresult = hresult;
    m_helpContext = helpContext;
    m_helpFile = helpFile;
    m_source = source;
  }

  public int getHRESULT()
  {
    return m_hresult;
  }

  public int getHelpContext()
  {
    return m_helpContext;
  }

  public String getHelpFile()
  {
    return m_helpFile;
  }

  public String getSource()
  {
    return m_source;
  }
}
