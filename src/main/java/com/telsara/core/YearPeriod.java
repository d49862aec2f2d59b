package com.telsara.core;

import java.io.Serializable;
import java.util.Locale;

/*
 * Represents an accounting year/period tuple which may be open ended.
 */
@ImmutableValue
public class YearPeriod implements Comparable<YearPeriod>, Serializable {

    /**
     * My years prefix.
     */
    private static final String MY_PREFIX = "[MY]";

    /**
     * Separator between year and period.
     */
    public static final char SEP = '/';

    /**
     * compareTo orders by this code first, so [MY] values sort before soft-year values, and
     * soft-year values sort before hard ones.
     */
    public static final int REF_MINIMUM_YEAR = 0; // [MY] minimum dated MY dimension
    public static final int REF_CURRENT_YEAR = 1; // soft dated YP
    public static final int REF_HARD_YEAR    = 2; // hard dated YP

    public static final int SOFT_YEAR_MIN   = -999;
    public static final int SOFT_YEAR_MAX   = 999;
    public static final int SOFT_PERIOD_MIN = -999;
    public static final int SOFT_PERIOD_MAX = 999;

    public static final int HARD_YEAR_MIN   = 1753;
    public static final int HARD_YEAR_MAX   = 3000;
    public static final int HARD_PERIOD_MIN = 0;
    public static final int HARD_PERIOD_MAX = 9999;

    /**
     * Ordinary periods run 1..9997. 0, 9998 and 9999 bracket them.
     */
    public static final int PERIOD_OPENING = 0;
    public static final int PERIOD_MIN     = 1;
    public static final int PERIOD_MAX     = 9997;
    public static final int PERIOD_ADJUST  = 9998;
    public static final int PERIOD_FINAL   = 9999;

    /**
     * The year reference which may be one of:
     * {@link #REF_MINIMUM_YEAR}, {@link #REF_CURRENT_YEAR}, {@link #REF_HARD_YEAR}
     */
    private final int m_ref;

    /**
     * The accounting year.
     */
    private final short m_year;

    /**
     * True if and only if the accounting period is an open ended soft dated period.
     */
    private final boolean m_periodSoft;

    /**
     * The accounting period.
     */
    private final int m_period;

    /**
     * Parse a year period encoded in an XML string.
     *
     * The format of a year period is the year followed by a forward slash followed by the period
     * e.g. "2012/7"
     *      "3000/9999"
     *      "+2/+3"
     * A year can be prefixed with the [MY] string if it must be treated as the minimum year during period management
     * e.g. "[MY]2000/0"
     *
     * @param value The encoded year period
     */
    public static YearPeriod fromXML(String value) throws IllegalArgumentException {
        // Null or empty input yields null rather than an exception.
        if (value == null || value.length() == 0) {
            return null;
        }

        int ref = REF_HARD_YEAR;
        // The prefix is stripped first so that the rest is parsed as a plain Year/Period.
        if (value.startsWith(MY_PREFIX)) {
            ref = REF_MINIMUM_YEAR;
            value = value.substring(MY_PREFIX.length());
        }

        short year = 0;
        boolean periodSoft = false;
        int period = 0;

        int index = value.indexOf(SEP);
        if (index < 0) {
            throw new IllegalArgumentException("Missing year/period separator. Year/periods should be of the format '"
                                               + MY_PREFIX + "Year/Period', not '" + value + "'.");
        } else {
            // A leading sign makes the year soft. For example, "+2/3" gives year 2 and "-1/3"
            // gives year -1.
            char ch = value.charAt(0);
            if ((ch == '+') || (ch == '-')) {
                int sign = (ch == '-') ? -1 : 1;
                String yearStr = value.substring(1, index);
                // A non-numeric year or one outside the short range throws NumberFormatException,
                // which is an IllegalArgumentException.
                year = (short) (Short.parseShort(yearStr) * sign);
                // An [MY] reference is kept even when the year is signed.
                if (ref == REF_HARD_YEAR) {
                    ref = REF_CURRENT_YEAR;
                }
            } else {
                String yearStr = value.substring(0, index);
                year = Short.parseShort(yearStr);
            }
        }

        ++index;
        char ch = value.charAt(index);
        // A signed period is soft and is negated for '-'. For example, "2012/-3" gives soft period
        // -3.
        if ((ch == '+') || (ch == '-')) {
            int sign = (ch == '-') ? - 1 : 1;
            ++index;
            String perStr = value.substring(index);
            period = Integer.parseInt(perStr) * sign;
            periodSoft = true;
        } else {
            String perStr = value.substring(index);
            period = Integer.parseInt(perStr);
        }

        // No check against the SOFT_ or HARD_ limits is made here.
        YearPeriod yp = new YearPeriod(ref, year, periodSoft, period);

        return yp;
    }

    /**
     * Decode a year reference or {@link #REF_HARD_YEAR} if an actual year passed in.
     *
     * @param dbYear The value for a year which may be a year reference
     * @return One of {@link #REF_MINIMUM_YEAR}, {@link #REF_CURRENT_YEAR}, {@link #REF_HARD_YEAR}
     */
    private static int decodeDBRef(short dbYear) {
        // Values below -2000 are [MY] references, -2000..-1 are soft years, and zero and above are
        // hard years. For example, -998 gives REF_CURRENT_YEAR.
        if (dbYear < -2000) {
            return REF_MINIMUM_YEAR;
        } else if (dbYear < 0) {
            return REF_CURRENT_YEAR;
        } else {
            return REF_HARD_YEAR;
        }
    }

    /**
     * Decode a year reference or actual year.
     *
     * @param dbYear The database encoded year
     * @return The corresponding year
     */
    private static short decodeDBYear(short dbYear) {
        // This is the inverse of getDBYear. For example, -998 + 1000 = 2 (soft +2) and -3001 +
        // 3000 = -1 ([MY] -1).
        if (dbYear < -2000) {
            return (short) (dbYear + 3000);
        } else if (dbYear < 0) {
            return (short) (dbYear + 1000);
        } else {
            return dbYear;
        }
   }

    /**
     * Decode a period.
     *
     * @param dbPeriod The period offset by -1000 if it is a soft period
     * @return The closed period
     */
    private static int decodeDBPeriod(int dbPeriod) {
       // Soft periods are stored 1000 lower, so -997 decodes to 3 and -1003 decodes to -3.
       if (dbPeriod < 0) {
           return dbPeriod + 1000;
       } else {
           return dbPeriod;
       }
    }

    /**
     * Constructor setting all attributes.
     *
     * @param ref The {@link #m_ref} attribute
     * @param year The {@link #m_year} attribute
     * @param periodSoft The {@link #m_periodSoft} attribute
     * @param period The {@link #m_period} attribute
     */
    public YearPeriod(int ref, short year, boolean periodSoft, int period) {
        m_ref = ref;
        m_year = year;
        m_periodSoft = periodSoft;
        m_period = period;
    }

    /**
     * Construct a year period.
     *
     * @param yearSoft True if the year is a dynamic value
     * @param year The actual or signed year
     * @param periodSoft True if the period is a dynamic value
     * @param period The period number or bottom line period signed number
     */
    public YearPeriod(boolean yearSoft, short year, boolean periodSoft, int period) {
        this(yearSoft ? REF_CURRENT_YEAR : REF_HARD_YEAR, year, periodSoft, period);
    }

    /**
     * Construct a year period from a year reference.
     *
     * @param dbYear The year reference
     * @param dbPeriod The period number or negated bottom line period number
     */
    public YearPeriod(short dbYear, int dbPeriod) {
        // A negative database period is what marks the period as soft.
        this(decodeDBRef(dbYear), decodeDBYear(dbYear), dbPeriod < 0, decodeDBPeriod(dbPeriod));
    }

    /**
     * Return true if the year is soft dated but the period is hard dated.
     * @return mixed period flag
     */
    public boolean detectMixedPeriod() {
        return getYearSoft() && !getPeriodSoft();
    }

    /**
     * Return the year reference.
     * @return One of {@link #REF_MINIMUM_YEAR}, {@link #REF_CURRENT_YEAR}, {@link #REF_HARD_YEAR}
     */
    public int getReference() {
        return m_ref;
    }

    /**
     * Return true if the year value itself is soft-dated.
     *
     * @return true if soft-dated
     */
    public boolean getYearSoft() {
        return m_ref != REF_HARD_YEAR;
    }

    /**
     * Return the unsigned year value as a signed number if it is soft dated.
     *
     * @return The year value
     */
    public short getYear() {
        return m_year;
    }

    /**
     * Return the database year value which is a year or a year reference.
     * @return The database year value
     */
    public short getDBYear() {
        // The offset is -1000 for soft years and -3000 for [MY], so soft +2 is stored as -998.
        if (m_ref == REF_HARD_YEAR) {
            return m_year;
        } else if (m_ref == REF_MINIMUM_YEAR) {
            return (short) (m_year - 3000);
        } else {
            return (short) (m_year - 1000);
        }
    }

    /**
     * Return true if the period value itself is soft-dated.
     *
     * @return true for open dated period
     */
    public boolean getPeriodSoft() {
        return m_periodSoft;
    }

    /**
     * Return the unsigned period value as a signed number if it is soft dated.
     *
     * @return The unsigned period value as a signed number for open ended periods
     */
    public int getPeriod() {
        return m_period;
    }

    /**
     * Return the database period value which has 1000 subtracted from it to indicate a soft dated period.
     *
     * @return The database period value
     */
    public int getDBPeriod() {
        // For example, soft +3 is stored as -997 and hard 7 as 7.
        return m_periodSoft ? (m_period - 1000) : m_period;
    }

    /**
     * Return true if either the year or period value is soft-dated.
     *
     * @return true if soft or wildcard dated
     */
    public boolean isSoft() {
        return (m_ref != REF_HARD_YEAR) || m_periodSoft;
    }

    /**
     * Return a string representation for this period.
     *
     * @return The XML encoded year period
     */
    public String toXML() {
        StringBuilder buff = new StringBuilder();
        short year = m_year;
        int period = m_period;
        // The prefix must come first, because fromXML strips it before reading the year.
        if (m_ref == REF_MINIMUM_YEAR) {
            buff.append(MY_PREFIX);
        }

        if (m_ref != REF_HARD_YEAR) {
            buff.append(NumUtil.toSignedStr(year, 3));
        } else {
            buff.append(NumUtil.toStr(year, 4));
        }
        buff.append(SEP);
        if (m_periodSoft) {
            buff.append(NumUtil.toSignedStr(period, 3));
        } else {
            buff.append(NumUtil.toStr(period, 4));
        }

        return buff.toString();
    }

    /**
     * Get the display representation.
     *
     * @return The XML encoded year period
     */
    public String toString() {
        return toXML();
    }

    /**
     * Generate the hash value for this object.
     *
     * @return The calculated hash value.
     */
    public int hashCode() {
        // Uses the same four fields as equals. A soft period multiplies the hash by a further 37.
        int h = m_ref;
        h = 37 * h + (int) m_year;
        h = 37 * h + m_period;
        if (m_periodSoft) {
            h = 37 * h;
        }
        return h;
    }

    /**
     * Check if two objects are equal.
     *
     * @param obj The object to check
     * @return true if this object equals the parameter
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof YearPeriod)) {
            return false;
        } else {
            YearPeriod yp = (YearPeriod) obj;
            return (yp.m_ref == m_ref)
                && (yp.m_year == m_year)
                && (yp.m_periodSoft == m_periodSoft)
                && (yp.m_period == m_period);
        }
    }

    /**
     * Return a negative integer, zero, or a positive integer as this object is less than, equal to,
     * or greater than the specified object.
     *
     * @param other The object to compare with
     * @return negative if we are less, 0 if the same or positive if we are deemed greater than other
     */
    public int compareTo(YearPeriod other) {
        // Orders by reference, then year, then soft periods before hard, then period number.
        if (equals(other)) {
            return 0;
        }
        // Greater than if (1. different reference) or
        if (m_ref < other.m_ref) {
            return -1;
        }
        if (m_ref > other.m_ref) {
            return 1;
        }
        // (2. different year) or
        if (m_year < other.m_year) {
            return -1;
        }
        if (m_year > other.m_year) {
            return 1;
        }
        // (3. same year but one is soft dated)
        if (m_periodSoft && !other.m_periodSoft) {
            return -1;
        }
        if ((!m_periodSoft) && other.m_periodSoft) {
            return 1;
        }
        // similar components but different period
        // (both hard or both soft dated)
        if (m_period < other.m_period) {
            return -1;
        }
        if (m_period > other.m_period) {
            return 1;
        }

        // equality should always be caught
        // by the call to equals at the beginning
        return 0;
    }

    /**
     * The locale is ignored, and the ordering is the same as compareTo.
     */
    public int compare(Locale locale, YearPeriod other) {
        return compareTo(other);
    }

    /**
     * When the next period exceeds periodsPerYear, rolls over to period 1 of the next year. With
     * 12 periods, 2012/12 becomes 2013/1, and period 0 becomes period 1. Reference and softness
     * carry over.
     */
    public YearPeriod incPeriod(short periodsPerYear) {
        int period = m_period + 1;
        if (period > periodsPerYear) {
            return new YearPeriod(m_ref, (short) (m_year + 1), m_periodSoft, 1);
        }
        return new YearPeriod(m_ref, m_year, m_periodSoft, period);
    }
}
