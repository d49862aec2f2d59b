/*
 * Holds the text of one recorded characters event and replays it as a freshly filled array
 * covering the whole string, always from offset 0.
 */
package com.telsara.xml.router;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

class Characters extends SAXEvent
{
  private String m_chars;

  public Characters(String chars)
  {
    m_chars = chars;
  }

  @Override
  public void send(DocumentHandler handler) throws org.xml.sax.SAXException
  {
    char[] chars = new char[m_chars.length()];
    m_chars.getChars(0,m_chars.length(),chars,0);

    handler.characters(chars,0,m_chars.length());
  }
}
