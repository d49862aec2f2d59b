package standin;

import com.telsara.core.ReasonException;
import com.telsara.xml.router.Router;
import com.telsara.xml.router.TinyClasses.AppServerRequest;
import com.telsara.xml.router.TinyClasses.AppServerResponse;
import com.telsara.xml.server.ApplicationServer;
import com.telsara.xml.server.Server;
import com.telsara.xml.server.transaction.CoordinatorFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Stands in for the application server, another product, that ApplicationServer.main loads by
 * class name. It accepts the password that the system property standin.password sets, ships the
 * schemas under the directory that standin.installationDirectory names, and answers each
 * functional request by echoing it, its root renamed from ...Request to ...Response. Its finance
 * router goes to the logical server that standin.financeServer names as name@nsv-host:nsv-port,
 * and it hands the transaction service stand-in to CoordinatorFactory.
 */
public class StandInApplicationServer extends ApplicationServer{

	public StandInApplicationServer(ServerSocket serverSocket, String encoding, String name) throws ReasonException {
		super(serverSocket,encoding,name);
		CoordinatorFactory.setInstance(new StandInCoordinatorFactory());
	}

	public String getAppID(){
		return "standin";
	}

	public String getInstallationDirectory(){
		return System.getProperty("standin.installationDirectory");
	}

	public void authenticate(InputStream is, AppServerRequest.LiteAuthenticate.Request request, OutputStream implicitResponse, AppServerResponse.LiteAuthenticate.Response response) throws ReasonException {
		if(!System.getProperty("standin.password").equals(request.password)){
			response.value = Integer.toString(AUTH_INVALID_SIGNON);
			return;
		}
		response.token = "token-"+request.user;
		response.codaUser = request.user;
	}

	public Router getFinanceRouter() throws ReasonException {
		String server = System.getProperty("standin.financeServer");
		if(server == null) return null;
		int at = server.indexOf('@');
		int colon = server.lastIndexOf(':');
		return new Router(server.substring(at+1,colon),Integer.parseInt(server.substring(colon+1)),server.substring(0,at));
	}

	public ApplicationServer.Request newRequest(){
		return new EchoRequest();
	}

	class EchoRequest extends ApplicationServer.Request{

		public Server.RequestHandler createRequestHandler(){
			return new RequestHandler(new EchoHandler(this),null,null);
		}

	}

	/**
	 * Passes each event to the request's response handler, which is set only once the functional
	 * call starts, renaming the root element. An Attachment element with a ref is passed on at its
	 * end, once its request attachment has been received, which is then set as the response
	 * attachment of the same ref.
	 */
	static class EchoHandler extends HandlerBase{

		private final ApplicationServer.Request m_request;
		private int m_level;
		private AttributeListImpl m_attachment;

		EchoHandler(ApplicationServer.Request request){
			m_request = request;
		}

		public void startElement(String name, AttributeList attributes) throws SAXException{
			if("Attachment".equals(name) && attributes.getValue("ref") != null){
				m_attachment = new AttributeListImpl(attributes);
				m_level++;
				return;
			}
			m_request.getResponseHandler().startElement(m_level++ == 0 ? rename(name) : name,attributes);
		}

		public void characters(char[] chars, int start, int length) throws SAXException{
			m_request.getResponseHandler().characters(chars,start,length);
		}

		public void endElement(String name) throws SAXException{
			if(m_attachment != null){
				String ref = m_attachment.getValue("ref");
				try{
					m_request.setResponseAttachment(ref,m_request.getRequestAttachment(ref),m_request.getRequestAttachmentSize(ref));
				}catch(ReasonException e){
					throw new SAXException(e);
				}
				m_request.getResponseHandler().startElement(name,m_attachment);
				m_attachment = null;
			}
			m_request.getResponseHandler().endElement(--m_level == 0 ? rename(name) : name);
		}

		private static String rename(String name){
			return name.endsWith(SERVICE_REQUEST_SUFFIX) ? name.substring(0,name.length()-SERVICE_REQUEST_SUFFIX.length())+SERVICE_RESPONSE_SUFFIX : name;
		}

	}

}
