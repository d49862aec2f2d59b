/*
 * Holds a term pattern that is read from and printed as a compact fixed-width code, and applies it
 * to dates. fromXML reads the code left to right into bit flags plus numeric fields. The
 * constructor zeroes every field whose flag is absent, so equals, hashCode and compareTo can
 * compare all six fields directly. toString rebuilds the code, getDescription turns the flags into
 * localized text, and apply passes the text form to the finance term logic.
 */
package com.telsara.core;

import com.telsara.core.types.TypeTerm;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class Term
	implements Comparable<Term>, Serializable
{
	/**
	 * Flags OR-ed into m_pattern: fromXML can set MONTHS with DAY or LASTDAY, followed by at most
	 * one of RELMONTH, DAYS, INPUTDAYS, ENDOFMONTH or XXYY.
	 */
	public static final int
		MONTHS = 1,
		DAY = 2,
		LASTDAY = 4,
		XXYY = 8,
		DAYS = 16,
		INPUTDAYS = 32,
		RELMONTH = 64,
		ENDOFMONTH = 128;

	private int m_pattern;
	private int m_months;
	private int m_days;
	private int m_day;
	private int m_xMonths;
	private int m_yDays;

	public static Term fromXML(
		String str)
	{
		if (str == null
			|| str.length() == 0)
		{
			return null;
		}
		int len = str.length();
		int index = 0;
		int pattern = 0;
		int months = 0;
		int days = 0;
		int day = 0;
		int xMonths = 0;
		int yDays = 0;
		// Trace of "03LLD010": the leading digit sets MONTHS from characters 0-1, 'L' at index 2
		// sets LASTDAY, index moves to 4, and 'D' sets DAYS from the three characters after it.
		char ch = str.charAt(index);
		if (Character.isDigit(ch))
		{
			pattern |= MONTHS;
			months = NumUtil.parseIntField(str, index, 2);
			index += 2;
			// Past the end, ch becomes 0, which matches no test below, so a short code stops
			// adding flags instead of throwing.
			ch = (index < len) ? str.charAt(index) : 0;
			if (Character.isDigit(ch))
			{
				pattern |= DAY;
				day = NumUtil.parseIntField(str, index, 2);
			} else if (ch == 'L')
			{
				pattern |= LASTDAY;
			}
			// Two characters are skipped whether they held a day, "LL" or anything else, matching
			// the two-character slot that toString writes.
			index += 2;
			ch = (index < len) ? str.charAt(index) : 0;
		}
		if (ch == 'M')
		{
			pattern |= RELMONTH;
			months = NumUtil.parseIntField(str, index + 1, 3);
			index += 4;
		} else if (ch == 'D')
		{
			pattern |= DAYS;
			days = NumUtil.parseIntField(str, index + 1, 3);
			index += 4;
		} else if (ch == 'I')
		{
			pattern |= INPUTDAYS;
			days = NumUtil.parseIntField(str, index + 1, 3);
			index += 4;
		} else if (ch == 'E')
		{
			pattern |= ENDOFMONTH;
			days = NumUtil.parseIntField(str, index + 1, 3);
			index += 4;
		} else if (Character.isDigit(ch))
		{
			// This branch is reachable only after the four-character month/day prefix, because a
			// leading digit always takes the first branch above.
			pattern |= XXYY;
			xMonths = NumUtil.parseIntField(str, index, 2);
			yDays = NumUtil.parseIntField(str, index + 2, 2);
			index += 4;
		}
		// index is not checked against the length here, so any trailing characters are ignored.
		return new Term(pattern, months, days, day, xMonths, yDays);
	}

	public Term(
		int pattern,
		int months,
		int days,
		int day,
		int xMonths,
		int yDays)
	{
		m_pattern = pattern;
		// Zeroing unused fields means two Terms with the same flags are equal and hash alike,
		// whatever stray values the caller passed.
		m_months = (m_pattern & (MONTHS | RELMONTH)) != 0 ? months : 0;
		m_days = (m_pattern & (DAYS | INPUTDAYS | ENDOFMONTH)) != 0 ? days : 0;
		m_day = (m_pattern & DAY) != 0 ? day : 0;
		m_xMonths = (m_pattern & XXYY) != 0 ? xMonths : 0;
		m_yDays = (m_pattern & XXYY) != 0 ? yDays : 0;
	}

	public int getPattern()
	{
		return m_pattern;
	}

	public int getMonths()
	{
		return m_months;
	}

	public int getDays()
	{
		return m_days;
	}

	public int getDay()
	{
		return m_day;
	}

	public int getXMonths()
	{
		return m_xMonths;
	}

	public int getYDays()
	{
		return m_yDays;
	}

	public String getDescription(
		Locale locale)
	{
		// Flags are tested in a fixed priority. Any combination not covered, such as MONTHS alone
		// or XXYY, falls back to the raw code from toString.
		if ((m_pattern & DAYS) != 0)
		{
			return ReasonMessage.translate(locale, ":%CORE_TERM_DESC_D:I",
				new Object[] { new Integer(m_days) });
		} else if ((m_pattern & INPUTDAYS) != 0)
		{
			return ReasonMessage.translate(locale, ":%CORE_TERM_DESC_I:I",
				new Object[] { new Integer(m_days) });
		} else if ((m_pattern & ENDOFMONTH) != 0)
		{
			return ReasonMessage.translate(locale, ":%CORE_TERM_DESC_E:I",
				new Object[] { new Integer(m_days) });
		} else if ((m_pattern & RELMONTH) != 0)
		{
			return ReasonMessage.translate(locale, ":%CORE_TERM_DESC_M:I",
				new Object[] { new Integer(m_months) });
		} else if ((m_pattern & MONTHS) != 0)
		{
			Integer months = new Integer(m_months);
			if ((m_pattern & DAY) != 0)
			{
				return ReasonMessage.translate(locale, ":%CORE_TERM_DESC_MMDD:I:I",
					new Object[] { months, new Integer(m_day) });
			} else if ((m_pattern & LASTDAY) != 0)
			{
				return ReasonMessage.translate(locale, ":%CORE_TERM_DESC_MMLL:I",
					new Object[] { months });
			}
		}
		return toString();
	}

	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		// Writes the slots in the order fromXML reads them: a two-wide month field or 'M' plus
		// three, then day or "LL", then a letter with a three-wide count, then the X and Y fields.
		if ((m_pattern & MONTHS) != 0)
		{
			NumUtil.appendIntField(buff, m_months, 2);
		} else if ((m_pattern & RELMONTH) != 0)
		{
			buff.append('M');
			NumUtil.appendIntField(buff, m_months, 3);
		}
		if ((m_pattern & DAY) != 0)
		{
			NumUtil.appendIntField(buff, m_day, 2);
		} else if ((m_pattern & LASTDAY) != 0)
		{
			buff.append("LL");
		}
		if ((m_pattern & DAYS) != 0)
		{
			buff.append('D');
			NumUtil.appendIntField(buff, m_days, 3);
		} else if ((m_pattern & INPUTDAYS) != 0)
		{
			buff.append('I');
			NumUtil.appendIntField(buff, m_days, 3);
		} else if ((m_pattern & ENDOFMONTH) != 0)
		{
			buff.append('E');
			NumUtil.appendIntField(buff, m_days, 3);
		}
		if ((m_pattern & XXYY) != 0)
		{
			NumUtil.appendIntField(buff, m_xMonths, 2);
			NumUtil.appendIntField(buff, m_yDays, 2);
		}
		return buff.toString();
	}

	public int hashCode()
	{
		int h = m_pattern;
		h = h * 37 + m_months;
		h = h * 37 + m_days;
		h = h * 37 + m_day;
		h = h * 37 + m_xMonths;
		h = h * 37 + m_yDays;
		return h;
	}

	public boolean equals(
		Object obj)
	{
		if (!(obj instanceof Term))
		{
			return false;
		}
		Term t = (Term)obj;
		return t.m_pattern == m_pattern
			&& t.m_months == m_months
			&& t.m_days == m_days
			&& t.m_day == m_day
			&& t.m_xMonths == m_xMonths
			&& t.m_yDays == m_yDays;
	}

	/**
	 * Orders by flags first, then months, xMonths, days, day and yDays. It reports 0 only when all
	 * six fields match, which agrees with equals.
	 */
	public int compareTo(Term other)
	{
		if (m_pattern < other.m_pattern)
		{
			return -1;
		}
		if (m_pattern > other.m_pattern)
		{
			return 1;
		}
		if (m_months < other.m_months)
		{
			return -1;
		}
		if (m_months > other.m_months)
		{
			return 1;
		}
		if (m_xMonths < other.m_xMonths)
		{
			return -1;
		}
		if (m_xMonths > other.m_xMonths)
		{
			return 1;
		}
		if (m_days < other.m_days)
		{
			return -1;
		}
		if (m_days > other.m_days)
		{
			return 1;
		}
		if (m_day < other.m_day)
		{
			return -1;
		}
		if (m_day > other.m_day)
		{
			return 1;
		}
		if (m_yDays < other.m_yDays)
		{
			return -1;
		}
		if (m_yDays > other.m_yDays)
		{
			return 1;
		}
		return 0;
	}

	public int compare(Locale locale, Term other)
	{
		// The locale is ignored; ordering is the same for every locale.
		return compareTo(other);
	}

	public static Date applyTermString(Date base, String term) throws ReasonException
	{
		// A null or empty code leaves base unchanged; any other code is parsed and applied.
		if(StringUtil.isNullOrEmpty(term))
		{
			return base;
		}
		else
		{
			Term trm = Term.fromXML(term);
			return trm.apply(base);
		}
	}

	public Date apply(Date base) throws ReasonException
	{
		// The term is turned back into text through TypeTerm and applied to the millisecond value
		// of base.
		long date = FinanceTerms.applyTermsString(base.getTime(), new TypeTerm(true).convertToText(this));
		return new Date(date);
	}
}
