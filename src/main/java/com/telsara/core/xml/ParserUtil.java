package com.telsara.core.xml;

import com.telsara.core.ReasonException;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.AttributeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Utility class for standard modes of using a parser - e.g - SAX or DOM.
 */
public class ParserUtil
{   
    /** the schema definition identifier - for the resolver */
    private static final String W3_ORG_2001_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";

    /** the schema language parser attribute for schema validation */
    private static final String JAXP_PROPERTIES_SCHEMALANGUAGE     = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    /** the schema source parser attribute for schema validation */
    private static final String JAXP_PROPERTIES_SCHEMASOURCE       = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    
	/**
	 * Apache Xalan - transformer property to alter indent
	 */
	private static final String XALAN_INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";
	
	/**
	 * Saxon - transformer property to alter indent
	 */
	private static final String SAXON_INDENT_SPACES = "{http://icl.com/saxon}indent-spaces";

	/**
	 *  the default encoding
	 */
	private static final String DEFAULT_ENCODING = "UTF8";
	
	/**
	 * The number of spaces for an indent unless otherwise stated.
	 */
	private static final int STANDARD_INDENT = 4;	

	/**
	 * Pool of DocumentBuilder objects
	 */
	private static DocumentBuilderPool s_documentBuilderPool = new DocumentBuilderPool();
	private static SAXParserPool s_saxParserPool = new SAXParserPool(false);
	private static SAXParserPool s_validationgSaxParserPool = new SAXParserPool(true);
	private static TransformerPool s_transformerPool = new TransformerPool();

    private static SAXTransformerFactory s_saxTransformerFactory;
    
    private static synchronized TransformerHandler getTransformerHandler() throws TransformerConfigurationException
    {
        if(s_saxTransformerFactory == null )
            s_saxTransformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        
        return s_saxTransformerFactory.newTransformerHandler();
    }

    public static Document openDocument(String url, boolean allowNoFile)
    throws ReasonException
	{
	    try
	    {
	        return openDocumentFromSource(url, allowNoFile);
	    }
	    catch (Exception e)
	    {
	        throw ReasonException.wrapException(e, ":%CORE_XML_OPEN:$", new Object[] { url });
	    }
	}

	public static Document openDocument(String url)
	throws ReasonException
	{
	    return openDocument(url, false);
	}

	public static Document openDocument(InputStream is, boolean allowNoFile)
	throws ReasonException
	{
	    try
	    {
	        return openDocumentFromSource(new InputSource(is), allowNoFile);
	    }
	    catch (Exception e)
	    {
	        throw ReasonException.wrapException(e, ":%CORE_XML_OPEN:$", new Object[] { "InputStream" });
	    }
	}

	public static Document openDocument(InputStream is)
	throws ReasonException
	{
	    return openDocument(is, false);
	}

	private static Document openDocumentFromSource(Object source, boolean allowNoFile)
	throws Exception
	{
	    DocumentBuilder documentBuilder = s_documentBuilderPool.borrowDocumentBuilder();
	    
	    try
	    {
		    if(source instanceof String)
		    	return documentBuilder.parse((String) source); 

		    else if (source instanceof InputSource) 
		        return documentBuilder.parse((InputSource) source);
		    
		    else 
		        throw new UnsupportedOperationException("can't open document with a " + source); 
	    }
	    catch(Exception ioe)
	    {
	    	if(allowNoFile)
	    		return null;	    	
	    	throw ioe;	    	
	    }	    
	    finally 
	    {
	        s_documentBuilderPool.returnDocumentBuilder(documentBuilder);
	    }
	}

	
	/**
	 * Parse the specified XML and populate the given DocumentHandler with its data.
	 * 
	 * This method exists mainly for backwards compatibility but also to provide an easy
	 * way of getting a String object in to a parser via a StringReader.
	 * 
	 * @param xml
	 * @param documentHandler
	 * @throws ReasonException
	 */
	public static void parse(String xml, DocumentHandler documentHandler)
	throws ReasonException
	{
		try
		{
            parse(new InputSource(new StringReader(xml)), documentHandler);
		}
        catch (Exception e)
        {
            throw ReasonException.wrapException(e);
        }
	}
	
	/**
	 * Parse the specified file and populate the given DocumentHandler with its data.
	 * 
	 * @param file
	 * @param documentHandler
	 * @throws ReasonException
	 */
	public static void parse(File file, DocumentHandler documentHandler)
	throws ReasonException
	{
		try
		{
            FileInputStream fis = new FileInputStream(file);
            try
            {
                parse(new InputSource(fis), documentHandler);
            }
            finally
            {
                fis.close();
            }
		}
        catch (Exception e)
        {
            throw ReasonException.wrapException(e);
        }
	}
	
	/**
	 * Parse the specified InputStream and populate the given DocumentHandler with its data.
	 * @param is
	 * @param documentHandler
	 * @throws ReasonException
	 */
	public static void parse(InputStream is, DocumentHandler documentHandler)
	throws ReasonException
	{
		try
		{
			parse(new InputSource(is), documentHandler);
		}
        catch (Exception e)
        {
            throw ReasonException.wrapException(e);
        }
	}

	 public static void parse(InputSource inputSource, ContentHandler contentHandler) 
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     SAXParser saxParser = s_saxParserPool.borrowSAXParser();
	     
	     try
	     {
	    	 XMLReader xmlReader = saxParser.getXMLReader();

	    	 xmlReader.setContentHandler(contentHandler);
	    	 xmlReader.parse(inputSource);
	     }
	     finally
	    {
	        s_saxParserPool.returnSAXParser(saxParser);
	    }
	}

	 public static void parse(InputSource inputSource, DocumentHandler documentHandler) 
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     parse(inputSource, documentHandler, null, false);
	 }
	 
	 public static void parseWithSchemaValidation(InputSource inputSource, ContentHandler documentHandler, ErrorHandler errorHandler, EntityResolver resolver, String schemaSource)
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     SAXParser saxParser = s_validationgSaxParserPool.borrowSAXParser();
         
	     saxParser.setProperty(JAXP_PROPERTIES_SCHEMALANGUAGE, W3_ORG_2001_XMLSCHEMA);
	     
         if(schemaSource != null)
         {
             saxParser.setProperty(JAXP_PROPERTIES_SCHEMASOURCE, schemaSource);
         }	     
         
	     try
	     {
	         XMLReader reader = saxParser.getXMLReader();
	         
	         reader.setContentHandler(documentHandler);

	         if(errorHandler != null)
                 reader.setErrorHandler(errorHandler);

             if(resolver != null)
                 reader.setEntityResolver(resolver);
             
             reader.parse(inputSource);
	    }
	    finally
	    {
	        s_validationgSaxParserPool.returnSAXParser(saxParser);
	    }
	}

	 public static void parseWithSchemaValidation(InputSource inputSource, ContentHandler documentHandler, ErrorHandler errorHandler)
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     parseWithSchemaValidation(inputSource, documentHandler, errorHandler, null, null);
	}

	 public static void parseWithSchemaValidation(InputSource source, DocumentHandler documentHandler, ErrorHandler errorHandler, EntityResolver resolver, String schemaSource)
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     SAXParser saxParser = s_validationgSaxParserPool.borrowSAXParser();
         
	     saxParser.setProperty(JAXP_PROPERTIES_SCHEMALANGUAGE, W3_ORG_2001_XMLSCHEMA);
	     
         if(schemaSource != null)
         {
             saxParser.setProperty(JAXP_PROPERTIES_SCHEMASOURCE, schemaSource);
         }	     
         
	    try
	    {
	        Parser parser = saxParser.getParser();
	        parser.setDocumentHandler(documentHandler);

             if(resolver != null)
	        parser.setEntityResolver(resolver);

            if(errorHandler != null)
            parser.setErrorHandler(errorHandler);

	        parser.parse(source); 
	    }
	    finally
	    {
	        s_validationgSaxParserPool.returnSAXParser(saxParser);
	    }
	}

	 public static void parseWithSchemaValidation(InputSource inputSource, DocumentHandler documentHandler, ErrorHandler errorHandler)
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     parseWithSchemaValidation(inputSource, documentHandler, errorHandler, null, null);
	}

	 public static void parse(InputSource source, DocumentHandler documentHandler, ErrorHandler errorHandler, boolean validate)
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     SAXParser saxParser;
	     
	     if(validate)
	         saxParser = s_validationgSaxParserPool.borrowSAXParser();
	     else
	         saxParser = s_saxParserPool.borrowSAXParser();

	    try
	    {
	        Parser parser = saxParser.getParser();
	        
	        parser.setDocumentHandler(documentHandler);

	        if(errorHandler != null)
             parser.setErrorHandler(errorHandler);
            
	        parser.parse(source); 
	    }
	    finally
	    {
	        if(validate)
	            s_validationgSaxParserPool.returnSAXParser(saxParser);
	        else
	            s_saxParserPool.returnSAXParser(saxParser);
	    }
	}

	 public static void parse(InputSource source, DocumentHandler documentHandler, ErrorHandler errorHandler, EntityResolver entityResolver) 
	 throws SAXException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
	 {
	     SAXParser saxParser = s_saxParserPool.borrowSAXParser();
	    
	    try
	    {
	        Parser parser = saxParser.getParser();
	        parser.setDocumentHandler(documentHandler);
	        parser.setErrorHandler(errorHandler);
	        parser.setEntityResolver(entityResolver);
	        parser.parse(source); 
	    }
	    finally
	    {
	        s_saxParserPool.returnSAXParser(saxParser);
	    }
	}

	 public static Document parse(String xml)
	 throws ReasonException
	 {
	     DocumentBuilder documentBuilder;
         
         try
         {
             documentBuilder = s_documentBuilderPool.borrowDocumentBuilder();
         }
         catch (ParserConfigurationException e)
         {
             throw ReasonException.wrapException(e);
         }

         try
         {
             return documentBuilder.parse( new InputSource(new StringReader(xml)));
         }
         catch (IOException ioe)
         {
             Diagnostics.diagnosticMessage(2, "ParserUtil - Error parsing " + xml, ParserUtil.class);
             
             throw ReasonException.wrapException(ioe, ":%CORE_XML_OPEN:$", new Object[0]);
         }
         catch (Exception e)
         {
             Diagnostics.diagnosticMessage(2, "ParserUtil - Error parsing " + xml, ParserUtil.class);
             
             throw ReasonException.wrapException(e, ":%CORE_XML_OPEN:$", new Object[0]);
         }
         finally
         {
             s_documentBuilderPool.returnDocumentBuilder(documentBuilder);
         }
	}
	 
	 /**
     * Parse the InputStream is and write the result to Writer writer. 
     * @param is
     * @param writer
     * @param indent - true to indent, false otherwise.
     * @throws TransformerException
     */
    public static void parse(InputStream is, Writer writer, boolean indent, boolean omitXMLDeclaration)
    throws TransformerException
    {
        Transformer transformer = s_transformerPool.borrowTransformer();
        
        try
        {
        	setTranformerIndent(transformer, indent, STANDARD_INDENT);	        
	        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, getYesNoPropertyValue(omitXMLDeclaration));
	        transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
	        transformer.transform(new StreamSource(is), new StreamResult(writer));	                	    	
        }
        finally
		{
        	s_transformerPool.returnTransformer(transformer);            
		}
    }

    private static String getYesNoPropertyValue(boolean value)
    {
        return (value ? "yes" : "no");
    }	
	 
	public static Document newDocument()
	{	    
	    Document document = null;
	    DocumentBuilder documentBuilder;
	    
        try
        {
        // Borrow a DocumentBuilder from the pool
        	documentBuilder = s_documentBuilderPool.borrowDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new RuntimeException(e);
        }

	    try
	    {
	    	document = documentBuilder.newDocument();
	    }
	    finally
	    {
          // Return the DocumentBuilder to the pool
	    	s_documentBuilderPool.returnDocumentBuilder(documentBuilder);
	    }
	    
	    return document;
	}
	
	/**
	 * Write the specified document to the given filename
	 * @param file
	 * @param doc
	 * @throws ReasonException
	 */
	public static void write(String file, Document doc)
	throws ReasonException
	{
		write(file, doc, false);
	}
	
	/**
	 * 
	 * @param file
	 * @param doc
	 * @param indent
	 * @throws ReasonException
	 */
	public static void write(String file, Document doc, boolean indent)
	throws ReasonException
	{
		try 
		{
			OutputStream os = new FileOutputStream(file);
            
			try
			{
				writeToStream(os, doc, indent, null);
			}
			finally
			{
				os.close();				
			}
		}
		catch(Exception ex)
		{
			throw ReasonException.wrapException(ex, ":%CORE_XML_WRITE:$", new Object[] {file});
		}
	}

	/**
	 * 
	 * @param os
	 * @param doc
	 * @throws ReasonException
	 */
	public static void write(OutputStream os, Document doc)
	throws ReasonException
	{
		write(os, doc, false);
	}	
	
	/**
	 * 
	 * @param os
	 * @param doc
	 * @throws ReasonException
	 */
	public static void write(OutputStream os, Document doc, boolean indent, String dtd)
	throws ReasonException
	{
		try 
		{
			writeToStream(os, doc, indent, dtd);
		}
		catch(Exception ex)
		{
			throw ReasonException.wrapException(ex, ":%CORE_XML_WRITE:$", new Object[] {"OutputStream"});
		}
	}
	
	/**
	 * 
	 * @param os
	 * @param doc
	 * @throws ReasonException
	 */
	public static void write(OutputStream os, Document doc, boolean indent)
	throws ReasonException
	{
		try 
		{
			writeToStream(os, doc, indent, null);
		}
		catch(Exception ex)
		{
			throw ReasonException.wrapException(ex, ":%CORE_XML_WRITE:$", new Object[] {"OutputStream"});
		}
	}
	
	/**
	 * 
	 * @param writer
	 * @param doc
	 * @throws Exception
	 */
	public static void write(Writer writer, Document doc) 
	throws Exception
	{
		Transformer transformer = s_transformerPool.borrowTransformer();
        
		try
		{
		    setNoIndent(transformer);
		    
		    transformer.transform(new DOMSource(doc), new StreamResult(writer));
		}
		finally
		{
            s_transformerPool.returnTransformer(transformer);            
		}		
		
	}
	
	private static void writeToStream(OutputStream os, Document doc, boolean indent, String dtd) 
	throws Exception
	{
	    Transformer transformer;
	    
	    if(dtd == null)
	        transformer = s_transformerPool.borrowTransformer();
	    else
	        transformer = s_transformerPool.makeTransformer();
	    
		try
		{
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, getYesNoPropertyValue(false));
            transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
            setTranformerIndent(transformer, indent, STANDARD_INDENT);

            if(dtd != null)
            {
            	transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
            }
            
            transformer.transform(new DOMSource(doc), new StreamResult(os));
		}
		finally
		{
		    if(dtd == null)
		        s_transformerPool.returnTransformer(transformer);            
		    // we won't reclaim the transformer if it has dtd information
		}
	}	
	
    /**
     * Returns a DocumentHandler instance that can be used to write out SAX events.
     * For instance - can be used to serialize a Document if used in conjunction with a DocumentTraversal.    
     * @param writer
     * @return DocumentHandler
     */
    public static DocumentHandler getSAXSerializer(Writer writer)
    {
        return getSAXSerializer(writer, false);
    }
    
    /**
     * Returns a DocumentHandler instance that can be used to write out SAX events.
     * For instance - can be used to serialize a Document if used in conjunction with a DocumentTraversal.    
     * @param writer
     * @return DocumentHandler
     */
    public static DocumentHandler getSAXSerializer(Writer writer, boolean indent)
    {
        return getSAXSerializer(writer, indent, false);
    }
    
    /**
     * Returns a DocumentHandler instance that can be used to write out SAX events.
     * For instance - can be used to serialize a Document if used in conjunction with a DocumentTraversal.    
     * @param writer
     * @return DocumentHandler
     */
    public static DocumentHandler getSAXSerializer(Writer writer, boolean indent, boolean omitXMLDeclaration)
    {
        return getSAXSerializer(writer, indent, omitXMLDeclaration, false);
    }    

    /**
     * Returns a DocumentHandler instance that can be used to write out SAX events.
     * For instance - can be used to serialize a Document if used in conjunction with a DocumentTraversal.    
     * @param writer
     * @return DocumentHandler
     */
    public static DocumentHandler getSAXSerializer(Writer writer, boolean indent, boolean omitXMLDeclaration, boolean htmlMethod, boolean outputNamespaces)
    {   
    	try {
    		
    		TransformerHandler handler = getTransformerHandler();
    		
    		Transformer transformer = handler.getTransformer();
    		
    		ParserUtil.setTranformerIndent(transformer, indent, STANDARD_INDENT);

    		if(htmlMethod)
	    		transformer.setOutputProperty(OutputKeys.METHOD, "html"); 
    		
    		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, getYesNoPropertyValue(omitXMLDeclaration));

    		handler.setResult(new StreamResult(writer));
    		 
    		// Explicit call to setDocumentLocator()
    		handler.setDocumentLocator(null);

			ParserAdapter parserAdaptor = new CodaParserAdapter(s_saxParserPool.makeSAXParser(), handler, outputNamespaces);
			parserAdaptor.setContentHandler(handler);
	 
			return parserAdaptor;
    	} 
    	catch (Exception e) {
    		throw new RuntimeException(e);
    	} 

    }

    /**
     * Returns a DocumentHandler instance that can be used to write out SAX events.
     * For instance - can be used to serialize a Document if used in conjunction with a DocumentTraversal.    
     * @param writer
     * @return DocumentHandler
     */
    public static DocumentHandler getSAXSerializer(Writer writer, boolean indent, boolean omitXMLDeclaration, boolean htmlMethod)
    {
    	return getSAXSerializer(writer, indent, omitXMLDeclaration, htmlMethod, true);
    }    

    /**
	 * Output the specified Document to STDOUT as indented XML
	 * @param doc
	 * @throws ReasonException
	 */
	public static void dump(Document doc)
	throws ReasonException
	{
		Transformer transformer = s_transformerPool.borrowTransformer();
        
		try
        {
        	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, getYesNoPropertyValue(false));
        	setIndent(transformer, STANDARD_INDENT);
    		transformer.transform(new DOMSource(doc), new StreamResult(System.out));
        }
        catch(Exception ex)
        {
            throw ReasonException.wrapException(ex, ":%CORE_XML_DUMP", null);
        }
        finally
		{
            s_transformerPool.returnTransformer(transformer);            
		}
	}	
	
	private static void setNoIndent(Transformer transformer)
	{
		ParserUtil.setTranformerIndent(transformer, false, 0);
	}

	private static void setIndent(Transformer transformer, int amount)
	{
		ParserUtil.setTranformerIndent(transformer, true, amount);
	}
	
	private static void setTranformerIndent(Transformer transformer, boolean indent, int amount)
	{
        transformer.setOutputProperty(OutputKeys.INDENT, getYesNoPropertyValue(indent));	    		

		if(indent)
		{
			try
			{
			    transformer.setOutputProperty(SAXON_INDENT_SPACES, Integer.toString(amount));
			}
			catch(IllegalArgumentException i)
			{
				// we'll just swallow this value as it means that the transformer 
				// is NOT Saxon
			}

			try
			{
				transformer.setOutputProperty(XALAN_INDENT_AMOUNT, Integer.toString(amount));				
			}
			catch(IllegalArgumentException i)
			{
				// we'll just swallow this value as it means that the transformer 
				// is NOT Xalan
			}
		}			        
	}


    /** 
     * Extends standard ParserAdapter to add niceities like a namespace aware parser.
     */
    public static class CodaParserAdapter extends ParserAdapter
    {    
        /** the SAXParser instance used to parse documents */
        private SAXParser m_saxParser;

        /** the base SAX feature URI */
        private static final String FEATURES = "http://xml.org/sax/features/";
        /** the namespace feature URI (will be suffixed by FEATURES) */
        private static final String NAMESPACES = FEATURES + "namespaces";
        private static final String NAMESPACE_PREFIXES = FEATURES + "namespace-prefixes";
    	    
    	/**
    	 * Constructor to create a ParserAdapter around the given SAXParser.
    	 */
        public CodaParserAdapter(SAXParser saxParser, TransformerHandler transformerHandler , boolean outputNamespaces)
        throws SAXException
        {
        	//Construct the ParserAdapter based on the supplied SAXParser.
        	super(saxParser.getParser());
        	
        	// Setup the features on the SAXParser so that the namespace aware parser for
        	// the schema validation can be done
        	setFeature(NAMESPACES, true);
            setFeature(NAMESPACE_PREFIXES, outputNamespaces);
        	m_saxParser = saxParser;
        }
       
        /**
    	 * Starts an element within the document. If the specified AttributeList is null - create a new one. 
    	 * This means that if the supplied Parser class is a non-validating SAXParser we won't have to do 
    	 * a payload of nulls when creating new elements via a SAX writer.
    	 */
        @Override
        public void startElement(String qName, AttributeList qAtts) throws SAXException 
        {
        	super.startElement(qName, (qAtts == null)?new AttributeListImpl(): qAtts);
        }   
                  

        @Override
        protected void finalize()
        throws Throwable
        {
        	super.finalize();
        }
    }
}
