package com.telsara.core.types;

import com.telsara.core.ReasonException;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * <br>TypeInteger- Handles validation, parsing and formatting of Integer
 */

public class TypeInteger extends TypeNumber {
  /**
   * Bounds of the Java int range. parse checks against them before calling intValue, because
   * intValue keeps only the low 32 bits of a larger value.
   */
  private static final BigDecimal MIN_INT = new BigDecimal(Integer.MIN_VALUE);
  private static final BigDecimal MAX_INT = new BigDecimal(Integer.MAX_VALUE);
  /**
   * When false, m_NullValue is ignored, so no int value is read back as null.
   */
  private final boolean m_hasNullValue;
  private final int m_NullValue;
  // ---------------------------------------------------------------------------

  /**
   * <br>constructor that specifies whether the type will allow null
   *
   * @param allowBlank whether the type will allow null
   */
  public TypeInteger(boolean allowBlank, int minValue, int maxValue, boolean signed, boolean groupingSep) {
    // The constructors take int bounds only, so the min and max handed on here always fit an int.
    // The getters below can therefore use intValue without losing anything.
    super(0, allowBlank, new BigDecimal(minValue), new BigDecimal(maxValue), signed, groupingSep);
    m_hasNullValue = false;
    // Not read while m_hasNullValue is false, so 0 is not treated as a null marker.
    m_NullValue = 0;
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>constructor that specifies whether the type will allow null
   *
   * @param allowBlank whether the type will allow null
   * @param NullValue specifies a value which will be interpreted as null
   */
  public TypeInteger(boolean allowBlank, int minValue, int maxValue, boolean signed, boolean groupingSep, int NullValue) {
    super(0, allowBlank, new BigDecimal(minValue), new BigDecimal(maxValue), signed, groupingSep);
    // Turns on the sentinel: a string equal to NullValue is read back as null by constructValue.
    m_hasNullValue = true;
    m_NullValue = NullValue;
  }
  // ---------------------------------------------------------------------------
  /**
   * <br> Get the maximum permissible int value
   *
   * @return the maximum permissible int value, -1 if maximum value not constrained
   */
  public int getMaximumInteger() {
    BigDecimal max = getMaximumValue();
    // -1 stands for "no maximum", so a real maximum of -1 returns the same value.
    return (max != null) ? max.intValue() : -1;
  }
  // ---------------------------------------------------------------------------

  /**
   * <br> Get the miniumum permissible int value
   *
   * @return the miniumum permissible int value, -1 if minimum value not constrained
   */
  public int getMinimumInteger() {
    BigDecimal min = getMinimumValue();
    // -1 stands for "no minimum", so a real minimum of -1 returns the same value.
    return (min != null) ? min.intValue() : -1;
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>Take two objects of this type and perform a locale sensitive collation compare
   *
   * @param locale the locale to be used for the collation
   * @param valueA The first object to collate
   * @param valueB The seconds object to collate
   * @return The result of the comparison, as per the general contract of the {@link Comparable} interface
   */
  public int compare(Locale locale, Object valueA, Object valueB) throws ReasonException {
    // Null sorts before any value. Two nulls are equal.
    if (valueA == null && valueB != null) {
      return -1;
    }
    if (valueB == null && valueA != null) {
      return 1;
    }
    if (valueA == null && valueB == null) {
      return 0;
    }
    try {
      // Both values must be Integer objects. A Long or any other Number throws ClassCastException,
      // which is reported as a bad compare argument.
      return compare(((Integer) valueA).intValue(), ((Integer) valueB).intValue());
    }
    catch (ClassCastException e) {
      throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
    }
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>convert a string to an integer
   *
   * @param strValue a string to be converted to a object
   * @return the object that is represented in the specified string
   */
  public Number constructValue(String strValue) {
    // Null and "" give null here, before new Integer, which would throw NumberFormatException on
    // "".
    if (strValue == null || strValue.length() == 0) {
      return null;
    }
    Integer value = new Integer(strValue);
    // With a sentinel of -1, for example, the text "-1" yields null rather than the Integer -1.
    if (m_hasNullValue && value.intValue() == m_NullValue) {
      return null;
    }
    return value;
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>return the Maximum length of a char that can be formatted by this type
   *
   * @return the maximum number of characters that can be formatted by this type
   */
  public int getMaxLength() {
    // "-2147483648" is 11 characters. With grouping, "-2,147,483,648" adds three separators,
    // giving 14.
    return (getGrouping() ? 14 : 11);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>formatNumber an int,the input value may be null.
   *
   * @param locale the locale in which the data is to be formatted
   * @param obj numeric value to be formatted
   * @return the string representation
   */
  public String format(Locale locale, Object obj) throws ReasonException {
    try {
      // Any Number is accepted and cut down with intValue. A Double 2.9 formats as 2, and a Long
      // 4294967297 formats as 1.
      BigDecimal value = (obj == null) ? null : new BigDecimal(((Number) obj).intValue());
      return formatNumber(locale, value);
    }
    catch (ClassCastException e) {
      throw new ReasonException(":%CORE_FORMATARG_BAD", null);
    }
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>parse a int from a String using the default format.
   *
   * @param locale the locale in which the data is to be parsed
   * @param str the string representation to be parsed
   * @param bStrict set true if parsing strictly
   * @param field the name of the field against which the object should be validated
   * @return integer value, null if nothing was parsed
   * @throws ReasonException if the format is a bad format
   */
  public Number parse(Locale locale, String str, boolean bStrict, String field) throws ReasonException {
    BigDecimal value = parseNumber(locale, str, bStrict, field);
    if (value == null) {
      return null;
    }
    // parseNumber returns an unbounded BigDecimal. Checking the int limits first stops intValue
    // below from wrapping, so 2147483648 is rejected instead of becoming -2147483648.
    rangeCheck(value, MIN_INT, MAX_INT, field);
    return new Integer(value.intValue());
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>parse a int from a String using the default format.
   *
   * @param locale the locale in which the data is to be parsed
   * @param str the string representation to be parsed
   * @param bStrict set true if parsing strictly
   * @return integer value, null if nothing was parsed
   * @throws ReasonException if the format is a bad format
   */
  public Number parse(Locale locale, String str, boolean bStrict) throws ReasonException {
    return parse(locale, str, bStrict, null);
  }
  // ---------------------------------------------------------------------------
  public void validate(Object obj, String field) throws ReasonException {
    try {
      // The same intValue conversion as format, so a non-int Number is validated after truncation.
      BigDecimal value = (obj == null) ? null : new BigDecimal(((Number) obj).intValue());
      validateNumber(value, field);
      return;
    }
    catch (ClassCastException e) {
      throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
    }
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>Validate that a object conforms to the specification when there is no owning field for the type
   *
   * @param obj the object to validate
   * @exception {@link ReasonException} if the string does not conform
   * @see #validate( Object, String )
   */
  public void validate(Object obj) throws ReasonException {
    validate(obj, null);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>Take two ints and compare them numerically.
   *
   * @param valueA The first value to compare
   * @param valueB The second value to compare
   * @return -1 if valueA is lower, 0 if they are equal, 1 if valueB is lower
   */
  public int compare(int valueA, int valueB) {
    // Compared directly rather than by subtracting, since valueA - valueB can overflow, for
    // example MIN_VALUE - 1.
    if (valueA < valueB) {
      return -1;
    }
    else {
      if (valueA > valueB) {
        return 1;
      }
      else {
        return 0;
      }
    }
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>format an int
   *
   * @param locale the locale in which the data is to be formatted
   * @param value the integer to be formatted
   * @return the string representation
   * @exception ReasonException propagated
   */
  public String formatInteger(Locale locale, int value) throws ReasonException {
    return formatNumber(locale, new BigDecimal(value));
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>parse an int from a String
   *
   * @param locale the locale in which the data is to be parsed
   * @param str integer value
   * @param bStrict set true if parsing strictly
   * @return the parsed int
   * @exception ReasonException if a bad format is encountered or a null string parsed into a non-null type
   */
  public int parseInteger(Locale locale, String str, boolean bStrict) throws ReasonException {
    BigDecimal value = parseNumber(locale, str, bStrict);
    if (value == null) {
      throw new ReasonException(":%CORE_VALIDATION_FAILED", null, (String) null);
    }
    rangeCheck(value, MIN_INT, MAX_INT, (String) null);
    return value.intValue();
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>validate an int against this type
   *
   * @param value integer to be validated
   * @param field field name for validation reason exception
   * @exception ReasonException if the value does not conform
   */
  public void validateInteger(int value, String field) throws ReasonException {
    validateNumber(new BigDecimal(value), field);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>validate an int against this type when there is no owning field
   *
   * @param value integer to be validated
   * @exception ReasonException if the value does not conform
   */
  public void validateInteger(int value) throws ReasonException {
    validateNumber(new BigDecimal(value), null);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>Test whether this type is the same as another
   *
   * @param otherType the type to test against
   */
  @Override
  public boolean same(IType<?> otherType) {
    // Only TypeInteger or a subclass can match. A plain TypeNumber with the same settings does
    // not.
    if (!(otherType instanceof TypeInteger)){
      return false;
    }
    return super.same(otherType);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>Return the schema type required to represent this type.
   *
   * @return 'int'
   */
  public String getSchemaType() {
    return "int";
  }

  /**
   * <br>Return the namespace qualifying <b>getSchemaType()</b>
   *
   * @return 'http://www.w3.org/2001/XMLSchema'
   */
  @Override
  public String getSchemaNameSpace() {
    return "http://www.w3.org/2001/XMLSchema";
  }

  /**
   * <br>return an integer defining the appropriate database type used to
   * represent a coda type
   *
   * @return generic type
   */
  public int getDBModelType() {
    return 4;
  }

  /**
   * <br>return the representing java type
   *
   * @return class object for integer
   */
  public Class<?> getJavaType() {
    // This is the primitive int class, even though constructValue and parse return Integer
    // objects.
    return Integer.TYPE;
  }

} // end TypeInteger
// ---------------------------------------------------------------------------
