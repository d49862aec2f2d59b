/*
 * Keeps the name, value type, description and access flags of one managed attribute in final
 * fields set once by the constructor, and returns them unchanged through the IAttributeInfo
 * getters.
 */
package com.telsara.core.management;

/**
 * Immutable description of one attribute of a managed component.
 */
public class AttributeInfo implements IAttributeInfo
{
    private final String m_name;
    private final Class<?> m_type;
    private final String m_description;
    private final boolean m_readable;
    private final boolean m_writable;

    /**
     * Nothing is checked: null values are stored as given, and the two flags are independent, so
     * an attribute may be neither readable nor writable.
     */
    public AttributeInfo(String p_name, Class<?> p_type, String p_description, boolean p_readable, boolean p_writable)
    {
        m_name = p_name;
        m_type = p_type;
        m_description = p_description;
        m_readable = p_readable;
        m_writable = p_writable;
    }

    public String getName()
    {
        return m_name;
    }

    public Class<?> getType()
    {
        return m_type;
    }

    public String getDescription()
    {
        return m_description;
    }

    public boolean isReadable()
    {
        return m_readable;
    }

    public boolean isWritable()
    {
        return m_writable;
    }
}
