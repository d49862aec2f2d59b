/*
 * A managed component with no attributes that is also a message producer. Consumers register with
 * an optional filter and a handback, and each sendMessage call stamps the text with the next
 * sequence number. It then delivers the message on the calling thread to every listener whose
 * filter accepts it. The listener list is copy-on-write and the counter is an AtomicLong, so
 * adding, removing and sending need no lock.
 */
package com.telsara.core.management;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A managed component with no attributes that sends numbered messages to its listeners.
 */
public class MessageProducingManagedComponent implements IManagedComponent, IMessageProducer
{
    /**
     * One shared empty array is returned by every getAttributes call, so no array is allocated per
     * call.
     */
    private static final IAttributeInfo[] NO_ATTRIBUTES = new IAttributeInfo[0];

    private static class Message implements IMessage
    {
        private final String m_type;
        private final long m_sequenceNumber;
        private final String m_message;

        public Message(String p_type, long p_sequenceNumber, String p_message)
        {
            m_type = p_type;
            m_sequenceNumber = p_sequenceNumber;
            m_message = p_message;
        }

        public String getType()
        {
            return m_type;
        }

        public long getSequenceNumber()
        {
            return m_sequenceNumber;
        }

        public String getMessage()
        {
            return m_message;
        }
    }

    /**
     * Has no equals method, so list removal matches this exact instance.
     */
    private static class Listener
    {
        private final IMessageConsumer m_consumer;
        private final IMessageFilter m_filter;
        private final Object m_handback;

        public Listener(IMessageConsumer p_consumer, IMessageFilter p_filter, Object p_handback)
        {
            m_consumer = p_consumer;
            m_filter = p_filter;
            m_handback = p_handback;
        }
    }

    private final String m_type;
    private final String m_name;
    private final String m_description;
    private final String[] m_messageTypes;
    /**
     * Each iteration walks a snapshot, so a listener added or removed while a message is being
     * sent neither breaks nor changes that delivery.
     */
    private final List<Listener> m_listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Starts at zero, so the first message sent is numbered 1, the next 2, and so on.
     */
    private final AtomicLong m_sequenceNumber = new AtomicLong();

    /**
     * The name serves as type, description and the one message type.
     */
    public MessageProducingManagedComponent(String p_name)
    {
        this(p_name, p_name, p_name, new String[] { p_name });
    }

    /**
     * A null type or name is taken from the class's simple name, as a JMX object name needs both.
     */
    public MessageProducingManagedComponent(String p_type, String p_name, String p_description, String[] p_messageTypes)
    {
        // Example: a null type on an instance of this class gives the type
        // "MessageProducingManagedComponent"; a subclass gets its own simple name.
        m_type = p_type == null ? getClass().getSimpleName() : p_type;
        m_name = p_name == null ? getClass().getSimpleName() : p_name;
        m_description = p_description;
        m_messageTypes = p_messageTypes;
    }

    public String getType()
    {
        return m_type;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public IAttributeInfo[] getAttributes()
    {
        return NO_ATTRIBUTES;
    }

    public Object getAttribute(String p_name)
    {
        return null;
    }

    public boolean setAttribute(String p_name, Object p_value)
    {
        return false;
    }

    public String[] getMessageTypes()
    {
        return m_messageTypes;
    }

    public void addListener(IMessageConsumer p_consumer, IMessageFilter p_filter, Object p_handback)
    {
        m_listeners.add(new Listener(p_consumer, p_filter, p_handback));
    }

    public void removeListener(IMessageConsumer p_consumer)
    {
        // Removes every registration of the same consumer object, compared by identity, so a
        // consumer added twice is removed entirely; a consumer never added is ignored.
        for (Listener listener : m_listeners)
        {
            if (listener.m_consumer == p_consumer)
            {
                m_listeners.remove(listener);
            }
        }
    }

    public boolean hasAnyListeners()
    {
        return !m_listeners.isEmpty();
    }

    /**
     * Sends the message with the component's type as its type.
     */
    public void sendMessage(String p_message)
    {
        sendMessage(m_type, p_message);
    }

    public void sendMessage(String p_type, String p_message)
    {
        // Each number is unique even across threads, but two threads sending at once may deliver
        // message 2 before message 1.
        IMessage message = new Message(p_type, m_sequenceNumber.incrementAndGet(), p_message);
        for (Listener listener : m_listeners)
        {
            if (listener.m_filter == null || listener.m_filter.isMessageEnabled(message))
            {
                // A consumer that throws stops delivery to the later listeners, and the exception
                // reaches the sender.
                listener.m_consumer.handleMessage(message, listener.m_handback);
            }
        }
    }
}
