package com.telsara.core;

import com.telsara.core.configuration.ConfigurationListenerSupport;
import com.telsara.core.configuration.ConfigurationLoader;
import com.telsara.core.configuration.IConfigurationListener;
import com.telsara.core.diagnostics.StandardDiagnosticOutput;
import com.telsara.core.management.ManagementServer;
import com.telsara.core.management.coda.CodaManagementServer;
import com.telsara.core.types.IType;
import com.telsara.core.types.TypeBoolean;
import com.telsara.core.types.TypeInteger;
import com.telsara.core.types.TypeShort;
import com.telsara.core.types.TypeString;
import com.telsara.core.url.Registry;

import java.util.Properties;

/**
 *	A central location to consolidate all configuration items
 *	
 */
public class Configuration
{
    public final static Option.StringOption SAX_PARSER_FACTORY = new Option.StringOption(
	    "xml.saxParser.factory", new TypeString(1023, false, -1), null, false, false);

    public final static Option.StringOption DOCUMENT_BUILDER_FACTORY = new Option.StringOption(
	    "xml.documentBuilder.factory", new TypeString(1023, false, -1), null,
	    false, false);

    public final static Option.StringOption TRANSFORMER_FACTORY = new Option.StringOption(
	    "xml.transformer.factory", new TypeString(1023, false, -1), null, false, false);

    public final static Option.BooleanOption DIAGNOSTIC_SHOW_STACK_TRACE = new Option.BooleanOption(
	    "diagnostics.showStackTrace", new TypeBoolean(), Boolean.FALSE, false,
	    false);

    public final static Option.BooleanOption DIAGNOSTIC_SHOW_TIMESTAMP = new Option.BooleanOption(
	    "diagnostics.showTimestamp", new TypeBoolean(), Boolean.TRUE, false, false);

    public final static Option.BooleanOption DIAGNOSTIC_SHOW_THREAD  = new Option.BooleanOption(
	    "diagnostics.showThread", new TypeBoolean(), Boolean.FALSE, false, false);

    public final static Option.BooleanOption DIAGNOSTIC_SHOW_THREAD_GROUP  = new Option.BooleanOption(
	    "diagnostics.showThreadGroup", new TypeBoolean(), Boolean.FALSE, false, false);
    
    public final static String OUTPUT_CLASS_NAME_OPTION = "diagnostics.outputClassName";

    public final static Option.StringOption DIAGNOSTIC_OUTPUT_CLASS_NAME = new Option.StringOption(
	    OUTPUT_CLASS_NAME_OPTION,
	    new TypeString(1023, false, -1), StandardDiagnosticOutput.class.getName(), false, false);

    public final static Option.StringOption DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED = new Option.StringOption(
	    "diagnostics.forClassOrPackageNamed",
	    new TypeString(1023, false, -1), null, false, true);
    
    public final static Option.StringOption SUPPRESS_ERROR_FROM = new Option.StringOption(
	    "diagnostics.suppressErrorFrom",
	    new TypeString(1023, false, -1), null, false, true);

    public final static Option.StringOption SUPPRESS_OUTPUT_FROM = new Option.StringOption(
	    "diagnostics.suppressOutputFrom",
	    new TypeString(1023, false, -1), "com.sun.corba", false, true);
    
    public final static Option.StringOption DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_ERROR = new Option.StringOption(
	    "diagnostics.error.forClassOrPackageNamed",
	    new TypeString(1023, false, -1), null, false, true);

    public final static Option.StringOption DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_WARNING = new Option.StringOption(
	    "diagnostics.warning.forClassOrPackageNamed",
	    new TypeString(1023, false, -1), null, false, true);

    public final static Option.StringOption DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_INFO = new Option.StringOption(
	    "diagnostics.information.forClassOrPackageNamed",
	    new TypeString(1023, false, -1), null, false, true);

    public final static Option.StringOption DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_DEBUG = new Option.StringOption(
	    "diagnostics.debug.forClassOrPackageNamed",
	    new TypeString(1023, false, -1), null, false, true);

    public final static Option.StringOption DIAGNOSTIC_CATEGORY = new Option.StringOption(
	    "diagnostics.category",
	    new TypeString(1023, false, -1), null, false, false);

    public final static Option.BooleanOption TIMINGS_SHOW = new Option.BooleanOption(
	    "timings.show", new TypeBoolean(), Boolean.FALSE,
	    false, false);

    public final static Option.ShortOption TIMINGS_FILTER = new Option.ShortOption(
	    "timings.filter", new TypeShort(false, Short.MIN_VALUE, Short.MAX_VALUE, false, false),
	    null, false, false);

    /**
     * Minutes, from 0 up. Cache entries stay valid this long after each put, 20 minutes by
     * default.
     */
    public final static Option.IntegerOption CACHE_TIMEOUT = new Option.IntegerOption(
    		"cacheTimeout", new TypeInteger(true, 0,Integer.MAX_VALUE, false, false), new Integer(20), false, false);

    /**
     * When false, every Cache lookup misses.
     */
    public final static Option.BooleanOption USE_CACHING = new Option.BooleanOption(
    		"useCaching", new TypeBoolean(), Boolean.TRUE,false, false);

    public final static Option.StringOption MANAGEMENT_SERVER_IMPL = new Option.StringOption(
    		"management.server.impl", new TypeString(1023, false, -1), CodaManagementServer.class.getName(), false, false);

    public final static Option.IntegerOption REPOSITORY_MAX_THUMBNAILABLE_IMAGE_SIZE = new Option.IntegerOption(
      "repository.max.thumbnailable.image.size", Type.ULONGB, new Integer(256), false, false);

    private static final String CODA_CONFIG_SYSTEM_PROPERTY = "com.telsara.configuration";
    private static final String CODA_CONFIG_CONTEXT_PROPERTY = "com.telsara.configuration.context";

    private static boolean s_init = false;
    private static String s_context;
    private static String s_configurationSource;
    private static ConfigurationListenerSupport s_configurationListenerSupport = new ConfigurationListenerSupport();
    private static boolean s_loaded = false;

    /**
     * Initialises this class and loads the selected configuration source.
     * 
     */
    public static void init() throws ReasonException
    {
		// s_init is set before any work is done, so a nested call during initialisation returns at
		// once. It is cleared again if the work throws, so a later call retries.
		if (s_init)
		{
		    return;
		}

		s_init = true;
		boolean completed = false;
		try
		{

		// Ensure the url central registry is initialised before the config
		// loader.
		Registry.init();

		// Reads any -D overrides for the configuration source and context before the loader is
		// obtained.
		querySystemProperties();

		ResManager.addToChain("format", "coreformat");
		ResManager.addToChain("oneofn", "oneofn");
		
		// Set up the configuration loader and load the core options.
		ConfigurationLoader loader = ConfigurationLoader.isSetup() ? ConfigurationLoader
				.getConfigurationLoader() : ConfigurationLoader
				.setupConfigurationLoader();

		// Without a loader the core options keep their defaults and configLoaded is never called,
		// so no listener is notified here.
		if (loader != null)
		{
    		// Only the options listed here are loaded, under the "com.telsara.core" namespace; a new
    		// core option must also be added to this list.
    		loader.getConfiguration(new Options(new Option[] { SAX_PARSER_FACTORY, DOCUMENT_BUILDER_FACTORY, TRANSFORMER_FACTORY,
					DIAGNOSTIC_SHOW_STACK_TRACE, DIAGNOSTIC_SHOW_TIMESTAMP, DIAGNOSTIC_SHOW_THREAD, DIAGNOSTIC_SHOW_THREAD_GROUP, DIAGNOSTIC_OUTPUT_CLASS_NAME,
					SUPPRESS_ERROR_FROM, SUPPRESS_OUTPUT_FROM,
					DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED, DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_ERROR,
					DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_WARNING, DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_INFO,
					DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_DEBUG, DIAGNOSTIC_CATEGORY, TIMINGS_SHOW, TIMINGS_FILTER,
					CACHE_TIMEOUT, USE_CACHING, MANAGEMENT_SERVER_IMPL}), "com.telsara.core");

            // Listeners registered for Configuration are notified only after the options are
            // populated.
            ManagementServer.configLoaded();
            configLoaded(Configuration.class);
		}
		completed = true;
		}
		finally
		{
		    if (!completed)
		    {
		        s_init = false;
		    }
		}
    }

    /**
     * Queries the contents of the system properties trying to read in the
     * '-Dcom.coda.configuration' system property which controls the location
     * that the configuration will be loaded from, and the
     * '-Dcom.coda.configuration.context' system property which sets the
     * initial context.
     * 
     */
    public static void querySystemProperties()
    {
		try
		{
		    Properties sysProps = System.getProperties();
		    // Each property is applied only when it is set; an absent property leaves any value
		    // set earlier through the setters.
		    String context = (String) sysProps.get(CODA_CONFIG_CONTEXT_PROPERTY);
	
	
		    if (context != null)
		    {
		    	Configuration.setInitContext(context);
		    }
	
		    String configurationSource = (String) sysProps
			    .get(CODA_CONFIG_SYSTEM_PROPERTY);
	
		    if (configurationSource != null)
		    {
		    	Configuration.setConfigurationSource(configurationSource);
		    }
		}
		catch (SecurityException se)
		{
		    // If reading properties is forbidden, source and context stay unchanged; the error is
		    // reported, not thrown.
		    ReasonException.dumpException(se);
		}
    }

    /**
     * Specify the initial context to be used.
     * 
     * 
     * @param context
     *                Initial context class.
     */
    public static void setInitContext(String context)
    {
	s_context = context;
    }

    /**
     * @return The initial context to be used.
     * 
     * 
     */
    public static String getInitContext()
    {
	return s_context;
    }

    /**
     * Sets the configuration source to the specified name. This will load the
     * configuration from that particular source.
     * 
     * @param configurationSource
     *                is the resource to load configuration options from.
     */
    public static void setConfigurationSource(String configurationSource)
    {
	s_configurationSource = configurationSource;
    }

    /**
     * Obtains the name of the resource indicating the source from which to load
     * the options appropriate for the running Java.
     * 
     * @return Name of the configuration source.
     */
    public static String getConfigurationSource()
    {
	return s_configurationSource;
    }

    /**
     * Registers a {@link Class}-based reference to a listener that will be
     * notified when the configuration has finished loading.
     * 
     * @param configurationClass
     *                is the class for which the listener will be invoked upon
     *                finished loading.
     * @param listener
     *                is the listener to add to this configuration. This will be
     *                called when the configuration gets loaded.
     * 
     * @see IConfigurationListener#configLoaded()
     */
    public static void addConfigurationListener(Class<?> configurationClass,
	    IConfigurationListener listener)
    {
    	// Registers first, then calls the listener at once if loading already happened, so it is
    	// notified whether it arrives before or after loading.
    	s_configurationListenerSupport.addConfigurationListener(configurationClass, listener);
		// If the configuration has been loaded then call the listener.
		// any other calls should be handled by the load!
		if (s_loaded)
		{
		    listener.configLoaded();
		}
    }

    /**
     * Called when the configuration has been loaded for the specified
     * configuration class. Notifies the listeners registered for this class.
     * 
     * @param configurationClass
     *                is the class for which the listeners will be called when
     *                its configuration has been loaded.
     * @see IConfigurationListener#configLoaded()
     */
    protected static void configLoaded(Class<?> configurationClass)
    {
    	s_configurationListenerSupport.configLoaded(configurationClass);
		// s_loaded is one flag for all classes: after any class finishes loading, listeners added
		// later for any class are called at once.
		s_loaded = true;
    }


    /**
    	Create an instance of an option that will be loaded from the configuration server.
    	The intent of this method is so that an option can be asked for based purely on a string (the name of the option), rather than via
    	an existing reference to a IType object.
    */
	protected static Option createConfigurationOption(String base_namespace, String name, IType type, Object defValue)
	{
		try {
			Option newOption = null;
			
			// Only Boolean, String and Integer types are supported, and any other type returns
			// null. defValue must match the type, or the cast throws ClassCastException.
			if (type instanceof TypeBoolean) newOption = new Option.BooleanOption(name, (TypeBoolean)type, (Boolean)defValue, false, false);
			if (type instanceof TypeString) newOption = new Option.StringOption(name, (TypeString)type, (String)defValue, false, false);
			if (type instanceof TypeInteger) newOption = new Option.IntegerOption(name, (TypeInteger)type, (Integer)defValue, false, false);
			if (newOption == null) return null;
			// Without a loader the option is returned holding its default; a load failure returns
			// null instead.
			ConfigurationLoader loader = ConfigurationLoader.getConfigurationLoader();
			if (loader != null) loader.getConfiguration(new Options(new Option[] { newOption } ), base_namespace);
			return newOption;
		} catch (ReasonException re) {
			return null;
		}
	}
}
