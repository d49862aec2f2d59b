package com.telsara.xml.router;

import com.telsara.core.IAppserverConnection;
import com.telsara.core.IThreadLocal;
import com.telsara.core.ThreadData;
import com.telsara.core.ThreadPool;
import com.telsara.core.diagnostics.Diagnostics;

/**
 * A SimpleConnection whose close hands it back to its Pool, until the pool's use count or lifespan
 * is reached.
 */
class PooledConnection extends SimpleConnection {

    private int m_uses = 0;
    private int m_resetCount = 0;
    private final long m_created = System.currentTimeMillis();
    /**
     * Set at construction, so redundancy counts from creation until the first close.
     */
    private long m_lastUsed = System.currentTimeMillis();
    private final Pool m_pool;

    /**
     * Create a pooled connection.
     * 
     * @param serverAddress
     *            the Server address
     * @param encoding
     *            The encoding
     * @param appServer
     *            the AppServer
     * @param pool
     *            the Pool belonging
     * @param maxCmps
     *            the maximum Components
     */
    PooledConnection(ServerAddress serverAddress, String encoding, AppServer appServer, Pool pool, int maxCmps) {
        super(serverAddress, encoding, appServer, maxCmps);
        m_pool = pool;
    }

    /**
     * Create a pooled connection
     * 
     * @param appServer
     * @param pool
     * @param re
     */
    PooledConnection(AppServer appServer, Pool pool, RouterException re) {
        super(appServer, re);
        m_pool = pool;
    }

    /**
     * Kill the Connection.
     */
    void kill() {
        if (m_appServer != null && m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ":P-kill()");
        }
        // Pool calls kill while holding its monitor. The closing work runs on the thread pool
        // instead.
        ThreadPool.submit(new Runnable() {
            public void run() {
                try {
                    close(true);
                } catch (Exception re) {
                    setRouterException(RouterException.wrap(re, ":%SYSTEM_ERROR", null));
                }
            }
        });
    }

    /**
     * Do the finance reset.
     * 
     * We attempt to reset finance connections rather than drop them. If it all
     * goes 'bad' then drop it and the pool will top up with a new connection
     * when the next person asks.
     */
    private void financeReset() {
        if (m_appServer != null && m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ":P-financeReset()");
        }
        // Runs asynchronously. A reply without a reason clears the transacted flag and returns the
        // connection to the pool. A null reply, a reason or an exception closes it for good, and
        // that close counts as another use.
        ThreadPool.submit(new Runnable() {
            public void run() {
                try {
                    long resetStart = System.currentTimeMillis();
                    TinyClasses.AppServerResponse.Reset reset = sendReset();
                    long resetTime = System.currentTimeMillis() - resetStart;
                    if (reset != null && reset.response != null && reset.response.reason == null) {
                        m_isTransacted = false;
                        m_resetCount++;
                        if (m_appServer != null && m_appServer.m_diagnostics) {
                            Diagnostics.out.println(PooledConnection.this + ":P-financeReset took " + resetTime + "ms");
                        }
                        setActive(false);
                        m_pool.put(PooledConnection.this);
                        return;
                    }
                } catch (RouterException re) {
                    setRouterException(re);
                } catch (Exception re) {
                    setRouterException(RouterException.wrap(re, ":%SYSTEM_ERROR", null));
                }
                if (m_appServer != null && m_appServer.m_diagnostics) {
                    Diagnostics.out.println(PooledConnection.this + ":P-financeReset() failed.");
                }
                try {
                    close(true);
                } catch (Exception re) {
                    setRouterException(RouterException.wrap(re, ":%SYSTEM_ERROR", null));
                }
            }
        });
    }

    boolean isSet() {
        return getSettings() != null;
    }

    /**
     * Do the settings of this connection match those of another?
     * 
     * @param settings
     *            the other settings
     * @return true if they match, false otherwise
     */
    boolean checkSettings(ConnectionSettings settings) {
        // Null settings match any connection.
        return settings == null || settings.equals(getSettings());
    }

    /**
     * Return a String with details of the Connection.
     * 
     * @return The string
     */
    @Override
    public String toString() {
        return "<" + super.toString() + ",use=" + m_uses + ",rst=" + m_resetCount + ",red:" + getRedundancy()
                + ",age:" + getAge() + ">";
    }

    /**
     * Has the Connection been used?
     * 
     * @return true if it has been used.
     */
    boolean isUsed() {
        return m_uses > 0;
    }

    /**
     * Determine the redundancy.
     * 
     * @return The time in ms since the connection was last used.
     */
    long getRedundancy() {
        if (m_lastUsed != 0) {
            return System.currentTimeMillis() - m_lastUsed;
        }
        return 0;
    }

    /**
     * Return the Age of the connection
     * 
     * @return The age
     */
    long getAge() {
        if (m_created != 0) {
            return System.currentTimeMillis() - m_created;
        }
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws RouterException {
        close(false);
    }

    /**
     * Close the Connection.
     * 
     * @param mustDie
     *            must the connection die?
     * @throws RouterException
     */
    private void close(boolean mustDie) throws RouterException {
        // Every close, including kill, counts as a use and restarts the redundancy clock.
        m_lastUsed = System.currentTimeMillis();
        m_uses++;
        // Recorded before flush, so a pending exception is raised only if it arose during this
        // close.
        boolean wasBroke = isPendingException();
        if (m_appServer != null && m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ":P-close(" + (mustDie ? "K" : "C") + ") ");
        }
        try {
            flush();
        } catch (RouterException re) {
            setRouterException(re);
        }
        boolean healthy = !mustDie && !m_mustDie && !isPendingException() && !isClosed();
        if (healthy) {
            // A connection in the current thread's connection set stays with that thread. It is
            // marked inactive rather than pooled.
            IThreadLocal tls = ThreadData.getInstance();
            if (tls != null) {
                IAppserverConnection[] connectionSet = tls.getConnectionSet();
                if (connectionSet != null) {
                    for (IAppserverConnection c : connectionSet) {
                        if (c == this) {
                            // it belongs to this thread.
                            if (m_appServer != null && m_appServer.m_diagnostics) {
                                Diagnostics.out.println(this + ":P-close retained for thread.");
                            }
                            setActive(false);
                            return;
                        }
                    }
                }
            }

            // Checked after the increment against the pool's current limits. With maxUses 10, the
            // connection is pooled after its first nine closes and closed on the tenth.
            if (m_uses < m_pool.m_maxUses && getAge() < m_pool.m_maxLifespan) {
                // A transacted finance connection is reset only when reuse is enabled. Otherwise
                // it falls through and is closed.
                if (m_isTransacted && "finance".equalsIgnoreCase(m_appServer.getAppServerType())) {
                    if (m_pool.m_reuseTransactedFinanceConnections) {
                        financeReset();
                        return;
                    }
                } else {
                    setActive(false);
                    m_pool.put(this);
                    return;
                }
            }
        }

        try {
            super.close();
        } catch (RouterException re) {
            setRouterException(re);
        }
        if (!wasBroke) {
            doPendingException();
        }
        // Only a connection closed by limits, not a killed or broken one, triggers a replacement.
        if (healthy && m_uses > 0) {
            m_pool.topUp(true);
        }
    }
}
