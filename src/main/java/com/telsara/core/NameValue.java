package com.telsara.core;

/**
 * NameValue is a lightweight class that contains both a String-based name and a
 * value. The name typically represents an encoded version of a more
 * sophisticated class; it is treated as the key for this class.
 *
 * @param <V> the type of the value
 *
 */
public class NameValue<V> 
{
    private String m_name;
    private V m_value;

    public NameValue( String name, V value )
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public V getValue()
    {
        return m_value;
    }

    /**
     * The name and value feed equals and hashCode, so changing either while the instance is held
     * in a hash-based collection leaves it unfindable there.
     */
    public void setName( String name )
    {
        m_name = name;
    }

    public void setValue( V value )
    {
        m_value = value;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Generic types are not compared; instances with different V are equal when their names
        // and values are.
        if (!( obj instanceof NameValue ))
        {
            return false;
        }
        NameValue nv = (NameValue)obj;
        
        // The name must not be null here or in hashCode.
        if (!m_name.equals(nv.m_name))
        {
            return false;
        }
        
        // in the event that the values are not set, we can't
        // call a method on them.
        
        if (m_value == null && nv.m_value == null)
        {
            return true;
        }
        
        // if one is null and the other not, then the objects
        // are not equal
        
        if ((m_value == null && nv.m_value != null) ||
            (m_value != null && nv.m_value == null))
        {
            return false;
        }

        return m_value.equals( nv.m_value );
    }
    
    @Override
    public int hashCode()
    {
        // Consistent with equals: a null value contributes 0, so two null-valued instances with
        // the same name hash alike.
        int hash = 57;
        hash = 31 * hash + m_name.hashCode();
        hash = 31 * hash + (m_value == null ? 0 : m_value.hashCode());
        return hash;
    }
}
