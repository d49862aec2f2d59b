/*
 * A SAX handler that builds an instance of a given class from XML by keeping a stack of objects
 * under construction. The constructor pushes the root instance. Each start tag pushes a new child
 * object for object or object-array fields; for String fields, unmatched names and the root
 * element itself it pushes the current object again. Each end tag pops that entry and stores it,
 * or the gathered text, into the matching field of the object below it. Field lookups by class and
 * element name are cached across all instances, including misses.
 */
package com.telsara.xml.router;

import com.telsara.core.NestedKey;
import com.telsara.core.ReasonException;
import com.telsara.core.util.Stack;
import com.telsara.core.xml.ParserUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * A simple unmarshaller for basic DTO classes. Most classes should marshall ok
 * with this as long as they are not shared by multiple objects.
 * 
 * @see TinyXMLMarshaller
 * @see TinyClasses
 */
public class TinyXMLUnMarshaller extends HandlerBase
{
  /**
   * Starts with the root instance at the bottom. Each startElement pushes exactly one entry and
   * each endElement pops one, so after a complete parse only the root remains.
   */
  private final Stack<Object> m_object = new Stack<Object>();
  /**
   * Cleared at every start tag and after every end tag. An element with children therefore keeps
   * only the text after its last child, including whitespace between tags.
   */
  private final StringBuilder m_chars;
  /**
   * Copied from the first start tag only; AttributeListImpl takes its own copy, so later parser
   * reuse of the list doesn't affect it.
   */
  private AttributeList m_rootAttrs;

  private TinyXMLUnMarshaller(Class<?> classToDeserialise) throws InstantiationException, IllegalAccessException
  {
    // Needs an accessible no-argument constructor; a failure here surfaces from asDocumentHandler
    // and the unmarshall methods.
    m_object.push(classToDeserialise.newInstance());
    m_chars = new StringBuilder();
  }

  public Object getObject()
  {
    // Returns the object of the innermost open element, or the root once parsing is done.
    return m_object.peek();
  }

  public AttributeList getRootAttributes()
  {
    return m_rootAttrs;
  }

  @Override
  public void startElement(String name, AttributeList attributes) throws SAXException
  {
    // Keep a note of the root element's attributes
    if (m_rootAttrs == null)
      m_rootAttrs = new AttributeListImpl(attributes);

    // clear the old character contents
    m_chars.setLength(0);

    Object object = getObject();
    try
    {
      // Looked up on the current object, which is the parent of the element now starting.
      Field field = getField(object, name);
      if (field != null)
      {
        // True for String and Object fields, and both are filled from text in endElement.
        if (!field.getType().isAssignableFrom(String.class))
        {
          if (field.getType().isArray())
          {
            Class<?> arrayType = field.getType().getComponentType();
            // For String arrays no object is created; the parent is pushed again and the text is
            // appended at the end tag.
            if (!arrayType.isAssignableFrom(String.class))
            {
              // The new object to add to the array will be populated
              // with any attributes associated with it.
              object = arrayType.newInstance();

              // Attributes without a matching field are ignored. A match on a non-String field
              // makes field.set throw, which becomes a SAXException.
              int attrCount = attributes.getLength();
              for (int i = 0; i < attrCount; i++)
              {
                name = attributes.getName(i);
                String attrValue = attributes.getValue(i);
                field = getField(object, name);
                if (field != null)
                  field.set(object, attrValue);
              }
            }
          }
          else
          {
            // The new object for this field will be populated
            // with any attributes associated with it.
            object = field.getType().newInstance();

            // Same attribute handling as for array elements; attribute values are applied before
            // any child elements are seen.
            int attrCount = attributes.getLength();
            for (int i = 0; i < attrCount; i++)
            {
              name = attributes.getName(i);
              field = getField(object, name);
              if (field != null)
                field.set(object, attributes.getValue(i));
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      throw new SAXException(ex);
    }
    // Always pushes, even when nothing was created, so endElement can pop unconditionally.
    m_object.push(object);
  }

  @Override
  public void characters(char[] chars, int offset, int length)
  {
    m_chars.append(chars, offset, length);
  }

  @Override
  public void endElement(String name) throws SAXException
  {
    try
    {
      Object object = m_object.pop();
      Object parentObject = getObject();
      // The same name lookup as in startElement, so it resolves to the same field of the same
      // parent.
      Field field = getField(parentObject, name);
      if (field != null)
      {
        if (field.getType().isAssignableFrom(String.class))
        {
          // An element with no text yields an empty string; an unmatched name (field null) stores
          // nothing and drops its text.
          field.set(parentObject, m_chars.toString());
        }
        else if (field.getType().isArray())
        {
          int idx = 0;
          Class<?> arrayType = field.getType().getComponentType();
          Object array = field.get(parentObject);
          if (array != null)
          {
            // Grows by copying into an array one longer. For example, an existing length 2 gives a
            // new array of length 3, and this element goes at index 2.
            idx = Array.getLength(array);
            Object temp = Array.newInstance(arrayType, idx + 1);
            System.arraycopy(array, 0, temp, 0, idx);
            array = temp;
          }
          else
            array = Array.newInstance(arrayType, 1);

          if (arrayType.isAssignableFrom(String.class))
            Array.set(array, idx, m_chars.toString());
          else
          {
            Array.set(array, idx, object);
            if (m_chars.length() > 0)
            {
              // Element text goes to a field named content, when the class has one.
              Field f = getField(object, "content");
              if (f != null)
                f.set(object, m_chars.toString());
            }
          }
          field.set(parentObject, array);
        }
        else
        {
          // This field has already been populated with its attributes.
          // If the field contains some character data we set this
          // as the contents of the field
          if (m_chars.length() > 0)
          {
            Field f = getField(object, "content");
            if (f != null)
              f.set(object, m_chars.toString());
          }

          // now populate the owning object.
          field.set(parentObject, object);
        }
      }
      // Reset so the parent's text does not include this child's text.
      m_chars.setLength(0);
    }
    catch (Exception e)
    {
      throw new SAXException(e);
    }
  }

  /**
   * Unmarshalls the object from the specified XML.
   */
  public static Object unmarshall(Class<?> classToDeserialise, String xml) throws InstantiationException, IllegalAccessException, ReasonException
  {
    TinyXMLUnMarshaller handler = asDocumentHandler(classToDeserialise);
    ParserUtil.parse(xml, handler);
    return handler.getObject();
  }

  /**
   * Unmarshalls the object from the specified file.
   */
  public static Object unmarshall(Class<?> classToDeserialise, File fileContainingXML) throws InstantiationException, IllegalAccessException, ReasonException
  {
    TinyXMLUnMarshaller handler = asDocumentHandler(classToDeserialise);
    ParserUtil.parse(fileContainingXML, handler);
    return handler.getObject();
  }

  /**
   * Creates a document handler for unmarshalling an instance of the given
   * class.
   */
  public static TinyXMLUnMarshaller asDocumentHandler(Class<?> classToDeserialise) throws InstantiationException, IllegalAccessException
  {
    return new TinyXMLUnMarshaller(classToDeserialise);
  }

  /**
   * Keyed by class plus the raw XML name, prefix included. Values are either a Field or the
   * NO_XML_FIELD marker, so repeated misses skip reflection.
   */
  private static final ConcurrentHashMap<NestedKey, Object> s_xmlFields = new ConcurrentHashMap<NestedKey, Object>();

  /**
   * Marker for a cached miss, because ConcurrentHashMap cannot store null values.
   */
  private static final Object NO_XML_FIELD = new Object();

  private static Field getField(Object object, String xmlName)
  {
    Class<?> objClass = object.getClass();
    NestedKey key = new NestedKey(objClass, xmlName);
    Object o = TinyXMLUnMarshaller.s_xmlFields.get(key);
    if (o == TinyXMLUnMarshaller.NO_XML_FIELD)
      return null;
    if (o != null)
      return (Field)o;

    try
    {
      // Class.getField sees public fields only, including inherited ones.
      Field field = objClass.getField(xmlToJavaName(xmlName));
      TinyXMLUnMarshaller.s_xmlFields.put(key, field);
      return field;
    }
    catch (SecurityException ex)
    {
    }
    catch (NoSuchFieldException ex)
    {
    }
    // A SecurityException is cached as a miss in the same way as a missing field.
    TinyXMLUnMarshaller.s_xmlFields.put(key, TinyXMLUnMarshaller.NO_XML_FIELD);
    return null;
  }

  private static String xmlToJavaName(String xmlName)
  {
    // Strips a prefix only when the colon is not the first character; for example, ns:IPAddr
    // becomes IPAddr, then iPAddr.
    int idx = xmlName.indexOf(":");
    if (idx > 0)
      xmlName = xmlName.substring(idx + 1);
    return xmlName.substring(0, 1).toLowerCase() + xmlName.substring(1);
  }
}
