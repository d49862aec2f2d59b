package com.telsara.core;

import com.telsara.core.diagnostics.Diagnostics;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Class wrapping enumeration like types identified by a string value and,
 * optionally, an integer database value.
 */
@ImmutableValue
public class OneOfNValue
    implements Serializable
{

    /**
     * Serialized form holding only the key. On deserialization it resolves to the registered
     * instance, which keeps the reference-based equals valid.
     */
    private static class Reference implements Serializable
    {
        private final String m_key;
        public Reference(String key) { m_key=key;}
        public Object readResolve() throws ObjectStreamException
        {
            // Yields null if the key is unknown and no loader supplies it.
            return OneOfNValue.get(m_key);
        }
    }

    /** Is used to represent values that should not be stored in the database as an integer value.  */
    public static final int    NO_DB_VAL               = -1;

    /** Max length of the value field in the database. */
    public static final int    MAX_STRING_VALUE_LENGTH = 60;
    /**
     * Short.MAX_VALUE is 32767. A larger dbVal only logs a diagnostic, and construction still
     * proceeds.
     */
    public static final int    MAX_INTEGER_VALUE = Short.MAX_VALUE;


    private final String    m_value;
    private final String    m_typeName;
    private final int        m_dbVal;
    private final String    m_resKey;
    private final String    m_key;
    private final int        m_hashCode;


    public OneOfNValue(String value)
    {
        this(null, value, NO_DB_VAL, null);
    }


    /**
     * Constructor.
     * This assigns a database value that maps to this one-of-n.
     * @param value    value of the one-of-n
     * @param dbVal    database value of the one-of-n
     */
    public OneOfNValue( String value, int dbVal)
    {
        this(null, value, dbVal, null);
    }


    /**
     * Constructor for one-of-ns with descriptions.
     * This assigns a database value that maps to this one-of-n.
     * @param value    value of the one-of-n
     * @param dbVal    database value of the one-of-n
     * @param resKey    resource key to use to generate description
     */
    public OneOfNValue( String value, int dbVal, String resKey)
    {
        this(null, value, dbVal, resKey);
    }


    /**
     * Constructor for one-of-ns with a type name.
     * This creates a one-of-n of without a database value, and with the
     * resource key set to be equivalent to the value.
     * @param typeName    name of the type of one-of-n
     * @param value        value of the one-of-n
     */
    public OneOfNValue(String typeName, String value)
    {
        this(typeName, value, NO_DB_VAL, null);
    }


    /**
     * Constructor.
     * This assigns a database value that maps to this one-of-n.
     * @param typeName      name of the type of one-of-n
     * @param value         value of the one-of-n
     * @param dbVal         database value of the one-of-n
     * @param resKey        resource key to use to generate description or
     *                      null to use the key
     */
    private OneOfNValue( String typeName, String value, int dbVal, String resKey)
    {
        // Interning the key makes equal keys share one reference, which equals depends on.
        m_typeName = typeName == null ? null : typeName.intern();
        m_value = value == null ? null : value.intern();
        m_dbVal = dbVal;
        // For example, type "colour" and value "red" give "colour_red". With no type name the key
        // is the value alone.
        m_key = constructKey(m_typeName, m_value).intern();

        // Cache the hashCode
        m_hashCode = m_key.hashCode();

        // Variables created using the constructor with only a type and value
        // use the key as the resource key.
        m_resKey =  resKey != null ? resKey : m_key;

        // Catch any values that are too long to be stored in the database.
        if(dbVal > MAX_INTEGER_VALUE)
        {
            Diagnostics.diagnosticMessage(
                    0,
                    "Attempting to create one-of-n value ("+m_key+" - "+dbVal+")" +
                    " with a dbVal that is too big for the database.",
                    this);
        }
        // Over-long values are only reported; the object is still created and registered.
        if(value!=null && value.length() > MAX_STRING_VALUE_LENGTH)
        {
            Diagnostics.diagnosticMessage(
                    0,
                    "Attempting to create one-of-n value ("+m_key+" - "+dbVal+")" +
                    " with a value that is too big for the database.",
                    this);
        }

        // This should be done last to avoid the registry calling back with a
        // half-constructed one-of-n.
        OneOfNRegistry.getInstance().registerOneOfN(this);
    }


    /**
     * Pairs with Reference.readResolve, so only the key is written to the stream.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        return new Reference(m_key);
    }


    /**
     * Checks the current state of this object against the state of a duplicate
     * instance, reporting any mismatch as a diagnostic message.
     * @return  whether the two instances are identical or differ in non-fatal ways
     */
    final boolean checkIdentical(OneOfNValue other)
    {
        // Checks stop at the first mismatch, which is logged at level 0. A fully identical
        // duplicate is logged at level 1 and returns true.
        if(m_dbVal != other.m_dbVal)
        {
            Diagnostics.diagnosticMessage(
                    0,
                    "Duplicate OneOfNValue(" + m_key + ") " +
                    "with mismatched dbVal (" + m_dbVal + "!=" + other.m_dbVal + ")" ,
                    this);
            return false;
        }

        if(!m_resKey.equals(other.m_resKey))
        {
            Diagnostics.diagnosticMessage(
                    0,
                    "Duplicate OneOfNValue(" + m_key + ") " +
                    "with mismatched resKey (" + m_resKey + "!=" + other.m_resKey + ")" ,
                    this);
            return false;
        }

        Diagnostics.diagnosticMessage(
                1,
                "Duplicate OneOfNValue(" + m_key + ") definition",
                this);
        return true;
    }


    /**
     * @return  combination of the type name and the value
     */
    String getKey()
    {
        return m_key;
    }


    /**
     * Returns the database value for the one-of-n.
     */
    public int getDbValue()
    {
        return m_dbVal;
    }


    /**
     * Returns the value of the one-of-n.
     */
    public String getValue()
    {
        return m_value;
    }


    /**
     * Obtains a description of the value.
     */
    public String getDescription(Locale locale)
    {
        // The description is looked up by resource key, which defaults to the key, in the "oneofn"
        // bundle.
        return ResManager.getInstance(locale, "oneofn").getString(m_resKey);
    }


    public String toString()
    {
        // Returns the value without the type name, so values of different types can print alike.
        return m_value;
    }


    /**
     * Obtains a one-of-n value that matches the string passed in.
     * If it is not yet known, further one-of-ns may be loaded.
     */
    public static OneOfNValue get(String value)
    {
        return OneOfNRegistry.getInstance().get(value);
    }


    /**
     * Obtains a one-of-n value that matches the database value passed in.
     * If it is not yet known, further one-of-ns may be loaded.
     */
    public static OneOfNValue get(int dbVal)
    {
        return OneOfNRegistry.getInstance().get(dbVal);
    }


    /**
     * Obtains a one-of-n value with a type name and value that match the
     * strings passed in.
     * If it is not yet known, further one-of-ns may be loaded.
     */
    public static OneOfNValue get(String typeName, String value)
    {
        // Builds the same key format the constructor uses, so lookup matches registration.
        return get(constructKey(typeName, value));
    }


    /**
     * Constructs the one-of-n key.
     */
    private static String constructKey(String typeName, String value)
    {
        return typeName == null ? value : typeName + "_" + value;
    }


    /**
     * This returns the hashCode of the key.  This has been pre-computed in
     * order to make hashCode() fast as it might be called a lot.
     */
    public int hashCode()
    {
        return m_hashCode;
    }


    /**
     * Test for equality.
     * This does a reference test on the keys based on the assumption that
     * there is only one instance per type and value pair.
     */
    public boolean equals(Object obj)
    {
        // Distinct instances with equal keys compare equal, because interned keys share one
        // reference.
        if(!(obj instanceof OneOfNValue))
        {
            return false;
        }
        else
        {
            // Use a reference compare on the keys.  This will only work
            // because the keys are interned strings.
            return m_key == ((OneOfNValue)obj).m_key;
        }
    }
}
