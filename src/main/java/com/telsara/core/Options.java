package com.telsara.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class holds options, perhaps from the command line args, or a properties
 * file, etc.
 *
 */
public class Options
{
  // error codes
  private static final String OPTION_INVALID =
      ":%CORE_OPTION_INVALID:$";
  private static final String INVALID_OPTION = ":%CORE_INVALID_OPTION:$";
  private static final String REQUIRED_OPTION_NOT_SPECIFIED =
      ":%CORE_REQUIRED_OPTION_NOT_SPECIFIED:$";

  /**
   * The copy constructor passes this same array, and its Option objects, to the new instance. Only
   * the stored values belong to each instance.
   */
  private final Option[] m_options;
  private final Map<Option, Object> m_values = new HashMap<Option, Object>();
  private String m_baseNamespace;

  /**
   * 
   * @param options - the options held by this object
   */
  public Options(Option[] options)
  {
    // Only options that are not yet attached are attached to this object. Options shared through
    // the copy constructor keep their first owner, and getOption on the copy falls back to that
    // owner for values the copy has not set.
    m_options = options;
    for (int i = 0, m = options.length; i < m; i++)
    {
      if (!options[i].isAttached())
      {
        options[i].setOptions(this);
      }
    }
  }

  /**
   * CopyConstructor
   * @param options to make a copy
   */
  public Options(Options options)
  {
    this(options.m_options);
  }

  public String getBaseNamespace()
  {
    return m_baseNamespace;
  }

  /**
   * set the params using the given properties
   * 
   * @param properties properties with parameters
   * @throws ReasonException on error
   */
  public void set(Properties properties)
      throws ReasonException
  {
    set(properties, null);
  }

  /**
   * set the params using the given properties
   * 
   * @param properties properties with parameters
   * @param prefix prefix for name of this property, or null
   * @throws ReasonException on error
   */
  public void set(Properties properties, String prefix)
      throws ReasonException
  {
    set(properties, prefix, true);
  }

  /**
   * set the params using the given properties
   * 
   * @param properties properties with parameters
   * @param prefix prefix for name of this property, or null
   * @param canOverwrite if a property is already set, can it be overwritten? If
   *          this is false, then if a property is already set, this one will be
   *          ignored
   * @throws ReasonException on error
   */
  public void set(Properties properties, String prefix, boolean canOverwrite)
      throws ReasonException
  {
    // Every call replaces the namespace, including with null.
    m_baseNamespace = prefix;
    for (int i = 0; i < m_options.length; i++)
    {
      String pName = m_options[i].name;
      if (prefix != null)
      {
        // For example, prefix "db" and name "port" give the key "db.port". Keys are matched
        // exactly.
        pName = prefix + '.' + pName;
      }
      String pVal = properties.getProperty(pName);
      if (pVal != null)
      {
        setOption(m_options[i], pVal, canOverwrite);
      }
    }

    // Required checks run only after every property has been applied. hasValue also counts
    // defaultVal and the owner's values, so a required option with a non-null default never fails
    // here.
    for (int i = 0; i < m_options.length; i++)
    {
      if (m_options[i].required)
      {
        checkOption(m_options[i]);
      }
      // Multi-valued defaults are parsed into the stored list, so indexed reads see one parsed
      // value per space-separated token. For such options defaultVal must be a String.
      if (m_options[i].multipleValues && m_options[i].getNumberOfValues() == 0 &&
          m_options[i].defaultVal != null && ((String) (m_options[i].defaultVal)).length() > 0)
      {
        // set the default value
        setOption(m_options[i], (String) (m_options[i].defaultVal), true);
      }
    }
  }

  public void checkOption(Option option)
      throws ReasonException
  {
    if (!hasValue(option))
    {
      throw new ReasonException(REQUIRED_OPTION_NOT_SPECIFIED, new Object[] { option.name });
    }
  }

  /**
   * canOverwrite only guards single-valued options, where a stored value makes the call a no-op.
   * For multi-valued options new tokens are appended to a copy of any existing list, which replaces
   * it only if every token parses.
   */
  private void setOption(Option option, String number, boolean canOverwrite)
      throws ReasonException
  {
    if (!canOverwrite && !(option.multipleValues) && m_values.get(option) != null)
    {
      return;
    }
    Object oldValue = m_values.get(option);
    try
    {
      if (option.multipleValues)
      {
        List<Object> list = new ArrayList<Object>();
        if (oldValue != null)
        {
          list.addAll((List<Object>) oldValue);
        }
        // Tokens are split on spaces only. Runs of spaces yield no empty tokens, and an empty
        // string adds nothing.
        StringTokenizer st = new StringTokenizer(number, " ");

        while (st.hasMoreTokens())
        {
          // Parsing uses a fixed locale, so option text reads the same whatever the JVM default
          // locale is.
          Object parsedValue = option.type.parse(Locale.UK, st.nextToken(), true);
          option.type.validate(parsedValue);

          list.add(parsedValue);
        }
        m_values.put(option, list);
      }
      else
      {
        Object parsedValue = option.type.parse(Locale.UK, number, true);

        option.type.validate(parsedValue);

        m_values.put(option, parsedValue);
      }

    }
    catch (ReasonException e)
    {
      // The option-name reason is added at index 0, after the parse reason, so the text shows
      // which option failed.
      throw ReasonException.wrapException(e, OPTION_INVALID, new Object[] { option.name });
    }
    option.fireValueChange(oldValue, m_values.get(option));
  }

  public void setOption(String option, String number)
      throws ReasonException
  {
    int i = 0;
    // Linear, case-sensitive search on the unprefixed name.
    for (; i < m_options.length && !m_options[i].name.equals(option); i++)
    {
      ;
    }
    if (i == m_options.length)
    {
      throw new ReasonException(INVALID_OPTION, new Object[] { option });
    }
    // Passes false, so for single-valued options the first value set wins.
    setOption(m_options[i], number, false);
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @return null if unset
   */
  public String getOptionAsString(Option option)
  {
    return getOptionAsString(option, 0);
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @param index which one
   * @return null if unset
   */
  public String getOptionAsString(Option option, int index)
  {
    Object o = getOption(option, index);
    if (o instanceof String)
    {
      return (String) o;
    }
    return null;
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @return false if unset
   */
  public boolean getOptionAsBoolean(Option option)
  {
    return getOptionAsBoolean(option, 0);
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @param index which one
   * @return false if unset
   */
  public boolean getOptionAsBoolean(Option option, int index)
  {
    Object o = getOption(option, index);
    if (o instanceof Boolean)
    {
      return (Boolean) o;
    }
    return false;
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @return 0 if unset
   */
  public int getOptionAsInt(Option option)
  {
    return getOptionAsInt(option, 0);
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @param index which one (only used for multivalues)
   * @return 0 if unset
   */
  public int getOptionAsInt(Option option, int index)
  {
    Object o = getOption(option, index);
    // There is no numeric widening: a stored Short or Long reads as 0 here.
    if (o instanceof Integer)
    {
      return (Integer) o;
    }
    return 0;
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @return 0 if unset
   */
  public short getOptionAsShort(Option option)
  {
    return getOptionAsShort(option, 0);
  }

  /**
   * Get an option value.
   * 
   * @param option to get value for
   * @param index which one
   * @return 0 if unset
   */
  public short getOptionAsShort(Option option, int index)
  {
    Object o = getOption(option, index);
    if (o instanceof Short)
    {
      return (Short) o;
    }
    return 0;
  }

  /**
   * Get the number of values set.
   * 
   * @param option to get value for
   */
  public int getNumberOfOptionValues(Option option)
  {
    // Counts only this object's stored values. Unlike getOption it does not consult the owner or
    // defaultVal, so it can return 0 while hasValue is true.
    Object o = m_values.get(option);
    if (o instanceof List<?>)
    {
      List<Object> l = (List<Object>) o;
      return l.size();
    }

    // else its not multiple values then only one value can be stored
    return (o == null) ? 0 : 1;
  }

  /**
   * Has a value been set for this option?
   * 
   * @param option to get value for
   * @return true if a value has been set
   */
  public boolean hasValue(Option option)
  {
    /*
     * Returns Null if the option has not been set and no default value for the
     * option
     */
    return getOption(option, 0) != null;
  }

  /**
   * Lookup order is this object's stored value, then the owning Options if that is another object,
   * then defaultVal.
   */
  private Object getOption(Option option, int index)
  {
    Object o = m_values.get(option);
    if (o instanceof List<?>)
    {
      List<Object> l = (List<Object>) o;

      if (index < l.size())
      {
        o = l.get(index);
      }
      else
      {
        o = null;
      }
    }

    if (o == null)
    {
      // is it meant to be on a base Options object?
      Options baseOptions = option.getOptions();
      // The check against this stops the recursion; the owner ends the chain at defaultVal.
      if (baseOptions != null && baseOptions != this)
      {
        // then get it from them
        o = baseOptions.getOption(option, index);
      }
      else
      {
        o = option.defaultVal;
      }
    }
    return o;
  }
}
