/*
 * Sits between a SAX input stream and a downstream DocumentHandler, letting a subclass divert
 * whole input subtrees and splice recorded content back into the output at an earlier position.
 * Each input element's position is tracked as a path string of local names. When onRemoveElement
 * returns a handler, that handler receives every event up to the element's matching end, after
 * which events fall back to the enclosing diversion or to outputHandler. outputHandler can hold
 * back output in stacked buffers until a paired bucket is filled, and it reports each element
 * actually written downstream through onAddElement. Whitespace-only text is dropped on input.
 */
package com.telsara.xml.router;

import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

abstract class DeltaHandler extends HandlerBase
{

  /**
   * m_buffers and m_buckets are parallel stacks: the buffer at index i holds the output written
   * after bucket i was registered while still empty. getHandler sends all output to the top buffer
   * while any buffer exists.
   */
  protected class BufferedHandler extends HandlerBase
  {
    private Stack<BucketHandler> m_buffers = new Stack<BucketHandler>();
    private Stack<BucketHandler> m_buckets = new Stack<BucketHandler>();
    /**
     * Tracks the path of elements written straight to m_handler. It is kept separate from the
     * input path because buffered and replayed output reaches downstream in a different order.
     */
    private Stack<PathInfo>      m_myPath = new Stack<PathInfo>();
    private DocumentHandler      m_handler;

    public BufferedHandler(DocumentHandler handler)
    {
      m_handler = handler;
    }

    public void startDocument() throws org.xml.sax.SAXException
    {
      getHandler().startDocument();
    }

    public void startElement(String qName, AttributeList attributes) throws org.xml.sax.SAXException
    {
      String name = stripPrefix(qName);
      DocumentHandler handler = getHandler();

      handler.startElement(qName, attributes);

      // Only events that reach the downstream handler directly update m_myPath and fire
      // onAddElement. Events caught by a buffer are counted later, when that buffer is replayed
      // through this handler.
      if (handler == m_handler)
      {
        pushStack(m_myPath, name);
        onAddElement(getPathString(m_myPath));
      }
    }

    public void characters(char[] chars, int offset, int length) throws org.xml.sax.SAXException
    {
      getHandler().characters(chars, offset, length);
    }

    public void endElement(String qName) throws org.xml.sax.SAXException
    {
      String name = stripPrefix(qName);
      DocumentHandler handler = getHandler();

      handler.endElement(qName);

      if (handler == m_handler)
      {
        popStack(m_myPath, name);
        // The end position is the parent's path, then '#', then the closed name. For example,
        // closing c under "a, b" gives "a, b#c".
        onAddElement(getPathString(m_myPath) + "#" + name);
      }
    }

    public void endDocument() throws org.xml.sax.SAXException
    {
      // Buffers still open at the end are flushed top down. Each replay goes through this handler,
      // so it lands in the next buffer below or, for the last buffer, downstream.
      while (m_buffers.size() != 0)
      {
        BucketHandler bucket = m_buffers.pop();
        bucket.recycle(this);
      }

      getHandler().endDocument();
    }

    private DocumentHandler getHandler()
    {
      if (m_buffers.size() != 0)
        return m_buffers.peek();

      return m_handler;
    }

    /**
     * Called first with an empty bucket, it reserves the current output position: a new buffer,
     * starting from a clone of the current output path, holds all later output. Called again once
     * the bucket has content, it replays the bucket without its outer element at the reserved
     * point, then releases the held output after it.
     */
    public void recycleBucket(String id, BucketHandler bucketHandler) throws org.xml.sax.SAXException
    {
      if (bucketHandler.isEmpty())
      {
        Stack<PathInfo> path = null;
        // Stack.clone is shallow, so the PathInfo entries stay shared with the source path.
        if (m_buffers.size() != 0)
          path = (Stack<PathInfo>)m_buffers.peek().getPath().clone();
        else
          path = (Stack<PathInfo>)m_myPath.clone();

        BucketHandler buffer = new BucketHandler(id, DeltaHandler.this, path);

        m_buffers.push(buffer);
        m_buckets.push(bucketHandler);
      }
      else
      {
        int index = m_buckets.indexOf(bucketHandler);
        if (index >= 0)
        {
          BucketHandler buffer = m_buffers.elementAt(index);

          Stack<BucketHandler> buffers = new Stack<BucketHandler>();
          Stack<BucketHandler> buckets = new Stack<BucketHandler>();
          // Buffers above the matching one are set aside and pushed back afterwards in their
          // original order, so later reservations keep holding their output.
          do
          {
            BucketHandler popedBuffer = m_buffers.pop();
            BucketHandler popedBucket = m_buckets.pop();

            if (popedBuffer == buffer)
            {
              // With its buffer already off the stack, the bucket's content goes to the next
              // buffer below, or downstream, ahead of the output held since the reservation.
              bucketHandler.recycle(this, true);

              buffer.recycle(this);

              while (buffers.size() != 0)
              {
                m_buffers.push(buffers.pop());
                m_buckets.push(buckets.pop());
              }

              return;
            }

            buffers.push(popedBuffer);
            buckets.push(popedBucket);
          }
          while (true);
        }

        // A bucket that was never reserved is replayed straight into the current target.
        bucketHandler.recycle(getHandler(), true);
      }
    }

    public boolean isBuffering(BucketHandler bucketHandler)
    {
      return m_buckets.indexOf(bucketHandler) >= 0;
    }

    public void addElement(String name, AttributeList attributes, String data) throws SAXException
    {
      startElement(name, attributes);

      if (data != null)
        characters(data.toCharArray(), 0, data.length());

      endElement(name);
    }

  }

  /**
   * depth counts the elements started while this scope is the innermost one, and nested scopes
   * keep their own counts. Reaching 0 therefore means the element that opened this scope has
   * ended.
   */
  private class HandlerScope
  {
    public final DocumentHandler handler;
    public int                   depth;

    public HandlerScope(DocumentHandler scopeHandler)
    {
      handler = scopeHandler;
      depth = 0;
    }
  }

  /**
   * HandlerBase callbacks do nothing, so any events sent to this handler are discarded.
   */
  protected static final HandlerBase     VOID_HANDLER = new HandlerBase();
  protected final BufferedHandler        outputHandler;

  private Stack<PathInfo>                m_path = new Stack<PathInfo>();
  private Stack<HandlerScope>            m_inputHandlers = new Stack<HandlerScope>();
  /**
   * The current input target: the innermost scope's handler, or outputHandler when no scope is
   * open.
   */
  private DocumentHandler                m_inputHandler;
  private HandlerScope                   m_inputHandlerScope;

  public DeltaHandler(DocumentHandler handler)
  {
    outputHandler = new BufferedHandler(handler);

    m_inputHandler = outputHandler;
  }

  public void startDocument() throws org.xml.sax.SAXException
  {
    m_inputHandler.startDocument();
  }

  public void startElement(String qName, AttributeList attributes) throws org.xml.sax.SAXException
  {
    String name = stripPrefix(qName);
    pushStack(m_path, name);

    // The path is pushed before the hook is called, so the position the hook sees includes this
    // element.
    DocumentHandler removeHandler = onRemoveElement(getPathString(m_path));
    if (removeHandler != null)
    {
      m_inputHandlerScope = new HandlerScope(removeHandler);
      m_inputHandler = m_inputHandlerScope.handler;

      m_inputHandlers.push(m_inputHandlerScope);
    }

    // The element that opens a scope is counted in that scope and is itself sent to the diverting
    // handler.
    if (m_inputHandlerScope != null)
      m_inputHandlerScope.depth++;

    m_inputHandler.startElement(qName, attributes);
  }

  public void characters(char[] chars, int offset, int length) throws org.xml.sax.SAXException
  {
    int i = 0;
    // Skips leading spaces, tabs and newlines. For example, "  \n" (length 3) leaves i at 3 and is
    // dropped, while " a" stops at 1 and is forwarded whole, leading space included. Carriage
    // returns count as content.
    for (int n = offset; i < length && (chars[n] == ' ' || chars[n] == '\t' || chars[n] == '\n'); n++, i++)
      ;

    if (i == length)
      return;

    m_inputHandler.characters(chars, offset, length);
  }

  public void endElement(String qName) throws org.xml.sax.SAXException
  {
    String name = stripPrefix(qName);

    // The end tag goes to the diverting handler before the scope closes, matching the start tag
    // that handler received.
    m_inputHandler.endElement(qName);

    if (m_inputHandlerScope != null)
    {
      m_inputHandlerScope.depth--;
      if (m_inputHandlerScope.depth == 0)
      {
        // A bucket that outputHandler holds a reservation for is spliced into the output as soon
        // as its subtree is complete.
        if (m_inputHandler instanceof BucketHandler)
        {
          BucketHandler buffer = (BucketHandler)m_inputHandler;

          if (outputHandler.isBuffering(buffer))
            outputHandler.recycleBucket(null, buffer);
        }

        m_inputHandlers.pop();
        m_inputHandlerScope = null;
        m_inputHandler = outputHandler;

        // Falls back to the next enclosing scope, whose depth resumes where it stood, or to
        // outputHandler.
        if (m_inputHandlers.size() != 0)
          m_inputHandlerScope = m_inputHandlers.peek();

        if (m_inputHandlerScope != null)
          m_inputHandler = m_inputHandlerScope.handler;
      }
    }

    // Popping last keeps the path correct for the hook calls above and records this name as the
    // parent's last child.
    popStack(m_path, name);
  }

  public void endDocument() throws org.xml.sax.SAXException
  {
    m_inputHandler.endDocument();
  }

  protected void onAddElement(String position) throws SAXException
  {
  }

  /**
   * The default diverts nothing. A subclass can return a handler to take this element and its
   * whole subtree.
   */
  protected DocumentHandler onRemoveElement(String position) throws SAXException
  {
    return null;
  }

  /**
   * Drops any namespace prefix up to the first colon, so "ns:item" gives "item". Paths use these
   * local names, while handlers still receive the full name.
   */
  private static String stripPrefix(String qName)
  {
    int i;
    if ((i = qName.indexOf(':')) != -1)
      return qName.substring(i + 1);

    return qName;
  }

  /**
   * lastChild is the name of the most recently closed child. lastChildCount is how many
   * consecutive earlier siblings shared the current child's name.
   */
  public static class PathInfo implements Cloneable
  {
    public String        name;
    public String        lastChild;
    public int           lastChildCount;
  }

  public static void pushStack(Stack<PathInfo> path, String name)
  {
    // at startElement we maintain information about the number of direct children of the same element that we've seen

    PathInfo parentPathInfo = path.size() == 0 ? null : (PathInfo)path.peek();

    // For example, in <a><b/><b/><b/></a> the three b starts leave a's count at 0, 1 and 2, while
    // in <a><b/><c/><b/></a> the second b resets it to 0.
    if (parentPathInfo != null)
    {
      // The count grows only when a child has the same name as the sibling just closed, and
      // restarts at 0 for a new name.
      if (parentPathInfo.lastChild != null && parentPathInfo.lastChild.equals(name))
        parentPathInfo.lastChildCount++;
      else
        parentPathInfo.lastChildCount = 0;
    }

    PathInfo childPathInfo = new PathInfo();

    childPathInfo.name = name;
    childPathInfo.lastChild = null;
    childPathInfo.lastChildCount = 0;

    path.push(childPathInfo);
  }

  public static void popStack(Stack<PathInfo> path, String name)
  {
    // at endElement we remember for our parent the name of our last child

    path.pop();

    PathInfo parentPathInfo = path.size() == 0 ? null : (PathInfo)path.peek();

    if (parentPathInfo != null)
      parentPathInfo.lastChild = name;
  }

  public static String getPathString(Stack<PathInfo> path)
  {
    // can display a mix of full path elements (a) and relative path elements (a[1])

    String parentLastChildCount = "";
    StringBuilder pathBuf = new StringBuilder();

    int count = path.size();
    for (int i = 0; i < count; i++)
    {
      PathInfo pathInfo = (PathInfo)path.elementAt(i);

      pathBuf.append(pathInfo.name + parentLastChildCount);
      if (i < count-1)
        pathBuf.append(", ");

      // An element's suffix comes from its parent's count, and a zero count adds nothing. For
      // example, the third b above gives "a, b[2]" and the first gives "a, b".
      parentLastChildCount = pathInfo.lastChildCount > 0 ? "[" + pathInfo.lastChildCount + "]" : "";
    }

    return pathBuf.toString();
  }

}
