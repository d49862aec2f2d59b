/*
 * Sets a value in a bean's indexed property through a BindingResolver key of the form "lines[1]".
 * The Lines bean has an indexed getter and setter and a count method over a three-element list.
 * After null is set at index 1, that entry reads null, the entry after it keeps its place, and the
 * resolver reports itself dirty.
 */
package com.telsara.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Values of a bean's indexed property set and removed through BindingResolver keys.
 */
public class BindingResolverTest
{
	@Test
	public void removesIndexedEntry()
	{
		Lines lines = new Lines();
		BindingResolver resolver = new BindingResolver(lines, false);

		// Setting null at index 1 of "a", "b", "c" leaves null there while "c" stays at index 2,
		// so nothing is shifted.
		resolver.setDataValue(null, "lines[1]", null);

		assertNull(lines.getLines(1));
		assertEquals("c", lines.getLines(2));
		assertTrue(resolver.getDirty());
	}

	/**
	 * The list starts as "a", "b", "c" and each accessor goes straight to it, so the test sees
	 * exactly what the resolver wrote.
	 */
	public static class Lines
	{
		private final List<String> m_lines = new ArrayList<String>(Arrays.asList("a", "b", "c"));

		public String getLines(int index)
		{
			return m_lines.get(index);
		}

		public void setLines(int index, String line)
		{
			m_lines.set(index, line);
		}

		public int getLinesCount()
		{
			return m_lines.size();
		}
	}
}
