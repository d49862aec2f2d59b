package com.telsara.core.types;

import com.telsara.core.NumUtil;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.Term;
import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Implements a type for representing a term in a Term object.
 */
public class TypeTerm extends TypeCodaType<Term> implements Serializable
{
	/**
	 * If true then blank values are allowed, otherwise they are considered
	 * invalid.
	 */
	private boolean m_allowBlank;

	/**
	 * Length of a term as stored; if it were to be converted to a string.
	 */
	public static final int MAX_TERM_LENGTH = 8;

	public TypeTerm(boolean allowBlank)
	{
		m_allowBlank = allowBlank;
	}

	/**
	 * Serialization writes a Reference in place of this instance.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		return new Reference(this);
	}

	@Override
	public int compare(Object valueA, Object valueB) throws ReasonException
	{
		// Identical references, including two nulls, return 0 before any cast, so the same
		// non-Term object compares equal without error.
		if (valueA == valueB)
			return 0;

		// Null sorts before any non-null value.
		if (valueA == null)
			return -1;
		if (valueB == null)
			return 1;

		try
		{
			return ((Term)valueA).compareTo((Term)valueB);
		}
		catch (ClassCastException e)
		{
			throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
		}
	}

	@Override
	public int compare(Locale locale, Object valueA, Object valueB)
		throws ReasonException
	{
		try
		{
			// Casting null succeeds, so nulls reach the typed overload, which also orders them
			// first.
			return compare(locale, (Term) valueA, (Term) valueB);
		}
		catch (ClassCastException e)
		{
			throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
		}
	}

	@Override
	public Term constructValue(String strValue)
	{
		return Term.fromXML(strValue);
	}

	@Override
	public String convertToText(Object value)
	{
		// Unlike formatTerm, a null value gives null here, not an empty string.
		return value == null ? null : value.toString();
	}

	@Override
	public int getMaxLength()
	{
		return MAX_TERM_LENGTH;
	}

	@Override
	public int getAlignment()
	{
		return 0;
	}

	@Override
	public boolean isUpperRequired()
	{
		// Parsing uppercases the text and validateAndFormatChar uppercases letters, so the
		// translated codes are always matched in upper case.
		return true;
	}

	@Override
	public boolean getAllowBlank()
	{
		return m_allowBlank;
	}

	@Override
	public String format(Locale locale, Object obj) throws ReasonException
	{
		try
		{
			return formatTerm(locale, (Term)obj);
		}
		catch (ClassCastException e)
		{
			throw new ReasonException(":%CORE_FORMATARG_BAD", null);
		}
	}

	@Override
	public Term parse(Locale locale, String text, boolean bStrict, String field)
		throws ReasonException
	{
		return parseTerm(locale, text, bStrict, field);
	}

	@Override
	public Term parse(Locale locale, String text, boolean bStrict)
		throws ReasonException
	{
		return parseTerm(locale, text, bStrict, null);
	}

	@Override
	public void validate(Object obj, String field) throws ReasonException
	{
		try
		{
			// A null cast succeeds, so null reaches validateTerm and the blank rule; only a
			// non-Term object gives the validation-failed error.
			validateTerm((Term)obj, field);
		}
		catch (ClassCastException e)
		{
			throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
		}
	}

	@Override
	public void validate(Object obj) throws ReasonException
	{
		validate(obj, null);
	}

	public int compare(Locale locale, Term valueA, Term valueB)
	{
		if (valueA == null && valueB != null)
			return -1;
		if (valueB == null && valueA != null)
			return 1;
		if (valueA == null && valueB == null)
			return 0;

		return valueA.compare(locale, valueB);
	}

	/**
	 * Format the value into a String from the object.
	 * 
	 * @param locale
	 *            The locale to use when formatting
	 * @param term
	 *            The value to format, can be null.
	 * @return The formatted term value, or an empty string if the input value
	 *         is null.
	 * @throws ReasonException
	 */
	public String formatTerm(Locale locale, Term term) throws ReasonException
	{
		if (term == null)
		{
			return "";
		}

		StringBuilder buff = new StringBuilder();

		// Each pattern bit selects one segment, written in this order: months, day or last code,
		// one prefixed three-digit days segment, then xMonths and yDays. E.g. MONTHS and DAY give
		// two digits of months followed by two of day.
		int pattern = term.getPattern();

		if ((pattern & Term.MONTHS) != 0)
		{
			NumUtil.appendIntField(buff, term.getMonths(), 2);
		}
		else if (pattern == Term.RELMONTH)
		{
			// Reached only when the whole pattern equals RELMONTH, so no other segment is written with
			// it.
			buff.append(ReasonMessage.translate(locale, ":%CORE_TERM_RELMONTH",
				null));
			NumUtil.appendIntField(buff, term.getMonths(), 3);
		}

		if ((pattern & Term.DAY) != 0)
		{
			NumUtil.appendIntField(buff, term.getDay(), 2);
		}
		else if ((pattern & Term.LASTDAY) != 0)
		{
			buff.append(ReasonMessage.translate(locale, ":%CORE_TERM_LASTCODE",
				null));
		}

		// Only one prefixed days form is written; DAYS wins over INPUTDAYS, which wins over ENDOFMONTH.
		if ((pattern & Term.DAYS) != 0)
		{
			buff.append(ReasonMessage.translate(locale, ":%CORE_TERM_RELDAY",
				null));
			NumUtil.appendIntField(buff, term.getDays(), 3);
		}
		else if ((pattern & Term.INPUTDAYS) != 0)
		{
			buff.append(ReasonMessage.translate(locale, ":%CORE_TERM_INPUTDAY",
				null));
			NumUtil.appendIntField(buff, term.getDays(), 3);

		}
		else if ((pattern & Term.ENDOFMONTH) != 0)
		{
			buff.append(ReasonMessage.translate(locale,
				":%CORE_TERM_ENDOFMONTH", null));
			NumUtil.appendIntField(buff, term.getDays(), 3);
		}

		// Four digits in total: two for xMonths, then two for yDays.
		if ((pattern & Term.XXYY) != 0)
		{
			NumUtil.appendIntField(buff, term.getXMonths(), 2);
			NumUtil.appendIntField(buff, term.getYDays(), 2);
		}

		return buff.toString();
	}

	/**
	 * Parse the value into a term.
	 * 
	 * @param locale
	 *            the locale
	 * @param text
	 *            The string to parse, can be null.
	 * @param bStrict
	 *            Enforces strict parsing if true.
	 * @param field
	 *            Name of field being parsed, used in report error messages and
	 *            can be null.
	 * @return The object value parsed from the string, can be null if the text
	 *         string is null or empty.
	 * @throws ReasonException
	 */
	public Term parseTerm(Locale locale, String text, boolean bStrict,
		String field) throws ReasonException
	{
		if (text == null)
		{
			return null;
		}

		int len = text.length();

		if (len == 0)
		{
			return null;
		}

		int index = 0;
		int pattern = 0;
		char ch;

		int months = 0;
		int days = 0;
		int day = 0;
		int xMonths = 0;
		int yDays = 0;

		// The locale's case rules apply, so lowercase input matches the translated codes.
		text = text.toUpperCase(locale);

		ch = text.charAt(index);
		// A leading digit starts the months-and-day prefix, which needs at least four characters:
		// two for months and two for the day or the last code.
		if (Character.isDigit(ch))
		{
			if (len < 4)
			{
				throw new ReasonException(":%CORE_INV_TERM:$", new Object[]
				{ text }, field);
			}

			pattern |= Term.MONTHS;
			months = NumUtil.parseIntField(text, index, 2);
			index += 2;

			String last = ReasonMessage.translate(locale,
				":%CORE_TERM_LASTCODE", null);

			ch = text.charAt(index);
			if (Character.isDigit(ch))
			{
				pattern |= Term.DAY;
				day = NumUtil.parseIntField(text, index, 2);
			}
			else if (text.substring(index, index + last.length()).equals(last))
			{
				pattern |= Term.LASTDAY;
			}
			else
			{
				throw new ReasonException(":%CORE_INV_TERM:$", new Object[]
				{ text }, field);
			}

			// The index moves by two even when the last code matched, so the code is taken to fill
			// the day's two positions.
			index += 2;
			// 0 marks the end of the text; the tail check below is then skipped.
			ch = (index < len) ? text.charAt(index) : 0;
		}

		// At most one four-character tail is read: a code letter plus three digits, or four digits
		// for xMonths and yDays. After the prefix this totals 8 characters, matching
		// MAX_TERM_LENGTH.
		if (index < len)
		{
			if (len < index + 4)
			{
				throw new ReasonException(":%CORE_INV_TERM:$", new Object[]
				{ text }, field);
			}

			// Codes are told apart by their first character only, tried in this order.
			if ((pattern & Term.MONTHS) == 0 && ch == ReasonMessage.translate(locale, ":%CORE_TERM_RELMONTH",
				null).charAt(0))
			{
				pattern |= Term.RELMONTH;
				months = NumUtil.parseIntField(text, index + 1, 3);
				index += 4;
			}
			else if (ch == ReasonMessage.translate(locale, ":%CORE_TERM_RELDAY",
				null).charAt(0))
			{
				pattern |= Term.DAYS;
				days = NumUtil.parseIntField(text, index + 1, 3);
				index += 4;
			}
			else if (ch == ReasonMessage.translate(locale,
				":%CORE_TERM_INPUTDAY", null).charAt(0))
			{
				pattern |= Term.INPUTDAYS;
				days = NumUtil.parseIntField(text, index + 1, 3);
				index += 4;
			}
			else if (ch == ReasonMessage.translate(locale,
				":%CORE_TERM_ENDOFMONTH", null).charAt(0))
			{
				pattern |= Term.ENDOFMONTH;
				days = NumUtil.parseIntField(text, index + 1, 3);
				index += 4;
			}
			else if (Character.isDigit(ch))
			{
				pattern |= Term.XXYY;
				xMonths = NumUtil.parseIntField(text, index, 2);
				yDays = NumUtil.parseIntField(text, index + 2, 2);
				index += 4;
			}
			else
			{
				throw new ReasonException(":%CORE_INV_TERM:$", new Object[]
				{ text }, field);
			}
		}

		if (index < len)
		{
			throw new ReasonException(":%CORE_INV_TERM:$", new Object[]
			{ text }, field);
		}

		// Segments not read stay 0; the pattern records which ones were read.
		return new Term(pattern, months, days, day, xMonths, yDays);
	}

	/**
	 * Parse the value into a term.
	 * 
	 * @param locale
	 *            the locale
	 * @param text
	 *            The string to parse, can be null.
	 * @param bStrict
	 *            Enforces strict parsing if true.
	 * @return The object value parsed from the string, can be null if the text
	 *         string is null or empty.
	 * @throws ReasonException
	 */
	public Term parseTerm(Locale locale, String text, boolean bStrict)
		throws ReasonException
	{
		return parseTerm(locale, text, bStrict, null);
	}

	/**
	 * Validate the in-memory value of this term type.
	 * 
	 * @param value
	 *            The input value to validate.
	 * @param field
	 *            Name of field being parsed, used in report error messages and
	 *            can be null.
	 * @throws ReasonException
	 */
	public void validateTerm(Term value, String field) throws ReasonException
	{
		// Only null is checked; any non-null Term is accepted.
		if (value == null)
		{
			if (m_allowBlank)
			{
				return;
			}
			else
			{
				throw new ReasonException(":%CORE_VAL_REQUIRED", null, field);
			}
		}
	}

	/**
	 * Validate the in-memory value of this term type.
	 * 
	 * @param value
	 *            The input value to validate.
	 * @throws ReasonException
	 */
	public void validateTerm(Term value) throws ReasonException
	{
		validateTerm(value, null);
	}

	@Override
	public IType<Term> clone()
	{
		try
		{
			return super.clone();
		}
		catch (Exception e)
		{
			// A clone failure is raised as an unchecked error, so callers never handle a checked
			// exception here.
			throw new InternalError("Failed to clone " + toString());
		}
	}

	@Override
	public boolean same(IType<?> obj)
	{
		// Sameness depends on the blank setting alone.
		if (obj instanceof TypeTerm == false)
			return false;

		TypeTerm other = (TypeTerm) obj;
		return m_allowBlank == other.m_allowBlank;
	}

	@Override
	public String toString()
	{
		return Types.getName(this);
	}

	@Override
	public String getSchemaType()
	{
		// Exposed in schemas as an XML Schema string.
		return "string";
	}

	@Override
	public String getSchemaNameSpace()
	{
		return "http://www.w3.org/2001/XMLSchema";
	}

	@Override
	public int getDBModelType()
	{
		return 23;
	}

	@Override
	public Class<?> getJavaType()
	{
		return Term.class;
	}

	@Override
	public char validateAndFormatChar(char ch, Locale locale)
		throws ReasonException
	{
		// Digits pass unchanged; letters are uppercased and must match the first character of one
		// of the five term codes.
		if (Character.isDigit(ch))
		{
			return ch;
		}
		else
		{
			ch = Character.toUpperCase(ch);

			char chDay = ReasonMessage.translate(locale, ":%CORE_TERM_RELDAY",
				null).charAt(0);
			char chMonth = ReasonMessage.translate(locale,
				":%CORE_TERM_RELMONTH", null).charAt(0);
			char chlast = ReasonMessage.translate(locale,
				":%CORE_TERM_LASTCODE", null).charAt(0);
			char chInput = ReasonMessage.translate(locale,
				":%CORE_TERM_INPUTDAY", null).charAt(0);
			char chEndOfMonth = ReasonMessage.translate(locale,
				":%CORE_TERM_ENDOFMONTH", null).charAt(0);

			if (ch == chDay || ch == chMonth || ch == chlast || ch == chInput
				|| ch == chEndOfMonth)
			{
				return ch;
			}
		}

		throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[]
		{ String.valueOf(ch) });
	}
}
