package com.telsara.core.xml;

import com.telsara.core.Configuration;
import com.telsara.core.configuration.IConfigurationListener;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.pooling.IObjectPool;
import com.telsara.core.pooling.IPoolableObjectFactory;
import com.telsara.core.pooling.managed.ManagedObjectPool;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Pool of SAXParser objects. The XMLReader obtainable via the SAXParser must be
 * passivated before it is added back to the pool to ensure it is in a standard state
 * when later re-used. The activate method switches on namespace support of the
 * SAXParser's XMLReader.
 */
public class SAXParserPool implements IConfigurationListener
{
    /** the SAXParser pool (either validating or non-validating) */
    private IObjectPool m_pool;
    
    /** the SAXParserFactory used to create SAXParser instances for the pool */
    private SAXParserFactory m_factory;
    
    /** specifies whether the parsers should be validating or not */
    private boolean m_validating;
    
    /**
     * Constructor for this class creates a new pool of Validating SAXParser objects or non validating
     * SAXParser objects
     * @param validating
     */
    public SAXParserPool(boolean validating)
    {
        m_validating = validating;

        Configuration.addConfigurationListener(Configuration.class, this);

        if ( m_pool==null )
        {
            m_factory = SAXParserFactory.newInstance();
            
            m_pool = new ManagedObjectPool(new SAXParserObjectFactory(m_factory, validating), 
                    (validating?"Validating SAXParser Pool":"SAXParser Pool"),
                    (validating?"Validating SAXParser Pool":"SAXParser Pool"));
                        
            Diagnostics.diagnosticMessage(2, "Using default SAX Parser Factory " + m_factory.getClass().getName(), this);        	
        }
    }
    
    /**
     * 
     * @return SAXParser
     */
    public synchronized SAXParser makeSAXParser() 
    throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = m_factory;
        synchronized (factory)
        {
            return factory.newSAXParser();
        }
    }

    /**
     * Borrow a SAXParser from the pool
     * @return SAXParser
     */
    public SAXParser borrowSAXParser()
    throws SAXException
    {
        try 
        {
            return (SAXParser) m_pool.borrowObject();
        }
        catch (Exception e) 
        {
            throw new SAXException(e);
        }
    }

    /**
     * Implementation of IPoolableObjectFactory 
     */
    private class SAXParserObjectFactory implements IPoolableObjectFactory 
    {
        /** The factory that actually creates SAXParser objects for this pool */
        private SAXParserFactory m_saxParserFactory;

    	/** the base SAX feature URI */
        private static final String FEATURES = "http://xml.org/sax/features/";
        
        /** the namespace feature URI (will be suffixed by FEATURES) */
        private static final String NAMESPACES = FEATURES + "namespaces";
        
        private static final String NAMESPACE_PREFIXES = FEATURES + "namespace-prefixes";
    	    
        /**
         * Constructor for the PoolableObjectFactory instance
         * 
         * @param saxParserFactory
         * @param validating
         */
        private SAXParserObjectFactory(SAXParserFactory saxParserFactory, boolean validating)
        {
        	m_saxParserFactory = saxParserFactory;
            m_saxParserFactory.setValidating(validating);
            m_saxParserFactory.setNamespaceAware(validating);
            setFactoryFeature(FEATURES + "external-general-entities", false);
            if(!validating)
            {
                setFactoryFeature(FEATURES + "external-parameter-entities", false);
                setFactoryFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
        }        

        /**
         * Sets a feature on the SAXParserFactory, ignoring features the factory does not know.
         */
        private void setFactoryFeature(String feature, boolean value)
        {
            try
            {
                m_saxParserFactory.setFeature(feature, value);
            }
            catch(Exception e)
            {
                Diagnostics.diagnosticMessage(2, "SAX Parser Factory does not support feature " + feature, SAXParserPool.this);
            }
        }
        
        public String getName()
        {
            if(m_saxParserFactory.isValidating())
                return "Validating SAXParser Pool";
            else
                return "SAXParser Pool";
        }
        
        public String getDescription()
        {
            if(m_saxParserFactory.isValidating())
                return "Pool of validating SAXParsers";
            else
                return "Pool of SAXParsers";
        }

        /** All SAXParsers in this pool are created the same. The SAXParserFactory itself is
         * locked, the same lock that makeSAXParser takes.
         */
        @Override
        public synchronized Object makeObject() 
        throws Exception
        {
            synchronized (m_saxParserFactory)
            {
                return m_saxParserFactory.newSAXParser();
            }
        }

        @Override
        public void destroyObject(Object saxParser) 
        throws Exception
        {
            // Not requiring any destruction at the moment
        }

        /**
         * Test as to whether the object is valid for use within this pool
         */
        @Override
        public boolean validateObject(Object object) 
        {
            SAXParser saxParser = (SAXParser) object;

            if(saxParser.isValidating() == m_saxParserFactory.isValidating())
            {
                return true;
            }
            // The parser's validation setting no longer matches the factory's.
            return false;
        }

        /** Activate the SAXParser before use by switching on namespace support */
        @Override
        public void activateObject(Object object) 
        throws Exception
        {
            SAXParser saxParser = (SAXParser) object;
            saxParser.getXMLReader().setFeature(NAMESPACES, true);
        }

        /** Passivate the SAXParser ensuring that the instance is restored to a standard state */
        @Override
        public void passivateObject(Object object) 
        throws Exception
        {
            SAXParser saxParser = (SAXParser) object;
            Parser parser = saxParser.getParser();
            
            parser.setErrorHandler(new NullErrorHandler());
            parser.setDocumentHandler(null);
            
            if(saxParser.getXMLReader() != null)
            {
	            saxParser.getXMLReader().setContentHandler(null);
	            saxParser.getXMLReader().setErrorHandler(new NullErrorHandler());
	            try
	            {
		            saxParser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", null);	           	            	
	            }
	            catch(SAXException s)
	            {
	            	// swallow exception
	            }
            }
        }
        
        public class NullErrorHandler implements ErrorHandler
        {

			@Override
			public void error(SAXParseException exception) throws SAXException 
			{
				// silently do nothing
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException 
			{
				// silently do nothing!			
			}

			@Override
			public void warning(SAXParseException exception) throws SAXException 
			{
				// Swallow the warning
			}
        	
        }        
    }
    
    /**
     * Returns a SAXParser to the pool
     * @param saxParser
     * @throws SAXException
     */
    public void returnSAXParser(SAXParser saxParser)
    throws SAXException
    {
        try 
        {
            m_pool.returnObject(saxParser);
        }
        catch (Exception e) 
        {
            throw new SAXException(e);
        }
    }
    
    @Override
    public void configLoaded()
    {
        if(Configuration.SAX_PARSER_FACTORY.hasValue())
        {        
        	try
        	{
	            // Replace the SAXParser Factory with the one specified in the config.
	            m_factory = (SAXParserFactory) Class.forName(Configuration.SAX_PARSER_FACTORY.getValue()).newInstance();
	                
	            if ( m_pool != null ) 
	            {
	                try 
	                {
	                    m_pool.close();
	                } 
	                catch (Exception e) 
	                {
	                    Diagnostics.diagnosticMessage(1, "Problem closing Pool", this);
	                }
	            }

	            m_pool = new ManagedObjectPool(new SAXParserObjectFactory(m_factory, m_validating),
	                    (m_validating?"Validating SAXParser Pool":"SAXParser Pool"),
	                    (m_validating?"Validating SAXParser Pool":"SAXParser Pool"));	            	

	            Diagnostics.diagnosticMessage(2, "Using SAX Parser Factory " + m_factory.getClass().getName(), this);      
        	}
        	catch(Exception e)
        	{
                Diagnostics.diagnosticMessage(1, "Problem with specified SAXParserFactory using default", this);            		
        	}
        }
    }    
}
