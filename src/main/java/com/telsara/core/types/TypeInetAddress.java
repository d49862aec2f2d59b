package com.telsara.core.types;

import com.telsara.core.ReasonException;
import com.telsara.core.Types;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.Serializable;
import java.net.Inet4Address;
import java.util.Locale;

/**
 * Defines a type to hold an IPv4 internet address in object form. Not intended to be used with dynq metadata etc.
 *  
 * <b>SYSTEM TYPE: INTERNAL RESTRICTED</b>
 */
public class TypeInetAddress extends TypeCodaType<Inet4Address> 
  implements Serializable
{   
	/**
	 * Creates a new <code>TypeInetAddress</code>.
	 */
	public TypeInetAddress(boolean allowBlank)
	{
		m_allowBlank = allowBlank;
	}
  /*
  * Parses a string in dotted quad notation into an <code>Inet4Address</code>.
  * @param strValue a string in the format [xxx.xxx.xxx.xxx]
  * @returns the address, or null for a blank or unparsable string.
  */
  public Inet4Address constructValue(final String strValue)
  {
    return dottedQuadToInetAddress(strValue);
  }
  /*
   * Convert a string in dotted quad notation to a Java <code>Inet4Adress</code>.
   * @param strValue a string in dotted quad format
   * @return a new <code>Inet4Address</code>. May be null if input string is null or cannot be parsed into a valid IPv4
   * address.
   */
  private Inet4Address dottedQuadToInetAddress(String strValue)
  {
    // Null and empty text give null without any lookup.
    if(strValue == null || strValue.length() <= 0)
      return null;
    try
    {
      // Only dotted quad text reaches getByName, so no name-service lookup occurs. Any other text
      // and every parse failure are logged and end as null.
      if(!strValue.matches("((25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)"))
        throw new IllegalArgumentException(strValue);
      Inet4Address ret = (Inet4Address) Inet4Address.getByName(strValue);
      return ret;
    }
    catch(Exception e)
    {

      Diagnostics.diagnosticMessage(
        0, "Cannot parse IP address " + strValue, getClass());
    }
    return null;
  } 
  /* 
   * Convert an Inet4Address to dotted quad notation
   * @param value a <code>Inet4Address</code>
   * @return string in dotted quad notation or null if value is not a Java <code>Inet4Address</code>
   */
  private String inetAddressToDottedQuad(Object value)
  {
    // Null and any other class give null.
    if(value instanceof Inet4Address)
    {
      Inet4Address address = (Inet4Address) value;
      return address.getHostAddress();
    }
    return null;
  }
  /*
  * Returns a text representation withought formating
  * @param value must be a <code>Inet4Address</code> holding and IPv4 address
  * @return null for null value, or a string in format [xxx.xxx.xxx.xxx]
  *
  */
  public String convertToText(final Object value)
  {
    return inetAddressToDottedQuad(value);
  }
  /**
   * Returns the explicit getter routine to convert and format a value as standard string. 
   * 
   * @param obj an <code>Inet4Address</code>
   * @returns the address in dotted quad notation, or null for null
   */
  public String format(final Locale locale, final Object obj) throws ReasonException
  {
    // A value of another class fails the cast with ClassCastException; null formats as null.
    return inetAddressToDottedQuad((Inet4Address)obj);
  }
  /*
   * Returns the alignment of how the data is intended to be positioned in the column field when displayed
   * using the <code>ColumnField</code> via a standard <code>ColumType</code>.
   */

  public int getAlignment()
  {
    return 0;
  }
  public boolean getAllowBlank()
  {
    return m_allowBlank;
  }
  /**
   * Returns the type of the database primitive system type used by the database server for this <code>IType</code>. 
   * 
   * <br><br><i>Note:</i>This routine is only valid for implementations of <code>IType</code> that provide an 
   * explicit sematic database expression via the <code>dbModelToDomain</code> and <code>domainToDBModel</code> 
   * methods.
   */
  public int getDBModelType()
  {
    return 1;
  }
  public Class<?> getJavaType()
  {
    return Inet4Address.class;
  }
  /* 
   * Returns 15 - the maximum length of an IPv4 string
   */
  public int getMaxLength()
  {
    // 15 is the length of 255.255.255.255.
    return 15;
  }
  /**
   * Returns the namespace used by the schema type for this <code>IType</code>. 
   */
  public String getSchemaNameSpace()
  {
    return "http://www.w3.org/2001/XMLSchema";
  }

  public String getSchemaType()
  {
    return "string";
  }
  /*
   * Returns if the type insists that any text based characters are forced to an uppercase value.
   * But for this <code>TypeInetAddress</code> this not the case
   * returns false
   */  
  public boolean isUpperRequired()
  {
    return false;
  }
  /**
   * Returns the explicit setter routine to parse and import a standard string and return a corresponding value.
   * @param locale not used
   * @param str string address
   * @param bStrict not used
   * @param context Field name to use in error message
   * @returns the <code>Inet4Address</code> parsed from the string
   */
  public Inet4Address parse(final Locale locale, final String str, final boolean bStrict, final String context)
    throws ReasonException
  {
    // Blank input is judged here against the allow-blank flag, whereas constructValue just returns
    // null.
    if(str == null || str.length() == 0)
    {
      if(m_allowBlank)
        return null;
      throw new ReasonException(":%CORE_VAL_REQUIRED", null, context);
    } 
    Inet4Address ret = dottedQuadToInetAddress(str);
    // Text that cannot be turned into an IPv4 address is reported as invalid for the given field.
    if(ret == null)
    {
      throw new ReasonException(":%CORE_INV_INET", null, context);
    }
    return ret;
  }
  /*
   * Returns a <code>Inet4Address</code> holding and IPv4 address
   * @param str string holiding dotted quad value
   * @param bStrict not used
   */
  public Inet4Address parse(final Locale locale, final String str, final boolean bStrict)
    throws ReasonException
  {
    return parse(locale, str, bStrict, null);
  }
  public boolean same(IType<?> other)
  {
    // Any two address types count as the same; the allow-blank flag is not compared.
    return (other instanceof TypeInetAddress);
  }
  
  //************************************************************************************
  // Interface Validators
  //************************************************************************************  
  
  /**
   * Tests the validity of the supplied value. If the value is not valid, this method throws 
   * an exception. 
   * <br><br>
   * Empty values are permissible where the data type is defined as allowing blank values.
   * 
   * @param obj value to validate.
   * @param context Field name to use in error message (ignored if <code>null</code>).
   *
   * @throw ReasonException If validation fails.
   */
  
  public void validate(final Object obj, final String context) throws ReasonException
  {
    // Only null is checked; a non-null value of any class passes.
    if(obj == null)
    {
      if(!m_allowBlank)  
        throw new ReasonException(":%CORE_VAL_REQUIRED", null, context);
    }
  }
  
  /**
   * Returns a <code>String</code> representation of this <code>IType</code>, being the name of the type as
   * registered in <code>Types</code>.
   *
   * @return <code>String</code> representation of this type
   */
  public String toString()
  {
    return Types.getName(this); 
  }

  public void validate(final Object obj) throws ReasonException
  {
    validate(obj, null);
  }

  @Override
  public char validateAndFormatChar(char obj, Locale locale) throws ReasonException
  {
    return obj;
  }

  @Override
  public int compare(Object objA, Object objB) throws ReasonException
  {
    int oA ,oB;
    // Null sorts before any address, and two nulls are equal.
    if(objA == null)
      return objB == null ? 0 : -1;
    if(objB == null)
      return 1;
    // Both values must be Inet4Address; any other class fails the cast with ClassCastException.
    Inet4Address aA = (Inet4Address) objA;
    byte bA[] = aA.getAddress();
    
    Inet4Address aB = (Inet4Address) objB;
    byte bB[] = aB.getAddress();
    
    for(int i = 0; i < 4; i++)
    {
      // java bytes are signed, so compare the octets as unsigned values
      oA = bA[i] & 0xFF;
      oB = bB[i] & 0xFF;
      if(oA < oB)
        return -1;
      if(oA > oB)
        return 1;
    }
    return 0;
  }

  @Override
  public int compare(Locale locale, Object obj1, Object obj2) throws ReasonException
  {
    // The locale plays no part in ordering addresses.
    return compare(obj1, obj2);
  }

  @Override
  public Object constructSchemaDTO(String xmlValue)
  {
    // In the schema this type is represented as a String
    return xmlValue;
  }

  @Override
  public Inet4Address constructValueFromSchemaDTO(Object schemaDTO)
  {
    return dottedQuadToInetAddress((String) schemaDTO);
  }
  //core and db types

  @Override
  public Inet4Address dbModelToDomain(Object dbModel)
  {
    // Stored text is parsed the same way as entered text, so an unparsable stored value becomes
    // null.
    return dottedQuadToInetAddress((String) dbModel);
  }

  @Override
  public Object domainToDbModel(Object domain)
  {
    // Null is stored as null.
    return inetAddressToDottedQuad((Inet4Address) domain);
  }

  @Override
  public Object domainToDbParameter(Object domain)
  {
    return inetAddressToDottedQuad((Inet4Address) domain);
  }

  @Override
  public Class<?> getDatabaseModelJavaType()
  {
    return String.class;
  }
  //
  // Overrides required by Schema generation
  //
  @Override
  public Class<?> getSchemaDTOJavaType()
  {
    // In the schema this type is represented as a String
    return String.class;
  }

  @Override
  public boolean isDomainToDbModelMappingRequired() {
    return true;
  }
  @Override
  public boolean isDomainToDbParameterMappingRequired()
  {
    return true;
  }

  //************************************************************************************
  // Properties
  //************************************************************************************

  private boolean m_allowBlank = false;

  private static final long serialVersionUID = 1L;
}
