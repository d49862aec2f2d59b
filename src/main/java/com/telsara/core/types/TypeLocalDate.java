package com.telsara.core.types;

import com.telsara.core.IThreadLocal;
import com.telsara.core.ReasonException;
import com.telsara.core.ThreadData;
import com.telsara.core.diagnostics.Diagnostics;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <br>TypeLocalDate- Handles validation, parsing and formatting of the Date time data, based on Local time
 */

public class TypeLocalDate extends TypeDate {

  /**
   * <br>constructor where field is hard and soft dates are allowed
   *
   * @param bDate determines whether the date field is required
   * @param bTime, determines whether the time field is required
   * @param bBlank, whether the field is blank
   */
  public TypeLocalDate(boolean bDate, boolean bTime, boolean bBlank) {
    super(bDate, bTime, bBlank);
  }

  /**
   * <br>constructor where an explicit dbModelType can be specified
   *
   * @param bDate determines whether the date field is required
   * @param bTime determines whether the time field is required
   * @param bBlank whether the field is blank
   * @param dbModelType the database model type
   */
  public TypeLocalDate(boolean bDate, boolean bTime, boolean bBlank, int dbModelType) {
    super(bDate, bTime, bBlank, dbModelType);
  }

  /**
   * <br>constructor where a specific timezone is required and field type (hard, soft, both)
   *
   * @param bDate determines whether the date field is required
   * @param bTime determines whether the time field is required
   * @param bHard whether hard dates are allowed
   * @param bSoft whether soft dates are allowed
   * @param bBlank whether the field is blank
   * @param timeZone specifies it is a timezoned date
   */
  public TypeLocalDate(TimeZone timeZone, boolean bDate, boolean bTime, boolean bHard, boolean bSoft, boolean bBlank) {
    // getTimeZone is overridden below, so the zone it reports is the user's zone rather than this
    // timeZone argument.
    super(timeZone, bDate, bTime, bHard, bSoft, bBlank);
  }

  /**
   * <br>like other types, for a date,the blank allowed determines if an empty string can be parsed to a date object
   *
   * @param bDate determines whether the date field is required
   * @param bTime determines whether the time field is required
   * @param bHard, whether hard dates are allowed
   * @param bSoft,whether soft dates are allowed
   * @param bBlank, whether the field is blank
   * @param timeZone specifies the timezone
   * @param dbModelType the database model type
   */
  public TypeLocalDate(TimeZone timeZone, boolean bDate, boolean bTime, boolean bHard, boolean bSoft, boolean bBlank, int dbModelType) {
    super(timeZone, bDate, bTime, bHard, bSoft, bBlank, dbModelType);
  }
  /**
   * <br>Return the time zone the field is set in (may be overriden in derived types), for a local time based type
   * it is the local time as defined in the threads user data
   *
   * @return local user time zone
   */
  @Override
  public TimeZone getTimeZone() {
    // The zone is looked up on every call, so one shared instance formats and parses in each
    // calling thread's user time zone.
    IThreadLocal threadLocal = ThreadData.getInstance();
    if (threadLocal != null){
    return threadLocal.getUserTimeZone();
    }
    // With no ThreadData this falls back to the JVM default zone after a diagnostic message, and
    // does not fail.
    Diagnostics.diagnosticMessage(1,
        "Cannot use Local time types without ThreadData.", this);
    return TimeZone.getDefault();

  }

  /**
   * <br>format a date to a hard date in the user's time zone.
   *
   * @param locale the locale in which the data is to be formatted
   * @param date the date to be formatted
   * @param bForceShort if true, always show date in short form
   * @return the string representation
   * @see java.text.DateFormat
   */
  @Override
  public String formatHardDate(Locale locale, Date date, boolean bForceShort) {
    // The user's zone is passed explicitly to the overload that takes a zone.
    return formatHardDate(locale, getTimeZone(), date, bForceShort);
  }

  /**
   * <br>parse a hard date in the user's time zone, ignoring the time zone passed in
   *
   * @param locale the locale in which the data is to be parsed
   * @param timeZone ignored, the user's time zone is used instead
   * @param str the string to be parsed
   * @param bShort passed on to the base parser
   * @param bStrict set true if parsing strictly
   * @param bTest passed on to the base parser
   * @param field the name of the field against which the object should be validated
   * @return Date object constructed from string.
   * @exception ReasonException thrown when there a bad format has been encountered
   */
  @Override
  protected Date parseHardDate(Locale locale, TimeZone timeZone, String str, boolean bShort, boolean bStrict, boolean bTest, String field) throws ReasonException {
    // The timeZone argument is replaced by the user's zone before the base parser sees it.
    return super.parseHardDate(locale, getTimeZone(), str, bShort, bStrict, bTest, field);
  }

  /**
   * <br>Test whether this type is the same as another
   *
   * @param otherType to test against
   */
  @Override
  public boolean same(IType<?> otherType) {
    // Only TypeLocalDate or a subclass can match. A plain TypeDate with the same settings does
    // not.
    if (!(otherType instanceof TypeLocalDate)){
      return false;
    }
    return super.same(otherType);
  }

}
