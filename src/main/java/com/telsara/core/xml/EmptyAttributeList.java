/*
 * Supplies a SAX AttributeList with no entries, shared through one instance since it holds no
 * state.
 */
package com.telsara.core.xml;

import org.xml.sax.AttributeList;

/**
 * An AttributeList holding no attributes; INSTANCE is shared.
 */
@SuppressWarnings("deprecation")
public final class EmptyAttributeList implements AttributeList
{
	public static final EmptyAttributeList INSTANCE = new EmptyAttributeList();

	/**
	 * Private, so INSTANCE is the only object.
	 */
	private EmptyAttributeList()
	{
	}

	@Override
	public int getLength()
	{
		// A length of 0 means no index is valid. Each lookup, by index or by name, returns null.
		return 0;
	}

	@Override
	public String getName(int i)
	{
		return null;
	}

	@Override
	public String getType(int i)
	{
		return null;
	}

	@Override
	public String getValue(int i)
	{
		return null;
	}

	@Override
	public String getType(String name)
	{
		return null;
	}

	@Override
	public String getValue(String name)
	{
		return null;
	}
}
