package com.telsara.core.xml;

/**
 * Wraps any object for Marshal, so that Castor writes it with its xsi:type and can read it back
 * without being told its class.
 */
public class XMLDataIsland
{
	private Object m_data;

	public XMLDataIsland()
	{
	}

	public Object getData()
	{
		return m_data;
	}

	public void setData(Object data)
	{
		m_data = data;
	}
}
