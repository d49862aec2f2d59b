/*
 * Proxies SAX-framed XML requests arriving on a TCP port, either answering small AppServerRequest
 * and ErrorServiceRequest messages itself or forwarding everything else through the finance
 * Router. The selector loop in run accepts connections and waits for readable data. It then hands
 * the connection's Request to the thread pool, which reads in blocking mode. Request peeks at up
 * to 8192 bytes with ProxyHandler to choose a path, then rewinds the stream for the real parser.
 * When no buffered input is left, the worker puts the channel back in non-blocking mode, queues it
 * in m_pendingRequests and wakes the selector so it is watched again. The paired attribute filters
 * rewrite the transactioncoordinator attribute of forwarded responses to point at the local
 * coordinator.
 */
package com.telsara.xml.server;

import com.telsara.core.ReasonException;
import com.telsara.core.ThreadPool;
import com.telsara.core.io.BufferedInputStream;
import com.telsara.core.xml.EmptyAttributeList;
import com.telsara.xml.router.ASVSAXAttributeFilter;
import com.telsara.xml.router.ASVSAXReader;
import com.telsara.xml.router.Router;
import com.telsara.xml.router.TinyClasses;
import com.telsara.xml.server.transaction.CoordinatorFactory;
import com.telsara.xml.server.transaction.ICoordinator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * A {@link Runnable} to forward and process SAX requests with as little effort
 * as possible
 *
 */
public class FinanceProxyServer implements Runnable
{
   private final String             m_encoding;
   private final Router             m_router;

   private final Selector           m_selector;
   private final ServerSocket       m_serverSocket;
   /**
    * Requests handed back by worker threads once their buffered input is drained; the selector
    * thread drains this queue after each select and registers each channel again for reading.
    */
   private final ConcurrentLinkedQueue<Request> m_pendingRequests   = new ConcurrentLinkedQueue<Request>();
   /**
    * Maps each channel currently watched for reading to its Request, so per-connection state (the
    * SAX header flag and the environment) survives between bursts of traffic on the same
    * connection.
    */
   private final ConcurrentHashMap<SocketChannel, Request> m_managedRequests = new ConcurrentHashMap<SocketChannel, Request>();

   public FinanceProxyServer(int p_port,int p_backlog)
                             throws ReasonException,IOException
   {
      // The router and the character encoding come from the ApplicationServer singleton and are
      // shared by every connection this server handles.
      final ApplicationServer applicationServer = ApplicationServer.getInstance();
      m_router = applicationServer.getFinanceRouter();
      m_encoding = applicationServer.getEncoding();

      final ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
      // The channel must be non-blocking before it is registered with the selector, since register
      // rejects a blocking channel.
      serverSocketChannel.configureBlocking(false);
      m_serverSocket = serverSocketChannel.socket();
      m_serverSocket.bind(new InetSocketAddress(p_port),p_backlog);
      m_selector = Selector.open();
      serverSocketChannel.register(m_selector,SelectionKey.OP_ACCEPT);
   }

   /**
    * Reports the bound port, which is how a caller learns the actual port when the constructor was
    * given port 0.
    */
   public int getLocalPort()
   {
      return m_serverSocket.getLocalPort();
   }

   @Override
   public void run()
   {
      // Loops until select itself fails, which is the only way run returns.
      while(true)
      {
         try
         {
            m_selector.select();
         }
         catch (IOException x)
         {
            Server.dumpException(x);
            return;
         }

         Request request;
         // Handed-back channels are registered only after select returns; selection has then
         // already flushed their cancelled keys, so registering them again cannot hit a
         // still-cancelled key.
         while ((request = m_pendingRequests.poll()) != null)
         {
            final SocketChannel socketChannel = request.getSocketChannel();
            try
            {
               socketChannel.register(m_selector,SelectionKey.OP_READ);
            }
            catch (IOException x)
            {
               Server.dumpException(x);
               // A channel that cannot be registered, for instance because it was closed
               // meanwhile, is dropped and its Request forgotten.
               continue;
            }
            m_managedRequests.put(socketChannel,request);
         }

         final Iterator<SelectionKey> selectionKeys = m_selector.selectedKeys().iterator();
         while(selectionKeys.hasNext())
         {
            final SelectionKey selectionKey = selectionKeys.next();
            // The key must be removed from the selected set by hand, or the same readiness would
            // be reported again on the next pass.
            selectionKeys.remove();
            if (selectionKey.isReadable())
            {
               // Cancelling stops the selector from watching this channel while a worker owns it
               // and switches it to blocking mode; the worker registers it again afterwards
               // through m_pendingRequests.
               selectionKey.cancel();
               // Removing from the map both hands the same Request (with its saved environment) to
               // the pool and takes it out of the selector's bookkeeping.
               ThreadPool.submit(m_managedRequests.remove(selectionKey.channel()));
            }
            else if (selectionKey.isAcceptable())
            {
               try
               {
                  final SocketChannel socketChannel = m_serverSocket.accept().getChannel();
                  socketChannel.configureBlocking(false);
                  // A new connection gets a fresh Request, so it must pass the SAX stream check
                  // before anything else is read.
                  socketChannel.register(m_selector,SelectionKey.OP_READ);
                  m_managedRequests.put(socketChannel,new Request(socketChannel));
               }
               catch (IOException x)
               {
                  Server.dumpException(x);
                  continue;
               }
            }
         }
      }
   }

   /**
    * Wrapper class to hold information for when a request is handled by the
    * {@link FinanceProxyServer}
    *
    */
   class Request implements Runnable
   {
      /**
       * Serves as the read-ahead buffer size, the peek buffer size and the mark limit, so a peeked
       * prefix can never exceed what reset can replay.
       */
      private static final int READ_CHUNK_SIZE = 8192;
      private final SocketChannel m_socketChannel;
      /**
       * Set once the connection's SAX stream check has passed; later bursts on the same connection
       * skip the check.
       */
      private boolean             m_hadSaxHeader;
      /**
       * The last SetEnvironment request seen on this connection, passed to the router with every
       * forwarded request.
       */
      private TinyClasses.AppServerRequest.SetEnvironment.Request m_environment;

      public Request(SocketChannel p_socketChannel)
      {
         m_socketChannel = p_socketChannel;
      }

      public SocketChannel getSocketChannel()
      {
         return m_socketChannel;
      }

      @Override
      public void run()
      {
         Socket socket = m_socketChannel.socket();

         try
         {
            // Stream reads on a channel's socket require blocking mode, so this is undone before
            // the channel is handed back to the selector.
            m_socketChannel.configureBlocking(true);

            InputStream is = socket.getInputStream();

            if (!m_hadSaxHeader)
            {
               if (!Server.isSAXStream(is))
               {
                  // Returning here leaves socket non-null, so the finally block closes the
                  // connection.
                  return;
               }
               m_hadSaxHeader = true;
            }

            // we allow for 8 kb of read-ahead:
            is = new BufferedInputStream(is, READ_CHUNK_SIZE);

            OutputStream os = socket.getOutputStream();

            final byte[] requestData = new byte[READ_CHUNK_SIZE];

            do
            {
               boolean handled = false;

               ProxyHandler proxyHandler;
               ASVSAXReader saxReader;

               // Marks the start of the next request so both the tiny-request parser and the
               // router can re-read the peeked bytes from the beginning after reset.
               is.mark(READ_CHUNK_SIZE);
               int total = 0;
               // Each pass appends to requestData and reparses the whole prefix with a fresh
               // ProxyHandler, because the handler's depth and names must describe the full
               // prefix; for example, a first read of 300 bytes ending inside the level-2 element
               // is extended and parsed again.
               do
               {
                  int read;
                  try
                  {
                     read = is.read(requestData,total,READ_CHUNK_SIZE - total);
                  }
                  catch (Exception x)
                  {
                     read = -1;
                  }
                  // End of stream or a read error ends the connection; the finally block closes
                  // it.
                  if(read == -1)
                  {
                     return;
                  }
                  total += read;
                  proxyHandler = new ProxyHandler();
                  saxReader = new ASVSAXReader(proxyHandler,m_encoding,null,false);
                  saxReader.read(requestData,0,total);
                  saxReader = null;
               }
               // More is read only while the request's root element is still open.
               while (!proxyHandler.readEnough() && !proxyHandler.rootClosed() && total < READ_CHUNK_SIZE);

               // Reaching here without enough means the root closed, or 8192 bytes were read,
               // before the needed elements appeared; the connection is dropped.
               if (!proxyHandler.readEnough())
               {
                  return;
               }

               if (proxyHandler.isTinyRequest())
               {
                  final Server.AppServerRequestHandler requestHandler = new Server.AppServerRequestHandler();
                  // The tiny request is parsed a second time, from the mark, into request objects
                  // by Server.AppServerRequestHandler.
                  is.reset();
                  new ASVSAXReader(requestHandler,m_encoding,null,false)
                    .read(new InputStreamReader(is,m_encoding));
                  final Object requestObject = requestHandler.getRequest();
                  if (requestObject instanceof TinyClasses.ErrorServiceRequest)
                  {
                     Server.send(os,m_encoding,"ErrorServiceResponse",handleErrorService((TinyClasses.ErrorServiceRequest)requestObject));
                     handled = true;
                  }
                  else if (requestObject instanceof TinyClasses.AppServerRequest)
                  {
                     final TinyClasses.AppServerRequest request = (TinyClasses.AppServerRequest)requestObject;
                     if (request.setEnvironment != null)
                     {
                        // Stored for the rest of the connection; the reply always reports value
                        // "0" with requestNamespaces "true".
                        m_environment = request.setEnvironment.request;

                        TinyClasses.AppServerResponse response = new TinyClasses.AppServerResponse();
                        response.setEnvironment = new TinyClasses.AppServerResponse.SetEnvironment();
                        response.setEnvironment.response = new TinyClasses.AppServerResponse.SetEnvironment.Response();
                        response.setEnvironment.response.requestNamespaces = "true";
                        response.setEnvironment.response.value = "0";
                        Server.send(os,m_encoding,"AppServerResponse",response);
                        handled = true;
                     }
                     else if (request.warmUp != null)
                     {
                        TinyClasses.AppServerResponse response = new TinyClasses.AppServerResponse();
                        response.warmUp = new TinyClasses.AppServerResponse.WarmUp();
                        response.warmUp.response = new TinyClasses.AppServerResponse.WarmUp.Response();
                        Server.send(os,m_encoding,"AppServerResponse",response);
                        handled = true;
                     }
                     else if (request.reset != null)
                     {
                        TinyClasses.AppServerResponse response = new TinyClasses.AppServerResponse();
                        response.reset = new TinyClasses.AppServerResponse.Reset();
                        response.reset.response = new TinyClasses.AppServerResponse.Reset.Response();
                        Server.send(os,m_encoding,"AppServerResponse",response);
                        handled = true;
                     }
                  }
               }

               // Covers every noun other than the two tiny ones, and also an AppServerRequest
               // whose verb is none of SetEnvironment, WarmUp or Reset.
               if (!handled)
               {
                  is.reset();
                  String transactionId = proxyHandler.getTransactionId();
                  final ICoordinator coordinator;
                  if (transactionId != null)
                  {
                     // ProxyHandler yields -1 here when txtimeout is missing or not a number.
                     final int txtimeout = proxyHandler.getTransactionTimeout();
                     coordinator = CoordinatorFactory.getInstance().getCoordinator(transactionId,txtimeout);
                     // The coordinator stays attached to this worker thread only for the duration
                     // of the router call and is always detached in the finally block.
                     coordinator.attachToCurrentThread();
                  }
                  else
                  {
                     coordinator = null;
                  }
                  try
                  {
                     // A fresh filter pair per forwarded request, so requests and responses are
                     // matched only within this exchange.
                     final InboundAttributeFilter inboundAttributeFilter = new InboundAttributeFilter();
                     final OutboundAttributeFilter outboundAttributeFilter = new OutboundAttributeFilter(inboundAttributeFilter);
                     m_router.send(m_environment, new InputStreamReader(is,m_encoding), inboundAttributeFilter, new OutputStreamWriter(os,m_encoding), outboundAttributeFilter);
                  }
                  finally
                  {
                     if (coordinator != null)
                     {
                       coordinator.detachFromCurrentThread();
                     }
                  }
               }
            }
            while(is.available()!= 0);
            // Hands the connection back in order: non-blocking first, then queued, then wakeup so
            // a blocked select returns and registers it promptly.
            m_socketChannel.configureBlocking(false);
            m_pendingRequests.add(this);
            m_selector.wakeup();
            // Clearing socket keeps the finally block from closing a connection that has been
            // handed back.
            socket = null;
         }
         catch (Exception x)
         {
            // Any failure while serving a request ends the connection, because socket is still
            // set.
            Server.dumpException(new Exception("ProxyServerFailed",x));
         }
         finally
         {
            try
            {
               if (socket != null)
               {
                  socket.close();
               }
            }
            catch(Exception x2)
            {
               Server.dumpException(new Exception("ProxyServerFailed",x2));
            }
         }
      }

      /**
       * Only the sendConfig part is answered, with value "0" when the version check passes or "1"
       * with a reason when it fails; without sendConfig an empty response is returned.
       */
      private TinyClasses.ErrorServiceResponse handleErrorService(TinyClasses.ErrorServiceRequest p_request)
      {
         TinyClasses.ErrorServiceResponse response = new TinyClasses.ErrorServiceResponse();

         if (p_request.sendConfig != null)
         {
            response.sendConfig = new TinyClasses.ErrorServiceResponse.SendConfig();
            response.sendConfig.response = new TinyClasses.ErrorServiceResponse.SendConfig.Response();

            try
            {
               checkVersionAcceptable(p_request.sendConfig.request.protocolVersion,p_request.sendConfig.request.productVersion,p_request.sendConfig.request.requiredBuildNumber);
               response.sendConfig.response.value = "0";
            }
            catch(ReasonException r)
            {
               response.sendConfig.response.value = "1";
               response.sendConfig.response.reason = Server.createReason(r);
            }
         }

         return response;
      }

      /**
       * Of the three values passed in, only the protocol version is compared, and it must equal
       * Server.PROTOCOL_VERSION exactly; null also fails.
       */
      private void checkVersionAcceptable(String p_protocolVersion,String p_productVersion,String p_requiredBuildNumber) throws ReasonException
      {

         if (p_protocolVersion == null || !p_protocolVersion.equals(Server.PROTOCOL_VERSION))
         {
            throw new ReasonException(":%CORE_INVALID_VERSION:$:$",new Object[]{p_protocolVersion,Server.PROTOCOL_VERSION});
         }
      }
   }

   /**
    * Tracks element depth while peeking and keeps the first element names seen at depths 1, 2 and
    * 3 as noun, verb and request, plus the locale from the root and the transaction attributes of
    * the first depth-3 element with attributes.
    */
   private class ProxyHandler extends HandlerBase
   {
      private String m_noun;
      private String m_verb;
      private String m_request;
      private String m_locale;
      private String m_transactionId;
      private int    m_txtimeout;

      private int    m_level;

      @Override
      public void startElement(String p_name,AttributeList p_attributeList) throws SAXException
      {
         ++m_level;
         if (m_level == 1)
         {
            if (m_noun == null)
               m_noun = p_name;

            if (p_attributeList != null && m_locale == null)
               m_locale = p_attributeList.getValue("locale");
         }
         else if (m_level == 2)
         {
            if (m_verb == null)
               m_verb = p_name;
         }
         else if (m_level == 3)
         {
            if (m_request == null)
               m_request = p_name;

            if (p_attributeList != null && m_transactionId == null)
            {
               m_transactionId = p_attributeList.getValue("transactionid");
               final String transactionTimeout = p_attributeList.getValue("txtimeout");
               try
               {
                  // A missing txtimeout makes parseInt throw, so the timeout becomes -1, the same
                  // as for an unparsable one.
                  m_txtimeout = Integer.parseInt(transactionTimeout);
               }
               catch (Exception x)
               {
                  m_txtimeout = -1;
               }
            }
         }
      }

      @Override
      public void endElement(String p_name) throws SAXException
      {
         --m_level;
      }

      public String getTransactionId()
      {
         return m_transactionId;
      }

      public int getTransactionTimeout()
      {
         return m_txtimeout;
      }

      /**
       * True once the root element has been opened and closed again, meaning the whole document is
       * in the buffer.
       */
      public boolean rootClosed()
      {
         return m_noun != null && m_level == 0;
      }

      /**
       * ErrorServiceRequest and AppServerRequest with SetEnvironment need the complete document,
       * because they are answered from it, and other AppServerRequest verbs need only their
       * depth-3 element. Any other noun is ready once its depth-3 request element has been seen,
       * which is where the transaction attributes come from. For example, a prefix up to an open
       * third-level element under AppServerRequest/WarmUp is enough.
       */
      public boolean readEnough()
      {
         if (m_request == null)
            return false;

         if (m_noun.equals("ErrorServiceRequest"))
         {
            return (m_level == 0);
         }
         else if (m_noun.equals("AppServerRequest"))
         {
            if (m_verb == null)
               return false;

            if (m_verb.equals("SetEnvironment"))
               return (m_level == 0);

            return true;
         }
         else
            return true;
      }

      public boolean isTinyRequest()
      {
         return (m_noun != null && (m_noun.equals("ErrorServiceRequest") || m_noun.equals("AppServerRequest")));
      }

      @Override
      public String toString()
      {
         return "noun=" + m_noun + ", verb=" + m_verb + ", request=" + m_request + ", level=" + m_level + ", locale=" + m_locale + ", transactionid=" + m_transactionId + ", readEnough=" + readEnough();
      }

      public String getLocale()
      {
         return m_locale;
      }
   }

   /**
    * The {@link InboundAttributeFilter} intercepts incoming ("inbound") attributes. They
    * should have features which will be needed for the corresponding outbound attributes.
    */
   public class InboundAttributeFilter implements ASVSAXAttributeFilter.IAttributeFilter
   {
      /**
       * Depth 3 matches the request element that ProxyHandler reads transaction attributes from,
       * and the matching response element on the way back.
       */
      public static final int S_REQUEST_AND_RESPONSE_DEPTH = 3;

      /**
       * Holds one entry per request element in the order seen, so the nth response element at
       * depth 3 is paired with the nth request element.
       */
      public final ConcurrentLinkedQueue<AttributeList> m_attributeLists = new ConcurrentLinkedQueue<AttributeList>();

      @Override
      public AttributeList filter(int p_depth,AttributeList p_attributeList)
      {
         if (p_depth == S_REQUEST_AND_RESPONSE_DEPTH)
         {
            // add special EmptyAttributeList if p_attributelist is null. otherwise null
            // would be used as an indicator that the queue is empty.
            m_attributeLists.add(p_attributeList == null ? EmptyAttributeList.INSTANCE : p_attributeList);
         }

         return p_attributeList;
      }

      public AttributeList pollInBoundAttributes()
      {
         // Returns null once every queued request has been paired, which is why the null-replacing
         // placeholder is queued.
         return m_attributeLists.poll();
      }
   }

   /**
    * The {@link OutboundAttributeFilter} is used to intercept and possibly filter outgoing
    * ("outbound") attributes.
    */
   public class OutboundAttributeFilter implements ASVSAXAttributeFilter.IAttributeFilter
   {
      public final InboundAttributeFilter m_in;

      public OutboundAttributeFilter(InboundAttributeFilter p_in)
      {
         m_in = p_in;
      }

      @Override
      public AttributeList filter(int p_depth,AttributeList p_attributeList) throws ReasonException
      {
         // Only depth-3 response elements are examined; all other attributes pass through
         // unchanged.
         if (p_depth != InboundAttributeFilter.S_REQUEST_AND_RESPONSE_DEPTH)
         {
            return p_attributeList;
         }

         // Polled before the response's attributes are checked, so the queue stays in step even
         // for responses that carry no coordinator.
         final AttributeList requestAttributes = m_in.pollInBoundAttributes();

         final String originalIOR = p_attributeList == null ? null : p_attributeList.getValue("transactioncoordinator");
         if (originalIOR == null)
         {
            // the response did not contain a value for transactioncoordinator,
            // so there can be no one to register.
            return p_attributeList;
         }

         final String newIOR;
         final String transactionid = requestAttributes.getValue("transactionid");
         if (transactionid != null)
         {
            int txtimeout;
            try
            {
               txtimeout = Integer.parseInt(requestAttributes.getValue("txtimeout"));
            }
            catch (Exception x)
            {
               // Unlike the peek in ProxyHandler, a missing or unparsable timeout here becomes 0.
               txtimeout = 0;
            }
            // The coordinator named by the response is registered as a resource with the local
            // coordinator for the same transaction id, and the local coordinator's IOR replaces
            // it.
            final ICoordinator coordinator = CoordinatorFactory.getInstance().getCoordinator(transactionid,txtimeout);
            coordinator.registerResource(originalIOR);
            newIOR = coordinator.getIOR();

            if (originalIOR.equals(newIOR))
            {
               // no change, no need to create a new AttributeList
               return p_attributeList;
            }
         }
         else
         {
            // the request did not contain a transaction id, so there is no transaction coordinator.
            // just remove the transactioncoordinator attribute from the attribute list.
            newIOR = null;
         }

         // The attribute list is copied before being changed, and the old value is removed before
         // a new one is added, so at most one transactioncoordinator attribute remains.
         final AttributeListImpl newAttributes = new AttributeListImpl(p_attributeList);
         newAttributes.removeAttribute("transactioncoordinator");
         if (newIOR != null)
         {
            newAttributes.addAttribute("transactioncoordinator",null,newIOR);
         }
         return newAttributes;
      }
   }
}
