package com.telsara.core.pooling;

/**
 * Makes, checks and resets the objects an IObjectPool hands out.
 */
public interface IPoolableObjectFactory
{
    /** Makes a new object for the pool. */
    Object makeObject() throws Exception;

    /** Disposes of an object the pool no longer keeps. */
    void destroyObject(Object object) throws Exception;

    /** Returns false when the object must not go back into the pool. */
    boolean validateObject(Object object);

    /** Readies an object before the pool hands it out. */
    void activateObject(Object object) throws Exception;

    /** Restores an object to a standard state when it is returned to the pool. */
    void passivateObject(Object object) throws Exception;
}
