package com.telsara.core.management;

/**
 * A component whose attributes a management server can read and write. The type acts as the
 * namespace of the name.
 */
public interface IManagedComponent
{
    String getType();

    String getName();

    String getDescription();

    IAttributeInfo[] getAttributes();

    Object getAttribute(String p_name);

    /**
     * @return false when the attribute cannot be set to the value
     */
    boolean setAttribute(String p_name, Object p_value);
}
