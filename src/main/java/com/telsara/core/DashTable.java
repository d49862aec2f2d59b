package com.telsara.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash table where entries expire and are autmatically garbage collected after
 * a certain idle period; the interval at which the elements are expired varies,
 * and can be controlled by the user.
 * <br>
 * An element can be manually "touched" to reset its idle period.
 * <br>
 * A lazy garbage collection thread runs when elements are added to the
 * hash table, and exits once the hash table is empty.
 *
 */
public class DashTable<K, V> implements Runnable
{
  
  private static final long MS_PER_MIN = 1000L * 60;
  private static final int DEFAULT_INTERVAL = 20;
  private static final int DEFAULT_TIMEOUT = 20;

  /**
   * Allocate a new table using the default timeout/interval.
   * 
   * @see #DEFAULT_INTERVAL
   * @see #DEFAULT_TIMEOUT
   */
  public DashTable()
  {
    this(DEFAULT_INTERVAL, DEFAULT_TIMEOUT);
  }
  
  /**
   * Allocate a new table using the given timeout/interval.
   *  
   * @param interval Minutes between two garbage collection runs
   * @param timeout Time before a data is expired and garbage collected
   */  
  public DashTable(int interval, int timeout)
  {
    // Minutes become milliseconds, e.g. the default 20 becomes 1,200,000.
    m_interval = interval * MS_PER_MIN;
    m_timeout = timeout * MS_PER_MIN;
    m_hash = Collections.synchronizedMap(new HashMap<K, DashEntry<V>>());
  }
  
  /**
   * Clear the table.
   */
  public void clear()
  {
    m_hash.clear();
  }
  
  /**
   * Get the value associated with a key.
   * <br><br>
   * This method resets the idle period of the entry if it has not expired.
   *  
   * @param key Data key
   * @return The value mapped, or null if not found or is expired
   */
  public V get(K key)
  {
    DashEntry<V> entry = m_hash.get(key);
    if (entry == null)
    {
      return null;
    }
    // getValue() extends the entry's expiry, so a read also resets the idle period.
    return entry.getValue();
  }
  
  /**
   * Map a new value to a key, and start the cleaning thread.
   * <br><br>
   * If value is null, the element will be removed from the hash table,
   * and no cleaner thread will be started.
   *  
   * @param key The key to put
   * @param value The value to put
   * @return The previously mapped value, or null if none (or was already expired)
   */
  public V put(K key, V value) 
  {
    if (value == null) 
    {
      // A null value is never stored. It acts as a removal and does not start the cleaner.
      return remove(key);
    }
    DashEntry<V> entry = new DashEntry<V>(value);
    DashEntry<V> oldEntry = m_hash.put(key, entry);
    // Started after the insert, so the cleaner's loop sees a non-empty map and does not exit at
    // once.
    startCleaning();
    if (oldEntry != null) { return oldEntry.getValue(); }
    return null;
  }
  
  /**
   * Start or keep the cleaning/garbage collecting thread
   */
  private synchronized void startCleaning()
  {
    // A thread that has already finished is replaced, since run() ends when the table empties.
    if (m_cleaner == null || ! m_cleaner.isAlive())
    {
      m_cleaner = new Thread(this, "DashTableCleaner");
      // Daemon, so the cleaner does not keep the JVM running.
      m_cleaner.setDaemon(true);
      m_cleaner.start();    
    }
  }
  
  /**
   * Reset the idle period for the given key
   *  
   * @param key Data key 
   */
  public void touch(Object key)
  {
    DashEntry<V> entry = m_hash.get(key);
    if (entry != null) // NB: get will touch itself 
    {
      // Called only for its side effect of pushing the expiry forward.
      entry.getValue();
    }
  }
  
  /**
   * Remove an entry immediately
   *  
   * @param key Data key
   * @return The removed value or null if non-existant / expired
   */
  public V remove(K key) 
  {
    // An expired entry is still removed, but null is returned as if none existed.
    DashEntry<V> entry = m_hash.remove(key);
    if (entry == null)
    {
      return null;
    }
    return entry.getValue();
  }
  
  /**
   * Garbage collection code.
   * <br><br>
   * On every loop, sleep <code>interval</code> then remove expired elements.
   * When the hash table is empty, remove the reference to the cleaning thread.  
   */
  @Override
  public void run()
  {
    while(true)
    {
      synchronized (this)
      {
        // Checked under the same lock as startCleaning(), so a put() racing with the exit gets a cleaner.
        if (m_hash.isEmpty()) { m_cleaner = null; return; }
      }
      try
      {
        // An interrupt only ends the sleep early; the sweep still runs.
        Thread.sleep(m_interval);
      } catch (InterruptedException e) {}
      
      synchronized (m_hash)
      {
        Iterator<K> keys = m_hash.keySet().iterator();
        if (keys == null) { break; }
        
        while (keys.hasNext())
        {
          K key = keys.next();
          // Map.get() does not go through getValue(), so checking an entry here does not extend its
          // expiry.
          DashEntry<V> suspect = m_hash.get(key);
          if (suspect != null && suspect.isExpired()) 
          {
            // Removing through the iterator avoids a ConcurrentModificationException from this loop.
            keys.remove();
          }
        }
      }
    }
    // Cleared so that the next put() starts a new thread.
    m_cleaner = null;
  }
  
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    
    buf.append("{");
    buf.append("timeout=").append(m_timeout);
    buf.append(",interval=").append(m_interval);
    buf.append(",cleaner=").append(m_cleaner);
    buf.append(",hash=").append(m_hash);
    buf.append("}");
    
    return buf.toString();
  }
  
  private long m_interval;
  private long m_timeout;
  private Map<K, DashEntry<V>> m_hash = null;
  private Thread m_cleaner = null;

  private class DashEntry<T>
  {
    public DashEntry(T value)
    {
      m_value = value;
      // Uses the enclosing table's timeout, which is why this class is not static.
      m_expires = System.currentTimeMillis() + m_timeout;
    }
    
    public synchronized boolean isExpired()
    {
      return m_expires <= System.currentTimeMillis();
    }
    
    public synchronized T getValue()
    {
      // An expired entry reads as null but stays in the map until the next sweep.
      if (isExpired()) { return null; }
      m_expires = System.currentTimeMillis() + m_timeout;
      return m_value;
    }
    
    @Override
    public String toString()
    {
      StringBuilder buf = new StringBuilder();
      
      buf.append("{");
      buf.append("expires=").append(m_expires).append("(").append(m_expires - System.currentTimeMillis()).append(")");
      buf.append(",value=").append(m_value == null ? "null" : m_value.getClass().getName());
      buf.append("}");
      
      return buf.toString();      
    }
    
    private T m_value;
    private long m_expires;
  }
}
