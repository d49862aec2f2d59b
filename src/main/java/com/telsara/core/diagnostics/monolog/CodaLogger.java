package com.telsara.core.diagnostics.monolog;

import com.telsara.core.Configuration;
import com.telsara.core.diagnostics.Diagnostics;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Level;
import org.objectweb.util.monolog.api.Logger;

/** 
 * Simple monolog logger that lets through all the direct method calls (including Exceptions)
 * to the underlying Diagnostics class.
 */
public class CodaLogger implements Logger
{

    /**
     * m_name is null until setName is called. Output always uses m_namespace, not m_name.
     */
    private String m_name;
    private String m_namespace;
    private Level m_level;
    
    /** Set when we definitely do not have Diagnostics available
     *  to save having to request it
     */
    private boolean m_enabled;

    /** Set when this Logger is "on" and doing things, making
     * sense
     */
    private boolean m_on = true;

    /**
     * Creates a logger for the given namespace and maps the monolog
     * levels onto the Coda diagnostic categories.
     */
    public CodaLogger(String namespace)
    {
        this.m_namespace = namespace;
        // The enabled flag is captured once at construction.
        m_enabled = Diagnostics.diagnosticsEnabled(namespace);
        
        // These assignments overwrite the static BasicLevel fields for the whole process, and they
        // do so again on every construction. After them, DEBUG and INFO are both 2, WARN is 1, and
        // ERROR and FATAL are both 0. monoToCoda and getLevel read these fields, so the lines must
        // stay before the getLevel call below.
        BasicLevel.DEBUG = 2;
        BasicLevel.INFO = 2;
        BasicLevel.WARN = 1;
        BasicLevel.ERROR = 0;
        BasicLevel.FATAL = 0;
        BasicLevel.INHERIT = -1;
        BasicLevel.LEVEL_INHERIT = new LevelImpl("INHERIT", BasicLevel.INHERIT); 
        BasicLevel.LEVEL_DEBUG = new LevelImpl("DEBUG", BasicLevel.DEBUG);
        BasicLevel.LEVEL_INFO = new LevelImpl("INFO", BasicLevel.INFO);
        BasicLevel.LEVEL_WARN = new LevelImpl("WARN", BasicLevel.WARN);
        BasicLevel.LEVEL_ERROR = new LevelImpl("ERROR", BasicLevel.ERROR);
        BasicLevel.LEVEL_FATAL = new LevelImpl("FATAL", BasicLevel.FATAL);
        // The current level is fixed here. setLevel and setIntLevel never change it.
        m_level = LevelImpl.getLevel(Diagnostics.getCategory(Configuration.DIAGNOSTIC_CATEGORY.getValue()));
    }
    
    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#setIntLevel(int)
     */
    public void setIntLevel(int level)
    {
        // will not set this. setting of levels does not propagate in this implementation
        // but only in the case where the message is output
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#setLevel(org.objectweb.util.monolog.api.Level)
     */
    public void setLevel(Level level)
    {
        // will not set this. setting of levels does not propagate in this implementation
        // but only in the case where the message is output
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#getCurrentIntLevel()
     */
    public int getCurrentIntLevel()
    {
        // This is simply the int value of the level fixed in the constructor.
        return getCurrentLevel().getIntValue();
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#getCurrentLevel()
     */
    public Level getCurrentLevel()
    {
        return m_level;
        
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#isLoggable(int)
     */
    public boolean isLoggable(int level)
    {
        // m_on affects only the isLoggable and isOn checks. The log methods forward to Diagnostics
        // whatever m_on holds.
        return m_on && m_enabled && (level <= this.getCurrentIntLevel());
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#isLoggable(org.objectweb.util.monolog.api.Level)
     */
    public boolean isLoggable(Level level)
    {
        // confusingly, the registered Diagnostic category is of a lower number, so for
        // this to be loggable, the current level needs to be greater than the one for which
        // the test is requested...
        return m_on && m_enabled && (level.compareTo(getCurrentLevel()) <= 0);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#isOn()
     */
    public boolean isOn()
    {
        // if this has been switched on, and Diagnostics is maintaining its state, it some of the messages will pass through anyway
        return m_on && m_enabled;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(int, java.lang.Object)
     */
    public void log(int level, Object message)
    {
        // The int level is converted through the reassigned BasicLevel thresholds.
        Diagnostics.diagnosticMessage(LevelImpl.monoToCoda(level), String.valueOf(message), m_namespace);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(org.objectweb.util.monolog.api.Level, java.lang.Object)
     */
    public void log(Level level, Object message)
    {
        Diagnostics.diagnosticMessage(LevelImpl.convertLevel(level), String.valueOf(message), m_namespace);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(int, java.lang.Object, java.lang.Throwable)
     */
    public void log(int level, Object message, Throwable t)
    {
        Diagnostics.diagnosticMessage(LevelImpl.monoToCoda(level), String.valueOf(message), m_namespace, t);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(org.objectweb.util.monolog.api.Level, java.lang.Object, java.lang.Throwable)
     */
    public void log(Level level, Object message, Throwable t)
    {
        Diagnostics.diagnosticMessage(LevelImpl.convertLevel(level), String.valueOf(message), m_namespace, t);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(int, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public void log(int level, Object message, Object location, Object method)
    {
        // just not interested in locations and lines...
        Diagnostics.diagnosticMessage(LevelImpl.monoToCoda(level), String.valueOf(message), m_namespace);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(org.objectweb.util.monolog.api.Level, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public void log(Level level, Object message, Object location, Object method)
    {
        // The location and method arguments are not used.
        Diagnostics.diagnosticMessage(LevelImpl.convertLevel(level), String.valueOf(message), m_namespace);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(int, java.lang.Object, java.lang.Throwable, java.lang.Object, java.lang.Object)
     */
    public void log(int level, Object message, Throwable t, Object location, Object method)
    {
        // just not interested in locations and lines...
        Diagnostics.diagnosticMessage(LevelImpl.monoToCoda(level), String.valueOf(message), m_namespace, t);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#log(org.objectweb.util.monolog.api.Level, java.lang.Object, java.lang.Throwable, java.lang.Object, java.lang.Object)
     */
    public void log(Level level, Object message, Throwable t, Object location, Object method)
    {
        // The location and method arguments are not used.
        Diagnostics.diagnosticMessage(LevelImpl.convertLevel(level), String.valueOf(message), m_namespace, t);
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#turnOn()
     */
    public void turnOn()
    {
        m_on = true;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.Logger#turnOff()
     */
    public void turnOff()
    {
        // The log methods still forward after turnOff; only isLoggable and isOn report false.
        m_on=false;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.MonologMBean#getName()
     */
    public String getName()
    {
        return m_name;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.MonologMBean#setName(java.lang.String)
     */
    public void setName(String name)
    {
        m_name = name;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.MonologMBean#getType()
     */
    public String getType()
    {
        return "logger";
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.MonologMBean#getAttributeNames()
     */
    public String[] getAttributeNames()
    {
        // No attributes are exposed, and setAttribute stores nothing and returns null.
        return new String[0];
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.MonologMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String name)
    {
        return null;
    }

    /* (non-Javadoc)
     * @see org.objectweb.util.monolog.api.MonologMBean#setAttribute(java.lang.String, java.lang.Object)
     */
    public Object setAttribute(String name, Object value)
    {
        return null;
    }
}
