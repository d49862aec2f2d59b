package com.telsara.core.types;

import com.telsara.core.NameValue;
import com.telsara.core.NameValues;
import com.telsara.core.ReasonException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <br>TypeNameValues - A collection of names with an associated value. There are a number of ways to store
 * an arbitrary set of names with an associated value. This is a compromise involving an easy to use interface
 * combined with simple parsing
 *
 * <br> For this a very simple mechanism is used, name/values are terminated by ;. Any ; inside a
 * name/value is replaced by an escape sequence in the stored and formatted text.
 *
 *
 */

public class TypeNameValues<V> extends TypeCodaType<NameValues<V>> {

  private TypeNameValue<V> m_nameValueType;

  /**
   * <br>Construct the type specifying the type of the individual NameValue
   *
   * @param valueType type of NameValue
   */
  public TypeNameValues(TypeNameValue<V> valueType) {
    m_nameValueType = valueType;
  }

  /**
   * <br>Return the name value type
   *
   * @return nameValueType
   */
  public TypeNameValue<V> getNameValueType() {
    return m_nameValueType;
  }

  /**
   * <br>convert a string representation to a NameValues.
   *
   * @param strValue string representing this namevalues type
   * @return the NameValues representation of the string
   */
  public NameValues<V> constructValue(String strValue) {
    if (strValue == null) {
      return null;
    }

    // Empty tokens are skipped, so "a=1;;b=2" gives two pairs. An empty string gives no tokens and
    // returns null, not an empty collection.
    StringTokenizer st = new StringTokenizer(strValue, ";");
    if (st.countTokens() > 0) {
      List<Object> l = new ArrayList<Object>();
      while (st.hasMoreTokens()) {
        // Unescaping after the split keeps an escaped ';' inside its pair.
        String token = unescape(st.nextToken());
        // An element can be null when a token is made only of '=' characters.
        l.add(m_nameValueType.constructValue(token));
      }
      return new NameValues<V>(l.toArray(new NameValue[l.size()]));
    }
    return null;
  }

  /**
   * <br>Convert from a list of NameValue objects to an escaped string
   *
   * @return the string representation of the array of namevalue objects
   */
  public String convertToText(Object value) {
    if (value instanceof NameValues) {
      NameValues<V> nvs = (NameValues<V>) value;
      if (nvs.size() > 0) {
        StringBuilder buff = new StringBuilder();
        for (NameValue<V> nv : nvs) {
          // Each pair already has its '=' escaped by the pair type. ';' is escaped on top of that
          // here.
          String pair = m_nameValueType.convertToText(nv);
          buff.append(escape(pair));
          buff.append(';');
        }
        // Drops the last ';', which always exists because size is above 0. "a=1;b=2;" becomes
        // "a=1;b=2".
        buff.setLength(buff.length() - 1);
        return buff.toString();
      }
    }
    // An empty collection writes null. constructValue turns null back into null, so empty
    // round-trips as null.
    return null;
  }

  /**
   * <br>return the Maximum length of a char that can be formatted by this type
   *
   * @return -2, unlimited length
   */
  public int getMaxLength() {
    return -2;
  }

  /**
   * <br>Get the alignment for the type, which defines if it is left justified right justified or centered.
   * Each type decides what it defaults to
   *
   * @return the alignment - may be LEFT, RIGHT or CENTER
   */
  public int getAlignment() {
    return 0;
  }

  /**
   * <br>Return whether the type should always be uppercase
   *
   * @return true if upper case
   */
  public boolean isUpperRequired() {
    return false;
  }

  /**
   * <br>determines whether the type should ever allow blank
   *
   * @return true if it allows a blank to be informed
   */
  public boolean getAllowBlank() {
    return false;
  }

  /**
   * <br>format a collection of name value objects into a single string object
   *
   * @param locale use when rendering the value as text
   * @param obj NameValues object to be converted to text
   * @return the string representation of the name value object
   * @exception ReasonException if the object is not of type namevalues or is empty
   */
  public String format(Locale locale, Object obj) throws ReasonException {
    if (obj instanceof NameValues) {
      NameValues<V> nvs = (NameValues<V>) obj;
      NameValue<V>[] p = nvs.getNameValues();
      // An empty collection throws here, while convertToText returns null for it.
      if (p.length > 0) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < p.length; i++) {
          if (i > 0) {
            buff.append(';');
          }
          // Each pair has its ';' escaped so that parse keeps it inside the pair.
          buff.append(escape(m_nameValueType.format(locale, p[i])));
        }
        return buff.toString();
      }
    }
    throw new ReasonException(":%CORE_FORMATARG_BAD", null);
  }

  /**
   * <br>parse expects a String to be a NameValues object
   *
   * @param locale used for parsing input the object
   * @param str String representation in the given format
   * @param bStrict set true if parsing strictly
   * @return the NameValues object
   * @exception ReasonException if parse failed
   */
  public NameValues<V> parse(Locale locale, String str, boolean bStrict) throws ReasonException {
    return parse(locale, str, bStrict, null);
  }

  /**
   * <br>parse expects a String to be a NameValues object
   *
   * @param locale used for parsing input the object
   * @param str String representation in the given format
   * @param bStrict set true if parsing strictly
   * @param Field for validation failure (may be null)
   * @return the NameValues object
   * @exception ReasonException if parse failed
   */
  public NameValues<V> parse(Locale locale, String str, boolean bStrict, String field) throws ReasonException {
    // Every ';' separates pairs here, matching the escaped output of format. Empty tokens are
    // skipped.
    StringTokenizer st = new StringTokenizer(str, ";");
    if (st.countTokens() > 0) {
      List<Object> l = new ArrayList<Object>();
      while (st.hasMoreTokens()) {
        String token = unescape(st.nextToken());
        l.add(m_nameValueType.parse(locale, token, bStrict, field));
      }
      return new NameValues<V>(l.toArray(new NameValue[l.size()]));
    }
    // An empty string, or one made only of ';', yields null.
    return null;
  }

  /**
   * <br>Validate that a object conforms to the specification when there is no owning field for the type
   *
   * @param obj The object to validate
   * @exception ReasonException If the object does not conform
   */
  public void validate(Object obj) throws ReasonException {
    validate(obj, null);
  }

  /**
   * <br>Validate that a object conforms to the specification of the type. This checks that it is a
   * NameValues and that each of its name/values is valid
   *
   * @param obj The object to validate
   * @param field - the field that owns the object if any
   * @exception ReasonException If the object does not conform
   */
  public void validate(Object obj, String field) throws ReasonException {
    if (!(obj instanceof NameValues)) {
      throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
    }
    NameValues<V> nvs = (NameValues<V>) obj;
    NameValue<V>[] p = nvs.getNameValues();
    // Each pair is validated with the owning field. An empty collection passes.
    for (int i = 0; i < p.length; i++) {
      m_nameValueType.validate(p[i], field);
    }
  }

  /**
   * <br>Return the schema type required to represent this type.
   *
   * @return 'string'
   */
  public String getSchemaType() {
    return "string";
  }

  /**
   * <br>Return the namespace qualifying <b>getSchemaType()</b>
   *
   * @return 'http://www.w3.org/2001/XMLSchema'
   */
  public String getSchemaNameSpace() {
    return "http://www.w3.org/2001/XMLSchema";
  }

  /**
   * <br>return an integer defining the appropriate database type used to
   * represent a coda type
   * @return generic type
   */
  public int getDBModelType() {
    return 1;
  }

  /**
   * <br>Return the representing java type
   *
   * @return class NameValues
   */
  public Class<?> getJavaType() {
    return NameValues.class;
  }

  /**
   * <br>clone this text representation
   *
   * @return duplicate type
   */
  public IType<NameValues<V>> clone() {
    try {
      return super.clone();
    }
    catch (Exception e) {
      throw new InternalError("Failed to clone " + toString());
    }
  }

  /**
   * <br>no format char for a namevalue
   *
   * @param chValue +ve char value
   * @param locale for formatting
   * @return 0
   * @exception ReasonException
   */
  public char validateAndFormatChar(char chValue, Locale locale) throws ReasonException {
    // Returns the zero char. TypeNameValue passes the character through unchanged.
    return 0;
  }

  /**
   * <br>Values of this type are not ordered.
   *
   * @param valueA the first object to compare
   * @param valueB the second object to compare
   * @return always 0
   */
  public int compare(Object valueA, Object valueB) throws ReasonException {
    return 0;
  }

  /**
   * <br>Values of this type are not ordered.
   *
   * @param locale for comparison
   * @param valueA The first object to compare
   * @param valueB The seconds object to compare
   * @return always 0
   */
  public int compare(Locale locale, Object valueA, Object valueB) throws ReasonException {
    return 0;
  }

  /**
   * <br>Test whether this type is the same as another
   *
   * @param otherType the type to test against
   */
  public boolean same(IType<?> otherType) {
    if (!(otherType instanceof TypeNameValues)) {
      return false;
    }
    TypeNameValues<V> other = (TypeNameValues<V>) otherType;
    // Delegates to the pair types, which in turn compare only their value types.
    return m_nameValueType.same(other.m_nameValueType);
  }

  /**
   * <br>Escaping replaces any ; with an escape sequence so it is not taken as the terminator
   */
  private static String escape(String rep) {
    if (rep == null) {
      return null;
    }
    // In the result each ';' becomes a backslash followed by u003b.
    return rep.replaceAll(";", "\\\\u003b");
  }

  /**
   * <br>undo the escaping
   *
   */
  private static String unescape(String rep) {
    if (rep == null) {
      return null;
    }
    return rep.replaceAll("\\\\u003b", ";");
  }
  // ---------------------------------------------------------------------------
  @Override
  public boolean isDomainToDbModelMappingRequired() {
    return true;
  }
  // ---------------------------------------------------------------------------
  @Override
  public NameValues<V> dbModelToDomain(Object dbModel) {
    return constructValue((String) dbModel);
  }
  // ---------------------------------------------------------------------------
  @Override
  public Object domainToDbModel(Object domain) {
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
  // ---------------------------------------------------------------------------
  /**
   * <br> Convert this form String to a Map
   *
   * @param stringRepresentation is the string representation
   * @return Map of items found, empty map if no items or the string representation is null
   */
  public Map<String, V> constructMap (String stringRepresentation) {
    NameValues<V> values = constructValue(stringRepresentation);
    // Never returns null. A null or empty string gives a new empty Hashtable.
    return (values != null ? values.toMap() : new Hashtable<String, V>());
  }
  // ---------------------------------------------------------------------------
  /**
   * <br> Convert this Map to it's String representation
   *
   * @param map is the map
   * @return String representation of the map
   */
  public String mapToText (Map<String, ? extends V> map) {
    // An empty map gives null, as convertToText does for an empty collection.
    return convertToText(new NameValues<V>(map));
  }
  // ---------------------------------------------------------------------------
  /**
   * <br> Convert the map to a NameValues object
   *
   * @param map is the map
   * @return NameValues holding the entries of the map
   */
  public NameValues<V> constructValue(Map<String, ? extends V> map) {
    return new NameValues<V>(map);
  }
  // ---------------------------------------------------------------------------
} // end TypeNameValues
