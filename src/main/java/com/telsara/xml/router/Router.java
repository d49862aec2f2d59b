package com.telsara.xml.router;

import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.ResManager;
import com.telsara.core.ThreadData;
import com.telsara.core.ThreadLocalData;
import com.telsara.core.ThreadPool;
import com.telsara.core.Timings;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.io.Base64;
import com.telsara.core.io.Base64InputStream;
import com.telsara.core.io.Base64StreamOption;
import com.telsara.core.io.ByteArrayInputStream;
import com.telsara.core.io.Zip;
import com.telsara.core.logging.ILogger;
import com.telsara.core.xml.ParserUtil;
import com.telsara.extension.IRouter;
import com.telsara.xml.Configuration;
import com.telsara.xml.router.nshandlers.NamespaceHandler;
import com.telsara.xml.router.serialize.OutputFormat;
import com.telsara.xml.router.serialize.XMLSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributeListImpl;

public class Router implements IRouter
{
	public static final String CODA_VERSION = "12.000.0670";

	static final String MIN_SERVER_BUILD_NUMBER = "0001";
	
	/**
	 * The first six characters give the major.minor part, for example "12.000" from "12.000.0670".
	 */
	public static final String CODA_VERSION_MAJOR_MINOR = CODA_VERSION.substring(0, 6);

	public static final String CODA_BUILDTIME = "2011-09-06 20:14:38";
	
	public static final String ROUTER_PROPERTIES = "Router.properties";

	protected static final Transform transform = new Transform();

	static final int CONNECTION_RETRIES = 3;
	/**
	 * Milliseconds. This is the longest gap between name server polls.
	 */
	static final long RETRY_INTERVAL = 5000;
	
	private AppServer m_appServer;
	
	
	public Router() throws RouterException
	{
		try
		{
			m_appServer = new AppServer();
		}
		catch (ReasonException e)
		{
			// Only the reason message of the ReasonException is passed into the RouterException.
			throw new RouterException(e.getReasonMessage());
		}
	}


	public Router(boolean pooling) throws RouterException
	{
		try
		{
			m_appServer = new AppServer(pooling);
		}
		catch (ReasonException e)
		{
			throw new RouterException(e.getReasonMessage());
		}
	}


	public Router(String nsv, int port, String name) throws RouterException
	{
		try
		{
			// This constructor always turns pooling on.
			m_appServer = new AppServer(true, nsv, port, name);
		}
		catch (ReasonException e)
		{
			throw new RouterException(e.getReasonMessage());
		}
	}


	public Router(String nsv, int port, String name, boolean pooling) throws RouterException
	{
		try
		{
			m_appServer = new AppServer(pooling, nsv, port, name);
		}
		catch (ReasonException e)
		{
			throw new RouterException(e.getReasonMessage());
		}
	}


	public Router(Options options) throws RouterException
	{
		try
		{
			m_appServer = new AppServer(options);
		}
		catch (ReasonException e)
		{
			throw new RouterException(e.getReasonMessage());
		}
	}


	/**
	 * send an XML string to the application server and returns the response from
	 * the server.
	 * 
	 * @param token the token retrieved during the authenticate call.
	 * @param xml the XML string to send to the server.
	 * @return the XML response from the application server.
	 */
	public String send(String token, String xml) throws RouterException
	{
		return send(token, xml, (Hashtable<String, String>) null, null);
	}


	
   public String getAppServerType()
   {
      return m_appServer.getAppServerType();
   }
   
	/**
	 * send an XML string to the application server using the supplied attributes
	 * and/or locale and return the response from the server.
	 * 
	 * @param token the token retrieved during the authenticate call.
	 * @param xml the XML string to send to the server.
	 * @param attributeList a list of name=value pairs of information, to be sent
	 *            to the server. Set to <code>null</code> to send no attributes.
	 * @param locale the Locale to use when getting descriptions for enumerated data.
	 *            Set to <code>null</code> to use the default Locale of the client.
	 * @return the XML response from the application server.
	 */
	public String send(String token, String xml, AttributeList attributeList, Locale locale)
		throws RouterException
	{
		// This timing wraps the inner send, which pushes its own nested timing.
		Timings.push("Router Sending");
		try
		{

		StringWriter writer = new StringWriter();
		DocumentHandler outputHandler = null;

		try
		{
			OutputFormat of = new OutputFormat();
			of.setPreserveSpace(Configuration.PRESERVE_SPACE.getValue());

			XMLSerializer serializer = new XMLSerializer(of);
			serializer.setOutputCharStream(new BufferedWriter(writer));

			outputHandler = serializer.asDocumentHandler();
		}
		catch (IOException e)
		{
			throw RouterException.wrap(e, ":%ERROR_PREPARING_TO_SEND", null);
		}

		send(token, new InputSource(new StringReader(xml)), attributeList, locale,
          outputHandler);

		return writer.toString();
		}
		finally
		{
			Timings.pop("Router Reply");
		}
	}


	/**
	 * send an XML string to the application server using the supplied attributes
	 * and/or locale and return the response from the server.
	 *
	 * @param token the token retrieved during the authenticate call.
	 * @param xml the XML string to send to the server.
	 * @param attributes a hashtable of name=value pairs of information, to be
	 *            sent to the server. Set to <code>null</code> to send no
	 *            attributes.
	 * @param locale the Locale to use when getting descriptions for enumerated
	 *            data. Set to <code>null</code> to use the default Locale of
	 *            the client.
	 * @return the XML response from the application server.
	 */
	public String send(String token, String xml, Hashtable<String, String> attributes,
			Locale locale) throws RouterException
	{
		AttributeListImpl attributeList = null;

		if (attributes != null)
		{
			attributeList = new AttributeListImpl();

			Enumeration<String> names = attributes.keys();
			Enumeration<String> values = attributes.elements();
			while (names.hasMoreElements())
			{
				attributeList.addAttribute(names.nextElement(), null, values.nextElement());
			}
		}
		return send(token, xml, attributeList, locale);
	}


	/**
	 * send an XML data from the inputSource to the application server and send the information to the handler.
	 * The handler will normally be a serializer appropriate to the requirements of the application.
	 * @param token the token retrieved during the authenticate call.
	 * @param inputSource the SAX InputSource containing the XML to send.
	 * @param handler the DocumentHandler to handle the response from the server.
	 */
	public void send(String token, InputSource inputSource, DocumentHandler handler)
		throws RouterException
	{
		send(token, inputSource, null, null, handler);
	}


	/**
	 * send an XML string to the application server using the supplied attributes
	 * and/or locale and send the information to the handler.
	 * The handler will normally be a serializer appropriate to the requirements of the application.
	 * @param token the token retrieved during the authenticate call.
	 * @param inputSource the SAX InputSource containing the XML to send.
	 * @param attributeList a list of name=value pairs of information, to be sent
	 *                      to the server. Set to <code>null</code> to send no attributes.
	 * @param locale the Locale to use when getting descriptions for enumerated
	 *               data. Set to <code>null</code> to use the default Locale of
	 *               the client.
	 * @param handler the DocumentHandler to handle the response from the server.
	 */
	public void send(String token, InputSource inputSource, AttributeList attributeList,
										Locale locale, DocumentHandler handler) throws RouterException
	{
		send(token, new RouterEventProducer(inputSource), attributeList, locale, handler, false);
	}



	/**
	 * send data from the eventProducer to the application server and send the information to the handler.
	 * The handler will normally be a serializer appropriate to the requirements of the application.
	 * @param token the token retrieved during the authenticate call.
	 * @param eventProducer the EventProducer that generates SAX events to send.
	 * @param handler the DocumentHandler to handle the response from the server.
	 */
	public void send(String token, EventProducer eventProducer, DocumentHandler handler)
		throws RouterException
	{
		send(token, new RouterEventProducer(eventProducer), null, null, handler, false);
	}


	/**
	 * send an XML string to the application server using the supplied attributes
	 * and/or locale and send the information to the handler.
	 * The handler will normally be a serializer appropriate to the requirements of the application.
	 * @param token the token retrieved during the authenticate call.
	 * @param eventProducer the EventProducer that generates SAX events to send.
	 * @param attributeList a list of name=value pairs of information, to be sent
	 *                      to the server. Set to <code>null</code> to send no attributes.
	 * @param locale the Locale to use when getting descriptions for enumerated
	 *               data. Set to <code>null</code> to use the default Locale of
	 *               the client.
	 * @param handler the DocumentHandler to handle the response from the server.
	 */
	public void send(String token, EventProducer eventProducer, AttributeList attributeList,
										Locale locale, DocumentHandler handler) throws RouterException
	{
		send(token, new RouterEventProducer(eventProducer), attributeList, locale, handler, false);
	}


	/**
	 * send an XML string to the application server using the supplied attributes
	 * and/or locale and send the information to the handler.
	 * The handler will normally be a serializer appropriate to the requirements of the application.
	 * @param token the token retrieved during the authenticate call.
	 * @param eventProducer the EventProducer that generates SAX events to send.
	 * @param attributeList a list of name=value pairs of information, to be sent
	 *                      to the server. Set to <code>null</code> to send no attributes.
	 * @param locale the Locale to use when getting descriptions for enumerated
	 *               data. Set to <code>null</code> to use the default Locale of
	 *               the client.
	 * @param handler the DocumentHandler to handle the response from the server.
         * @param responseNamespaces if true the server returns name spaces
	 */
	public void send(String token, EventProducer eventProducer, AttributeList attributeList,
										Locale locale, DocumentHandler handler, boolean responseNamespaces) throws RouterException
	{
		send(token, new RouterEventProducer(eventProducer), attributeList, locale, handler, responseNamespaces);
	}


	// Sends the request produced by eventProducer and passes the response to the handler.
	private void send(String token, RouterEventProducer eventProducer, AttributeList attributeList,
										Locale locale, DocumentHandler handler, boolean responseNamespaces) throws RouterException
	{
		SimpleConnection connection = null;

		// Client info decides the route for the connection and may replace the attribute list sent
		// with the request.
		AppServer.ClientInfoResult snifferResult = AppServer.getClientInfo();

		ClientInfo clientInfo = snifferResult.getClientInfo();

		ConnectionSettings connectionSettings = new ConnectionSettings(token, clientInfo.getRoute()
				.name());

      attributeList = clientInfo.setAttributes(attributeList);
      
		try
		{
			Timings.push("Router Sending");

			connection = m_appServer.connectToASV(connectionSettings);
			
			// We must strip the namespace markup if either the client instructed us to,
			// or the application server can only handle non-namespaced requests:
			//
			boolean stripNamespaceMarkup =
					snifferResult.isMustStripNamespaceMarkup() || connection.stripRequestNamespaceMarkup();

			String appServerType = m_appServer.getAppServerType();
         // Trimming is enabled only for these three server types, compared ignoring case.
         boolean trimEnabled = (appServerType.equalsIgnoreCase("finance") 
               || appServerType.equalsIgnoreCase("assets") 
               || appServerType.equalsIgnoreCase("intelligence"));

			ASVSAXWriter asvSAXWriter = new ASVSAXWriter(connection.getOutputStream(),
				m_appServer.getEncoding(), attributeList, m_appServer, false, stripNamespaceMarkup, trimEnabled);

			PendingResponseHandler pendingResponseHandler = null;

			// In response-thread mode the response chain is built by PendingResponseHandler.start
			// and read on another thread. Otherwise it is built below, once the whole request has
			// been produced, because the version and service info come from the request handler.
			if (m_appServer.useResponseThread())
			{
				pendingResponseHandler = new PendingResponseHandler(connection, locale, handler,
					responseNamespaces);
			}

			RequestHandler requestHandler = new RequestHandler(asvSAXWriter, this,
				pendingResponseHandler);

			if (locale != null)
			{
				requestHandler.setLocale(locale);
			}
			
			try
			{
				eventProducer.setDocumentHandler(requestHandler);
				eventProducer.start();
			}
			catch (ASVSAXWriterException e)
			{
				// Give any error already recorded on the connection the chance to surface before
				// the writer error is wrapped.
				connection.doPendingException();
				throw RouterException.wrap(e, ":%ERROR_PROCESSING_REQUEST", null);
			}

			if (m_appServer.useResponseThread())
			{
				connection.waitForResponse();
				// Surface any error that the response thread recorded while reading.
				connection.doPendingException();
			}
			else
			{
				if (Configuration.DEBUG_VALIDATE.getValue())
					handler = new ValidatingHandler(handler);

				// In this path response namespaces follow the app server setting. The threaded
				// path uses Configuration.RESPONSE_NAMESPACES instead.
				if (responseNamespaces || m_appServer.getResponseNamespaces()) 
				{
					// Wrappers are applied in this order, so response events pass through the
					// version transformation first, then the namespace handler, then validation,
					// and finally reach the caller's handler.
					handler = NamespaceHandler.get(requestHandler.getServiceInfo(), requestHandler.isInputExt(), handler);
				}
				
				String requestVersion = requestHandler.getVersion();

				ServiceInfo serviceInfo = requestHandler.getServiceInfo();

				// The transformation is applied only when the request asked for a version other
				// than the service's current one. When service info exists, requestVersion must
				// not be null.
				if ((serviceInfo != null) && !requestVersion.equals(serviceInfo.getCurrentVersion()))
				{
					handler = serviceInfo.getResponseTransformation(requestVersion, handler);
				}

				// Reason handling in responses is enabled only for finance servers.
				boolean handleReason = m_appServer.getAppServerType().equalsIgnoreCase("finance");

				ResponseHandler responseHandler = new ResponseHandler(locale, handler,
					requestVersion, getEncoding(), handleReason);

				connection.readResponse(responseHandler);
			}
		}
		catch (Exception e)
		{
			throw RouterException.wrap(e, ":%ERROR_PROCESSING_REQUEST", null);
		}
		finally
		{
			// The connection is closed on success and on every failure.
			if (connection != null)
			{
				connection.close();
			}
			Timings.pop("Router Reply");
		}
	}


	class RouterEventProducer
	{
		private EventProducer m_eventProducer;
		private InputSource m_inputSource;
		private DocumentHandler m_handler;

		public RouterEventProducer(InputSource inputSource)
		{
			m_inputSource = inputSource;
		}


		public RouterEventProducer(EventProducer eventProducer)
		{
			m_eventProducer = eventProducer;
		}


		public void setDocumentHandler(DocumentHandler documentHandler)
		{
			m_handler = documentHandler;
		}


		/**
		 * An event producer takes precedence over an input source. When neither is set, nothing is
		 * sent.
		 */
		public void start() throws RouterException, ASVSAXWriterException
		{
			try
			{
				if (m_eventProducer != null)
				{
					DocumentHandler handler = Configuration.DEBUG_VALIDATE.getValue() ? new ValidatingHandler(
						m_handler)
						: m_handler;

					m_eventProducer.setDocumentHandler(handler);
					m_eventProducer.start();
				}
				else if (m_inputSource != null)
				{
					// The handler is cast to ErrorHandler, so it must implement it. Otherwise the
					// ClassCastException is reported as a parser error.
					if (Configuration.VALIDATE.getValue())
					{
						ParserUtil.parseWithSchemaValidation(m_inputSource, m_handler, (ErrorHandler) m_handler);
					}
					else
					{
						ParserUtil.parse(m_inputSource, m_handler, (ErrorHandler) m_handler, false);
					}
				}
			}
			catch (ASVSAXWriterException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw RouterException.wrap(e, ":%ERROR_IN_PARSER", null);
			}
		}
	}


	class PendingResponseHandler
	{
		private SimpleConnection m_connection;
		private Locale m_locale;
		private DocumentHandler m_outputHandler;
		private boolean m_responseNamespaces;

		public PendingResponseHandler(SimpleConnection connection, Locale locale,
				DocumentHandler handler, boolean responseNamespaces)
		{
			m_connection = connection;
			m_locale = locale;
			m_outputHandler = handler;
			m_responseNamespaces = responseNamespaces;
		}


		/**
		 * Builds the same handler chain as the synchronous path, then starts reading the response.
		 * Each call wraps the output handler again, so it must be called only once per request.
		 */
		public void start(RequestHandler requestHandler) throws ReasonException
		{
			if (Configuration.DEBUG_VALIDATE.getValue())
			{
				m_outputHandler = new ValidatingHandler(m_outputHandler);
			}

			if ((m_responseNamespaces || Configuration.RESPONSE_NAMESPACES.getValue()))
			{
				m_outputHandler = NamespaceHandler.get(requestHandler.getServiceInfo(), 
                     requestHandler.isInputExt(), m_outputHandler);
			}

			String requestVersion = requestHandler.getVersion();

			ServiceInfo serviceInfo = requestHandler.getServiceInfo();

			if ((serviceInfo != null) && !requestVersion.equals(serviceInfo.getCurrentVersion()))
			{
				m_outputHandler = serviceInfo.getResponseTransformation(requestVersion,
					m_outputHandler);
			}

			boolean handleReason = m_appServer.getAppServerType().equalsIgnoreCase("finance");

			ResponseHandler responseHandler = new ResponseHandler(m_locale, m_outputHandler,
				requestVersion, getEncoding(), handleReason);

			m_connection.startReadResponse(responseHandler);
		}

	}


	class ASVSAXAttributeFilterStreamForwarder implements Runnable
	{
		private final SimpleConnection m_connection;
		private final ASVSAXAttributeFilter m_in;
		private final Writer m_out;


		public ASVSAXAttributeFilterStreamForwarder(SimpleConnection connection,
				ASVSAXAttributeFilter in, Writer out)
		{
			m_connection = connection;
			m_in = in;
			m_out = out;
		}


		public void run()
		{
			try
			{
				connectionReader(m_connection, m_in, m_out);
				// connectionReader records its own errors, so haveResponse is set even after a
				// failed copy. The error surfaces through doPendingException.
				m_connection.setHaveResponse(true);
			}
			catch (Exception e)
			{
				Diagnostics.out.println("Error was with " + m_connection);
				m_connection.setRouterException(RouterException.wrap(e, ":%ERROR_PROCESSING_REQUEST",
					null));
			}
		}
	}


	public void logoff(String token, InetAddress userIPAddr) throws RouterException
	{
		m_appServer.logoff(token, userIPAddr);
	}


	public void setAttachmentSite(IAttachmentsHandler attachmentSite)
	{
		m_appServer.setAttachmentSite(attachmentSite);
	}


	/**
	 * Sends in a stream mode to the application
	 * @param environment - nullable
	 * @param is
	 * @param inFilter
	 * @param os
	 * @param outFilter
	 */
	public void send(TinyClasses.AppServerRequest.SetEnvironment.Request environment, Reader is,
			ASVSAXAttributeFilter.IAttributeFilter inFilter, Writer os,
			ASVSAXAttributeFilter.IAttributeFilter outFilter) throws RouterException
	{
		// A null environment connects with no connection settings.
		SimpleConnection connection = m_appServer.connectToASV(environment == null ? null
				: new ConnectionSettings(environment.token, environment.route));

		try
		{
			OutputStream socketWriter = connection.getOutputStream();

			ASVSAXAttributeFilter clientReader = new ASVSAXAttributeFilter(is, inFilter);
			ASVSAXAttributeFilter connectionReader = new ASVSAXAttributeFilter(
				new InputStreamReader(connection.getInputStream(), m_appServer.getEncoding()),
				outFilter);
			Writer connectionWriter = new OutputStreamWriter(socketWriter, m_appServer.getEncoding());

			Runnable job = new ASVSAXAttributeFilterStreamForwarder(connection, connectionReader, os);

			// In response-thread mode the forwarder is started before the request is written, so
			// the response is read while the request is still streaming. Otherwise the response is
			// read on this thread only after the request has been written and flushed.
			if (m_appServer.useResponseThread())
			{
				connection.setHaveResponse(false);
				ThreadPool.submit(job);
			}
			// Forward the client request to the server
			connectionReader(connection, clientReader, connectionWriter);
			// Raise client-side copy errors before waiting, because connectionReader records them
			// instead of throwing.
			connection.doPendingException();
			socketWriter.flush();
			// Wait for the response to come back
			if (m_appServer.useResponseThread())
			{
				connection.waitForResponse();
			}
			else
			{
				job.run();
			}
			connection.doPendingException();
		}
		catch (Exception e)
		{
			// Route the failure through the connection so it is raised the same way as errors
			// recorded by the reader thread.
			connection.setRouterException(RouterException.wrap(e, ":%ERROR_PROCESSING_REQUEST", null));
			connection.doPendingException();
		}
		finally
		{
			connection.close();
		}
	}


	/**
	 * Copy one char at a time until end of input or until the filter reports the end of the
	 * document. The check comes after the write, so the char that completes the document is still
	 * sent. Errors are recorded on the connection, never thrown, and the writer is flushed only
	 * when the copy ends normally.
	 */
	private void connectionReader(SimpleConnection connection, ASVSAXAttributeFilter in, Writer out)
	{
		try
		{
			int c;
			while ((c = in.read()) != -1)
			{
				out.write((char) c);

				if (in.isEndDocument())
				{
					break;
				}
			}

			out.flush();

		}
		catch (Exception e)
		{
			connection.setRouterException(RouterException.wrap(e, ":%ERROR_PROCESSING_REQUEST", null));
		}
	}


	public boolean isSchemaDownloadSupported()
	// schema download is not supported by finance application servers
	{
		if (getAppServerType().equalsIgnoreCase("finance"))
		{
			return false;
		}

		return true;
	}


	/**
	 * Download schemas for this app server into the specified directory
	 * 
	 */
	public void downloadSchemas(String directory) throws RouterException
	{
		try
		{
			// download schemas as base64 encoded zip stream
			String schemasString = m_appServer.getSchemas();

			if (schemasString != null)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(schemasString.getBytes(Base64
						.getEncoding()));
				Base64InputStream decoder = new Base64InputStream(bis, Base64StreamOption.DECODE);

				Zip.zipIn(decoder, directory);
			}

		}
		catch (Exception e)
		{
			throw RouterException.wrap(e, ":%SYSTEM_ERROR", null);
		}

	}


	/**
	 * Download schemas for this app server into a ZipInputStream
	 * 
	 */
	public ZipInputStream downloadSchemas() throws RouterException
	{

		try
		{
			// download schemas as base64 encoded zip stream
			String schemasString = m_appServer.getSchemas();

			// Returns null when the server has no schemas. The caller owns the returned stream and
			// must close it.
			if (schemasString == null)
				return null;

			ByteArrayInputStream bis = new ByteArrayInputStream(schemasString.getBytes(Base64
					.getEncoding()));
			Base64InputStream decoder = new Base64InputStream(bis, Base64StreamOption.DECODE);

			return new ZipInputStream(decoder);

		}
		catch (Exception e)
		{
			throw RouterException.wrap(e, ":%SYSTEM_ERROR", null);
		}

	}


	/**
	 * Authenticate the user with the specified properties.
	 * <p>
	 * This method allows you to specify various other optional values.
	 * 
	 * @param authentication the Authentication object containing the credentials for authenticating with the server.
	 * 
	 * @see Authentication
	 * 
	 */
	public void authenticate(Authentication authentication)
		throws RouterException
	{
		m_appServer.authenticate(authentication);
	}

	/**
	 * Authenticate the user with the application server without specifying a company,
	 * for the specified user code.
	 * 
	 * @param user The user code of the user to log in.
	 * @param password The password of the user to log in.
	 * @return the token allocated by the server.
	 * 
	 */
	@Deprecated
	public String authenticate(String user, String password) throws RouterException
	{
		// Uses slot 0 and no company.
		return authenticate(user, password, 0, null);
	}


	/**
	 * Authenticate the user with the application server without specifying a company,
	 * for the specified user code, for the specified slot.
	 * 
	 * @param user The user code of the user to log in.
	 * @param password The password of the user to log in.
	 * @param slot The slot for which the user code is valid.
	 * @return the token allocated by the server.
	 * 
	 */
	public String authenticate(String user, String password, int slot) throws RouterException
	{
		return authenticate(user, password, slot, null);
	}


	/**
	 * Authenticate the user with the application server against the specified company defined on the
	 * server, for the specified user code.
	 * 
	 * @param user The user code of the user to log in.
	 * @param password The password of the user to log in.
	 * @param company The company against which the user code and password are valid.
	 * @return the token allocated by the server.
	 * 
	 */
	@Deprecated
	public String authenticate(String user, String password, String company) throws RouterException
	{
		return authenticate(user, password, 0, company);
	}


	/**
	 * Authenticate the user with the application server against the specified company defined on the
	 * server, for the specified user code, for the specified slot.
	 * 
	 * @param user The user code of the user to log in.
	 * @param password The password of the user to log in.
	 * @param slot The slot for which the user code is valid.
	 * @param company The company against which the user code and password are valid.
	 * @return the token allocated by the server.
	 * 
	 */
	public String authenticate(String user, String password, int slot, String company) throws RouterException
	{
		Authentication authentication = new Authentication(user, password, slot, company);
		
		authenticate(authentication);

		String token = authentication.getToken();

		// Session token not created - try further handling for multiple-codas case:
		//
		if (token == null
				&& authentication.getCompany() == null
				&& authentication.hasCompanies()
				&& authentication.getCompanyCodes().hasMoreElements()) 
		{
			throw new RouterException(":%1706", new Object[0]); //multiple companies found
		}

		return token;
	}

	/**
	 * Returns the encoding for sending out to the server.
	 * 
	 * @return a String naming the encoding for sending out to the server.
	 */
	public String getEncoding()
	{
		return m_appServer.getEncoding();
	}


	public boolean isLdapAuthenticationUsed() throws ReasonException
	{
		return m_appServer.isLdapAuthenticationUsed();
	}


	public static void setProperties(Properties props)
	{
		Configuration.setProperties(props);
	}


	public static TinyClasses.NameServerResponse.Enquire nsvEnquire(String nsvAddress, int nsvPort,
			String serverName)
		throws RouterException
	{
		return AppServer.nsvEnquire(nsvAddress, nsvPort, serverName);
	}


	public static TinyClasses.NameServerResponse.Enquire nsvEnquire(String nsvAddress, int nsvPort,
			String serverName, String encoding)
		throws RouterException
	{
		return AppServer.nsvEnquire(nsvAddress, nsvPort, serverName, encoding);
	}

	public static boolean nsvWaitForAvailability(ILogger logger, String nsvAddress, int nsvPort,
		String serverName, long timeout)
		throws RouterException
	{
		// Poll the name server until it lists at least one server or the timeout passes. Each
		// sleep is at most RETRY_INTERVAL. For example, a timeout of 12000 sleeps 5000, 5000 and
		// 2000, then gives up at the next check. A zero or negative timeout makes one enquiry
		// only.
		long endTime = System.currentTimeMillis() + timeout;

		boolean haveSlept = false;

		for (;;)
		{
			try
			{
				TinyClasses.NameServerResponse.Enquire enquire = nsvEnquire(nsvAddress, nsvPort, serverName);

				if (Integer.parseInt(enquire.response.count) > 0)
				{
					// The "available" message is logged only after at least one sleep, so an
					// immediate success stays quiet.
					if (haveSlept)
					{
						logger.information(":%CORE_SERVER_AVAILABLE:$", serverName);
					}
					return true;
				}
			}
			catch (Exception e)
			{
				logger.information(":%CORE_ERROR_QUERYING_NS:$:I:$", nsvAddress, nsvPort, serverName);
			}

			long timeNow = System.currentTimeMillis();

			if (timeNow < endTime)
			{
				if (haveSlept)
				{
					logger.information(":%CORE_SERVER_NOT_AVAILABLE_SLEEPING:$", serverName);
				}
				else
				{
					logger.information(":%CORE_SERVER_NOT_AVAILABLE_POLLING:$", serverName);
				}

				long sleep = Math.min(RETRY_INTERVAL, endTime - timeNow);

				try
				{
					Thread.sleep(sleep);
					haveSlept = true;
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
			else
			{
				logger.error(":%CORE_SERVER_NOT_AVAILABLE_GIVEUP:$", serverName);
				return false;
			}
		}
	}


	public static void nsvRegister(String nsvAddress, int nsvPort, String serverName, int port,
		String[] address, String encoding, String appID, String passwordEnc,
		boolean ldapAuthentication, String kerberosServicePrincipal) throws RouterException
	{
		AppServer.nsvRegister(nsvAddress, nsvPort, serverName, port, address, encoding, appID,
			passwordEnc, ldapAuthentication, kerberosServicePrincipal);
	}


	public static void nsvUnregister(String nsvAddress, int nsvPort, String serverName)
		throws RouterException
	{
		AppServer.nsvUnregister(nsvAddress, nsvPort, serverName);

	}


	public static final boolean isGssAuthenticationRequired(String authenticationUserCode,
			String authenticationUserPassword)
	{
		// True when either the user code or the password is null or empty.
		return (authenticationUserCode == null || "".equals(authenticationUserCode)) ? true
				: (authenticationUserPassword == null || "".equals(authenticationUserPassword)) ? true
						: false;
	}


	public static void main(String[] args)
	{
		try
		{
			ResManager.addToChain("format", "coreformat");

			Properties sysProps = System.getProperties();

			// The default SAX parser is set only when the property is not already present. The
			// first parsing pass can still override it.
			if (sysProps.getProperty("org.xml.sax.parser") == null)
			{
				sysProps.put("org.xml.sax.parser", Configuration.PARSER.defaultVal);
			}

			Options options = Configuration.getOptions();

			CommandLineOption[] cmdOptions = {
					new CommandLineOption("nsv", Configuration.NSV, "OPTION_NSV_DESC"),
					new CommandLineOption("port", Configuration.PORT, "OPTION_PORT_DESC"),
					new CommandLineOption("name", Configuration.NAME, "OPTION_NAME_DESC"),
					new CommandLineOption("saxParserFactory", Configuration.SAX_PARSER_FACTORY, "OPTION_PARSER_DESC"),
					new CommandLineOption("validate", Configuration.VALIDATE, "OPTION_VALIDATE_DESC"),
					new CommandLineOption("authuser", Configuration.AUTHUSER, "OPTION_AUTHUSER_DESC"),
					new CommandLineOption("password", Configuration.PASSWORD, "OPTION_PASSWORD_DESC"),
					new CommandLineOption("user", Configuration.USER, "OPTION_USER_DESC"),
					new CommandLineOption("company", Configuration.COMPANY, "OPTION_COMPANY_DESC"),
					new CommandLineOption("attribute", Configuration.ATTRIBUTE, "OPTION_ATTRIBUTE_DESC"),
					new CommandLineOption("pooling", Configuration.POOLING, "OPTION_POOLING_DESC"),
					new CommandLineOption("poolsize", Configuration.POOLSIZE, "OPTION_POOLSIZE_DESC"),
					new CommandLineOption("activePoolsize", Configuration.ACTIVEPOOLSIZE,
							"OPTION_ACTIVEPOOLSIZE_DESC"),
					new CommandLineOption("runningConnections", Configuration.RUNNINGCONNECTIONS,
							"OPTION_RUNNINGCONNECTIONS_DESC"),
					new CommandLineOption("connectionInterval", Configuration.CONNECTIONINTERVAL,
							"OPTION_CONNECTIONINTERVAL_DESC"),
					new CommandLineOption("maxUses", Configuration.MAXUSES, "OPTION_MAXUSES_DESC"),
					new CommandLineOption("maxRedundancy", Configuration.MAXREDUNDANCY,
							"OPTION_MAXREDUNDANCY_DESC"),
					new CommandLineOption("cleaningInterval", Configuration.CLEANINGINTERVAL,
							"OPTION_CLEANINGINTERVAL_DESC"),
					new CommandLineOption("presumptiveReplacement", Configuration.PRESUMPTIVEREPLACEMENT,
							"OPTION_PRESUMPTIVEREPLACEMENT_DESC"),
					new CommandLineOption("diagnostics", Configuration.DIAGNOSTICS,
							"OPTION_DIAGNOSTICS_DESC"),
					new CommandLineOption("enumtext", Configuration.ENUMTEXT, "OPTION_ENUMTEXT_DESC"),
					new CommandLineOption("prettyprint", Configuration.PRETTYPRINT,
							"OPTION_PRETTYPRINT_DESC"),
					new CommandLineOption("encoding", Configuration.ENCODING, "OPTION_ENCODING_DESC"),
					new CommandLineOption("responseNamespaces", Configuration.RESPONSE_NAMESPACES,
							"OPTION_RESPONSE_NAMESPACES_DESC"),
					new CommandLineOption("downloadSchemasDirectory", Configuration.DOWNLOAD_SCHEMAS_DIRECTORY,
							"OPTION_DOWNLOAD_SCHEMAS_DIRECTORY"),
					new CommandLineOption("slot", Configuration.SLOT,
							"OPTION_SLOT") };

			// With no arguments, only the version and usage are printed.
			if (args == null || args.length == 0)
			{
				Diagnostics.out.println("\nCODA XMLi Router V" + CODA_VERSION + " - " + CODA_BUILDTIME);
				Diagnostics.out.println('\n' + dumpUsage(cmdOptions));
				return;
			}

			Hashtable<String, CommandLineOption> parameters = new Hashtable<String, CommandLineOption>();

			for (int i = 0; i < cmdOptions.length; i++)
			{
				parameters.put(cmdOptions[i].name, cmdOptions[i]);
			}

			Vector<String> arguments = new Vector<String>();

			String arg;

			// Unless a pooling option is given on the command line, the router is created
			// with pooling turned off.
			//
			boolean explicitPooling = false;
			
			// Scan ahead for "-pooling:" before the options are parsed. The no-argument
			// constructor is used only when the option is present; otherwise the router is built
			// with pooling off.
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].startsWith("-pooling:"))
					explicitPooling = true;
			}
			
			boolean firstPass = true;
			// Two passes over the same arguments. The first pass only applies the parser option,
			// so it is in the system properties before any other option is handled. The second
			// pass applies every other option. After the second pass firstPass flips back to true
			// and the loop ends.
			do
			{
				for (int i = 0; i < args.length; i++)
				{
					arg = args[i];
					String name = null, value = null;

					// An argument is an option only when it starts with '-' and contains a colon.
					// The name runs up to the first colon and the value is everything after it, so
					// "-port:9000" gives "port" and "9000", and "-a:b:c" gives "a" and "b:c".
					// "-name:" gives an empty value, which still counts as an option. "-" alone
					// has no colon, so it stays a plain argument.
					int dash = arg.indexOf('-');
					int colon = arg.indexOf(':');

					if (dash == 0)
					{
						if (dash >= 0 && colon >= 0)
							name = arg.substring(1, colon);

						if (dash >= 0 && colon >= 0 && arg.length() > colon)
							value = arg.substring(colon + 1);
					}

					if (firstPass)
					{
						// First time through only deal with parser selection option, if relevant.

						if (name != null && value != null && name.equals(Configuration.PARSER.name))
						{
							System.getProperties().put("org.xml.sax.parser", value);
						}
					}
					else
					{
						// Second time through deal with other command line options.

						if (name != null && value != null)
						{
							// Option names not in the table are silently ignored. Any argument
							// that is not in "-name:value" form is kept as an input file argument.
							CommandLineOption option = parameters.get(name);

							if (option != null)
								option.setOption(options, value);
						}
						else
						{
							arguments.add(arg);
						}
					}
				}

				firstPass = !firstPass;
			}
			while(!firstPass);

			Configuration.init(options);
			// The thread data implementation must be installed before the thread-local locale is
			// set below.
			ThreadData.setImplementation(new ThreadLocalData.ThreadLocalImpl());

			String authUser = Configuration.AUTHUSER.getValue();
			String password = Configuration.PASSWORD.getValue();
			String user = Configuration.USER.getValue();
			String company = Configuration.COMPANY.getValue();
			int valueCount = Configuration.ATTRIBUTE.getNumberOfValues();
			AttributeListImpl attributes = new AttributeListImpl();

			for (int i = 0; i < valueCount; i++)
			{
				String nameValue = Configuration.ATTRIBUTE.getValue(i);
				// A null value ends the loop early, even if valueCount says more remain.
				if (nameValue == null)
					break;

				// The tokenizer skips empty tokens, so "a=b=c" and "=b" are rejected while "a==b"
				// is accepted as name "a", value "b".
				StringTokenizer attrTokens = new StringTokenizer(nameValue, "=");
				if (attrTokens.countTokens() != 2)
					throw new RouterException(":%INVALID_ATTRIBUTE_OPTION:$", new Object[] { nameValue });

				String name = attrTokens.nextToken();
				String value = attrTokens.nextToken();

				attributes.addAttribute(name, null, value);
			}

			// Create the Router.
			//
			Router router = explicitPooling ? new Router() : new Router(false);

			String downloadSchemasDirectory = Configuration.DOWNLOAD_SCHEMAS_DIRECTORY.getValue();

			if (downloadSchemasDirectory != null)
				router.downloadSchemas(downloadSchemasDirectory);

			Enumeration<String> files = arguments.elements();

			if (!files.hasMoreElements())
			{
				// Downloading schemas without an input file is a complete run and needs no
				// authentication.
				if (downloadSchemasDirectory != null)
					return;

				throw new RouterException(":%MUST_SPECIFY_INPUT_SOURCE", null);
			}

			String file = (String) files.nextElement();

			// Authenticate with the Router.
			//
			ThreadData.getImplementation().set(new ThreadLocalData(Locale.getDefault()));

			Authentication auth = new Authentication(authUser, password, company, user);
			if (Configuration.SLOT.hasValue())
				auth.setSlot(Configuration.SLOT.getValue());
			router.authenticate(auth);

			// Session token not created? Try further handling:
			//
			String token = auth.getToken();
			// User codes are checked before company codes. If neither is offered, main returns
			// quietly, without logoff, since no session exists.
			if (token == null)
			{
				Enumeration<String> e = auth.getCodaUserCodes();
				if (e != null && e.hasMoreElements())
				{
					throw new RouterException(":%MUST_SPECIFY_USER", null);
				}
				e = auth.getCompanyCodes();
				if (e != null && e.hasMoreElements())
				{
					throw new RouterException(":%1706", null);
				}
				return;
			}

			// Create the XMLSerializer. Set the serializer's OutputCharSteam to the
			// Diagnostics.out stream with a UTF8 encoding.
			//
			try
			{
				XMLSerializer serializer = null;
				if (Configuration.PRETTYPRINT.getValue())
				{
					OutputFormat format = new OutputFormat();
					format.setIndent(1);
					serializer = new XMLSerializer(format);
				}
				else
				{
					serializer = new XMLSerializer();
				}
				// Output is written as UTF-8 whatever the platform default encoding is.
				serializer.setOutputCharStream(new BufferedWriter(new OutputStreamWriter(Diagnostics.out, "UTF8")));
				DocumentHandler outputHandler = serializer.asDocumentHandler();

				InputStream stream;

				// "-" reads standard input. Anything else is tried as a URI first. A relative path
				// such as "in.xml" makes toURL throw, and a path with backslashes makes URI.create
				// throw, so both fall back to opening a file. An IOException from openStream is
				// not caught here.
				if (file.equals("-"))
				{
					stream = new BufferedInputStream(System.in);
				}
				else
				{
					try
					{
						URI uri = URI.create(file);
						stream = new BufferedInputStream(uri.toURL().openStream());
					}
					catch (RuntimeException x)
					{
						stream = new BufferedInputStream(new FileInputStream(file));
					}
				}

				// The input stream is closed whether or not the send succeeds. The outer finally
				// logs off even if opening the input failed.
				try
				{
					// Send data to the Router.
					//
					router.send(token, new InputSource(stream), attributes, Locale.getDefault(), outputHandler);
				}
				finally
				{
					stream.close();
				}
			}
			finally
			{
				// Logoff from the Router.
				//
				router.logoff(token, null);
			}
		}
		catch (Exception e)
		{
			// Every failure is printed rather than rethrown, so main always returns normally.
			Diagnostics.err.println(ReasonException.getExceptionText(e));
		}
	}


	private static String dumpUsage(CommandLineOption[] cmdOptions)
	{
		ResManager resources = ResManager.getInstance(Locale.getDefault(), "xmloptions");
		StringBuilder buffer = new StringBuilder();

		buffer.append(resources.getString("OPTIONS_USAGE") + "\n\n");
		buffer.append(resources.getString("OPTIONS_INCLUDE") + "\n\n");

		int maxLength = 0;

		for (int i = 0; i < cmdOptions.length; i++)
		{
			int nameLength = cmdOptions[i].name.length();
			if (nameLength > maxLength)
				maxLength = nameLength;
		}

		for (int i = 0; i < cmdOptions.length; i++)
		{
			String option_name = cmdOptions[i].name;
			String option_usage = cmdOptions[i].resourceID;

			buffer.append("  -" + option_name + ":");
			// Pad every option to the longest name plus one column. With
			// "downloadSchemasDirectory" (24 chars) as the longest, "nsv" gets 22 spaces and the
			// longest name gets 1.
			for (int c = option_name.length(); c < maxLength + 1; c++)
			{
				buffer.append(' ');
			}
			buffer.append(resources.getString(option_usage));
			buffer.append('\n');
		}
		return buffer.toString();
	}


	public static String getSaxParser()
	{
		return Configuration.PARSER.getValue();
	}
}
