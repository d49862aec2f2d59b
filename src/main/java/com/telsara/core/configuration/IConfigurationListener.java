package com.telsara.core.configuration;

/**
 * Told when the configuration it was registered for has been loaded.
 */
public interface IConfigurationListener
{
    void configLoaded();
}
