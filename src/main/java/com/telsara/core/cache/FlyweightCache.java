package com.telsara.core.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares equal instances: get returns the instance first stored that equals the one given,
 * storing the given one when there is none. get(null) returns null.
 */
public class FlyweightCache<T>
{
	private final Map<T,T> m_values = new HashMap<T,T>();

	public synchronized T get(T value)
	{
		if(value == null)
		{
			return null;
		}
		T stored = m_values.get(value);
		if(stored == null)
		{
			m_values.put(value, value);
			stored = value;
		}
		return stored;
	}
}
