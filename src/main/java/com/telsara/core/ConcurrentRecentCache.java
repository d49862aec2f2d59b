package com.telsara.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A cache which expires at a certain time, and which lends itself
* to concurrent access.
*/
public class ConcurrentRecentCache<K, V>
{
/**
 * Does not override equals, so remove(key, entry) drops only this exact instance, never a newer
 * one put under the same key.
 */
private static class ValueData<V>
{
private V m_value;
private long m_validUntil;

private ValueData(V value, long validUntil)
{
m_value = value;
m_validUntil = validUntil;
}

public V getValue()
{
return m_value;
}

public boolean expired()
{
return ConcurrentRecentCache.expired(m_validUntil);
}
}

private ConcurrentHashMap<K, ValueData<V>> m_realCache;
private int m_desiredSize; // a size we'll try and keep the cache under
private final long m_expiryMilliseconds; // milliseconds to expiration
private final boolean m_isDisabled; // true if cache is disabled

public ConcurrentRecentCache(int desiredSize, long expiryMilliseconds)
{
// A disabled cache stores nothing: put does nothing, and get and remove always return null.
if (!Configuration.USE_CACHING.getValue() || expiryMilliseconds == 0)
{
desiredSize = 1;
m_isDisabled = true;
}
else
{
m_isDisabled = false;
}
m_desiredSize = desiredSize;
m_expiryMilliseconds = expiryMilliseconds;
m_realCache = new ConcurrentHashMap<>(desiredSize);
}

public ConcurrentRecentCache(int desiredSize)
{
// The timeout is in minutes: the default 20 gives 20 * 60 * 1000 = 1,200,000 ms, and 0 disables
// the cache.
this(desiredSize, Configuration.CACHE_TIMEOUT.getValue() * 60L * 1000);
}

public ConcurrentRecentCache()
{
this(128);
}

public void put(K key, V value)
{
if (m_isDisabled)
{
return;
}

trim();

long expiryTime;
// Long.MAX_VALUE means never expire and is kept as is, because adding the current time to it would
// overflow.
if (m_expiryMilliseconds == Long.MAX_VALUE)
{
expiryTime = Long.MAX_VALUE;
}
else
{
expiryTime = System.currentTimeMillis() + m_expiryMilliseconds;
}
m_realCache.put(key, new ValueData<V>(value, expiryTime));
}

public V get(K key)
{
if (m_isDisabled)
{
return null;
}

ValueData<V> entry = m_realCache.get(key);
if (entry == null)
{
return null;
}

if (entry.expired())
{
/*
 * Try and remove this exact entry, to free up some space
 * but not be too harsh.  It might have been updated
 * in the mean time.
 */
m_realCache.remove(key, entry);
return null;
}

return entry.getValue();
}

public V remove(K key)
{
if (m_isDisabled)
{
return null;
}

// An expired entry is still removed, but it is reported as absent.
ValueData<V> entry = m_realCache.remove(key);
if (entry == null)
{
return null;
}

if (entry.expired())
{
return null;
}

return entry.getValue();
}

/*
 * this is where we try and remove some of the
 * contents of our cache if we've got too many members
 */
private void trim()
{
if (m_realCache.size() < m_desiredSize)
{
// not a problem
return;
}

/*
 * right then, our cache is full, so we should
 * drop all of the expired members
 */
Set<Map.Entry<K, ValueData<V>>> entrySet = m_realCache.entrySet();
// ConcurrentHashMap iterators are weakly consistent, so removing entries while looping is allowed.
for (Map.Entry<K, ValueData<V>> mapEntry : entrySet)
{
if (mapEntry.getValue().expired())
{
m_realCache.remove(mapEntry.getKey(), mapEntry.getValue());
}
}

// now, if we've still got too many members, start removing randomly
for (Map.Entry<K, ValueData<V>> mapEntry : entrySet)
{
if (m_realCache.size() < m_desiredSize)
{
// all done
return;
}

// else remove this member
m_realCache.remove(mapEntry.getKey(), mapEntry.getValue());
}
}

public static boolean expired(long time)
{
return System.currentTimeMillis() > time;
}

public int size()
{
return m_realCache.size();
}
}
