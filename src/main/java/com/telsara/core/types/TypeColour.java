package com.telsara.core.types;

import com.telsara.core.ReasonException;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * This TypeColour class represents colours as integer
 * values which are formatted and parsed as 6 digit
 * hex strings.
 *
 */

public class TypeColour extends TypeInteger {
    private static final int MIN_COL = 0x0;
    /**
     * The largest value six hex digits can hold.
     */
    private static final int MAX_COL = 0xffffff;


    /**
     * Constructor for the class.
     * @param allowBlank true when the value can be blank.
     */
    public TypeColour(boolean allowBlank) {
        super(allowBlank, MIN_COL, MAX_COL,
                false, false);
    }

    /**
     * returns Colour maximum value
     * @return the maximum colour.
     */
    public int getMaximumColour() {
        return MAX_COL;
    }

    /**
     * returns Colour minimum value
     * @return The minimum colour.
     */
    public int getMinimumColour() {
        return MIN_COL;
    }

    /**
     * Method to generate a new Integer from a String.
     * @param n string representation of colour
     * @return new Integer object containing the parsed String
     */
    public Number constructValue(String n) {
        if (n == null || n.length() == 0) {
            return null;
        }
        Integer result;
        try {
            // This reads decimal text, while parse reads hex. Any unparsable text yields MAX_COL
            // instead of an error.
            result = Integer.valueOf(n);
        } catch (NumberFormatException nfe) {
            result = new Integer(MAX_COL);
        }
        return result;
    }

    public int getMaxLength() {
        // Six characters, one per hex digit of MAX_COL.
        return 6;
    }
   /**
    * method overrides the format method to convert a colour
    * object to it's hex string representation
    *
    * @param locale gives format of table to use
    * @param obj the colour object to be formatted
    * @return the string representation of the colour object
    */
    @Override
    public String format(Locale locale, Object obj) throws ReasonException {
        try {
	        String s = "";
	        if (obj instanceof Integer) {
	            // toHexString gives lowercase with no leading zeros, and eight digits for a
	            // negative value. The padding and substring below keep the last six: 0xff becomes
	            // "ff", then "000000ff", then "0000ff". Null or any other type formats as
	            // "000000", and a longer String is cut to its last six characters.
	            s = Integer.toHexString((Integer)obj);
	        } else if (obj instanceof String) {
	            s = (String) obj;
	        }
	        // we frequently get values with no leading 0, so this code
	        // adds leading zeros.
	        s = "000000" + s;
	        return s.substring(s.length() - 6);
        } catch (ClassCastException e) {
            throw new ReasonException(":%CORE_FORMATARG_BAD", null);
        }
    }

    /**
     * method overrides the parse method to translate a 6 digit
     * hex string value to it's equivelant colour object
     *
     * @param locale gives format of table to use
     * @param data the colour to be parsed
     * @param strict strict checking on the format
     * @param fieldName if the range check fails then use this field name where
     * 'null' indicates use the name of the type
     * @return the colour object corresponding to the hex
     * string data
     * @throws com.telsara.core.ReasonException Data was invalid or NULL when type not allowBlank
     */
    public Number parse(Locale locale, String data, boolean strict, String fieldName)
    		throws ReasonException {
        if (data == null || data.length() == 0) {
            return null;
        }
        // Only bare hex digits are accepted, so "ff0000" gives 16711680. A prefix such as "#" or
        // any non-hex text throws ReasonException. A negative value
        // like "-1" parses and is then rejected by the range check.
        Integer fc;
        try {
            fc = Integer.valueOf(data.trim(), 16);
        } catch (NumberFormatException e) {
            throw new ReasonException(":%CORE_NUM_BAD_STRING:$", new Object[] { data }, fieldName);
        }
        if (fc == null) {
            return null;
        }
        // Converting through double is exact for any int, so the bounds compare precisely.
        rangeCheck(new BigDecimal(fc.doubleValue()), new BigDecimal(MIN_COL), new BigDecimal(MAX_COL), fieldName);
        return fc;
    }

    public Number parse(Locale locale, String data, boolean strict)
            throws ReasonException {
    	return parse(locale, data, strict, null);
    }

    /**
     * calls super
     */
    public boolean same(IType<?> obj) {
        // Only a TypeColour, or a subclass of it, can match. A plain TypeInteger with the same
        // range is never the same.
        if (!(obj instanceof TypeColour)) {
            return false;
        }
        return super.same(obj);
    }
}
