/*
 * Adapts an IManagedComponent to the JMX DynamicMBean contract, delegating metadata and attribute
 * reads and writes to the component. For components that are also IMessageProducers, each JMX
 * notification listener is wrapped as a message consumer and stored in a synchronized map, so that
 * removal can find the consumer registered with the producer. No operations are declared in the
 * MBean metadata.
 */
package com.telsara.core.management.jmx;

import com.telsara.core.management.IAttributeInfo;
import com.telsara.core.management.IManagedComponent;
import com.telsara.core.management.IMessage;
import com.telsara.core.management.IMessageConsumer;
import com.telsara.core.management.IMessageFilter;
import com.telsara.core.management.IMessageProducer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

public class ManagedComponentAdapter implements DynamicMBean, NotificationBroadcaster
{
    /**
     * Keyed by listener, so adding the same listener a second time overwrites the earlier consumer
     * entry.
     */
    private Map<NotificationListener, IMessageConsumer> m_map = Collections.synchronizedMap(new HashMap<NotificationListener, IMessageConsumer>());

    private IManagedComponent m_component;

    public ManagedComponentAdapter(IManagedComponent p_component)
    {
        m_component = p_component;
    }

    public MBeanInfo getMBeanInfo()
    {
        // Built fresh on each call, so the metadata follows the component's current getAttributes
        // and message types; constructors and operations are passed as null.
        return new MBeanInfo
        (
            m_component.getClass().getName(),
            m_component.getDescription(),
            getAttributeInfo(),
            null,
            null,
            getNotificationInfo()
        );
    }

    public MBeanNotificationInfo[] getNotificationInfo()
    {
        if (m_component instanceof IMessageProducer)
        {
            IMessageProducer producer = (IMessageProducer)m_component;
            return new MBeanNotificationInfo[] { new MBeanNotificationInfo(producer.getMessageTypes(), Notification.class.getName(), "CODA Notification") };
        }
        // Non-producers return null, which MBeanInfo accepts as declaring no notifications.
        return null;
    }

    private MBeanAttributeInfo[] getAttributeInfo()
    {
        IAttributeInfo[] info = m_component.getAttributes();
        // The result is indexed in step with the component's attribute array, one MBean entry per
        // component attribute.
        MBeanAttributeInfo[] mbInfo = new MBeanAttributeInfo[info.length];
        for (int pos = 0; pos < info.length; pos++)
        {
            IAttributeInfo att = info[pos];
            // Readable Boolean-typed attributes, primitive or boxed, are flagged as exposed through an
            // is-getter.
            mbInfo[pos] = new MBeanAttributeInfo
            (
                att.getName(),
                att.getType().getName(),
                att.getDescription(),
                att.isReadable(),
                att.isWritable(),
                att.isReadable() && (att.getType().equals(boolean.class) || att.getType().equals(Boolean.class))
            );
        }
        return mbInfo;
    }

    public Object getAttribute(String p_attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        return m_component.getAttribute(p_attribute);
    }

    public void setAttribute(Attribute p_attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        // The component reports rejection by returning false, which reaches the JMX client as
        // InvalidAttributeValueException.
        if (!m_component.setAttribute(p_attribute.getName(), p_attribute.getValue()))
        {
            throw new InvalidAttributeValueException();
        }
    }

    public AttributeList getAttributes(String[] p_which)
    {
        AttributeList list = new AttributeList();
        for (int pos = 0; pos < p_which.length; pos++)
        {
            try
            {
                // An attribute whose read throws is silently left out, so asking for A and B when
                // B fails returns a list holding only A.
                list.add(new Attribute(p_which[pos], getAttribute(p_which[pos])));
            }
            catch (Exception e)
            {
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList p_toSet)
    {
        Iterator<?> iterator = p_toSet.iterator();
        AttributeList done = new AttributeList();
        while (iterator.hasNext())
        {
            // Elements must be Attribute; a ClassCastException from this cast is outside the try
            // and propagates to the caller.
            Attribute attribute = (Attribute)iterator.next();
            try
            {
                setAttribute(attribute);
                // The echoed value is read back after setting, so it is what the component now
                // holds rather than what was sent; an attribute whose set or read fails is
                // omitted.
                done.add(new Attribute(attribute.getName(), getAttribute(attribute.getName())));
            }
            catch (Exception e)
            {
            }
        }
        return done;
    }

    public Object invoke(String p_action, Object[] p_parameters, String[] p_signature) throws MBeanException, ReflectionException
    {
        throw new UnsupportedOperationException("Not Yet...");
    }

    public void addNotificationListener(final NotificationListener p_listener, final NotificationFilter p_filter, Object p_handback) throws IllegalArgumentException
    {
        // For components that are not producers, the listener is ignored without error.
        if (m_component instanceof IMessageProducer)
        {
            IMessageProducer producer = (IMessageProducer)m_component;
            IMessageConsumer consumer = new IMessageConsumer()
            {
                public void handleMessage(IMessage p_message, Object p_handback)
                {
                    // Each message becomes a Notification whose source is this adapter and whose
                    // type, sequence number and text come from the message; the listener receives
                    // the handback the producer passes to the consumer.
                    p_listener.handleNotification(new Notification(p_message.getType(), ManagedComponentAdapter.this, p_message.getSequenceNumber(), p_message.getMessage()), p_handback);
                }
            };
            m_map.put(p_listener, consumer);
            // A null JMX filter becomes a null message filter; otherwise each message is wrapped
            // in a Notification whose source is the filter object, only so that the JMX filter can
            // be asked about it.
            producer.addListener(consumer, p_filter == null ? null : new IMessageFilter()
            {
                public boolean isMessageEnabled(IMessage p_message)
                {
                    return p_filter.isNotificationEnabled(new Notification(p_message.getType(), this, p_message.getSequenceNumber(),
                            p_message.getMessage()));
                }
            }, p_handback);
        }
    }

    public void removeNotificationListener(NotificationListener p_listener) throws ListenerNotFoundException
    {
        if (m_component instanceof IMessageProducer)
        {
            IMessageProducer producer = (IMessageProducer)m_component;
            // The map entry is removed before the producer is touched, so an unknown listener
            // throws ListenerNotFoundException and leaves the producer unchanged; for
            // non-producers removal does nothing.
            IMessageConsumer consumer = m_map.remove(p_listener);
            if (consumer == null)
            {
                throw new ListenerNotFoundException();
            }
            producer.removeListener(consumer);
        }
    }
}
