package com.telsara.core.types;

import com.telsara.core.ReasonException;
import com.telsara.core.Types;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * This class is a CODA type representation for <i>byte</i> data type used in
 * java.
 *
 */
public class TypeByte extends TypeNumber {
    // Definative values for min and max byte used in range checks
    private static final BigDecimal MIN_BYTE = new BigDecimal(-128);
    /**
     * parse checks against these fixed byte bounds, not the minimum and maximum passed to the
     * constructor.
     */
    private static final BigDecimal MAX_BYTE = new BigDecimal(127);

    /**
     * Creates a byte type with integer precision=0.
     *
     * @param allowBlank true if this type allowed blank values which indicate a
     * null value.
     * @param minimumValue minimum value of the byte range
     * @param maximumValue maximum value of the byte range
     * @param unsigned passed on as the sign flag of the number type.
     */
    public TypeByte(boolean allowBlank, int minimumValue, int maximumValue,
            boolean unsigned) {
        super(0, allowBlank, new BigDecimal(minimumValue), new BigDecimal(
                maximumValue), unsigned, false);
    }

    /**
     * return maximum byte allowed by type, or -1 if there is no maximum.
     */
    public byte getMaximumByte() {
        BigDecimal mx = getMaximumValue();
        // byteValue narrows the BigDecimal, so a maximum outside -128..127 wraps (200 becomes
        // -56). A maximum of exactly -1 returns the same value as no maximum.
        return mx != null ? mx.byteValue() : (byte) -1;
    }

    /**
     * return minimum byte allowed by type, or -1 if there is no minimum.
     */
    public byte getMinimumByte() {
        BigDecimal mx = getMinimumValue();
        // Narrows as in getMaximumByte; a minimum of exactly -1 returns the same value as no
        // minimum.
        return mx != null ? mx.byteValue() : (byte) -1;
    }

    /**
     * Provide method to compare two objects.
     *
     * @param locale gives format of table to use
     * @param a first object to compare
     * @param b second object to compare
     * @return 1 if a > b, 0 if a = b and -1 if a < b
     */
    public int compare(Locale locale, Object a, Object b) throws ReasonException {
        try {
            // Both arguments must be Byte instances. Any other type, including other Number types,
            // becomes a ReasonException. A null argument throws NullPointerException instead.
            return compare(((Byte) a).byteValue(), ((Byte) b).byteValue());
        } catch (ClassCastException e) {
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }

    /**
     * Method to generate a new Byte from a String.
     *
     * @param n string representation of byte
     * @return new Byte object containing the parsed String
     */
    public Number constructValue(String n) {
        // A null or empty string gives null rather than an exception.
        if (n == null || n.length() == 0) {
            return null;
        }
        // Plain decimal parse with no locale or trimming. Text outside -128..127, such as "128",
        // throws NumberFormatException.
        return new Byte(n);
    }

    public int getMaxLength() {
        // Four characters fit the widest byte text, "-128".
        return 4;
    }

    /**
     * Create a String representation of a byte.
     *
     * @param locale gives format of table to use
     * @param o the byte to format
     * @return a format dependent String representation of the byte
     */
    public String format(Locale locale, Object o) throws ReasonException {
        try {
            // Any Number is accepted and narrowed to a byte, so an Integer of 300 formats as 44. A
            // null is passed on to formatNumber.
            BigDecimal bd = (o == null) ? null : new BigDecimal(
                    ((Number) o).byteValue());
            return formatNumber(locale, bd);
        } catch (ClassCastException e) {
            throw new ReasonException(":%CORE_FORMATARG_BAD", null);
        }
    }

    /**
     * This method parses the data input and returns a byte representing the
     * data.
     *
     * @param locale gives format of table to use
     * @param data The data string to be parsed
     * @param strict Strict checking on the format
     * @param fieldName if the range check fails then use this field name where
     * 'null' indicates use the name of the type
     * @return Returns a Number instance representing the input data
     * @throws com.telsara.core.ReasonException Data was invalid or NULL when type not allowBlank
     */
    public Number parse(Locale locale, String data, boolean strict,
            String fieldName) throws ReasonException {
        BigDecimal n = parseNumber(locale, data, strict, fieldName);
        // A null result from parseNumber is returned as null without a range check.
        if (n == null) {
            return null;
        }
        // The check runs on the BigDecimal before narrowing, so "200" is rejected instead of
        // wrapping to -56.
        rangeCheck(n, MIN_BYTE, MAX_BYTE, fieldName);
        return new Byte(n.byteValue());
    }


    /**
     * This method parses the data input and returns a byte representing the data.
     *
     * @param locale gives format of table to use
     * @param data The data string to be parsed
     * @param strict Strict checking on the format
     * @return Returns the real values represented by the input data
     * @throws com.telsara.core.ReasonException Data was invalid or NULL when type not allowBlank
     */
    public Number parse(Locale locale, String data, boolean strict)
            throws ReasonException {
    	return parse(locale, data, strict, null);
    }

    public void validate(Object o, String fieldName) throws ReasonException {
        try {
            // Narrows the same way as format. Only a non-Number value reaches the catch, and it
            // reports fieldName.
            BigDecimal bd = (o == null) ? null : new BigDecimal(
                    ((Number) o).byteValue());
            validateNumber(bd, fieldName);
        } catch (ClassCastException e) {
            throw new ReasonException(":%CORE_VALIDATION_FAILED", null,
                    fieldName);
        }
    }

    /**
     * Check that the value is a valid Byte.
     *
     * @param o the Byte object to check
     * @throws com.telsara.core.ReasonException if the object is not a valid Byte
     */
    public void validate(Object o) throws ReasonException {
    	validate(o, null);
    }

    /**
     * Compare one byte value with another.
     * returns <code>1</code> if <code>a > b</code>,
     * 0 if <code>a = b</code> and <code>-1</code> if <code>a < b</code>
     * @param a first byte value
     * @param b second byte value
     * @return a comparison value
     */
    public int compare(byte a, byte b) {
        // Always returns exactly -1, 0 or 1, never the difference of the two values.
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }
        return 0;
    }

    /**
     * Create a String representation of a <i>byte</i> value.
     *
     * @param locale gives format of table to use
     * @param value The Byte value to format.
     * @return a String representation of the byte.
     */
    public String formatByte(Locale locale, byte value) throws ReasonException {
        BigDecimal bd = new BigDecimal(value);
        return formatNumber(locale, bd);
    }

    /**
     * This method parses the data input and returns a byte representing the
     * data.
     *
     * @param locale gives format of table to use
     * @param data The data string to be parsed.
     * @param strict Strictness checking is enabled if the strict value is true.
     * @return Returns a byte value representing the parsed data.
     */
    public byte parseByte(Locale locale, String data, boolean strict)
            throws ReasonException {
        Number n = parse(locale, data, strict, null);
        if (n == null) {
            throw new ReasonException(":%CORE_VALIDATION_FAILED", null);
        }
        return n.byteValue();
    }

    /**
     * Validates a <i>byte</i> value against any constraints such as minimum or
     * maximum value.
     *
     * @param value the byte value to validate.
     * @param fieldName if the range check fails then use this field name where
     * 'null' indicates use the name of the type
     * @throws com.telsara.core.ReasonException
     */
    public void validateByte(byte value, String fieldName) throws ReasonException {
        validateNumber(new BigDecimal(value), fieldName);
    }

    /**
     * Validates a <i>byte</i> value against any constraints such as minimum or
     * maximum value.
     *
     * @param value the byte value to validate.
     * @throws com.telsara.core.ReasonException
     */
    public void validateByte(byte value) throws ReasonException {
    	validateNumber(new BigDecimal(value), null);
    }

    /**
     * calls super
     */
    @Override
    public boolean same(IType<?> obj) {
        // Only a TypeByte, or a subclass of it, can match. Another number type with identical
        // settings is never the same.
        if (!(obj instanceof TypeByte)) {
            return false;
        }
        return super.same(obj);
    }

    /**
     * Returns the string representation of the object
     *
     * @return String representation
     */
    @Override
    public String toString() {
        return Types.getName(this);
    }

    @Override
    public String getSchemaType() {
        return "short";
    }

    @Override
    public int getDBModelType() {
        return java.sql.Types.NUMERIC;
    }

    /**
     * The base class returns this Java type for both the database model type and the schema DTO
     * type, so it should stay in step with getSchemaType.
     */
    @Override
    public Class<?> getJavaType() {
        return short.class;
    }
}
