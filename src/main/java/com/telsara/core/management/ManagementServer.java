package com.telsara.core.management;

import com.telsara.core.Configuration;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.management.coda.CodaManagementServer;

/**
 * Holds the management server of the process. A CodaManagementServer serves until the
 * configuration names another implementation.
 */
public final class ManagementServer
{
    /**
     * Created on first use rather than by an initialiser, so getInstance never returns null, even
     * when it is called while this class is still being loaded.
     */
    private static IManagementServer s_server;

    private ManagementServer()
    {
    }

    public static synchronized IManagementServer getInstance()
    {
        if (s_server == null)
        {
            s_server = new CodaManagementServer();
        }
        return s_server;
    }

    /**
     * Switches to the server class named by Configuration.MANAGEMENT_SERVER_IMPL and moves the
     * components registered so far to it. On failure the current server is kept.
     */
    public static synchronized void configLoaded()
    {
        IManagementServer current = getInstance();
        String className = Configuration.MANAGEMENT_SERVER_IMPL.getValue();
        if (className == null || className.equals(current.getClass().getName()))
        {
            return;
        }
        try
        {
            IManagementServer server = (IManagementServer)Class.forName(className).newInstance();
            IManagedComponent[] components = current.getManagedComponents();
            for (int pos = 0; pos < components.length; pos++)
            {
                server.registerManagedComponent(components[pos]);
                current.removeManagedComponent(components[pos]);
            }
            s_server = server;
        }
        catch (Exception e)
        {
            Diagnostics.diagnosticMessage(0, "Unable to create management server " + className, ManagementServer.class, e);
        }
    }
}
