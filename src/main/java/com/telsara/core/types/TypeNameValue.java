package com.telsara.core.types;

import com.telsara.core.NameValue;
import com.telsara.core.ReasonException;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * <br>TypeNameValue- Handles a single name/value pair. The text form is name=value, where any '='
 * inside the name or the value is replaced by an escape sequence.
 */

public class TypeNameValue<V> extends TypeCodaType<NameValue<V>> {
  private static final int TEXT_GROUPS = 915;
  private static final int LENGTH_PSEUDO_UNLIMITED = 255;

  /**
   * One name type is shared by every instance. Only the value type differs, which is why same
   * compares just m_valueType.
   */
  private static final TypeString s_name = new TypeString(TEXT_GROUPS, false, LENGTH_PSEUDO_UNLIMITED);

  private IType<V> m_valueType;

  /**
   * <br>Construct a name value type with an associated value type
   *
   * @param valueType determines the type of the value
   */
  public TypeNameValue(IType<V> valueType) {
    m_valueType = valueType;
  }

  /**
   * <br> convert a string representation to a NameValue.
   * @param strValue the string value to convert
   * @return the NameValue representation
   */
  @Override
  public NameValue<V> constructValue(String strValue) {
    // StringTokenizer merges runs of '=' and drops empty tokens. "=x" gives name "x" with no
    // value, and in "a=b=c" the "c" is dropped. This is why convertToText escapes '='.
    StringTokenizer st = new StringTokenizer(strValue, "=");
    // An empty string, or one made only of '=', yields null.
    if (st.countTokens() == 0) {
      return null;
    }

    // Unescaping after the split lets an escaped '=' stay inside the name or value.
    String name = unescape(st.nextToken());
    String value;
    if (st.hasMoreTokens()) {
      value = unescape(st.nextToken());
    }
    else {
      // With no '=' the value type is asked to build from null.
      value = null;
    }

    name = s_name.constructValue(name);
    V valueObj = m_valueType.constructValue(value);
    return new NameValue<V>(name, valueObj);
  }

  /**
   * <br>Convert a NameValue object to its escaped string form
   *
   * @param obj the NameValue object to be converted
   * @return the string representation
   */
  @Override
  public String convertToText(Object obj) {
    if (obj instanceof NameValue) {
      NameValue<V> nv = (NameValue<V>) obj;
      String name = s_name.convertToText(nv.getName());
      String value = m_valueType.convertToText(nv.getValue());
      // Each half is escaped on its own, so the single '=' written here is the only unescaped one.
      return escape(name) + "=" + (value == null ? "" : escape(value));
    }
    else {
      return null;
    }
  }

  /**
   * <br>return the Maximum length of a char that can be formatted by this type, called this so does not
   * conflict with the JAVA getMaxLength
   * @return the maximum length of the string
   */
  @Override
  public int getMaxLength() {
    return -2;
  }

  /**
   * <br>Get the alignment for the type, which defines if it is left justified right justified or centered.
   * Each type decides what it defaults to
   * @return the alignment - may be LEFT, RIGHT or CENTER
   */
  @Override
  public int getAlignment() {
    return 0;
  }

  /**
   * <br>Return whether the type should always be uppercase
   * @return true if upper case
   */
  @Override
  public boolean isUpperRequired() {
    return false;
  }

  /**
   * <br>determines whether the type should ever allow blank
   * @return true if it allows a blank to be informed
   */
  @Override
  public boolean getAllowBlank() {
    return false;
  }

  /**
   * <br>format a single name/value as name=value
   *
   * @param locale to render the object as text
   * @param obj the NameValue object to be converted
   * @return String representing object in the expected format
   * @exception ReasonException if the object is not a NameValue
   */
  @Override
  public String format(Locale locale, Object obj) throws ReasonException {
    if (obj instanceof NameValue) {
      NameValue<V> nv = (NameValue<V>) obj;
      String name = s_name.format(locale, nv.getName());
      String value = m_valueType.format(locale, nv.getValue());
      // Unlike convertToText, no escaping is done here. parse copes with '=' inside a value by
      // trying each '=' in turn.
      return name + "=" + value;
    }
    throw new ReasonException(":%CORE_FORMATARG_BAD", null);
  }

  /**
   * <br>parse expects a String to be a single name/value
   *
   * @param locale from which to parse the object
   * @param rep String representation in the given format
   * @param bStrict set true if parsing strictly
   * @return the NameValue object from the string representation
   * @exception ReasonException if parse operation failed
   */
  @Override
  public NameValue<V> parse(Locale locale, String rep, boolean bStrict) throws ReasonException {
    return parse(locale, rep, bStrict, null);
  }

  /**
   * <br>parse expects a String to be a single name/value
   *
   * @param locale from which to parse the object
   * @param rep String representation in the given format
   * @param bStrict set true if parsing strictly
   * @param field - owner field
   * @return the NameValue object from the string representation
   * @exception ReasonException if parse operation failed
   */
  @Override
  public NameValue<V> parse(Locale locale, String rep, boolean bStrict, String field) throws ReasonException {
    // try each '=' in turn as the separator until both sides parse
    for (int i = 0; i < rep.length(); i++) {
      // Splits are tried left to right, and the first one where both halves parse wins. For
      // "a=b=c", name "a" with value "b=c" is tried before name "a=b" with value "c".
      if (rep.charAt(i) == '=') {
        String lhs = rep.substring(0, i);
        String rhs = rep.substring(i + 1);
        try {
          String name = s_name.parse(locale, lhs, bStrict, field);
          V value = m_valueType.parse(locale, rhs, bStrict, field);
          return new NameValue<V>(name, value);
        }
        catch (ReasonException e) {
        }
      }
    }
    // Reached when there is no '=' or no split parses. The per-split errors are dropped and the
    // whole text is reported.
    throw new ReasonException(":%CORE_INV_NAME_VALUE:$", new Object[] {rep }, field);
  }

  /**
   * <br>Validate that a object conforms to the specification when there is no owning field for the type
   *
   * @param obj The object to validate
   * @exception ReasonException If the object does not conform
   * @see NameValue
   */
  @Override
  public void validate(Object obj) throws ReasonException {
    validate(obj, null);
  }

  /**
   * <br>Validate that a object conforms to the specification of the type. This checks that it is a
   * NameValue, that the name is valid and that the value is valid
   *
   * @param obj The object to validate
   * @param field - the field that owns the object if any
   * @exception ReasonException If the object does not conform
   * @see NameValue
   */
  @Override
  public void validate(Object obj, String field) throws ReasonException {
    if (!(obj instanceof NameValue)) {
      throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
    }
    NameValue<V> nameValue = (NameValue<V>) obj;
    // The name and value are validated without the owning field. Only the type check above reports
    // the field.
    s_name.validate(nameValue.getName());
    m_valueType.validate(nameValue.getValue());
  }

  /**
   * <br>Return the schema type required to represent this type.
   *
   * @return 'string'
   */
  @Override
  public String getSchemaType() {
    return "string";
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
   * @return generic type
   */
  @Override
  public int getDBModelType() {
    return 1;
  }

  /**
   * <br>Return the representing java type
   *
   * @return class NameValue
   */
  @Override
  public Class<?> getJavaType() {
    return NameValue.class;
  }

  /**
   * <br>clone this text representation
   *
   * @return duplicate type
   */
  @Override
  public IType<NameValue<V>> clone() {
    try {
      return super.clone();
    }
    catch (Exception e) {
      // A clone failure is rethrown unchecked, so callers need no catch.
      throw new InternalError("Failed to clone " + toString());
    }
  }
  /**
   * <br>no format char for a namevalue
   *
   * @param chValue +ve character value
   * @param locale for formatting
   * @return the character unchanged
   * @exception ReasonException
   */
  @Override
  public char validateAndFormatChar(char chValue, Locale locale) throws ReasonException {
    // The character is returned unchanged. TypeNameValues returns 0 instead.
    return chValue;
  }

  /**
   * <br>Take two objects of this type and perform a memory sensitive compare, this is faster but may lead to
   * unexpected results.
   * @param valueA The first object to compare
   * @param valueB The second object to compare
   * @return The result of the comparison, as per the general contract of the {@link Comparable} interface
   */
  @Override
  public int compare(Object valueA, Object valueB) throws ReasonException {
    // Identical references, including two nulls, are equal. Otherwise null sorts first.
    if (valueA == valueB)  {
      return 0;
    }
    if (valueA == null) {
      return -1;
    }
    if (valueB == null) {
      return 1;
    }
    // An ordinal compare of the escaped text forms, so an escaped '=' orders by the characters of
    // its escape sequence.
    return convertToText(valueA).compareTo(convertToText(valueB));
  }

  /**
   * <br>Take two objects of this type and compare their text forms
   *
   * @param locale that the comparison will be made with
   * @param valueA The first object to compare
   * @param valueB The second object to compare
   * @return The result of the comparison, as per the general contract of the {@link Comparable} interface
   */
  @Override
  public int compare(Locale locale, Object valueA, Object valueB) throws ReasonException {
    // The locale is not used. The order is the same ordinal text order as compare without a
    // locale.
    return compare(valueA, valueB);
  }

  /**
   * <br>Test whether this type is the same as another
   *
   * @param otherType the type to test against
   * @return true, if objects are of same name value type
   */
  @Override
  public boolean same(IType<?> otherType) {
    if (!(otherType instanceof TypeNameValue)) {
      return false;
    }
    TypeNameValue<V> other = (TypeNameValue<V>) otherType;
    // The name type is the same static for all instances, so only the value types decide.
    return m_valueType.same(other.m_valueType);
  }
  /**
   * <br>Escaping replaces any '=' with an escape sequence so it is not taken as the separator
   */
  private static String escape(String rep) {
    if (rep == null) {
      return null;
    }
    // In the result each '=' becomes a backslash followed by u003d. For example, a=b becomes a,
    // backslash, u003d, b.
    return rep.replaceAll("=", "\\\\u003d");
  }

  /**
   * <br>undo the escaping
   *
   */
  private static String unescape(String rep) {
    if (rep == null) {
      return null;
    }
    // Reverses escape by turning each backslash followed by u003d back into '='.
    return rep.replaceAll("\\\\u003d", "=");
  }
  // ---------------------------------------------------------------------------
  @Override
  public boolean isDomainToDbModelMappingRequired() {
    return true;
  }
  // ---------------------------------------------------------------------------
  @Override
  public NameValue dbModelToDomain(Object dbModel) {
    // Reads back the convertToText form written by domainToDbModel.
    return constructValue((String) dbModel);
  }
  // ---------------------------------------------------------------------------
  @Override
  public Object domainToDbModel(Object domain) {
    // The same escaped text is used for stored columns and for query parameters.
    return (Object) convertToText(domain);
  }
  // ---------------------------------------------------------------------------
  @Override
  public boolean isDomainToDbParameterMappingRequired() {
    return true;
  }
  // ---------------------------------------------------------------------------
  @Override
  public Object domainToDbParameter(Object domain) {
    return (Object) convertToText(domain);
  }
}
// end TypeNameValue
// ---------------------------------------------------------------------------
