package com.telsara.xml.router;

import com.telsara.core.IThreadLocal;
import com.telsara.core.LocalesSupported;
import com.telsara.core.ReasonException;
import com.telsara.core.ThreadData;
import com.telsara.core.encryption.bitencode.StringEncrypt;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Sits between the SAX parser and the wrapped document handler. It reads service name, version and
 * locale from the root element, may swap in a version transformation handler, and relays later
 * events, sending Password content encrypted under a BLOB element.
 */
class RequestHandler implements DocumentHandler, ErrorHandler
{

	//
	// Private Members
	//

	/**
	 * Remember if we've seen the root element already
	 */
	private boolean m_rootElement = false;


	/**
	 * The name of the service passed to the router
	 */
	private String m_serviceName;


	/**
	 * The service information for the service
	 */
	private ServiceInfo m_serviceInfo;


	/**
	 * The version of the respective service required
	 */
	private String m_version;


	/**
	 * The encapsulated document handler that receives the SAX events. This may
	 * be replaced by a request transformation handler when the requested
	 * version differs from the current version.
	 */
	private DocumentHandler m_handler;


	/**
	 * Flag that indicates we're processing the password element
	 */
	private boolean m_isPasswordElement;


	/**
	 * Characters gathered within the current password element
	 */
	private StringBuilder m_passwordChars;


	/**
	 * The router that instantiated this handler
	 */
	private Router m_router;

	/**
	 * True if the Schema is /Root/Input/InputExt
	 */
	private boolean m_isInputExt;

	/**
	 * This records the Locale provided by a servlet
	 */
	private Locale m_locale;

	/**
	 * This is flag from the Servlet indicating that the locale was provided.
	 */
	private boolean m_localeSet = false;

	/**
	 * This is used to support the asynchronous response and emitting the
	 * services information back when the response comes back.
	 */
	private Router.PendingResponseHandler m_pendingResponse;

	/**
	 * The XML element to signify the service has a password in it
	 */
	static final String PASSWORD_TAG = "Password";

	/**
	 * The XML element to rename the Password element into
	 */
	static final String PASSWORD_DISGUISE_TAG = "BLOB";

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Create a RequestHandler instance to read in a request.
	 * 
	 * @param handler
	 *            Document Handler to receive the parsed fields.
	 * @param router
	 *            Router implementation that is instantiating this handler.
	 * @param pendingResponse
	 *            Handler notified once the root element has been read, or null.
	 */
	public RequestHandler(DocumentHandler handler, Router router,
			Router.PendingResponseHandler pendingResponse)
	{
		m_handler = handler;
		m_isPasswordElement = false;
		m_router = router;
		m_pendingResponse = pendingResponse;
	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Get the service name for this request.
	 * 
	 * @return Service name.
	 */
	public String getServiceName()
	{
		return m_serviceName;
	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Get the service information from the service name for this request.
	 * 
	 * @return Service information or null if one has not yet been collected or
	 *         this is an unknown or illegal service.
	 */
	public ServiceInfo getServiceInfo()
	{
		return m_serviceInfo;
	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Get the version for this request.
	 * 
	 * @return Version string.
	 */
	public String getVersion()
	{
		return m_version;
	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Indicate whether the request is Schema /Root/Input/InputExt.
	 * 
	 * @return True if Schema is /Root/Input/InputExt, false otherwise
	 */
	public boolean isInputExt()
	{
		return m_isInputExt;
	}


	/**
	 * This is used to supply a locale to the parsing process.
	 * 
	 * @param locale
	 *            The locale
	 */
	public void setLocale(Locale locale)
	{
		m_locale = locale;
		m_localeSet = true;
	}


	/**
	 * This is used to obtain the locale for the request. If none was supplied
	 * the thread's locale is taken.
	 * 
	 * @return The supplied locale, otherwise the thread's locale, possibly null.
	 */
	public Locale getLocale()
	{
		if (!m_localeSet)
		{
			// Without a supplied locale the thread's locale is read on every call and cached in
			// m_locale; if the thread data is absent, the last cached value, possibly null, is
			// returned.
			IThreadLocal threadLocal = ThreadData.getInstance();
			if (threadLocal != null)
			{
				m_locale = threadLocal.getLocale();
			}
		}
		return m_locale;
	}


   @Override
	public void startElement(String nameNSQualified, AttributeList attrs)
			throws SAXException
	{

		/*
		 * Flag "Password" elements so we manipulate the characters that appear
		 * just within.
		 */
		m_isPasswordElement = nameNSQualified.endsWith(PASSWORD_TAG);
		// The flag reflects only the most recently started element, so text is gathered just
		// between a Password start tag and the next tag. Any name ending in the tag matches, such
		// as "ns:UserPassword".
		if (m_isPasswordElement)
		{
			m_passwordChars = new StringBuilder();
		}


		try
		{

			// Only the first element is treated as the root. Its attributes are copied so that
			// locale and version can be changed without altering the parser's list.
			if (!m_rootElement)
			{

				/*
				 * The attributes were immutable until this late phase. This
				 * creates a new implementation within which we can add required
				 * new fields (notably including the locale).
				 */
				AttributeListImpl newAttrs = new AttributeListImpl(attrs);

				/*
				 * If priv Service then use main service
				 */
				if (nameNSQualified.endsWith("Priv"))
				{
					// Only a trailing "Priv" is removed, since the name was checked to end with
					// it: "ns:PostPriv" becomes "ns:Post".
					nameNSQualified = nameNSQualified.substring(0,
							nameNSQualified.lastIndexOf("Priv"));
				}


				/*
				 * Strip NS prefix from root element
				 */
				String name = nameNSQualified;
				int ns = name.lastIndexOf(":");
				// A colon at position 0 leaves the name unchanged. "ns:PostRequest" becomes
				// "PostRequest".
				if (ns > 0)
				{
					name = nameNSQualified.substring(ns + 1);
				}


				/*
				 * Regularise service name: trim off trailing "Request"
				 */
				m_serviceName = name;
				// The last "Request" anywhere in the name is cut, along with all that follows:
				// "PostRequest" gives "Post". The service lookup below still uses the untrimmed
				// name.
				int requestIdx = m_serviceName.lastIndexOf("Request");
				m_serviceName = requestIdx < 0 ? m_serviceName
						: m_serviceName.substring(0, requestIdx);


				/*
				 * Request version number -- required
				 */
				m_version = attrs.getValue("version");
				// Checked on the parser's attributes; a root without a version stops the parse.
				if (m_version == null)
				{
					throw new RouterException(":%VERSION_MISSING", null);
				}

				/*
				 * Request locale -- if not supplied, add the handler's locale
				 * when one is known
				 */
				String localeText = attrs.getValue("locale");
				// A locale attribute sent in the request wins. Otherwise the supplied or thread
				// locale is added as its key, and when neither is known no attribute is added.
				if (localeText == null)
				{
					Locale locale = getLocale();
					if (locale != null)
					{
						localeText = LocalesSupported.getLocaleKey(locale);
						newAttrs.addAttribute("locale", null, localeText);
					}
				}


				/*
				 * Fetch the service info for the service
				 */
				m_serviceInfo = ServiceInfo.get(name,
						m_router.getAppServerType());


				/*
				 * Insert the handler that will perform the transformations
				 * from, version to current version
				 */
				if (m_serviceInfo != null)
				{

					// An unknown service leaves m_serviceInfo null. No transformation is
					// installed, the version is passed on as sent, and the InputExt check is
					// skipped.
					String currentVersion = m_serviceInfo.getCurrentVersion();
					if (!m_version.equals(currentVersion))
					{
						// The transformation wraps the current handler and receives all later
						// events, including startDocument below. The version attribute is
						// rewritten so that downstream sees the current version.
						m_handler = m_serviceInfo.getRequestTransformation(
								m_version, m_handler);
						newAttrs.removeAttribute("version");
						newAttrs.addAttribute("version", null, currentVersion);
					}


					/*
					 * Test Input Schema is InputExt or plain Input
					 */
					if (m_serviceInfo.getNoun().equals("Input"))
					{
						// The namespace is looked for among the original attributes, on any name
						// beginning with "xmlns"; the first match sets the flag.
						for (int i = 0; i < attrs.getLength(); i++)
						{
							if (attrs.getName(i).startsWith("xmlns")
									&& attrs
											.getValue(i)
											.equals("http://www.telsara.com/efinance/schemas/inputext"))
							{
								m_isInputExt = true;
								break;
							}

						}
					}
				}


				// startDocument is relayed only here, after any transformation handler is
				// installed, so the handler that actually receives the document gets it first.
				// This is why the startDocument method below is empty.
				m_handler.startDocument();
				m_rootElement = true;


				/*
				 * Notify the pending response handler now that the service
				 * details are known.
				 */
				if (m_pendingResponse != null)
				{
					// Called after name, version and service info are set, so the pending response
					// can read them through the getters.
					m_pendingResponse.start(this);
				}

				// Only the root element gets the rewritten attributes; later elements pass their
				// own lists through.
				attrs = newAttrs;
			}

			if (m_handler != null)
			{
				/*
				 * Rename "Password" elements to disguise them.
				 */
				if (m_isPasswordElement)
				{
					// replaceFirst changes the first occurrence anywhere in the name:
					// "ns:Password" becomes "ns:BLOB".
					nameNSQualified = nameNSQualified.replaceFirst(
							PASSWORD_TAG, PASSWORD_DISGUISE_TAG);
				}

				m_handler.startElement(nameNSQualified, attrs);
			}
		}
		catch (ReasonException e)
		{
			// Wraps reason exceptions so they can pass through the SAX method signature.
			throw new SAXException(e);
		}
	}


   @Override
	public void startDocument() throws SAXException
	{
	}


   @Override
	public void endElement(String name) throws SAXException
	{
		if (m_handler != null)
		{
			/*
			 * Transmogrify the password into a BLOB. In order to do this. The
			 * characters are gathered untouched and filtered when we reach the
			 * end element. We then relay the password characters, the BLOB
			 * encoding. The password tag will match this and the end element
			 * value needs fixing.
			 */
			if (m_isPasswordElement)
			{
				// The encrypted text must be relayed before the end tag, and the end tag renamed
				// so it matches the BLOB start tag sent earlier.
				String password = m_passwordChars.toString();
				String encrPswd = getEncryptedPassword(password);
				char[] encrChars = encrPswd.toCharArray();
				m_handler.characters(encrChars, 0, encrPswd.length());

				name = name.replaceFirst(PASSWORD_TAG, PASSWORD_DISGUISE_TAG);
				m_passwordChars = null;
			}

			m_handler.endElement(name);
		}
		// Reset even when no handler is set, so text after the element is not buffered.
		m_isPasswordElement = false;
	}


   @Override
	public void endDocument() throws SAXException
	{
		if (m_handler != null)
		{
			m_handler.endDocument();
		}
	}


	/**
	 * A failing character encoding is reported as a router exception naming that encoding.
	 */
	private String getEncryptedPassword(String password) throws SAXException
	{
		try
		{
			return StringEncrypt.encrypt(password, m_router.getEncoding());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SAXException(RouterException.wrap(e,
					":%UNSUPPORTED_ENCODING:$", new Object[] { m_router
							.getEncoding() }));
		}
	}

   @Override
	public void characters(char[] chars, int start, int end) throws SAXException
	{
		/*
		 * Collect the password characters so that we can block for
		 * encrypt/decrypt. The content handler API is clearly not compatible
		 * with encryption. The whole of one character sequence needs to be
		 * encrypted.
		 */
		if (m_isPasswordElement)
		{
			// The third argument is used as a count, since StringBuilder.append(char[], int, int)
			// takes an offset and a length.
			m_passwordChars.append(chars, start, end);
		}
		else if (m_handler != null)
		{
			m_handler.characters(chars, start, end);
		}
	}


   @Override
	public void ignorableWhitespace(char[] chars, int len, int start)
			throws SAXException
	{
		if (m_handler != null)
		{
			// Arguments are relayed in the order received.
			m_handler.ignorableWhitespace(chars, len, start);
		}
	}


   @Override
	public void setDocumentLocator(Locator locator)
	{
		if (m_handler != null)
		{
			// A locator supplied before the first element reaches the constructor's handler, not
			// any transformation installed later.
			m_handler.setDocumentLocator(locator);
		}
	}


   @Override
   public void processingInstruction(String name, String value) throws SAXException
   {
   	if (m_handler != null) {
   		m_handler.processingInstruction(name, value);
   	}
   }

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Generate a router exception for warning.
	 * 
	 * @param exception
	 *            SAX exception containing detail.
	 */
   @Override
	public void warning(SAXParseException exception) throws SAXException
	{
		// Warnings throw just as errors do, so any parser warning ends the parse.
		throwRouterParseException(exception, ":%PARSER_WARNING:$");
	}

   @Override
	/**
	 * Generate a router exception for fatal error.
	 * @param	exception	SAX exception containing detail.
	 */
	public void fatalError(SAXParseException exception) throws SAXException
	{
		throwRouterParseException(exception, ":%PARSER_FATAL:$");
	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Generate a router exception for error.
	 * 
	 * @param exception
	 *            SAX exception containing detail.
	 */
   @Override
	public void error(SAXParseException exception) throws SAXException
	{
		throwRouterParseException(exception, ":%PARSER_ERROR:$");
	}

	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Throw a RouterException exception.
	 * 
	 * @param exception
	 *            SAX exception containing detail.
	 * @param message
	 *            Error message tag.
	 */
	private static String throwRouterParseException(SAXParseException exception,
			String message) throws SAXException
	{
		// Example text: "bad token (req.xml:12,5)". This method always throws; its String return
		// type is never used.
		String text = exception.getMessage() + " ("
				+ exception.getSystemId() + ':' + exception.getLineNumber()
				+ ',' + exception.getColumnNumber() + ')';
		throw new SAXException(new RouterException(message,
				new Object[] { text }));
	}

}
