package com.telsara.core;

public final class ThreadUtil
{
	private ThreadUtil()
	{
	}

	/**
	 * Sleep current thread for the specified number of milliseconds.
	 *
	 * @param millis the number of milliseconds to sleep
	 * @return true when interrupted
	 */
	public static final boolean sleep(long millis)
	{
		// InterruptedException clears the interrupt flag and it is not restored, so callers must
		// act on the return value.
		try
		{
			Thread.sleep(millis);
			return false;
		}
		catch (InterruptedException x)
		{
			// ignore
		}
		return true;
	}
}
