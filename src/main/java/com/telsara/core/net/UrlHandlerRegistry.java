package com.telsara.core.net;

/**
 * Registers URL stream handlers
 */
public final class UrlHandlerRegistry
{
    private static final String PROTOCOL_PACKAGES = "java.protocol.handler.pkgs";

    private static boolean s_initialised;

    /**
     * Initialise the stream handler.
     */
    public static synchronized void initialise()
    {
        // Guarded so the built-in package is registered only once.
        if (!s_initialised)
        {
            registerPackage("com.telsara.core.net");
            s_initialised = true;
        }
    }

    /**
     * Used to register extra stream handlers
     * @param p_pkg Additional package to include in the registration
     */
    public static void registerPackage(final String p_pkg)
    {
        // The property is a '|'-separated list of package prefixes searched for protocol handlers.
        String handlers = System.getProperty(PROTOCOL_PACKAGES);
        // A package already at the end of the list, or followed by '|', is not added again.
        if (handlers == null)
        {
            handlers = p_pkg;
        }
        else if (!handlers.endsWith(p_pkg) && handlers.indexOf(p_pkg + '|') < 0)
        {
            handlers = handlers + '|' + p_pkg;
        }
        System.setProperty(PROTOCOL_PACKAGES, handlers);
    }
}
