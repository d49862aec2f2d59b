package com.telsara.core.management;

/**
 * Holds the managed components of the process, keyed by type and name.
 */
public interface IManagementServer
{
    void registerManagedComponent(IManagedComponent p_component);

    void removeManagedComponent(IManagedComponent p_component);

    IManagedComponent[] getManagedComponents();

    IManagedComponent getManagedComponent(String p_namespace, String p_component);
}
