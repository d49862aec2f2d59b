package com.telsara.core;

import com.telsara.core.types.TypeDate;
import com.telsara.core.util.ImmutableDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.exolab.castor.types.Duration;

/**
 * Class for providing date utility functions. 
 */
public class DateUtil {
    /**
     * Date field orders.
     */
    public static final int MDY = 0;
    public static final int DMY = 1;
    public static final int YMD = 2;

    /** GMT timezone */
    public static final TimeZone UTC = TimeZone.getTimeZone("GMT");
    
    /** Date which represents the beginning of time, a.k.a. date zero. */
    public static final Date BT = buildHardDate(1753, 0, 1, 0, 0, 0, 0);

    /** Date which represents the end of time */
    public static final Date ET = buildHardDate(3000, 11, 31, 23, 59, 59, 999);
    
    /**
     * Cache to obtain short date format order which is used to parse dates
     */
    private static final CacheHash<Locale, Integer> s_shortDateOrderCache = new CacheHash<Locale, Integer>(new Loader(DateFormat.SHORT));

    /**
     * Cache to obtain long date format order which is used to parse dates
     */
    private static final CacheHash<Locale, Integer> s_longDateOrderCache = new CacheHash<Locale, Integer>(new Loader(DateFormat.LONG));
    
    /**
     * Class for loading date formatting orders into the cache.
     */
    private static class Loader implements CacheHash.Loader<Locale, Integer> {
        private final int m_style;

        public Loader(int moStyle) {
            m_style = moStyle;
        }

        @Override
        public Integer load(Locale moLocale) {
            // Falls back to MDY when the locale's format is not a SimpleDateFormat, because then
            // there is no pattern to inspect.
            int nDateOrder = MDY;
            DateFormat oDF = DateFormat.getDateInstance(m_style, moLocale);
            if (oDF instanceof SimpleDateFormat) {
                SimpleDateFormat oSDF = (SimpleDateFormat) oDF;
                String sPattern = oSDF.toPattern();
                // A missing field gets a fixed position: day 0, month 1, year 99. So a pattern
                // without a year never counts as year-first, and one lacking both day and month
                // reads as day before month.
                int nDPos = sPattern.indexOf('d');
                if (nDPos < 0) {
                    nDPos = 0;
                }
                int nMPos = sPattern.indexOf('M');
                if (nMPos < 0) {
                    nMPos = 1;
                }
                int nYPos = sPattern.indexOf('y');
                if (nYPos < 0) {
                    nYPos = 99;
                }
                // Year is only weighed against month. Year before month gives YMD; otherwise day
                // before month gives DMY; else MDY. Example: "dd/MM/yy" has d=0, M=3, y=6, giving
                // DMY, while "yy/MM/dd" has y=0 before M=3, giving YMD.
                if (nYPos < nMPos) {
                    nDateOrder = YMD;
                } else if (nDPos < nMPos) {
                    nDateOrder = DMY;
                }
            }
            return nDateOrder;
        }
    }

    /**
     * Get the short date field order for the given locale.
     * @param moLocale for which we need the date field order.
     *
     * @return A value of MDY, DMY, or YMD.
     */
    public static int getShortDateOrder(Locale moLocale) {
        int nRet;
        try {
            // A loader failure reported as ReasonException yields MDY instead of propagating.
            nRet = s_shortDateOrderCache.get(moLocale);
        } catch (ReasonException oEx) {
            nRet = MDY;
        }
        return nRet;
    }

    /**
     * Get the long date field order for the given locale.
     * @param moLocale for which we need the date field order.
     * @return A value of MDY, DMY, or YMD.
     */
    public static int getLongDateOrder(Locale moLocale) {
        int nRet;
        try {
            // Same MDY fallback as getShortDateOrder.
            nRet = s_longDateOrderCache.get(moLocale);
        } catch (ReasonException oEx) {
            nRet = MDY;
        }
        return nRet;
    }
    
    /**
     * Populates the specified calendar object from the string representation of the date.
     * 
     * @param oCalendar
     *            Calendar object
     * @param nPos
     *            Position from which to start decoding.
     * @param sXML
     *            Date string
     * 
     * @return Position after decoding the date
     */
    private static int hardDateFromXML(Calendar oCalendar, int nPos, String sXML) {
        // Fields have fixed widths of 4, 2 and 2 digits. After the year and after the month, one
        // non-digit separator is skipped if present, so both "YYYY-MM-DD" and "YYYYMMDD" parse.
        // For "YYYY-MM-DD" the month starts at 5, the day at 8, and the return value is 10.
        int nLen = sXML.length();
        
        int nYear = NumUtil.parseIntField(sXML, nPos, 4);
        oCalendar.set(Calendar.YEAR, nYear);
        nPos += 4;
        // Input ending here leaves month and day as the calendar already had them.
        if (nPos >= nLen)
            return nPos;
        if (!Character.isDigit(sXML.charAt(nPos)))
            nPos++;
        
        // Calendar.MONTH is zero-based, so "03" is stored as 2.
        int nMonth = NumUtil.parseIntField(sXML, nPos, 2) - 1;
        oCalendar.set(Calendar.MONTH, nMonth);
        nPos += 2;
        if (nPos >= nLen)
            return nPos;
        if (!Character.isDigit(sXML.charAt(nPos)))
            nPos++;
        
        int nDay = NumUtil.parseIntField(sXML, nPos, 2);
        oCalendar.set(Calendar.DAY_OF_MONTH, nDay);
        nPos += 2;
        return nPos;
    }

    /**
     * Converts a string-date to a Date object of hard-date type
     * 
     * @param sXML
     *            Date Serial string
     * @return Converted hard-date
     */
    public static Date hardDateFromXML(String sXML) {
        // The calendar starts at the current instant in GMT, and any field the string does not
        // reach keeps its current value. The time is zeroed afterwards, so the result is always
        // midnight GMT.
        Calendar oCalendar = Calendar.getInstance(UTC);
        hardDateFromXML(oCalendar, 0, sXML);
        oCalendar.set(Calendar.HOUR_OF_DAY, 0);
        oCalendar.set(Calendar.MINUTE, 0);
        oCalendar.set(Calendar.SECOND, 0);
        oCalendar.set(Calendar.MILLISECOND, 0);
        return oCalendar.getTime();
    }
    
    /**
     * Populates the Calendar object from the specified time string.
     * 
     * @param oCalendar
     *            Calendar object
     * @param nPos
     *            Position to start decoding from
     * @param sXML
     *            Time string
     * @return Position to end after decoding
     */
    private static int hardTimeFromXML(Calendar oCalendar, int nPos, String sXML) {
        // Zeroed first so that a string stopping after the hour or minute does not keep the
        // current clock time in the remaining fields. Date fields are left untouched.
        oCalendar.set(Calendar.HOUR_OF_DAY, 0);
        oCalendar.set(Calendar.MINUTE, 0);
        oCalendar.set(Calendar.SECOND, 0);
        oCalendar.set(Calendar.MILLISECOND, 0);
        
        int nLen = sXML.length();
        
        int nHour = NumUtil.parseIntField(sXML, nPos, 2);
        oCalendar.set(Calendar.HOUR_OF_DAY, nHour);
        nPos += 2;
        if (nPos >= nLen)
            return nPos;
        if (!Character.isDigit(sXML.charAt(nPos)))
            nPos++;
        
        int nMinute = NumUtil.parseIntField(sXML, nPos, 2);
        oCalendar.set(Calendar.MINUTE, nMinute);
        nPos += 2;
        if (nPos >= nLen)
            return nPos;
        if (!Character.isDigit(sXML.charAt(nPos)))
            nPos++;
        
        int nSecond = NumUtil.parseIntField(sXML, nPos, 2);
        oCalendar.set(Calendar.SECOND, nSecond);
        nPos += 2;
        if (nPos >= nLen)
            return nPos;
        // After the seconds the '.' is optional, and then exactly three digits are read as
        // milliseconds unless 'Z' comes next. For "HH:MM:SS.mmmZ" the fraction sits at 9 to 11 and
        // the return value is 13.
        if (sXML.charAt(nPos) == '.')
            nPos++;
        
        if (nPos < nLen && sXML.charAt(nPos) != 'Z') {
            int nMilliSeconds = NumUtil.parseIntField(sXML, nPos, 3);
            oCalendar.set(Calendar.MILLISECOND, nMilliSeconds);
            nPos += 3;
        }
        
        // Skip the trailing UTC designator.
        if (nPos < nLen && sXML.charAt(nPos) == 'Z') {
            nPos++;
        }
        return nPos;
    }

    /**
     * Converts the specified time string to a Date object.
     * 
     * @param sXML
     *            Time Serial String
     * 
     * @return Converted hard-date
     */
    public static Date hardTimeFromXML(String sXML) {
        // The date part is the current GMT date, since the time parser never sets date fields.
        Calendar oCalendar = Calendar.getInstance(UTC);
        hardTimeFromXML(oCalendar, 0, sXML);
        return oCalendar.getTime();
    }
    
    /**
     * Cache of parsed hard date-times keyed by their XML strings.
     */
    private static final ConcurrentCache<String, Date> s_hardDateTimeFromXML = new ConcurrentCache<String, Date>();
    
    /**
     * Converts the specified date-time string into its corresponding date-time object.
     * A string with a leading numeric field of other than 4 digits and at most 6
     * digits is parsed as a time only.
     * 
     * @param sDateTimeStr
     *            Date Serial String
     * 
     * @return Date value.
     */
	public static Date hardDateTimeFromXML(String sDateTimeStr) {
        // Cached Dates are shared across calls, so only clones leave this method, and a caller
        // changing the returned Date cannot alter the cache.
        Date oRet = (Date) s_hardDateTimeFromXML.get(sDateTimeStr);
        if (oRet == null) {
            Calendar oCalendar = Calendar.getInstance(UTC);
            // A 4 digit leading field is a year; otherwise a short field is an hour
            int nLen = NumUtil.countNumFieldLength(sDateTimeStr, 0);
            // Example: "HH:MM:SS" has a leading field of 2 and "HHMMSS" one of 6, so both are read
            // as times. "YYYY-MM-DD" has 4 and "YYYYMMDD" has 8, so both are read as dates.
            if (nLen != 4 && nLen <= 6) {
                hardTimeFromXML(oCalendar, 0, sDateTimeStr);
            } else {
                oCalendar.set(Calendar.HOUR_OF_DAY, 0);
                oCalendar.set(Calendar.MINUTE, 0);
                oCalendar.set(Calendar.SECOND, 0);
                oCalendar.set(Calendar.MILLISECOND, 0);
                int nPos = hardDateFromXML(oCalendar, 0, sDateTimeStr);
                // The post-increment consumes the character after the date whether or not it is
                // 'T'. The time is parsed only after a literal 'T'.
                if (nPos < sDateTimeStr.length()
                        && sDateTimeStr.charAt(nPos++) == 'T')
                    hardTimeFromXML(oCalendar, nPos, sDateTimeStr);
            }
            oRet = oCalendar.getTime();
            s_hardDateTimeFromXML.put(sDateTimeStr,  oRet);
        }
        return (Date) oRet.clone();
    }

    /**
     * Converts the specified XML string to a date.
     * 
     * @param sXML
     *            String
     * 
     * @return SoftDate {@link SoftDate} If starting with +/- and Hard Date in
     *         any other case
     */
    public static Object dateFromXML(String sXML) {
    	Object oRet = null;
    	
    	// Null or empty input gives null. A leading '+' or '-' marks a SoftDate and anything else
    	// a hard date-time, so callers must check the returned type.
    	if (sXML != null && sXML.length() != 0) {
    		char cFirstChar = sXML.charAt(0);
    		if ((cFirstChar == '+') || (cFirstChar == '-')) {
    			oRet = SoftDate.fromXML(sXML);
    		} else {
    			oRet = hardDateTimeFromXML(sXML);
    		}
    	}
        
        return oRet;
    }
    
    /**
     * Converts the specified string to a Date of hard type.
     * 
     * @param sString
     *            ReasonString
     * 
     * @return Date of hard type
     */
    public static Date hardDateFromReasonStr(String sString) {
        // Expects day/month/year separated by '/', with fields of any width and the year running
        // to the end of the string. For "DD/MM/YYYY" the slashes are at 2 and 5 and the year
        // starts at 6. A null string throws NullPointerException.
        int nPos = 0;
        int nOldPos;
        
        nOldPos = nPos;
        nPos = sString.indexOf('/');
        int nDay = NumUtil.parseIntField(sString, nOldPos, nPos - nOldPos);
        
        nOldPos = ++nPos;
        nPos = sString.indexOf('/', nOldPos);
        // Made zero-based for Calendar.MONTH.
        int nMonth = NumUtil.parseIntField(sString, nOldPos, nPos - nOldPos) - 1;
        
        nOldPos = ++nPos;
        int nYear = NumUtil.parseIntField(sString, nOldPos, sString.length() - nOldPos);
        // Time is midnight GMT, and a day below 1 is raised to 1 by buildHardDate.
        return buildHardDate(nYear, nMonth, nDay, 0, 0, 0, 0);
    }
    
    /**
     * Converts the specified string into a SoftDate or Date object based on the given 
     * format.
     * 
     * @param sString
     *            ReasonString
     * 
     * @return Null if the given string is null or empty
     * 
     * @see #dateFromXML(String)
     */
    public static Object dateFromReasonStr(String sString) {
    	Object oRet = null;
    	
    	if (sString != null && sString.length() != 0) {
    		char cFirstChar = sString.charAt(0);
    		if ((cFirstChar == '+') || (cFirstChar == '-')) {
    			oRet = SoftDate.fromReasonStr(sString);
    		} else {
    			oRet = hardDateFromReasonStr(sString);
    		}
    	}
        
        return oRet;
    }
    
    /**
     * Converts a ReasonString to a Date object having time of a valid date.
     * 
     * @param sString
     *            String
     * @return Date value
     */
    public static Date timeFromReasonStr(String sString) {
        // Reads two-digit fields at 0, 3 and 6, skipping the character between fields unchecked,
        // so both "HH.MM.SS" from timeToReasonStr and "HH:MM:SS" parse. The date part is the
        // current GMT date, and milliseconds are always 0.
        int nPos = 0;
        
        int nHour = NumUtil.parseIntField(sString, nPos, 2);
        nPos += 3;
        
        int nMinute = NumUtil.parseIntField(sString, nPos, 2);
        nPos += 3;
        
        int nSecond = NumUtil.parseIntField(sString, nPos, 2);
        Calendar oCalendar = Calendar.getInstance(UTC);
        oCalendar.set(Calendar.HOUR_OF_DAY, nHour);
        oCalendar.set(Calendar.MINUTE, nMinute);
        oCalendar.set(Calendar.SECOND, nSecond);
        oCalendar.set(Calendar.MILLISECOND, 0);
        return oCalendar.getTime();
    }
    
    /**
     * Converts the specified ReasonString to a Date object.
     * 
     * @param sString
     *            ReasonString
     * 
     * @return Date value
     */
    public static Date hardDateTimeFromReasonStr(String sString) {
        if (sString == null) {
            return null;
        }
        
        // Splits at the first 'T'. A missing 'T' or a null string gives null rather than an
        // exception.
        int nPos = sString.indexOf('T');
        if (nPos < 0) {
            return null;
        }
        
        Date oDate1 = hardDateFromReasonStr(sString.substring(0, nPos));
       
		Date oDate2 = timeFromReasonStr(sString.substring(nPos + 1));
        // The deprecated UTC variant keeps the midnight-GMT date and takes the time fields in GMT.
        // Milliseconds are lost on a round trip through hardDateTimeToReasonStr, which writes
        // none.
        return combineDateTime(oDate1, oDate2);
    }
    
    /**
     * Converts the date of the specified calendar to a string representation.
     * 
     * @param oCalendar
     *            Calendar object
     * 
     * @return Hard date
     */
    private static String hardDateToXML(Calendar oCalendar) {
        StringBuilder oBuff = new StringBuilder();
        
        // Widths 4, 2, 2 and the '-' separators match what hardDateFromXML reads back. Fields are
        // read in the calendar's zone, and every caller passes a GMT calendar.
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.YEAR), 4);
        oBuff.append('-');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.MONTH) + 1, 2);
        oBuff.append('-');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.DAY_OF_MONTH), 2);
        return oBuff.toString();
    }
    
    /**
     * Converts a date object to a string representation.
     * 
     * @param oDate Date value
     * 
     * @return Hard date
     * @see #hardDateToXML(Calendar)
     */
    public static String hardDateToXML(Date oDate) {
        if (oDate == null) {
            return null;
        }
        
        Calendar oCalendar = Calendar.getInstance(UTC);
        oCalendar.setTime(oDate);
        return hardDateToXML(oCalendar);
    }
    
    /**
     * Converts a calendar object into a string representation of time-only.
     * 
     * @param oCalendar
     *            Calendar object
     * @return Converted time string
     */
    private static String hardTimeToXML(Calendar oCalendar) {
        StringBuilder oBuff = new StringBuilder();
        
        // Always writes milliseconds and the 'Z' designator, the full form hardTimeFromXML
        // accepts.
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.HOUR_OF_DAY), 2);
        oBuff.append(':');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.MINUTE), 2);
        oBuff.append(':');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.SECOND), 2);
        oBuff.append('.');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.MILLISECOND), 3);
        oBuff.append('Z');
        return oBuff.toString();
    }
    
    /**
     * Converts the given date object to a string representation of a time-only
     * string.
     * 
     * @param oDate
     *            Date value
     * @return Converted time string
     */
    public static String hardTimeToXML(Date oDate) {
        if (oDate == null) {
            return null;
        }
        
        Calendar oCalendar = Calendar.getInstance(UTC);
        oCalendar.setTime(oDate);
        return hardTimeToXML(oCalendar);
    }
    
    /**
     * Cache of XML strings for hard date-times.
     */
    private static final ConcurrentCache<Date, String> s_hardDateTimeToXML = new ConcurrentCache<Date, String>();
    
    /**
     * Converts the specified date into a date-time string.
     * 
     * @param oDate
     *            Date value
     * @return Converted date-time string
     */
    public static String hardDateTimeToXML(Date oDate) {
        if (oDate == null) {
            return null;
        }
        
        // Date equality and hashing use the millisecond value, so equal instants share one cached
        // string.
        String sXML = (String) s_hardDateTimeToXML.get(oDate);
        if (sXML == null) {
            Calendar oCalendar = Calendar.getInstance(UTC);
            oCalendar.setTime(oDate);
            StringBuilder oBuff = new StringBuilder();
            oBuff.append(hardDateToXML(oCalendar));
            oBuff.append('T');
            oBuff.append(hardTimeToXML(oCalendar));
            sXML = oBuff.toString();
            // Cache a copy so later changes to the caller's date don't affect the key
            s_hardDateTimeToXML.put((Date) oDate.clone(), sXML);
        }
        return sXML;
    }
    
    /**
     * Converts the specified date object to a string representation.
     * 
     * @param oDate
     *            Date value
     * @return Converted date string
     */
    public static String dateToXML(Object oDate) {
        if (oDate == null) {
            return null;
        }
        // Anything that is not a SoftDate is cast to Date, so other types throw
        // ClassCastException.
        if (oDate instanceof SoftDate) {
        	SoftDate oSoftDate = (SoftDate) oDate;
            return oSoftDate.toXML();
        }
        return hardDateTimeToXML((Date) oDate);
    }
    
    /**
     * Converts a hard date to a formatted string.
     * 
     * @param oDate
     *            Date value
     * @return Formatted string as dd/mm/yyyy
     */
    public static String hardDateToReasonStr(Date oDate) {
        // No null check here; dateToReasonStr and hardDateTimeToReasonStr return null for null
        // first. Day comes first, matching hardDateFromReasonStr.
        Calendar oCalendar = Calendar.getInstance(UTC);
        oCalendar.setTime(oDate);
        
        StringBuilder oBuff = new StringBuilder();
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.DAY_OF_MONTH), 2);
        oBuff.append('/');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.MONTH) + 1, 2);
        oBuff.append('/');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.YEAR), 4);
        return oBuff.toString();
    }
    
    /**
     * Converts the given date object into a corresponding formatted string based on 
     * the check of proper instance.
     * 
     * @param oDate
     *            Date value
     * @return Formatted string
     * @see #hardDateToReasonStr(Date)
     */
    public static String dateToReasonStr(Object oDate) {
        if (oDate == null) {
            return null;
        }
        
        if (oDate instanceof SoftDate) {
        	SoftDate oSoftDate = (SoftDate) oDate;
            return oSoftDate.toReasonStr();
        }
        return hardDateToReasonStr((Date) oDate);
    }
    
    /**
     * Converts a date object to the corresponding string representation.
     * 
     * @param oDate
     *            Date value
     * @return Formatted string as hh.mm.ss
     */
    public static String timeToReasonStr(Date oDate) {
        // Uses '.' separators and drops milliseconds. timeFromReasonStr skips any single
        // separator, so this output reads back.
        Calendar oCalendar = Calendar.getInstance(UTC);
        oCalendar.setTime(oDate);
        
        StringBuilder oBuff = new StringBuilder();
        
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.HOUR_OF_DAY), 2);
        oBuff.append('.');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.MINUTE), 2);
        oBuff.append('.');
        NumUtil.appendIntField(oBuff, oCalendar.get(Calendar.SECOND), 2);
        return oBuff.toString();
    }
    
    /**
     * Converts a date-time object into a string representation of a date-time value.
     * 
     * @param oDate
     *            Date value
     * @return Formatted string
     */
    public static String hardDateTimeToReasonStr(Date oDate) {
        if (oDate == null) {
            return null;
        }
        
        StringBuilder oBuff = new StringBuilder();
        oBuff.append(hardDateToReasonStr(oDate));
        oBuff.append('T');
        oBuff.append(timeToReasonStr(oDate));
        return oBuff.toString();
    }

    /**
     * Clears the time part of the given date object based on the specified
     * timezone.
     * 
     * @param oTz
     *            <code>TimeZone</code> object
     * @param oDate
     *            Date value
     * 
     * @return Date value, but with time zeroed  
     */
    public static Date clearTime(TimeZone oTz, Date oDate) {
        if (oDate == null) {
            return null;
        }
        if (oTz == null) {
        	oTz = UTC;
        }
        
        // Midnight is taken in oTz, not GMT. With a zone two hours ahead of GMT, the result is
        // 22:00 GMT on the previous day. A null zone means GMT.
        Calendar oCalendarDst = Calendar.getInstance(oTz);
        oCalendarDst.setTime(oDate);
        oCalendarDst.set(Calendar.HOUR_OF_DAY, 0);
        oCalendarDst.set(Calendar.MINUTE, 0);
        oCalendarDst.set(Calendar.SECOND, 0);
        oCalendarDst.set(Calendar.MILLISECOND, 0);
        return oCalendarDst.getTime();
    }
    
    /**
     * Builds a date value from the specified input set.
     * 
     * @param nYear
     *            Value of year
     * @param nMonth
     *            Value of month
     * @param nDate
     *            Value of date
     * @param nHourOfDay
     *            Hour of day
     * @param nMinute
     *            Minute
     * @param nSecond
     *            Second
     * @param nMilliSecond
     *            Millisecond
     * 
     * @return Date value
     */
    public static Date buildHardDate(int nYear, int nMonth, int nDate, int nHourOfDay, 
    		int nMinute, int nSecond, int nMilliSecond) {
        // Reads UTC, so UTC must stay declared above BT and ET. Static fields initialise in
        // textual order, and both of those are built here.
        Calendar oCalendar = Calendar.getInstance(UTC);
        // Calendar is lenient by default, so day 0 would roll back to the last day of the previous
        // month, and raising it to 1 prevents that. Other out-of-range values still roll over:
        // month is zero-based, and month 12 becomes January of the next year.
        if (nDate < 1) {
        	nDate = 1;
        }
        oCalendar.set(Calendar.YEAR, nYear);
        oCalendar.set(Calendar.MONTH, nMonth);
        oCalendar.set(Calendar.DAY_OF_MONTH, nDate);
        oCalendar.set(Calendar.HOUR_OF_DAY, nHourOfDay);
        oCalendar.set(Calendar.MINUTE, nMinute);
        oCalendar.set(Calendar.SECOND, nSecond);
        oCalendar.set(Calendar.MILLISECOND, nMilliSecond);
        return oCalendar.getTime();
    }
    
    /**
     * Combines the date part of one value with the time part of another, in UTC.
     *  
     * @param oDateDst the value supplying the date part.
     * @param oDateSrc the value supplying the time part.
     * @return Combined date
     * 
     * @deprecated
     * 
     * @see #combineDateTime(TimeZone, Date, Date)
     */
    @Deprecated
    public static Date combineDateTime(Date oDateDst, Date oDateSrc) {
        // Unlike the three-argument overload, a null argument returns the other argument rather
        // than null.
        if (oDateDst == null) {
            return oDateSrc;
        }
        if (oDateSrc == null) {
            return oDateDst;
        }
        
        // The destination calendar starts at the current instant, but every date and time field is
        // overwritten below. The first setTime loads oDateDst into the source calendar only so its
        // date fields can be read.
        Calendar oCalendarDst = Calendar.getInstance(UTC);
        Calendar oCalendarSrc = Calendar.getInstance(UTC);
        oCalendarSrc.setTime(oDateDst);
        oCalendarDst.set(Calendar.YEAR, oCalendarSrc.get(Calendar.YEAR));
        oCalendarDst.set(Calendar.MONTH, oCalendarSrc.get(Calendar.MONTH));
        oCalendarDst.set(Calendar.DAY_OF_MONTH, oCalendarSrc.get(Calendar.DAY_OF_MONTH));
        
        oCalendarSrc.setTime(oDateSrc);
        oCalendarDst.set(Calendar.HOUR_OF_DAY, oCalendarSrc.get(Calendar.HOUR_OF_DAY));
        oCalendarDst.set(Calendar.MINUTE, oCalendarSrc.get(Calendar.MINUTE));
        oCalendarDst.set(Calendar.SECOND, oCalendarSrc.get(Calendar.SECOND));
        oCalendarDst.set(Calendar.MILLISECOND, oCalendarSrc.get(Calendar.MILLISECOND));
        return oCalendarDst.getTime();
    }
    
    /**
     * Combines the time from the specified source date value with the destination
     * date in the given timezone.
     * 
     * @param oTz
     *            Timezone 
     * @param oDateDst
     *            Destination set
     * @param oDateSrc
     *            Source set from which the time is taken.
     * 
     * @return Combined date, or null if either date is null
     */
    public static Date combineDateTime(TimeZone oTz, Date oDateDst, Date oDateSrc) {
        if (oDateDst == null || oDateSrc == null) {
            return null;
        }
        if (oTz == null) {
        	oTz = UTC;
        }
        
        // Date fields are read in oTz, but the time fields are read from the source in GMT and
        // then set as local time in oTz. Example: a source of 09:30 GMT with a zone two hours
        // ahead gives 09:30 local, which is 07:30 GMT.
        Calendar oCalendarDst = Calendar.getInstance(oTz);
        oCalendarDst.setTime(oDateDst);
        
        Calendar oCalendarSrc = Calendar.getInstance(UTC);
        oCalendarSrc.setTime(oDateSrc);
        oCalendarDst.set(Calendar.HOUR_OF_DAY, oCalendarSrc.get(Calendar.HOUR_OF_DAY));
        oCalendarDst.set(Calendar.MINUTE, oCalendarSrc.get(Calendar.MINUTE));
        oCalendarDst.set(Calendar.SECOND, oCalendarSrc.get(Calendar.SECOND));
        oCalendarDst.set(Calendar.MILLISECOND, oCalendarSrc.get(Calendar.MILLISECOND));
        return oCalendarDst.getTime();
    }

    /** Number of milliseconds in one day */
    static final double MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    /** Difference between 1 Jan 1970 and 30 Dec 1899 in days */
    static final double SUN_MINUS_MICROSOFT = 25569.0;

    /**
     * Converts a Microsoft timestamp (number of days since 30 Dec 1899) to a
     * Java timestamp (number of milliseconds since 1 Jan 1970).
     *
     * @param fWin32Date Number of days since 30Dec1899.
     *
     * @return Number of milliseconds since 1 Jan 1970.  
     */
    public static long getJavaDate(double fWin32Date) {
        double fDays = fWin32Date - SUN_MINUS_MICROSOFT;
        // Example: 25569.5 days is 0.5 days after the offset, which is 43,200,000 ms. The result
        // is rounded to the nearest millisecond, and inputs below 25569 give negative values.
        long nMilliseconds = (long) Math.round(fDays * MILLISECONDS_IN_DAY);
        return nMilliseconds;
    }

    /**
     * Converts a Java date object to a Microsoft timestamp (number of days
     * since 30 Dec 1899).
     *
     * @param oDate Date value
     *
     * @return Number of days since 30 Dec 1899.
     */
    public static double getWin32Date(Date oDate) {
        return getWin32Date(oDate.getTime());
    }

    /**
     * Converts a Java timestamp to a Microsoft timestamp (number of days
     * since 30 Dec 1899).
     *
     * @param nUTCDate value in GMT
     *
     * @return Number of days since 30 Dec 1899.
     */
    public static double getWin32Date(long nUTCDate) {
        Date oDate = new Date(nUTCDate);
        long nMilliseconds = oDate.getTime();
        // No zone offset is applied: 0 gives 25569.0 and 86,400,000 gives 25570.0. The fraction of
        // a day carries the time of day.
        return (((double) nMilliseconds) / MILLISECONDS_IN_DAY) +
                SUN_MINUS_MICROSOFT;
    }
    
    /**
     * Returns the elapsed time of the given duration formatted as days
     * followed by hours, minutes and seconds.
     *
     * @param oElapsedTime
     * 			Elapsed time of type <code>duration</code>.
     * @param oLocale
     *          LocaleInfo
     * @return
     * 			Elapsed time.
     */
    public static String getElapsedTime(Duration oElapsedTime, Locale oLocale) {
    	String nElapsedTime = "";
    	String sTimeSep = TypeDate.getSeperator(oLocale, "CORE_TIME_SEP");

    	// If Null return a Blank.
    	if (oElapsedTime == null) {
    		return "";
    	}
    	
        // Only days, hours, minutes and seconds are read, so months and years in the duration are
        // dropped. Durations from getElapsedDuration never carry them.
        short nElapsedDays 		= oElapsedTime.getDay();
        short nElapsedHrs 		= oElapsedTime.getHour();
        short nElapsedMins 		= oElapsedTime.getMinute();
        short nElapsedSecs 		= oElapsedTime.getSeconds();
        // Days are written unpadded and followed by a space. Hours, minutes and seconds are
        // requested at width 2 and joined by the locale's CORE_TIME_SEP separator.
        nElapsedTime += nElapsedDays + " ";
        nElapsedTime += NumUtil.toStr((int) (nElapsedHrs), 2);
        nElapsedTime += sTimeSep;
        nElapsedTime += NumUtil.toStr((int) (nElapsedMins), 2);
        nElapsedTime += sTimeSep;
        nElapsedTime += NumUtil.toStr((int) (nElapsedSecs), 2);

        return nElapsedTime;
    }

    /**
     * Returns elapsed time between a specified start date and end date as a
     * lexical XML duration of the form <code>PnDTnHnMnS</code>.
     * Hours are below 24, minutes and seconds below 60.
     *
     * @param oStartDate
     *            Date object
     * @param oEndDate
     *            Date object
     * 
     * @return the lexical duration
     */
    public static String getElapsedDurationLexical(Date oStartDate, Date oEndDate) {

        String nXml;

        //Convert Date to milliseconds
        Long nStartMillis  = oStartDate.getTime();
        Long nEndMillis    = oEndDate.getTime();

        // The absolute difference makes argument order irrelevant, and milliseconds are truncated.
        // A null date throws NullPointerException.
        long nDiff = Math.abs(nEndMillis.longValue() - nStartMillis.longValue());
        long nSeconds = (nDiff / 1000);
        long nDurDays, nDurHours, nDurMinutes, nDurSeconds;

        nXml = "P";
        // Example: 90,061,500 ms is 90,061 s, which splits into 1 day, 1 hour, 1 minute and 1
        // second, giving "P1DT1H1M1S". Every component is always written, so equal dates give
        // "P0DT0H0M0S".
        nDurDays = nSeconds / (24 * 3600);
        nSeconds = nSeconds - (nDurDays * (24 * 3600));
        nXml += nDurDays;
        nXml += "D";

        nDurHours = nSeconds / (3600);
        nSeconds = nSeconds - (nDurHours * (3600));
        nXml += "T";
        nXml += nDurHours;
        nXml += "H";

        nDurMinutes = nSeconds / (60);
        nSeconds = nSeconds - (nDurMinutes * (60));
        nXml += nDurMinutes;
        nXml += "M";

        nDurSeconds = nSeconds;
        nXml += nDurSeconds;
        nXml += "S";

        return nXml;
    }


    /**
     * Returns Duration Datatype.
     *<br>
     *
     * @param oStartDate
     *          Start Date object
     * @param oEndDate
     *          End Date object
     * @return the elapsed duration, or null if it cannot be parsed
     * 
     */
    public static Duration getElapsedDuration(Date oStartDate, Date oEndDate) {

     	Duration oElapsedTime = null;
        String  nElapsedLexical;
       
        nElapsedLexical = getElapsedDurationLexical (oStartDate, oEndDate);
        try {
		// A lexical form that Duration cannot parse yields null instead of an exception.
		oElapsedTime = Duration.parseDuration(nElapsedLexical);
	} catch (ParseException oException) {
		oElapsedTime = null;
	}
        return oElapsedTime;
    }

    /**
     * DateRange class encapsulates getters for start and end dates
     * and provides a number of comparison methods.
     */
    public static class DateRange implements Comparable<Object> {
        private final ImmutableDate m_startDate;
        private final ImmutableDate m_endDate;

        /**
         * Private; instances come from makeDateRange. Null dates and a start after the end are
         * rejected, while equal dates form a one-instant range.
         */
        private DateRange(Date startDate, Date endDate) {
            if (startDate == null || endDate == null || startDate.compareTo(endDate) > 0) {
                throw new IllegalArgumentException();
            }
            this.m_startDate = new ImmutableDate(startDate);
            this.m_endDate = new ImmutableDate(endDate);
        }

        /**
         * Get the <code>Date</code> that represents the start date of
         * the range.
         *
         * @return the m_startDate.
         */
        public Date getStartDate() {
            return m_startDate;
        }

        /**
         * Get the <code>Date</code> that represents the end date of the
         * range.
         *
         * @return the m_endDate.
         */
        public Date getEndDate() {
            return m_endDate;
        }

        /**
         * Determine if this <code>DateRange</code> contains the passed in
         * date parameter.
         * <p/>
         * <em>Note: this method will return true if the
         * date parameter is equal to the start date or end date of this
         * <code>DateRange</code></em>
         *
         * @param date the <code>Date</code> that we want to determine if
         * it is contained within this <code>DateRange</code>.
         * @return true if this <code>DateRange</code> contains the date
         * parameter, otherwise return false.
         */
        public boolean contains(Date date) {
            // Both ends are inclusive.
            return (date.compareTo(m_startDate) >= 0 && date.compareTo(m_endDate) <= 0);
        }

        /**
         * Determine if this <code>DateRange</code> contains in its entirety,
         * the <code>DateRange</code> that is passed in to the method.
         * <em>Note: if the <code>DateRange</code> parameter has any date
         * values that are the same date values as this <code>DateRange</code>
         * and these are the only matches this method will return true.</em>
         *
         * @param anotherDateRange the <code>DateRange</code> that we want
         * to determine is in its entirety contained by this
         * <code>DateRange</code>.
         * @return true if all values of the parameter <code>anotherDateRange</code>
         * are within the range of this <code>DateRange</code>, otherwise return
         * false.
         */
        public boolean contains(DateRange anotherDateRange) {
            return (anotherDateRange.getStartDate().compareTo(m_startDate) >= 0
                    && anotherDateRange.getEndDate().compareTo(m_endDate) <= 0 );
        }

        /**
         * Determine if this <code>DateRange</code> overlaps the <code>DateRange </code>
         * parameter.  Overlaps means that the two ranges share at least one date.
         * <p/>
         * <em>Note: if the start date or end date perfectly matches the start
         * or end date of this <code>DateRange</code>, this method will return
         * true.</em>
         *
         * @param anotherDateRange the <code>DateRange</code> to compare against.
         *        to determine if they overlap each other.
         * @return true if the two date range objects overlap each other, false
         * otherwise.
         */
        public boolean overlaps(DateRange anotherDateRange) {
            // These three checks cover every shared point. Either the other range holds one of our
            // ends, or it lies strictly inside ours and we hold its start.
            return (anotherDateRange.contains(m_startDate) || anotherDateRange.contains(m_endDate)
                    || contains(anotherDateRange.getStartDate()));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof DateRange)) {
                return false;
            }
            DateRange argumentDateRange = (DateRange) obj;
            return (m_startDate.equals(argumentDateRange.getStartDate()) && m_endDate.equals(argumentDateRange.getEndDate()));
        }

        @Override
        public int hashCode() {
            int hash = 57;
            // Uses the same two fields as equals, so equal ranges always have equal hashes.
            hash = hash * 31 + m_startDate.hashCode();
            hash = hash * 31 + m_endDate.hashCode();
            return hash;
        }

        public int compareTo(DateRange anotherDateRange) {
            if (this.equals(anotherDateRange)) {
                return 0;
            } else {
                // Ordering is by start date alone, so ranges sharing a start compare as 0 even
                // when their ends differ.
                return getStartDate().compareTo(anotherDateRange.getStartDate());
            }
        }

        @Override
        public int compareTo(Object obj) {
            // Non-DateRange arguments throw ClassCastException.
            return this.compareTo((DateRange) obj);

        }

        @Override
        public String toString() {
            return "[" + m_startDate.toString() + " - " + m_endDate.toString() + "]";
        }
    }

    /**
     * Create a <code>DateRange</code> object.
     * 
     * @param startDate
     *            the start date the range.
     * @param endDate
     *            the end date of the range.
     * @return a <code>DateRange</code> object
     */
    public static DateRange makeDateRange(Date startDate, Date endDate) {
        return new DateRange(startDate, endDate);
    }
}
