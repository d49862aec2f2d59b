package com.telsara.xml.router;

import com.telsara.core.ReasonException;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Takes the root element of a request message and obtains the current version
 * of that service. The parse is stopped as soon as the root element is seen.
 */
class VersionHandler extends HandlerBase
{

  private String m_version;
  private String m_product;

  public VersionHandler(String product)
  {
    m_product = product;
  }

  @Override
  public void startElement(String name, AttributeList attributes) throws SAXException
  {
    try
    {
      // The root element name is used as the service name.
      m_version = ServiceInfo.get(name, m_product).getCurrentVersion();
    }
    catch (ReasonException ex)
    {
      throw new SAXException(ex);
    }

    // No use continuing the parse
    throw new SAXException("Parsed version");
  }

  public String getVersion()
  {
    return m_version;
  }
}
