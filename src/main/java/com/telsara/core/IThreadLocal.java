package com.telsara.core;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The IThreadLocal interface is implemented by derived classes that abstract operating specific
 * functions. An owning thread holds an instance of a IThreadLocal in thread local storage in the engine.
 * One or more sockets in the engine refer to this thread local instance in order to reference general
 * capabilities such as performing callbacks to the application server at specific times during
 * query generation. This thread local also establishes who the user is when multiplexing by
 * domain actor (user).
 *
 */
public interface IThreadLocal
extends IRouterConnectionSet
{
  /**
   * Returns the client's locale which is used to collate entries based on the proper language and local.
   */
	public Locale getLocale();

  /**
   * Returns the client's time zone.
   */
	public TimeZone getUserTimeZone();

	/**
	 * Returns the SingleSignOnHandler
	 */
	public ISingleSignOnHandler getSingleSignOnHandler();
}
