/*
 * Runs a socket server that reads XML documents from each client connection and answers them on
 * the same connection. handleRequests accepts sockets and passes each SAX stream to handleRequest,
 * which wraps the streams in a Request and runs it on the ThreadPool or inline. Request.run reads
 * the first bytes to find the root element and chooses a handler from it. Control documents
 * (environment, authentication, warm-up, reset, logoff, schemas, error service) are read into
 * objects and answered with send; other documents stream through a RequestHandler into a
 * ResponseHandler. Subclasses supply authentication, the installation directory and the finance
 * router, while main builds the single JVM-wide instance by reflection, registers it with a name
 * server and unregisters it on exit.
 */
package com.telsara.xml.server;

import com.telsara.core.ReasonException;
import com.telsara.core.StringUtil;
import com.telsara.core.ThreadPool;
import com.telsara.core.Timings;
import com.telsara.core.encryption.bitencode.StringDecrypt;
import com.telsara.core.io.Base64;
import com.telsara.core.io.Base64OutputStream;
import com.telsara.core.io.Base64StreamOption;
import com.telsara.core.io.BufferedInputStream;
import com.telsara.core.io.Zip;
import com.telsara.core.xml.ParserUtil;
import com.telsara.xml.router.ASVSAXReader;
import com.telsara.xml.router.ASVSAXWriter;
import com.telsara.xml.router.ASVSAXWriterException;
import com.telsara.xml.router.ClientInfo;
import com.telsara.xml.router.IAttachmentReceiving;
import com.telsara.xml.router.IAttachmentSending;
import com.telsara.xml.router.IAttachmentsHandler;
import com.telsara.xml.router.Route;
import com.telsara.xml.router.Router;
import com.telsara.xml.router.TinyClasses.AppServerRequest;
import com.telsara.xml.router.TinyClasses.AppServerResponse;
import com.telsara.xml.router.TinyClasses.ErrorServiceRequest;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Abstract base with at most one instance per JVM, held in s_appServer. Concrete subclasses need a
 * public (ServerSocket, String, String) constructor, because create and main build them by
 * reflection.
 */
public abstract class ApplicationServer extends Server{
	
	/**
	 * Authentication result codes for subclasses. run writes AUTH_OK as text into the
	 * LiteAuthenticate response when authenticate leaves its value null.
	 */
	protected static final int AUTH_OK = 0;
	protected static final int AUTH_EXPIRED_PASSWORD = 1;
	protected static final int AUTH_INVALID_SIGNON = 2;
	protected static final int AUTH_LOGIN_FAILED = 3;
	protected static final int AUTH_NO_LICENCE = 4;
	protected static final int AUTH_LICENCE_WARNING = 5;
	protected static final int AUTH_NO_DEFAULT_COMPANY = 6;
	protected static final int AUTH_NO_USER = 7;
	protected static final int AUTH_PASSWORD_REQUIRED = 8;

	/**
	 * Reason keys for ReasonException. Each takes the attachment reference, or the schema
	 * directory, as its single argument.
	 */
	protected static final String EXCEPTION_ATTACHMENT_NOT_RECEIVED = ":%ATTACHMENT_NOT_RECEIVED:$";
	protected static final String EXCEPTION_ATTACHMENT_NOT_GENERATED = ":%ATTACHMENT_NOT_GENERATED:$";
	protected static final String EXCEPTION_ATTACHMENT_ALREADY_SET = ":%ATTACHMENT_ALREADY_SET:$";
	protected static final String EXCEPTION_ATTACHMENT_RECEIVE_FAILED = ":%ATTACHMENT_RECEIVE_FAILED:$";
	protected static final String EXCEPTION_ATTACHMENT_READ_FAILED = ":%ATTACHMENT_READ_FAILED:$";
	
	/**
	 * Set by the constructor and read by main, getSchemas and getInstance. It is volatile so that
	 * other threads see the instance once it has been assigned.
	 */
	private static volatile ApplicationServer s_appServer;
	/**
	 * May be null. In that case handleRequests returns at once.
	 */
	private ServerSocket m_serverSocket;

	private String m_name;
	
	/**
	 * Defaults used by main for optional arguments. A listen port of "0" lets the socket pick a
	 * free port, and main reads the real port back after binding.
	 */
	private static final String DEFAULT_ENCODING = "UTF8";
	private static final String DEFAULT_NSV_HOSTNAME = "127.0.0.1";
	private static final String DEFAULT_LSV_PORT = "0";
	private static final String DEFAULT_LSV_BACKLOG = "200";

	public ApplicationServer(String version, int minClientBuild, String encoding, String name) throws ReasonException {
		this(version,minClientBuild,null, encoding, name);
	}
	
	public ApplicationServer(ServerSocket serverSocket, String encoding, String name) throws ReasonException {
		this((String)null,0,serverSocket,encoding,name);
	}
	
	/**
	 * Records this object as the JVM-wide instance. A second construction throws RuntimeException
	 * after the superclass and name are set up, so the first instance stays in s_appServer.
	 */
	public ApplicationServer(String version, int minClientBuild, ServerSocket serverSocket, String encoding, String name) throws ReasonException {
		super(version,minClientBuild,encoding);
		setName(name);
		m_serverSocket = serverSocket;
		if(s_appServer != null) throw new RuntimeException("Only one ApplicationServer can exist within a JVM.");
		s_appServer = this;
	}
	
	/**
	 * main starts the finance proxy only when a proxy name is given and this returns non-null.
	 */
	public abstract Router getFinanceRouter() throws ReasonException;

	/**
	 * Blocks for good, accepting connections; only an IOException from accept ends the loop. If
	 * opening the streams or probing them fails, the error is logged, the socket is closed and the
	 * loop moves on. Streams that isSAXStream rejects are closed without a reply.
	 */
	public void handleRequests() throws IOException{
		if(m_serverSocket == null) return;
		while(true){
			Socket socket = m_serverSocket.accept();
			InputStream is;
			OutputStream os;
			boolean isSax;
			try{
				is = socket.getInputStream();
				os = socket.getOutputStream();
				isSax = isSAXStream(is);
			}catch(Exception q){
				dumpException(new Exception("ServerFailed on "+socket.getLocalSocketAddress()+" <-> "+socket.getRemoteSocketAddress(),q));
				try{
					socket.close();
				}catch(Exception r){
				}
				continue;
			}
			if(isSax){
				// Each SAX connection runs on a pooled thread, so one slow client does not hold up
				// the accept loop.
				handleRequest(is,os,true,socket.getInetAddress());
			}else{
				try{
					socket.close();
				}catch(Exception r){
				}
			}
		}				
	}

	/**
	 * Can also be used without a socket. With newThread false, the request runs to the end before
	 * this returns, including closing both streams.
	 */
	public void handleRequest(InputStream is, OutputStream os, boolean newThread, InetAddress clientIp) throws IOException{
		ApplicationServer.Request request = newRequest();
		request.setClientIpAddress(clientIp);
		request.setInputStream(is);
		request.setOutputStream(os);
		if(newThread){
			ThreadPool.submit(request);
		}else{
			request.run();
		}
	}

	/**
	 * Gets the raw streams so an implementation can exchange extra data with the client. When it
	 * is called, the passwords have already been passed through StringDecrypt and userIPAddr is
	 * filled in. Setting response.value is optional, because null is turned into AUTH_OK.
	 */
	public abstract void authenticate(InputStream is, AppServerRequest.LiteAuthenticate.Request request, OutputStream implicitResponse, AppServerResponse.LiteAuthenticate.Response response) throws ReasonException;

	public void logoff(AppServerRequest.Logoff.Request request, AppServerResponse.Logoff.Response response) throws ReasonException {}
	
	/**
	 * Sent to the name server at registration, both for this server and for the finance proxy.
	 */
	public String getPasswordEncoding(){
		return "TwoWay";
	}
	
	/**
	 * getSchemas looks for a schemas folder directly under this directory before falling back to a
	 * bundled resource.
	 */
	public abstract String getInstallationDirectory();

	/**
	 * Passed to Router.nsvRegister along with the password encoding and principal.
	 */
	public boolean getLdapAuthentication() {
		return false;
	}
	
	public String getAppServerPrincipal() throws ReasonException {
		return null;
	}
	
	/**
	 * Factory hook: override it to return a Request subclass, for example one that overrides
	 * createEnvironment, warmUp or createRequestHandler.
	 */
	public Request newRequest(){
		return new Request();
	}
	
	private void setName(String name){
		m_name = name;
	}

	public String getName(){
		return m_name;
	}

	/**
	 * Returns null when the local host name cannot be resolved.
	 */
	public static String getCanonicalHostName(){
		try{
			return InetAddress.getLocalHost().getCanonicalHostName();
		}catch(UnknownHostException e){
			return null;
		}
	}	
	
	/**
	 * When this is true, run strips namespaces from functional responses unless the client asked
	 * for them through SetEnvironment. SetEnvironment also reports requestNamespaces as "true".
	 */
	public boolean stripNamespacesDefault(){
		return false;
	}
	
	/**
	 * Chooses the directories and files that Zip.zipOut packs for getSchemas. Directories are
	 * matched only by backslash-separated path suffix. The accepted ones are the private and
	 * public roots, public/<appID> and any directory directly under it, private/common and
	 * private/common/usermaster. When the app ID is "common", public/finance and the directories
	 * directly under it are accepted as well.
	 */
	private class SchemaFilter implements FileFilter{
		public boolean accept(File pathname) {
			if(pathname.isDirectory()){
				if(pathname.getPath().endsWith("\\schemas\\private")){
					return true;
				}else if(pathname.getPath().endsWith("\\schemas\\public")){
					return true;
				}else if(pathname.getPath().endsWith("\\schemas\\public\\"+ApplicationServer.this.getAppID())){
					return true;
				}else if(pathname.getPath().endsWith("\\schemas\\private\\common")){
					return true;
				}else if(pathname.getPath().endsWith("\\schemas\\public\\"+ApplicationServer.this.getAppID()+"\\"+pathname.getName())){
					return true;
				}else if(pathname.getPath().endsWith("\\schemas\\private\\common\\usermaster")){
					return true;
					
				}else if(ApplicationServer.this.getAppID().equals("common")){
					if(pathname.getPath().endsWith("\\schemas\\public\\finance")){
						return true;
					}else if(pathname.getPath().endsWith("\\schemas\\public\\finance\\"+pathname.getName())){
						return true;
					}
				}
				return false;
			}else{
				// Non-directories are kept by extension alone. The name is lower-cased first, so
				// ".XSD" also matches.
				return pathname.getName().toLowerCase().endsWith(".xsd");
			}
		}		
	}

	/**
	 * Holds the state of one connection: the buffered streams, the attachments in both directions,
	 * the token and options from SetEnvironment, and the locale. One Request serves every document
	 * sent on its connection, so this state carries over from one pass of run to the next.
	 */
	public class Request implements Runnable {
		
		private InputStream m_is;
		private OutputStream m_os;
    
		private Server.ResponseHandler m_responseHandler;
    
		/**
		 * Attachments received from the client, keyed by reference. When a reference is received
		 * again, the earlier temporary file is deleted; endRequest deletes the rest.
		 */
		private final Map<String,RequestAttachment> m_requestAttachments = new HashMap<String,RequestAttachment>();
    
		/**
		 * Attachments to send, keyed by reference. They must be set before the response writer
		 * asks for them through sendingAttachment.
		 */
		private final Map<String,ResponseAttachment> m_responseAttachments = new HashMap<String,ResponseAttachment>();
    
		/**
		 * Stays null until SetEnvironment calls createEnvironment. run refuses functional
		 * documents while it is null.
		 */
		protected String m_token;

		/**
		 * Raw strings from SetEnvironment. Only the exact value "true" turns each option on; null
		 * or any other text leaves it off.
		 */
		protected String m_responseNamespaces;
		protected String m_translateReasons;
		private InetAddress m_clientIp;
    
		public void setClientIpAddress(InetAddress clientIp){
			m_clientIp = clientIp;
		}
		private Locale m_locale = Locale.getDefault();

		/**
		 * Needs an active functional document, because m_responseHandler is only set between
		 * startDocument and the end of receive.
		 */
		protected void setLocale(Locale locale){
			m_locale = locale;
			m_responseHandler.setLocale(locale);
		}
		
		public Locale getLocale(){
			return m_locale;
		}
		
		private void setOutputStream(OutputStream os){
			m_os = os;
		}

		private void setInputStream(InputStream is){
			m_is = new BufferedInputStream(is);
		}

		/**
		 * Setting the same reference twice is allowed only with the very same stream object,
		 * compared by identity. A different stream raises ATTACHMENT_ALREADY_SET and the first
		 * stream stays.
		 */
		public void setResponseAttachment(String ref, InputStream is, int size) throws ReasonException{
			ResponseAttachment responseAttachment = m_responseAttachments.get(ref);
			if(responseAttachment != null){
				if(responseAttachment.getInputStream() != is){
					throw new ReasonException(EXCEPTION_ATTACHMENT_ALREADY_SET,new Object[]{ref});
				}
			}else{
				m_responseAttachments.put(ref,new ResponseAttachment(is,ref,size));
			}
		}
    	
		public boolean isResponseAttachmentPresent(String ref){
			return m_responseAttachments.containsKey(ref);
		}

		/**
		 * Each call opens a fresh stream over the stored bytes. An unknown reference raises
		 * ATTACHMENT_NOT_RECEIVED.
		 */
		public InputStream getRequestAttachment(String ref) throws ReasonException{
			RequestAttachment ra = m_requestAttachments.get(ref);
			if(ra == null) throw new ReasonException(EXCEPTION_ATTACHMENT_NOT_RECEIVED,new Object[]{ref});
			return ra.getInputStream();
		}
		
		/**
		 * The size comes from the length of the temporary file.
		 */
		public int getRequestAttachmentSize(String ref) throws ReasonException{
			RequestAttachment ra = m_requestAttachments.get(ref);
			if(ra == null) throw new ReasonException(EXCEPTION_ATTACHMENT_NOT_RECEIVED,new Object[]{ref});
			return ra.getSize();
		}

		public boolean isESIRequest(){
			return false;
		}
	    
		/**
		 * Override point for setting up a session from the SetEnvironment token. The default only
		 * stores the token, which is what unlocks functional documents in run.
		 */
		public void createEnvironment(String token) throws ReasonException{
			m_token = token;
		}
	    
		public void warmUp() throws ReasonException{}
		
		/**
		 * Default handler for non-control documents, built over a SAX serializer that writes to
		 * standard output. Subclasses override it to really process requests.
		 */
		public Server.RequestHandler createRequestHandler(){
			return new RequestHandler(ParserUtil.getSAXSerializer(new BufferedWriter(new OutputStreamWriter(System.out))),null,null);	
		}
	
		public DocumentHandler getResponseHandler(){
			return m_responseHandler;
		}
    	
		public ApplicationServer getApplicationServer(){
			return ApplicationServer.this;
		}
	
		public boolean responseNamespacesRequested(){
			return m_responseNamespaces!=null&&m_responseNamespaces.equals("true");
		}
	
		public boolean translateReasonsRequested(){
			return m_translateReasons!=null&&m_translateReasons.equals("true");
		}
    	
		/**
		 * Serves documents one after another until the stream ends or a control document yields no
		 * object. Each pass reads up to 512 bytes and parses only that prefix with NounHandler to
		 * learn the root element. It then gives the prefix plus the rest of the stream to receive
		 * with the chosen handler. Functional documents stream their response while they are read;
		 * control documents are read whole and answered with send.
		 */
		public void run(){
			try{
				while(true){
					NounHandler nounHandler = new NounHandler();
					byte[] requestData = new byte[512];
					// The root element's start tag must fall within the bytes of this single read,
					// because getRequestHandler needs m_rootElement to be set.
					int requestDataLength = m_is.read(requestData);
					// -1 means the client closed its side, and the finally block then closes both
					// streams.
					if(requestDataLength == -1) return;
					// Passed to receive for functional documents, so incoming attachments are
					// stored in m_requestAttachments through receivingAttachment.
					IAttachmentsHandler attachmentSiteImpl = new AttachmentsHandlerImpl();
					new ASVSAXReader(nounHandler,getEncoding(),null,false).read(requestData,0,requestDataLength);
					DocumentHandler requestHandler = nounHandler.getRequestHandler();
					if(!(requestHandler instanceof Server.AppServerRequestHandler)){
						if(requestHandler instanceof Server.RequestHandler){
							if(m_token==null) throw new RuntimeException("Fatal error. A valid token has not be received by this request.");
							// Strip namespaces only if the application server wants this and the client hasn't asked for them
							boolean stripNamespaces = true;
							if(!stripNamespacesDefault() || responseNamespacesRequested()){
								stripNamespaces = false;
							}
							Timings.push("Start of Functional call");
							IAttachmentsHandler reqAttachmentSiteImpl = new AttachmentsHandlerImpl();
							// The writer gets its own attachments handler, so it can pull response
							// attachments by reference through sendingAttachment.
							m_responseHandler = new ResponseHandler(new ASVSAXWriter(m_os,getEncoding(),null,reqAttachmentSiteImpl,true,stripNamespaces));
							if(translateReasonsRequested()) m_responseHandler.translateReasons();
							m_responseHandler.startDocument();
							// The prefix already consumed is passed back, so the handler sees the
							// whole document.
							receive(m_is,requestHandler,attachmentSiteImpl,requestData,requestDataLength);
							m_responseHandler.endDocument();
							// The writer belongs to one document; the next functional document
							// gets a new one.
							m_responseHandler = null;
							Timings.pop("End of Functional call");
							// Goes on to the next document on the same connection.
							continue;
						}else{
							throw new RuntimeException("Fatal error. Unable to obtain a handler for this request.");
						}
					}
					// Control documents carry no attachments, so no attachments handler is passed.
					receive(m_is,requestHandler, null, requestData, requestDataLength);
					Object requestObject = ((AppServerRequestHandler) requestHandler).getRequest();
					// A null request object ends the connection through the finally block.
					if(requestObject==null) return;
					// The error-service and AppServerRequest checks are independent, so one object
					// could answer both.
					if(requestObject instanceof ErrorServiceRequest){
						Timings.push("Start of ErrorService call");
						ErrorServiceRequest request = (ErrorServiceRequest)requestObject;
						send(m_os, "ErrorServiceResponse", handleErrorService(request));
						Timings.pop("End of ErrorService call");
					}
					if(requestObject instanceof AppServerRequest){
						AppServerRequest request = (AppServerRequest)requestObject;
						AppServerResponse response = new AppServerResponse();
						// Only one part is served per request, and the first non-null one wins in
						// this order.
						if(request.setEnvironment != null){
							// ---------- SetEnvironment ----------
							Timings.push("Start of SetEnvironment call");
							response.setEnvironment = new AppServerResponse.SetEnvironment();
							response.setEnvironment.response = new AppServerResponse.SetEnvironment.Response();
							try{
								m_responseNamespaces = request.setEnvironment.request.responseNamespaces;
								m_translateReasons = request.setEnvironment.request.translateReasons;
								ClientInfo.setCurrentRoute(Route.valueOf(request.setEnvironment.request.route));
								createEnvironment(request.setEnvironment.request.token);
								// Tells the client whether this server strips namespaces by
								// default.
								response.setEnvironment.response.requestNamespaces = stripNamespacesDefault()?"true":"false";
								response.setEnvironment.response.value = "0";
							}catch(ReasonException r){
								ReasonException.dumpException(r);
								response.setEnvironment.response.reason = createReason(r);
							}
							Timings.pop("End of SetEnvironment call");
						}else if(request.liteAuthenticate != null){
							// ---------- LiteAuthenticate ----------
							Timings.push("Start of LiteAuthenticate call");
							response.liteAuthenticate = new AppServerResponse.LiteAuthenticate();
							response.liteAuthenticate.response = new AppServerResponse.LiteAuthenticate.Response();
							try{
								// The password, and any change-password value, go through
								// StringDecrypt with the server encoding before authenticate sees
								// them.
								request.liteAuthenticate.request.password = StringDecrypt.decrypt(request.liteAuthenticate.request.password, getEncoding());
								if(request.liteAuthenticate.request.changePassword != null){
									request.liteAuthenticate.request.changePassword.password = StringDecrypt.decrypt(request.liteAuthenticate.request.changePassword.password, getEncoding());
								}
								ClientInfo.setCurrentRoute(Route.valueOf(request.liteAuthenticate.request.route));
								// When the client did not send its own address, the peer address
								// given to handleRequest fills it in.
								if(StringUtil.isNullOrEmpty(request.liteAuthenticate.request.userIPAddr)) request.liteAuthenticate.request.userIPAddr = m_clientIp.getHostAddress();
								authenticate(m_is, request.liteAuthenticate.request, m_os, response.liteAuthenticate.response);
								if(response.liteAuthenticate.response.value==null) response.liteAuthenticate.response.value = Integer.toString(AUTH_OK);
							}catch(ReasonException r){
								response.liteAuthenticate.response.reason = createReason(r);
							}
						Timings.pop("End of LiteAuthenticate call");
						// ---------- WarmUp ----------
						}else if(request.warmUp != null){
							Timings.push("Start of WarmUp call");
							response.warmUp = new AppServerResponse.WarmUp();
							response.warmUp.response = new AppServerResponse.WarmUp.Response();
							try{
								warmUp();
							}catch(ReasonException r){
								response.warmUp.response.reason = createReason(r);
							}
							Timings.pop("End of WarmUp call");
						// ---------- reset ----------
						}else if(request.reset != null){
							// Reset answers with an empty response and changes no state.
							Timings.push("Start of reset call");
							response.reset = new AppServerResponse.Reset();
							response.reset.response = new AppServerResponse.Reset.Response();
							Timings.pop("End of reset call");
						// ---------- Logoff ----------
						}else if(request.logoff != null){
							Timings.push("Start of Logoff call");
							response.logoff = new AppServerResponse.Logoff();
							response.logoff.response = new AppServerResponse.Logoff.Response();
							try{
								logoff(request.logoff.request,response.logoff.response);
							}catch(ReasonException r){
								response.logoff.response.reason = createReason(r);
							}
							Timings.pop("End of Logoff call");
						// ---------- GetSchemas ----------
						}else if(request.getSchemas != null){
							// No catch is needed here, because getSchemas reports failures in the
							// reason of its response.
							response.getSchemas = new AppServerResponse.GetSchemas();
							response.getSchemas.response = getSchemas(request.getSchemas.request);
						}						
						// Sends one AppServerResponse carrying only the part that matches the
						// request; if no part matched, it is sent empty.
						send(m_os,"AppServerResponse",response);
					}
				}
			}catch(SocketException se){
				// A socket error means the client is gone, so it is only logged.
				dumpException(se);
			}catch(ASVSAXWriterException se){
				Exception exception = se.getException();
				if(exception instanceof SocketException){
					dumpException(exception);
				}else{
					sendException(exception);
				}
			}catch(Exception e){
				sendException(e);
			}finally{
				// ensure that the current route can't 'leak' between requests & especially error service requests
				ClientInfo.clearCurrent();
				// Closing both streams ends the connection, so each run serves exactly one
				// connection.
				try{
					m_is.close();
					m_os.close();
				}catch(IOException e){
					dumpException(e);
				}
				Timings.flush();
			}
		}
		
		/**
		 * Prefers a schemas folder under the installation directory and zips it through
		 * SchemaFilter into Base64. Otherwise it Base64-encodes the bundled <appID>_schemas.zip
		 * resource as it is. If neither exists, the response carries neither schemas nor a reason.
		 * Any failure sets an ATTACHMENT_NOT_GENERATED reason naming the directory.
		 */
		private AppServerResponse.GetSchemas.Response getSchemas(AppServerRequest.GetSchemas.Request request){
			AppServerResponse.GetSchemas.Response response = new AppServerResponse.GetSchemas.Response();
			String schemaDirectory = getInstallationDirectory()+"/schemas";
			if(new File(schemaDirectory).isDirectory()){
				try{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					Zip.zipOut(new Base64OutputStream(bos,Base64StreamOption.ENCODE),schemaDirectory,new SchemaFilter());	
					// Base64.getEncoding names the charset used to turn the encoded bytes into a
					// string.
					response.schemas = bos.toString(Base64.getEncoding());
				}catch(Exception e){
					response.reason = createReason(new ReasonException(EXCEPTION_ATTACHMENT_NOT_GENERATED,new Object[]{schemaDirectory}));
				}
			}else{
				InputStream input = null;
				try{
					// s_appServer is the same object as the enclosing server, because only one may
					// exist.
					input = getClass().getResourceAsStream("/"+s_appServer.getAppID()+"_schemas.zip");
					if(input != null){
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						Base64OutputStream os = new Base64OutputStream(bos,Base64StreamOption.ENCODE);
						byte[] data = new byte[8192];
						int count;
						// Stops on a count of 0 or -1.
						while((count=input.read(data))>0){
							os.write(data,0,count);
						}
						// Closed before bos is read, so that all encoded output has been written
						// into it.
						os.close();
						response.schemas = bos.toString(Base64.getEncoding());
					}
				}catch(Exception e){
					response.reason = createReason(new ReasonException(EXCEPTION_ATTACHMENT_NOT_GENERATED,new Object[]{schemaDirectory}));
				}finally{
					if(input != null){
						try{
							input.close();
						}catch(IOException e){
						}
					}
				}				
			}
			// A reason always wins over partly built schemas.
			if(response.reason != null) response.schemas = null;
			return response;
		}

		/**
		 * Logs e, wraps it under CORE_UNEXPECTED_ERROR_REQUEST, writes it as a fatal reason
		 * through the current response writer and then ends that document. Any failure inside this
		 * method is only logged.
		 */
		private void sendException(Exception e){
			try{
				dumpException(e);
				ReasonException re = ReasonException.wrapException(e, ":%CORE_UNEXPECTED_ERROR_REQUEST", new Object[0]);
				m_responseHandler.sendFatal(createReason(re));
				m_responseHandler.endDocument();
	    		}catch(Exception ee){
				// give up - fatal error has already occurred, but there's nothing more we can do.
				dumpException(ee);
			}finally{
				Timings.flush();
			}
		}
		
		/**
		 * Deletes the temporary file of every received attachment and forgets them. After this,
		 * getRequestAttachment fails for every reference.
		 */
		public void endRequest(){
			for(RequestAttachment attachment:m_requestAttachments.values()){
				if(attachment.m_temporaryFile != null){
					attachment.m_temporaryFile.delete();
				}
			}
			m_requestAttachments.clear();
		}

		/**
		 * Records the first element name it sees. It is fed only the first chunk that run reads.
		 */
		private class NounHandler extends HandlerBase{
			
			private String m_rootElement;
			
			public void startElement(String name, AttributeList attributeList) throws SAXException{
				if(m_rootElement==null){
					m_rootElement=name;
				}
			}
			
			public DocumentHandler getRequestHandler(){
				// These three root names are control documents that are read into objects. Any
				// other root goes to the overridable createRequestHandler.
				if(m_rootElement.equals("AppServerRequest")||m_rootElement.equals("ErrorServiceRequest")||m_rootElement.equals("NameServerRequest")){
					return new AppServerRequestHandler();
				}else{
					return createRequestHandler();
				}
			}			
		
		}
    	
		// This is per request...
		class AttachmentsHandlerImpl implements IAttachmentsHandler {

			/**
			 * Rewinds with reset so the same stream can be sent again. If the stream cannot reset,
			 * the error is ignored and sending starts wherever the stream stands.
			 */
			public IAttachmentSending sendingAttachment(String ref) throws ReasonException {
				ResponseAttachment ra = m_responseAttachments.get(ref);
				if(ra == null){
					throw new ReasonException(EXCEPTION_ATTACHMENT_NOT_GENERATED,new Object[]{ref});
				}else{
					// rewind in case the stream has already been read
					try{
						ra.getInputStream().reset();
					}catch(Exception e){
					}
					return ra;
				}
			}

			/**
			 * Each receipt of a reference replaces the earlier entry and deletes its temporary
			 * file first.
			 */
			public IAttachmentReceiving receivingAttachment(String ref) throws ReasonException {
				RequestAttachment ra = new RequestAttachment(ref);
				RequestAttachment previous = m_requestAttachments.put(ref,ra);
				if(previous != null && previous.m_temporaryFile != null){
					previous.m_temporaryFile.delete();
				}
				return ra;
			}
			
		}

		/**
		 * Stores received bytes in a temporary file with the prefix "coda", created at
		 * construction. A failure to create it raises ATTACHMENT_RECEIVE_FAILED.
		 */
		class RequestAttachment implements IAttachmentReceiving {
    		
			private String m_ref;
			private ByteArrayOutputStream m_baos;
			private File m_temporaryFile;
    		
			RequestAttachment(String ref) throws ReasonException{
				m_ref = ref;
				try{
					m_temporaryFile = File.createTempFile("coda",null);
				}catch(IOException e){
					throw ReasonException.wrapException(e, EXCEPTION_ATTACHMENT_RECEIVE_FAILED, new Object[0]);
				}
			}
   
			/**
			 * Each call opens a new FileOutputStream, which truncates the file, so only the last
			 * content written is kept.
			 */
			public OutputStream getOutputStream() throws ReasonException {
				try{
					if(m_temporaryFile != null){
						return new FileOutputStream(m_temporaryFile);
					}else{
						m_baos = new ByteArrayOutputStream();
						return m_baos;
					}
				}catch(IOException e){
					throw ReasonException.wrapException(e,EXCEPTION_ATTACHMENT_RECEIVE_FAILED,new Object[0]);
				}
			}
        	
			/**
			 * Each call returns a new stream, so readers do not share a position.
			 */
			private InputStream getInputStream() throws ReasonException {
				try{
					if(m_temporaryFile != null){
						return new FileInputStream(m_temporaryFile);
					}else{
						return new ByteArrayInputStream(m_baos.toByteArray());
					}
				}catch(IOException e){
					throw ReasonException.wrapException(e,EXCEPTION_ATTACHMENT_READ_FAILED,new Object[0]);
				}
			}
        	
			public int getSize(){
				int size=(int)m_temporaryFile.length();
				return size;
			}

			/**
			 * Equality and hash both use the reference string, matching the map key.
			 */
			public int hashCode(){
				return m_ref.hashCode();
			}
			
			public boolean equals(Object object){
				if(object instanceof ApplicationServer.Request.RequestAttachment) return ((RequestAttachment)object).m_ref.equals(m_ref);
				return false;
			}
			
			public String getRef(){
				return m_ref;
			}
				
		}
		
		/**
		 * Wraps a stream to send. hasSize tells the writer whether getLength holds a real value;
		 * the two-argument constructor leaves it false and the length 0.
		 */
		class ResponseAttachment implements IAttachmentSending {

			private InputStream m_raIs;
			private int m_size;
    		private boolean m_hasSize;
    		
			public ResponseAttachment(InputStream is, String ref){
				m_raIs = is;
    			m_hasSize = false;
    		}
    	
			public ResponseAttachment(InputStream is, String ref, int size){
				m_raIs = is;
				m_size = size;
    			m_hasSize = true;
    		}
    	
			public InputStream getInputStream() throws ReasonException{
				return m_raIs;
			}
        	
			public boolean hasSize(){
				return m_hasSize;
			}
  
			public int getLength(){
        	return m_size;
    	}

		}

	}

	/**
	 * Publishes this server under lsvName with its addresses, port, encoding, app ID and
	 * authentication settings. unregister removes it by the constructor's name, and main passes
	 * the same name to both.
	 */
	public void register(String nsvAddress, int nsvPort, String lsvName, String[] lsvAddress, int lsvPort) throws ReasonException{
		Router.nsvRegister(nsvAddress,nsvPort,lsvName,lsvPort,lsvAddress,getEncoding(),getAppID(),getPasswordEncoding(),getLdapAuthentication(),getAppServerPrincipal());
	}

	public void unregister(String nsvAddress, int nsvPort) throws ReasonException{
		Router.nsvUnregister(nsvAddress,nsvPort,m_name);
	}

	/**
	 * Loads the class by name and calls its (ServerSocket, String, String) constructor. The
	 * constructor chain stores the result in s_appServer, which main uses instead of the return
	 * value.
	 */
	public static ApplicationServer create(String appServerClassName, ServerSocket serverSocket, String encoding, String name) 
		throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, ReasonException{
		Class<?> appServerClass = Class.forName(appServerClassName);
		Constructor<?> constructor = appServerClass.getConstructor(new Class[]{ServerSocket.class, String.class, String.class});
		return (ApplicationServer)constructor.newInstance(new Object[]{serverSocket, encoding, name});
	}

	public static void main(String[] args){
		boolean exceptionThrown = false; 
		if(args.length == 0){
			System.err.println("usage: "+ApplicationServer.class.getName()+" <application-server-class-name> <logical-server-name> <name-server-port> [<name-server-hostname>] [financeProxyName [financeProxyPort]]");
			return;
		}
		// Between three and ten arguments are accepted.
		if(args.length < 3 || args.length > 10){
			System.err.println(
				"usage: "
					+args[0]
					+" <logical-server-name> <name-server-port> [<name-server-hostname>]"
					+" [<encoding>] [<lsv-port>] [<backlog>]"
					+" [<address[,address,...]>]"
					+" [financeProxyName [financeProxyPort]]"
			);
			return;
		}
		String appServerImpl = args[0];
		String appServerName = args[1];
		int nsvPort = Integer.parseInt(args[2]);
		String nsvHost = getParam(args,3,DEFAULT_NSV_HOSTNAME);
		String encoding = getParam(args,4,DEFAULT_ENCODING);
		int lsvPort = Integer.parseInt(getParam(args,5,DEFAULT_LSV_PORT));
		int backlog = Integer.parseInt(getParam(args,6,DEFAULT_LSV_BACKLOG));
		String address = getParam(args,7,null);
		String financeProxyName = getParam(args,8,null);
		int financeProxyPort = Integer.parseInt(getParam(args,9,"0"));
		// A host of "auto" starts a name server in this process on nsvPort and registers against
		// localhost.
		boolean automaticNsv = nsvHost != null && nsvHost.equals("auto");
		if(automaticNsv) nsvHost = "localhost";
		boolean registeredServer = false;
		boolean registeredProxy = false;
		try{
			String[] addresses;
			String addressString;
			if(address == null){
				addresses = new String[]{InetAddress.getLocalHost().getHostAddress()};
				addressString = addresses[0];
			}else{
				ArrayList<String> list = new ArrayList<>();
				int index = 0;
				int start = 0;
				while(index >= 0){
					index = address.indexOf(",",start);
					String part = index >= 0 ? address.substring(start,index) : address.substring(start);
					InetAddress[] inets = InetAddress.getAllByName(part);
					for(int i=0; i<inets.length; i++){
						list.add(inets[i].getHostAddress());
					}
					start = index + 1;
				}
				addresses = new String[list.size()];
				list.toArray(addresses);
				if(addresses.length == 0){
					addressString = "<none>";
				}else if(addresses.length == 1){
					addressString = addresses[0];
				}else{
					// Several addresses print as {a,b,c} in the startup line.
					addressString = "{";
					for(int i=0; i<addresses.length-1; i++){
						addressString += addresses[i]+",";						
					}
					addressString += addresses[addresses.length-1]+"}";
				}
			}
			if(automaticNsv){
				Thread nsvThread = new Thread(new NameServerThread(nsvPort),"Name Server");
				// A daemon thread, so it does not keep the JVM running once main ends.
				nsvThread.setDaemon(true);
				nsvThread.start();
			}
			// The real port is read back because a requested port of 0 binds a free one.
			ServerSocket appServerSocket = new ServerSocket(lsvPort,backlog);
			lsvPort = appServerSocket.getLocalPort(); // in case port number was specified as zero (0)
			create(appServerImpl,appServerSocket,encoding,appServerName);
			// The proxy is registered under the app ID "finance", with the same addresses,
			// encoding and authentication settings as the main server.
			if(!StringUtil.isNullOrEmpty(financeProxyName) && s_appServer.getFinanceRouter() != null){
				FinanceProxyServer financeProxyServer = new FinanceProxyServer(financeProxyPort,backlog);
				financeProxyPort = financeProxyServer.getLocalPort(); // in case port number was specified as zero (0);
				Router.nsvRegister(nsvHost,nsvPort,financeProxyName,financeProxyPort,addresses,encoding,"finance",s_appServer.getPasswordEncoding(),s_appServer.getLdapAuthentication(),s_appServer.getAppServerPrincipal());
				registeredProxy = true;
				Thread financeProxyThread = new Thread(financeProxyServer,"FinanceProxyServer");
				financeProxyThread.setDaemon(true);
				financeProxyThread.start();
				System.out.println("Server :-"+financeProxyName+"@"+nsvHost+":"+nsvPort+" "+encoding+" "+addressString+":"+financeProxyPort);
			}
			s_appServer.register(nsvHost,nsvPort,appServerName,addresses,appServerSocket.getLocalPort());
			// flag immediately so the following finally will do a best effort to unregister from name server.
			registeredServer = true; 
			System.out.println("Server :-"+appServerName+"@"+nsvHost+":"+nsvPort+" "+encoding+" "+addressString+":"+lsvPort);
			System.out.println("Handling requests...");
			// Blocks until accept fails.
			s_appServer.handleRequests();
		}catch(Exception e){
			exceptionThrown = true;
			dumpException(e);
		}finally{
			// Unregisters only what was registered. A failure here still sets the exit status.
			if(registeredServer){
				try{
					s_appServer.unregister(nsvHost,nsvPort);
				}catch(Exception e){
					exceptionThrown = true;
					dumpException(e);
				}
			}
			if(registeredProxy){
				try{
					Router.nsvUnregister(nsvHost,nsvPort,financeProxyName);
				}catch(Exception e){
					exceptionThrown = true;
					dumpException(e);
				}
			}
		}
		// Exits with status 1 after any exception; otherwise main returns normally.
		if(exceptionThrown) System.exit(1);
	}
	
	/**
	 * Returns args[argNum] unless it is missing, empty or "-", in which case it returns
	 * defaultValue. For example, with four arguments and args[3] equal to "-", index 3 and every
	 * later index get their defaults.
	 */
	private static String getParam(String[] args, int argNum, String defaultValue){
		return args.length > argNum && args[argNum].length() != 0 && !args[argNum].equals("-") ? args[argNum] : defaultValue;
	}

	public static ApplicationServer getInstance(){
		return s_appServer;
	}
	
	public int getPort(){
		return m_serverSocket.getLocalPort();
	}

	/**
	 * Runs NameServer.main on the given port on its own thread for the "auto" host mode.
	 */
	static class NameServerThread implements Runnable{

		private final int m_port;
		
		public NameServerThread(int port){
			m_port = port;
		}

		public void run(){
			NameServer.main(new String[]{Integer.toString(m_port)});
		}

	}
	
}
