package com.telsara.core.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the elements of an array, in index order. The array is not copied and
 * remove is not supported.
 */
public class ArrayIterator<T> implements Iterator<T>
{
	private final T[] m_array;
	private int m_index;

	public ArrayIterator(T[] array)
	{
		m_array = array;
	}

	public boolean hasNext()
	{
		return m_index < m_array.length;
	}

	public T next()
	{
		if(m_index >= m_array.length)
		{
			throw new NoSuchElementException();
		}
		return m_array[m_index++];
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
