/*
 * Supplies minimal per-thread data: a locale and a default single sign-on handler, with no
 * connections and no user time zone.
 */
package com.telsara.core;

import java.util.Locale;
import java.util.TimeZone;

public class ThreadLocalData
	implements IThreadLocal
{
	public static class ThreadLocalImpl
		extends ThreadLocal<IThreadLocal>
	{
		/**
		 * Each thread's slot starts empty until a value is set.
		 */
		protected synchronized IThreadLocal initialValue()
		{
			return null;
		}

		/**
		 * Lets the current value finish its request, then clears the slot so the next request on a
		 * reused thread starts empty.
		 */
		public void endRequest()
		{
			// The cast expects a ThreadLocalData in this slot; any other IThreadLocal here throws
			// ClassCastException.
			ThreadLocalData data = (ThreadLocalData)this.get();
			if (data != null)
			{
				data.endRequest();
			}
			this.set(null);
		}
	}

	private Locale m_locale;
	private ISingleSignOnHandler m_singleSignOnHandler;

	public ThreadLocalData(Locale locale)
	{
		m_locale = locale;
		m_singleSignOnHandler = new DefaultSingleSignOnHandler();
	}

	public void endRequest()
	{
	}

	public TimeZone getUserTimeZone()
	{
		// Any caller of ThreadData.getUserTimeZone backed by this class gets this
		// RuntimeException.
		throw new RuntimeException("The User TimeZone is not known.");
	}

	public Locale getLocale ()
	{
		return m_locale;
	}

	public ISingleSignOnHandler getSingleSignOnHandler()
	{
		return m_singleSignOnHandler;
	}

	public IAppserverConnection[] getConnectionSet()
	{
		return null;
	}

	public void addConnection(IAppserverConnection connection)
	{
	}

	public void removeConnection(IAppserverConnection connection)
	{
	}
}
