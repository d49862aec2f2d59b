/*
 * Keeps a thread-safe in-memory map of managed components keyed by a NestedKey made from type and
 * name, so a lookup by namespace and component name finds what registration stored under getType
 * and getName. Registering a second component with the same type and name replaces the first, and
 * removal rebuilds the same key from the component passed in.
 */
package com.telsara.core.management.coda;

import com.telsara.core.NestedKey;
import com.telsara.core.management.IManagedComponent;
import com.telsara.core.management.IManagementServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is simply a local copy of all the managed components.
 */
public final class CodaManagementServer implements IManagementServer
{
    private final Map<NestedKey,IManagedComponent> m_components = new ConcurrentHashMap<NestedKey,IManagedComponent>();

    public IManagedComponent getManagedComponent(String p_namespace, String p_component)
    {
        return m_components.get(getKey(p_namespace, p_component));
    }

    public IManagedComponent[] getManagedComponents()
    {
        // The array is sized from size() before copying, and toArray copies whatever values the
        // concurrent map holds at that moment.
        return m_components.values().toArray(new IManagedComponent[m_components.size()]);
    }

    public void registerManagedComponent(IManagedComponent p_component)
    {
        NestedKey key = getKey(p_component);
        m_components.put(key, p_component);
    }

    public void removeManagedComponent(IManagedComponent p_component)
    {
        m_components.remove(getKey(p_component));
    }

    private NestedKey getKey(IManagedComponent p_component)
    {
        return new NestedKey(p_component.getType(), p_component.getName());
    }

    private NestedKey getKey(String p_nameSpace, String p_componentName)
    {
        return new NestedKey(p_nameSpace, p_componentName);
    }
}
