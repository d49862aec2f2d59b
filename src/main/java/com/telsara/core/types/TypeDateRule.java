package com.telsara.core.types;

import com.telsara.core.DateRule;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Defines the <code>DateRule</code> <code>TypeCodaType</code>. This is <code>String</code> based 
 * giving three characters for a number of days relative to the first of a month, or a localised
 * 'last day of the month' code.
 */
public class TypeDateRule extends TypeCodaType<DateRule> implements Serializable
{
  //************************************************************************************
  // Interface serialization support
  //************************************************************************************
  
  public Object writeReplace() throws ObjectStreamException
  {
    // Java serialization writes the Reference built here in place of this type instance.
    return new Reference(this);
  }
  
 /**
   * Creates a new <code>TypeDateRule</code>.
   * 
   * @param allowBlank Specifies whether blank <code>DateRule</code> values should be allowed.
   */
  public TypeDateRule(boolean allowBlank)
  {
    m_allowBlank = allowBlank;
  }
  
  /**
   * Returns the explicit getter routine to convert and format a value as standard string. In all instances the 
   * value must be a decendant of <code>DateRule</code> otherwise, an exception will be thrown. 
   * <br><br>Custom implementations of this <code>TypeCodaType</code> can override this method to provide unique formats.
   * <br><br><b>Please note:</b> ensure this getter conforms to the standard <code>Getter</code> interface.
   */
   @Override
  public String format(final Locale locale, final Object obj) throws ReasonException
  {
    try
    {
      // A null obj passes the cast and formats as an empty string. A value of any class other than
      // DateRule becomes the bad format argument error.
      return formatDateRule(locale, (DateRule) obj);
    }
    catch(final ClassCastException cce)
    {
      throw new ReasonException(":%CORE_FORMATARG_BAD", null);
    }    
  }
  
  /**
   * Returns the explicit setter routine to parse and import a standard string and return a corresponding value. In  
   * all instances the value returned will be a decendant of <code>DateRule</code> otherwise, an exception will be  
   * thrown. 
   * <br><br>Custom implementations of this <code>TypeCodaType</code> can override this method to provide unique formats.
   * <br><br><b>Please note:</b> ensure this setter conforms to the standard <code>Setter</code> interface.
   */
  @Override
  public DateRule parse(final Locale locale, final String str, final boolean bStrict, final String context)
    throws ReasonException
  {
    return parseDateRule(locale, str, bStrict, context);
  }
  
  /**
   * Returns the explicit setter routine to parse and import a standard string and return a corresponding value. In  
   * all instances the value returned will be a decendant of <code>DateRule</code> otherwise, an exception will be  
   * thrown. 
   * <br><br>Custom implementations of this <code>TypeCodaType</code> can override this method to provide unique formats.
   * <br><br><b>Please note:</b> ensure this setter conforms to the standard <code>Setter</code> interface.
   */
  @Override
  public DateRule parse(final Locale locale, final String str, final boolean bStrict)
    throws ReasonException
  {
    return parseDateRule(locale, str, bStrict, null);
  }
    
  /**
   * Returns the explicit compare routine that compairs two values of this type. In all instances the argument  
   * values will be checked to ensure they are decendant of <code>DateRule</code> otherwise an exception will be 
   * thrown.
   * <br><br>Returns <code>0</code> if <i>equal</i>, <code>1</code> if <i>valueA</i> is > <i>valueB</i>, 
   * <code>-1</code> if <i>valueA</i> is < <i>valueB</i>.
   * <br><br><b>Please note:</b> ensure this comparator conforms to the standard <code>Comparator</code> interface.
   */
  @Override
  public int compare(final Object valueA, final Object valueB) throws ReasonException
  {
    // The identity test runs first, so two nulls compare equal. A single null sorts before any
    // value.
    if(valueA == valueB)
      return 0;
    if(valueA == null)
      return -1;
    if(valueB == null)
      return 1;
    try
    {
      // If either argument is not a DateRule, the bad compare argument error is raised instead of
      // a ClassCastException.
      return ((DateRule) valueA).compareTo((DateRule) valueB);
    }
    catch(final ClassCastException cce)
    {
      throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
    }
  }
  
  /**
   * Returns the explicit compare routine that compairs two values of this type. In all instances the argument  
   * values will be checked to ensure they are decendant of <code>DateRule</code> otherwise an exception will be 
   * thrown.
   * <br><br>Returns <code>0</code> if <i>equal</i>, <code>1</code> if <i>valueA</i> is > <i>valueB</i>, 
   * <code>-1</code> if <i>valueA</i> is < <i>valueB</i>.
   * <br><br><b>Please note:</b> ensure this comparator conforms to the standard <code>Comparator</code> interface.
   */
  @Override
  public int compare(final Locale locale, final Object valueA, final Object valueB) throws ReasonException
  {
    if(valueA == null || valueB == null)
      return compare(valueA, valueB);
    try
    {
      // Nulls are ordered above, first. Both values go to compare(Locale, DateRule,
      // DateRule), which calls a method on the first one.
      return compare(locale, (DateRule) valueA, (DateRule) valueB);
    }
    catch(final ClassCastException cce)
    {
      throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
    }
  }
  
  @Override
  /**
   * <i>Internal method: use by DateRule only to optimize string routines when encoded as strings</i>.
   */
  public DateRule constructValue(final String strValue)
  {
    return DateRule.fromXML(strValue);
  }
  
  @Override
  /**
   * <i>Internal method: use by DateRule only to optimize string routines when encoded as strings</i>.
   */  
  public String convertToText(final Object value)
  {
    // Null is written as an empty string rather than null, so the database and parameter forms of
    // a missing rule are empty text.
    return (value == null ? "" : value.toString());
  }
  
  /**
   * Returns the maximum length that a string representation of the type can be. This maximum length may or may not be 
   * the maximum or minimum values of the type but is the maximum number of characters that can be supported by the 
   * <code>format()</code> and <code>parse()</code> routines for the type.
   */
  @Override
  public int getMaxLength()
  {
    // Kept equal to the exactly-three-character length that parseDateRule demands and that
    // formatDateRule produces for numbers.
    return 3;
  }
    
  /**
   * Returns the alignment of how the data is intended to be positioned in the column field when displayed
   * using the <code>ColumnField</code> via a standard <code>ColumType</code>. 
   * <br><br><i>It is preferable for the <b>ResultSet</b> classes to be independent 
   * of screen representation classes</i> such as <code>ColumnField</code> objects but these methods are included in 
   * the <code>TypeCodaType</code>s as a convenience to ensure re-useable <code>ColumType</code>.
   */
  @Override
  public int getAlignment()
  {
    return 0;
  }
      
  /**
   * Returns if the type insists that any text based characters are forced to an uppercase value. 
   * <br><br><i>It is preferable for the <b>ResultSet</b> classes to be independent 
   * of screen representation classes</i> such as <code>ColumnField</code> objects but these methods are included in 
   * the <code>TypeCodaType</code>s as a convenience to ensure re-useable <code>ColumType</code>.
   * <br><br>All <code>TypeDateRule</code> instances are defined to convert text values to uppercase.
   */
  @Override
  public boolean isUpperRequired()
  {
    // Matches validateAndFormatChar, which upper-cases each typed letter. The last-day code itself
    // is compared ignoring case when a whole value is parsed.
    return true;
  }
     
  /**
   * Tests the validity of the supplied <code>DateRule</code>. If the
   * <code>DateRule</code> is not valid, this method throws an exception. 
   * <br><br>Empty <code>DateRule</code> values are permissible where the data type is defined as allowing 
   * blank values.
   * 
   * @param obj <code>DateRule</code> to validate.
   * @param context Field name to use in error message (ignored if <code>null</code>).
   *
   * @throw ReasonException If validation fails.
   */
  @Override
  public void validate(final Object obj, final String context) throws ReasonException
  {
    try
    {
      // The cast lets null through, so a missing value reaches validateDateRule and is judged by
      // the allow-blank flag.
      validateDateRule((DateRule) obj, context);
    }
    catch(final ClassCastException cce)
    {
      // A value of another class is reported as a failed validation for the given field.
      throw new ReasonException(":%CORE_VALIDATION_FAILED", null, context);
    }
  }
  
  /**
   * Tests the validity of the supplied <code>DateRule</code>. If the
   * <code>DateRule</code> is not valid, this method throws an exception. 
   * <br><br>Empty <code>DateRule</code> values are permissible where the data type is defined as allowing 
   * blank values.
   * 
   * @param value <code>DateRule</code> to validate.
   *
   * @throw ReasonException If validation fails.
   */
  @Override
  public void validate(final Object value) throws ReasonException
  {
    validate(value, null);
  }
    
  /**
   * numA must not be null, because compare is called on it.
   */
  public int compare(final Locale locale, final DateRule numA, final DateRule numB)
  {
    return numA.compare(locale, numB);
  }
  
  /**
   * Formats the <code>DateRule</code>.
   * 
   * @param locale Locale to use for formatting.
   * @param dateRule <code>DateRule</code> to format.
   *
   * @return String containing formatted <code>DateRule</code>.
   */
  public String formatDateRule(final Locale locale, final DateRule dateRule)
    throws ReasonException
  {
    // Null formats as an empty string, which parseDateRule turns back into null.
    if(dateRule == null)
      return "";
    
    // A last-day rule ignores its number and shows only the localised code.
    if(dateRule.getIsLastDay())
    {
      return ReasonMessage.translate(locale, ":%CORE_DATERULE_LASTCODE", null);
    }
    final StringBuilder buf = new StringBuilder(dateRule.toString()); // three chars
    
    if (dateRule.getNum() < 0)
    {
      // Only the first character of the localised minus sign replaces the leading character, so the
      // result keeps its three characters.
      final String langMinus = ReasonMessage.translate(locale, ":%CORE_NUM_MINUS", null);
      buf.setCharAt(0, langMinus.charAt(0));
    }
    return buf.toString();
  }
  
  /**
   * Parses the supplied <code>Locale</code> independent string and returns a corresponding <code>DateRule</code>.
   * 
   * @param locale <code>Locale</code> used for the supplied string.
   * @param str String representation of an <code>DateRule</code>.
   * @param bStrict Not used.
   * @param context Field name to use in possible error message (ignored if <code>null</code>).
   *
   * @return <code>DateRule</code> from string.
   */
  public DateRule parseDateRule(final Locale locale, final String str, final boolean bStrict, final String context)
    throws ReasonException
  {
    // Null and empty text both parse to null. Whether a blank is allowed is decided later by
    // validateDateRule, not here.
    if(str == null)
      return null;
    final int len = str.length();
      
    if(len == 0)
      return null;
    
    // Exactly three characters: the localised last day code, or three digits, or the localised minus sign
    // followed by two digits (e.g. 005 or -10).
    if(len != 3)
      throw new ReasonException(":%CORE_INVALID_DATERULE:$", new Object[]{str}, context);
       
    // The last-day code is tried before any digit checks. Because the length is already fixed at
    // three, a localised code of any other length can never match.
    final String lastDay = ReasonMessage.translate(locale, ":%CORE_DATERULE_LASTCODE", null);
    if(str.equalsIgnoreCase(lastDay))
    {
      // Last-day rules carry a number of 0.
      return new DateRule(true, (short) 0);
    }
    // Only the first character of the localised minus sign is used, the same character
    // formatDateRule writes.
    final char langMinus = ReasonMessage.translate(locale, ":%CORE_NUM_MINUS", null).charAt(0);
    final char ch1 = str.charAt(0);
    final char ch2 = str.charAt(1);
    final char ch3 = str.charAt(2);
    // The minus sign is only recognised in the first position, so a negative rule has at most two
    // digits.
    final boolean negnum = (ch1 == langMinus);
    
    if(!negnum && !Character.isDigit(ch1))
    {
      throw new ReasonException(":%CORE_INVALID_DATERULE:$", new Object[]{str}, context);
    }
    if(!Character.isDigit(ch2) || !Character.isDigit(ch3))
    {
      throw new ReasonException(":%CORE_INVALID_DATERULE:$", new Object[]{str}, context);
    }
    
    // The localised minus is stripped before parsing because Short.parseShort only knows the ASCII
    // signs. For example "-10" gives 10 and then -10, and "005" gives 5, so the range is -99 to
    // 999.
    short absNum = (negnum ? Short.parseShort(str.substring(1)) : Short.parseShort(str));
    return new DateRule(false, (short) (negnum ? 0 - absNum : absNum));
  }
  
  /**
   * Parses the supplied <code>Locale</code> independent string and returns a corresponding <code>DateRule</code>.
   * 
   * @param locale <code>Locale</code> used for the supplied string.
   * @param str String representation of an <code>DateRule</code>.
   * @param bStrict Not used.
   *
   * @return <code>DateRule</code> from string.
   */
  public DateRule parseDateRule(final Locale locale, final String str, final boolean bStrict)
    throws ReasonException
  {
    return parseDateRule(locale, str, bStrict, null);
  }
  
  /**
   * Tests the validity of the supplied <code>DateRule</code>. If the
   * <code>DateRule</code> is not valid, this method throws an exception. 
   * <br><br>Empty <code>DateRule</code> values are permissible where the data type is defined as allowing 
   * blank values.
   * 
   * @param value <code>DateRule</code> to validate.
   * @param context Field name to use in error message (ignored if <code>null</code>).
   *
   * @throw ReasonException If validation fails.
   */
  public void validateDateRule(final DateRule value, final String context)
    throws ReasonException
  {
    // Only the null case is checked; any non-null DateRule is accepted.
    if(value == null)
    {
      if(!m_allowBlank)
        throw new ReasonException(":%CORE_VAL_REQUIRED", null, context);
      return;
    }    
  }
  
  /**
   * Tests the validity of the supplied <code>DateRule</code>. If the
   * <code>DateRule</code> is not valid, this method throws an exception. 
   * <br><br>Empty <code>DateRule</code> values are permissible where the data type is defined as allowing 
   * blank values.
   * 
   * @param value <code>DateRule</code> to validate.
   *
   * @throw ReasonException If validation fails.
   */
  public void validateDateRule(final DateRule value)
    throws ReasonException
  {
    validateDateRule(value, null);
  }
  
  /**
   * Definition method used to dynamically clone a given <code>IType</code>. This mechanism permits an application or
   * framework to copy <code>TypeCodaType</code>s without a-priori knowledge of the actual type. The clone will be
   * identical to the original <code>IType</code> and can often be used as a substitute for calling <code>new</code>
   * and providing new arguments. 
   * 
   * @return New <i>clone</i> of the given <code>IType</code>
   */
  @SuppressWarnings("unchecked")
  public IType<DateRule> clone()
  {
    try
    {
      // Any failure of super.clone is turned into an InternalError naming the type.
      return (IType<DateRule>)super.clone();
    }
    catch(final Exception e)
    {
      throw new InternalError("Failed to clone " + toString());
    }
  }
  
  /**
   * Tests if the contents of the two <code>ITypes<code> match. <code>TypeCodaType</code>s can effectively be cloned
   * through the <code>clone()</code> mechanism but there will be differences between the the <i><code>IType</code>s
   * so comparing them using the standard <code>equals(Object)</code> java method will fail.
   * <br><br>Implementations of this method are predomenently for classes holding <code>IType</code>s which need
   * to perform comparisons to decide if some information is to be refreshed, etc.
   *
   * @return <code>boolean</code> - <code>true</code> if <i>this</i> is the same as the other type.
   */  
  public boolean same(IType<?> obj)
  {
    if(!(obj instanceof TypeDateRule))
      return false;
    
    final TypeDateRule t = (TypeDateRule)obj;
    
    // Two date rule types are the same when their allow-blank flags match; no other state is held.
    return (m_allowBlank == t.m_allowBlank);
  }
  
  /**
   * Returns a <code>String</code> representation of this <code>IType</code>, being the name of the type as
   * registered in <code>Types</code>.
   *
   * @return <code>String</code> representation of this type
   */
  @Override
  public String toString()
  {
    // The text comes from the Types registry rather than from any field here.
    return Types.getName(this); 
  }
  
  //************************************************************************************
  // Interface Schema Generation
  //************************************************************************************
  
  /**
   * Returns the data type of the primitive system type used by the schema for this <code>IType</code>. The
   * schema type will be one of the standard types supported by schema document.
   * <br><br>
   * @return Schema primitive type.
   */
  public String getSchemaType()
  {
    return "string";
  }
  
  /**
   * Returns the namespace used by the schema type for this <code>IType</code>. 
   */
  public String getSchemaNameSpace()
  {
    return "http://www.w3.org/2001/XMLSchema";
  }
  
  //************************************************************************************
  // Interface database support
  //************************************************************************************

  /**
   * Returns the type of the database primitive system type used by the database server for this <code>IType</code>. 
   * <br><br><i>Note:</i>This routine is only valid for implementations of <code>IType</code> that provide an explicit 
   * sematic database expression via the <code>dbModelToDomain</code> and <code>domainToDBModel</code> methods.
   */
  public int getDBModelType()
  {
    return 1;
  }

  public Class<?> getJavaType()
  {
    return DateRule.class;
  }
  
  /**
   * Returns <code>true</code> if a mapping is required between the semantic object representation of this <i>type</i>
   * with the supported database primative and as supported by the <code>dbModelToDomain</code> and
   * <code>domainToDBModel</code> methods.
   */
  public boolean isDomainToDbModelMappingRequired()
  {
    return true;
  }
  
  /**
   * Returns the semantic representation of this <i>type</i> from the raw object returned by the
   * <code>RowSet</code> / <code>ResultSet</code> implementation obtained by the <code>IDatabase</code>.
   *
   * @param dbModel Database representation of the argument. 
   * 
   * @return Semantic object representation of the supplied <code>dbModel</code> value.
   */
  public DateRule dbModelToDomain(final Object dbModel)
  {
    // The database value must be a String; any other class fails the cast with ClassCastException.
    return constructValue((String)dbModel);
  }
  
  /**
   * Returns the database representation of the <i>type</i> from the semantic object value.
   *
   * @param domain Domain object semantic representation of this type's value. 
   * 
   * @return Database represtentation of the supplied domain object value.
   */
  public Object domainToDbModel(final Object domain)
  {
    // Null is stored as an empty string, as in convertToText.
    return convertToText(domain);
  }
  
  /**
   * Returns <code>true</code> if the domain value has to be converted before being bound as a database parameter.
   */
  public boolean isDomainToDbParameterMappingRequired()
  {
    return true;
  }
  
  // Converts the domain value to its text form for binding as a database parameter
  public Object domainToDbParameter(final Object domain)
  {
    return convertToText(domain);
  }

  //************************************************************************************
  // Implementation Interface Overrides
  //************************************************************************************
  
  /**
   * <b>Implementation method: </b>
   * Validates and formats a single character based on the nature of the
   * <code>TypeCodaType</code> and any related logic overrides
   *
   * @param ch Character to validate.
   * @param locale Current locale 
   *
   * @return Value of <code>ch</code> after validation.
   *
   * @throws ReasonException If validation fails.
   */
  public char validateAndFormatChar(char ch, final Locale locale)
    throws ReasonException
  {
    // Digits always pass unchanged. Other characters are upper-cased before the checks below.
    if(Character.isDigit(ch))
      return ch;
    ch = Character.toUpperCase(ch);
    final String lastDay = ReasonMessage.translate(locale, ":%CORE_DATERULE_LASTCODE", null);
    // A letter is accepted only if the localised last-day code holds it in upper case.
    if(lastDay.indexOf(ch) > -1)
      return ch;
    final char langMinus = ReasonMessage.translate(locale, ":%CORE_NUM_MINUS", null).charAt(0);
    // The minus sign is accepted in any position here. Its placement is only enforced when the
    // whole string is parsed.
    if(ch == langMinus)
      return ch;
    // The error names the character after upper-casing.
    throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[]{String.valueOf(ch)});
  }
  
  //************************************************************************************
  // Properties
  //************************************************************************************
  
  /**
   * @return <code>true</code> if this date rule type allows blanks on entry.
   */
  public boolean getAllowBlank()
  {   
    return m_allowBlank;
  }
  
  //************************************************************************************
  // Private members and properties
  //************************************************************************************  
  private boolean m_allowBlank = false;
}
