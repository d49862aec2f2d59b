/*
 * Defines the router's configuration options and fills them once through the core
 * ConfigurationLoader. getOptions decides whether the settings use V8 style bare keys or router.*
 * keys under the com.telsara.xml prefix. It then points the public option fields at the matching
 * definitions and returns the subset the current init context uses. init, guarded by s_init,
 * registers resource chains and sets the SAX parser property. When no context exists yet, it also
 * installs a properties source, and it finally asks the loader to fill the Options. Read the
 * option fields only after getOptions has run, since it replaces them.
 */
package com.telsara.xml;

import com.telsara.core.Option;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.ResManager;
import com.telsara.core.configuration.ConfigurationLoader;
import com.telsara.core.configuration.FileConfigurationSource;
import com.telsara.core.types.TypeBoolean;
import com.telsara.core.types.TypeInteger;
import com.telsara.core.types.TypeString;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Handle the configuration of options.
 *
 */
public class Configuration extends com.telsara.core.Configuration
{
	/**
	 * Cache for haveV8Properties. Once this flag is set it is never cleared, so neither
	 * setProperties nor a later change on the classpath makes the probe run again.
	 */
	private static boolean	s_v8PropertiesKnown	= false;
	private static boolean	s_haveV8Properties;
	
	/**
	 * &lt;nameServer&gt;
	 */
	public static Option.StringOption NSV = new Option.StringOption("router.nameServer",
			new TypeString(1023, false, 100), null, true, false);

	/**
	 * Same key and type as NSV, but the fourth constructor argument is false. getOptions swaps it
	 * into NSV for every init context other than null and xml. PORT and NAME have matching
	 * OPTIONAL_ twins that are used the same way.
	 */
	public static Option.StringOption OPTIONAL_NSV = new Option.StringOption("router.nameServer",
			new TypeString(1023, false, 100), null, false, false);
	
	/**
	 * &lt;nameServerPort&gt;
	 */
	public static Option.IntegerOption PORT = new Option.IntegerOption("router.nameServerPort",
			new TypeInteger(false, 1, 65535, false, false), null, true, false);

	public static Option.IntegerOption OPTIONAL_PORT = new Option.IntegerOption("router.nameServerPort",
			new TypeInteger(false, 1, 65535, false, false), null, false, false);

	/**
	 * &lt;logicalServerName&gt;
	 */
	public static Option.StringOption NAME = new Option.StringOption("router.logicalServerName",
			new TypeString(1023, false, 36), null, true, false);

	public static Option.StringOption OPTIONAL_NAME = new Option.StringOption("router.logicalServerName",
			new TypeString(1023, false, 36), null, false, false);

    /**
     * When org.xml.sax.parser is unset, init writes this default into that system property.
     */
    public static Option.StringOption PARSER = new Option.StringOption("router.saxParser",
			new TypeString(1023, false, 100), "org.apache.xerces.parsers.SAXParser", false, false);
    public static Option.BooleanOption VALIDATE = new Option.BooleanOption("router.validate",
			new TypeBoolean(), Boolean.FALSE, false, false);
    public static Option.BooleanOption DEBUG_VALIDATE = new Option.BooleanOption("router.debug.validate",
			new TypeBoolean(), Boolean.FALSE, false, false);
	/**
	 * Default &lt;user&gt;
	 */
	public static Option.StringOption USER = new Option.StringOption("router.user",
			new TypeString(963, false, 128), null, false,
			false);

	/**
	 * &lt;authuser&gt;
	 */
	public static Option.StringOption AUTHUSER = new Option.StringOption("router.authuser",
			new TypeString(963, false, 1000), null, false,
			false);

	/**
	 * Default &lt;password&gt;
	 */
	public static Option.StringOption PASSWORD = new Option.StringOption("router.password",
			new TypeString(515, false, 25), null, false, false);

	/**
	 * Default &lt;company&gt;
	 */
	public static Option.StringOption COMPANY = new Option.StringOption("router.company",
			new TypeString(535, false, 12),
			null, false, false);

	/**
	 * Maximum number of companies in &lt;companyList&gt;
	 */
	public static Option.IntegerOption COMPANYLISTLIMIT = new Option.IntegerOption("router.companyListLimit",
			new TypeInteger(false, 1000, 65535, false, false), new Integer(1000), false, false);

	/**
	 * &lt;attribute&gt;
	 */
	public static Option.StringOption ATTRIBUTE = new Option.StringOption("router.attribute",
			new TypeString(515, false, 128), null, false, true);

	/**
	 * Pooling ?
	 */
	public static Option.BooleanOption POOLING = new Option.BooleanOption("router.pooling", new TypeBoolean(),
			Boolean.TRUE, false, false);

	/**
	 * Pool Size
	 */
	public static Option.IntegerOption POOLSIZE = new Option.IntegerOption("router.poolsize", new TypeInteger(false, 0,
			65535, false, false), new Integer(10), false, false);
			
	/**
	 * ACTIVEPOOLSIZE, RUNNINGCONNECTIONS and CONNECTIONINTERVAL have V8 twins with identical types
	 * and defaults, so in V8 mode only their keys change, for example activePoolsize instead of
	 * router.activePoolsize.
	 */
	public static Option.IntegerOption ACTIVEPOOLSIZE = new Option.IntegerOption("router.activePoolsize",
			new TypeInteger(false, 0, 65535, false, false), new Integer(0), false, false);

	public static Option.IntegerOption RUNNINGCONNECTIONS = new Option.IntegerOption("router.runningConnections", 
			new TypeInteger(false, 0, 65535, false, false), new Integer(65535), false, false);

	public static Option.IntegerOption CONNECTIONINTERVAL = new Option.IntegerOption("router.connectionInterval",
			new TypeInteger(false, 0, 60000, false, false), new Integer(0), false, false);

	/**
	 * Maximum number of times to use a connection
	 */
	public static Option.IntegerOption MAXUSES = new Option.IntegerOption("router.maxUses", new TypeInteger(false, 1,
			65535, false, false), new Integer(100), false, false);

	/**
	 * Cleaning interval (secs).
	 */
	public static Option.IntegerOption CLEANINGINTERVAL = new Option.IntegerOption("router.cleaningInterval",
			new TypeInteger(false, 1, 86400, false, false), new Integer(120), false, false);

	/**
	 * Maximum seconds between uses before a connection is cleaned.
	 */
	public static Option.IntegerOption MAXREDUNDANCY = new Option.IntegerOption("router.maxRedundancy",
			new TypeInteger(false, 1, 86400, false, false), new Integer(600), false, false);

	/**
	 * Maximum age (in seconds) of a connection before it is cleaned.
	 */
	public static Option.IntegerOption MAXLIFESPAN = new Option.IntegerOption("router.maxLifespan",
			new TypeInteger(false, 1, 86400, false, false), new Integer(1200), false, false);

	/**
	 * Presumptive replacement
	 */
	public static Option.StringOption PRESUMPTIVEREPLACEMENT = new Option.StringOption(
			"router.presumptiveReplacement", new TypeString(515, false, 128),
			Boolean.FALSE.toString(), false, false);

	/**
	 * Attempt to reuse connections on finance component transactions.
	 */
	public static Option.BooleanOption REUSETRANSACTEDFINANCECONNECTIONS = new Option.BooleanOption(
			"router.reuseTransactedFinanceConnections", new TypeBoolean(), Boolean.TRUE, false, false);

	public static Option.BooleanOption DIAGNOSTICS = new Option.BooleanOption("router.diagnostics", new TypeBoolean(),
			Boolean.FALSE, false, false);
			
	/**
	 * Produce enumerated types as text values
	 */
	public static Option.BooleanOption ENUMTEXT = new Option.BooleanOption("router.enumText", new TypeBoolean(),
			Boolean.TRUE, false, false);

	/**
	 * Pretty print the output
	 */
	public static Option.BooleanOption PRETTYPRINT = new Option.BooleanOption("router.prettyPrint", new TypeBoolean(),
			Boolean.FALSE, false, false);

	/**
	 * The external encoding of the XML coming into the router.
	 */
	public static Option.StringOption ENCODING = new Option.StringOption("router.encoding", new TypeString(
			1023, false, 100), "Cp1252", false, false);

	/**
	 * Preserve significant white space
	 */
	public static Option.BooleanOption PRESERVE_SPACE = new Option.BooleanOption("router.preserveSpace",
			new TypeBoolean(), Boolean.FALSE, false, false);

	/**
	 * Version check?
	 */
	public static Option.BooleanOption	VERSIONCHECK	= new Option.BooleanOption(
			"server.versionCheck", new TypeBoolean(), Boolean.TRUE, false, false);
	
	/**
	 * Like VERSIONCHECK, this uses a server.* key and appears only in the list for contexts other
	 * than null, xml and xmlwin32. No other list passes it to the loader.
	 */
	public static Option.IntegerOption	ATTACHMENT_IN_MEMORY_MAX	= new Option.IntegerOption(
			"server.attachmentMaxMemoryMB", new TypeInteger(false, 0, 65535, false, false), new Integer(1), false, false);
			
	/**
	 * The only final public option here. getOptions never swaps it, so it keeps the
	 * router.translateResponse key even in V8 mode, when the prefix passed to the loader is null.
	 */
	public static final Option.BooleanOption TRANSLATE_RESPONSE	= new Option.BooleanOption(
			"router.translateResponse",	new TypeBoolean(), Boolean.TRUE, false, false);
			
	public static  Option.BooleanOption RESPONSE_THREAD	= new Option.BooleanOption(
			"router.responseThread", new TypeBoolean(), Boolean.TRUE, false, false);

	public static  Option.BooleanOption RESPONSE_NAMESPACES	= new Option.BooleanOption(
			"router.responseNamespaces", new TypeBoolean(), Boolean.FALSE, false, false);
			
	public static Option.DirectoryOption ATTACHMENT_DIRECTORY	= new Option.DirectoryOption(
			"router.attachmentDirectory", null, false, false);

	public static Option.DirectoryOption DOWNLOAD_SCHEMAS_DIRECTORY	= new Option.DirectoryOption(
			"router.downloadSchemasDirectory", null, false, false,false);
			
	/**
	 * The int 0 is autoboxed to the Integer default that the other integer options pass
	 * explicitly.
	 */
	public static Option.IntegerOption SLOT	= new Option.IntegerOption(
			"router.slot",	new TypeInteger(false, 0, 65535, false, false), 0, false, false);

	/**
	 * Directory the native library is written to, if required (see NativeCode). Only the
	 * xmlwin32 context, which loads it, lists it.
	 */
	public static Option.StringOption NATIVE_LIBRARY_PATH = new Option.StringOption(
			"router.nativeLibraryPath", new TypeString(1023, false, 1000), null, false, false);
	
	/**
	 * Guard shared by both init methods. It is set to true at the start of init's work and cleared
	 * only by setProperties, so the work runs once, and once more after each setProperties call.
	 */
	private static boolean		s_init	= false;

	/**
	 * Option prefix in Properties. V8 style properties have no prefix.
	 */
	private static String		s_optionsPrefix	= "com.telsara.xml";

	/**
	 * Properties installed by setProperties. When non-null and non-empty they decide V8 style in
	 * getOptions. When init finds no context, a non-null set becomes the configuration source
	 * instead of the classpath files.
	 */
	private static Properties s_properties;
	
	/**
	 * Set up a properties source.
	 * @param properties the properties source.
	 */
	public static void		setProperties(Properties properties) {
		s_properties = properties;
		// Clearing the guard makes the next init run again with the new source. The V8 probe
		// cache, s_optionsPrefix and any option fields already swapped by getOptions are left as
		// they are.
		s_init = false;
	}
	
	/**
	 * Ensure the package is initialised.
	 * @throws ReasonException if initialising the configuration fails.
	 */
	public static void init() throws com.telsara.core.ReasonException
	{
		// Checked before getOptions, so a repeated call does not redo querySystemProperties or
		// reassign the public option fields.
		if (s_init)
			return;
		// getOptions runs first so that s_optionsPrefix and the option fields reflect V8 detection
		// before init(Options) hands them to the loader.
		init(getOptions());
	}

	/**
	 * Initialise the configuration.
	 * 
	 * @param	options Options instance to set.
	 * 
	 * @throws	ReasonException	
	 */
	public static void init(Options options) throws com.telsara.core.ReasonException
	{
		// Because of this guard, Options passed to any call after the first successful one are
		// ignored until setProperties resets the flag.
		if (s_init)
		{
			return;
		}
		
		// Set before every step below, so a call that arrives while this one is running, or after
		// it has thrown, returns at once.
		s_init = true;
		querySystemProperties();
		
		// These registrations happen again each time setProperties clears the guard and init runs
		// a second time.
		ResManager.addToChain("format", "coreformat");
		ResManager.addToChain("format", "xmlformat");
		ResManager.addToChain("format", "common/financeformat");
		ResManager.addToChain("oneofn", "common/financeoneofn");
		
		// Fills org.xml.sax.parser only when it is unset, so a value given on the command line
		// wins. PARSER and V8_PARSER declare the same default, so the value written is the same
		// whichever is current.
		Properties sysProps = System.getProperties();
		if (sysProps.getProperty("org.xml.sax.parser") == null)
			sysProps.put("org.xml.sax.parser", PARSER.defaultVal);

		// getInitContext and setInitContext are inherited. A null context makes this package the
		// root: it names the context xml and supplies the loader's source. Any other context skips
		// this block and uses whatever loader already exists.
		String initContext = getInitContext();
		if (initContext == null)
		{
			// No context yet: this is the root, so set up the configuration source.
			setInitContext("xml");
			
			Properties configurationData = new Properties();
			
			// Explicitly set properties win; otherwise load coda-xml.properties,
			// falling back to Router.properties, from the classpath.
			if (s_properties != null) {
				// No file is read when properties were installed. An installed but empty set still
				// wins here, whereas getOptions treats an empty set like no set and probes the
				// classpath.
				configurationData = s_properties;				
			} else {
				InputStream is = Configuration.class.getResourceAsStream("/coda-xml.properties");
				if (is != null)
				{
					try
					{
						// A read failure is swallowed, leaving only the keys loaded before it,
						// possibly none, and the loader is still set up with that set.
						configurationData.load(is);
					}
					catch (IOException ex)
					{
					}
				}
				else
				{
					is = Configuration.class.getResourceAsStream("/Router.properties");
					if (is != null)
					{
						try
						{
							configurationData.load(is);
						}
						catch (IOException ex)
						{
						}
					}
				}
			}
				
				// Runs even when neither file exists, so in the root context the loader always
				// gets a source, possibly an empty one.
				ConfigurationLoader.setupConfigurationLoader(new FileConfigurationSource(configurationData));
		}

		// The base class is initialised after the source is installed, and the loader is fetched
		// after both steps. A null loader leaves the options untouched.
		com.telsara.core.Configuration.init();
		ConfigurationLoader l = ConfigurationLoader.getConfigurationLoader();
		// Passes the prefix chosen by getOptions: com.telsara.xml normally, null in V8 mode.
		if (l != null)
			l.getConfiguration(options, s_optionsPrefix, false);
	}

	/**
	 * Classifies the classpath once and caches the result. Streams are opened only to test that a
	 * resource exists, then closed at once, and a close failure is ignored. Example: both files
	 * present gives false, because coda-xml.properties is probed first, and neither present also
	 * gives false. Synchronized so that the two cache fields are written by one thread at a time.
	 */
	private static synchronized boolean	haveV8Properties()
	{
		if (s_v8PropertiesKnown)
			return s_haveV8Properties;

		s_haveV8Properties = false;

		// V8 style only when Router.properties exists without coda-xml.properties.
		InputStream is = Configuration.class.getResourceAsStream("/coda-xml.properties");
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (IOException ex)
			{
			}
		}
		else
		{
			is = Configuration.class.getResourceAsStream("/Router.properties");
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ex)
				{
				}
				s_haveV8Properties = true;
			}
		}

		// Marked known on every path, so a false result is cached as well as a true one.
		s_v8PropertiesKnown = true;
		return s_haveV8Properties;
	}

	/**
	 * Each call can reassign public option fields, and the reassignments persist because no path
	 * switches them back. Example: installed properties whose first key is nsv turn NSV into
	 * V8_NSV. In a context other than null or xml, that is replaced again by OPTIONAL_NSV, keyed
	 * router.nameServer.
	 */
	public static Options getOptions()
	{
		querySystemProperties();

		boolean v8props;
		// Properties enumeration order is unspecified, so a set mixing com.telsara keys and plain
		// keys is classed by whichever key comes out first. A null or empty set falls back to
		// probing the classpath, and size() > 0 guarantees nextElement has an element.
		if (s_properties != null && s_properties.size() > 0 ) {
			// A first property without the com.telsara prefix means V8 style properties
			Enumeration e = s_properties.propertyNames();
			String firstProp = (String) e.nextElement();
			// Example: a first key of com.telsara.xml.router.poolsize gives false, and a first key
			// of poolsize gives true. The test is on com.telsara, not on the full com.telsara.xml
			// prefix.
			v8props = firstProp.startsWith("com.telsara") ? false : true;
		} else {
			v8props = haveV8Properties();
		}
		
		// Only fields with a V8_ twin are swapped. AUTHUSER, SLOT, DEBUG_VALIDATE and the response
		// and attachment options keep their router.* or server.* keys, while the prefix becomes
		// null below.
		if (v8props)
		{
			NSV = V8_NSV;
			PORT = V8_PORT;
			NAME = V8_NAME;
			PARSER = V8_PARSER;
			VALIDATE = V8_VALIDATE;

			// The V8 USER and PASSWORD pass true as the fourth constructor argument, where the
			// router versions pass false.
			USER = V8_USER;
			PASSWORD = V8_PASSWORD;
			COMPANY = V8_COMPANY;
			COMPANYLISTLIMIT = V8_COMPANYLISTLIMIT;
			ATTRIBUTE = V8_ATTRIBUTE;

			// V8 defaults differ here: pooling is false instead of true, poolsize is 1 instead of
			// 10, and maxUses is 10 instead of 100.
			POOLING = V8_POOLING;
			POOLSIZE = V8_POOLSIZE;
			ACTIVEPOOLSIZE = V8_ACTIVEPOOLSIZE;
			RUNNINGCONNECTIONS = V8_RUNNINGCONNECTIONS;
			CONNECTIONINTERVAL = V8_CONNECTIONINTERVAL;
			MAXUSES = V8_MAXUSES;
			CLEANINGINTERVAL = V8_CLEANINGINTERVAL;
			MAXREDUNDANCY = V8_MAXREDUNDANCY;
			MAXLIFESPAN = V8_MAXLIFESPAN;
			PRESUMPTIVEREPLACEMENT = V8_PRESUMPTIVEREPLACEMENT;
			DIAGNOSTICS = V8_DIAGNOSTICS;

			ENUMTEXT = V8_ENUMTEXT;
			PRETTYPRINT = V8_PRETTYPRINT;
			ENCODING = V8_ENCODING;

			// init reads this when it calls the loader. Once nulled it is never restored, even if
			// a later call sees com.telsara keys.
			s_optionsPrefix = null;
		}

		String initContext = getInitContext();
		// A null context, before init has claimed one, gets the same list as xml. This is the only
		// list that includes SAX_PARSER_FACTORY.
		if (initContext == null || initContext.equals("xml"))
		{
			return new Options(new Option[] 
			{ NSV, PORT, NAME, PARSER, VALIDATE, AUTHUSER, PASSWORD, USER, COMPANY, COMPANYLISTLIMIT, ATTRIBUTE, POOLING, POOLSIZE,
					ACTIVEPOOLSIZE, RUNNINGCONNECTIONS, CONNECTIONINTERVAL, MAXUSES, CLEANINGINTERVAL, MAXREDUNDANCY, MAXLIFESPAN,
					PRESUMPTIVEREPLACEMENT, DIAGNOSTICS, ENUMTEXT, PRETTYPRINT, ENCODING, TRANSLATE_RESPONSE, RESPONSE_THREAD, RESPONSE_NAMESPACES, 
					ATTACHMENT_DIRECTORY, DOWNLOAD_SCHEMAS_DIRECTORY, SLOT, DEBUG_VALIDATE, SAX_PARSER_FACTORY});
		}
		else
		{
			if (initContext.equals("xmlwin32"))
			{
				// xmlwin32 may run without a name server.
				NSV = OPTIONAL_NSV;
				PORT = OPTIONAL_PORT;
				NAME = OPTIONAL_NAME;
				// This is the xml list, less SAX_PARSER_FACTORY, plus REUSETRANSACTEDFINANCECONNECTIONS,
				// PRESERVE_SPACE and NATIVE_LIBRARY_PATH.
				return new Options(new Option[] 
				{ NSV, PORT, NAME, PARSER, VALIDATE, AUTHUSER, PASSWORD, USER, COMPANY, COMPANYLISTLIMIT, ATTRIBUTE, POOLING,
						POOLSIZE, ACTIVEPOOLSIZE, RUNNINGCONNECTIONS, CONNECTIONINTERVAL, MAXUSES, CLEANINGINTERVAL,
						MAXREDUNDANCY, MAXLIFESPAN, PRESUMPTIVEREPLACEMENT, REUSETRANSACTEDFINANCECONNECTIONS,
						DIAGNOSTICS, ENUMTEXT, PRETTYPRINT, ENCODING, PRESERVE_SPACE, TRANSLATE_RESPONSE, RESPONSE_THREAD, RESPONSE_NAMESPACES,
						ATTACHMENT_DIRECTORY, DOWNLOAD_SCHEMAS_DIRECTORY, SLOT, DEBUG_VALIDATE, NATIVE_LIBRARY_PATH});
			}
			
			// Reached for any context other than null, xml and xmlwin32. Like the xmlwin32
			// assignments, these replace any V8 swap made above and persist for later readers of
			// the fields.
			NSV = OPTIONAL_NSV;
			PORT = OPTIONAL_PORT;
			NAME = OPTIONAL_NAME;
			// This list drops the parser, validation, user, authuser, password, company and
			// attribute options. It is the only one with VERSIONCHECK and
			// ATTACHMENT_IN_MEMORY_MAX.
			return new Options(new Option[] 
			{ NSV, PORT, NAME, POOLING, POOLSIZE, ACTIVEPOOLSIZE, COMPANYLISTLIMIT, RUNNINGCONNECTIONS, CONNECTIONINTERVAL, MAXUSES,
					CLEANINGINTERVAL, MAXREDUNDANCY, MAXLIFESPAN, PRESUMPTIVEREPLACEMENT, REUSETRANSACTEDFINANCECONNECTIONS,
					DIAGNOSTICS, ENUMTEXT, PRETTYPRINT, ENCODING, VERSIONCHECK, TRANSLATE_RESPONSE, RESPONSE_THREAD, RESPONSE_NAMESPACES,
					ATTACHMENT_IN_MEMORY_MAX, ATTACHMENT_DIRECTORY, DOWNLOAD_SCHEMAS_DIRECTORY, SLOT, DEBUG_VALIDATE });
		}
	}

	/**
	 * V8 definitions with bare keys, which getOptions uses in V8 mode together with a null prefix.
	 * Their types and defaults mostly match the router.* versions; the differences are noted where
	 * getOptions swaps them in.
	 */
	private final static Option.StringOption V8_NSV = new Option.StringOption("nsv", new TypeString(
			1023, false, 100), null, true, false);

	private final static Option.IntegerOption V8_PORT = new Option.IntegerOption("port", new TypeInteger(false, 1,
			65535, false, false), null, true, false);

	private final static Option.StringOption V8_NAME = new Option.StringOption("name", new TypeString(
			1023, false, 36), null, true, false);

	private final static Option.StringOption V8_PARSER = new Option.StringOption("saxParser", new TypeString(
			1023, false, 100), "org.apache.xerces.parsers.SAXParser", false, false);

	private final static Option.BooleanOption V8_VALIDATE = new Option.BooleanOption("validate", new TypeBoolean(),
			Boolean.FALSE, false, false);

	private final static Option.StringOption	V8_USER = new Option.StringOption(
			"user", new TypeString(515, false, 12), null, true, false);

	private final static Option.StringOption V8_PASSWORD = new Option.StringOption("password", new TypeString(
			515, false, 12), null, true, false);
			

	private final static Option.StringOption V8_COMPANY = new Option.StringOption("company", new TypeString(
			515, false, 12), null, false, false);

	/**
	 * The default of 1000 matches COMPANYLISTLIMIT; the key and the TypeInteger arguments differ.
	 */
	private final static Option.IntegerOption V8_COMPANYLISTLIMIT = new Option.IntegerOption("companyListLimit", new TypeInteger(false,
			1, 65535, false, false), new Integer(1000), false, false);

	private final static Option.StringOption V8_ATTRIBUTE = new Option.StringOption("attribute", new TypeString(
			513, false, 128), null, false, true);

	private final static Option.BooleanOption V8_POOLING = new Option.BooleanOption("pooling", new TypeBoolean(),
			Boolean.FALSE, false, false);

	private final static Option.IntegerOption V8_POOLSIZE = new Option.IntegerOption("poolsize", new TypeInteger(false,
			0, 65535, false, false), new Integer(1), false, false);

	private static Option.IntegerOption V8_ACTIVEPOOLSIZE = new Option.IntegerOption("activePoolsize",
			new TypeInteger(false, 0, 65535, false, false), new Integer(0), false, false);

	private static Option.IntegerOption V8_RUNNINGCONNECTIONS = new Option.IntegerOption("runningConnections",
			new TypeInteger(false, 0, 65535, false, false), new Integer(65535), false, false);

	private static Option.IntegerOption V8_CONNECTIONINTERVAL = new Option.IntegerOption("connectionInterval",
			new TypeInteger(false, 0, 60000, false, false), new Integer(0), false, false);

	private static Option.IntegerOption V8_MAXUSES = new Option.IntegerOption("maxUses", new TypeInteger(false, 1,
			65535, false, false), new Integer(10), false, false);

	private static Option.IntegerOption V8_CLEANINGINTERVAL = new Option.IntegerOption("cleaningInterval",
			new TypeInteger(false, 1, 86400, false, false), new Integer(120), false, false);

	private static Option.IntegerOption V8_MAXREDUNDANCY = new Option.IntegerOption("maxRedundancy",
			new TypeInteger(false, 1, 86400, false, false), new Integer(600), false, false);

	/**
	 * Public, unlike the other V8_ fields, yet used the same way: getOptions assigns it to
	 * MAXLIFESPAN in V8 mode, with the same range and the default of 1200.
	 */
	public static Option.IntegerOption	V8_MAXLIFESPAN = new Option.IntegerOption(
			"maxLifespan", new TypeInteger(false, 1, 86400, false, false), new Integer(1200), false, false);

	private static Option.StringOption V8_PRESUMPTIVEREPLACEMENT = new Option.StringOption("presumptiveReplacement",
			new TypeString(515, false, 128), Boolean.FALSE.toString(), false, false);

	private static Option.BooleanOption V8_DIAGNOSTICS = new Option.BooleanOption("diagnostics", new TypeBoolean(),
			Boolean.FALSE, false, false);

	/**
	 * The V8 keys enumtext and prettyprint are all lower case, unlike router.enumText and
	 * router.prettyPrint.
	 */
	private final static Option.BooleanOption V8_ENUMTEXT = new Option.BooleanOption("enumtext", new TypeBoolean(),
			Boolean.TRUE, false, false);

	private final static Option.BooleanOption V8_PRETTYPRINT = new Option.BooleanOption("prettyprint",
			new TypeBoolean(), Boolean.FALSE, false, false);

	private final static Option.StringOption V8_ENCODING = new Option.StringOption("encoding", new TypeString(
			1023, false, 100), "Cp1252", false, false);
}
