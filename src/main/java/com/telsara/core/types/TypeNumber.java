package com.telsara.core.types;

import com.telsara.core.ConcurrentCache;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A number type.
 */
public class TypeNumber extends TypeCodaType<Number> implements Serializable {
    /**
     * Any negative decimal-place count disables rounding on format and the scale check on parse
     * and validate, because those steps only run when dp >= 0.
     */
    public static final int DP_ANY = -1;

    protected static final int DEFAULT_MAX_LENGTH = 25;

    private static final int GROUPING_COUNT = 3;

    /**
     * Shared by every instance. BigDecimal keys match by equals, which includes scale, so 1.0 and
     * 1.00 are different keys.
     */
    private static final Map<BigDecimal, String> s_mappings = Collections.synchronizedMap(new HashMap<BigDecimal, String>());

    /**
     * formatNumber returns the mapped text for an exact value, skipping sign, rounding and
     * grouping. Adding the same value again replaces the earlier text.
     */
    public static void addTextMapping(BigDecimal value, String text) {
        s_mappings.put(value, text);
    }

    /**
     * Per-instance cache keyed by the value object's own equals. A BigDecimal of 1.0 and one of
     * 1.00 get separate entries.
     */
    private final ConcurrentCache<Object, String> m_convertToText = new ConcurrentCache<Object, String>();

    /*
     * Attributes.
     */
    private int m_decimalPlaces;
    private final BigDecimal m_maxValue;
    private final BigDecimal m_minValue;
    private final boolean m_allowBlank;
    private final boolean m_signed;
    private final boolean m_grouping;
    private final boolean m_money;
    private final int m_maxLength;

    /**
     * Construct with dps.
     * 
     * @param dp Number of decimal places (-1 for any).
     * @param allowBlank Whether to allow blank.
     * @param minValue Minimum value.
     * @param maxValue Maximum value.
     * @param signed Whether signed.
     * @param grouping Whether grouping.
     * @param money Jus as a tag.
     * @param maxLength Max length.
     */
    public TypeNumber(int dp, boolean allowBlank, BigDecimal minValue, BigDecimal maxValue, boolean signed,
            boolean grouping, boolean money, int maxLength) {
        // Not final, because setDecimalPlaces may change it after construction; same() compares
        // it.
        m_decimalPlaces = dp;
        m_allowBlank = allowBlank;
        m_maxValue = maxValue;
        m_minValue = minValue;
        m_signed = signed;
        m_grouping = grouping;
        m_money = money;
        m_maxLength = maxLength;
    }

    public TypeNumber(int dp, boolean allowBlank, BigDecimal minValue, BigDecimal maxValue, boolean signed,
            boolean grouping, boolean money) {
        this(dp, allowBlank, minValue, maxValue, signed, grouping, money, DEFAULT_MAX_LENGTH);
    }

    public TypeNumber(int dp, boolean allowBlank, BigDecimal minValue, BigDecimal maxValue, boolean signed,
            boolean grouping) {
        this(dp, allowBlank, minValue, maxValue, signed, grouping, false, DEFAULT_MAX_LENGTH);
    }

    /**
     * Get the number of decmal chars in the base type.
     * 
     * @return Number of decimal chars in the base type.
     */
    public int getDecimalPlaces() {
        return m_decimalPlaces;
    }

    /**
     * Get the maximum value.
     * 
     * @return The maximum value.
     */
    public BigDecimal getMaximumValue(int dp) {
        // A null configured bound falls back to the server bound for the given dp, so the result
        // depends on dp only when no explicit bound was set.
        return m_maxValue == null ? TypeNumberHelper.getServerMaxValue(dp) : m_maxValue;
    }

    /**
     * what is the maximum value for this number type?
     * 
     * @return the maximum value stored in this object
     */
    public BigDecimal getMaximumValue() {
        return getMaximumValue(m_decimalPlaces);
    }

    /**
     * Get the minimum value.
     * 
     * @return The minimum value.
     */
    public BigDecimal getMinimumValue(int dp) {
        return m_minValue == null ? TypeNumberHelper.getServerMinValue(dp) : m_minValue;
    }

    /**
     * Get the minimum value.
     * 
     * @return The minimum value.
     */
    public BigDecimal getMinimumValue() {
        return getMinimumValue(m_decimalPlaces);
    }

    /**
     * Is this number type signed or unsigned?
     * 
     * @return signed or unsigned flag
     */
    public boolean getSigned() {
        return m_signed;
    }

    /**
     * Whether to use a grouping separator.
     * 
     * @return Grouping.
     */
    public boolean getGrouping() {
        return m_grouping;
    }

    /**
     * Is money?
     * 
     * @return Money?
     */
    public boolean isMoney() {
        return m_money;
    }

    /**
     * Change the decimal places.
     * 
     * @param dps The new decimal places.
     */
    public void setDecimalPlaces(int dps) {
        // Set it.
        m_decimalPlaces = dps;
    }

    /**
     * Check that a number is in a range.
     * 
     * @param value The number to be checked.
     * @param minValue The minimum value.
     * @param maxValue The maximum value.
     * @param field The optional field name.
     * @exception ReasonException if the number is outside of the limits.
     */
    protected static void rangeCheck(BigDecimal value, BigDecimal minValue, BigDecimal maxValue, String field)
            throws ReasonException {
        // Do we have a value to validate?.
        if (value == null) {
            // No, so validation is not needed.
            return;
        }
        // Check lower bound.
        if ((minValue != null) && (value.compareTo(minValue) < 0)) {
            // The number is out of range.
            throw new ReasonException(":%CORE_MIN_NUMBER:N", new Object[] { minValue }, field);
        }
        // Check upper bound.
        if ((maxValue != null) && (value.compareTo(maxValue) > 0)) {
            // The number is out of range.
            throw new ReasonException(":%CORE_MAX_NUMBER:N", new Object[] { maxValue }, field);
        }
    }

    /*
     * Serialisation.
     */

    /**
     * Called when this object is serialized.
     * 
     * @return A different instance which will serialize in it's place.
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        // Serialise a reference to this type instead of the type itself.
        return new Reference(this);
    }

    /**
     * Compare two number values, nulls first.
     */
    public int compare(Object valueA, Object valueB) throws ReasonException {
        // Identical?.
        if (valueA == valueB) {
            // Nulls sort before any value. Two nulls hit the identity check and compare equal.
            return 0;
        }
        // null before a actually value
        if (valueA == null) {
            return -1;
        }
        if (valueB == null) {
            return 1;
        }
        // valueA must be Comparable and valueB a Number. BigDecimal.compareTo ignores scale, so
        // 1.0 and 1.00 compare as 0. Mixing BigDecimal with another Number class fails the cast
        // inside compareTo and becomes CORE_COMPAREARG_BAD.
        try {
            // Try to compare a with b.
            final Comparable comparableA = (Comparable) valueA;
            final Number numberB = (Number) valueB;
            return comparableA.compareTo(numberB);
        } catch (ClassCastException exception) {
            // The arguments are invalid.
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }
    
    /**
     * Both values must be BigDecimal instances. Unlike compare(Object, Object), this overload
     * gives nulls no ordering.
     */
    public int compare(Locale locale, Object a, Object b) throws ReasonException {
    	try {
    		// Try to compare a with b.
    		final BigDecimal numberA = (BigDecimal)a;
    		final BigDecimal numberB = (BigDecimal)b;
    		return compare(locale, numberA, numberB);
    	} catch (ClassCastException exception) {
            // The arguments are invalid.
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }

    /*
     * IType implementation.
     */

    /**
     * Construct a value from text that is valid for this type.
     * 
     * @param value Value as text.
     * @return The object that that text represents.
     */
    @Override
    public Number constructValue(String value) {
        // Null or empty value?.
        if ((value == null) || (value.length() == 0)) {
            // Yes, so return null.
            return null;
        }
        // Construct and return a big decimal value from the text.
        return new BigDecimal(value);
    }

    /**
     * Convert an object to text.
     * 
     * @param value The object that must be converted to text.
     * @return The text version.
     */
    @Override
    public String convertToText(Object value) {
        // Null?.
        if (value == null) {
            // Yes, so return null.
            return null;
        }
        // toPlainString avoids exponent notation, so 1E+3 is cached and returned as "1000", not
        // "1E+3".
        String text = m_convertToText.get(value);
        if (text == null) {
            text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            m_convertToText.put(value, text);
        }
        // Return the value as text.
        return text;
    }

    /**
     * Get the maximum number of characters allowed by this type.
     * 
     * @return The maximum number of characters.
     */
    @Override
    public int getMaxLength() {
        // Return the max length.
        return m_maxLength;
    }

    /**
     * Get the character alignment value.
     * 
     * @return Alignment constant.
     */
    @Override
    public int getAlignment() {
        // Align right.
        return 1;
    }

    /**
     * Get whether upper case is required.
     * 
     * @return Whether upper case required.
     */
    @Override
    public boolean isUpperRequired() {
        // Upper case isn't required by this type.
        return false;
    }

    /**
     * Format an object value to a string.
     * 
     * @param value The object value.
     * @return The string representation of value.
     * @throws ReasonException
     */
    @Override
    public String format(Locale locale, Object value) throws ReasonException {
        // A null value passes the cast, and formatNumber turns it into an empty string. Any other
        // non-BigDecimal value becomes CORE_FORMATARG_BAD.
        try {
            // Cast the value to a big decimal and format it.
            return formatNumber(locale, (BigDecimal) value);
        } catch (ClassCastException e) {
            // Illegal argument error.
            throw new ReasonException(":%CORE_FORMATARG_BAD", null);
        }
    }

    /**
     * Parse a string to an object value. Allows the caller to include the field name in any resulting exception.
     * 
     * @param str The string to be parsed.
     * @param bStrict Whether to use strict or non-strict parsing. Strict is stricter.
     * @param field The field identifier used when constructing a ReasonException.
     * @return The object resulting from the parse.
     * @throws ReasonException
     */
    @Override
    public Number parse(Locale locale, String str, boolean bStrict, String field) throws ReasonException {
        // Parse the string into a big decimal.
        return parseNumber(locale, str, bStrict, field);
    }

    /**
     * Parse a string to an object value.
     * 
     * @param str The string to be parsed.
     * @param bStrict Whether to use strict or non-strict parsing. Strict is stricter.
     * @return The object resulting from the parse.
     * @throws ReasonException
     */
    @Override
    public Number parse(Locale locale, String str, boolean bStrict) throws ReasonException {
        // Parse the string into a big decimal.
        return parseNumber(locale, str, bStrict, null);
    }

    /**
     * Null passes the cast, so the allowBlank rule in validateNumber decides it. Any other
     * non-BigDecimal value fails here.
     */
    @Override
    public void validate(Object value, String field) throws ReasonException {
        try {
            // Cast the value to a big decimal and validate it.
            validateNumber((BigDecimal) value, field);
        } catch (ClassCastException e) {
            // Illegal argument error.
            throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
        }
    }

    @Override
    public void validate(Object value) throws ReasonException {
        // Validate the value.
        validate(value, null);
    }

    /*
     * TypeNumber implementation.
     */

    /**
     * Compare two big decimal values.
     */
    public int compare(Locale locale, BigDecimal a, BigDecimal b) {
    	 // Try to compare a with b.
        return a.compareTo(b);
    }

    /**
     * Format a number to a string.
     * 
     * @param value the object value
     * @return string representation of value
     * @throws ReasonException
     */
    public String formatNumber(Locale locale, BigDecimal value) throws ReasonException {
        // Null?.
        if (value == null) {
            // Yes, so we have nothing to format.
            return "";
        }
        // Get the text for it (if any).
        final String text = s_mappings.get(value);
        // The lookup uses the raw value before the sign is removed and rounding is applied, so a
        // mapping must match the incoming scale exactly.
        if (text != null) {
            // Return the text.
            return text;
        }
        // Construct a string buffer to hold the formatted value.
        StringBuilder buff = new StringBuilder();
        // Declared outside the loop because the grouping pass starts from it. After the loop it is
        // the position of the decimal point, or the buffer length if there is none.
        int index;

        // A negative number?.
        final boolean bNegative = (value.signum() < 0);
        // The sign is written first and the rest works on the magnitude. Rounding is therefore
        // symmetric, and the grouping scan stops at the sign.
        if (bNegative) {
            // Get the language specific character to represent the sign
            final char NUM_MINUS = ReasonMessage.translate(locale, ":%CORE_NUM_MINUS", null).charAt(0);
            // Yes, so add the minus character to the string buffer.
            buff.append(NUM_MINUS);
            // Take the absolute value of the number.
            value = value.negate();
        }

        // Get the dps.
        final int dps = getDecimalPlaces();
        // Round to dps.
        if (dps >= 0) {
            // HALF_UP on the magnitude rounds halves away from zero: -2.345 at 2 dp gives -2.35.
            // With DP_ANY the value keeps its own scale.
            value = value.setScale(dps, BigDecimal.ROUND_HALF_UP);
        }
        // Add the choped number to the buffer.
        buff.append(value.toPlainString());

        // Convert the decimal point of the value to the language specific one
        final int len = buff.length();
        // toPlainString yields at most one '.', so only the first one is replaced. The separator
        // text is looked up only when a point exists.
        for (index = 0; index < len; index++) {
            // Convert '.' to the language specific decimal point character
            if (buff.charAt(index) == '.') {
                // Get the language specific character to represent decimal point
                final char NUM_DECIMAL = ReasonMessage.translate(locale, ":%CORE_NUM_DECIMAL", null).charAt(0);
                buff.setCharAt(index, NUM_DECIMAL);
                break;
            }
        }
        // Grouping?.
        if (m_grouping) {
            // Get the language specific character to represent digits seperator
            final char NUM_SEPERATOR = ReasonMessage.translate(locale, ":%CORE_NUM_SEPERATOR", null).charAt(0);
            // Walks left from the digit before the decimal point. It inserts a separator after
            // every third digit, but only when another digit precedes it, so none lands next to
            // the sign. Example: "1234567.89" becomes "1,234,567.89". Inserting at the current
            // index shifts only characters to the right, which have already been visited.
            int nDigits = 0;
            while (--index > 0) {
                // Count the digits before decimal point.
                if (Character.isDigit(buff.charAt(index))) {
                    nDigits++;
                    // Insert group separator
                    if (((nDigits % GROUPING_COUNT) == 0) && Character.isDigit(buff.charAt(index - 1))) {
                        buff.insert(index, NUM_SEPERATOR);
                    }
                } else {
                    // Done.
                    break;
                }
            }
        }
        // Convert the string buffer to a string.
        return buff.toString();
    }

    /**
     * Parse a string to a number.
     * 
     * @param str The string to be parsed.
     * @param bStrict Whether to use strict or non-strict parsing. Strict is stricter.
     * @param field field name (can be null)
     * @return The object resulting from the parse.
     * @throws ReasonException
     */
    public BigDecimal parseNumber(Locale locale, String str, boolean bStrict, String field) throws ReasonException {
        // Null string?.
        if (str == null) {
            // Yes, so the result of the parse will be a null value.
            return null;
        }
        // Trim the string.
        str = str.trim();

        // Get the length.
        final int len = str.length();
        // Blank text parses to null. The allowBlank rule is applied only by validateNumber.
        if (len == 0) {
            // The result of the parse will be a null value.
            return null;
        }

        // Symbols are the first character of each locale message, resolved on every call.
        final char NUM_MINUS = ReasonMessage.translate(locale, ":%CORE_NUM_MINUS", null).charAt(0);
        final char NUM_PLUS = ReasonMessage.translate(locale, ":%CORE_NUM_PLUS", null).charAt(0);
        final char NUM_DECIMAL = ReasonMessage.translate(locale, ":%CORE_NUM_DECIMAL", null).charAt(0);
        final char NUM_SEPERATOR = ReasonMessage.translate(locale, ":%CORE_NUM_SEPERATOR", null).charAt(0);

        // Create a buffer to parse the string. This buffer will
        // be in a format that is compatible with the java big decimal constructor.
        StringBuilder buff = new StringBuilder(len);
        char ch;

        // Read indexes
        int index = 0;

        // Positive indexes
        int pos = -1;
        // last is the buffer length just after the final digit. It is used to drop a trailing
        // point, so "12." parses as "12". pos >= 0 only marks that a digit, or a leading point,
        // has been seen.
        int last = -1;
        int copyIndex = 0;

        // This is the negative flag.
        boolean bNegative = false;

        // This is the decimal point flag.
        boolean bDecimal = false;

        // Parse the string.
        while (index < len) {
            // Take the current character.
            ch = str.charAt(index);
            // Character.isDigit also accepts non-ASCII digits. The BigDecimal constructor reads
            // them through Character.digit.
            if (Character.isDigit(ch)) {
                // Is the digit character?.
                // Yes, so this is a contributing char, so add it to the buffer.
                if (pos < 0) {
                    pos = copyIndex;
                }
                // copyIndex always equals the buffer length.
                buff.append(ch);
                copyIndex++;
                last = copyIndex;
            } else if (ch == NUM_MINUS) {
                // This a negative?.
                if (bStrict && (index > 0)) {
                    // Yes, so the pattern is invalid.
                    throw new ReasonException(":%CORE_NUM_BAD_STRING:$", new Object[] { str }, field);
                }
                // Yes, so set the negative flag.
                bNegative = true;
            } else if (ch == NUM_DECIMAL) {
                // This a decimal point?.
                if (bStrict && (bDecimal || (getDecimalPlaces() == 0))) {
                    // Yes, so decimal point is not allowed in this number.
                    throw new ReasonException(":%CORE_NUM_DP_NOT_ALLOWED:$", new Object[] { str }, field);
                }
                // Yes, so if this is the first decimal point, we have to add it.
                if (!bDecimal) {
                    // A leading point gets a zero in front: ".5" becomes "0.5". It also counts as
                    // a digit seen, so later junk stops a non-strict parse.
                    if (copyIndex == 0) {
                        buff.append('0');
                        pos = copyIndex;
                        ++copyIndex;
                    }
                    // In non-strict mode only the first point is kept and later points are
                    // skipped: "1.2.3" becomes 1.23.
                    buff.append('.');
                    ++copyIndex;
                    bDecimal = true;
                }
            } else if (ch == NUM_PLUS) {
                // This a positive?.
                if (bStrict && (index > 0)) {
                    // Yes, so the pattern is invalid.
                    throw new ReasonException(":%CORE_NUM_BAD_STRING:$", new Object[] { str }, field);
                }
            } else if (ch != NUM_SEPERATOR) {
                // Anything else is only ignored in non-strict mode.
                if (bStrict) {
                    // It is strict mode, so the format of the string is incompatible with the number.
                    throw new ReasonException(":%CORE_NUM_BAD_STRING:$", new Object[] { str }, field);
                }
                // It is non-strict mode so we either ignore or stop if we have some digits.
                if (pos >= 0) {
                    // We have some digits, so ignore everything else.
                    break;
                }
                // We don't have digits yet, so continue to ignore.
            }
            // Next character.
            index++;
        }
        // Any digits?.
        String valStr;
        // No digits at all gives zero. This covers non-strict "abc" and also strict "-", because a
        // minus at index 0 is allowed.
        if (last >= 0) {
            // Yes, so truncate the buffer after the last digit.
            buff.setLength(last);
            // Get a string for the buffer.
            valStr = buff.toString();
        } else {
            // We didn't even have any digits.
            // So just tolerate it and return zero as value.
            valStr = "0";
        }

        // Construct a value from the value part of the string.
        BigDecimal value = new BigDecimal(valStr);

        // Round the value to the number of decimal places.
        if (getDecimalPlaces() >= 0) {
            // ROUND_UNNECESSARY pads with zeros but never drops a non-zero digit. At 2 dp, "1.5"
            // gives 1.50 and "1.230" gives 1.23, but "1.234" throws CORE_NUM_ROUNDING. At 0 dp,
            // non-strict "1.5" throws here too.
            try {
                value = value.setScale(getDecimalPlaces(), BigDecimal.ROUND_UNNECESSARY);
            } catch (ArithmeticException ae) {
                throw new ReasonException(":%CORE_NUM_ROUNDING:N:N", new Object[] { value,
                        new BigDecimal(getDecimalPlaces()) }, field);
            }
        }

        // Negate the value if the negative flag was set; an unsigned type rejects it in strict mode.
        if (bNegative) {
            // The sign is applied after scaling. Any minus sets the flag in non-strict mode, even
            // a trailing one, so "12-" gives -12. Strict unsigned input "-0" still throws, because
            // the flag is checked, not the value's sign. Non-strict negatives on an unsigned type
            // are left for validateNumber to reject.
            value = value.negate();
            if (!m_signed && bStrict) {
                throw new ReasonException(":%CORE_NUM_NEGATIVE:N", new Object[] { value }, field);
            }
        }

        // Return the value.
        return value;
    }

    /**
     * Parse a string to a number.
     * 
     * @param str The string to be parsed.
     * @param bStrict Whether to use strict or non-strict parsing. Strict is stricter.
     * @return The object resulting from the parse.
     * @throws ReasonException
     */
    public BigDecimal parseNumber(Locale locale, String str, boolean bStrict) throws ReasonException {
        return parseNumber(locale, str, bStrict, null);
    }

    /**
     * Get the number of significant digits in the number. This is the actual number of digits, not the number of
     * digits, excluding leading zeros.
     * 
     * @param value The number
     * @return The number of digits.
     */
    public int getSignificantDigits(BigDecimal value) {
        // Counts every digit in the plain string, including leading zeros: 0.05 gives 3, 100 gives
        // 3, -12.30 gives 4.
        int sigDigits = 0;

        String str = value.toPlainString();
        int len = str.length();

        // Count the number of digits as if we had a integer.
        for (int i = 0; i < len; i++) {
            if (Character.isDigit(str.charAt(i))) {
                sigDigits++;
            }
        }

        // Return the number of digits.
        return sigDigits;
    }

    /**
     * Test whether the rules have been met.
     * 
     * @param value The big decimal value.
     * @param field The optional field name.
     * @exception ReasonException if the rules have not been met.
     */
    public void validateNumber(BigDecimal value, String field) throws ReasonException {
        // Do we have a value to validate?.
        if (value == null) {
            // No value, so it is valid if it is allowed to be blank.
            if (m_allowBlank) {
                // It is valid.
                return;
            }
            // It is not valid.
            throw new ReasonException(":%CORE_VAL_REQUIRED", null, field);
        }

        // Check the number of decimal places.
        int requiredDps = getDecimalPlaces();
        // The scale must equal dp exactly. At dp 2, 1.5 fails but 1.50 passes. parseNumber already
        // produces this scale.
        int actualDps = value.scale();
        if ((requiredDps >= 0) && (actualDps != requiredDps)) {
            throw new ReasonException(":%CORE_DP_NUMBER:N", new Object[] { value }, field);
        }

        // Check lower bound.
        BigDecimal minValue = getMinimumValue(actualDps);
        // Bounds use the value's own scale, which equals dp whenever dp >= 0. With DP_ANY the
        // default server bound follows the value's scale, so scale 2 gives a bound of
        // 999999999999999.99. Checks run in the order required, scale, min, max, sign, and the
        // first failure wins.
        if ((minValue != null) && (value.compareTo(minValue) < 0)) {
            // The number is out of range.
            throw new ReasonException(":%CORE_MIN_NUMBER:N", new Object[] { minValue }, field);
        }
        // Check upper bound.
        BigDecimal maxValue = getMaximumValue(actualDps);
        if ((maxValue != null) && (value.compareTo(maxValue) > 0)) {
            // The number is out of range.
            throw new ReasonException(":%CORE_MAX_NUMBER:N", new Object[] { maxValue }, field);
        }

        // Check the negative sign.
        if (!m_signed && value.signum() < 0) {
            // Only reached after the bounds pass, so a negative value below the minimum reports
            // the minimum error instead.
            throw new ReasonException(":%CORE_NUM_NEGATIVE:N", new Object[] { value }, field);
        }
    }

    /**
     * Test whether the rules have been met.
     * 
     * @param value The big decimal value.
     * @exception ReasonException if the rules have not been met.
     */
    public void validateNumber(BigDecimal value) throws ReasonException {
        // Validate the number.
        validateNumber(value, null);
    }

    /*
     * ICloneable implementation.
     */

    /**
     * Create a copy of this number type.
     * 
     * @return The copy.
     */
    @Override
    public IType<Number> clone() {
        try {
            // Clone this object.
            return super.clone();
        } catch (Exception ex) {
            // The clone is not supported. So the standard clone has failed.
            throw new InternalError("Failed to clone " + toString());
        }
    }

    /*
     * IType implementation.
     */

    /**
     * Does this type allow blanks?.
     * 
     * @return Whether blanks or allowed in this type.
     */
    @Override
    public boolean getAllowBlank() {
        return m_allowBlank;
    }

    /**
     * Test whether another object is the same type as this one.
     * 
     * @param obj An object.
     * @return Whether another object is the same type as this one.
     */
    @Override
    public boolean same(IType<?> obj) {
        // Every configured attribute is compared, but the text cache is not. BigDecimal.equals
        // includes scale, so a bound of 1.0 differs from 1.00.
        if (!(obj instanceof TypeNumber)) {
            return false;
        }

        TypeNumber other = (TypeNumber) obj;

        return ((m_decimalPlaces == other.m_decimalPlaces)
                && (m_maxValue == null ? other.m_maxValue == null : m_maxValue.equals(other.m_maxValue))
                && (m_minValue == null ? other.m_minValue == null : m_minValue.equals(other.m_minValue))
                && (m_allowBlank == other.m_allowBlank) && (m_signed == other.m_signed)
                && (m_grouping == other.m_grouping) && (m_money == other.m_money) && (m_maxLength == other.m_maxLength));
    }

    /**
     * Get the schema type name. Used when creating XML schemas.
     * 
     * @return Schema type name.
     */
    @Override
    public String getSchemaType() {
        // Together with the namespace below, this maps the type to XML Schema decimal.
        return "decimal";
    }

    /**
     * Get the schema name space.
     * 
     * @return The XML schema name space.
     */
    @Override
    public String getSchemaNameSpace() {
        // The name space of base schema.
        return "http://www.w3.org/2001/XMLSchema";
    }

    /**
     * Get the number associated with the database model type.
     * 
     * @return Database Model type .
     */
    @Override
    public int getDBModelType() {
        return 10;
    }

    /**
     * Get the number associated with the java type.
     * 
     * @return The class.
     */
    @Override
    public Class<?> getJavaType() {
        // Use decimal.
        return BigDecimal.class;
    }

    /**
     ** Validate and format the character.
     *
     * @param ch
     *             character to be formated and validated
     * @param locale
     *             the locale to be used when validating the string value
     * @return the formatted character
     *
     * @throws ReasonException
     *             if the character is non-digit and can't be formated
     */
	@Override
	public char validateAndFormatChar(char ch, Locale locale) throws ReasonException {
		// Digits are accepted without looking up any locale symbols. Plus, point and separator are
		// always accepted, and minus only when the type is signed. The error carries no field
		// name.
		if (Character.isDigit(ch)) {
			return ch;
		} else {
			final char NUM_MINUS = ReasonMessage.translate(locale, ":%CORE_NUM_MINUS", null).charAt(0);
			final char NUM_PLUS = ReasonMessage.translate(locale, ":%CORE_NUM_PLUS", null).charAt(0);
			final char NUM_DECIMAL = ReasonMessage.translate(locale, ":%CORE_NUM_DECIMAL", null).charAt(0);
			final char NUM_SEPERATOR = ReasonMessage.translate(locale, ":%CORE_NUM_SEPERATOR", null).charAt(0);
			if (ch == NUM_PLUS || ch == NUM_DECIMAL || ch == NUM_SEPERATOR) {
				return ch;
			} else if (ch == NUM_MINUS && m_signed) {
				return ch;
			} else {
				throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[] { String.valueOf(ch) });
			}
		}
	}

    @Override
    public String toString() {
        // The clone failure message also uses this name.
        return Types.getName(this);
    }
}
