package com.telsara.core.management;

/**
 * Receives the messages of a message producer.
 */
public interface IMessageConsumer
{
    /**
     * @param p_handback the object given when the consumer was added
     */
    void handleMessage(IMessage p_message, Object p_handback);
}
