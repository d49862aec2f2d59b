package com.telsara.core.management;

/**
 * Chooses the messages a consumer receives.
 */
public interface IMessageFilter
{
    boolean isMessageEnabled(IMessage p_message);
}
