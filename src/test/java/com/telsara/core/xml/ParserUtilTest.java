/*
 * Checks that ParserUtil.write uses the TransformerFactory class named in the core configuration.
 * CountingFactory counts the calls to its no-argument newTransformer and hands every call on to
 * the platform's default factory. The test parses a small document, writes it out, and requires
 * exactly one such call and output ending in the same markup.
 */
package com.telsara.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telsara.core.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

import org.junit.Test;

/**
 * ParserUtil writes documents with transformers from the TransformerFactory class that the core
 * configuration names.
 */
public class ParserUtilTest
{
	@Test
	public void writesWithConfiguredTransformerFactory() throws Exception
	{
		File properties = File.createTempFile("transformer", ".properties");
		properties.deleteOnExit();
		try (FileWriter writer = new FileWriter(properties))
		{
			// The factory is named by its binary class name, so it has to be a public static
			// nested class with a public no-argument constructor.
			writer.write("com.telsara.core.xml.transformer.factory=" + CountingFactory.class.getName() + "\n");
		}
		System.setProperty("com.telsara.configuration", properties.getPath());
		// Configuration is read before ParserUtil builds its transformer, so the setting is in
		// place.
		Configuration.init();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ParserUtil.write(out, ParserUtil.parse("<a><b>x</b></a>"));

		// The counter is static and never reset, so it counts every call in the JVM, not just
		// those from this test.
		assertEquals(1, CountingFactory.s_transformers);
		// The check uses endsWith because an XML declaration may come before the root element.
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").endsWith("<a><b>x</b></a>"));
	}

	/** Counts the transformers it makes; the platform's default factory does the work. */
	public static class CountingFactory extends TransformerFactory
	{
		/**
		 * Static so the test can read it without reaching the instance that ParserUtil created.
		 */
		static int s_transformers;

		/**
		 * newDefaultInstance always returns the platform implementation and ignores the
		 * TransformerFactory lookup property, so delegating never comes back to this class.
		 */
		private final TransformerFactory m_factory = TransformerFactory.newDefaultInstance();

		public Transformer newTransformer() throws TransformerConfigurationException
		{
			// Only the no-argument form is counted, the form used to write a document without a
			// stylesheet.
			s_transformers++;
			return m_factory.newTransformer();
		}

		public Transformer newTransformer(Source source) throws TransformerConfigurationException
		{
			return m_factory.newTransformer(source);
		}

		public Templates newTemplates(Source source) throws TransformerConfigurationException
		{
			return m_factory.newTemplates(source);
		}

		public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
				throws TransformerConfigurationException
		{
			return m_factory.getAssociatedStylesheet(source, media, title, charset);
		}

		public void setURIResolver(URIResolver resolver)
		{
			m_factory.setURIResolver(resolver);
		}

		public URIResolver getURIResolver()
		{
			return m_factory.getURIResolver();
		}

		public void setFeature(String name, boolean value) throws TransformerConfigurationException
		{
			m_factory.setFeature(name, value);
		}

		public boolean getFeature(String name)
		{
			return m_factory.getFeature(name);
		}

		public void setAttribute(String name, Object value)
		{
			m_factory.setAttribute(name, value);
		}

		public Object getAttribute(String name)
		{
			return m_factory.getAttribute(name);
		}

		public void setErrorListener(ErrorListener listener)
		{
			m_factory.setErrorListener(listener);
		}

		public ErrorListener getErrorListener()
		{
			return m_factory.getErrorListener();
		}
	}
}
