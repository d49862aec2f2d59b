/*
 * A pool that keeps idle objects in a list and counts borrowed ones, registering itself as a
 * read-only managed component. Borrowing reuses the most recently returned idle object or makes a
 * new one, then activates it. Returning passivates and validates the object, keeping it only if
 * both succeed. Locks are held only around the list and counter, so factory calls run unlocked.
 */
package com.telsara.core.pooling.managed;

import com.telsara.core.management.AttributeInfo;
import com.telsara.core.management.IAttributeInfo;
import com.telsara.core.management.IManagedComponent;
import com.telsara.core.management.ManagementServer;
import com.telsara.core.pooling.IObjectPool;
import com.telsara.core.pooling.IPoolableObjectFactory;

import java.util.LinkedList;

/**
 * An IObjectPool that registers itself with the ManagementServer. Borrowed objects are activated;
 * returned objects are passivated and validated, and those failing either are destroyed.
 */
public class ManagedObjectPool implements IObjectPool, IManagedComponent
{
    private final IPoolableObjectFactory m_factory;
    private final String m_name;
    private final String m_description;
    /**
     * Used as a stack: returns add at the front and borrows take from the front.
     */
    private final LinkedList<Object> m_idle = new LinkedList<Object>();
    /**
     * Number of objects borrowed and not yet returned; read and written only under this object's
     * lock.
     */
    private int m_active;

    public ManagedObjectPool(IPoolableObjectFactory factory, String name, String description)
    {
        m_factory = factory;
        m_name = name;
        m_description = description;
        ManagementServer.getInstance().registerManagedComponent(this);
    }

    public Object borrowObject() throws Exception
    {
        Object object;
        synchronized (this)
        {
            // Holds the lock only for the removal, so makeObject and activateObject can run
            // concurrently for different callers.
            object = m_idle.isEmpty() ? null : m_idle.removeFirst();
        }
        if (object == null)
        {
            object = m_factory.makeObject();
        }
        try
        {
            // If activation fails, the object is destroyed and the original exception is rethrown,
            // leaving the active count unchanged.
            m_factory.activateObject(object);
        }
        catch (Exception e)
        {
            try
            {
                m_factory.destroyObject(object);
            }
            catch (Exception ignored)
            {
            }
            throw e;
        }
        synchronized (this)
        {
            m_active++;
        }
        return object;
    }

    public void returnObject(Object object) throws Exception
    {
        synchronized (this)
        {
            // Decremented whether or not the object is then kept, since it is no longer on loan
            // either way.
            m_active--;
        }
        boolean valid;
        try
        {
            m_factory.passivateObject(object);
            valid = m_factory.validateObject(object);
        }
        catch (Exception e)
        {
            valid = false;
        }
        if (!valid)
        {
            // An exception from destroyObject propagates to the caller after the active count has
            // already dropped.
            m_factory.destroyObject(object);
            return;
        }
        synchronized (this)
        {
            m_idle.addFirst(object);
        }
    }

    public void close() throws Exception
    {
        ManagementServer.getInstance().removeManagedComponent(this);
        Object[] idle;
        synchronized (this)
        {
            // Copies and clears the list under the lock, then destroys the objects outside it;
            // objects on loan are not touched and go back on the idle list if returned later.
            idle = m_idle.toArray();
            m_idle.clear();
        }
        for (Object object : idle)
        {
            m_factory.destroyObject(object);
        }
    }

    public String getType()
    {
        return "ObjectPool";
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
        return new IAttributeInfo[] {
            new AttributeInfo("IdleObjects", Integer.class, "Objects waiting in the pool", true, false),
            new AttributeInfo("ActiveObjects", Integer.class, "Objects borrowed from the pool", true, false)
        };
    }

    /**
     * Example: after two borrows and one return, IdleObjects is 1 and ActiveObjects is 1; any
     * other name gives null.
     */
    public synchronized Object getAttribute(String name)
    {
        if (name.equals("IdleObjects"))
        {
            return m_idle.size();
        }
        if (name.equals("ActiveObjects"))
        {
            return m_active;
        }
        return null;
    }

    public boolean setAttribute(String name, Object value)
    {
        // Every attribute is read-only.
        return false;
    }
}
