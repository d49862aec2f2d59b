package com.telsara.xml.router;

/**
 * Information about a Pool.
 * <p>
 * This is simple bundling of data.
 * </p>
 * 
 */
class PoolInfo {

    /** This is a pooling connection. */
    public final boolean pooling;

    /** Startup has completed. */
    public final boolean startupCompleted;

    /** The current size of the pool. */
    public final int currentPoolSize;

    /** The pool size we deliver. */
    public final int givenPoolSize;

    /** Pool waiters. */
    public final int waitSize;

    /**
     * Create PoolInfo.
     * 
     * @param pooling
     *            is this a pooling connection?
     * @param currentPoolSize
     *            the number of entries in the pool
     * @param givenPoolSize
     *            The number of entries given out.
     * @param waitSize
     *            The number of people waiting.
     * @param startupCompleted
     *            has startup completed?
     */
    PoolInfo(boolean pooling, int currentPoolSize, int givenPoolSize, int waitSize, boolean startupCompleted) {
        // startupCompleted is the last argument but the second field. The other arguments follow
        // the field order.
        this.pooling = pooling;
        this.startupCompleted = startupCompleted;
        this.currentPoolSize = currentPoolSize;
        this.givenPoolSize = givenPoolSize;
        this.waitSize = waitSize;
    }

}
