package com.telsara.core.types;

import com.telsara.core.ReasonException;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * <br>TypeShort- Handles validation, parsing and formatting of Short
 */

public class TypeShort extends TypeNumber {
  /**
   * Bounds of the Java short range. parse checks against them before calling shortValue, because
   * shortValue keeps only the low 16 bits of a larger value.
   */
  private static final BigDecimal MIN_SHORT = new BigDecimal(Short.MIN_VALUE);
  private static final BigDecimal MAX_SHORT = new BigDecimal(Short.MAX_VALUE);
  // ---------------------------------------------------------------------------

  /**
   * <br>constructor that specifies whether the type will allow null
   *
   * @param allowBlank whether the type will allow null
   */
  public TypeShort(boolean allowBlank, int minValue, int maxValue, boolean signed, boolean groupingSep) {
    super(0, allowBlank, new BigDecimal(minValue), new BigDecimal(maxValue), signed, groupingSep);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>convert a string to a short
   *
   * @param strValue a string to be converted to a object
   * @return the object that is represented in the specified string
   */
  @Override
  public Number constructValue(String strValue) {
    if (strValue == null || strValue.length() == 0) {
      return null;
    }
    return new Short(strValue);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>return the Maximum length of a char that can be formatted by this type
   *
   * @return the maximum number of characters that can be formatted by this type
   */
  @Override
  public int getMaxLength() {
    // "-32768" is 6 characters, "-32,768" is 7.
    return (getGrouping() ? 7 : 6);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>format a short, the input value may be null.
   *
   * @param locale the locale in which the data is to be formatted
   * @param obj numeric value to be formatted
   * @return the string representation
   */
  @Override
  public String format(Locale locale, Object obj) throws ReasonException {
    try {
      // Any Number is accepted and cut down with shortValue.
      BigDecimal value = (obj == null) ? null : new BigDecimal(((Number) obj).shortValue());
      return formatNumber(locale, value);
    }
    catch (ClassCastException e) {
      throw new ReasonException(":%CORE_FORMATARG_BAD", null);
    }
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>parse a short from a String using the default format.
   *
   * @param locale the locale in which the data is to be parsed
   * @param str the string representation to be parsed
   * @param bStrict set true if parsing strictly
   * @param field the name of the field against which the object should be validated
   * @return Short value, null if nothing was parsed
   * @throws ReasonException if the format is a bad format
   */
  @Override
  public Number parse(Locale locale, String str, boolean bStrict, String field) throws ReasonException {
    BigDecimal value = parseNumber(locale, str, bStrict, field);
    if (value == null) {
      return null;
    }
    rangeCheck(value, MIN_SHORT, MAX_SHORT, field);
    return Short.valueOf(value.shortValue());
  }
  // ---------------------------------------------------------------------------

  @Override
  public Number parse(Locale locale, String str, boolean bStrict) throws ReasonException {
    return parse(locale, str, bStrict, null);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>parse a short from a String
   *
   * @param locale the locale in which the data is to be parsed
   * @param str the string representation to be parsed
   * @param bStrict set true if parsing strictly
   * @param field the name of the field against which the object should be validated
   * @return the parsed short
   * @exception ReasonException if a bad format is encountered or the string is blank
   */
  public short parseShort(Locale locale, String str, boolean bStrict, String field) throws ReasonException {
    // Not through parse, which subclasses override.
    BigDecimal value = parseNumber(locale, str, bStrict, field);
    if (value == null) {
      throw new ReasonException(":%CORE_VAL_REQUIRED", null, field);
    }
    rangeCheck(value, MIN_SHORT, MAX_SHORT, field);
    return value.shortValue();
  }
  // ---------------------------------------------------------------------------

  public short parseShort(Locale locale, String str, boolean bStrict) throws ReasonException {
    return parseShort(locale, str, bStrict, null);
  }
  // ---------------------------------------------------------------------------

  @Override
  public void validate(Object obj, String field) throws ReasonException {
    try {
      BigDecimal value = (obj == null) ? null : new BigDecimal(((Number) obj).shortValue());
      validateNumber(value, field);
    }
    catch (ClassCastException e) {
      throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
    }
  }
  // ---------------------------------------------------------------------------

  @Override
  public void validate(Object obj) throws ReasonException {
    validate(obj, null);
  }
  // ---------------------------------------------------------------------------

  /**
   * <br>Take two Short values and compare them, nulls first.
   */
  @Override
  public int compare(Locale locale, Object valueA, Object valueB) throws ReasonException {
    return compare(valueA, valueB);
  }
  // ---------------------------------------------------------------------------

  @Override
  public boolean same(IType<?> otherType) {
    if (!(otherType instanceof TypeShort)) {
      return false;
    }
    return super.same(otherType);
  }
  // ---------------------------------------------------------------------------

  @Override
  public String getSchemaType() {
    return "short";
  }

  @Override
  public int getDBModelType() {
    return java.sql.Types.SMALLINT;
  }

  @Override
  public Class<?> getJavaType() {
    return Short.TYPE;
  }

} // end TypeShort
// ---------------------------------------------------------------------------
