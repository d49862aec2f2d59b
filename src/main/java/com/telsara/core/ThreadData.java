/*
 * Gives static access to per-thread data held in a ThreadLocal that setImplementation installs
 * once; later calls to it are ignored.
 */
package com.telsara.core;

import java.util.Locale;
import java.util.TimeZone;

public class ThreadData
{
	private static ThreadLocal<IThreadLocal> s_implementation;

	public static synchronized void
	setImplementation(ThreadLocal<IThreadLocal> implementation)
	{
		if (s_implementation == null)
		{
			s_implementation = implementation;
		}
	}

	public static ThreadLocal<IThreadLocal>
	getImplementation()
	{
		return s_implementation;
	}

	public static IThreadLocal
	getInstance()
	{
		try {
			return s_implementation.get();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	public static Locale getLocale()
	{
		// This calls through getInstance directly, so it needs an implementation installed and a
		// value set for the current thread.
		return ThreadData.getInstance().getLocale();
	}

	public static TimeZone getUserTimeZone()
	{
		return ThreadData.getInstance().getUserTimeZone();
	}
}
