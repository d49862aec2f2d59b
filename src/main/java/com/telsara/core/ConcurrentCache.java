/*
 * Keeps a ConcurrentHashMap behind a soft reference, so the whole map may be reclaimed under
 * memory pressure, and get then returns null as for a miss. put builds a new map when it is gone
 * and empties it once it reaches the soft size.
 */
package com.telsara.core;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class ConcurrentCache<K,V>
{

	private final int m_softSize;

	private volatile SoftReference m_reference = new SoftReference(null);

	private static final int INITIAL_SIZE = 1024;
	/**
	 * Stands in for a null key or value, which ConcurrentHashMap does not accept; get maps it back
	 * to null.
	 */
	private static final Object MISSING = new Object();
	
	public ConcurrentCache()
	{
		this(INITIAL_SIZE);
	}
	
	public ConcurrentCache(int softSize)
	{
		m_softSize = softSize;
	}

	public V get(K key)
	{
		ConcurrentHashMap map = (ConcurrentHashMap)m_reference.get();
		if (map == null)
		{
			return null;
		}
		Object rv = map.get(((key == null) ? MISSING : key));
		if (rv == MISSING)
		{
			return null;
		}
		return (V)rv;
	}

	public void put(K key, V value)
	{
		ConcurrentHashMap map = (ConcurrentHashMap)m_reference.get();
		if (map == null)
		{
			// Initial capacity is the smaller of softSize and 1024.
			map = new ConcurrentHashMap(m_softSize > INITIAL_SIZE ? INITIAL_SIZE: m_softSize);
			m_reference = new SoftReference(map);
		}
		else if (map.size() >= m_softSize)
		{
			map.clear();
		}
		map.put(((key == null) ? MISSING : key),((value == null) ? MISSING : value));
	}
	
	public void remove(K key)
	{
		ConcurrentHashMap map = (ConcurrentHashMap)m_reference.get();
		if (map != null)
		{
			map.remove(((key == null) ? MISSING : key));
		}
	}

	public void clear()
	{
		ConcurrentHashMap map = (ConcurrentHashMap)m_reference.get();
		if (map != null)
		{
			map.clear();
		}
	}
}
