/*
 * Holds one entry per slot in a fixed power-of-two array, indexed by the key's low hash bits, so a
 * new key landing in a taken slot replaces the old entry. Each entry keeps a caller-supplied
 * version and expires CACHE_TIMEOUT minutes after its last put. Every public instance method is
 * synchronized and goes through lookup, which finds nothing while USE_CACHING is off. flushAll
 * calls each registered IFlush.
 */
package com.telsara.core;

import java.util.List;
import java.util.Vector;

/**
* Implements a direct-mapped, aging cache.
* Used for in-memory cache of objects. 
*/

public class Cache<K,V> 
{
	/**
	 * ANY_VERSION makes get skip the version check; IGNORE_CACHE makes get return null without
	 * looking.
	 */
	public static final short ANY_VERSION = -1;
	public static final short IGNORE_CACHE = -2;

	private static class Entry<K,V>
	{
		private static final long MS_PER_MIN = 60L * 1000L;
		
		private final K m_key;
		private V m_value;
		private int m_version;
		private long m_validTill;

        private Entry(K key, V value, int version)
        {
			m_key = key;
			setValue(value, version);
        }

		public K getKey()
        {
			return m_key;
        }

		public V getValue()
		{
			return m_value;
		}
		
		public int getVersion()
		{
			return m_version;
		}

		public void setValue(V value, int version)
		{
			m_value = value;
			m_version = version;
			// With the default timeout of 20, an entry stays valid for 20 × 60,000 = 1,200,000 ms
			// from this call.
			m_validTill = System.currentTimeMillis() + Configuration.CACHE_TIMEOUT.getValue() * MS_PER_MIN;
		}
		
		public boolean expired()
        {
	        return System.currentTimeMillis() > m_validTill;
        }
	}
	
	public interface IFlush 
	{
		public void flush();
	}

	private static final List<IFlush> s_flushListeners = new Vector<IFlush>();

	public static void addFlushListener(IFlush listener) 
	{
		s_flushListeners.add(listener);
	}

	public static synchronized void flushAll() 
	{
		int len = s_flushListeners.size();
		for (int i=0; i<len; ++i )
		{
			IFlush listener = (IFlush)s_flushListeners.get(i);
			listener.flush();
		}
	}

	private int m_bits;
	private int m_mask;

	private Entry<K,V>[] m_cache;
	
	@SuppressWarnings("unchecked")
	public Cache(int bits) 
	{
		m_bits = bits;
		// For bits = 8, -1 << 8 leaves the low eight bits clear, so the mask is 0xFF and the array
		// has 256 slots.
		m_mask = ~(-1 << m_bits);
		int size = 1 << m_bits;
		m_cache = new Entry[size];
	}

	public Cache() 
	{
		this(8);
	}

	private Entry<K,V> lookup(K key)
    {
        if (! Configuration.USE_CACHING.getValue())
		{
			return null;
		}
		
		// Find the entry for this key
		int index = key.hashCode() & m_mask;
		Entry<K,V> entry = m_cache[ index ];
		// The key check matters because distinct keys can share a slot; a mismatch counts as a
		// miss.
		if ((entry != null) && entry.getKey().equals(key))
		{
			return entry;
		}
		return null;
    }

	@SuppressWarnings({"unchecked", "rawtypes"})
	public synchronized Object[] listKeys()
	{
		int nCacheItems = m_cache.length;
		
		// collect the keys of all entries that have not expired
		List<K> keysVec = new Vector<K>();
		for (int i = 0; i < nCacheItems; i++) 
		{
			Entry<K,V> thisOne = m_cache[i];
			if (thisOne != null)
			{
				if (!thisOne.expired())
				{
					K thisKey = thisOne.getKey();
					keysVec.add(thisKey);
				}
			}
		}

		int howBig = keysVec.size();
		Object[] results = null;
		
		// Returns null, not an empty array, when no unexpired entry remains.
		if (howBig > 0)
		{
			results = keysVec.toArray(new Object[howBig]);
		}
		
		return results;
	}
	

	public synchronized void put(K key, V value, int version)
	{
		// Check whether this entry is being overwritten
		Entry<K,V> entry = lookup(key);
		// A miss, including one caused by caching being off, overwrites whatever entry shares the
		// slot.
		if (entry == null)
		{
			int index = key.hashCode() & m_mask;
			m_cache[ index ] = new Entry<K,V>(key, value, version);
		}
		else
		{
			entry.setValue(value, version);
		}
	}


	public synchronized V 
	get(K key, int version) 
	{
		if (version == IGNORE_CACHE)
		{
			return null;
		}
		
		Entry<K,V> entry = lookup(key);
		if (entry == null)
		{
			return null;
		}

		// A stored version below the requested one counts as stale: requesting 5 when 3 is stored
		// gives null.
		if (version != ANY_VERSION && version > entry.getVersion()) 
		{
			return null;
		}
		if (entry.expired())
        {
			int index = key.hashCode() & m_mask;
			m_cache[ index ] = null;
            return null;
        }
		return entry.getValue();
	}


	public synchronized int getVersion(K key)
	{
		Entry<K,V> entry = lookup(key);
		if (entry == null)
		{
			return -1;
		}
		return entry.getVersion();
	}
	

	public synchronized void remove(K key)
	{
		Entry<K,V> entry = lookup(key);
		if (entry != null) 
		{
			int index = key.hashCode() & m_mask;
			m_cache[ index ] = null;
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized void flush()
	{
		m_cache = new Entry[m_cache.length];
	}
}
