/*
 * Round-trips a MarshalTestBean through Marshal, first as plain XML and then as an XML data island
 * written to a PrintWriter. Each copy must come back with the same name and count.
 */
package com.telsara.core.xml;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Castor round trips through Marshal: plainly, and inside an XML data island as BindingResolver
 * uses it.
 */
public class MarshalTest
{
	@Test
	public void roundTrip() throws Exception
	{
		MarshalTestBean bean = new MarshalTestBean();
		// The name holds "<" and "&", so the round trip also checks XML escaping.
		bean.setName("Ledger <A&B>");
		bean.setCount(42);

		String xml = Marshal.javaToXml(bean);
		MarshalTestBean copy = (MarshalTestBean)Marshal.javaFromXml(MarshalTestBean.class, xml);

		assertEquals("Ledger <A&B>", copy.getName());
		assertEquals(42, copy.getCount());
	}

	@Test
	public void dataIslandRoundTrip() throws Exception
	{
		MarshalTestBean bean = new MarshalTestBean();
		bean.setName("island");
		bean.setCount(7);

		StringWriter writer = new StringWriter();
		Marshal.javaToXmlDataIsland(bean, new PrintWriter(writer));
		// Reading the island takes no class argument, so the island text has to identify the bean
		// class by itself.
		MarshalTestBean copy = (MarshalTestBean)Marshal.javaFromXmlDataIsland(writer.toString());

		assertEquals("island", copy.getName());
		assertEquals(7, copy.getCount());
	}
}
