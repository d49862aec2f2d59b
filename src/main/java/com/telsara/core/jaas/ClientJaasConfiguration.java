/*
 * Supplies JAAS login entries for the single application name APP_NAME, choosing a Kerberos login
 * module by which vendor class can be loaded at runtime. The superclass's getAppConfigurationEntry
 * calls getConfigurationEntries only for names returned by getApplicationNames, and only when the
 * underlying provider has no entry, then caches the result.
 */
package com.telsara.core.jaas;

import com.telsara.core.ReasonException;
import com.telsara.core.diagnostics.Diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * <p><code>ClientJaasConfiguration</code> defines an entry for Krb5LoginModule (Sun's or IBM's, whichever is
 * available) under the application name {@link #APP_NAME}.</p>
 */
public final class ClientJaasConfiguration extends JaasConfiguration
{
	public static final String APP_NAME = "CODAClient";

	public ClientJaasConfiguration() throws ReasonException
	{
	}

	@Override
	protected String[] getApplicationNames()
	{
		return new String[] {APP_NAME};
	}

	@Override
	protected AppConfigurationEntry[] getConfigurationEntries(String applicationName)
	{
		// Sun's module is checked first, so it wins when both classes load; with neither, an empty
		// array is returned and cached, leaving no login module.
		if (classExists(SUN_SECURITY_MODULE))
		{
			Diagnostics.diagnosticMessage(3,
									"Building GSS options for Sun's login module", this);
			return new AppConfigurationEntry[] {buildOptionsForSun()};
		}
		if (classExists(IBM_SECURITY_MODULE))
		{
			Diagnostics.diagnosticMessage(3,
									"Building GSS options for IBM's login module", this);
			return new AppConfigurationEntry[] {buildOptionsForIbm()};
		}
		Diagnostics.diagnosticMessage(1,
									"Could find neither Sun nor IBM Kerberos modules", this);
		return new AppConfigurationEntry[] {};
	}

	private AppConfigurationEntry buildOptionsForSun()
	{
		Map<String, String> options = new HashMap<String, String>();
		// Each vendor's module takes a different option key for using the existing credential
		// cache, so the two builders are not interchangeable.
		options.put("useTicketCache", Boolean.toString(true));
        // The superclass's toString writes REQUIRED as "required" when rendering this entry into a
        // config file.
        return new AppConfigurationEntry(SUN_SECURITY_MODULE,
				                         AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
				                         Collections.unmodifiableMap(options));
	}

	private AppConfigurationEntry buildOptionsForIbm()
	{
		Map<String, String> options = new HashMap<String, String>();
		options.put("useDefaultCcache", Boolean.toString(true));
        return new AppConfigurationEntry(IBM_SECURITY_MODULE,
				                         AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
				                         Collections.unmodifiableMap(options));
	}
}
