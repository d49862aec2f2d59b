/*
 * Supplies monolog loggers that pass messages to Diagnostics: initialise names this class under
 * the LOGGER_FACTORY system property, and getLogger(String) builds a new CodaLogger on each call,
 * so no logger is cached or shared between callers.
 */
package com.telsara.core.diagnostics.monolog;

import org.objectweb.util.monolog.api.Logger;
import org.objectweb.util.monolog.api.LoggerFactory;

public class CodaLoggerFactory implements LoggerFactory {
    
    public static void initialise() {
        System.setProperty("LOGGER_FACTORY", CodaLoggerFactory.class.getName());
        System.setProperty("fr.dyade.aaa.DEBUG_CONFIGURE","false");
    }
    
    public Logger getLogger(String name, String resourceBundleName) {
        return null;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.LoggerFactory#getLogger(java.lang.String)
     */
    public Logger getLogger(String namespace) {
        // Each CodaLogger constructor rewrites the shared BasicLevel static values, so every call
        // here sets them back to the Coda mapping.
        return new CodaLogger(namespace);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.LoggerFactory#getLoggers()
     */
    public Logger[] getLoggers() {
        return null;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.LoggerFactory#getResourceBundleName()
     */
    public String getResourceBundleName() {
        return null;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.LoggerFactory#setResourceBundleName(java.lang.String)
     */
    public void setResourceBundleName(String resourceBundleName) {
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.LoggerFactory#getTopicPrefix()
     */
    public String getTopicPrefix() {
        return null;
    }
}
