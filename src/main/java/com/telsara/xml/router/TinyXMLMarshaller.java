package com.telsara.xml.router;

import com.telsara.core.xml.ParserUtil;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * A simple marshaller for basic DTO classes. It does not support collection
 * classes, but does support arrays of objects. Primitive fields are not
 * marshalled. Most classes should marshall ok with this as long as they are
 * not shared by multiple objects.
 * 
 * @see TinyXMLUnMarshaller
 * @see TinyClasses
 */
public class TinyXMLMarshaller extends HandlerBase
{
  /**
   * Shared across threads, so this is a concurrent map. Two threads may build the same class entry
   * at once, and the later put simply replaces an equal array.
   */
  private static final ConcurrentHashMap<Class<?>, Field[]> s_classFieldsToMarshall = new ConcurrentHashMap<Class<?>, Field[]>();
  /**
   * One shared instance is handed to every startElement call and is never modified here.
   */
  private static final AttributeListImpl s_emptyAttributeList = new AttributeListImpl();

  /**
   * Serialises to an in-memory string using the same rules as marshall.
   */
  public static String marhsall(String outputNode, Object object) throws SAXException, IllegalAccessException, NoSuchFieldException
  {
    StringWriter sw = new StringWriter();
    TinyXMLMarshaller.marshall(outputNode, object, ParserUtil.getSAXSerializer(sw));
    return sw.toString();
  }

  /**
   * Marshalls this object into the document handler.
   */
  public static void marshall(String outputNode, Object object, DocumentHandler docHandler) throws SAXException, IllegalAccessException, NoSuchFieldException
  {
    // Uppercases the first letter, so field "companies" becomes element Companies. An empty name
    // throws StringIndexOutOfBoundsException, and a null object throws NullPointerException at
    // getClass.
    outputNode = outputNode.substring(0, 1).toUpperCase() + outputNode.substring(1);
    if (object.getClass().isArray())
    {
      // Arrays become repeated sibling elements with the same name and no wrapper. A primitive
      // array fails this cast with ClassCastException.
      Object[] instanceArray = (Object[])object;
      for (int i = 0; i < instanceArray.length; i++)
        marshall(outputNode, instanceArray[i], docHandler);
    }
    else if (object instanceof String)
    {
      // A String becomes a text-only element.
      docHandler.startElement(outputNode, s_emptyAttributeList);
      String chars = (String)object;
      docHandler.characters(chars.toCharArray(), 0, chars.length());
      docHandler.endElement(outputNode);
    }
    else
    {
      docHandler.startElement(outputNode, s_emptyAttributeList);
      marshallObject(object, docHandler);
      docHandler.endElement(outputNode);
    }
  }

  private static void marshallObject(Object object, DocumentHandler docHandler) throws SAXException, IllegalAccessException, NoSuchFieldException
  {
    // Recursively marshall each of the members of this object.
    Class<?> clazz = object.getClass();
    Field[] fields = TinyXMLMarshaller.s_classFieldsToMarshall.get(clazz);
    if (fields == null)
    {
      // Obtain a definition of the members of this class.
      fields = clazz.getFields();

      // Remove any primitive fields.
      ArrayList<Field> fieldList = new ArrayList<Field>();
      for (int i = 0; i < fields.length; i++)
      {
        Field field = fields[i];
        Class<?> fieldType = field.getType();
        if (!fieldType.isPrimitive() &&
             !Modifier.isStatic(field.getModifiers())) // Don't serialise static fields.
        {
          fieldList.add(field);
        }
      }
      // convert back to an array
      if (fields.length != fieldList.size())
      {
        fields = new Field[fieldList.size()];
        fieldList.toArray(fields);
      }
      // Cache the array so that next time around no reflection required.
      TinyXMLMarshaller.s_classFieldsToMarshall.put(clazz, fields);
    }

    // Marshall each of the fields in turn
    for (int i = 0; i < fields.length; i++)
    {
      Field field = fields[i];
      Object fieldVal = field.get(object);
      // A null field emits no element at all, so the unmarshaller leaves that field null.
      if (fieldVal != null)
        TinyXMLMarshaller.marshall(field.getName(), fieldVal, docHandler);
    }
  }
}
