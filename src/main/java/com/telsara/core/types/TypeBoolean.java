/*
 * Gives Boolean values a type. It converts them to and from text in two forms: the XML form
 * through BoolUtil (constructValue, convertToText) and the display form (format, parse). It also
 * compares and validates them. Null and blank text stand for each other in both forms.
 * Serialization writes a Reference holding the registered name, so a deserialized copy resolves to
 * the instance registered under that name.
 */
package com.telsara.core.types;

import com.telsara.core.BoolUtil;
import com.telsara.core.Format;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Implements a type for representing a flag in a Boolean object. Blank text stands for no value.
 */
public class TypeBoolean extends TypeCodaType<Boolean> implements Serializable
{
	public TypeBoolean()
	{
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
		// The same reference, including both null, is equal before any cast is tried.
		if (valueA == valueB)
			return 0;

		// Null sorts before any non-null value; false sorts before true.
		if (valueA == null)
			return -1;
		if (valueB == null)
			return 1;

		try
		{
			// A non-Boolean argument makes the cast throw ClassCastException, which is reported as
			// a reason instead.
			return ((Boolean)valueA).compareTo((Boolean)valueB);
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
		// Boolean order does not depend on the locale.
		return compare(valueA, valueB);
	}

	@Override
	public Boolean constructValue(String strValue)
	{
		if (strValue == null || strValue.length() == 0)
			return null;

		// Non-empty text is read in BoolUtil's XML form, the same form convertToText writes.
		return BoolUtil.boolFromXML(strValue);
	}

	@Override
	public String convertToText(Object value)
	{
		return value == null ? null : BoolUtil.boolToXML((Boolean)value);
	}

	@Override
	public int getMaxLength()
	{
		// The length of "false".
		return 5;
	}

	@Override
	public int getAlignment()
	{
		return 0;
	}

	@Override
	public boolean isUpperRequired()
	{
		return false;
	}

	@Override
	public boolean getAllowBlank()
	{
		// Blank parses to null, which leaves an option at its default.
		return true;
	}

	@Override
	public String format(Locale locale, Object obj) throws ReasonException
	{
		// Null formats as empty text, which parse turns back into null.
		if (obj == null)
			return "";

		try
		{
			// The display text is the Format message for true or false, translated for the given
			// locale.
			return ReasonMessage.translate(locale,
				((Boolean)obj).booleanValue() ? Format.BOOL_TRUE : Format.BOOL_FALSE, null);
		}
		catch (ClassCastException e)
		{
			throw new ReasonException(":%CORE_FORMATARG_BAD", null);
		}
	}

	@Override
	public Boolean parse(Locale locale, String text, boolean bStrict, String field)
		throws ReasonException
	{
		// Only "true" and "false" are accepted, in any case.
		if (text == null || text.length() == 0)
			return null;
		// The locale is not used here. The text is matched against BoolUtil's strings, ignoring
		// case.
		if (BoolUtil.TRUE_STR.equalsIgnoreCase(text))
			return Boolean.TRUE;
		if (BoolUtil.FALSE_STR.equalsIgnoreCase(text))
			return Boolean.FALSE;

		// Any other text fails, with the text as the message argument and the field named.
		throw new ReasonException(Format.BOOL_BAD_STRING, new Object[] { text }, field);
	}

	@Override
	public Boolean parse(Locale locale, String text, boolean bStrict)
		throws ReasonException
	{
		return parse(locale, text, bStrict, null);
	}

	@Override
	public void validate(Object obj, String field) throws ReasonException
	{
		// Null passes, since blank is allowed. A value of any other class fails.
		if (obj != null && !(obj instanceof Boolean))
			throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
	}

	@Override
	public void validate(Object obj) throws ReasonException
	{
		validate(obj, null);
	}

	@Override
	public boolean same(IType<?> obj)
	{
		// There are no settings to compare.
		return obj instanceof TypeBoolean;
	}

	@Override
	public String toString()
	{
		// Prints as the name the type is registered under in Types.
		return Types.getName(this);
	}

	@Override
	public String getSchemaType()
	{
		return "boolean";
	}

	@Override
	public String getSchemaNameSpace()
	{
		return "http://www.w3.org/2001/XMLSchema";
	}

	@Override
	public int getDBModelType()
	{
		return java.sql.Types.BOOLEAN;
	}

	@Override
	public Class<?> getJavaType()
	{
		return Boolean.class;
	}

	@Override
	public char validateAndFormatChar(char ch, Locale locale)
		throws ReasonException
	{
		// Every character is accepted unchanged.
		return ch;
	}
}
