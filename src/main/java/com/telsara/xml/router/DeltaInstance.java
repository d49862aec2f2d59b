package com.telsara.xml.router;

import com.telsara.core.xml.ParserUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Applies the deltas defined in an XDL to a stream of SAX events.
 *
 * A delta instance is initialized with an XDL, either as written or inverted
 * (add and remove, cut and paste swapped). A factory method then creates a
 * handler that applies the deltas to the events passed to it before handing
 * them on to the output handler.
 */
class DeltaInstance
{
  /**
   * The values are switch keys. getPosition keys cut, remove and rename one way, and paste and add
   * another.
   */
  protected static final int EFFECT_CUT = 0;
  protected static final int EFFECT_PASTE = 1;
  protected static final int EFFECT_ADD = 2;
  protected static final int EFFECT_REMOVE = 3;
  protected static final int EFFECT_RENAME = 4;

  /**
  Structure
    Each element is given a tree location like this:
    element1, element2[3], element3

   Important for this is to keep track of the "occurrence" of the items
   within a list. For this reason, a stack of "last occurrences" of an item is
   maintained with the current path.
   */

  // Key: <target path>, <target element>[target occurrence #]
  Map<String, List<Effect>>     m_addElementEffects = new HashMap<String, List<Effect>>();

  /**
   * Keyed by the element's own position, e.g. "A, B, C[2]". Several effects at one position are
   * applied in turn to successive matching elements.
   */
  Map<String, RemoveEffects>     m_removeElementEffects = new HashMap<String, RemoveEffects>();

  /**
   * Built from this class's package name, e.g. "/com/telsara/xml/router/xdl/". Renaming or moving the
   * package moves this path.
   */
  public static final String XDL_PATH = ("/" + DeltaInstance.class.getName().substring(0, DeltaInstance.class.getName().lastIndexOf('.')).replace('.', '/') + "/xdl/");

  public DeltaInstance()
  {
  }

  public void parseXDL(String xdlFile, String includeRootDir, boolean invert)
    throws SAXException
  {
    // The string is taken as the system ID of the XDL, not as XDL text.
    parseXDL(new InputSource(xdlFile), includeRootDir, invert);
  }

  public void parseXDL(InputSource xdlFile, String includeRootDir, boolean invert)
    throws SAXException
  {

    try
      {
        ParserUtil.parse(xdlFile, new XDLDocumentHandler(includeRootDir, invert));
      }
    catch(Exception ex)
      {
        // Any failure, including I/O while reading an xdl:include, reaches the caller as a
        // SAXException.
        throw new SAXException(ex);
      }
  }

  public DocumentHandler getHandler(DocumentHandler documentHandler)
  {
    return new DeltaHandlerImpl(documentHandler);
  }

  private class DeltaHandlerImpl
    extends DeltaHandler
  {
    private Map<String, BucketHandler> m_buckets = new HashMap<String, BucketHandler>();

    protected DeltaHandlerImpl(DocumentHandler outputHandler)
    {
      super(outputHandler);
    }

    protected void onAddElement(String elementPath)
      throws SAXException
    {
      // Falls back to less specific keys, so an add keyed without indices matches every
      // occurrence.
      List<Effect> effects = (List) searchEffectList(elementPath, m_addElementEffects);

      if(effects != null)
        {
          for(Effect effect : effects)
            {
              effect.perform(this);
            }
        }
    }

    protected DocumentHandler onRemoveElement(String elementPath)
      throws SAXException
    {
      RemoveEffects removeEffects = (RemoveEffects) searchEffectList(elementPath, m_removeElementEffects);

      // With no remove effect at this position, the base class decides which handler gets the
      // element.
      if(removeEffects != null)
        return removeEffects.performNext(this);
      else
        return super.onRemoveElement(elementPath);
    }

    /**
       Finds the effect list for a path. If there is no exact match, the
       occurrence indices are stripped from the path one at a time, from the
       left, and the lookup is repeated.
    **/

    private Object searchEffectList(String elementPath,
                                    Map<String, ?> effects)
    {
      Object effectList = null;

      while(true)
        {
          // Try search this exact match
          effectList = effects.get(elementPath);

          if(effectList != null)
              break;

          // Remove the first occurrence index and check for effect list again
          int itemStart;
          int itemEnd;
          // For example "A, B[2], C[3]" tries "A, B, C[3]" and then "A, B, C". A key that keeps a
          // later index but drops an earlier one is never tried.
          if((itemStart=elementPath.indexOf("[")) != -1)
            {
              itemEnd = elementPath.indexOf("]", itemStart);
              elementPath = elementPath.substring(0, itemStart) +
                elementPath.substring(itemEnd+1);
            }
          else
              break;
        }

      return effectList;
    }

    // Try for an exact match
    boolean hasEffects(String elementPath)
    {
      // Exact keys only, with none of the index stripping that searchEffectList does.
      return m_addElementEffects.get(elementPath) != null ||
        m_removeElementEffects.get(elementPath) != null;
    }

    protected BucketHandler getBucket(String bucketID)
    {
      return getBucket(bucketID, null);
    }

    /**
    Returns a handler that stores SAXEvents, creating it on first use.
    @param bucketID the name of this set of events.
    @param rootElement the root element for this set of events, or null to
           leave it unchanged.
     **/
    protected BucketHandler getBucket(String bucketID,
                                              String rootElement)
    {
      BucketHandler bucketHandler = (BucketHandler) m_buckets.get(bucketID);

      // Cut and paste reach the same bucket through its ID, so it is created on first use and kept
      // for the life of this handler.
      if(bucketHandler == null)
        {
          m_buckets.put(bucketID, bucketHandler = new BucketHandler(bucketID));
        }

      if(rootElement != null)
          bucketHandler.setRoot(rootElement);

      return bucketHandler;
    }

    protected DocumentHandler getRenameHandler(String renameTo)
    {
      return new RenameHandler(renameTo);
    }

    /**
     * Renames only the outermost element it receives and gives it an empty attribute list. Nested
     * elements pass through unchanged.
     */
    private class RenameHandler
      extends HandlerBase
    {
      // Tracks scope of top element
      private int m_scope;

      private String m_renameTo;

      public RenameHandler(String renameTo)
      {
        m_renameTo = renameTo;
      }

      public void startElement(String name, AttributeList attrList)
        throws SAXException
      {
        // m_scope is the number of elements now open. At 0 this is the outermost element.
        if(m_scope == 0)
          outputHandler.startElement(m_renameTo,
                                     new AttributeListImpl());
        else
          outputHandler.startElement(name, attrList);

        m_scope++;
      }

      public void characters(char[] characters, int offset, int length)
        throws SAXException
      {
        outputHandler.characters(characters, offset, length);
      }

      public void endElement(String name)
        throws SAXException
      {
        // Decrementing before the test makes the outermost end tag, and only that one, come back
        // to 0.
        m_scope--;

        if(m_scope == 0)
          outputHandler.endElement(m_renameTo);
        else
          outputHandler.endElement(name);
      }
    }
  }

  /**
   * Effects registered at one position, used round robin on successive elements that match it.
   */
  protected static class RemoveEffects
  {
    private int m_currentEffect;

    private List<Effect> m_effects = new ArrayList<Effect>();

    public RemoveEffects()
    {
    }

    /**
       Performs the effects in turn, starting again with the first after the
       last one.
    **/

    public DocumentHandler performNext(DeltaHandlerImpl handler)
      throws SAXException
    {
      // No effects in this list: return no handler.
      if(m_currentEffect == m_effects.size())
        return null;

      Effect effect = (Effect) m_effects.get(m_currentEffect);

      DocumentHandler documentHandler = effect.perform(handler);

      m_currentEffect++;

      // Wraps around, so with two effects the third matching element gets the first effect again.
      if(m_currentEffect == m_effects.size())
        m_currentEffect = 0;

      return documentHandler;
    }

    public void addEffect(Effect effect)
    {
      m_effects.add(effect);
    }

    public int size()
    {
      return m_effects.size();
    }
  }

  /**
   * Simply stores a delta routine.
   */
  protected static class Effect
  {
    // One of the EFFECT_* constants defined above.
    private int m_type;
    // Path of the parent element of this delta effect.
    private String m_path;
    // Element which points to where a delta can take place.
    private String m_element;
    /**
     * Occurrence index of the element among repeated siblings. 0 leaves the index out of the key.
     */
    private int m_index;
    /**
     * Name of the sibling this add or paste follows, or null.
     */
    private String m_after;
    private String m_text;
    /**
     * Bucket ID. When it is null, the element name is used.
     */
    private String m_cutpastectx;
    private String m_renameto;

    public Effect(int type,
                  String path,
                  String element,
                  int index,
                  String after,
                  String text,
                  String cutpastectx,
                  String renameto)
    {
      m_type = type;
      m_path = path;
      m_element = element;
      m_index = index;
      m_after = after;
      m_text = text;
      m_cutpastectx = cutpastectx;
      m_renameto = renameto;
    }

    public String getPosition()
    {
      switch(m_type)
        {
        case EFFECT_CUT:
        case EFFECT_REMOVE:
        case EFFECT_RENAME:
          {
            // For path "A, B", element "C" and index 2 this gives "A, B, C[2]". With index 0 it
            // gives "A, B, C".
            if(m_index > 0)
              return m_path + ", " + m_element + "[" + m_index + "]";
            else
              return m_path + ", " + m_element;
          }

        // Paste and add are keyed on the parent path and the element they
        // follow.
        case EFFECT_PASTE:
        case EFFECT_ADD:
          {
            // For example "A, B#C". With no preceding sibling it is just the parent path.
            return m_path + (m_after == null ? "" : "#" + m_after);
          }
        }

      return null;
    }

    /**
     * Performs the effect on the event stream. This method returns a
     * DocumentHandler that should handle a subsequent stream of information
     * (null if no handler is needed).
     */
    public DocumentHandler perform(DeltaHandlerImpl handler)
      throws SAXException
    {
      String cutpastectx = null;

      switch(m_type)
        {
        case EFFECT_CUT:
          // The returned handler takes the cut element's events, so they go into the bucket named
          // by the context rather than to the output.
          cutpastectx = (m_cutpastectx == null ? m_element : m_cutpastectx);
          return handler.getBucket(cutpastectx).empty();

        case EFFECT_PASTE:
          cutpastectx = (m_cutpastectx == null ? m_element : m_cutpastectx);

          // Passes the paste element's name as the bucket root.
          BucketHandler bucket = handler.getBucket(cutpastectx, m_element);
          // Hand the bucket to the output handler.
          if(bucket != null)
            handler.outputHandler.recycleBucket(cutpastectx, bucket);
          return null;

        case EFFECT_ADD:
          // The added element's own path. An exact match here means effects are keyed inside it.
          String path = (m_path + ", " + m_element);
          // An element with neither text nor effects of its own is not added.
          if(m_text != null || handler.hasEffects(path))
            {
              handler.outputHandler.addElement(m_element,
                                               new AttributeListImpl(),
                                               m_text);
            }
          else
              return null;
          break;

        case EFFECT_REMOVE:
          // Events of a removed element go to VOID_HANDLER instead of the output.
          return DeltaHandler.VOID_HANDLER;

        case EFFECT_RENAME:
          return handler.getRenameHandler(m_renameto);
        }

      return null;
    }

    /**
    Sets the path of the parent element.
    **/

    public void setPath(String parentElementPath)
    {
      m_path = parentElementPath;
    }

    public int getType()
    {
      return m_type;
    }
  }

  /**
   * Entry of the parse stack: the element name, the name of its last child
   * and how often that child name has repeated.
   */
  private static class PathInfo
    implements Cloneable
  {
    public String name;
    public String lastChild;
    public int lastChildCount;
  }

  /**
   * Interprets the XDL, and stores the effects, as appropriate.
   * The whole thing relies on paths, where a path consists of the names of
   * parent nodes, each followed by an index if it is a repeated sibling
   * (e.g. A, B[2], C).
   */
  private class XDLDocumentHandler
    extends HandlerBase
  {
    private String m_includeRootDir;
    private Stack<PathInfo> m_path = new Stack<PathInfo>();
    /**
     * Keyed by the stack's toString. PathInfo has no toString of its own, so the key tells apart
     * each open parent instance, not just its name.
     */
    private Map<String, String> m_lastElement = new HashMap<String, String>();
    private boolean m_invert;

    // Defines whether to ignore next start event when xdl:include encountered.
    private boolean m_includeRoot;

    public XDLDocumentHandler(String includeRootDir,
                              boolean invert)
    {
      m_includeRootDir = includeRootDir;
      m_invert = invert;
    }
    public void startElement(String name, AttributeList attributes)
      throws SAXException
    {
      PathInfo parentPathInfo = (m_path.size() == 0 ? null : m_path.peek());

      // lastChild is set when a child closes. For <B/><B/><B/> the counts at each start are 0, 1
      // and 2, so the first B has no index.
      if(parentPathInfo != null && parentPathInfo.lastChild != null && parentPathInfo.lastChild.equals(name))
        ++parentPathInfo.lastChildCount;
      else if(parentPathInfo != null)
        parentPathInfo.lastChildCount = 0;

      String effectType = attributes.getValue("xdl:effect");
      String include = attributes.getValue("xdl:include");
      String text = attributes.getValue("xdl:text");
      String cutto = attributes.getValue("xdl:cutto");
      String pastefrom = attributes.getValue("xdl:pastefrom");

      String to = attributes.getValue("xdl:to");

      if(effectType != null)
        {
          // An xdl:effect value that none of the branches below recognise leaves 0, which is
          // EFFECT_CUT.
          int type = 0;
          String cutpastectx = null;

          // Inverting swaps add with remove and cut with paste.
          if(effectType.equals("add"))
            type = (m_invert ? EFFECT_REMOVE : EFFECT_ADD);
          else if(effectType.equals("remove"))
            type = (m_invert ? EFFECT_ADD : EFFECT_REMOVE);
          else if(effectType.equals("cut"))
            {
              type = (m_invert ? EFFECT_PASTE : EFFECT_CUT);
              cutpastectx = cutto;
            }
          else if(effectType.equals("paste"))
            {
              type = (m_invert ? EFFECT_CUT : EFFECT_PASTE);
              cutpastectx = pastefrom;
            }
          else if(effectType.equals("rename"))
            type = EFFECT_RENAME;

          // Build up path of the parents, each with its index
          PathInfo pathInfo = null;
          // Each parent's count indexes the entry after it. The stack A(0), B(2), C gives "A, B,
          // C[2]". The effect element needs at least one open parent, because pathInfo supplies
          // its index.
          String parentLastChildCount = "";
          StringBuilder pathBuf = new StringBuilder();
          for(int i = 0, count = m_path.size(); i < count; ++i)
            {
              pathInfo = (PathInfo) m_path.elementAt(i);
              pathBuf.append(pathInfo.name + parentLastChildCount);
              if(i < count - 1)
                  pathBuf.append(", ");

              parentLastChildCount = (pathInfo.lastChildCount > 0 ? "[" + pathInfo.lastChildCount + "]" : "");
            }
          String path = pathBuf.toString();

          // The last plain element recorded under the same open parent, used as the add or paste
          // anchor.
          String after = (String) m_lastElement.get(m_path.toString());

          // For an inverted rename, the "xdl:to" element is renamed back to
          // the element name.
          String renameto = (m_invert ? name : to);
          // renameto must be taken before name is overwritten here.
          if (type == EFFECT_RENAME && m_invert)
                name = to;

          Effect effect = new Effect(type,
                                     path.toString(),
                                     name,
                                     pathInfo.lastChildCount,
                                     after,
                                     text,
                                     cutpastectx,
                                     renameto);

          String position = effect.getPosition();

          switch(type)
            {
            case EFFECT_CUT:
            case EFFECT_REMOVE:
            case EFFECT_RENAME:
              // Cut, remove and rename act on the element itself, so they share the position-keyed
              // round robin list.
              RemoveEffects removeEffects = (RemoveEffects) m_removeElementEffects.get(position);
              if(removeEffects == null)
                m_removeElementEffects.put(position,
                                           removeEffects = new RemoveEffects());
              removeEffects.addEffect(effect);
              break;

            case EFFECT_PASTE:
            case EFFECT_ADD:
              List<Effect> effects = (List<Effect>) m_addElementEffects.get(position);
              if(effects == null)
                m_addElementEffects.put(position,
                                        effects = new ArrayList<Effect>());

              effects.add(effect);
              break;
            }
        }

      if(include != null)
        {
          try
            {
              // The root directory is joined to the include name as is, so it must end with a
              // separator.
              String file = (m_includeRootDir != null ? m_includeRootDir + include : include);
              // Search the class resources for the file, then the file system.
              InputStream is = DeltaInstance.class.getResourceAsStream(file);

              if(is == null)
                is = new FileInputStream(file);

              // Push the including element now; the root of the included
              // file is not pushed again.
              push(name);
              // The nested parse calls back into this handler. The flag makes the included root's
              // start skip its push, and that root's end pops the entry pushed above.
              m_includeRoot = true;
              try
                {
                  ParserUtil.parse(new InputSource(is),
                                   this);
                }
              finally
                {
                  is.close();
                }
            }
          catch(Exception ex)
            {
              throw new SAXException(ex);
            }
        }

      // Only record last elements that are neither effects nor includes.
      if(effectType == null && include == null && !m_includeRoot)
        m_lastElement.put(m_path.toString(), name);

      // For an include, this push is balanced by the including element's own end tag.
      if(m_includeRoot)
          m_includeRoot = false;
      else
          push(name);
    }

    public void endElement(String name)
    {
      // Popping records this name as the parent's last child, which drives occurrence counting.
      pop(name);
    }

    private void push(String name)
    {
      PathInfo childPathInfo = new PathInfo();
      childPathInfo.name = name;
      childPathInfo.lastChild = null;
      childPathInfo.lastChildCount = 0;
      m_path.push(childPathInfo);
    }

    private void pop(String name)
    {
      m_path.pop();

      PathInfo parentPathInfo = (m_path.size() == 0 ? null : m_path.peek());
      if(parentPathInfo != null)
          parentPathInfo.lastChild = name;
    }
  }
}
