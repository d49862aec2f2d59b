/*
 * Records element and text events into an ordered list so they can be replayed later to another
 * DocumentHandler. The three callbacks append events in arrival order, and recycle sends them back
 * in that same order. The skip-root form of recycle drops the first and last recorded events and
 * can wrap what is left in an element named by setRoot. The path stack given at construction is
 * kept so the owner can read it back through getPath, and empty clears the recording for reuse.
 */
package com.telsara.xml.router;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

class BucketHandler extends HandlerBase
{
  private List<SAXEvent>                 m_events = new ArrayList<SAXEvent>();
  private Stack<DeltaHandler.PathInfo>   m_path;
  private String                         m_root;

  public BucketHandler(String id)
  {
  }

  public BucketHandler(String id, DeltaHandler DeltaHandler, Stack<DeltaHandler.PathInfo> path)
  {
    this.m_path = path;
  }

  public void setRoot(String root)
  {
    m_root = root;
  }

  public Stack<DeltaHandler.PathInfo> getPath()
  {
    return m_path;
  }

  @Override
  public void startElement(String name, AttributeList attributes) throws org.xml.sax.SAXException
  {
    m_events.add(new StartElement(name, attributes));
  }

  @Override
  public void characters(char[] chars, int offset, int length)
  {
    // The text is copied out at once because a SAX parser may reuse its character array after this
    // call returns.
    m_events.add(new Characters(new String(chars, offset, length)));
  }

  @Override
  public void endElement(String name) throws org.xml.sax.SAXException
  {
    m_events.add(new EndElement(name));
  }

  /**
   * With skipRoot the outer start and end tags are replaced by an element named m_root, with no
   * attributes. If no root is set, only the inner events are sent.
   */
  public void recycle(DocumentHandler handler, boolean skipRoot) throws SAXException
  {
    if (skipRoot)
    {
      int size = m_events.size();

      if (size > 0)
      {
        if (m_root != null)
          handler.startElement(m_root, new AttributeListImpl());

        // Indices 1 to size-2 leave out the first and last recorded events. For example, with 5
        // events only events 1, 2 and 3 are sent, and with a single event nothing is sent between
        // the root tags.
        for (int i = 1; i < size-1; i++)
          m_events.get(i).send(handler);

        if (m_root != null)
          handler.endElement(m_root);
      }

      return;
    }

    recycle(handler);
  }

  public void recycle(DocumentHandler handler) throws SAXException
  {
    for (SAXEvent event : m_events)
      event.send(handler);
  }

  public boolean isEmpty()
  {
    return m_events.size() == 0;
  }

  /**
   * Returns this so a cleared bucket can be handed on in the same expression.
   */
  public BucketHandler empty()
  {
    m_events.clear();

    return this;
  }
}
