package com.telsara.core.types;

import com.telsara.core.ReasonException;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * Defines a native <code>ITypeCodaType</code> implementation that represenets a DbGUID.
 *
 * <b>SYSTEM TYPE: INTERNAL RESTRICTED: Do not use except if you are Saas or API</b>
 *  
 * @see ITypeCodaType
 */
public class TypeDbGUID extends TypeNumber
{
  /**
   * The bounds have 28 digits; with a sign that gives the 29 characters of getMaxLength.
   */
  public static final BigDecimal MIN_INT = new BigDecimal("-9999999999999999999999999999"); 
  public static final BigDecimal MAX_INT = new BigDecimal("9999999999999999999999999999");
    
  /**
   * Creates a new <code>TypeDbGUID</code>.
   *
   * @param allowBlank Sets a flag explicitly controlling if blank values should be permissible for this type.
   * @param minimum Lowest values that can be processed by the type in relation to its format.
   * @param maximum Highest values that can be processed by the type in relation to its format.
   * @param positive Sets a flag explicitly controlling if negative values should be permissible for this type.
   * @param grouping If <code>true</code> thousands separators should be displayed and parsed back.
   */
  public TypeDbGUID(
    final boolean allowBlank, final BigDecimal minimum, final BigDecimal maximum, final boolean positive,
     final boolean grouping)
  {
    super(
      0, allowBlank, minimum, maximum, positive, grouping);
  }
    
  /**
   * Returns the maximum value of this <code>TypeDbGUID</code>. If no maximum was supplied then <code>-1</code>
   * is returned.
   */
  public BigDecimal getMaximumDbGUID()
  {
    final BigDecimal maximum = getMaximumValue();

    // -1 stands for no maximum, so a real maximum of -1 cannot be told apart from none.
    return (maximum == null ? new BigDecimal("-1") : maximum);
  }
  
  /**
   * Returns the minimum value of this <code>TypeDbGUID</code>. If no minimum was supplied then <code>-1</code>
   * is returned.
   */
  public BigDecimal getMinimumDbGUID()
  {
    final BigDecimal minimum = getMinimumValue();

    // -1 stands for no minimum in the same way as for the maximum.
    return (minimum == null ? new BigDecimal("-1") : minimum);
  }
  
  /**
   * Constructs a <code>BigDecimal</code> from its string form. Returns <code>null</code> for a <code>null</code>
   * or empty string.
   */
  @Override
  public Number constructValue(final String strValue)
  {
    // Null and empty text give null. Any other text that is not a number makes the BigDecimal
    // constructor throw NumberFormatException.
    if(strValue == null || strValue.length() == 0)
      return null;
    return new BigDecimal(strValue);
  }
  
  @Override
  public Object writeReplace() throws ObjectStreamException
  {
    return new Reference(this);
  }
  
  /**
   * Returns the maximum length that a string representation of the type can be. This maximum length may or may not be 
   * the maximum or minimum values of the type but is the maximum number of characters that can be supported by the 
   * <code>format()</code> and <code>parse()</code> routines for the type.
   */
  @Override
  public int getMaxLength()
  {
    // Grouped, 28 digits need 9 separators (one group of 1 then nine of 3), so 28 + 9 + a sign
    // gives 38. Ungrouped it is 28 digits plus a sign, giving 29.
    return (getGrouping() ? 38 : 29);
  }

  /**
   * Returns the explicit getter routine to convert and format a value as standard string. In all instances the value
   * must be a decendant of <code>Number</code> otherwise, an exception will be thrown. 
   * <br><br>Custom implementations of this <code>TypeCodaType</code> can override this method to provide unique formats.
   * <br><br><b>Please note:</b> ensure this getter conforms to the standard <code>Getter</code> interface.
   */
  @Override
  public String format(final Locale locale, final Object obj) throws ReasonException
  {
    try
    {
      final BigDecimal value;
      // Null is passed on to formatNumber. Other Number classes are converted through their text,
      // e.g. a Long 42 becomes 42, while text such as NaN ends as the bad format argument error.
      if(obj == null)
        value = null;
      else if(obj instanceof BigDecimal)
        value = (BigDecimal)obj;
      else
        value = new BigDecimal(obj.toString());
      return formatNumber(locale, value);
    }
    catch(final ClassCastException cce)
    {
      throw new ReasonException(":%CORE_FORMATARG_BAD", null);
    }
    catch(final NumberFormatException nfe)
    {
      throw new ReasonException(":%CORE_FORMATARG_BAD", null);
    }    
  }
  
  /**
   * Returns the explicit compare routine that compares two <code>BigDecimal</code> values of this type.
   * <br><br>Returns <code>0</code> if <i>equal</i>, <code>1</code> if <i>valueA</i> is > <i>valueB</i>, 
   * <code>-1</code> if <i>valueA</i> is < <i>valueB</i>.
   * <br><br><b>Please note:</b> ensure this comparator conforms to the standard <code>Comparator</code> interface.
   */
  @Override
  public int compare(final Locale locale, final Object valueA, final Object valueB) throws ReasonException
  {
    if(valueA == null && valueB != null)
      return -1;
    if(valueB == null && valueA != null)
      return 1;
    if(valueA == null && valueB == null)
      return 0;
    try
    {
      // Both values must be BigDecimal, so other Number classes fail the cast. compareTo ignores
      // scale, so 1.0 and 1.00 compare equal.
      return ((BigDecimal) valueA).compareTo((BigDecimal) valueB);
    }
    catch(final ClassCastException cce)
    {
      throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
    }
  }
  
  /**
   * Formats the DbGUID as a plain number string.
   *
   * @param value DbGUID to format.
   *
   * @return String containing formatted DbGUID.
   */
  public String formatDbGUID(final BigDecimal value)
    throws ReasonException
  {
    // toPlainString never uses exponent notation: 1E+3 is written as 1000.
    return value.toPlainString();
  }
  
  /**
   * Tests if the contents of the two <code>IType</code>s match. <code>TypeCodaType</code>s can effectively be cloned 
   * through the <code>clone()</code> mechanism but there will be differences between the identity of the 
   * <code>IType</code>s so comparing them using the standard <code>equals(Object)</code> java method will fail.
   * <br><br>Implementations of this method are predomenently for classes holding <code>IType</code>s which need 
   * to perform comparisons to decide if some information is to be refreshed, etc.
   *
   * @param obj The other object we are comparing against.
   *
   * @return <code>boolean</code> - <code>true</code> if <i>this</i> is the same as the other type.
   */
  @Override
  public boolean same(IType<?> obj)
  {
    if(!(obj instanceof TypeDbGUID))
      return false;
    
    return super.same(obj);
  }
      
  //************************************************************************************
  // Interface Schema Generation
  //************************************************************************************
  
  /**
   * Returns the namespace used by the schema type for this <code>IType</code>. 
   */
  @Override
  public String getSchemaNameSpace()
  {
    return "http://www.w3.org/2001/XMLSchema";
  }
  
  //************************************************************************************
  // Interface Database Driver Support
  //************************************************************************************  
  
  /**
   * Returns the type of the database primitive system type used by the database server for this <code>IType</code>. 
   * <br><br><i>Note:</i>This routine is only valid for implementations of <code>IType</code> that provide an explicit 
   * sematic database expression via the <code>dbModelToDomain</code> and <code>domainToDBModel</code> methods.
   */
  @Override
  public int getDBModelType()
  {
    return 16;
  }
}
