package com.telsara.core.types;

import com.telsara.core.ReasonException;

import java.util.Locale;

/**
 * Defines the <code>DocNumber</code> <code>TypeCodaType</code>. Fields are right justified by concatenating spaces
 * infront of data resulting in a maximum length of 12.
 */
public class TypeDocNum extends TypeString
{
  /**
   * These are the text group masks passed to TypeString. The alpha mask differs only in the 1 bit,
   * which validateAndFormatChar tests to allow letters.
   */
  private static final int DOCNUM_GROUPS = 18;
  private static final int DOCNUM_ALPHA_GROUPS = 19;
  
  /**
   * Constant defining the maximum number of characters in a DocNum including any padding.
   */
  public static final int MAX_LENGTH = 12;
  
  /**
   * Padding strings indexed by the length of the value; entry <code>i</code> holds
   * <code>MAX_LENGTH - i</code> spaces.
   */
  private static final String[] s_padding;
  
  static 
  {
    // Entry i holds MAX_LENGTH - i spaces. The table is built downwards from the empty entry at
    // MAX_LENGTH, so entry 0 has 12 spaces.
    s_padding = new String[MAX_LENGTH+1];
    s_padding[MAX_LENGTH] = "";
    for(int i = (MAX_LENGTH-1); i >= 0; i--)
      s_padding[i] = s_padding[i+1] + " ";
  }
  
  public static String applyPadding(String docnum)
  {
    // Uses a lookup table of padding strings rather than building one each time
    if(docnum == null)
      return null;
    docnum = docnum.trim();
    // The value is right-justified to MAX_LENGTH, e.g. "42" gets 10 leading spaces. A trimmed
    // value longer than MAX_LENGTH has no table entry and throws ArrayIndexOutOfBoundsException.
    return s_padding[docnum.length()] + docnum;
  }
  
  private static int getGroups(boolean allowAlpha, boolean allowWild)
  {
    int groups = allowAlpha ? DOCNUM_ALPHA_GROUPS : DOCNUM_GROUPS;
    // Wildcards add 8 to the mask, e.g. 18 becomes 26 and 19 becomes 27.
    if(allowWild)
      groups |= 8;
    return groups;
  }
  
  /**
   * Creates a new <code>TypeDocNum</code>.
   * <br><br>Document numbers are padded to the right size and are declared as 12 characters long (MAX_LENGTH).
   * 
   * @param allowAlpha if true, the docnum can contain letters, otherwise just uses digits.
   * @param allowBlank Specifies whether blank TypeDocNum values should be allowed.
   * @param allowWild if true, wildcards are allowed.
   */
  public TypeDocNum(boolean allowAlpha, boolean allowBlank, boolean allowWild)
  {
    super(getGroups(allowAlpha, allowWild), allowBlank, MAX_LENGTH, true, 1, true, false);
  }

  /**
   * Creates a new <code>TypeDocNum</code> without wildcards.
   * <br><br>Document numbers are padded to the right size and are declared as 12 characters long (MAX_LENGTH).
   * 
   * @param allowAlpha if true, the docnum can contain letters, otherwise just uses digits.
   * @param allowBlank Specifies whether blank TypeDocNum values should be allowed.
   */
  public TypeDocNum(boolean allowAlpha, boolean allowBlank)
  {
    this(allowAlpha, allowBlank, false);
  }

  @Override
  /**
   * <i>Internal method: use by TypeDocNum only to optimize string routines when encoded as strings</i>.
   */
  public String constructValue(final String strValue)
  {
    // Values are padded on construction and trimmed again by convertToText, so the two forms
    // differ only by leading spaces.
    return applyPadding(strValue);
  }
  
  @Override
  /**
   * <i>Internal method: use by TypeDocNum only to optimize string routines when encoded as strings.</i>
   */  
  public String convertToText(final Object value)
  { 
    if(value == null)
      return "";
    // The value must be a String; any other class fails the cast.
    return ((String)value).trim();
  }

  /**
   * Returns the explicit compare routine that compairs two string values of this type.
   * <br><br>Returns <code>0</code> if <i>equal</i>, <code>1</code> if <i>valueA</i> is > <i>valueB</i>, 
   * <code>-1</code> if <i>valueA</i> is < <i>valueB</i>.
   * <br><br><b>Please note:</b> ensure this comparator conforms to the standard <code>Comparator</code> interface.
   */
  public int compare(final Locale locale, String valueA, String valueB)
  {
    // Custom attribute compare, docnums are compared by length then strings
    if(valueA == null)
      valueA = "";
    else
      valueA = valueA.trim();
    
    if(valueB == null)
      valueB = "";
    else
      valueB = valueB.trim();
    
    int lenA = valueA.length();
    int lenB = valueB.length();
    
    // For digit-only numbers without leading zeros this gives numeric order, e.g. "99" before
    // "100".
    if(lenA < lenB)
      return -1;
    if(lenA > lenB)
      return 1;
    // Equal lengths fall back to case-sensitive String order.
    return valueA.compareTo(valueB);
  }
  
  // Trims the value before formatting
  public String formatString(Locale locale, String str)
    throws ReasonException
  {
    if(str != null) str = str.trim();
    return super.formatString(locale, str);    
  }
  
  // Trims the value before parsing
  public String parseString(Locale locale, String str, boolean bStrict, String context)
    throws ReasonException
  {
    if(str != null) str = str.trim();
    return super.parseString(locale, str, bStrict, context);
  }
  
  public boolean same(IType<?> obj)
  {
    if(!(obj instanceof TypeDocNum))
      return false;
    
    return super.same(obj);
  }
  
  /**
   * <b>Implementation method: </b>
   * Validates and formats a single character based on the nature of the
   * <code>TypeString</code> and any related logic overrides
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
    if(Character.isDigit(ch))
      return ch;
    if(Character.isLetter(ch))
    {
      // Letters need the 1 bit of the text groups, which is set only by the alpha mask.
      if((getTextGroups() & 1) == 0)
        throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[]{String.valueOf(ch)});
      
      // Case determined by allow case and value passed
      if(Character.isLowerCase(ch) && isUpperRequired())
        return Character.toUpperCase(ch);
      return ch;
    }
    // Wildcards pass when the type allows them; anything else, spaces included, is rejected.
    if(isWildcardCharacter(ch) && getAllowWildcards())
      return ch;
    throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[]{String.valueOf(ch)});
  }
  
  //************************************************************************************
  // Interface Database Driver Support
  //************************************************************************************  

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
   * The stored padding is trimmed.
   *
   * @param dbModel Database representation of the argument. 
   * 
   * @return Semantic object representation of the supplied <code>dbModel</code> value.
   */
  public String dbModelToDomain(final Object dbModel)
  {
    // Database values lose their padding, and null becomes an empty string.
    return convertToText(dbModel);
  }
  
  /**
   * Returns the database representation of the <i>type</i> from the semantic object value, padded to
   * <code>MAX_LENGTH</code>.
   *
   * @param domain Domain object semantic representation of this type's value. 
   * 
   * @return Database represtentation of the supplied domain object value.
   */
  public Object domainToDbModel(final Object domain)
  {
    // Domain values are padded to MAX_LENGTH before storage; null stays null.
    return constructValue((String)domain);
  }

  /**
   * Returns <code>true</code> if the domain value has to be converted before being bound as a database parameter.
   */
  public boolean isDomainToDbParameterMappingRequired()
  {
    return true;
  }
  
  // Pads the domain value for binding as a database parameter
  public Object domainToDbParameter(final Object domain)
  {
    return constructValue((String)domain);
  }
}
