package com.telsara.core.types;

import com.telsara.core.DateUtil;
import com.telsara.core.ReasonException;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class for perform year time string validation and parsing/formatting/
 * compression into a Short data type.
 */
public class TypeYear extends TypeShort
{
 public TypeYear(boolean allowBlank)
 {
	super(allowBlank, 0, 3000, false, false);
 }

	public TypeYear()
	{
		this(false);
	}

 /**
  * Deduce the century for a year below 100, choosing a year no more than 50
  * years after the current year.
  * 
  * @param year
  *          The year to try to deduce the century for.
  * @throws ReasonException
  */
 private static short deduceCentury(short year) throws ReasonException
 {
   // Deduce century for short year. 
   if (year < 100)
   {
 		// UTC is used, so the current year does not depend on the default time zone.
 		Calendar cal = Calendar.getInstance(DateUtil.UTC);
 		short thisYear = (short) cal.get(Calendar.YEAR);
 		// With current year C, century plus year is tried, and if that is more than 50 years ahead
 		// it moves back 100, so results always fall within C-49 to C+50. Only values below 100
 		// change.
 		short century = (short) ((thisYear/100)*100);
 		year += century;
 		if (year > (thisYear + 50))
 		{
   	  	year -= 100;
 		}
   }  
   return year;
 }
 
 @Override
 public Object writeReplace() throws ObjectStreamException
 {
 	return new Reference(this);
 }
 
 @Override
 public Number parse(Locale locale, String str, boolean bStrict, String field)
		throws ReasonException
 {
   // A null result from the base parse stays null.
   Number year = super.parse(locale, str, bStrict, field);
   if (year != null)
   {
   	// Two-digit years are expanded here as well, so this path and parseYear agree.
   	year = Short.valueOf(deduceCentury((year).shortValue()));
   }
  return year;
 }  

/**
 * Parse the text as a year.
 * 
 * @param locale
 *            the Locale to use to parse text.
 * @param str
 *            The text to parse.
 * @return The parsed short value.
 * @param bStrict
 *            If true then enforce strict format.
 * @throws ReasonException
 */
@Override
public short parseShort(Locale locale, String str, boolean bStrict)
		throws ReasonException
{
	return parseYear(locale, str, bStrict, null);
}

/**
 * Parse the text as a year.
 * 
 * @param locale
 *            the Locale to use to parse text.
 * @param str
 *            The text to parse.
 * @return The parsed short value.
 * @param bStrict
 *            If true then enforce strict format.
 * @param field
 *            Name of field being parsed, used in report error messages.
 * @throws ReasonException
 */
@Override
public short parseShort(Locale locale, String str, boolean bStrict, String field)
		throws ReasonException
{
	return parseYear(locale, str, bStrict, field);
}
 
/**
 * Parse the text as a year.
 * 
 * @param locale
 *            the Locale to use to parse text.
 * @param str
 *            The text to parse.
 * @return The parsed short value.
 * @param bStrict
 *            If true then enforce strict format.
 * @param field
 *            Name of field being parsed, used in report error messages.
 * @throws ReasonException
 */
public short parseYear(Locale locale, String str, boolean bStrict,
		String field) throws ReasonException
{
	// Parse as a short.
	short year = super.parseShort(locale, str, bStrict, field);

	// Deduce century when deemed necessary.
	year = deduceCentury(year);

	return year;
}

 @Override
 public boolean same(IType<?> obj)
 {
 	if (obj instanceof TypeYear == false)
 		return false;
 	
 	return super.same(obj);
 }

  @Override
  public char validateAndFormatChar(char ch, Locale locale) throws ReasonException
  {
  	// Only digits may be typed; signs and separators are rejected.
  	if (Character.isDigit(ch))
  		return ch;
  	else
  		throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[] {String.valueOf(ch)});
  	
  }
 
}
