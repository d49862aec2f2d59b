/*
 * Converts Java objects to and from XML with Castor, always with validation off, across strings,
 * files, DOM nodes and SAX DocumentHandler streams, wrapping failures in ReasonException with a
 * message key. Marshalling into a DOM node runs through SAXtoDOMHandler, which builds elements
 * from SAX events; unmarshalling from a node runs through the DOMEventProducer subclass.
 * StripHandler sits between Castor and a serializer to drop namespace prefixes and xmlns
 * attributes. cloneWrapper chains both directions to copy an object through a fresh Document.
 */
package com.telsara.core.xml;

import com.telsara.core.ReasonException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Stack;

import org.exolab.castor.xml.EventProducer;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

public class Marshal
{	
	/**
	 * Reads back the XMLDataIsland wrapper that javaToXmlDataIsland writes and returns only its
	 * payload.
	 */
	public static final Object javaFromXmlDataIsland(String string) throws ReasonException
	{
		XMLDataIsland island = (XMLDataIsland)javaFromXml(XMLDataIsland.class,string);
		
		return island.getData();		
	}
	
	public static final void javaToXmlDataIsland(Object object,PrintWriter writer) throws ReasonException
	{
		XMLDataIsland island = new XMLDataIsland();
		
		island.setData(object);
		
		// Marshals the wrapper as a fragment (marshalAsDocument false) with namespace stripping
		// on.
		javaToXml(island,ParserUtil.getSAXSerializer(writer,false,true),false,true);
	}
	
	public static final Object javaFromXml(Class<?> objectClass,String string) throws ReasonException
	{
		try
		{
			// Null input yields null rather than an unmarshalling error.
			if(string == null) return null;
			
			Unmarshaller unmarshaller = new Unmarshaller(objectClass);
				
			unmarshaller.setValidation(false);
			
			// Castor loads the mapped classes through the target class's own loader.
			unmarshaller.setClassLoader(objectClass.getClassLoader());
			
			return unmarshaller.unmarshal(new StringReader(string));
		}
		catch(Exception e)
		{
			throw ReasonException.wrapException(e,":%CORE_ERROR_OCCURED_UNMARSHALL",new Object[0]);
		}
	}
	
	public static final <T> T javaFromXml(Class<T> objectClass,EventProducer producer) throws ReasonException
	{
		try
		{
			Unmarshaller unmarshaller = new Unmarshaller(objectClass);
				
			unmarshaller.setValidation(false);
			
			unmarshaller.setClassLoader(objectClass.getClassLoader());
			
			// The cast is unchecked, so a root of the wrong type fails with ClassCastException at
			// the caller, outside the ReasonException wrapping.
			return (T)unmarshaller.unmarshal(producer);
		}
		catch(Exception e)
		{
			throw ReasonException.wrapException(e,":%CORE_XML_OPEN:$",new Object[0]);
		}
	}
	
	public static final Object javaFromXml(Class<?> objectClass,File file) throws ReasonException
	{
		try
		{
			Unmarshaller unmarshaller = new Unmarshaller(objectClass);
				
			unmarshaller.setValidation(false);
			
			unmarshaller.setClassLoader(objectClass.getClassLoader());
			
			FileInputStream fis = new FileInputStream(file);
			// The stream is closed in finally whether unmarshalling succeeds or fails; on failure
			// the file name goes into the error.
			try
			{
				return unmarshaller.unmarshal(new InputSource(fis));
			}
			finally
			{
				fis.close();
			}
		}
		catch(Exception e)
		{
			throw ReasonException.wrapException(e,":%CORE_XML_OPEN:$",new Object[]{file.toString()});
		}
	}
	
	public static final Object javaFromXml(Class<?> objectClass,Node node) throws ReasonException
	{
		try
		{
			// This subclass also switches validation off on the UnmarshalHandler that Castor
			// attaches.
			DOMEventProducer producer = new DOMEventProducer(node);
			
			Unmarshaller unmarshaller = new Unmarshaller(objectClass);
				
			unmarshaller.setValidation(false);
			
			unmarshaller.setClassLoader(objectClass.getClassLoader());
			
			return unmarshaller.unmarshal(producer);
		}
		catch(Exception e)
		{
			throw ReasonException.wrapException(e,":%CORE_ERROR_OCCURED_UNMARSHALL",null);
		}
	}
	
	public static final String javaToXml(Object object, boolean strip) throws ReasonException
	{
		// Defaults to leaving out the XML declaration.
		return javaToXml(object,strip,true);
	}
	
	public static final String javaToXml(Object object,boolean strip,boolean omitXMLDeclaration) throws ReasonException
	{
		try
		{	
			// Null input yields null, not an empty string.
			if(object == null) return null;
			
			StringWriter writer = new StringWriter();
			// omitXMLDeclaration takes effect only in this strip branch; the plain branch marshals
			// straight to the writer with Castor's own settings.
			if(strip)
			{
				DocumentHandler handler = ParserUtil.getSAXSerializer(writer,false,omitXMLDeclaration); 
				StripHandler stripHandler = new StripHandler(handler); 
				// Goes through javaToXml(object, handler), which marshals the object as a complete
				// document.
				javaToXml(object,stripHandler); 
			}
			else
			{
				Marshaller marshaller = new Marshaller(writer);
					
				marshaller.setValidation(false);
				
				marshaller.marshal(object);
			}
			
			return writer.toString();
		}
		catch(Exception e)
		{
			ReasonException.dumpException(e);
			throw ReasonException.wrapException(e,":%CORE_ERROR_OCCURED_MARSHALL",null);
		}
	}
	
	public static final String javaToXml(Object object) throws ReasonException
	{
		return javaToXml(object,false);
	}
	
	public static final void javaToXml(Object object,File file) throws ReasonException
	{
		try
		{
			// The file is opened and truncated before the null check, so a null object leaves an
			// empty file.
			FileOutputStream fos = new FileOutputStream(file);
			
			// Output is UTF-8; closing the writer in finally also closes the underlying stream.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos,"UTF8"));
			try
			{
				if(object != null)
				{
					DocumentHandler docHandler = ParserUtil.getSAXSerializer(writer);
					Marshaller marshaller = new Marshaller(docHandler);
						
					marshaller.setValidation(false);
					
					marshaller.marshal(object);
				}
			}
			finally
			{
				writer.close();
			}
		}
		catch(Exception ex)
		{
			throw ReasonException.wrapException(ex,":%CORE_XML_WRITE:$",new Object[]{file.toString()});
		}
	}
	
	public static final Node javaToXml(Object object,Node node) throws ReasonException
	{
		try
		{
			if(object != null)
			{
				// Castor's SAX events become DOM children of node, and the same node is returned.
				Marshaller marshaller = new Marshaller(new Marshal.SAXtoDOMHandler(node));
				
				marshaller.setValidation(false);
				
				marshaller.marshal(object);
			}
			
			return node;
		}
		catch(Exception e)
		{
			ReasonException.dumpException(e);
			throw ReasonException.wrapException(e,":%CORE_ERROR_OCCURED_MARSHALL",null);
		}
	}
	
	public static final void javaToXml(Object object,DocumentHandler documentHandler) throws ReasonException  
	{ 
		// Marshals as a complete document.
		javaToXml(object,documentHandler,true);
	} 
	
	public static final void javaToXml(Object object,DocumentHandler documentHandler,boolean marshalAsDocument,boolean strip) throws ReasonException 
	{ 
		if(strip)
		{
			// Stripping is applied by wrapping the caller's handler before marshalling.
			documentHandler = new StripHandler(documentHandler);
		}
		javaToXml(object,documentHandler,marshalAsDocument); 
	} 
	
	public static final void javaToXml(Object object,DocumentHandler documentHandler,boolean marshalAsDocument) throws ReasonException  
	{ 
		try
		{
			if(object != null)
			{ 
				Marshaller marshaller = new Marshaller(documentHandler);
				marshaller.setMarshalAsDocument(marshalAsDocument);
				marshaller.setValidation(false);
				marshaller.marshal(object);
			}
		}
		catch(Exception e)
		{ 
			ReasonException.dumpException(e); 
			throw ReasonException.wrapException(e,":%CORE_ERROR_OCCURED_MARSHALL",null); 
		} 
	}
	
	public static final Node javaToXml(Object object,Node parent,String tagName) throws ReasonException
	{		
		if(object != null)
		{
			// Marshals the object under a temporary element, then moves the object's root children
			// and attributes onto that element and drops the root. For a root <person
			// id="7"><name/></person> and tagName "owner", parent receives <owner
			// id="7"><name/></owner>.
			Node newNode = parent.getOwnerDocument().createElement(tagName);
			
			javaToXml(object,newNode);
			
			// The wrapper was empty, so its first child is the marshalled root element.
			Node objectNode = newNode.getFirstChild();
			
			newNode.removeChild(objectNode);
			
			NodeList nodeList = objectNode.getChildNodes();
			
			int nodeListLength = nodeList.getLength();
			
			// Children are copied into an array first because the NodeList is live: appending each
			// to newNode removes it from objectNode and would shift the indices.
			Node[] nodes = new Node[nodeListLength];
			
			for(int index = 0; index < nodeListLength; index++)
			{				
				nodes[index] = nodeList.item(index);
			}
			
			for(int index = 0; index < nodeListLength; index++)
			{
				newNode.appendChild(nodes[index]);
			}			
						
			Element nnew = (Element)newNode;
			
			// Attributes move by name and value only, without namespace information.
			NamedNodeMap nnm = objectNode.getAttributes();
			
			int nodeListMapLength = nnm.getLength();
			
			nodes = new Node[nodeListMapLength]; 
			
			for(int i = 0; i < nodeListMapLength; i++)
				nodes[i] = nnm.item(i);
			
			for(int i = 0; i < nodeListMapLength; i++)
				nnew.setAttribute(nodes[i].getNodeName(),nodes[i].getNodeValue());
			
			parent.appendChild(newNode);
		}
		
		// A null object leaves parent unchanged.
		return parent;
	}
	
	public static final Object cloneWrapper(Object src) throws ReasonException
	{
		// Copies src by marshalling it into a new Document and unmarshalling that as src's runtime
		// class, so only what Castor writes survives the copy.
		Document doc = ParserUtil.newDocument();
		doc = (Document)javaToXml(src, doc);
		return javaFromXml(src.getClass(), doc);
	}
	
	public static class SAXtoDOMHandler extends HandlerBase
	{
		private Node m_document;
		private StringBuilder m_buffer;
		/**
		 * Open elements; the top is the parent of the next start tag, and while empty the target
		 * node is.
		 */
		private Stack<Node> m_parents = new Stack<Node>();
		
		public SAXtoDOMHandler(Node document)
		{
			super();
			
			m_document = document;
			m_buffer = new StringBuilder();
		}
		
		@Override
		public void startElement(String name, AttributeList atts)
		{
			Node work = m_parents.size() > 0 ? m_parents.peek() : m_document;
			
            Document doc; 
            // A Document has no owner document, so it must create elements itself.
            if (work instanceof Document) 
            { 
                doc = (Document)work; 
  			} 
            else 
            { 
                doc = work.getOwnerDocument(); 
            }
                
            Element output = doc.createElement(name);
			
			int len = atts.getLength();
			
			for(int index = 0; index < len; index++)
			{
				String attrName = atts.getName(index);
				
				// Attributes are set by qualified name with no namespace.
				output.setAttribute(attrName,atts.getValue(index));
			}
			
			work.appendChild(output);
			
			m_parents.push(output);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Text is only collected here; it is written when the next element closes.
			m_buffer.append(ch,start,length);
		}
		
		@Override
		public void endElement(String name)
		{
			Node work = m_parents.size() > 0 ? m_parents.peek() : m_document;
			
			// All text collected since the last end tag becomes one text node appended after the
			// closing element's children; an empty buffer adds nothing.
			if(m_buffer.length() != 0)
			{
				Text text = work.getOwnerDocument().createTextNode(m_buffer.toString());
				work.appendChild(text);
			}
			
			// Popping after the text append keeps the text inside the element being closed.
			m_parents.pop();
			
			m_buffer.setLength(0);
		}
	}
	
	private static class DOMEventProducer extends org.exolab.castor.xml.util.DOMEventProducer
	{
		public DOMEventProducer(Node node)
		{
			super(node);
		}
		
		@Override
		public void setDocumentHandler(DocumentHandler documentHandler)
		{
			// Castor's Unmarshaller passes its UnmarshalHandler here; a handler of any other type
			// would fail this cast.
			UnmarshalHandler u = (UnmarshalHandler)documentHandler;
			u.setValidation(false);
			
			super.setDocumentHandler(documentHandler);
		}	
	}
	
	/**
    *	Class StripHandler filters SAX DocumentHandler
    *   messages to remove namespace and prefix information 
    *
    **/
    static class StripHandler extends HandlerBase
    {

        /**
         * Receives the filtered events, typically a serializer.
         */
        private DocumentHandler m_handler;
        /**
         * False until the first startElement, so only the root element receives the xmlns:xsi
         * declaration.
         */
        private boolean rootHandled;

        public StripHandler(DocumentHandler handler)
        {
            m_handler = handler;
        }

        ////////////////////////////////////////////////////
        //  DocumentHandler
        ////////////////////////////////////////////////////

        /**
        * Document Start
        */
        @Override
        public void startDocument() throws SAXException
        {
            m_handler.startDocument();
        }

        /**
        * Element Start
        */
        @Override
        public void startElement(String name, AttributeList atts) throws SAXException
        {  
            // Drops everything up to the first colon: "ns:item" becomes "item", while ":x" stays
            // as is because the colon is at index 0.
            if (name.indexOf(":") > 0)
            {
            	name = name.substring(name.indexOf(':') + 1);
            }
            
            AttributeListImpl attributes = new AttributeListImpl();
            int max = atts.getLength();
            for( int i = 0; i < max; i++ )
            {
                String attrName = atts.getName(i);
                // Drops both the default xmlns attribute and every xmlns:prefix declaration.
                if (!attrName.startsWith("xmlns")) {
                	
                    // xsi attributes such as xsi:type keep their prefix, which the declaration
                    // added to the root keeps bound.
                    if (attrName.indexOf(":") > 0 && !attrName.startsWith("xsi")){
                        attrName = attrName.substring(attrName.indexOf(':') + 1);
                    }
                    attributes.addAttribute(attrName, atts.getType(i), atts.getValue(i));
                }
                
            }

            if (!rootHandled) {
                attributes.addAttribute("xmlns:xsi",null,"http://www.w3.org/2001/XMLSchema-instance");
            }
                
            m_handler.startElement(name, attributes);
            rootHandled = true;
        }

        /**
        * Character Data
        */
        @Override
        public void characters(char ch[], int start, int length) throws SAXException
        {
            m_handler.characters(ch, start, length);
        }

        /**
        * Element End
        */
        @Override
        public void endElement(String name) throws SAXException
        {
            // Strips the same way as startElement so end names match the rewritten start names.
            if (name.indexOf(":") > 0)
                name = name.substring(name.indexOf(':') + 1);

            m_handler.endElement(name);
        }

        @Override
        public void endDocument() throws SAXException
        {
            m_handler.endDocument();
        }
    }	
}
