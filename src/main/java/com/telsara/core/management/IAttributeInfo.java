package com.telsara.core.management;

/**
 * Describes one attribute of a managed component.
 */
public interface IAttributeInfo
{
    String getName();

    Class<?> getType();

    String getDescription();

    boolean isReadable();

    boolean isWritable();
}
