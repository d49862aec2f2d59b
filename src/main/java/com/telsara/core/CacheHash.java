package com.telsara.core;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Provides a hash mapping that loads the value on demand and holds its entries
 * through soft references. The complete hash expires after a configurable
 * lifetime.
 * 
 */

public class CacheHash<K,V>
{
	private static final int DEFAULT_MAXIMUM_SIZE = 256;
    /**
     * A lifetime of 0 turns caching off: no map is kept and every get calls the loader.
     * Long.MAX_VALUE means the map never expires.
     */
    private final long m_lifetime;
	private final Loader<K,V> m_loader;
	private final int m_maximumSize;
	// Use a reference to link the index to the expiry date so they are never
	// looked at out of sync
	private volatile HashData<K,V> m_hashData;
	/**
	 * Serialises loads and every replacement of m_hashData. Published maps are never changed
	 * afterwards, so readers can use a snapshot of m_hashData without locking.
	 */
	private final Object m_mapLock = new Object();


	/**
     * Create a cache which never expires.
     * @param loader Interface used for loading of missing resource.
     */
	public CacheHash(Loader<K,V> loader)
    {
		this(loader, Long.MAX_VALUE);
    }
	

	/**
     * Create a cache of a specified lifetime.
     * @param loader Interface used for loading of missing resource.
     * @param lifetime Time in milliseconds until the cache has expired.
     */
	public CacheHash(Loader<K,V> loader, long lifetime)
    {
		this(loader, lifetime, DEFAULT_MAXIMUM_SIZE);
    }
	

	/**
     * Create a cache of a specified lifetime and evict entries when the number
     * of entries exceeds the maximum size.
     * @param loader Interface used for loading of missing resource.
     * @param lifetime Time in milliseconds until the cache has expired.
     * @param maximumSize The largest size that the cache should grow to before
     *   elements are evicted.
     */	
	public CacheHash(Loader<K,V> loader, long lifetime, int maximumSize)
    {
		m_loader = loader;
		m_lifetime = lifetime;
		m_maximumSize = maximumSize;
		// Long.MAX_VALUE is kept as it is, because adding it to the current time would overflow to
		// a negative expiry.
		m_hashData = new HashData<K,V>(
			(m_lifetime != 0)?(new SoftReference<Map<K,V>>(new HashMap<K,V>())):null,
			(m_lifetime == Long.MAX_VALUE)?Long.MAX_VALUE:(System.currentTimeMillis() + m_lifetime)
		);
    }
	

	/**
     * Describes this cache in text.
     * @return A string describing this cache instance.
     */
	public String toString()
    {
		long now = System.currentTimeMillis();
		return "CacheHash( max=" + m_maximumSize
			+ ((m_lifetime != Long.MAX_VALUE) 
				? " lifetime=" + m_lifetime + ", life=" + (m_hashData.m_expiry - now)
				: "")
			+ " size=" + size()
			+ ")";
    }
	

	/**
     * Calculate the number of entries.
     * @return Entry count.
     */
	public int size()
    {
		if (m_lifetime == 0)
        {
			return 0;
        }
		final HashData<K,V> hashData = m_hashData;
		if ((m_lifetime != Long.MAX_VALUE) && (hashData.m_expiry <= System.currentTimeMillis()))
        {
			return 0;
        }
		// The collector may clear the soft reference under memory pressure, and a cleared map
		// counts as empty.
		final Map<K,V> hashMap = hashData.m_hashReference.get();
		if (hashMap == null)
        {
			return 0;
        }
		return hashMap.size();
    }
	

	/**
     * Interface for loading a missing or new resource.
     * <code>K</code> is the key type and <code>V</code> the resource type.
     */ 
    public interface Loader<K,V>
    {
        /**
         * Load and return a run-time resource.
         * @param key Supplied name to look-up for a resource.
         * @return V The resource type.
         * @throws ReasonException If the resource load failed for any reason.
         */
        V load(K key) throws ReasonException;
    }
	

	/**
	* Returns the value (object) indexed by <CODE>key</CODE>, loading it on demand if necessary.
	*
	* @param key hash key.
	*/
	public V 
	get(K key) throws ReasonException
	{
		Map<K,V> hashMap;

        // Expiry is only checked for a finite lifetime; with Long.MAX_VALUE the map is used for as
        // long as the soft reference holds.
        if (m_lifetime != Long.MAX_VALUE)
        {
    		if (m_lifetime == 0)
    		{
    			return m_loader.load(key);
    		}
    		HashData<K,V> hashData = m_hashData;
            if (hashData.m_expiry > System.currentTimeMillis())
            {
            	hashMap = hashData.m_hashReference.get();
            }
            else
            {
            	hashMap = null;
            }
        }
        else
        {
        	hashMap = m_hashData.m_hashReference.get();
        }

		if (hashMap != null)
		{
			V value = hashMap.get(key);
			// The containsKey check lets a stored null value count as a hit instead of being
			// loaded again.
			if ((value != null) || hashMap.containsKey(key))
			{
				return value;
			}
		}

		V value;
		synchronized(m_mapLock)
        {
            // The load runs inside the lock, so loads happen one at a time. If it throws, the
            // cache is left unchanged.
            value = m_loader.load(key);

            long expiry;
            final Map<K,V> aHash;

            if (m_hashData.m_expiry > System.currentTimeMillis())
            {
            	aHash = m_hashData.m_hashReference.get();
            }
            else
            {
            	aHash = null;
            }
            
            // An expired, cleared or empty map starts again with a fresh expiry. Otherwise the
            // existing expiry is kept, so the lifetime runs from the map's creation, not from each
            // entry.
            if ((aHash != null) && (aHash.size() != 0))
            {
                expiry = m_hashData.m_expiry;
                if (aHash.size() < m_maximumSize) 
                {
                	// Copy rather than modify, since readers may still hold the current map.
                	hashMap = new HashMap<K,V>(aHash);
                }
                else // Randomly evict half the map entries.
                {
                    Random random = new Random();
                    Iterator<Map.Entry<K,V>> entries = aHash.entrySet().iterator();
                    hashMap = new HashMap<K,V>();
                    // Keeps each entry with even odds and stops once the copy exceeds half. With a
                    // maximum of 256, at most 129 entries survive before the new key is added.
                    for (int half = m_maximumSize / 2; entries.hasNext() && hashMap.size() <= half;)
                    {
                        Map.Entry<K,V> entry = entries.next();
                        if (random.nextBoolean())
                        {
                        	hashMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            else
            {
                hashMap = new HashMap<K,V>();
                // Set the initial expiry date based on the lifetime
                expiry = (m_lifetime != Long.MAX_VALUE)
                    ?( System.currentTimeMillis() + m_lifetime )
                    : Long.MAX_VALUE;
            }

            hashMap.put(key, value);
            m_hashData = new HashData<K,V>(new SoftReference<Map<K,V>>(hashMap), expiry);
        }

		return value;
	}
	

	/**
	* Flush all entries from this cache.
	*/
	public void flush()
    {
		if (m_lifetime == 0)
		{
			return;
		}
		synchronized(m_mapLock)
        {
			// throw away all entries and start all over with a new lifetime
            m_hashData = new HashData<K,V>(
            	new SoftReference<Map<K,V>>(new HashMap<K,V>()),
                (m_lifetime == Long.MAX_VALUE)
                    ? Long.MAX_VALUE
                    :(System.currentTimeMillis() + m_lifetime)
            );
        }
    }
	

	/**
	* Flush an entry from this cache.
	*/
	public void flush(Object key)
    {
		if (m_lifetime == 0)
		{
			return;
		}
		synchronized(m_mapLock)
        {
            // An expired map is left alone; the next get replaces it.
            if (m_hashData.m_expiry > System.currentTimeMillis())
            {
                final Map<K,V> hashMap = m_hashData.m_hashReference.get();
                if (hashMap == null || !hashMap.containsKey(key))
                {
                    return;
                }

                Map<K,V> aHash = new HashMap<K,V>(hashMap);
                aHash.remove(key);
                m_hashData = new HashData<K,V>(
                	new SoftReference<Map<K,V>>(aHash), m_hashData.m_expiry
                );
            }
        }
    }
	

	public void flush(Iterator<Object> iterator)
    {
		if (m_lifetime == 0)
		{
			return;
		}
		synchronized(m_mapLock)
        {
            if (m_hashData.m_expiry > System.currentTimeMillis())
            {
            	final Map<K,V> hashMap = m_hashData.m_hashReference.get();
            	if (hashMap != null)
            	{
                    Map<K,V> aHash = null;
                    while(iterator.hasNext())
                    {
                        Object key = iterator.next();
                        // The map is copied only at the first key actually present, and replaced
                        // only if something was removed.
                        if (aHash != null)
                        {
                            aHash.remove(key);
                        }
                        else if (hashMap.containsKey(key))
                        {
                            aHash = new HashMap<K,V>(hashMap);
                            aHash.remove(key);
                        } 
                    }
                    if (aHash != null)
                    {
                        m_hashData = new HashData<K,V>(new SoftReference<Map<K,V>>(aHash), m_hashData.m_expiry);
                    }
            	}
            }
        }
    }

	
    public Iterator<K> iterator()
    {
		if (m_lifetime != 0)
		{
			final HashData<K,V> hashData = m_hashData;
			if (hashData.m_expiry > System.currentTimeMillis())
            {
				final Map<K,V> map = hashData.m_hashReference.get();
				if (map != null)
				{
            	    // Iterates a snapshot; later puts and flushes publish new maps and do not
            	    // affect it.
            	    return map.keySet().iterator();
				}
            }
		}
    	return Collections.<K>emptySet().iterator();
	}
    
	
    static class HashData<K,V>
    {
        private final SoftReference<Map<K,V>> m_hashReference;
        private final long m_expiry;

        HashData(SoftReference<Map<K,V>> hashReference, long expiry)
        {
        	m_hashReference = hashReference;
        	m_expiry = expiry;
        }
    }

}
