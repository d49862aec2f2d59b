package com.telsara.core.jaas;

import com.telsara.core.ReasonException;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Convenience superclass for writing a javax.security.auth.login.Configuration object that can be used to configure the JVM without editing the
 * value of the java.security.auth.login.config system property.
 * <p>
 * To use, extend this class to create a configuration object that returns a set of AppConfigurationEntry objects for an application name you choose
 * (e.g. MyApplicationJaasConfiguration might provide configuration for the name "MyApplication"). Then when your application starts, trigger
 * initialisation with a call to {@link #initialise(Class, String)} passing your JaasConfiguration implementation class and your application name.
 * This call to {@link #initialise(Class, String)} also ensures your update configuration is registered with the VM and if necessary initialises a
 * config file with your default entries. The processing of {@link #initialise(Class, String)} is VM wide and only performed once, and therefore
 * harmless if you call the method throughout your application system.
 * <p>
 * Thereafter, you may use the standard JAAS methods (e.g. {@link javax.security.auth.login.LoginContext}) to obtain objects representing the entry
 * for your application name: and subsequently use those objects to obtain a {@link javax.security.auth.Subject}. The returned object will represent
 * the entry you provided in {@link #getConfigurationEntries(String)}.
 * <p>
 * An implementation of JaasConfiguration is provided in {@link com.telsara.core.jaas.ClientJaasConfiguration}.
 *
 */
public abstract class JaasConfiguration extends Configuration
{
	/**
	 * Name of the security property used by the VM to identify the class that performs configuration of the JVM via a Configuration object.
	 */
	private static final String SYSTEM_PROPERTY_LOGIN_CONFIG_PROVIDER_CLASS = "login.configuration.provider";

	private static final String SYSTEM_PROPERTY_USER_HOME = "user.home";

	/**
	 * Name of the system property that tells the VM where to locate a JAAS configuration file. If it fails, we assume we must create our own JAAS
	 * configuration file
	 */
	private static final String SYSTEM_PROPERTY_LOGIN_CONFIG_FILE = "java.security.auth.login.config";

	private static final String JAVA_LOGIN_CONFIG_FILENAME = ".java.login.config";

	/**
	 * Full classname of SUN Krb5LoginModule Module
	 */
	protected static final String SUN_SECURITY_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

	/**
	 * Full classname for IBM Krb5LoginModule Module
	 */
	protected static final String IBM_SECURITY_MODULE = "com.ibm.security.auth.module.Krb5LoginModule";

	/**
	 * Flag to ensure static initialisation is only performed once.
	 */
	private static boolean s_initialised = false;

	/**
	 * The underlying LoginConfiguration provider.
	 */
	private static String s_underlyingLoginConfigurationProvider;

	/**
	 * VM-wide configuration
	 * @throws ReasonException if we fail to access JAAS config files correctly
	 */
	public static synchronized void initialise(Class<? extends JaasConfiguration> klass, String appName) throws ReasonException
	{
		if (!s_initialised)
		{
			// The generic bound covers checked callers; this test covers raw or unchecked ones.
			if (!JaasConfiguration.class.isAssignableFrom(klass))
			{
				throw ReasonException.wrapException(new IllegalArgumentException("Class "
										+ klass.getName() + " does not have " + JaasConfiguration.class.getName()
										+ " as a base."));
			}
			try
			{
				// If the system class loader can load the class, register it as the login configuration provider
				Class.forName(klass.getName(), true, ClassLoader.getSystemClassLoader());
				s_underlyingLoginConfigurationProvider = Security.getProperty(SYSTEM_PROPERTY_LOGIN_CONFIG_PROVIDER_CLASS);
				Security.setProperty(SYSTEM_PROPERTY_LOGIN_CONFIG_PROVIDER_CLASS, klass.getName());
			}
			catch (ClassNotFoundException x)
			{

				try
				{
					// Fallback when the class is not visible to the system loader: write its
					// entries as text into a JAAS config file.
					File configFile = getJaasConfigFile();
					if (!configFile.exists())
					{
						Diagnostics.diagnosticMessage(2, "Creating JAAS login config file at "
												+ configFile, JaasConfiguration.class);
						writeConfigFile(klass, configFile);
					}
					else
					{
						Diagnostics.diagnosticMessage(3, "Existing JAAS login config file at "
												+ configFile, JaasConfiguration.class);
					}

					// Check that the entries we need aren't already defined by the default configuration
					Configuration defaultConfig = (Configuration)Class.forName(Security.getProperty(SYSTEM_PROPERTY_LOGIN_CONFIG_PROVIDER_CLASS)).newInstance();
					AppConfigurationEntry[] entries = defaultConfig.getAppConfigurationEntry(appName);
					// Appends only when the VM configuration has no entry for appName.
					if (entries == null || entries.length == 0)
					{
						Diagnostics.diagnosticMessage(2, "Appending " + appName
								+ " entry to JAAS login config file at " + configFile, JaasConfiguration.class);
						writeConfigFile(klass, configFile);
					}
				}
				catch (Exception e)
				{
					throw ReasonException.wrapException(e);
				}
			}
			s_initialised = true;
		}
	}

	/**
	 * Uses java.security.auth.login.config when it is set and non-empty, otherwise
	 * .java.login.config in user.home.
	 */
	private static File getJaasConfigFile()
	{
		String configured = System.getProperty(SYSTEM_PROPERTY_LOGIN_CONFIG_FILE);
		if (configured != null && configured.length() > 0)
		{
			return new File(configured);
		}
		else
		{
			Diagnostics.diagnosticMessage(1, "Guessing location of JAAS Login Config file. System property "
									+ SYSTEM_PROPERTY_LOGIN_CONFIG_FILE + " is not defined.", JaasConfiguration.class);
		}
		return new File(System.getProperty(SYSTEM_PROPERTY_USER_HOME), JAVA_LOGIN_CONFIG_FILENAME);
	}

	/**
	 * Appends a newline and then toString() of a new instance, so existing file content is kept.
	 */
	private static void writeConfigFile(Class<? extends JaasConfiguration> klass, File configFile) throws InstantiationException,
						IllegalAccessException, IOException
	{
		JaasConfiguration config = klass.newInstance();
		FileWriter w = new FileWriter(configFile, true);
		try
		{
			w.append('\n');
			w.append(config.toString());
			w.flush();
		}
		finally
		{
			w.close();
		}
	}

	/**
	 * Cache of entries
	 */
	private Map<String, AppConfigurationEntry[]> m_entryMap = Collections.synchronizedMap(new HashMap<String, AppConfigurationEntry[]>());

	/**
	 * Underlying configuration provider
	 */
	private Configuration m_underlying;

	public JaasConfiguration() throws ReasonException
	{
		try
		{
			// On the config-file path s_underlyingLoginConfigurationProvider was never set, so
			// this fails and only this class's own entries are served.
			m_underlying = (Configuration)Class.forName(s_underlyingLoginConfigurationProvider).newInstance();
		}
		catch (Exception x)
		{
			if (Diagnostics.diagnosticsEnabled(3, getClass()))
			{
				Diagnostics.diagnosticMessage(2, "Unable to instantiate the standard login configuration provider ("
									+ s_underlyingLoginConfigurationProvider
									+ "): using internal fallback provider.", this, x);
				Diagnostics.diagnosticMessage(3, toString(), this);
			}
			else
			{
				Diagnostics.diagnosticMessage(2, "Unable to instantiate the standard login configuration provider ("
									+ s_underlyingLoginConfigurationProvider
									+ "): using internal fallback provider.", this);
			}
		}
	}

	/**
	 * A non-empty answer from the underlying provider wins. Otherwise this class's entries are
	 * built once per listed name and cached until refresh. Unlisted names give null.
	 */
	public final AppConfigurationEntry[] getAppConfigurationEntry(String applicationName)
	{
		if (m_underlying != null)
		{
			AppConfigurationEntry[] entries = m_underlying.getAppConfigurationEntry(applicationName);
			if (entries != null && entries.length > 0)
			{
				return entries;
			}
		}
		AppConfigurationEntry[] entries = m_entryMap.get(applicationName);
		if (entries == null && Arrays.asList(getApplicationNames()).contains(applicationName))
		{
			entries = getConfigurationEntries(applicationName);
			m_entryMap.put(applicationName, entries);
		}
		return entries;
	}

	protected abstract String[] getApplicationNames();

	protected abstract AppConfigurationEntry[] getConfigurationEntries(String applicationName);

	public final void refresh()
	{
		m_entryMap.clear();
		if (m_underlying != null)
		{
			m_underlying.refresh();
		}
	}

	/**
	 * Produces JAAS config file text, for example "CODAClient {" then a tab, the module name and "
	 * required", then "\tuseTicketCache=true;" and finally "};". The ';' follows only the last
	 * option.
	 */
	public final String toString()
	{
		StringBuilder buff = new StringBuilder();
		for (String applicationName : getApplicationNames())
		{
			for (AppConfigurationEntry entry : getAppConfigurationEntry(applicationName))
			{
				buff.append(applicationName).append(" {\n");
				buff.append('\t').append(entry.getLoginModuleName()).append(' ');
				if (entry.getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL)
				{
					buff.append("optional");
				}
				else if (entry.getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED)
				{
					buff.append("required");
				}
				else if (entry.getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE)
				{
					buff.append("requisite");
				}
				else if (entry.getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					buff.append("sufficient");
				}
				buff.append('\n');
				for (Iterator<?> k = entry.getOptions().keySet().iterator(); k.hasNext();)
				{
					Object key = k.next();
					Object value = entry.getOptions().get(key);
					buff.append('\t').append(key).append("=").append(value).append("");
					if (!k.hasNext())
					{
						buff.append(';');
					}
					buff.append('\n');
				}
				buff.append("};");
			}
		}
		return buff.toString();
	}

	/**
	 * Uses this class's loader and initialises the class if it is found.
	 */
	protected boolean classExists(String name)
	{
		try
		{
			Class.forName(name);
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}
}
