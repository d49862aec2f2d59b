package com.telsara.core.configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the configuration listeners of each configuration class and notifies them.
 */
public class ConfigurationListenerSupport
{
    private final Map<Class<?>,List<IConfigurationListener>> m_listeners = new HashMap<Class<?>,List<IConfigurationListener>>();

    public void addConfigurationListener(Class<?> p_configurationClass, IConfigurationListener p_listener)
    {
        getListeners(p_configurationClass).add(p_listener);
    }

    /**
     * Calls the listeners of the class in the order they were added. They stay registered, and
     * listeners added meanwhile are not called by this pass.
     */
    public void configLoaded(Class<?> p_configurationClass)
    {
        for (IConfigurationListener listener : getListeners(p_configurationClass))
        {
            listener.configLoaded();
        }
    }

    private synchronized List<IConfigurationListener> getListeners(Class<?> p_configurationClass)
    {
        List<IConfigurationListener> listeners = m_listeners.get(p_configurationClass);
        if (listeners == null)
        {
            listeners = new CopyOnWriteArrayList<IConfigurationListener>();
            m_listeners.put(p_configurationClass, listeners);
        }
        return listeners;
    }
}
