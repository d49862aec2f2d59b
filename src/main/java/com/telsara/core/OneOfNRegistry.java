package com.telsara.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton that maps one-of-n keys and database values to the single instance first
 * registered for each.
 */
public class OneOfNRegistry
{

    private static final OneOfNRegistry INSTANCE = new OneOfNRegistry();

    public static OneOfNRegistry getInstance()
    {
        return INSTANCE;
    }

    /**
     * Values with NO_DB_VAL are stored only in the string map.
     */
    private final Map<String,    OneOfNValue> m_stringToOON = new HashMap<String, OneOfNValue>();
    private final Map<Integer,    OneOfNValue> m_intToOON = new HashMap<Integer, OneOfNValue>();
    private IOneOfNLoader m_loader;


    /**
     * Constructor.
     * It is private because this is a singleton.
     */
    private OneOfNRegistry()
    {
    }


    /**
     * Sets the object to ask for new one-of-n definitions.  This may only be
     * called once.
     */
    public synchronized void initialiseLoader(IOneOfNLoader loader)
    {
        // loadOneOfNs clears m_loader after use, so a loader can be set again once the first one
        // has run.
        if (m_loader == null)
        {
            m_loader = loader;
        }
        else
        {
            throw new IllegalStateException(
                    "The One-of-N value loader may be set only once.");
        }
    }


    /**
     * Stores the mapping between the database value of a one-of-n and the
     * instance.  This must only be called by the OneOfNValue constructor.
     */
    public synchronized void registerOneOfN(OneOfNValue oon)
    {
        String    strKey    = oon.getKey();
        Integer    intKey    = oon.getDbValue();

        OneOfNValue    other  = m_stringToOON.get(strKey);
        // A duplicate is found by key first, then by db value. The first registered instance stays
        // in the maps.
        if (other == null && oon.getDbValue() != OneOfNValue.NO_DB_VAL)
        {
            other = m_intToOON.get(intKey);
        }
        if (other == null)    // new
        {
            m_stringToOON.put(strKey, oon);
            if(oon.getDbValue() != OneOfNValue.NO_DB_VAL)
            {
                m_intToOON.put(intKey, oon);
            }
        }
        else
        {
            // The newcomer is not stored, so lookups keep returning the earlier instance.
            // Mismatches only produce diagnostics; registration never fails.
            oon.checkIdentical(other);
        }
    }


    /**
     * Finds a one-of-n value.
     * @param dbVal    database value to map with
     * @return        one-of-n value, or null if not found
     */
    public final synchronized OneOfNValue    get(int dbVal)
    {
        // Values without a database value can never be looked up this way
        if (dbVal == OneOfNValue.NO_DB_VAL)
        {
            return null;
        }
        else
        {
            OneOfNValue    oon = m_intToOON.get(dbVal);
            if (oon == null)
            {
                // Not found.  Try again to load more, possibly a new one.
                loadOneOfNs( Collections.unmodifiableMap(m_intToOON));
                oon = m_intToOON.get(dbVal);
            }
            return oon;
        }
    }


    /**
     * Finds a one-of-n value given its string value.
     * @return        one-of-n value, or null if not found
     */
    public final synchronized OneOfNValue get(String value)
    {
        // Null or empty input returns null without triggering a load.
        if (value == null || value.equals(""))
        {
            return null;
        }
        else
        {
            OneOfNValue    oon = m_stringToOON.get(value);
            if (oon == null)
            {
                loadOneOfNs( Collections.unmodifiableMap(m_intToOON));
                oon = m_stringToOON.get(value);
            }
            return oon;
        }
    }

    public synchronized OneOfNValue[] getOneOfNValues()
    {
        // Only values with a database value are returned.
        return m_intToOON.values().toArray(new OneOfNValue[m_intToOON.values().size()]);
    }

    /**
     * Loads more definitions using the loader, which is used only once.
     */
    private synchronized void loadOneOfNs(Map<Integer,OneOfNValue> intToOON)
    {
        // Monitors are reentrant, so a loader that constructs OneOfNValues can call registerOneOfN
        // on this thread while the lock is held. If the loader throws, m_loader is not cleared,
        // and the next miss retries.
        if (m_loader != null)
        {
            m_loader.loadOneOfNValues(intToOON);
            m_loader = null;
        }
    }



    public interface IOneOfNLoader
    {
        void loadOneOfNValues(Map<Integer,OneOfNValue> intToOON);
    }

}
