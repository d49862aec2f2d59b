package com.telsara.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRUCache class implements a bounded cache by expanding on a LinkedHashMap; the eldest entry is
 * removed through LinkedHashMap's removeEldestEntry once the maximum number of entries is exceeded.
 * <p>
 * This version also includes a call and hits counter to determine the overall hit rate (average).
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{

	protected final int m_maxEntries;
	protected int m_calls = 0;
	protected int m_hits = 0;

	public LRUCache(int maxEntries)
	{
		super(16, 0.75f, true);
		m_maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// Checked after each insertion; with a maximum of 3, the fourth distinct key drops the
		// eldest entry.
		return size() > m_maxEntries;
	}

	/**
	 * Returns the value for the given key and counts the call, and a hit if a value was found.
	 */
	@Override
	public V get(Object key)
	{
		V xObject = super.get(key);
		m_calls++;
		// A key mapped to null counts as a miss.
		if (xObject != null)
		{
			m_hits++;
		}
		return xObject;
	}

	/**
	 * Returns the hit rate for the cache as a percentage.
	 */
	public float getHitRate()
	{
		if (m_calls != 0)
		{
			// For example 3 hits in 4 calls gives 75.0; no calls gives 0.
			return ((float) m_hits / (float) m_calls) * 100.0f;
		}
		return 0.0f;
	}
}
