package com.telsara.core;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
* A reference cache that allows the garbage collector to reap values
* when no other references to them exist.  The number of active entries
* in the cache is restricted to at most a programmer specified number.
*/
public class ReferenceCache<K, V>
{
	/**
	* The maximum number of entries allowed by this map.
	*/
	private static final int MAXIMUM_SIZE = (1 << (16 + 8));


	/**
	* The map used to store the mappings.
	*/
	private final LimitedMap<K, KeyedReference<K, V>> m_entries;


	/**
	* The reference queue used to know when a mapping has been reaped.
	*/
	private final ReferenceQueue<V> m_queue;


	/**
	* A map kept in access order that drops the least recently used
	* entry once its maximum size is exceeded.
	*/
	private static class LimitedMap<K, V> extends LinkedHashMap<K, V>
	{
		/**
		* The maximum size allowed.
		*/
		private final int m_maxSize;


		/**
		* Creates a new limited map.
		*
		* @param maxSize the maximum size allowed for the mapping.
		*/
		public LimitedMap(int maxSize)
		{
			// true selects access order: get() moves an entry to the end, so the eldest is the
			// least recently used. Reads therefore change the map and need the same external
			// locking as writes.
			super(16, 0.75f, true);
			m_maxSize = maxSize;
		}


		/**
		* Called whenever a new mapping is added to the cache.
		* If we're over the size limit, remove the least recently used entry.
		*/
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
		{
			// Checked after each put, so the map never holds more than m_maxSize entries.
			return size() > m_maxSize;
		}
	}


	/**
	* A reference that contains an associated key.
	*/
	private static class KeyedReference<K, V>
		extends SoftReference<V>
	{
		/**
		* The key associated with the reference.
		*/
		public final Object m_key;


		/**
		* Creates a new reference.
		*
		* @param key the key for the reference
		* @param value the value to reference
		* @param queue the queue to use on cleanup
		*/
		public KeyedReference(K key, V value, ReferenceQueue<V> queue)
		{
			// A soft reference is cleared at the collector's discretion, typically under memory
			// pressure, and then enqueued on queue.
			super(value, queue);

			// The key lets a reaped reference taken from the queue be removed from the map.
			m_key = key;
		}
	}


	/**
	* Creates a new cache with a default size of 256.
	*/
	public ReferenceCache()
	{
		this(256);
	}


	/**
	* Creates a new cache of the given size.
	* <p>If the given size is not within the allowed range it is
	* adjusted to the nearest allowed value (minimum of 1, maximum of 2^24).
	*
	* @param size the allowed number of mappings
	*/
	public ReferenceCache(int size)
	{
		// Clamps into 1 to 2^24 (16,777,216), so 0 becomes 1.
		if (size < 1)
		{
			size = 1;
		}
		else if (size > MAXIMUM_SIZE)
		{
			size = MAXIMUM_SIZE;
		}

		m_entries = new LimitedMap<K, KeyedReference<K, V>>(size);
		m_queue = new ReferenceQueue<V>();
	}


	/**
	* Places a mapping in the cache for the given key, retaining
	* the value until either it is overwritten or no other strong
	* references to the value are reachable.
	* @param key the key for the value
	* @param value the value
	* @return a reference to the mapping for the value (this instance may be
	*         reaped before the call to obtain it, resulting in a null).
	*/
	public Reference<V> put(K key, V value)
	{
		// get rid of all the dead references
		KeyedReference<K, V> entry;
		// Reaped entries are purged only here and in get(). Until then they still count toward the
		// size limit.
		while ((entry = (KeyedReference<K, V>)m_queue.poll()) != null)
		{
			m_entries.remove(entry.m_key, entry);
			entry.clear();
		}

		entry = new KeyedReference<K, V>(key, value, m_queue);
		m_entries.put(key, entry);
		return entry;
	}


	/**
	* Returns a reference to the cached object for the given key, if it
	* is contained.
	* @param key the key
	*/
	public Reference<V> getReference(K key)
	{
		return (Reference<V>)m_entries.get(key);
	}


	/**
	* Returns the value for the given key, if present.
	* @param key the key
	*/
	public V get(K key)
	{
		Reference<V> reference = getReference(key);
		if (reference == null)
			return null;

		V obj = reference.get();
		// A cleared entry is dropped on read.
		if (obj == null)
			m_entries.remove(key);

		return obj;
	}


	/**
	* Removes the value associated with the given key, if present.
	* @param key the key to remove
	* @return the value removed, if present and retrievable
	*/
	public V remove(K key)
	{
		Reference<V> reference = (Reference<V>)m_entries.remove(key);
		if (reference == null)
			return null;

		// Null if the value had already been reaped.
		return reference.get();
	}
}
