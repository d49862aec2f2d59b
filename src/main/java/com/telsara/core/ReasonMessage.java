package com.telsara.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of coded reason parts. Index 0 is the last part in the coded string and the most
 * recently added. toString writes from the highest index down, so its output parses back into the
 * same order.
 */
public class ReasonMessage implements Serializable
{
  public final static char ARG_TYPE = ':';
  public final static char ARG_FORMAT = '%';
  public final static char ARG_STRING = '$';
  public final static char ARG_LITERAL = 's';
  public final static char ARG_NUMBER = 'N';
  public final static char ARG_ONEOFN = 'O';
  public final static char ARG_MANYOFN = 'M';
  public final static char ARG_YEAR = 'Y';
  public final static char ARG_DATE = 'D';
  public final static char ARG_TIME = 'T';
  public final static char ARG_DATETIME = 'U';
  public final static char ARG_LOCAL_DATE = 'Z';
  public final static char ARG_LOCAL_TIME = 'z';
  public final static char ARG_LOCAL_DATETIME = 'L';
  public final static char ARG_TERM = 't';
  public final static char ARG_PERIOD = 'P';
  public final static char ARG_DOCNUM = 'd';
  public final static char ARG_ACCODE = 'A';
  public final static char ARG_INT = 'I';
  public final static char ARG_PHASING = 'p';
  public final static char ARG_DATERULE = 'R';
  public final static char ARG_END = '|';

  public final static String MESSAGE_START = ReasonMessagePart.MESSAGE_START;
  public final static String MESSAGE_END = ReasonMessagePart.MESSAGE_END;

  private List<ReasonMessagePart> m_parts = new ArrayList<ReasonMessagePart>();

  /**
   * constructor
   * 
   * @param rm - resource manager to us for locale
   * @param message to write
   */
  public ReasonMessage(ResManager rm, String message)
  {
    // Makes sure the text ends with an unescaped MESSAGE_END so the final part is terminated. The
    // offsets of 2 below assume MESSAGE_END is two characters long.
    if (lastIndexOfEnd(message, message.length()) != message.length() - MESSAGE_END.length())
    {
      message = message + MESSAGE_END;
    }

    int end = lastIndexOfEnd(message, message.length());
    int start = lastIndexOfEnd(message, end - 2);

    // Walks the terminators from the end, so parts are added in reverse: A, MESSAGE_END, B,
    // MESSAGE_END gives [B, A]. When no earlier terminator exists, the part starts at 0.
    while (end >= 0)
    {
      String subMessage = message.substring(start < 0 ? 0 : start + 2, end);
      m_parts.add(new ReasonMessagePart(rm, subMessage));
      end = start;
      start = lastIndexOfEnd(message, end - 2);
    }
  }

  /**
   * constructor
   * 
   * @param message to write
   */
  public ReasonMessage(String message)
  {
    this(null, message);
  }

  /**
   * constructor
   * 
   * @param format of message
   * @param args for message
   */
  public ReasonMessage(String format, Object[] args)
  {
    this(null, encode(format, args));
  }

  /**
   * constructor
   * 
   * @param rm - resource manager to us for locale
   * @param format of message
   * @param args for message
   */
  public ReasonMessage(ResManager rm, String format, Object[] args)
  {
    this(rm, encode(format, args));
  }

  /**
   * copy constructor
   * 
   * @param reasonMessage to copy
   */
  public ReasonMessage(ReasonMessage reasonMessage)
  {
    // Copies the list but shares the part objects.
    for (ReasonMessagePart part : reasonMessage.m_parts)
    {
      m_parts.add(part);
    }
  }

  /**
   * A MESSAGE_END preceded by an odd run of ARG_TYPE characters is escaped and skipped. An even
   * run, including none, ends a part. A match at 0 or -1 is returned unchecked, since nothing
   * precedes it.
   */
  private static int lastIndexOfEnd(String message, int fromIndex)
  {
    while (true)
    {
      int testIndex = message.lastIndexOf(MESSAGE_END, fromIndex);
      if (testIndex <= 0)
      {
        return testIndex;
      }
      int count = 1;
      for (int backIndex = testIndex - 1; backIndex >= 0 && message.charAt(backIndex) == ARG_TYPE; backIndex--)
      {
        count++;
      }
      if (count % 2 == 1)
      { return testIndex; }
      fromIndex = testIndex - 1;
    }
  }

  /**
   * add a message
   * 
   * @param rm - resource manager for locale
   * @param message in coded form
   */
  private void addMessage(ResManager rm, String message)
  {
    // New parts always take index 0.
    m_parts.add(0, new ReasonMessagePart(rm, message));
  }

  /**
   * add a message
   * 
   * @param message to add
   */
  public void addMessage(ReasonMessage message)
  {
    int len = message.getLength();
    // Walking backwards while inserting at 0 puts the other message's parts ahead of this one's,
    // in their own order.
    for (int i = len - 1; i >= 0; i--)
    {
      m_parts.add(0, message.getPart(i));
    }
  }

  /**
   * add a message
   * 
   * @param message to add
   */
  public void insertMessage(ReasonMessage message)
  {
    int len = message.getLength();
    // Appended at the highest indices, so they come first in the coded string.
    for (int i = 0; i < len; i++)
    {
      m_parts.add(message.getPart(i));
    }
  }

  /**
   * add a message
   * 
   * @param format to write
   * @param args for message
   */
  public void add(String format, Object[] args)
  {
    addMessage(null, encode(format, args));
  }

  /**
   * add a message
   * 
   * @param rm - resource manager for locale
   * @param format to write
   * @param args for message
   */
  public void add(ResManager rm, String format, Object[] args)
  {
    addMessage(rm, encode(format, args));
  }

  /**
   * get the number of messages
   * 
   * @return number of messages
   */
  public int getLength()
  {
    return m_parts.size();
  }

  /**
   * get one of the messages
   * 
   * @param index of message
   * @return the message
   */
  public String getMessage(int index)
  {
    return m_parts.get(index).toString();
  }

  /**
   * get one of the messages
   * 
   * @param index of message
   * @return the message part
   */
  public ReasonMessagePart getPart(int index)
  {
    return m_parts.get(index);
  }

  /**
   * get the message ID of one of the messages
   * 
   * @param index of message
   * @return messageID
   */
  public String getMessageID(int index)
  {
    return getPart(index).getMessageID();
  }

  /**
   * encode the string as a message
   * 
   * @param format of message
   * @param args for message
   * @return encoded message
   */
  public static String encode(String format, Object[] args)
  {
    return ReasonMessagePart.encode(format, args);
  }

  /**
   * parse a message into it's arguments
   * 
   * @param message to parse
   * @return message arguments
   */
  public String[] parseArgs(String message)
  {
    return new ReasonMessagePart(message).getArgs();
  }

  /**
   * translate a message
   * 
   * @param locale in which to translate the message
   * @param rm - resource manager for locale
   * @param message encoded format
   * @return translation
   */
  public String decode(Locale locale, ResManager rm, String message)
  {
    return new ReasonMessagePart(rm, message).decode(locale);
  }

  /**
   * translate a message
   * 
   * @param locale in which to translate the message
   * @param message encoded format
   * @return translation in the given locale
   */
  public String decode(Locale locale, String message)
  {
    return new ReasonMessagePart(message).decode(locale);
  }

  /**
   * translate one of the messages
   * 
   * @param locale in which to translate the message
   * @param rm - resource manager for locale
   * @param index of message
   * @return translation in the given locale
   */
  public String getReasonText(Locale locale, ResManager rm, int index)
  {
    return getPart(index).decode(locale);
  }

  /**
   * translate one of the messages
   * 
   * @param locale in which to translate the message
   * @param index of message to translate
   * @return translation in the given locale
   */
  public String getReasonText(Locale locale, int index)
  {
    return getPart(index).decode(locale);
  }

  /**
   * translate a message
   * 
   * @param locale to translate into
   * @param rm - resource manager for locale
   * @param format of message
   * @param args for message
   * @return string for the message
   */
  static public String translate(Locale locale, ResManager rm, String format, Object[] args)
  {
    ReasonMessage message = new ReasonMessage(rm, format, args);

    // Index 0 is the last part of the encoded text.
    return message.getReasonText(locale, 0);
  }

  /**
   * translate a message
   * 
   * @param locale to translate into
   * @param format of message
   * @param args for message
   * @return string for the message
   */
  static public String translate(Locale locale, String format, Object[] args)
  {
    ReasonMessage message = new ReasonMessage(format, args);

    return message.getReasonText(locale, 0);
  }

  /**
   * format a message formatted by sting
   * 
   * @param formatStr string for message format
   * @param args for message
   * @return string for the message
   */
  static public String format(String formatStr, String[] args)
  {
    return ReasonMessagePart.format(formatStr, args);
  }

  /**
   * format a message formatted by resourceBunbdle element
   * 
   * @param rm - resource manager for locale
   * @param name name of element
   * @param args for message
   * @return string for the message
   */
  static public String format(ResManager rm, String name, String[] args)
  {
    return ReasonMessagePart.format(rm, name, args);
  }

  /**
   * get the formatkey for a formatted string
   * 
   * @param format of message
   * @return formatKey
   */
  static public String getFormatKey(String format)
  {
    String key = null;
    // Needs a ":%" prefix and at least 5 characters. The key runs from index 2 to the next ':', so
    // ":%CORE_OPTION_INVALID:$" gives "CORE_OPTION_INVALID". Without a further ':' the key is the
    // rest of the string.
    if (format != null && format.length() >= 5 && format.charAt(0) == ARG_TYPE &&
        format.charAt(1) == ARG_FORMAT)
    {
      int keyEnd = format.indexOf(':', 2);
      key = keyEnd < 0 ? format.substring(2) : format.substring(2, keyEnd);
    }
    return key;
  }

  /**
   * Does this reason contain a message with the given format part?
   * 
   * @param format the format to check for
   * @return true if it contains the reason
   */
  public boolean contains(String format)
  {
    String key = getFormatKey(format);
    int len = getLength();
    for (int level = 0; level < len; level++)
    {
      if (getPart(level).contains(key))
      {
        return true;
      }
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    StringBuilder buff = new StringBuilder();

    int len = getLength();

    for (int level = len - 1; level >= 0; level--)
    {
      buff.append(getPart(level).toString());
      buff.append(MESSAGE_END);
    }

    return buff.toString();
  }
}
