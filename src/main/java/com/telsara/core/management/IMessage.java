package com.telsara.core.management;

/**
 * A numbered message sent by a managed component.
 */
public interface IMessage
{
    String getType();

    long getSequenceNumber();

    String getMessage();
}
