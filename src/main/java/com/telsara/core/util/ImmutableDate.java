/*
 * Fixes a Date's value when it is made. It copies the source's millisecond time, and each Date
 * setter overridden here throws UnsupportedOperationException, so the time cannot change
 * afterwards through them.
 */
package com.telsara.core.util;

import java.util.Date;

/**
 * A Date whose value is fixed when it is made: every setter throws
 * UnsupportedOperationException.
 */
@SuppressWarnings("deprecation")
public class ImmutableDate extends Date
{
	private static final long serialVersionUID = 1L;

	public ImmutableDate(Date date)
	{
		// Only the time is copied, so later changes to the argument do not reach this object. A
		// null argument throws NullPointerException.
		super(date.getTime());
	}

	@Override
	public void setTime(long time)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setYear(int year)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMonth(int month)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDate(int date)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHours(int hours)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMinutes(int minutes)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSeconds(int seconds)
	{
		throw new UnsupportedOperationException();
	}
}
