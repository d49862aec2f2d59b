package com.telsara.core.deferrable;

import com.telsara.core.ReasonException;

/**
 * Implementation of {@link IDeferrableInstance} that wraps an already existing
 * instance.
 * <p>
 * 
 * 
 */
public class NonDeferredInstance<T> implements IDeferrableInstance<T> {

    /**
     * Constructs an instance from an existing object.
     * <p>
     * 
     */
    public NonDeferredInstance(final T instance) {
        // Rejecting null keeps getDeferrableInstance from ever returning null and lets toString
        // call getClass without a check.
        if (instance == null) {
            throw new NullPointerException();
        }
        
        m_instance = instance;
    }

    /**
     * {@inheritDoc}
     */
    public T getDeferrableInstance() throws ReasonException {
        return m_instance;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override 
    public String toString() {
        return NonDeferredInstance.class.getName() + ":" + m_instance.getClass().getName();
    }

    private final T m_instance;
}
