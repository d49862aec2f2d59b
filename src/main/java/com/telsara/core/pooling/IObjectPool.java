package com.telsara.core.pooling;

/**
 * A pool of reusable objects.
 */
public interface IObjectPool
{
    /** Hands out an idle object, or a new one when none is idle. */
    Object borrowObject() throws Exception;

    /** Takes back an object handed out by borrowObject. */
    void returnObject(Object object) throws Exception;

    /** Disposes of the idle objects. */
    void close() throws Exception;
}
