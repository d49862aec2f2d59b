package com.telsara.core.types;

import com.telsara.core.DateUtil;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.SoftDate;
import com.telsara.core.StringUtil;
import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Object that represents data type - java.util.Date/SoftDate .
 * 
 * <p>
 * Constructor arguments are used to control behaviour of dates.
 * 
 * <p>
 * The TimeZone property is also specified in the constructor.
 */
public class TypeDate 
	extends TypeCodaType<Object>
	implements Serializable
{
    /** reported max length for dates stored as text. */
    public static final int SOFT_DATE_LENGTH = 24;
    	
    /**
     * enums for date fields.
     */
    private static final int YEAR = 0;
    private static final int MONTH = 1;
    private static final int DAY = 2;
    private static final int HOUR = 3;
    private static final int MINUTE = 4;
    private static final int SECOND = 5;
    
    /** mapping arrays.  maps index to field for mis-ordered hard dates. */
    private static final int[][] s_indexToFieldMapper = {

        { DAY, YEAR, MONTH, HOUR, MINUTE, SECOND },
        { DAY, MONTH, YEAR, HOUR, MINUTE, SECOND },
        { YEAR, MONTH, DAY, HOUR, MINUTE, SECOND }
    };
    
    /** maps field to index */
    private static final int[][] s_fieldToIndexMapper = {
        
        { MONTH, DAY, YEAR, HOUR, MINUTE, SECOND },
        { DAY, MONTH, YEAR, HOUR, MINUTE, SECOND },
        { YEAR, MONTH, DAY, HOUR, MINUTE, SECOND }
    };
    
    /** maps hard date field to calendar field. */
    private static final int[] s_calMapper = {
     
        Calendar.YEAR, Calendar.MONTH,
        Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
        Calendar.SECOND
    };
    /** name of months - full. */
    private static final String[] s_fullMonth = {
        
        ":%CORE_JANUARY", ":%CORE_FEBRUARY", ":%CORE_MARCH",
        ":%CORE_APRIL", ":%CORE_MAY", ":%CORE_JUNE",
        ":%CORE_JULY", ":%CORE_AUGUST", ":%CORE_SEPTEMBER",
        ":%CORE_OCTOBER", ":%CORE_NOVEMBER", ":%CORE_DECEMBER"
    };
    /** name of month - abbreviated. */
    private static final String[] s_abrevMonth = {
        
        ":%CORE_JAN", ":%CORE_FEB", ":%CORE_MAR",
        ":%CORE_APR", ":%CORE_SMAY", ":%CORE_JUN",
        ":%CORE_JUL", ":%CORE_AUG", ":%CORE_SEP",
        ":%CORE_OCT", ":%CORE_NOV", ":%CORE_DEC"
    };
    /** identifiers for soft refs. */
    private static final String[] s_softRef = {
    
        null,
        ":%CORE_TODAY", ":%CORE_WORKING_DAY",
        ":%CORE_WC", ":%CORE_WE", ":%CORE_MC",
        ":%CORE_ME", ":%CORE_PC", ":%CORE_PE",
        ":%CORE_YC", ":%CORE_YE", ":%CORE_FC",
        ":%CORE_FE", ":%CORE_TC", ":%CORE_TE"
    };

    /** units of offset. */
    private static final String[] s_softOffUnit = {

        ":%CORE_DAY_UNIT", ":%CORE_WORKING_DAY"
    };

    /** the database model type of this type.  If @ref m_allowSoft is true,
     * this value is ignored by <code>getDBModelType</code>.
     */
    private int m_dbModelType;
    
    /** True if the date part should be shown or parsed. */
    private boolean m_showDate;
    
    /** True if the time part should be shown or parsed. */
    private boolean m_showTime;
    
    /** True if hard date is allowed. */
    private boolean m_allowHard;
    
    /** True if soft date is allowed. */
    private boolean m_allowSoft;
    
    /** True if fields are allowed to be blank. */
    private boolean m_allowBlank = true;

    /**
     * Stays null when the constructor gets a null zone. The parse and format methods here take
     * their zone as an argument and fall back to UTC.
     */
    private TimeZone m_tz = null;

	/**
	 * Constructs instance of TypeDate with a
	 * particular <code>tz</code> and
	 * <code>dbModelType</code>.
	 *
     * @param tz timezone.
     * @param showDate If true, date part of value is shown.
     * @param showTime If true, time part is shown.
     * @param allowHard If true, allow hard date
     * @param allowSoft If true, allow soft date
     * @param allowBlank If true, allow blank dates.
     * @param dbModelType the database model type.
     */
    public TypeDate(TimeZone tz, boolean showDate, boolean showTime, 
            boolean allowHard, boolean allowSoft, boolean allowBlank,
            int dbModelType) 
    {
        if(tz != null) m_tz = tz;
    	m_showDate = showDate;
        m_showTime = showTime;
        m_allowHard = allowHard;
        m_allowSoft = allowSoft;
        m_allowBlank = allowBlank;
        m_dbModelType = dbModelType;
    }
    


	/**
	 * Constructs instance of TypeDate with a
	 * particular <code>tz</code>.
	 *
     * @param tz timezone.
     * @param showDate If true, date part of value is shown.
     * @param showTime If true, time part is shown.
     * @param allowHard If true, allow hard date
     * @param allowSoft If true, allow soft date
     * @param allowBlank If true, allow blank dates.
     */
    public TypeDate(TimeZone tz, boolean showDate, boolean showTime, 
            boolean allowHard, boolean allowSoft, boolean allowBlank) 
    {
        // Uses 7 as the model type. getDBModelType ignores it whenever soft dates are allowed.
        this(tz, showDate, showTime, allowHard, allowSoft, allowBlank, 7);
    }
    
	/**
	 * Constructs instance of TypeDate with
	 * no time zone. 
	 *
     * @param showDate If true, date part of value is shown.
     * @param showTime If true, time part is shown.
     * @param allowBlank If true, allow blank dates.
     */
    public TypeDate(boolean showDate, boolean showTime, boolean allowBlank) 
    {
        // Hard dates only, soft dates rejected.
        this(null, showDate, showTime, true, false, allowBlank, 7);
    }
    
	/**
	 * Constructs instance of TypeDate with a
	 * <code>dbModelType</code>.
	 *
     * @param showDate If true, date part of value is shown.
     * @param showTime If true, time part is shown.
     * @param allowBlank If true, allow blank dates.
     * @param dbModelType the database model type.
     */
    public TypeDate(boolean showDate, boolean showTime, boolean allowBlank, 
            int dbModelType)
    {
    	this(null, showDate, showTime, true, false, allowBlank, dbModelType);
    }
	/**
	 * Returns a localised separator.
	 * 
	 * @param locale locale.
	 * @param key the message key without its ":%" prefix, e.g. CORE_TIME_SEP.
	 * 
	 * @return the separator text for the locale.
	 */
	public static String getSeperator(Locale locale, String key)
	{
	    return ReasonMessage.translate(locale, ":%" + key, null);
	}
	/**
	 * Returns a localised month name.
	 * 
	 * @param locale locale.
	 * @param month the month-number starting with 0 as January.
	 * @param shortFormat if <code>true</code> return a short/abbreviated format.
	 * 
	 * @return the month-string adjusted by the locale and
	 *         its short/abbreviated format.
	 */
	public static String getLocalisedMonth
		(Locale locale, int month, boolean shortFormat)
	{
	    // month must be 0 to 11. Any other value throws ArrayIndexOutOfBoundsException.
	    if(shortFormat) 
	    {
	        return ReasonMessage.translate(locale, s_abrevMonth[month], null);
	    }
	    else
	    {
	        return ReasonMessage.translate(locale, s_fullMonth[month], null);
	    }
	}
    /**
     * Flags blank dates are allowed or not.
     */
    public boolean getAllowBlank() 
    {
        return m_allowBlank;
    }
 
    /**
     * Flags whether hard dates are valid or not.
     */
    public boolean getAllowHard() 
    {
    	return m_allowHard;
    }

    /**
     * Flags whether soft dates are valid or not.
     */
    public boolean getAllowSoft() 
    {
        return m_allowSoft;
    }

    /**
     * Flags whether date component should be shown or allowed.
     */
    public boolean getShowDate()
    {
        return m_showDate;
    }

    /**
     * Flags whether time component should be shown or allowed.
     */
    public boolean getShowTime()
    {
        return m_showTime;
    }
    
    /**
     * Returns TimeZone.
     */
    public TimeZone getTimeZone()
    {
    	return m_tz;
    }

    /** 
     * parses a date field and returns its numeric value.
     * @param field input string - digits or a (partial) month name.
     * @param bShort flags if entry was short.
     * @return the number, or for a month name the month number starting at 1. 
     * @throws Exception if field is invalid.
     */
    private int parseField(Locale locale, String field, boolean bShort) throws Exception {
    
        // The whole field must be digits. Something like "12a" throws NumberFormatException, which
        // the caller turns into a bad date.
        if (Character.isDigit(field.charAt(0))) {
            int val = Integer.parseInt(field);
            return val;
        }
        field = field.toUpperCase();
    
        String[] monthKeys = s_fullMonth;
        int match = -1;
        for (int i=0; i<monthKeys.length; i++) {
    
            String month = ReasonMessage.translate(locale, monthKeys[i], null);
            month = month.toUpperCase();
            // An exact match wins at once, even if another name also starts with the entered text.
            if(month.equals(field)) return i+1;
    
            // A prefix needs at least three characters. A prefix that matches two month names is
            // rejected as ambiguous. Only full names are compared, so an abbreviation is accepted
            // only if it is a prefix of the full name.
            if (month.startsWith(field) &&
                field.length() >= 3) {
    
                if (match >= 0) throw new Exception();
                match = i;
            }
        }
    
        if (match < 0) {
            throw new Exception();
        }
    
        return match+1;
    }

    /** 
     * formats an int field to a string.
     * @param width - width of field.
     * @param value - int value.
     * @return String containing padded int.
     */
    private static String formatIntField(int width, int value) {

        // A negative value such as -5 is already two characters long, so width 2 adds no padding.
        String text = Integer.toString(value);

        StringBuilder buff = new StringBuilder(width);
        int pad = width - text.length();
        while (pad-- > 0) {
            buff.append('0');
        }

        buff.append(text);

        return buff.toString();
    }

    /** 
     * formats a signed int field to a string.
     * @param value - int value.
     * @return String containing the int with a leading sign.
     */
    private static String formatSoftIntField(int value) {

        // Zero and positive values get an explicit '+': 0 gives "+0", -3 gives "-3".
        StringBuilder buff = new StringBuilder(4);

        //-- add sign 
        if (value >= 0) {
            buff.append('+');
        }
        //-- append number
        buff.append(value);

        return buff.toString();
    }
    
    /**
     * Replaces this type with a reference when serialized.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        // Serialization writes a Reference built from this instance in place of the TypeDate.
        return new Reference(this);
    }
    
    /**
     * Compare two date domains according to the 
	 * natural ordering of the type. This ordering
     * for this type should consistent with equals.
	 * Null values are always treated as less than
	 * non-null values and, if both values null,
	 * they are equal.
     * @param valueA the first object.
     * @param valueB the second object.
	 * @return negative int if valueA < valueB, 
	 * 0 if valueA = valueB, and positive int if valueA > valueB.
	 */ 
    public int compare(Object valueA, Object valueB) throws ReasonException {
    
        //-- are they the same object?
        if(valueA == valueB) return 0;
    
        //-- are either of them null?
        if(valueA == null) return -1;
        if(valueB == null) return 1;
    
		try
		{
			// A Date compared with a SoftDate, or any non-Comparable value, ends up as the
			// bad-compare error.
			return ((Comparable)valueA).compareTo(valueB);
		}
		catch(ClassCastException e)
		{
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
		}
    }
    
    /**
     * Compare two domains according to the 
	 * natural ordering of the type. This ordering
     * for this type should consistent with equals.
	 * Null values are always treated as less than
	 * non-null values and, if both values null,
	 * they are equal.
     * @param locale the current locale.
     * @param valueA the first date.
     * @param valueB the second date.
	 * @return negative int if valueA < valueB, 
	 * 0 if valueA = valueB, and positive int if valueA > valueB.
	 */ 
    public int compare(Locale locale, Object valueA, Object valueB) throws ReasonException
    {
        try
        {
            // Only Date or null is accepted here. A SoftDate gives the bad-compare error.
            return compare(locale, (Date)valueA, (Date)valueB);
        }
        catch(ClassCastException e)
        {
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }
    
    /**
	 * @param strValue the string containing the ISO8601-date.
	 * @return  a date created from the string.
	 */ 
	public Object constructValue(String strValue)
	{
        return DateUtil.dateFromXML(strValue);
	}

    /**
     * Writes out a string representation of date suitable for
	 * outputing in xml dataset.
     *
     * @param value - object representing value of this type,
	 * @return string of date.
     */
    public String convertToText(Object value)
    {
        return DateUtil.dateToXML(value);
    } 
    
    /**
     * Returns length of stream that should be sufficient
     * to contain a representation of any value of this type.  
     * Returns -1 unless the db model type is 1.
     */
    public int getMaxLength()
    {
        // Model type 1 is reported when both hard and soft dates are allowed, and those values are
        // stored as text.
        if(getDBModelType() == 1) return SOFT_DATE_LENGTH;
        
        return -1; 
    }    

    public int getAlignment() 
    {
    	return 0;
    }

    public boolean isUpperRequired() 
    {
    	return false;
    }
    
    /**
     * formats date for reports & screen displays.
     */  
    public String format(Locale locale, Object obj) throws ReasonException {
        
        return formatDate(locale, obj, true);
    }
    
    /**
     * Tries to parse a string representing a date into the domain.  
     * @throws ReasonException if the string cannot be parsed in the
     * appropriate manner.
     */
    public Object parse(Locale locale, String str, boolean bStrict, String name)
		throws ReasonException
    {
        return parseDate(locale, str, true, bStrict, name);
    }


    public Object parse(Locale locale, String str, boolean bStrict)
		throws ReasonException
    {
    	return parseDate(locale, str, true, bStrict);
    }
    
    /**
     * Validates the value according to the rules for the type. If
     * all is ok, then returns normally.  If not then a ReasonException
	 * is thrown.
     * @param obj the date/softdate.
     * @param name the name of the field - (for error reporting) - can 
     * be null.
     */
    public void validate(Object obj, String name) throws ReasonException
	{
        if(obj == null) {
            
            if(m_allowBlank) return;
            
            throw new ReasonException(":%CORE_VAL_REQUIRED", null, name);
        }
        
        if (obj instanceof Date) {
            
            validateDate((Date)obj, name);
        }
        else if (obj instanceof SoftDate) {
            
            validateSoftDate((SoftDate)obj, name);
        }
        else {
            throw new ReasonException(":%CORE_VALIDATION_FAILED", null, name);
        }
	}


    public void validate(Object obj) throws ReasonException
	{
        validate(obj, null);
    }
    

    /**
	 * Compare two dates in an implementation of the 
	 * {@link java.util.Comparator} interface which 
	 * reflects the natural ordering of the type. 
	 * Null dates are always treated as less than
	 * non-null dates and, if both values null,
	 * they are equal.
     * @param locale the current locale.
     * @param valueA the first date.
     * @param valueB the second date.
	 * @return negative int if valueA < valueB, 
	 * 0 if valueA = valueB, and positive int if valueA > valueB.
	 */ 
    public int compare(Locale locale, Date valueA, Date valueB) throws ReasonException {
    
        //-- handle nulls
        if(valueA == null && valueB != null) return -1;
        if(valueB == null && valueA != null) return 1;

        if(valueA == null && valueB == null) return 0;

        if(valueA.equals(valueB)) return 0;
        
        // Dates compare by instant, so equal times with different objects give 0.
        return valueA.before(valueB) ? -1 : 1;
    }

    /**
     * formats hard date.
     * @param locale current locale.
     * @param date the hard date.
     * @param bShort if true use short format (dd/mm/yy).
     * @return the formatted date.
     */
    public String formatHardDate(Locale locale, Date date, boolean bShort) {
        // Always formats in UTC, whatever zone the type was built with.
        return formatHardDate(locale, DateUtil.UTC, date, bShort);
    }

        
    /**
     * formats hard date.
     * @param locale current locale.
     * @param timeZone the time zone - UTC if null.
     * @param date the hard date.
     * @param bShort if true use short format (dd/mm/yy).
     * @return the formatted date.
     */
    public String formatHardDate(Locale locale, TimeZone timeZone, Date date, boolean bShort) {
        
        if (date == null) return "";
        
        //-- localise the separators
        //-- 0 - date, 1 - space, 2 - time
        String[] sep = new String[3]; 
        sep[0] = ReasonMessage.translate(locale, ":%CORE_DATE_SEP", null);
        sep[1] = " ";
        sep[2] = ReasonMessage.translate(locale, ":%CORE_TIME_SEP", null);
        
        // Separator to put before each output position: positions 1 and 2 get the date separator,
        // hour gets a space, minute and second get the time separator. Nothing is put before the
        // first position shown, so a time-only value starts with the hour.
        int[] sepMap = { 0, 0, 0, 1, 2, 2 };
        
        int order = bShort ? DateUtil.getShortDateOrder(locale) :
                                    DateUtil.getLongDateOrder(locale);
                                    
        int[] fieldMap = s_fieldToIndexMapper[order];
        
        int start = m_showDate ? 0 : HOUR;
        // HOUR is the boundary between the date and time parts. With both flags false, start
        // equals end and the result is "".
        int end = m_showTime ? SECOND + 1 : HOUR;
        
        if(timeZone == null) timeZone = DateUtil.UTC;
        Calendar cal = Calendar.getInstance(timeZone, locale);
        cal.setTime(date);
        
        StringBuilder buff = new StringBuilder();
        
        for (int i = start; i < end; i++) {

            int fld = fieldMap[i];
            int val = cal.get(s_calMapper[fld]);
            String str;
            // The long format uses the translated full name, indexed by the 0-based Calendar
            // month, so no +1 here.
            if (fld == MONTH && !bShort) {
                str = ReasonMessage.translate(locale, s_fullMonth[val], null);
            }
            else {
            	// month adjusted by 1
                if(fld == MONTH) val++;
                str = Integer.toString(val);
                // Pads to two digits but never truncates: day 5 becomes "05", year 2024 stays
                // "2024".
                str = formatIntField(2, val);
            }
            
            if (i > start) buff.append(sep[sepMap[i]]);
            buff.append(str);
        }
        
        return buff.toString();
    }


    /**
     * formats soft date.
     * @param locale current locale.
     * @param sd the soft date.
     * @return the formatted date.
     */
    public String formatSoftDate(Locale locale, SoftDate sd) {

        if (sd == null) return "";
        
        StringBuilder buff = new StringBuilder();
        
        // Layout: signed multiplier, translated reference name, signed offset, then the unit name
        // only when a unit is set. The multiplier is written even when it is 0.
        buff.append(formatSoftIntField(sd.getMultiplier()));
        // The reference point must be from 1 to 14. Slot 0 holds null.
        String refFmt = s_softRef[sd.getReferencePoint()];
        String ref = ReasonMessage.translate(locale, refFmt, null);
        buff.append(ref);
        buff.append(formatSoftIntField(sd.getOffset()));
        
        if(sd.getOffsetUnit() != -1) {
            
            String format = s_softOffUnit[sd.getOffsetUnit()];
            buff.append(ReasonMessage.translate(locale, format, null));
        }
        
        return buff.toString();
    }
    
    /**
     * formats a hard or soft date.
     * @param locale current locale.
     * @param obj date.
     * @param bShort if true use short format (dd/mm/yy).
     * @return the formatted date.
     */
    public String formatDate(Locale locale, Object obj, boolean bShort) throws ReasonException {

        if (obj == null) return "";
        
        if (obj instanceof Date) return formatHardDate(locale, (Date)obj, bShort);
        
        if (obj instanceof SoftDate) return formatSoftDate(locale, (SoftDate)obj);
        
        throw new ReasonException(":%CORE_FORMATARG_BAD", null);
    }

    /**
     * creates an exception on a date parse error.
     * @param str the string.
     * @param bTest if true, is being tested.
     * @return null..
     */
    private static Date badDate(String str, boolean bTest, String name) throws ReasonException {
        
        // In test mode the caller gets null rather than an exception, which lets it try another
        // syntax.
        if (bTest) return null;
        
        throw new ReasonException(":%CORE_INV_DATE:$", new Object[] { str }, name);
    }

	/** 
	 * tries to split date up to separate in to year, month and day components.
	 * @param order date order
	 * @param fields is field array - if the first field is significant in length and digits, 
	 * then it is split up.
	 * @return a possible revised field array.
	 */
	private String[] splitDate(int order, String[] fields) throws ReasonException {
	    
	    // An empty array is returned unchanged.
	    if (fields.length == 0) return fields;
	    
	    String str = fields[0];
	    int len = str.length();
	    // Only a first field that starts with a digit and has at least five characters is split.
	    if (!Character.isDigit(str.charAt(0)) || len < 5) return fields;
	    
	    String[] split = new String[fields.length + 2];
	    // Splits an unseparated run of digits into three fields. Year-first: "20240315" gives
	    // "2024","03","15". Otherwise the year takes 2 digits below length 7, else 4: "150324"
	    // gives "15","03","24", "15032024" gives "15","03","2024", "10324" gives "1","03","24".
	    // Later fields shift up by two.
	    switch (order) {
	        
	        case 2:
	        
	            //-- year first
		        split[2] = str.substring(len-2);
		        split[1] = str.substring(len-4, len-2);
		        split[0] = str.substring(0, len-4);
		        
		        break;
		        
		    default:
		        
		        int yLen = len < 7 ? 2 : 4;
		        int soy = len - yLen;
		            
		        //-- take a ddmmyy or ddmmyyyy
		        split[2] = str.substring(soy);
		        split[1] = str.substring(soy-2, soy);
		        split[0] = str.substring(0, soy-2);
	    }
	    
	    for (int i=1; i<fields.length; i++) {
	        split[i+2] = fields[i];
	    }
	    
	    return split;
	}

	protected Date parseHardDate(Locale locale, TimeZone timeZone, String str, 
	    								boolean bShort, boolean bStrict, boolean bTest, String name) throws ReasonException {
	    								       
	    // Empty input gives null, even when blanks are not allowed. That check belongs to
	    // validate.
	    if (str == null || str.length() == 0) return null;

        if(timeZone == null) timeZone = DateUtil.UTC;

        //-- split the string into date fields.
	    String[] fields = StringUtil.scan(str);
	
	    //-- usded to determine which fields entered.
        int order = bShort ? DateUtil.getShortDateOrder(locale) :
                                    DateUtil.getLongDateOrder(locale);
	    // Splitting only applies when a date is expected, so a time-only "123000" is left alone.
	    if (m_showDate) {
	        fields = splitDate(order, fields);
	    }
        
	    int alpha = 0;
	    int num = 0;
	    for (int i=0; i<fields.length; i++) {
	        if (Character.isDigit(fields[i].charAt(0))) num++;
	        else alpha++;
	    }
	    // At most one field may be a month name.
	    if (alpha > 1) return badDate(str, bTest, name);;

	    // Date and time: at least three fields, and at most six numbers, or five numbers plus one
	    // month name. Missing time fields become 0.
	    if (m_showDate && m_showTime) {
	        if (fields.length < 3) return badDate(str, bTest, name);
	        if (alpha == 0 && num > 6 || alpha == 1 && num > 5) return badDate(str, bTest, name);
	    }
	    else if (m_showDate) {
	        // Date only: exactly three numbers, or two numbers and one month name.
	        if (alpha == 0 && num != 3 || alpha == 1 && num != 2) return badDate(str, bTest, name);
	    }
	    else if (m_showTime) {
	        // Time only: one to three numbers, and no names.
	        if (alpha > 0 || num < 1 || num > 3) return badDate(str, bTest, name);
	    }
	    
	    Calendar cal = Calendar.getInstance(timeZone, locale);
	
	    // Indexed by field (YEAR, MONTH, DAY...), this gives that field's position in the entered
	    // text for the locale order. Order 0 reads month-day-year, 1 day-month-year, 2
	    // year-month-day.
	    int[] indexMap = s_indexToFieldMapper[order];
	    
	    // When the date is hidden, text positions are shifted so the first entered field is the
	    // hour. When the time is hidden, the time fields are padded with 0. If both flags are
	    // false, the result is today at midnight.
	    int offset = m_showDate ? YEAR : HOUR;
	    int end = m_showTime ? SECOND + 1 : HOUR;
	    
	    int year = cal.get(Calendar.YEAR);
	    // Two-digit years are pivoted around the current year in the given zone. In 2024 the
	    // century is 2000, so "30" gives 2030, but "80" gives 2080, which is more than 50 years
	    // ahead, so it becomes 1980. Years from 100 to 9999 are kept as typed.
	    int century = year / 100 * 100;
	    
	    int[] fieldVal = new int[SECOND + 1];
	    
	    try {
	    
            for (int i=0; i < SECOND + 1; i++) {
                
                if (i < offset) {
                
		            // Fields before the first entered one come from the current date in the given
		            // zone.
		            fieldVal[i] = cal.get(s_calMapper[i]);
		            
                    continue;
		        }
		        
		        int fld = indexMap[i] - offset;
		        int val;
		        
		        // A field past the shown part, or past the end of the entered text, becomes 0. For
		        // example, "15/03/2024 14" gives 14:00:00.
		        boolean pad = i >= end || fld >= fields.length;
		        val = (pad) ? 0 : parseField(locale, fields[fld], bShort);
		        
		        switch (i) {
		            
		            case YEAR:
		                
	                    // Years above 9999 are rejected before pivoting.
	                    if (val > 9999) return badDate(str, bTest, name);
		                if (val < 100) {
		                    val += century;
		                    if (val > year + 50)
                            {
                                val -= 100;    
                            }
		                }
		                
		                break;
		                
		            case MONTH:
		                
		                // The text month is 1-based (month names return 1 to 12), while
		                // Calendar.MONTH is 0-based.
		                val--;
		                
		                break;
		        }
		            
			    fieldVal[i] = val;
		    }    
	    }
	    catch(Exception ex) {
	        
	        // Any parse failure (number format, ambiguous or unknown month) is reported as a bad
	        // date, or returns null in test mode.
	        return badDate(str, bTest, name);
	    }
	    
	    //-- set the result
	    cal.set(Calendar.MILLISECOND, 0);
	    for (int i=0; i<SECOND+1; i++) {
	        cal.set(s_calMapper[i], fieldVal[i]);
	    }
	    
	    // Calendar fields are set leniently, so out-of-range values roll over (31 in a 30-day
	    // month becomes the 1st of the next month; hour 24 becomes 00 next day). Reading each
	    // field back and comparing catches this. Unlike badDate, this always throws, even in test
	    // mode, so a well-formed but impossible date never falls through to soft-date parsing.
	    for (int i=0; i<SECOND+1; i++) {
	        
            if (cal.get(s_calMapper[i]) != fieldVal[i]) {
                throw new ReasonException(":%CORE_INV_DATE:$", new Object[] { str }, name);
            }
	    }
	    
	    return cal.getTime();
	}
	
	/**
	 * parses a hard date.
	 * @param locale current locale.
	 * @param str the string to be parsed.
	 * @param bShort is true if short date is in force.
	 * @param bStrict if true parse strictly.
	 * @return the parsed date.
	 */
	public Date parseHardDate(Locale locale, String str, boolean bShort, boolean bStrict)
	                     throws ReasonException {
	    return parseHardDate(locale, null, str, bShort, bStrict, false,  null);
	}

	/**
	 * parses a hard date.
	 * @param locale current locale.
	 * @param str the string to be parsed.
	 * @param bShort is true if short date is in force.
	 * @param bStrict if true parse strictly.
	 * @param name is the name of the value being parsed.
	 * @return the parsed date.
	 */
	public Date parseHardDate(Locale locale, String str, 
			boolean bShort, boolean bStrict, String name) throws ReasonException 
	{
		return parseHardDate(locale, null, str, bShort, bStrict, false,  name);
	}
	                     
	/**
	 * parses a hard date.
	 * @param locale current locale.
	 * @param timeZone the TimeZone context.
	 * @param str the string to be parsed.
	 * @param bShort is true if short date is in force.
	 * @param bStrict if true parse strictly.
	 * @param name is the name of the value being parsed.
	 * @return the parsed date.
	 */
	public Date parseHardDate(Locale locale, TimeZone timeZone, String str, 
			boolean bShort, boolean bStrict, String name) 
		throws ReasonException {
	    
	    return parseHardDate(locale, timeZone, str, bShort, bStrict, false,  name);
	}
	
	/**
	 * parses a soft date.
	 * @param locale current locale.
	 * @param str the string to be parsed.
	 * @param bStrict if true parse strictly.
	 * @param name is the name of the value being parsed.
	 * @return the parsed date.
	 */
	public SoftDate parseSoftDate(Locale locale, String str, boolean bStrict, String name) throws ReasonException {
	    
	    // Callers must not pass null. parseDate screens out null and empty input first.
	    str = str.trim();
	    
	    int len = str.length();
	    int index = 0, mult = 0, offset = 0, ref, offUnit;
	    
	    //-- test for empty string.
	    if (index >= len) throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);
	    
	    //-- get the step
	    char ch = str.charAt(index);
	    if (ch == '+' || ch == '-') index++;
	    
	    String mStr = StringUtil.getIntField(str, index);
	    // The multiplier takes at most two digits. A sign with no digits after it leaves the
	    // multiplier at 0.
	    if (mStr.length() > 2) throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);
	    if (mStr.length() > 0) {
	        
	        mult = Integer.parseInt(mStr);
	        if (ch == '-') mult = -mult;
	        
	        index += mStr.length();
	    }

	    //-- and the reference point
	    index = StringUtil.skipSpaces(str, index);
	    // The reference must match a translated name exactly, after upper-casing. Slot 0 is
	    // skipped because it is null.
	    String refField = StringUtil.getAlphaField(str, index).toUpperCase();
	    
	    ref = -1;
	    for (int i=1; i<s_softRef.length; i++) {
	        
	        String refStr = ReasonMessage.translate(locale, s_softRef[i], null);
	        refStr = refStr.toUpperCase();
	        
	        if(refStr.equals(refField)) {
                // If two translations give the same text, the input is rejected as ambiguous.
                if (ref >= 0) throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);

                ref = i;
            }
	    }
	    if (ref < 0) {
            throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);
        }
	    index += refField.length();
	    
	    //-- now try for the offset
	    index = StringUtil.skipSpaces(str, index);
	    if (index < len) {
	        
            ch = str.charAt(index);
            if (ch == '+' || ch == '-') index++;
	        
	        String oStr = StringUtil.getIntField(str, index);
	        if (oStr.length() > 0) {
	            
	            offset = Integer.parseInt(oStr);
	            if (ch == '-') offset = -offset;
	            
	            index += oStr.length();
	        }
	    }
	    
	    //-- now try and get the offset units
	    index = StringUtil.skipSpaces(str, index);
	    // The unit defaults to 0 (days) when the reference point takes an offset, else -1 (no
	    // unit).
	    offUnit = SoftDate.getUseOffset(ref) ? 0 : -1;
	    if (index < len) {
	        
            // Only the first character of each translated unit name is compared, and exactly one
            // character is consumed. If both names start with the same letter, that letter always
            // selects unit 0.
            char offDay = ReasonMessage.translate(locale, ":%CORE_DAY_UNIT", null).charAt(0);
            char offWDay = ReasonMessage.translate(locale, ":%CORE_WORKING_DAY", null).charAt(0);
            
            ch = str.charAt(index++);
            if (ch == offDay || ch == offWDay) {
                offUnit = ch == offDay ? 0 : 1;
            }
            else throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);
	    }
	    
	    //-- check all is ok.
	    if (SoftDate.getMultUnit(ref) == -1 && mult != 0) {
            throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);
        }
	    // A nonzero offset is only accepted for reference points that use offsets.
	    if (!SoftDate.getUseOffset(ref) && offset != 0) {
            throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);
        }
	    // Anything left after the unit character makes the whole string invalid.
	    if (index < len) throw new ReasonException(":%CORE_INV_SOFT_DATE:$", new Object[]{str}, name);
	    
	    return new SoftDate(ref, mult, offset, offUnit);
	}
	
	/**
	 * parses a date into a hard or soft date.
	 * @param locale current locale.
	 * @param str the string to be parsed.
	 * @param bShort is true if short date is in force.
	 * @param bStrict if true parse strictly.
	 * @param name is the name of the value being parsed.
	 * @return the parsed date - must be cast to a date or soft date.
	 */
	public Object parseDate(Locale locale, String str, 
        boolean bShort, boolean bStrict, String name) throws ReasonException
    {
	    
	    if (str == null || str.length() == 0) return null;

	    Object date;
	    
	    //-- try hard date
	    date = parseHardDate(locale, null, str, bShort, bStrict, m_allowSoft, name);
	    if (date != null) return date;
	    
	    //-- try soft date
	    return parseSoftDate(locale, str, bStrict, name);
	}

	public Object parseDate(Locale locale, String str, 
    boolean bShort, boolean bStrict)
		throws ReasonException    
    {
        return parseDate(locale, str, bShort, bStrict, null);
    }

	/**
	 * validates a date.
	 * @param date the date to be validated.
	 */
	public void validateDate(Date date, String name) throws ReasonException {
	    if (date == null) {
        
            //-- allow blanks?
            if(m_allowBlank) return;
        
            //-- no..
            throw new ReasonException(":%CORE_VAL_REQUIRED", null, name);
        }
	    
	    if (!m_allowHard) {
            throw new ReasonException(":%CORE_INV_DATE:D", new Object[] { date });
        }
	    // before/after are strict, so DateUtil.BT and DateUtil.ET themselves pass.
	    if (date.before(DateUtil.BT)) {
            throw new ReasonException(":%CORE_INV_DATE:D", new Object[] { date });
        }
	    if (date.after(DateUtil.ET)) {
            throw new ReasonException(":%CORE_INV_DATE:D", new Object[] { date });
        }
	}
	
	public void validateDate(Date date) throws ReasonException {
        validateDate(date, null);
    }

	/**
	 * validates a softdate.
	 * @param sd the soft date to be validated.
	 */
	public void validateSoftDate(SoftDate sd, String name) throws ReasonException {
	    if (sd == null) {
        
            //-- allow blanks?
            if(m_allowBlank) return;
        
            //-- no..
            throw new ReasonException(":%CORE_VAL_REQUIRED", null, name);
        }

	    if (!m_allowSoft) {
            throw new ReasonException(":%CORE_INV_DATE:D", new Object[] { sd });
        }
	}

	public void validateSoftDate(SoftDate sd) throws ReasonException {
        validateSoftDate(sd, null);
    }
	
	public IType<Object> clone() 
    {
		try
		{
            return (IType<Object>)super.clone();
		}
		catch(Exception e)
		{
			// Any clone failure is turned into an InternalError.
			throw new InternalError("Failed to clone " + toString());
		}
    }

	public boolean same(IType<?> obj) {
        
		if (!(obj instanceof TypeDate)) return false;
        
        TypeDate other = (TypeDate)obj;
        // m_dbModelType is not compared, so types that differ only in model type count as the
        // same.
        return
            m_showDate == other.m_showDate
        &&  m_showTime == other.m_showTime
        &&  m_allowHard == other.m_allowHard
        &&  m_allowSoft == other.m_allowSoft
        &&  m_allowBlank == other.m_allowBlank
        &&  (m_tz == null ? other.m_tz == null :m_tz.equals(other.m_tz));
	}
    
    public String toString() {
        return Types.getName(this);
    }

    /**
     * Returns the XML schema type of this type.
     */
    public String getSchemaType()
    {
        return "dateTime";
    }
    public String getSchemaNameSpace()
    {
        return "http://www.w3.org/2001/XMLSchema";
    }

    /**
     * Gets the database model type.
     * @return 1 for hard and soft dates, 22 for soft dates only,
     * otherwise the type given on construction.
     */
    public int getDBModelType() {

        if(getAllowSoft()) {
        
            if(getAllowHard()) return 1;
            return 22;
        }
        
        return m_dbModelType;
    }
    
    
    /**
     * Gets class of corresponding Java value objects.
     */
    public Class<?> getJavaType() {

        if(m_allowSoft) {

            if(m_allowHard) return Object.class;
            return SoftDate.class;
        }

        return Date.class;
    }

    /**
     * validates a character as being a valid dates character.
     * @param ch the character.
     * @param locale the locale in force.
     * @return ch if it as okay.
     * @throws ReasonException - if invalid char
     */
    public char validateAndFormatChar(char ch, Locale locale) throws ReasonException
    {
        //-- '"' and '@' are rejected, letters are upper-cased
        if (ch == '"') throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[] { String.valueOf(ch) });
        if (Character.isLetter(ch)) return Character.toUpperCase(ch);
        if(Character.isDigit(ch)) return ch;
        if(TypeString.isWildcardCharacter(ch)) return ch;
        if(ch == '.') return ch;
        // '@' is rejected only if TypeString.isWildcardCharacter has not already accepted it. All
        // other characters pass through unchanged.
        if (ch == '@') throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[] { String.valueOf(ch) });
        if(Character.isWhitespace(ch))
        {
            return ch;
        }
        
        return ch;
    }

    //-- dbModel/domain mapping support methods
    public boolean isDomainToDbModelMappingRequired() {
        
        // Mapping is only needed when both kinds are allowed. Those values go through the ISO 8601
        // text form.
        if(getAllowHard() && getAllowSoft()) return true;
        
        return false;
    }
    
    public Object dbModelToDomain(Object dbModel) {
        
        if(getAllowHard() && getAllowSoft()) {
            
            // Expects a String here. Any other type throws ClassCastException.
            return constructValue((String)dbModel);
        }
        else {
            
            return super.dbModelToDomain(dbModel);
        }
    }
    
    public Object domainToDbModel(Object domain) {
        
        if(getAllowHard() && getAllowSoft()) {
            
            return convertToText((Object)domain);
        }
        else {
            
            return (Object)domain;
        }
    }
    
    //-- parameter mapping methods
    public boolean isDomainToDbParameterMappingRequired() {
        
        if(getAllowHard() && getAllowSoft()) return true;
        return false;
    }
    
    public Object domainToDbParameter(Object domain) {
        
        if(getAllowHard() && getAllowSoft()) {
            
            return convertToText((Object)domain);
        }
        else {
            
            return (Object)domain;
        }
    }
}
