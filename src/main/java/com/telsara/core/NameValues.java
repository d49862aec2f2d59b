/*
 * Holds an ordered list of name/value pairs, where a name may repeat, and finds them by linear
 * scan. The pairs live either in a fixed array or, after the first append, in a growable list.
 * Exactly one of the two stores is non-null at any time, and size, iteration and getNameValues
 * each read whichever store is current.
 */
package com.telsara.core;

import com.telsara.core.util.ArrayIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NameValues<V> implements Iterable<NameValue<V>>
{
    private NameValue<V>[] m_array;
    private List<NameValue<V>> m_list;

    public NameValues(NameValue<V>[] nameValues)
    {
        // Keeps the caller's array itself, so setValue on an existing name changes the caller's
        // NameValue objects. A null argument becomes an empty array, so the one-store invariant
        // holds from the start.
        m_array = nameValues != null ? nameValues : new NameValue[0];
    }

    public NameValues(Map<String, ? extends V> map)
    {
        m_array = new NameValue[map.size()];
        int i = 0;

        for(Map.Entry<String,? extends V> entry : map.entrySet())
        {
            m_array[i++] = new NameValue<V>(entry.getKey(), entry.getValue());
        }
    }

    public int size()
    {
        // The XOR is 1 only when exactly one store is set. The check runs only with assertions
        // enabled.
        assert((m_list!=null ? 1 : 0) ^ (m_array!=null ? 1 : 0)) != 0 : "Internal state messed up";

        return m_array != null ? m_array.length : m_list.size();
    }

    public NameValue<V>[] getNameValues()
    {
        assert((m_list!=null ? 1 : 0) ^ (m_array!=null ? 1 : 0)) != 0 : "Internal state messed up";

        if(m_list != null)
        {
            // Turns list mode back into a fresh array and returns that internal array, not a copy.
            // The next append copies it into a new list again.
            m_array = m_list.toArray(new NameValue[m_list.size()]);
            m_list = null;
        }

        return m_array;
    }

    public Map<String,V> toMap()
    {
        Map<String,V> ret = new HashMap<String,V>();
        for(NameValue<V> item : this)
        {
            // A later duplicate name overwrites an earlier one, so for names a, b, a the map keeps
            // the last a.
            V old = ret.put(item.getName(),item.getValue());
            assert old==null : "NameValues.toMap() lost data due to duplicate keys";
        }
        return ret;
    }

    public V getValue(String name)
    {
        for(NameValue<V> item : this)
        {
            if(item.getName().equals(name))
            {
                return item.getValue();
            }
        }
        return null;
    }

    public List<V> getValues(String name)
    {
        List<V> list = new ArrayList<V>();
        for(NameValue<V> item : this)
        {
            if(item.getName().equals(name))
            {
                list.add(item.getValue());
            }
        }
        return list;
    }

    /**
     * Replaces the value of only the first pair with this name, in place, and returns the old
     * value. With no match the pair is appended and null is returned.
     */
    public V setValue(String name, V value)
    {
        assert((m_list!=null ? 1 : 0) ^ (m_array!=null ? 1 : 0)) != 0 : "Internal state messed up";

        for(NameValue<V> item : this)
        {
            if(item.getName().equals(name))
            {
                V old = item.getValue();
                item.setValue(value);
                return old;
            }
        }

        appendValue(name,value);
        return null;
    }

    private void appendValue(String name, V value)
    {
        // The first append switches to list mode, copying the pairs in order and dropping the
        // array.
        if(m_list == null)
        {
            m_list = new ArrayList<NameValue<V>>(m_array.length);
            for(NameValue<V> item : m_array)
            {
                m_list.add(item);
            }
            m_array = null;
        }
        m_list.add(new NameValue(name, value));
    }


    public Iterator<NameValue<V>> iterator()
    {
        assert((m_list!=null ? 1 : 0) ^ (m_array!=null ? 1 : 0)) != 0 : "Internal state messed up";

        if(m_list != null)
        {
            return m_list.iterator();
        }
        else
        {
            return new ArrayIterator<NameValue<V>>(m_array);
        }
    }
}
