package com.telsara.core;

import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.management.ManagementServer;
import com.telsara.core.management.MessageProducingManagedComponent;
import com.telsara.extension.ExtensionException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * A reason why something failed.
 * 
 *
 */
public class ReasonException
    extends Exception
{
  /**
   * Shared by all instances; every constructor reports through it.
   */
  private static MessageProducingManagedComponent s_managedView =
      new MessageProducingManagedComponent(ReasonException.class.getSimpleName());

  public static void init()
  {
    try
    {
      ManagementServer.getInstance().registerManagedComponent(s_managedView);
    }
    catch (Exception e)
    {
      // A failed registration is only logged, so init never throws.
      Diagnostics.diagnosticMessage(0,
          "Failed to register with management server", ReasonException.class);
    }
  }

  /** the reason message */
  protected ReasonMessage m_message;

  /**
   * The field that has the focus - if applicable, might be a complex XPath
   * expression
   */
  private String m_focusField;

  /**
   * Constructor
   * 
   * @param message a short error message
   * @param xPath an xpth expression to the field on the GUI
   * @param cause the exception this is wrapping
   */
  public ReasonException(ReasonMessage message, String xPath, Throwable cause)
  {
    // The Throwable message is fixed to the index-0 text at construction. Later add or insert
    // calls do not change getMessage().
    super(message.getMessage(0), cause);
    m_message = message;
    m_focusField = xPath;
    // The stack trace is rendered only when something listens, because every constructor passes
    // through here.
    if (s_managedView.hasAnyListeners())
    {
      s_managedView.sendMessage(getStackTraceAsString(this));
    }
  }

  // copy constructor
  public ReasonException(ReasonException reason)
  {
    // Shares the same ReasonMessage object, so reasons added to the copy also appear on the
    // original.
    this(reason.m_message, reason.m_focusField, reason.getCause());
  }

  /**
   * Constructor
   * 
   * @param message a short error message
   * @param cause the exception this is wrapping
   */
  public ReasonException(ReasonMessage message, Throwable cause)
  {
    this(message, null, cause);
  }

  /**
   * Constructor
   * 
   * @param message a short error message
   */
  public ReasonException(ReasonMessage message)
  {
    this(message, null, null);
  }

  /**
   * Constructor
   * 
   * @param rm - resource managerfor locale
   * @param format of the error message
   * @param params parameters for message
   * @param xPath an xpath expression to the field on the GUI
   * @param cause the exception this is wrapping
   */
  public ReasonException(ResManager rm, String format, Object[] params, String xPath,
      Throwable cause)
  {
    this(new ReasonMessage(rm, format, params), xPath, cause);
  }

  /**
   * Constructor
   * 
   * @param rm - resource managerfor locale
   * @param format of the error message
   * @param params parameters for message
   * @param xPath an xpath expression to the field on the GUI
   */
  public ReasonException(ResManager rm, String format, Object[] params, String xPath)
  {
    this(new ReasonMessage(rm, format, params), xPath, null);
  }

  /**
   * Constructor
   * 
   * @param format of the error message
   * @param params parameters for message
   * @param xPath an xpath expression to the field on the GUI
   */
  public ReasonException(String format, Object[] params, String xPath)
  {
    this(new ReasonMessage(format, params), xPath, null);
  }

  /**
   * Constructor
   * 
   * @param format of the error message
   * @param params parameters for message
   * @param cause the exception this is wrapping
   */
  public ReasonException(String format, Object[] params, Throwable cause)
  {
    this(new ReasonMessage(format, params), null, cause);
  }

  /**
   * Constructor
   * 
   * @param rm - resource managerfor locale
   * @param format of the error message
   * @param params parameters for message
   */
  public ReasonException(ResManager rm, String format, Object[] params)
  {
    this(new ReasonMessage(rm, format, params), null, null);
  }

  /**
   * Constructor
   * 
   * @param format of the error message
   * @param params parameters for message
   */
  public ReasonException(String format, Object[] params)
  {
    this(new ReasonMessage(format, params), null, null);
  }

  /**
   * Constructor
   * 
   * @param format of the error message
   */
  public ReasonException(String format)
  {
    this(new ReasonMessage(format, null), null, null);
  }

  /**
   * Constructor
   * 
   * @param format of the error message
   * @param param parameter for message
   */
  public ReasonException(String format, Object param)
  {
    this(new ReasonMessage(format, new Object[] { param }), null, null);
  }

  public String getFocusField()
  {
    return m_focusField;
  }

  public void setFocusField(String xPath)
  {
    m_focusField = xPath;
  }

  /**
   * Add a reason to the end of this exception
   * 
   * @param reason to add to this
   */
  public void addReason(ReasonException reason)
  {
    // The other exception's reasons go in at index 0, which getExceptionText prints last.
    m_message.addMessage(reason.m_message);
  }

  /**
   * Insert a reason into the beginning of this exceptions list of reasons
   * 
   * @param reason to add to this
   */
  public void insertReason(ReasonException reason)
  {
    // Reasons are appended at the highest indices, which getExceptionText prints first.
    m_message.insertMessage(reason.m_message);
  }

  /**
   * Add a reason to the end of this exception.
   * 
   * @param format of the exception - should be the key of a resource bundle in
   *          the :%key:$ message format in an appropriate properties file, this
   *          is the appropriate reason text in english
   * @param params parameters for message
   */
  public void add(String format, Object[] params)
  {
    // The new reason takes index 0.
    m_message.add(format, params);
  }

  /**
   * Add a reason to the end of this exception.
   * 
   * @param resourceBundle to search for message and providing context for lookup
   *          list to get the translation
   * @param format of the exception - should be the key of a resource bundle in
   *          the :%key:$ message format in an appropriate properties file, this
   *          is the appropriate reason text in english
   * @param params parameters for message
   */
  public void add(ResManager resourceBundle, String format, Object[] params)
  {
    m_message.add(resourceBundle, format, params);
  }

  /**
   * @return number of reasons for this exception
   */
  public int getLength()
  {
    return m_message.getLength();
  }

  /**
   * @param level at which you want the message
   * @return this exceptions message
   */
  public String getMessage(int level)
  {
    return m_message.getMessage(level);
  }

  /**
   * @param level at which you want the message ID.
   * @return this exceptions message ID.
   */
  public String getMessageID(int level)
  {
    return m_message.getMessageID(level);
  }

  /**
   * @param locale locale to translate text for
   * @param level at which you want the reason
   * @return this exceptions message
   */
  public String getReasonText(Locale locale, int level)
  {
    return m_message.getReasonText(locale, level);
  }

  /**
   * @param locale locale to translate text for
   * @return the translated messages
   */
  public String[] getReasonTexts(Locale locale)
  {
    // reasons[0] holds index 0, the most recently added reason.
    String[] reasons = new String[getLength()];
    for (int i = 0; i < reasons.length; i++)
    {
      reasons[i] = getReasonText(locale, i);
    }
    return reasons;
  }

  /**
   * Return detail messages.
   * 
   * @return detail reason.
   */
  public ReasonMessage getReasonMessage()
  {
    return m_message;
  }

  /**
   * Does this exception contain a reason with the given format?
   * 
   * @param format the format to check for
   * @return true if it contains the reason
   */
  public boolean contains(String format)
  {
    // Only formats of the form ":%KEY..." carry a key. Any other format never matches.
    String key = ReasonMessage.getFormatKey(format);
    if (key != null)
    {
      int len = getLength();
      for (int level = 0; level < len; level++)
      {
        // if key is not-null, then getMessageID() string is not null
        if (key.equals(getMessageID(level)))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return a string representation of this exception
   */
  @Override
  public String toString()
  {
    return m_message.toString();
  }

  /**
   * Wrap some other exception in a ReasonException
   * 
   * @param cause to wrap
   * @return wrapped exception
   */
  public static ReasonException wrapException(Throwable cause)
  {
    return wrapException(cause, null, null);
  }

  /**
   * Wrap some other exception in a ReasonException
   * 
   * @param format or null
   * @param params for format
   * @param cause to wrap
   * @return wrapped exception
   */
  public static ReasonException wrapException(Throwable cause, String format, Object[] params)
  {
    Throwable t;
    Throwable wrappedException = cause;
    // Unwraps repeatedly down to the innermost exception, stopping at a ReasonException. The type-specific getters are tried
    // before getCause because those types keep their nested exception there.
    do
    {
      t = null;
      // Each probe catches LinkageError, so a SAX or Castor library missing from the classpath
      // does not stop the unwrapping.
      try
      {
        if (wrappedException instanceof org.xml.sax.SAXException)
        {
          t = ((org.xml.sax.SAXException) wrappedException).getException();
        }
      }
      catch (Exception e)
      {
        // doesn't matter
      }
      catch (LinkageError l)
      {
        // doesn't matter
      }

      try
      {
        if (t == null && wrappedException instanceof org.exolab.castor.xml.MarshalException)
        {
          t = ((org.exolab.castor.xml.MarshalException) wrappedException).getException();
        }
      }
      catch (Exception e)
      {
        // doesn't matter
      }
      catch (LinkageError l)
      {
        // doesn't matter

      }

      try
      {
        if (t == null && wrappedException instanceof org.exolab.castor.xml.ValidationException)
        {
          t = ((org.exolab.castor.xml.ValidationException) wrappedException).getException();
        }
      }
      catch (Exception e)
      {
        // doesn't matter
      }
      catch (LinkageError l)
      {
        // doesn't matter
      }
      try
      {
        if (t == null && wrappedException instanceof java.lang.reflect.InvocationTargetException)
        {
          t = ((java.lang.reflect.InvocationTargetException) wrappedException).getTargetException();
        }
      }
      catch (Exception e)
      {
        // doesn't matter
      }
      catch (LinkageError l)
      {
        // doesn't matter
      }
      try
      {
        if (t == null && wrappedException instanceof ExtensionException)
        {
          t = ((ExtensionException) wrappedException).getException();
        }
      }
      catch (Exception e)
      {
        // doesn't matter
      }
      catch (LinkageError l)
      {
        // doesn't matter
      }
      try
      {
        if (t == null && wrappedException instanceof java.lang.ExceptionInInitializerError)
        {
          t = ((java.lang.ExceptionInInitializerError) wrappedException).getException();
        }
      }
      catch (Exception e)
      {
        // doesn't matter
      }
      catch (LinkageError l)
      {
        // doesn't matter
      }
      if (t == null && !(wrappedException instanceof ReasonException))
      {
        try
        {
          t = wrappedException.getCause();
        }
        catch (Exception e)
        {
          // doesn't matter
        }
      }
      if (t != null)
      {
        wrappedException = t;
      }
    }
    while (t != null);

    ReasonException reason;

    // The first ReasonException met while unwrapping is returned as is, even if it has a cause of
    // its own, and the optional format is added to that same object. The outer wrappers are not
    // recorded in it.
    if (wrappedException instanceof ReasonException)
    {
      reason = (ReasonException) wrappedException;
    }
    else if (wrappedException instanceof ExtensionException)
    {
      dumpException(cause);
      reason = new ReasonException(":%CORE_EXT_ERROR:$", new Object[] { wrappedException
          .getMessage() }, cause);
    }
    else
    {
      // For other types the stack trace of the outermost cause is logged, so diagnostics keep the
      // full chain.
      StringWriter writer = new StringWriter();
      PrintWriter printer = new PrintWriter(writer);

      cause.printStackTrace(printer);
      String exception = writer.toString();
      Diagnostics.diagnosticMessage(1, exception, ReasonException.class);
      reason =
          new ReasonException(":%CORE_WRAPPED_EXCEPTION:$",
              new Object[] { wrappedException.toString() }, cause);
      // Added after the wrapped text, so the class-name reason sits at index 0.
      reason.add(":%CORE_WRAPPED_EXCEPTION_OF_CLASS:$", new Object[] { wrappedException.getClass()
          .getName() });
    }

    // Added last, so the caller's reason takes index 0.
    if (format != null)
    {
      reason.add(format, params);
    }

    return reason;
  }

  public String[] getHints()
  {
    return null;
  }

  /**
   * Returns translated text. getStackTraceAsString goes through the overridden toString, not this
   * method, so the fallback does not recurse.
   */
  @Override
  public String getLocalizedMessage()
  {
    return getExceptionText(this);
  }

  public String[] getXPaths()
  {
    return null;
  }

  public Throwable getException()
  {
    return this.getCause();
  }

  /**
   * Turn an exception into log text for output.
   * 
   * @param e throwable to turn into log text
   * @return String containing log text
   */
  public static String getExceptionText(Throwable e)
  {
    return getExceptionText(e, null);
  }

  /**
   * Turn an exception into log text for output.
   * 
   * @param e throwable to turn into log text
   * @param locale the locale to get the text as, or null to use the default
   *          locale
   * @return String containing log text
   */
  public static String getExceptionText(Throwable e, Locale locale)
  {
    // Locale order is the argument, then the thread's locale, then the JVM default.
    if (locale == null)
    {
      IThreadLocal threadLocal = ThreadData.getInstance();
      if (threadLocal != null)
      {
        locale = threadLocal.getLocale();
      }
      if (locale == null)
      {
        locale = Locale.getDefault();
      }
    }
    if (e instanceof ReasonException)
    {
      try
      {
        ReasonException re = (ReasonException) e;
        StringBuilder buffer = new StringBuilder();
        buffer.append('\n');

        int length = re.getLength();
        // Prints from the highest index down, so the oldest reason comes first and index 0 last,
        // each followed by a blank line.
        for (int i = length - 1; i > -1; i--)
        {
          buffer.append(re.getReasonText(locale, i) + '\n');
          buffer.append('\n');
        }
        return buffer.toString();
      }
      catch (Throwable t)
      {
        // whatever it is it failed, produce the stack trace
      }
    }
    // Reached for throwables other than ReasonException, and when translation failed.
    return getStackTraceAsString(e);
  }

  /**
   * Write the exception text to the diagnostics
   * 
   * @param e throwable to dump
   */
  public static void dumpException(Throwable e)
  {
    Diagnostics.diagnosticMessage(2, getExceptionText(e),
        ReasonException.class);
  }

  private static String getStackTraceAsString(Throwable e)
  {
    StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    return writer.getBuffer().toString();
  }
}
