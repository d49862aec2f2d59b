package com.telsara.core.management;

/**
 * Sends messages to the consumers added to it.
 */
public interface IMessageProducer
{
    String[] getMessageTypes();

    /**
     * @param p_filter null lets every message through
     */
    void addListener(IMessageConsumer p_consumer, IMessageFilter p_filter, Object p_handback);

    void removeListener(IMessageConsumer p_consumer);
}
