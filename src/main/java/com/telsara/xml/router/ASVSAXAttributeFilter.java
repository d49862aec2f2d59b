/*
 * Rewrites an ASV event stream one character at a time, passing most events through unchanged
 * while letting an IAttributeFilter replace each element's attributes. read() takes a
 * one-character event code and routes 's' to startElement, which collects the name/value pairs,
 * and 'e' to endElement. The filtered pairs are re-encoded into m_buffer, which read() drains
 * before it takes any further input. Start events raise m_depth and end events lower it, so the
 * filter sees each element's nesting level. 'E' and 'Z' end the document, after which read()
 * returns -1.
 */
package com.telsara.xml.router;

import com.telsara.core.ReasonException;
import com.telsara.core.io.CharArrayWriter;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.AttributeList;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * This class is responsible for filtering ASV attribute events.
 * 
 */
public class ASVSAXAttributeFilter extends Reader
{
  /**
   * Expecting element name.
   */
  private static final int STATE_ELEMENT_NAME     = 1;

  /**
   * Expecting attribute name.
   */
  private static final int STATE_ATTRIBUTE_NAME   = 2;

  /**
   * Expecting attribute value.
   */
  private static final int STATE_ATTRIBUTE_VALUE  = 4;

  /**
   * Attribute name buffer.
   */
  private StringBuilder    m_attributeName;

  /**
   * Attributes.
   */
  private AttributeListImpl m_attributes;

  /**
   * Attribute value buffer.
   */
  private StringBuilder    m_attributeValue;

  /**
   * Current event.
   */
  private char             m_currentEvent;

  /**
   * End document flag.
   */
  private boolean          m_endDocument;

  /**
   * Current state.
   */
  private int              m_state;

  /**
   * Source.
   */
  private final Reader     m_reader;

  /**
   * Attribute filter.
   */
  private final IAttributeFilter m_filter;

  /**
   * Buffer.
   */
  private Reader           m_buffer;

  /**
   * Depth.
   */
  private int              m_depth;

  /**
   * The name and value builders are reused across elements and cleared after each attribute is
   * stored.
   */
  public ASVSAXAttributeFilter(Reader aReader, IAttributeFilter aFilter)
  {
    m_reader = aReader;
    m_filter = aFilter;
    m_attributeName = new StringBuilder();
    m_attributeValue = new StringBuilder();
  }

  /* (non-Javadoc)
   * @see java.io.Reader#read()
   */
  @Override
  public int read() throws IOException
  {
    // Re-encoded attributes are served first; once drained the buffer is dropped and reading
    // resumes from the source.
    if (m_buffer != null)
    {
      int result = m_buffer.read();
      if (result != -1)
        return result;
      else
        m_buffer = null;
    }
        
    if (m_endDocument)
      return -1;

    boolean firstTime = false;
    // A zero m_currentEvent means the previous event finished, so the next source character is a
    // new event code; firstTime lets the handlers emit the code itself before its payload.
    if (m_currentEvent == 0)
    {
      int result = m_reader.read();
      if (result == -1)
        return -1;
      m_currentEvent = (char) result;
      firstTime = true;
    }
    switch (m_currentEvent)
    {
      case 'E':
        m_currentEvent = 0;
        m_endDocument = true;
        return 'E';

      case 'F':
        m_currentEvent = 0;
        return 'F';

      case 'Z':
        m_currentEvent = 0;
        m_endDocument = true;
        return 'Z';

      case 'S':
        m_currentEvent = 0;
        return 'S';

      case 'e':
        return endElement(firstTime);

      case 'f':
        m_currentEvent = 0;
        return 'f';

      case 's':
        return startElement(firstTime);

      // A zero read where an event code was expected is passed through as is.
      case 0:
        return 0;

      default:
        throw new IOException("Unrecognised event: 0x" + Integer.toHexString(m_currentEvent));
    }
  }

  /**
   * End element.
   * 
   * @param aFirstTime firstTime.
   * @return Result.
   * @throws IOException if error.
   */
  private int endElement(boolean aFirstTime) throws IOException
  {
    // The first call echoes 'e'; later calls copy the payload until its 0 terminator ends the
    // event.
    if (aFirstTime)
    {
      m_depth--;
      return 'e';
    }
    int result = m_reader.read();
    if (result == 0)
      m_currentEvent = 0;
    return result;
  }
  
  /**
   * Get end document flag.
   * 
   * @return Flag.
   */
  public boolean isEndDocument()
  {
    return m_endDocument;
  }

  /**
   * Start element.
   * 
   * @param aFirstTime First time flag.
   * @return Result.
   * @throws IOException If error.
   */
  private int startElement(boolean aFirstTime) throws IOException
  {
    // The first call only echoes 's' and resets per-element state, so attributes from the previous
    // element never reach the filter.
    if (aFirstTime)
    {
      m_depth++;
      m_attributes = null;
      m_state = STATE_ELEMENT_NAME;
      return m_currentEvent;
    }

    while (true)
    {
      int result = m_reader.read();
      if (result == -1)
        return -1;
      switch (m_state)
      {
        case STATE_ELEMENT_NAME:
        {
          // Element-name characters and their 0 terminator pass straight through; the attributes
          // after them are held back.
          if (result == 0)
            m_state = STATE_ATTRIBUTE_NAME;
          return result;
        }

        case STATE_ATTRIBUTE_NAME:
        {
          if (result != 0)
          {
            m_attributeName.append((char) result);
            break;
          }
          // A 0 after a non-empty name ends that name; a 0 with an empty name ends the attribute
          // list.
          if (m_attributeName.length() != 0)
          {
            m_state = STATE_ATTRIBUTE_VALUE;
            break;
          }

          AttributeList filteredAttributes = null;
          try
          {
            // m_attributes is null when the element had no attributes, so the filter may receive
            // null.
            filteredAttributes = m_filter.filter(m_depth, m_attributes);
          }
          catch (ReasonException exception)
          {
            throw new IOException(exception);
          }
          // Clearing the event here makes the next read() take a new event code once the buffer is
          // empty.
          m_currentEvent = 0;

          int count = filteredAttributes != null ? filteredAttributes.getLength() : 0;
          // With nothing to emit, the list terminator 0 is returned on its own.
          if (count == 0)
            return 0;

          // For input s a 0 x 0 1 0 0 and a filter that keeps x=1, this builds x 0 1 0 0 and
          // returns 'x'; the name a and its 0 were already returned.
          CharArrayWriter temporaryBuffer = new CharArrayWriter();
          for (int loop = 0; loop < count; loop++)
          {
            temporaryBuffer.write(filteredAttributes.getName(loop));
            temporaryBuffer.write(0);
            temporaryBuffer.write(filteredAttributes.getValue(loop));
            temporaryBuffer.write(0);
          }
          // The extra 0 is the empty name that marks the end of the list.
          temporaryBuffer.write(0);
          m_buffer = temporaryBuffer.getReader();
          return m_buffer.read();
        }

        case STATE_ATTRIBUTE_VALUE:
        {
          if (result != 0)
          {
            m_attributeValue.append((char) result);
            break;
          }
          if (m_attributes == null)
            m_attributes = new AttributeListImpl();
          m_attributes.addAttribute(m_attributeName.toString(), null, m_attributeValue.toString());
          // Clearing both builders lets the next pair start empty.
          m_attributeName.setLength(0);
          m_attributeValue.setLength(0);
          m_state = STATE_ATTRIBUTE_NAME;
          break;
        }

        default:
          throw new IOException("Invalid state");
      }
    }
  }

  /* (non-Javadoc)
   * @see java.io.Reader#close()
   */
  @Override
  public void close() throws IOException
  {
    m_reader.close();
  }

  /* (non-Javadoc)
   * @see java.io.Reader#read(char[], int, int)
   */
  @Override
  public int read(char[] aBuffer, int aOffset, int aLength) throws IOException
  {
    for (int loop = 0; loop < aLength; loop++)
    {
      int read = read();
      // End of input after some characters returns the partial count, so -1 appears only on a call
      // that copied nothing.
      if (read == -1)
         return loop == 0 ? -1 : loop;
      aBuffer[aOffset + loop] = (char) read;
    }
    return aLength;
  }

  /* (non-Javadoc)
   * @see java.io.Reader#ready()
   */
  @Override
  public boolean ready() throws IOException
  {
    // Reports ready if either buffered attributes or the source can supply a character.
    return m_buffer != null && m_buffer.ready() || m_reader.ready();
  }

  /**
   * Attrbute filter.
   */
  public interface IAttributeFilter
  {

    /**
     * Filter attributes.
     * 
     * @param aDepth Depth.
     * @param aAttributes Attributes.
     * @return Result.
     */
    AttributeList filter(int aDepth, AttributeList aAttributes) throws ReasonException;

  }

}
