/*
 * Runs a name registry for a server cluster, mapping names to the registration data of a server.
 * Each connection first sends an ErrorServiceRequest, which is answered with a version check, and
 * then one NameServerRequest that enquires, registers or unregisters a name. The main method
 * serves these connections one at a time on the port given as its only argument, using the Cp1252
 * encoding.
 */
package com.telsara.xml.server;

import com.telsara.core.ReasonException;
import com.telsara.xml.router.TinyClasses;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Implements a NameServer for a server cluster
 *
 */
public class NameServer extends Server
{
   /**
    * Holds the latest registration for each name; registering a name again replaces the earlier
    * entry.
    */
   private final Hashtable<String, TinyClasses.NameServerRequest.Register.Request> m_registry = new Hashtable<String, TinyClasses.NameServerRequest.Register.Request>();

   public NameServer(String p_encoding) throws ReasonException
   {
      super(null,0,p_encoding);
   }

   @Override
   public String getAppID()
   {
      return "nsv";
   }

   /**
    * Expects the ErrorServiceRequest first and answers nothing if something else arrives. The
    * second message is answered only if it is a NameServerRequest, and only the first non-null of
    * enquire, register and unregister is handled.
    */
   public void handleRequest(InputStream p_in,OutputStream p_out) throws IOException,SAXException,IllegalAccessException,NoSuchFieldException
   {
      final AppServerRequestHandler requestHandler = new AppServerRequestHandler();
      receive(p_in,requestHandler);
      Object requestObject = requestHandler.getRequest();
      if (requestObject instanceof TinyClasses.ErrorServiceRequest)
      {
         final TinyClasses.ErrorServiceRequest request = (TinyClasses.ErrorServiceRequest)requestObject;

         TinyClasses.ErrorServiceResponse response = null;
         response = handleErrorService(request);

         send(p_out,"ErrorServiceResponse",response);
         receive(p_in,requestHandler);
         requestObject = requestHandler.getRequest();
         if (requestObject instanceof TinyClasses.NameServerRequest)
         {
            final TinyClasses.NameServerRequest nsRequest = (TinyClasses.NameServerRequest)requestObject;
            final TinyClasses.NameServerResponse nsResponse = new TinyClasses.NameServerResponse();

            if (nsRequest.enquire != null)
            {
               final TinyClasses.NameServerRequest.Register.Request registerRequest = m_registry.get(nsRequest.enquire.request.name);

               nsResponse.enquire = new TinyClasses.NameServerResponse.Enquire();
               nsResponse.enquire.response = new TinyClasses.NameServerResponse.Enquire.Response();

               if (registerRequest == null)
               {
                  // An unknown name is answered with only count "0" and no address.
                  nsResponse.enquire.response.count = "0";
               }
               else
               {
                  // The reply is built from the stored registration of that name, copying its
                  // port, address, encoding, count, application id and authentication details.
                  nsResponse.enquire.response.port = registerRequest.port;
                  nsResponse.enquire.response.address = new TinyClasses.NameServerResponse.Enquire.Response.Address();
                  nsResponse.enquire.response.address.iPAddr = registerRequest.address.iPAddr;
                  nsResponse.enquire.response.encoding = registerRequest.encoding;
                  nsResponse.enquire.response.count = registerRequest.count;
                  nsResponse.enquire.response.appID = registerRequest.appID;
                  nsResponse.enquire.response.passwordEnc = registerRequest.passwordEnc;
                  nsResponse.enquire.response.ldapAuthentication = registerRequest.ldapAuthentication;
                  nsResponse.enquire.response.appServerPrincipal = registerRequest.appServerPrincipal;
               }
            }
            else if (nsRequest.register != null)
            {
               m_registry.put(nsRequest.register.request.name,nsRequest.register.request);
               nsResponse.register = new TinyClasses.NameServerResponse.Register();
               nsResponse.register.response = new TinyClasses.NameServerResponse.Register.Response();
            }
            else if (nsRequest.unregister != null)
            {
               // Removing a name that is not registered changes nothing, yet an empty Unregister
               // response is still sent.
               m_registry.remove(nsRequest.unregister.request.name);
               nsResponse.unregister = new TinyClasses.NameServerResponse.Unregister();
               nsResponse.unregister.response = new TinyClasses.NameServerResponse.Unregister.Response();
            }
            send(p_out,"NameServerResponse",nsResponse);
         }
      }
   }

   public static void main(String[] p_argv)
   {
      if (p_argv.length != 1)
      {
         System.err.println("usage: " + NameServer.class.getName() + " <port-number>");
         return;
      }

      // A non-numeric argument throws NumberFormatException outside the try block, ending main
      // with that exception.
      final int nsvPort = Integer.valueOf(p_argv[0]).intValue();

      try
      {
         final NameServer nameServer = new NameServer("Cp1252");

         final ServerSocket serverSocket = new ServerSocket(nsvPort);
         // Connections are served strictly one after another on this thread, and each is closed
         // after a single exchange.
         while (true)
         {
            final Socket socket = serverSocket.accept();
            try
            {
               final InputStream is = socket.getInputStream();
               final OutputStream os = socket.getOutputStream();
               if (Server.isSAXStream(is))
                  nameServer.handleRequest(is,os);
            }
            catch (Exception x)
            {
               // A failure on one connection is logged and the loop goes on to the next
               // connection.
               Server.dumpException(x);
            }
            finally
            {
               try
               {
                  socket.close();
               }
               catch (IOException x)
               {
               }
            }
         }
      }
      catch (Exception x)
      {
         // Only a failure to create the server or to bind or accept on the socket ends main.
         Server.dumpException(x);
      }
   }
}
