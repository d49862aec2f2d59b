package com.telsara.core.deferrable;

import com.telsara.core.ReasonException;
import com.telsara.core.diagnostics.Diagnostics;

/**
 * Implementation of {@link IDeferrableInstance} that defers creation of the
 * instance until/unless the {@link IDeferrableInstance#getDeferrableInstance()}
 * method is called. The given String is classname of a class to be
 * instantiated when the method is first called.
 * <p>
 * 
 * 
 * @param <T> Type of underlying instance
 * 
 */
public class DeferredInstance<T> implements IDeferrableInstance<T> {

    /**
     * Classname of the type of instance to be created.
     */
    private final String m_className;
    
    /**
     * Instance of the required type, that will be created once.
     */
    private volatile T m_instance;

    /**
     * Constructor naming the classname that will be created at a later point.
     * <p>
     * 
     */
    public DeferredInstance(final String className) {
        // Null is rejected here so the failure surfaces at construction, not later inside
        // Class.forName on first use.
        if (className == null) {
            throw new NullPointerException();
        }
        
        m_className = className;
    }

    /**
     * {@inheritDoc}
     */
    @Override 
    public String toString() {
        return DeferredInstance.class.getName() + ":" + m_className;
    }
    
    /**
     * {@inheritDoc}
     */
    public T getDeferrableInstance() throws ReasonException {
        // Double-checked locking. The volatile field lets calls after creation skip the lock, and
        // the second check under the lock stops two threads from both creating an instance.
        if (m_instance == null) {
            synchronized (this) {
                if (m_instance == null) {
                    try {
                        // The class is loaded and initialized through this class's own loader and
                        // needs an accessible no-argument constructor. The cast to T is unchecked,
                        // so a wrong type fails only where the caller uses the result.
                        m_instance = (T)Class.forName(m_className, true, getClass().getClassLoader()).newInstance();
                    } catch (final Exception x) {
                        // On any failure m_instance stays null, so the next call tries the load
                        // again.
                        Diagnostics.diagnosticMessage(Diagnostics.ERROR, "Failed to load class " + m_className, DeferredInstance.class);
                        throw new ReasonException(":%CORE_WRAPPED_EXCEPTION:$", new Object[] { x.toString() }, x);
                    }
                }
            }
        }
        return m_instance;
    }
}
