/*
 * Keeps a managed pool of DOM DocumentBuilder instances that callers borrow, use and hand back
 * instead of creating a builder per parse. The constructor registers with Configuration and, if no
 * pool exists after that, builds one from a default factory with external general and parameter
 * entities turned off. When configuration loads with a factory class name, configLoaded closes the
 * current pool and installs one built from that class. Builders come from the inner object
 * factory, whose lifecycle hooks do nothing, so builders go out and come back unchanged.
 */
package com.telsara.core.xml;

import com.telsara.core.Configuration;
import com.telsara.core.configuration.IConfigurationListener;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.pooling.IObjectPool;
import com.telsara.core.pooling.IPoolableObjectFactory;
import com.telsara.core.pooling.managed.ManagedObjectPool;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class DocumentBuilderPool implements IConfigurationListener
{
	/**
	 * Reassigned whenever configLoaded succeeds, so a builder borrowed earlier may be returned to
	 * a newer pool than the one that produced it.
	 */
	private IObjectPool m_pool;
		
	public DocumentBuilderPool()
	{
		// Pick up initial value if any.
		Configuration.addConfigurationListener(Configuration.class, this);
		
		// Registration may already have run configLoaded and set the pool; the default is built
		// only when it did not.
		if(m_pool == null)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// If the factory rejects either feature, the catch below keeps its defaults and
				// the pool is still built.
				factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			}
			catch(ParserConfigurationException e)
			{
				// Factory does not support these features; keep its defaults.
			}
			m_pool = new ManagedObjectPool(new DocumentBuilderObjectFactory(factory),"DocumentBuilder Pool","DocumentBuilder Pool");
			
			Diagnostics.diagnosticMessage(2,"Using default Document Builder Factory "+factory.getClass().getName(),this);
		}
	}
	
	public DocumentBuilder borrowDocumentBuilder() throws ParserConfigurationException
	{
		try
		{
			return (DocumentBuilder)m_pool.borrowObject();
		}
		catch(Exception e)
		{
			// Unwraps a parser configuration error raised by makeObject inside the pool so callers
			// see the original exception; any other failure becomes a new one carrying only the
			// message.
			if(e.getCause() instanceof ParserConfigurationException) throw (ParserConfigurationException)e.getCause();
			throw new ParserConfigurationException(e.getMessage());
		}
	}

	public void returnDocumentBuilder(DocumentBuilder saxParser)
	{
		try
		{		
			m_pool.returnObject(saxParser);
		}
		catch(Exception e)
		{
			// Pool failures are rethrown unchecked, so this method declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void configLoaded()
    {
		if(Configuration.DOCUMENT_BUILDER_FACTORY.hasValue())
        {
        	try
        	{
        		DocumentBuilderFactory factory = (DocumentBuilderFactory)Class.forName(Configuration.DOCUMENT_BUILDER_FACTORY.getValue()).newInstance();
        		
        		// The old pool is closed before replacement; a close failure is only logged and
        		// the new pool is still installed.
        		if(m_pool != null)
        		{
    				try
    				{		
    					m_pool.close();
    				}
    				catch(Exception e)
    				{
    					Diagnostics.diagnosticMessage(1,"Problem closing Pool",this);
    				}
        		}
        		m_pool = new ManagedObjectPool(new DocumentBuilderObjectFactory(factory),"DocumentBuilder Pool","DocumentBuilder Pool");
        		        		
        		Diagnostics.diagnosticMessage(2,"Using Document Builder Factory "+factory.getClass().getName(),this);
        	}
        	catch(Exception e)
        	{
        		// If the class cannot be found or instantiated, m_pool is left as it was, so the
        		// earlier pool stays in use.
        		Diagnostics.diagnosticMessage(1,"Problem with specified SAXParserFactory using default",this);
        	}
        }
    }
	
	private class DocumentBuilderObjectFactory implements IPoolableObjectFactory
	{
		private DocumentBuilderFactory s_documentBuilderFactory;

		private DocumentBuilderObjectFactory(DocumentBuilderFactory documentBuilderFactory)
		{
			s_documentBuilderFactory = documentBuilderFactory;
		}

		/**
		 * Synchronized so two threads growing the pool never call newDocumentBuilder on the shared
		 * factory at the same time.
		 */
		@Override
		public synchronized Object makeObject() throws Exception
		{
			return s_documentBuilderFactory.newDocumentBuilder();
		}

		@Override
		public void destroyObject(Object object) throws Exception
		{
		}

		/**
		 * Every builder passes validation, so the pool never discards one on these grounds.
		 */
		@Override
		public boolean validateObject(Object object)
		{
			return true;
		}

		@Override
		public void activateObject(Object object) throws Exception
		{
		}

		@Override
		public void passivateObject(Object object) throws Exception
		{
		}
	}
}
