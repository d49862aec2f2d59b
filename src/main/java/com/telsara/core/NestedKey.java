/*
 * Two-part composite key pairing a parent key with a leaf key, for use as a hash map key. Either
 * part may be null, and two keys match only when both parts are equal.
 */
package com.telsara.core;

public class NestedKey
{
    private final Object m_parentKey;
    private final Object m_leafKey;


    public NestedKey(Object parentKey, Object leafKey)
    {
        m_parentKey = parentKey;
        m_leafKey = leafKey;
    }


    public Object getLeafKey()
    {
        return m_leafKey;
    }


    public Object getParentKey()
    {
        return m_parentKey;
    }


    /**
     * Any NestedKey, including a subclass, compares by its two parts, with null equal only to
     * null.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof NestedKey))
        {
            return false;
        }
        else
        {
            final NestedKey nestedKey = (NestedKey)o;

            if (m_parentKey == null)
            {
                if (nestedKey.m_parentKey != null)
                {
                    return false;
                }
            }
            else if (!m_parentKey.equals(nestedKey.m_parentKey))
            {
                return false;
            }

            if (m_leafKey == null)
            {
                if (nestedKey.m_leafKey != null)
                {
                    return false;
                }
            }
            else if (!m_leafKey.equals(nestedKey.m_leafKey))
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Multiplying the leaf hash by 37 makes swapped parts usually hash differently: parent hash 5
     * and leaf hash 2 give 5 + 2*37 = 79, while swapped they give 2 + 5*37 = 187.
     */
    public int hashCode()
    {
        return (m_parentKey == null ? 0 : m_parentKey.hashCode()) +
               (m_leafKey == null ? 0 : m_leafKey.hashCode()) * 37;
    }
}
