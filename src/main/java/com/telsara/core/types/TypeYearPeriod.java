package com.telsara.core.types;

import com.telsara.core.DateUtil;
import com.telsara.core.NumUtil;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.Types;
import com.telsara.core.YearPeriod;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * Describes YearPeriod values. The flags set whether blank is accepted and whether the year or the
 * period may be relative (soft).
 */
public class TypeYearPeriod extends TypeCodaType<Object> implements Serializable {

	/**
	 * Serialisation writes a Reference built from this instance in place of the instance itself.
	 */
	public Object writeReplace() throws ObjectStreamException {
		// Serialise through a reference proxy
        return new Reference(this);
    }
	
	private boolean m_allowBlank;

	private boolean m_allowSoftYear;

	private boolean m_allowSoftPeriod;
	
	/**
	 * Construct an instance. 
	 * 
	 * @param bAllowBlank - should {@link #validate(Object)} accept a blank value
	 * @param bAllowSoftYear - can the {@link YearPeriod} value contain a relative year
	 * @param bAllowSoftPeriod - can the {@link YearPeriod} value contain a relative period
	 */
	public TypeYearPeriod(boolean bAllowBlank, boolean bAllowSoftYear, boolean bAllowSoftPeriod) {

		// Store parameters in the properties
		m_allowBlank = bAllowBlank;
		m_allowSoftYear = bAllowSoftYear;
		m_allowSoftPeriod = bAllowSoftPeriod;
	}

	/**
	 * {@inheritDoc}
	 */
	public int compare(Object valueA, Object valueB) throws ReasonException {

		// Optimise out comparison of identical data
		if(valueA == valueB) {

			// Both null or both refer to the same object
			return 0;
		} else if(valueA == null) {

			// B non null is greater than null
			return -1;
		} else if(valueB == null) {

			// A non null is greater than null
			return 1;
		} else {

			try {
				// Both non null
				return ((YearPeriod) valueA).compareTo((YearPeriod) valueB);
			} catch(ClassCastException cce) {
				// A non-YearPeriod argument is reported as a bad comparison argument.
				throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
			}
		}
	}

	/**
	 * @param valueA
	 *        the first YearPeriod value
	 * @param valueB
	 *        the second YearPeriod value
	 * @return a negative integer, zero, or a positive integer as this
	 *         year-period is less than, equal to the specified year-period
	 */
	public int compare(Locale locale, Object valueA, Object valueB) throws ReasonException {

		try {
			return compare(locale, (YearPeriod) valueA, (YearPeriod) valueB);
		} catch(ClassCastException cce) {
			throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
		}
	}

	/**
	 * @param strValue string representing the value
	 * @return the corresponding {@link YearPeriod} instance.
	 */
	public Object constructValue(String strValue) {
		return YearPeriod.fromXML(strValue);
	}

	public String convertToText(Object value) {
		// A null value stays null here, unlike formatYearPeriod.
		return value == null ? null : value.toString();
	}

	/**
	 * @return whether soft values are allowed
	 */
	public boolean getAllowSoft() {
		// True when either the year or the period may be soft.
		return m_allowSoftYear || m_allowSoftPeriod;
	}

	@Override
	public int getMaxLength() {
		return 13;
	}

	@Override
	public int getAlignment() {
		return 0;
	}

	public boolean isUpperRequired() {
		return true;
	}

	/**
	 * Get the allow blank property.
	 * 
	 * @return bAllowBlank
	 */
	@Override
	public boolean getAllowBlank() {
		return m_allowBlank;
	}

	public String format(Locale locale, Object obj) throws ReasonException {

		try {
			return formatYearPeriod(locale, (YearPeriod) obj);
		} catch(ClassCastException cce) {
			throw new ReasonException(":%CORE_FORMATARG_BAD", null);
		}
	}

	public Object parse(Locale locale, String val, boolean bStrict, String objectValue) throws ReasonException {
		return parseYearPeriod(locale, val, bStrict, objectValue);
	}

	public Object parse(Locale locale, String val, boolean bStrict) throws ReasonException {
		return parseYearPeriod(locale, val, bStrict, null);
	}

	public void validate(Object obj, String objectValue) throws ReasonException {

		try {
			validateYearPeriod((YearPeriod) obj, objectValue);
		} catch(ClassCastException cce) {
			// A non-YearPeriod value is reported as a validation failure for objectValue.
			throw new ReasonException(":%CORE_VALIDATION_FAILED", null, objectValue);
		}
	}

	public void validate(Object obj) throws ReasonException {
		validate(obj, null);
	}

	/**
	 * Compares the first year-period to the second year-period value.
	 * 
	 * @see YearPeriod#compare(Locale, YearPeriod)
	 * 
	 * @param locale
	 *        the locale to use
	 * @param valueA
	 *        the first year-period value
	 * @param valueB
	 *        the other year-period value
	 * @return a negative integer, zero, or a positive integer as the first
	 *         year-period is less than, equal to the specified year-period
	 * 
	 */
	public int compare(Locale locale, YearPeriod valueA, YearPeriod valueB) {
		if(valueA == null || valueB == null) {
			return valueA == valueB ? 0 : (valueA == null ? -1 : 1);
		}
		return valueA.compare(locale, valueB);
	}

	/**
	 * Formats the year-period as a string.
	 * <p>
	 * The year-period will be output as a string starting optionally with the 
	 * translated minimum year string, followed by the year portion, ending with
	 * the period number, separated by a solidus, so that it looks like
	 * "9999/12"
	 * <P>
	 * The minimum year string is only included if the reference
	 * attribute is zero.
	 * 
	 * @param locale 
	 *           the Locale in which to format the date
	 * @param value 
	 *           the year-period value to format
	 * @return the string representation of the given year-period value
	 */
	public String formatYearPeriod(Locale locale, YearPeriod value) throws ReasonException {

		if (value == null) {
            // A null value formats as an empty string, while convertToText returns null for the
            // same input.
            return "";
        }

		// Translate the minimum year string
		String sYearZero = ReasonMessage.translate(locale, ":%CORE_PERIOD_MIN_YEAR", null).toUpperCase(locale);

		// Get the year and period values
		short sYear   = value.getYear();
		int   nPeriod = value.getPeriod();

		// Work with a buffer
		StringBuilder buff = new StringBuilder();

		// Get the year-period reference type
		int refType = value.getReference();

		// Append the minimum year string, if the reference type is zero
		if (refType == 0) {
            // The prefix is written only for reference type 0, which is what parseYearPeriod
            // produces when it finds the prefix.
            buff.append(sYearZero);
        }

		// Append the year
		if (value.getYearSoft()) {
            // A soft year is written with a sign so that parsing recognises it as relative again.
            buff.append(NumUtil.toSignedStr(sYear, 3));
        } else {
            buff.append(NumUtil.toStr(sYear, 4));
        }
		
		// Append a period separator
		buff.append('/');

		// Append the period
		if (value.getPeriodSoft()) {
            buff.append(NumUtil.toSignedStr(nPeriod, 1));
        } else {
            buff.append(NumUtil.toStr(nPeriod, 1));
        }
		
		return buff.toString();
	}

	/**
	 * Parses the text string into a {@link YearPeriod} instance.
	 *  
	 * @param locale
	 *           - The Locale in which to validate the string
	 * @param text
	 *           - The string to be parsed
	 * @param bStrict
	 *           - The strict parsing flag
	 * @param field
	 *           - The field name reported in errors
	 * @return the parsed <code>Object</code> value
	 * @throws ReasonException
	 *            if the string value is not parsible
	 */
    public YearPeriod parseYearPeriod(Locale locale, String text, boolean bStrict, String field) throws ReasonException {

		// Return null for null
		if(text == null)
		{
			// Both null and empty text parse to null. Whether blank is acceptable is decided by
			// validation.
			return null;
		}

		// Grab the length of the string
		int len = text.length();

		// Reasonable bounds checking
		if(len == 0) {

			// Validate an empty field
			return null;
		}

		// Translate the minimum year string for the locale
		String sYearZero = ReasonMessage.translate(locale, ":%CORE_PERIOD_MIN_YEAR", null).toUpperCase(locale);

		// Convert the string to uppercase for comparison with the minimum year string
		text = text.toUpperCase(locale);

		// Default reference type until we know otherwise
		int nRefType = 2;

		// Detect if string starts with the minimum year string
		if(text.startsWith(sYearZero)) {

			// We are dealing with a string which starts with the minimum year string
			nRefType = 0;

			// Remove the minimum year string from the beginning of the string
			text = text.substring(sYearZero.length());
			// The length is recomputed after the minimum year string is stripped, so the later
			// bounds checks measure only the remaining text.
			len = text.length();
		}

		// Declare the year and period variables, and their soft status
		short   sYear      = 0;
		int     nPeriod    = 0;
		boolean bPeriodSoft = false;

		// Find the solidus separating the year from the period
		int nPos = text.indexOf('/');

		// Check for valid string
		if((nPos < 0) || nPos > (len - 2)) {
			// There must be a solidus with at least one character after it. For example, "2024/"
			// has length 5 and the solidus at 4, which is greater than 3, so it is rejected.
			throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
		} else {

			// Check for a soft year character
			char chYear = text.charAt(0);

			if((chYear == '+') || (chYear == '-')) {

				// We are dealing with a relative (soft) year
				int nYearSign = chYear == '-' ? -1 : 1;

				// At least one digit before the solidus
				if(nPos < 2) {
					// A sign straight before the solidus, as in "+/3", has no year digits.
					throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
				}

				// Get the year value as an integer
				try {
					// Years outside the short range make Short.valueOf throw, which is reported
					// below as an invalid period.
					sYear = Short.valueOf(text.substring(1, nPos)).shortValue();
					sYear *= nYearSign;

					// Switch to the relative reference type if no minimum year string was supplied
					if(nRefType == 2) {
						// A signed year gives reference type 1 only when there was no minimum year
						// prefix; with the prefix the type stays 0.
						nRefType = 1;
					}
				} catch(Exception e) {
					throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
				}
			} else {

				// We are dealing with a fixed (hard) year
				try {

					// Get the year value as an integer
					sYear = Short.valueOf(text.substring(0, nPos)).shortValue();

					// Is the year representation as two digit?
					if(sYear < 100) {

						// Expand into the current century, at most 50 years ahead
						int value = Calendar.getInstance(DateUtil.UTC).get(Calendar.YEAR);
						// A two-digit year is moved into the current UTC century and pulled back
						// 100 years if it lands over 50 years ahead. For example, in 2024 "30"
						// becomes 2030, while "80" becomes 2080, which exceeds 2074, so it becomes
						// 1980.
						short century = (short) ((value / 100) * 100);
						sYear += century;
						if(sYear > (value + 50)) {
							sYear = (short) (sYear - 100);
						}
					}
				} catch(Exception e) {
					throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
				}

				// fixed year must be within range 1753 to 3000
				if((sYear < 1753) || (sYear > 3000)) {
					// This is the same hard year range that validateYearPeriod enforces.
					throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
				}
			}

			// Get the first character of the period
			char chPeriod = text.charAt(++nPos);

			if(chPeriod == '+' || chPeriod == '-') {

				// We are dealing with a relative (soft) period
				int nPeriodSign = chPeriod == '-' ? -1 : 1;

				// At this point nPos is on the sign, so this requires at least one character after
				// it. For example, "2024/+" fails here.
				if(nPos > (len - 2)) {

					// Enough characters ?
					throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
				}

				// Remove the plus or minus
				try {
					String sPeriod = text.substring(++nPos);
					nPeriod = Integer.parseInt(sPeriod);
					nPeriod = nPeriodSign * nPeriod;
					bPeriodSoft = true;
				} catch(Exception exception) {
					throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
				}
			} else {

				// We are dealing with a fixed (hard) period
				try {
					String tmpString = text.substring(nPos);
					// Parsing enforces no period range and ignores the soft flags. Those rules are
					// applied only in validateYearPeriod.
					nPeriod = Integer.parseInt(tmpString);
				} catch(Exception exception) {
					throw new ReasonException(":%CORE_INVALID_PERIOD:$", new Object[] { text }, field);
				}
			}

			return new YearPeriod(nRefType, sYear, bPeriodSoft, nPeriod);
		}
	}

	/**
	 * @see #parseYearPeriod(Locale, String, boolean, String)
	 */
	public YearPeriod parseYearPeriod(Locale locale, String val, boolean bKeyboard) throws ReasonException {
		return parseYearPeriod(locale, val, bKeyboard, null);
	}

	public void validateYearPeriod(YearPeriod value, String objectValue) throws ReasonException {

		// Null value is not valid unless allow blank is set
		if(value == null) {
			// Null is accepted only when blank values are allowed.
			if(m_allowBlank) {
                return; // Valid
            } else {
                throw new ReasonException(":%CORE_VAL_REQUIRED", null, objectValue);
            }
		}

		// Check the year range
		int nYear = value.getYear();

		if(value.getYearSoft()) {

			// Within range for soft year
			if(!m_allowSoftYear || nYear < -999 || nYear > 999) {
				throw new ReasonException(":%CORE_INVALID_PERIOD:P", new Object[] { value }, objectValue);
			}
		} else {

			// Within range for hard year
			if(nYear < 1753 || nYear > 3000) {
				throw new ReasonException(":%CORE_INVALID_PERIOD:P", new Object[] { value }, objectValue);
			}
		}

		// Period should be hard when the reference type is 0 or 2
		switch(value.getReference()) {
			// Only reference type 1 may carry a soft period. Types 0 and 2 must have a hard one.
			case 0:
			case 2:
				// Soft period is illegal for these reference types
				if(value.getPeriodSoft()) {
					throw new ReasonException(":%CORE_INVALID_PERIOD:P", new Object[]{ value }, objectValue);
				}
		}

		// Check the period value now
		int nPeriod = value.getPeriod();

		if(value.getPeriodSoft()) {

			// Should be -999 to +999
			if(!m_allowSoftPeriod || nPeriod < -999 || nPeriod > 999) {
				throw new ReasonException(":%CORE_INVALID_PERIOD:P", new Object[] { value }, objectValue);
			}
		} else {

			// Should be 0 to 9999
			if(nPeriod < 0 || nPeriod > 9999) {
				throw new ReasonException(":%CORE_INVALID_PERIOD:P", new Object[] { value }, objectValue);
			}
		}
	}

	public void validateYearPeriod(YearPeriod date) throws ReasonException {
		validateYearPeriod(date, null);
	}

	@Override
	public IType<Object> clone() {

		// All fields of this class are primitive flags, so the copy does not share them with the
		// source.
		try {

			@SuppressWarnings("unchecked")
			final IType<Object> clone = (IType<Object>)super.clone();

			return clone;
		} catch(final Exception exception) {

			// A clone failure is raised as an error, not as a checked exception.
			throw new InternalError("Failed to clone " + toString());
		}
	}

	public boolean same(IType<?> obj) {

		// Any non-TypeYearPeriod, including null, is never the same. Otherwise only the three
		// flags are compared.
		if(!(obj instanceof TypeYearPeriod)) {
			return false;
		} else {
			final TypeYearPeriod other = (TypeYearPeriod)obj;
			return ((m_allowBlank == other.m_allowBlank) && (m_allowSoftYear == other.m_allowSoftYear) && (m_allowSoftPeriod == other.m_allowSoftPeriod));
		}
	}

	/**
	 * @see Types#getName(IType)
	 */
	@Override
	public String toString() {
		return Types.getName(this);
	}

	// Contract
	// --------

	public String getSchemaType() {
		return "string";
	}

	public String getSchemaNameSpace() {
		return "http://www.w3.org/2001/XMLSchema";
	}

	@Override
	public int getDBModelType() {
		// The model type follows getAllowSoft, matching the text mapping used when soft values are
		// allowed.
		if(getAllowSoft()) {
            return 1;
        } else {
            return 20;
        }
	}

	@Override
	public Class<?> getJavaType() {
		return YearPeriod.class;
	}

	/**
	 * Method to validate the character against the type. This is an implementation
	 * of the implementation interface method.
	 * 
	 * @param ch
	 *            The character to be validate.
	 * @param locale
	 *            The Locale in which to validate the string
	 * @return the valid character in the locale format (has been upper-cased for 
	 * example)
	 * @throws ReasonException if the character is not valid within the type
	 */
	@Override
	public char validateAndFormatChar(char ch, Locale locale) throws ReasonException {

		// Digits are valid!	
		if(Character.isDigit(ch)) {
            return ch;
        }

		// Solidus is valid
		if(ch == '/') {
            return ch;
        }

		// If this field allows soft values plus and minus are allowed
		if(m_allowSoftPeriod || m_allowSoftYear) {

			// Plus and minus are valid
			if(ch == '+' || ch == '-') {
                return ch;
            }
			
			// Translate the minimum year string for the locale
			String sYearZero = ReasonMessage.translate(locale, ":%CORE_PERIOD_MIN_YEAR", null).toUpperCase(locale);

			// If the character is contained in the minimum year string it is valid
			if(sYearZero.indexOf(Character.toUpperCase(ch)) > -1) {
                // Letters of the minimum year string and the two signs are accepted only when a
                // soft flag is set. Letters are returned in upper case.
                return Character.toUpperCase(ch);
            }
		}

		// If we reach this point the character was not valid
		throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[] { String.valueOf(ch) });
	}

	/**
	 * @return value of m_allowBlank
	 */
	protected boolean isAllowBlank() {
		return m_allowBlank;
	}

	@Override
	public boolean isDomainToDbModelMappingRequired() {
		
		// When soft values are allowed, the value travels to the database as text and is read back
		// through constructValue.
		if (getAllowSoft()) {
			return true;
		}
		return false;
	}
	
	
	
	@Override
	public Object dbModelToDomain(Object dbModel) {

		if (getAllowSoft()) {
			// When soft values are allowed, the database value must be a String, otherwise the
			// cast throws.
			return constructValue((String)dbModel);
		}
		else return dbModel;
	}
	
	@Override
	public Object domainToDbModel(Object domain) {

		if (getAllowSoft()) {
			return convertToText(domain);
		}
		else return domain;
	}	

	@Override
	public Object domainToDbParameter(Object domain) {

		if (getAllowSoft()) {
			return convertToText(domain);
		}
		else return domain;
	}	

	@Override
	public boolean isDomainToDbParameterMappingRequired() {
		
		if (getAllowSoft()) {
			return true;
		}
		return false;
	}
	
}
