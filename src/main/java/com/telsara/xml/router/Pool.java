/*
 * Keeps reusable router connections in two lists: one for connections with no settings and one for
 * connections that already carry settings. Callers get a connection through get, which blocks in
 * getSuitable until a matching or unset connection exists. Connections come back through put,
 * which trims the list they belong to, appends them and wakes every waiter. topUp submits Filler
 * tasks that ask the app server for new connections, and m_pendingCount tracks the ones not yet
 * returned. A daemon reaper thread started by put runs run(), periodically killing idle, old or
 * bad-address connections, and exits once both lists are empty and nothing is pending; list and
 * counter changes all happen while holding the pool's monitor.
 */
package com.telsara.xml.router;

import com.telsara.core.ThreadPool;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.management.AttributeInfo;
import com.telsara.core.management.IAttributeInfo;
import com.telsara.core.management.IManagedComponent;
import com.telsara.core.management.ManagementServer;

import java.util.LinkedList;
import java.util.ListIterator;

class Pool implements Runnable, IManagedComponent {

    /**
     * List of pooled connections that remembers the size reapStore trims it to; toString gives
     * "size/target", e.g. "2/5" for two connections against a target of five.
     */
    private static final class ConnectionList extends LinkedList<PooledConnection> {

        private final int m_targetSize;

        private ConnectionList(int targetSize) {
            m_targetSize = targetSize;
        }

        public int getTargetSize() {
            return m_targetSize;
        }

        @Override public String toString() {
            return size() + "/" + m_targetSize;
        }
    }

    /**
     * Null when the configured set size is 0; then get never searches it and put kills any set
     * connection handed back.
     */
    private final ConnectionList m_setConnections;
    /**
     * Connections with no settings; unused connections arriving here are the ones that close
     * pending Filler slots in put.
     */
    private final ConnectionList m_unSetConnections;
    /**
     * Read by PooledConnection.close together with m_maxLifespan to decide whether a returned
     * connection may go back into the pool or must be closed.
     */
    protected int m_maxUses;
    protected long m_maxLifespan;
    /**
     * When true, PooledConnection.close resets a transacted connection of a finance app server and
     * returns it to the pool instead of closing it.
     */
    final boolean m_reuseTransactedFinanceConnections;
    /**
     * Threshold topUp uses in presumptive mode, and after its first submission in either mode.
     */
    private int m_presumptiveReplacementCount;
    private final AppServer m_appServer;
    private long m_cleaningInterval;
    private long m_maxRedundancy;
    /**
     * Filler tasks submitted but whose connection has not reached put yet; topUp counts them as
     * already present so it does not submit more than needed.
     */
    private int m_pendingCount = 0;
    /**
     * Callers currently blocked in getSuitable; each counts itself once on its first failed pass
     * and uncounts itself when it returns a connection.
     */
    private int m_waitingCount = 0;
    private long m_lastSetWaitTime;
    private long m_lastUnsetWaitTime;
    /**
     * Current cleaning thread; put starts a new one when this is null or no longer alive.
     */
    private Thread m_reaper = null;

    public Pool(int unSetSize, int setSize, int maxUses, int cleaningInterval, int maxRedundancy, int maxLifespan,
            int presumptiveReplacement, AppServer appServer) {
        this(unSetSize, setSize, maxUses, cleaningInterval, maxRedundancy, maxLifespan, presumptiveReplacement, false,
                appServer);
    }

    /**
     * Create a new pool.
     *
     * @param unSetSize
     *            the size of the un-set pool
     * @param setSize
     *            the size of the SET pool
     * @param maxUses
     *            The maximum number of uses of a connection
     * @param cleaningInterval
     *            The time between cleaning of the pool
     * @param maxRedundancy
     *            The maximum permitted redundancy (gaps between use)
     * @param maxLifespan
     *            The maximum lifespan.
     * @param appServer
     *            The Appserver
     */
    Pool(int unSetSize, int setSize, int maxUses, int cleaningInterval, int maxRedundancy, int maxLifespan,
            int presumptiveReplacement, boolean reuseTransactedFinanceConnections, AppServer appServer) {
        m_appServer = appServer;
        m_unSetConnections = new ConnectionList(unSetSize);
        m_setConnections = setSize == 0 ? null : new ConnectionList(setSize);
        // Settings are given in seconds and stored in milliseconds, the unit of Thread.sleep and
        // of the ages and idle times reapStore compares against; e.g. a lifespan of 300 becomes
        // 300000.
        m_cleaningInterval = cleaningInterval * 1000;
        m_maxRedundancy = maxRedundancy * 1000;
        m_maxLifespan = maxLifespan * 1000;
        m_maxUses = maxUses;
        m_presumptiveReplacementCount = presumptiveReplacement;
        m_reuseTransactedFinanceConnections = reuseTransactedFinanceConnections;
        // Registers with the management server so the attributes below can be read and changed by
        // name.
        ManagementServer.getInstance().registerManagedComponent(this);
    }

    /**
     * Run method - pool cleaning loop
     *
     */
    public void run() {
        if (m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ":reaper:  thread running.");
        }
        // Each pass either continues or returns, so the thread lives only while the pool holds or
        // expects connections.
        while (true) {
            try {
                // Sleeps outside the monitor so get and put are not held up; an interrupt just
                // cuts the sleep short and the cleaning pass runs early.
                Thread.sleep(m_cleaningInterval);
            } catch (final InterruptedException e) {
                // nothing
            }
            synchronized (this) {
                if (m_appServer.m_diagnostics) {
                    Diagnostics.out.println(this + ":Cleaning pool");
                    showPool();
                }
                // Full cleaning passes kill every bad-address, idle-too-long or over-age entry and
                // then trim to target size; only kills in the unset list wake waiters, so they can
                // search again and call topUp(false), which may now submit Fillers because the
                // unset count fell.
                final boolean killedSomething = reapStore(m_unSetConnections, false, false);
                if (m_setConnections != null) {
                    reapStore(m_setConnections, false, false);
                }
                if (killedSomething) {
                    notifyAll();
                }
                if (m_appServer.m_diagnostics) {
                    Diagnostics.out.println(this + ":Pool cleaned.");
                }
                // Keeps running while any connection is pooled or a Filler is pending, as those
                // may still need reaping; otherwise it exits and the next put starts a fresh
                // reaper.
                if ((m_pendingCount != 0) || m_unSetConnections.size() != 0
                        || ((m_setConnections != null) && m_setConnections.size() != 0)) {
                    continue;
                }
                // Clears the field only when it refers to this thread, leaving any other recorded
                // reaper alone.
                if (m_reaper == Thread.currentThread()) {
                    m_reaper = null;
                }
            }
            if (m_appServer.m_diagnostics) {
                Diagnostics.out.println(this + ":reaper: thread stopping.");
            }
            return;
        }
    }

    /**
     * Runs on the ThreadPool to build one connection through the app server; topUp has already
     * counted it in m_pendingCount, and put drops the count when an unset, unused connection
     * arrives.
     */
    private class Filler implements Runnable {

        public void run() {
            m_appServer.makePooledConnection();
        }
    }

    /**
     * Top up the pool.
     *
     * This should only be called from within synchronized code. Will
     * submit threads to poll up the pool.
     */
    public synchronized void topUp(boolean presumptive) {
        boolean nowPresumptive = presumptive;
        // When not presumptive the first comparison uses the target size, but after one submission
        // nowPresumptive is true, so further submissions only go up to the presumptive count. E.g.
        // target 5, presumptive 2, nothing pooled or pending: topUp(false) submits at 0 and 1 and
        // stops at 2; with presumptive 0 it submits exactly one.
        while ((m_unSetConnections.size() + m_pendingCount) < (nowPresumptive ? m_presumptiveReplacementCount
                : m_unSetConnections.getTargetSize())) {
            // Counting before submitting puts the connection being built into the next comparison,
            // so repeated calls in the same state add no extra Fillers.
            m_pendingCount++;
            ThreadPool.submit(new Filler());
            nowPresumptive = true;
        }
        if (m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ": topUp(" + presumptive + ")");
        }
    }

    /**
     * Return the data on the pool
     *
     * @return The Data of the Pool (toString);
     */
    @Override
    public String toString() {
        return m_appServer + ":pool[set=" + m_setConnections + ",un=" + m_unSetConnections + ",uses=" + m_maxUses + ",pends="
                + m_pendingCount + ",waits=" + m_waitingCount + ",clnInt=" + m_cleaningInterval + ",maxRed="
                + m_maxRedundancy + ",maxLife=" + m_maxLifespan + ",pres=" + m_presumptiveReplacementCount + ",retran="
                + m_reuseTransactedFinanceConnections
                + "]";
    }

    /**
     * Get a connection for the pool.
     *
     * @param settings
     *            the settings wanted for the pool
     * @return A connection
     * @throws RouterException
     *             on errors applying settings
     */
    SimpleConnection get(ConnectionSettings settings) throws RouterException {
        // A set connection from getSuitable already matched, so only an unset one has the settings
        // applied; this happens outside the pool's monitor.
        final PooledConnection c = getSuitable(settings);
        if ((settings != null) && !(c).isSet()) {
            c.setSettings(settings);
        }
        return (c);
    }

    /**
     * Get a suitable connection from the pool.
     *
     * This will only return connections which matched the settings. If not it
     * will wait for the pool to be topped up
     *
     * @param settings
     * @return The connection
     */
    private synchronized PooledConnection getSuitable(ConnectionSettings settings) {
        // Start time for the wait times kept for management and diagnostics.
        final long started = System.currentTimeMillis();
        int attempts = 0;
        if (m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ":Looking for:" + settings);
        }
        while (true) {
            if (m_appServer.m_diagnostics) {
                Diagnostics.out.println(this + ":Trying for " + attempts + " " + (System.currentTimeMillis() - started)
                        + " for:" + settings);
                showPool();
            }
            // Set connections are only considered for a specific request; a null request always
            // takes an unset connection.
            if ((settings != null) && (m_setConnections != null)) {
                // Walks from the end, where put appends, so the most recently returned matching
                // connection is taken first.
                final ListIterator<PooledConnection> iterator = m_setConnections
                        .listIterator(m_setConnections.size());
                while (iterator.hasPrevious()) {
                    final PooledConnection connection = iterator.previous();
                    // Bad-address set connections are removed and killed as the search passes
                    // them.
                    if (connection.hasBadAddress()) {
                        if (m_appServer.m_diagnostics) {
                            Diagnostics.out.println(this + ":Clearing set, waited:" + connection);
                        }
                        iterator.remove();
                        connection.kill();
                        continue;
                    }
                    if (connection.checkSettings(settings)) {
                        iterator.remove();
                        m_lastSetWaitTime = System.currentTimeMillis() - started;
                        if (m_appServer.m_diagnostics) {
                            Diagnostics.out.println(this + ":Got set, waited:" + attempts + " " + m_lastSetWaitTime
                                    + "=" + connection);
                        }
                        // attempts above 0 means this caller counted itself as waiting, so it must
                        // uncount itself on the way out.
                        if (attempts > 0) {
                            removeFromQueue();
                        }
                        return connection;
                    }
                }
            }
            // Unset connections are taken from the end as well; a bad-address one is discarded
            // only if it has been used, otherwise it is handed out, and each discard wakes the
            // other waiters.
            while (m_unSetConnections.size() > 0) {
                final PooledConnection c = m_unSetConnections.removeLast();
                if (c.hasBadAddress() && c.isUsed()) {
                    if (m_appServer.m_diagnostics) {
                        Diagnostics.out.println(this + ":Clearing unset, waited:" + c);
                    }
                    c.kill();
                    notifyAll();
                } else {
                    m_lastUnsetWaitTime = System.currentTimeMillis() - started;
                    if (m_appServer.m_diagnostics) {
                        Diagnostics.out.println(this + ":Got un-set, waited:" + attempts + " " + m_lastUnsetWaitTime
                                + "=" + c);
                    }
                    // Taking one lowers the unset count, so a presumptive topUp starts
                    // replacements before the next caller needs them.
                    topUp(true);
                    if (attempts > 0) {
                        removeFromQueue();
                    }
                    return c;
                }
            }
            // Only the first failed pass counts this caller as waiting; later wake-ups that still
            // find nothing do not count it again.
            if (attempts++ == 0) {
                addToQueue();
            }
            // Submits at least one Filler if unset plus pending connections are below the unset
            // target size.
            topUp(false);
            try {
                if (m_appServer.m_diagnostics) {
                    Diagnostics.out.println(this + ":Waiting, waited:" + attempts + " "
                            + (System.currentTimeMillis() - started) + "-" + settings);
                }
                // wait releases the monitor so put, run and Fillers can proceed; there is no
                // timeout, every notifyAll wakes all waiters, and each repeats the whole search.
                // An interrupt is swallowed and the search simply runs again.
                wait();
            } catch (final InterruptedException e) {

            }
            if (m_appServer.m_diagnostics) {
                Diagnostics.out.println(this + ":get - waking");
            }
        }

    }

    /**
     * Add to the queue of waiters.
     *
     * This is only called from
     * {@link #getSuitable(ConnectionSettings)}
     * which is in a synchronized block.
     */
    private void addToQueue() {
        m_waitingCount++;
    }

    /**
     * Remove queue waiter
     *
     * This is only called from
     * {@link #getSuitable(ConnectionSettings)}
     * which is in a synchronized block.
     */
    private void removeFromQueue() {
        m_waitingCount--;
    }

    /**
     * Let people know that there's a Connection available.
     *
     * @param settings
     */
    private void notifyOnQueue(ConnectionSettings settings) {
        // Every waiter is woken whatever it asked for; those whose settings still find nothing go
        // back to waiting, and the settings only appear in diagnostics.
        if (m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ":Notifying of " + settings);
        }
        notifyAll();
    }

    /**
     * Prints each list front to back, so index 0 is the entry reapStore trims first.
     */
    private void showPool() {
        int i = 0;
        for (final ListIterator<PooledConnection> iterator = m_unSetConnections.listIterator();
                iterator.hasNext();) {
            final PooledConnection c = iterator.next();
            Diagnostics.out.println("  US[" + (i++) + "]=" + c);
        }
        if (m_setConnections == null) {
            return;
        }
        i = 0;
        for (final ListIterator<PooledConnection> iterator = m_setConnections.listIterator();
                iterator.hasNext();) {
            final PooledConnection c = iterator.next();
            Diagnostics.out.println("  ST[" + (i++) + "]=" + c);
        }
    }

    /**
     * Check to see if the pool has people waiting for connections.
     *
     * @return true if the pool is waiting for connections.
     */
    synchronized public boolean hasWaiters() {
        // True while at least one caller sits in getSuitable after a failed first pass.
        return m_waitingCount != 0;
    }

    /**
     * Put a Connection back into the pool
     *
     * @param connection
     */
    synchronized public void put(PooledConnection connection) {
        if (m_appServer.m_diagnostics) {
            Diagnostics.out.println(this + ":put:" + connection);
        }
        ConnectionList store = null;
        boolean badAddress = connection.hasBadAddress();
        if (!connection.isSet()) {
            // An unset connection arriving unused is counted as a finished Filler, closing one
            // pending slot.
            if (!connection.isUsed()) {
                m_pendingCount--;
            }
            // Trims with room for one so the list is at most its target size after store.add; a
            // good connection allows a fast trim that stops once small enough, while a bad address
            // forces full passes over both lists.
            reapStore(m_unSetConnections, true, !badAddress);
            if ((m_setConnections != null) && badAddress) {
                reapStore(m_setConnections, false, false);
            }
            store = m_unSetConnections;
        } else {
            // With no set list configured, a set connection cannot be kept.
            if (m_setConnections == null) {
                connection.kill();
                return;
            }

            reapStore(m_setConnections, true, !badAddress);
            if (badAddress) {
                reapStore(m_unSetConnections, false, false);
            }
            store = m_setConnections;
        }
        // Restarts the reaper whenever a connection is added after the previous one exited; as a
        // daemon it does not keep the JVM running.
        if ((m_reaper == null) || !m_reaper.isAlive()) {
            if (m_appServer.m_diagnostics) {
                Diagnostics.out.println(this + ":reaper: creating.");
            }
            m_reaper = new Thread(this, "router.reaper-" + m_appServer);
            m_reaper.setDaemon(true);
            m_reaper.start();
        }
        // Appending at the end pairs with getSuitable taking from the end and reapStore trimming
        // from the front, so the longest-held entries are dropped first.
        store.add(connection);
        notifyOnQueue(connection.getSettings());
    }

    /**
     * reap - clean out the connections
     *
     * to make sure they are not keeping resources around forever this is free
     * to kill them
     *
     * @param store
     *            the pool to cull
     * @param makeSpace
     *            shouldl we make some room for possibly a pending task
     * @param fast
     *            Are we doing a quick cull (true) or a cleaning one?
     * @return true if the reap(!) has killed someone.
     */
    private boolean reapStore(ConnectionList store, boolean makeSpace, boolean fast) {
        // maxSize is the target size, one less when the caller is about to add a connection.
        int maxSize = store.getTargetSize();
        if (makeSpace) {
            maxSize--;
        }
        int count = store.size();
        final int startingCount = count;
        ListIterator<PooledConnection> iterator = store.listIterator();
        // In cleaning mode (fast false) every entry is checked; in fast mode checking stops as
        // soon as count is at most maxSize.
        while (!fast || (count > maxSize)) {
            if (!iterator.hasNext()) {
                break;
            }
            final PooledConnection victim = iterator.next();
            // Killed when its address is bad, it has been idle longer than m_maxRedundancy, or it
            // is older than m_maxLifespan, all in milliseconds.
            if (victim.hasBadAddress() || victim.getRedundancy() > m_maxRedundancy
                    || victim.getAge() > m_maxLifespan) {
                if (m_appServer.m_diagnostics) {
                    Diagnostics.out.println(this + ":reaping(" + makeSpace + ", " + fast + "): "
                            + (victim.hasBadAddress() ? "badAddress " : "")
                            + (victim.getRedundancy() > m_maxRedundancy ? "redundant " : "")
                            + (victim.getAge() > m_maxLifespan ? "old " : "") + ": " + victim);
                }
                victim.kill();
                iterator.remove();
                count--;
            }
        }
        // If still too many, healthy entries are killed from the front. Example: target 3,
        // makeSpace and fast, three healthy entries: maxSize 2, the scan finds nothing stale, this
        // loop kills the first, and put's add brings the list back to 3.
        while (count > maxSize) {
            final PooledConnection victim = store.removeFirst();
            if (m_appServer.m_diagnostics) {
                Diagnostics.out.println(this + ":reaping(" + makeSpace + "," + fast + "): too many: " + victim);
            }
            victim.kill();
            count--;
        }
        // kill hands close(true) to the ThreadPool, so victims finish closing after this returns.
        return (startingCount != count);
    }

    /* Implementation of management interface methods */

    public String getType() {
        return "RouterConnectionPool";
    }

    /**
     * App server text with colons replaced, plus the hash code to tell apart pools of the same app
     * server.
     */
    public String getName() {
        return m_appServer.toString().replace(':', '_') + " [" + hashCode() + "]";
    }

    public String getDescription() {
        return "Pool for " + getName();
    }

    /**
     * The five attributes whose last flag is true are exactly the names setAttribute accepts.
     */
    public IAttributeInfo[] getAttributes() {
        IAttributeInfo[] attributes = new IAttributeInfo[] {
                new AttributeInfo("SetConnections", int.class, "Set Connections in the pool", true, false),
                new AttributeInfo("UnsetConnections", int.class, "Unset connections in the pool", true, false),
                new AttributeInfo("MaxUses", int.class, "Number of times a connection should be used", true, true),
                new AttributeInfo("PendingCount", int.class, "Count of pending", true, false),
                new AttributeInfo("WaitingCount", int.class, "Count of waiting", true, false),
                new AttributeInfo("SetWaitTime", long.class, "Last wait time for a set connection", true, false),
                new AttributeInfo("UnsetWaitTime", long.class, "Last wait time for an unset connection", true, false),
                new AttributeInfo("CleaningInterval", long.class, "Cleaning interval", true, true),
                new AttributeInfo("Redundancy", long.class, "Redundancy", true, true),
                new AttributeInfo("Lifespan", long.class, "Lifespan", true, true),
                new AttributeInfo("PresumptiveReplacement", int.class, "PresumptiveReplacement", true, true) };
        return attributes;
    }

    public Object getAttribute(String name) {
        if (name.equals("SetConnections")) {
            // Reports 0 when there is no set list; unknown names fall through to null.
            return m_setConnections == null ? 0 : m_setConnections.size();
        }
        if (name.equals("UnsetConnections")) {
            return m_unSetConnections.size();
        }
        if (name.equals("MaxUses")) {
            return m_maxUses;
        }
        if (name.equals("PendingCount")) {
            return m_pendingCount;
        }
        if (name.equals("WaitingCount")) {
            return m_waitingCount;
        }
        if (name.equals("SetWaitTime")) {
            return m_lastSetWaitTime;
        }
        if (name.equals("UnsetWaitTime")) {
            return m_lastUnsetWaitTime;
        }
        if (name.equals("CleaningInterval")) {
            return m_cleaningInterval;
        }
        if (name.equals("Redundancy")) {
            return m_maxRedundancy;
        }
        if (name.equals("Lifespan")) {
            return m_maxLifespan;
        }
        if (name.equals("PresumptiveReplacement")) {
            return m_presumptiveReplacementCount;
        }
        return null;
    }

    /**
     * Values are stored as given, the times in milliseconds without the constructor's seconds
     * conversion, and are used from their next read on, e.g. the reaper's next sleep. A value not
     * of the expected Integer or Long type throws ClassCastException, and unknown names return
     * false.
     */
    public boolean setAttribute(String name, Object value) {
        if (name.equals("MaxUses")) {
            m_maxUses = (Integer) value;
            return true;
        }
        if (name.equals("CleaningInterval")) {
            m_cleaningInterval = (Long) value;
            return true;
        }
        if (name.equals("Redundancy")) {
            m_maxRedundancy = (Long) value;
            return true;
        }
        if (name.equals("Lifespan")) {
            m_maxLifespan = (Long) value;
            return true;
        }
        if (name.equals("PresumptiveReplacement")) {
            m_presumptiveReplacementCount = (Integer) value;
            return true;
        }
        return false;
    }

}
