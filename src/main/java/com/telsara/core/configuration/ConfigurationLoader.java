package com.telsara.core.configuration;

import com.telsara.core.Configuration;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;

/**
 * Loads options from the configuration source. There is one loader per process.
 */
public class ConfigurationLoader
{
    private static ConfigurationLoader s_loader;

    private final FileConfigurationSource m_source;

    private ConfigurationLoader(FileConfigurationSource p_source)
    {
        m_source = p_source;
    }

    public static synchronized boolean isSetup()
    {
        return s_loader != null;
    }

    /**
     * @return the loader, or null when none is set up
     */
    public static synchronized ConfigurationLoader getConfigurationLoader()
    {
        return s_loader;
    }

    /**
     * Makes a loader on the given source the loader of the process, replacing any earlier one.
     */
    public static synchronized ConfigurationLoader setupConfigurationLoader(FileConfigurationSource p_source)
    {
        s_loader = new ConfigurationLoader(p_source);
        return s_loader;
    }

    /**
     * Sets up the loader on the properties file named by Configuration.getConfigurationSource().
     *
     * @return the loader, or null when no source is named
     * @throws ReasonException when the file cannot be read
     */
    public static synchronized ConfigurationLoader setupConfigurationLoader() throws ReasonException
    {
        String source = Configuration.getConfigurationSource();
        if (source == null)
        {
            return null;
        }
        return setupConfigurationLoader(new FileConfigurationSource(source));
    }

    /**
     * Loads the options from the source's properties named prefix + "." + option name,
     * overwriting values already set.
     */
    public void getConfiguration(Options p_options, String p_prefix) throws ReasonException
    {
        getConfiguration(p_options, p_prefix, true);
    }

    /**
     * @param p_canOverwrite false keeps the values already set in single-valued options
     * @throws ReasonException when a value is invalid or a required option has no value
     */
    public void getConfiguration(Options p_options, String p_prefix, boolean p_canOverwrite) throws ReasonException
    {
        p_options.set(m_source.getProperties(), p_prefix, p_canOverwrite);
    }
}
