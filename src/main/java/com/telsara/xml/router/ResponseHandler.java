package com.telsara.xml.router;

import com.telsara.core.ReasonMessage;
import com.telsara.core.encryption.bitencode.StringDecrypt;
import com.telsara.core.util.Stack;
import com.telsara.xml.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Relays a response to the caller's handler, reversing the request side. BLOB elements become
 * Password with decrypted content, version attributes report the requested version, enum and slab
 * attributes are translated, and Reason elements may be rebuilt from an unmarshalled object.
 */
public class ResponseHandler extends PrefixSupportHandlerBase
{
	private final static String EMPTY_STRING = "";
	private final static String COLON = ":";

	public final static String ELEMENT_REASON = "Reason";
	
	private final static String ELEMENT_REASON_TEXT = "Text";
	private final static String ELEMENT_REASON_XPATH = "Path";
	private final static String ELEMENT_REASON_XPATH_HINT = "Hint";

	private final static String ATTRIBUTE_CODE = "code";

	private final static String ATTRIBUTE_EVAL = "enum";
	private final static String ATTRIBUTE_EVAL_TEXT = "text";
	private final static String ATTRIBUTE_SLAB = "slab";
	private final static String ATTRIBUTE_VERSION = "version";
	
	/**
	 * The bottom entry is the constructor's handler. A Reason element pushes an unmarshaller on
	 * top, and every event goes to the top entry.
	 */
	private final Stack<DocumentHandler> m_handlers = new Stack<>();
	private final Locale m_locale;
	private final String m_requestVersion;
	private final StringBuilder m_passwordChars = new StringBuilder();
	private final String m_encoding;
	private boolean m_isPasswordElement;
	private final boolean m_handleReason;

   public ResponseHandler(final Locale locale,
								  final DocumentHandler handler,
								  final String requestVersion,
								  final String encoding,
								  final boolean handleReason )
	{
		m_handlers.push(handler);
		m_locale = locale;
		m_requestVersion = requestVersion;
		m_encoding = encoding;
		m_handleReason = handleReason;
	}

   @Override
	public void startDocument() throws SAXException
	{
		try {
		 // A handler class without its own startDocument raises AbstractMethodError here; it is
		 // ignored so the response still proceeds.
		 m_handlers.peek().startDocument();
		} catch (AbstractMethodError ame) {
	    	// Ignore handlers that do not implement startDocument
		}
	}

   @Override
	public void startElement(String nameNSQualified, AttributeList attributes)
			throws SAXException
	{
      String slabText = null;
		// Pushed first and popped at the end of endElement, so each start has one pop, and
		// prefixes declared on this element stay in scope until its end.
		pushPrefixMappings(attributes);

		String name = nameNSQualified;
		int idx = nameNSQualified.indexOf(COLON);
		if (idx > 0) {
			name = nameNSQualified.substring(idx+1);
		}
		
		// if this is one of the elements that is part of the ResponseException schema
		// then we'll pop up a new handler that will accumulate the state into
		// a unmarshalled instance of the Reason class
		
		if (m_handleReason && name.equals(ELEMENT_REASON)) {
		
            // pop up a new handler that will reconstruct tiny XML output
            // into a tiny class instance       
			try {
				// While the unmarshaller is on top, the Reason start tag and everything inside it
				// go to it. The Reason element itself skips the password and attribute rewriting
				// below.
				m_handlers.push(TinyXMLUnMarshaller.asDocumentHandler(TinyClasses.Reason.class));
			} catch ( Exception e ) {
				throw new SAXException(e);
			}
		} else {
		
			/*
			 * Flag "Password" elements so we manipulate the characters that appear
			 * just within.
			 */
			m_isPasswordElement = nameNSQualified.endsWith(RequestHandler.PASSWORD_DISGUISE_TAG);
			// The flag is set on every non-Reason start tag, so only text between a BLOB start tag
			// and the next tag is buffered.
			if (m_isPasswordElement)
			{
				/*
				 * Rename the password element
				 */
				nameNSQualified = nameNSQualified.replaceFirst(
						RequestHandler.PASSWORD_DISGUISE_TAG, RequestHandler.PASSWORD_TAG);
			}
	
		      		      		
			/* If the version is present then substitute the version text.
			 * This prevents us from having to worry about the requested version
			 * not being the same as the returned version.
			 */
			
			String attrVersion = attributes.getValue(ATTRIBUTE_VERSION);
			
			// Any element carrying a version, not only the root, reports the version the request
			// asked for. Each rewrite copies the result of the one before, so the changes combine.
			if (attrVersion != null)
			{
				AttributeListImpl attributesImpl = new AttributeListImpl(attributes);
				attributesImpl.removeAttribute(ATTRIBUTE_VERSION);
				attributesImpl.addAttribute(ATTRIBUTE_VERSION, null, m_requestVersion);
				
				attributes = attributesImpl;	
			}
			
			
		
			/* If the enum attribute is present then add the text attribute. If a
			 * configuration variable is set to false then do not attempt to add 
			 * any translation capability.
			 */
			
			String attrEval = attributes.getValue(ATTRIBUTE_EVAL);
			
			// The enum attribute is always removed. The text attribute is added only when both
			// settings are on and a translation exists; a null locale falls back to the JVM
			// default.
			if (attrEval != null)
			{
				AttributeListImpl attributesImpl = new AttributeListImpl(attributes);
				attributesImpl.removeAttribute(ATTRIBUTE_EVAL);
				
				if ( Configuration.ENUMTEXT.getValue() && 
					 Configuration.TRANSLATE_RESPONSE.getValue())
				{	
					String alphaEnum = Translation.getEnumText(m_locale==null?Locale.getDefault():m_locale, attrEval);
					if (alphaEnum!=null)
					{
						attributesImpl.addAttribute(ATTRIBUTE_EVAL_TEXT, null, alphaEnum);
					}
				}
	
				attributes = attributesImpl;
			}
			
			
			
			/* If slab is present then remove it from the response and, when
			 * translating, emit its text as the element content.
			 */
			String attrSlab = attributes.getValue(ATTRIBUTE_SLAB);
			
			if (attrSlab != null)
			{
				AttributeListImpl attributesImpl = new AttributeListImpl(attributes);
				attributesImpl.removeAttribute(ATTRIBUTE_SLAB);
				attributes = attributesImpl;
				
				// An empty slab is removed and no text is added.
				if (attrSlab.length()>0 && Configuration.TRANSLATE_RESPONSE.getValue()) {
					ReasonMessage reasonMessage = Translation.getSlab(attrSlab);
					if (reasonMessage != null) {
						slabText = reasonMessage.getReasonText(m_locale == null ? Locale.getDefault() : m_locale, 0);
					}
				}				
			}			
		}
		
						
		
		m_handlers.peek().startElement(nameNSQualified, attributes);
		// Slab text follows the start tag and goes through this class's characters, so it is
		// routed like parsed text.
		if(slabText != null){
			characters(slabText.toCharArray(),0,slabText.length());
		}
	}


   @Override
	public void characters(char[] chars, int offset, int len) throws SAXException
	{
		if (m_isPasswordElement) {
			m_passwordChars.append(new String(chars, offset, len));
		} else {
			m_handlers.peek().characters(chars, offset, len);
		}
	}


   @Override
	public void endElement(String nameNSQualified) throws SAXException
	{
		String name = nameNSQualified;
		String nameNSPrefix = null;
		int idx = nameNSQualified.indexOf(COLON);
		if (idx>0) {
			nameNSPrefix = nameNSQualified.substring(0,idx);
			name = nameNSQualified.substring(idx+1);
		}
		
		// if we're supposed to reduce the apparent body of xml into the
		// Reason element, then whenever we find a request to handle it
		// we use the unmarshalled object to repopulate the xml stream
		
		if (m_handleReason && name.equals(ELEMENT_REASON)) {
			
			// remove the unmarshalling handler and emit the accumulated
			// Reason to the handler beneath it

			TinyXMLUnMarshaller tinyUnMarshaller = (TinyXMLUnMarshaller) m_handlers.pop();
			// After the pop, the top entry is the handler beneath, which receives the rebuilt
			// Reason. The common prefix is looked up while this element's mappings are still
			// pushed.
			DocumentHandler handler = m_handlers.peek();
			
			emitReason(
					tinyUnMarshaller,
					handler,
					nameNSPrefix,
					getPrefixForNamespace("http://www.telsara.com/efinance/schemas/common"),
                    Configuration.TRANSLATE_RESPONSE.getValue(),
					m_locale
					);
			
		}
		
		
		
		if (m_isPasswordElement)
		{
			try {
				// An empty buffer sends no characters. The buffer is cleared after each relay, so
				// each password is decrypted on its own.
				if ( m_passwordChars.length() > 0) {
					
					/*
					 * If no characters are received then no handler should
					 * be called
					*/
					 
					String decrPswd =
							StringDecrypt.decrypt(m_passwordChars.toString(), m_encoding);
					
					int len;
					char[] decrChars = new char[len = decrPswd.length()];
					decrPswd.getChars(0, len, decrChars, 0);
					
					m_handlers.peek().characters(decrChars, 0, len);
					m_passwordChars.setLength(0);
				}

			} catch (UnsupportedEncodingException uee) {
					throw new SAXException(uee);
			}				
		}
	
		if (m_isPasswordElement) {
			nameNSQualified = nameNSQualified.replaceFirst(
					RequestHandler.PASSWORD_DISGUISE_TAG, RequestHandler.PASSWORD_TAG );
			m_isPasswordElement = false;
		}
		// For a Reason element this closes the element that emitReason opened, on the handler
		// beneath the popped unmarshaller.
		m_handlers.peek().endElement(nameNSQualified);
		popPrefixMappings();
	}


   @Override
	public void endDocument() throws SAXException
	{
		m_handlers.peek().endDocument();
		
	}

	// //////////////////////////////////////////////////////////////////////////////////
	/**
	 * Emit the Reason element held by the unmarshaller to the handler.
	 * 
	 * @param tinyUnMarshaller unmarshaller holding the Reason
	 * @param handler handler receiving the Reason element
	 * @param nameNSPrefix namespace prefix of the Reason element, or null
	 * @param commonNSPrefix namespace prefix for the common elements, or null
	 * @param translate true to emit translated reason texts
	 * @param locale locale for translation, or null for the default
	 * @throws SAXException
	 */
	
	public static void emitReason(
			final TinyXMLUnMarshaller tinyUnMarshaller,
			final DocumentHandler handler,
			final String nameNSPrefix,
			final String commonNSPrefix,
			final boolean translate,
			final Locale locale) throws SAXException
	{
		// A null prefix gives unprefixed names; "ns" gives "ns:Reason".
		final String nsPrefix =  nameNSPrefix  != null ? nameNSPrefix  + COLON : EMPTY_STRING ;
		final String nsPrefixCommon =  commonNSPrefix  != null ? commonNSPrefix + COLON : EMPTY_STRING ;

		// The Reason element is opened but not closed here; the caller must send the end tag.
		handler.startElement(
				nsPrefix + ELEMENT_REASON,
				tinyUnMarshaller.getRootAttributes());
		
		// unmarhsall Reason from tinyUnMarshaller
		TinyClasses.Reason reason = (TinyClasses.Reason) tinyUnMarshaller.getObject();

		// emit translated texts for each message of the reason
		if ( translate )
		{
			ReasonMessage reasonMessage = AppServer.createReasonMessage(reason);
			if ( reasonMessage != null )
			{
				int length = reasonMessage.getLength();
				// Each message becomes a Text element carrying its code and the text for the
				// locale.
				for (int i=0; i<length; i++) {
					String slabCode = reasonMessage.getMessageID(i);
					
               // Message 347 is not emitted
					if (!slabCode.equals("347"))
               {
						AttributeListImpl attributes = new AttributeListImpl();
						attributes.addAttribute(ATTRIBUTE_CODE, null, slabCode);
                  handler.startElement(nsPrefixCommon + ELEMENT_REASON_TEXT, attributes );
                  
                  String text = reasonMessage.getReasonText(locale==null?Locale.getDefault():locale, i);
                  handler.characters(
                        text.toCharArray(),
                        0,
                        text.length());

                  handler.endElement(nsPrefixCommon + ELEMENT_REASON_TEXT); 
                  
               }
            }
         }
		}
		else
		{
			ReasonMessage reasonMessage = AppServer.createReasonMessage(reason);
			int length = reason.text.length;
			// The loop runs over reason.text, taking message IDs in forward order and texts in
			// reverse: with three texts, ID 0 pairs with text[2].
			for (int i=0; i<length; i++) {
				String slabCode = reasonMessage.getMessageID(i);
				String text = reason.text[length-i-1];
				// Message 347 is not emitted
				if (!slabCode.equals("347")) {
					AttributeListImpl attrs = new AttributeListImpl();
					attrs.addAttribute(ATTRIBUTE_CODE, null, slabCode);
					handler.startElement(nsPrefixCommon + ELEMENT_REASON_TEXT, attrs);
					handler.characters(
							text.toCharArray(), 0, text.length());
					handler.endElement(nsPrefixCommon + ELEMENT_REASON_TEXT);
				}
			}
		}

		/*
		 * If there are Xpaths then emit them, followed by the hints of the
		 * Xpaths that were emitted
		 */
		if (reason.path != null)
		{
			// All paths are sent first, then hints. A hint is sent only where the path at the same
			// index was sent, so the hint array must be no longer than the path array.
			boolean[] xpathSent = new boolean[reason.path.length];
			for (int i=0; i<reason.path.length; i++) {
				xpathSent[i] = reason.path[i] != null;
				if (xpathSent[i]) {
					handler.startElement(nsPrefixCommon + ELEMENT_REASON_XPATH, new AttributeListImpl());
					handler.characters(
							reason.path[i].toCharArray(), 0,
							reason.path[i].length());
					handler.endElement(nsPrefixCommon + ELEMENT_REASON_XPATH);
				}
			}
			
			if (reason.hint != null) {
				for (int i=0; i<reason.hint.length; i++) {
					if (xpathSent[i]) {
						handler.startElement(nsPrefixCommon + ELEMENT_REASON_XPATH_HINT, new AttributeListImpl());
						handler.characters(
								reason.hint[i].toCharArray(), 0,
								reason.hint[i].length());
						handler.endElement(nsPrefixCommon + ELEMENT_REASON_XPATH_HINT);
					}					
				}
			}
		}
	}
}
