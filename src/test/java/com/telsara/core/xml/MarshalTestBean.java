package com.telsara.core.xml;

/**
 * A small bean for MarshalTest; Castor maps it by introspection.
 */
public class MarshalTestBean
{
	private String m_name;
	private int m_count;

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public int getCount()
	{
		return m_count;
	}

	public void setCount(int count)
	{
		m_count = count;
	}
}
