/*
 * Manages one socket connection from the router to an application server or name server,
 * exchanging XML request and response documents over it. The constructor connects, writes a start
 * sequence and runs a SendConfig handshake. The send methods then build nested request objects,
 * marshal them through sendRequest and read the reply with readResponse, either on the calling
 * thread or on a pool thread started by startReadResponse, with waitForResponse as the matching
 * wait. Most failures are not thrown at once: setRouterException records the first one, and
 * doPendingException, close and toString consult it later. close either keeps a healthy connection
 * that the current thread still holds, marking it inactive, or closes the socket and gives the
 * connection count back to the AppServer.
 */
package com.telsara.xml.router;

import com.telsara.core.IAppserverConnection;
import com.telsara.core.IThreadLocal;
import com.telsara.core.ThreadData;
import com.telsara.core.ThreadPool;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.encryption.bitencode.StringEncrypt;
import com.telsara.xml.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

/**
 * Only the response-flag methods are synchronized and only the active flag is atomic; the other
 * fields are read and written without locking.
 */
class SimpleConnection implements IAppserverConnection
{
    
    /**
     * Null means closed, because isClosed tests only this field; close nulls it before closing the
     * old socket, so later isClosed checks already see the connection as closed.
     */
    private Socket m_socket;
    private OutputStream m_outputStream;
    private InputStream m_inputStream;
    private Locale m_locale = null;
    /**
     * Holds the first recorded failure; once set, nothing in this class replaces or clears it, so
     * the connection stays failed for good.
     */
    private RouterException m_exception = null;
    private DocumentHandler m_responseHandler;
    /**
     * Guarded by this object's monitor; startReadResponse clears it, and the pool reader sets it
     * once the response has been read or has failed.
     */
    private boolean m_haveResponse = false;
    /**
     * Default for stripRequestNamespaceMarkup; setSettings overwrites it from the server's
     * SetEnvironment answer.
     */
    private boolean m_stripRequestNamespaces = true;
    private final String m_encoding;
    /**
     * Connection number from AppServer.gainConnection, or zero for a pre-failed connection or one
     * without an AppServer; used in the reader thread name and in toString.
     */
    private final int m_number;
    protected final AppServer m_appServer;
    private final ServerAddress m_serverAddress;
    /**
     * When set, close really closes the socket instead of keeping it for the current thread; it is
     * set when the server signals its end, or through mustDie.
     */
    boolean m_mustDie = false;
    /**
     * Sent as the maxCmps field of each LiteAuthenticate request.
     */
    private final int m_maxCmps;
    private ConnectionSettings m_settings;
    /**
     * Shared by all connections and keyed by the AppServer type string; getServerInformation fills
     * it, so later connections of the same type skip the reflective lookup.
     */
    private static final ConcurrentHashMap<String, ServerInformation> s_serverInformation = new ConcurrentHashMap<String, ServerInformation>();
    protected boolean m_isTransacted = false;
    /**
     * Set by sendWarmUp before the request is sent, so toString shows warmed even when the warm-up
     * fails.
     */
    private boolean m_warm = false;
    /**
     * Changed only through setActive; close clears it when it keeps the connection for the thread.
     */
    private final AtomicBoolean m_active = new AtomicBoolean(false);
    
    
    // Used when all SocketAddresses have failed and need to return that failed State.
    SimpleConnection (AppServer appServer, RouterException re)
    {
        // With no socket and no address, this connection is closed and has a pending exception at
        // the same time, hasBadAddress is false, and doPendingException throws re; gainConnection
        // is never called, and close returns early, so no count is given back.
        m_serverAddress = null;
        m_exception = re;
        m_socket = null;
        m_appServer = appServer;
        m_number = 0;
        m_maxCmps = 0;

        // Falls back to null when there is no AppServer.
        m_encoding = (m_appServer != null) ? m_appServer.getEncoding() : null;

        if (m_appServer != null && m_appServer.m_diagnostics)
        {
            Diagnostics.out.println(this + " Creating{pre-failed}:"+re);
        }
    }

    /**
     * Create a connection and perform initial server association
     */
    SimpleConnection (
        ServerAddress serverAddress,
        String encoding,
        AppServer appServer,
        int maxCmps
        )
    {
        m_appServer = appServer;
        m_maxCmps = maxCmps;
        m_serverAddress = serverAddress;
        // An explicit encoding wins; otherwise the AppServer's encoding is used, or null when
        // there is no AppServer.
        m_encoding = encoding != null ? encoding : ((m_appServer != null) ? m_appServer.getEncoding() : null);
        // Counts this connection with the AppServer; the matching looseConnection comes either
        // from the connect-failure branch below or from the end of close.
        m_number = (m_appServer != null) ? m_appServer.gainConnection() : 0;

        if (m_appServer != null && m_appServer.m_diagnostics)
        {
            Diagnostics.out.println(this + " Creating("+serverAddress+")");
        }

        try
        {
            // If connect throws, m_socket stays null, so a later close returns early and does not
            // give the count back a second time; the catch gives it back instead.
            m_socket = serverAddress.connect();
        }
        catch (Exception e)
        {
            setRouterException(new RouterException(":%ERROR_OPENING_SOCKET:$", new Object[] { serverAddress.toString() }));
            Diagnostics.diagnosticMessage(0, "Error making SimpleConnection to " + serverAddress, this, e);
            if (m_appServer != null)
            {
                m_appServer.looseConnection();
            }
        }
            
        // init runs only with an open socket; after a connect failure the constructor still
        // returns normally, with the failure stored for isPendingException or doPendingException.
        if (isPendingException() == false)
        {
            try
            {
                // On failure the exception is recorded first, so close sees it pending, skips the
                // keep-for-thread branch and really closes the socket; exceptions from close
                // itself are dropped.
                init();
            }
            catch (RouterException e)
            {
                setRouterException (e);
                try
                {
                    close();
                }
                catch (Exception ee)
                {
                }
            }
        }
    }

    boolean isPendingException()
    {
        return (m_exception != null);
    }

    private void cleanUp ()
    {
        try
        {
            close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Closes before throwing, so a failed connection does not keep its socket; a second call
     * throws the same exception object again, since m_exception is never cleared.
     */
    void doPendingException ()
        throws RouterException
    {
        if (m_exception != null)
        {
            cleanUp();
            throw m_exception;
        }
    }


    /**
     * Stores only the first non-null exception and drops later ones, so doPendingException always
     * surfaces the earliest failure; for a connection made with an address, it also calls
     * ServerAddress.fail().
     */
    void setRouterException(RouterException e)
    {
        if (m_exception == null && e != null)
        {
            if (m_appServer != null && m_appServer.m_diagnostics)
            {
                Diagnostics.out.println(this + "Exception:"+e);
            }
            if (m_serverAddress != null)
            {
                ServerAddress.fail();
            }

            m_exception = e;
        }
    }
    
    /**
     * Always false for a pre-failed connection, which has no address.
     */
    public boolean hasBadAddress()
    {
        return (m_serverAddress != null ? m_serverAddress.hasFailed() : false);
    }

    /**
     * Runs on a pool thread. Right after startReadResponse has cleared the flag,
     * waitHaveResponse(false, 0) returns true without waiting; the reader stops if the socket is
     * closed, otherwise it parses into the stored handler and sets the flag even after a failure,
     * so waitForResponse is woken either way.
     */
    private class ResponseReader implements Runnable
    {
        public void run()
        {
            if (waitHaveResponse(false, 0)  == false || isClosed())
            {
                return;
            }
            try
            {
                readResponse(m_responseHandler);
            }
            catch (RouterException e)
            {
                setRouterException(e);
            }
            setHaveResponse(true);
        }
    }

    /**
     * Immutable pair of version strings sent in SendConfig; DEFAULT has a null product version and
     * stands in whenever the per-type lookup cannot run or fails.
     */
    private static final class ServerInformation
    {
        private final String m_minServerBuildNumber;
        private final String m_productVersion;
        private static final ServerInformation DEFAULT = new ServerInformation(null, "0001");

        ServerInformation(String productVersion, String minServerBuildNumber)
        {
            m_productVersion = productVersion;
            m_minServerBuildNumber = minServerBuildNumber;
        }

        private final String getMinServerBuildNumber()
        {
            return m_minServerBuildNumber;
        }

        private final String getProductVersion()
        {
            return m_productVersion;
        }
    }

    /**
     * The handler is stored before the flag is cleared and the task is submitted, so the reader
     * uses this handler; waitForResponse is the matching wait, and the thread name combines the
     * connection number with the AppServer's string form.
     */
    public void startReadResponse(DocumentHandler responseHandler)
    {
        m_responseHandler = responseHandler;
        setHaveResponse (false);
        ThreadPool.submit("router.reader-" + m_number + "-" + m_appServer, new ResponseReader());
    }

    /**
     * With want false, it returns true when the flag is already false, and returns false without
     * waiting when the flag is true and the socket is open. With want true, it waits with no time
     * limit until setHaveResponse or close notifies, loops again only after an interrupt, and ends
     * after a single wake-up; the result says whether the flag now matches. An exception already
     * pending skips the wait.
     */
    private synchronized boolean waitHaveResponse(boolean want, long timeout)
    {
        while (want != m_haveResponse && isPendingException() == false)
        {
            if (!want && isClosed() == false)
            {
                return false;
            }
            try
            {
                wait(timeout);
            }
            catch (InterruptedException e)
            {
                continue;
            }
            break;
        }
        return (want == m_haveResponse);

   }

    /*non-private*/
    synchronized void setHaveResponse(boolean gotSomething)
    {
        // Repeating the current value neither changes the flag nor notifies.
        if (m_haveResponse == gotSomething)
            { return; }
        m_haveResponse = gotSomething;
        notify();
    }

    /**
     * Returns after the reader sets the flag, after close notifies, or at once when an exception
     * is already pending; it does not say which, so the caller learns of a failure only through
     * isPendingException or doPendingException.
     */
    public synchronized void waitForResponse()
    {
        waitHaveResponse(true, 0);
    }

    public OutputStream getOutputStream ()
    {
        return m_outputStream;
    }

    public InputStream getInputStream ()
    {
        return m_inputStream;
    }

    /**
     * Read the entire response into visitor.
     */
    public void readResponse(DocumentHandler response)
        throws RouterException
    {
        // A new reader is created for each response, so parse state never carries over from one
        // response to the next.
        ASVSAXReader saxReader = new ASVSAXReader(response, m_encoding, m_appServer, true);
        try
        {
            // Each pass reads at most 100 bytes, and mark uses the same limit, so reset can always
            // return to the start of the pass.
            byte[] bytes = new byte[100];

            do
            {
                // Read a buffer-load of bytes and let the ASVSAXReader
                // parse it. If only part of it was parsed, rewind to the
                // mark and skip just the parsed bytes, so the rest is
                // read again on the next pass.
                m_inputStream.mark(bytes.length);
                int read = m_inputStream.read(bytes);
                if (read == (-1))
                {
                    // End of stream means the peer closed the socket before the document ended;
                    // this exception is caught just below and takes the same wrap-and-record path
                    // as any other.
                    throw new RouterException(":%ERROR_READING_SOCKET",
                                              new Object[] { });
                }
                int processed = saxReader.read(bytes, 0, read);
                // For example, if 100 bytes are read and 60 are parsed, reset goes back to the
                // mark and reading 60 bytes again moves the stream just past the parsed part, so
                // the next pass starts with the other 40.
                if (processed < read)
                {
                    m_inputStream.reset();
                    m_inputStream.read(bytes, 0, processed);
                }
            }
            while (!saxReader.isEndDocument());

        }
        catch (Exception e)
        {
            // The wrapped exception is recorded only if none is pending; doPendingException then
            // closes the connection and throws whichever exception was recorded first.
            setRouterException(RouterException.wrap(e, ":%ERROR_READING_SOCKET",null));
            doPendingException();
        }
        catch (Error e)
        {
            // For an Error, the original is re-thrown after closing; a failure while wrapping or
            // recording is ignored so that it cannot replace the Error.
            try
            {
                setRouterException(RouterException.wrap(e, ":%ERROR_READING_SOCKET",null));
            }
            catch (Throwable t)
            {
            }
            cleanUp ();
            throw e;
        }

        // Reached only after a complete document; the end-server signal marks the connection, so
        // close really closes it rather than keeping it for the thread.
        if (saxReader.isEndServer())
        {
            if (m_appServer != null && m_appServer.m_diagnostics)
            {
                Diagnostics.out.println(this + "S-MustDie.");
            }
            m_mustDie = true;
        }
    }

    public Locale getLocale ()
    {
        return m_locale;
    }


    /**
     * Flush the outputstream
     *
     * @throws RouterException if an error occurs
     */
    protected void flush()
        throws RouterException
    {
        try
        {
            // Skipped when the connection is closed or init never created the stream, so flushing
            // a failed connection does nothing.
            if (m_outputStream != null && isClosed() == false)
            {
                m_outputStream.flush();
            }
        }
        catch (IOException e)
        {
            throw RouterException.wrap(e, null, null);
        }
    }


    /**
     * Close the connection.
     */
    public void close()
        throws RouterException
    {
        if (m_appServer != null && m_appServer.m_diagnostics)
        {
            Diagnostics.out.println(this + ":S-Close.");
        }

        // Returning early when already closed means repeated closes give the count back to the
        // AppServer only once.
        if (isClosed())
        {
            return;
        }

        try
        {
            // A flush failure is recorded rather than thrown, which also makes the check below go
            // on to close the socket.
            flush();
        }
        catch (RouterException e)
        {
            setRouterException (e);
        }


        // A healthy connection held by the current thread is kept open
        // and only marked inactive.
        if (!m_mustDie && !isPendingException() && !isClosed())
        {
            // The connection is kept only when this exact instance, compared by reference, is in
            // the current thread's connection set; a missing thread data object or connection set
            // falls through to the real close.
            IThreadLocal tls = ThreadData.getInstance();
            if (tls != null)
            {
                IAppserverConnection[] connectionSet = tls.getConnectionSet();
                if (connectionSet != null)
                {
                    for (IAppserverConnection connection : connectionSet)
                    {
                        if  (connection == (IAppserverConnection)this)
                        {
                            if (m_appServer != null && m_appServer.m_diagnostics)
                            {
                                Diagnostics.out.println(this + ":S-close retained for thread.");
                            }
                            // The return value is ignored, so it makes no difference whether the
                            // connection was active before.
                            setActive(false); // service is over.
                            return;
                        }
                    }
                }
            }
        }
        
        try
        {
            // The field is cleared before waiters are woken and before the socket is closed, so a
            // thread woken here already sees isClosed as true; notify needs the monitor, hence the
            // synchronized block.
            Socket s = m_socket;
            m_socket = null;
            synchronized(this)
            {
                notify();
            }
            s.close();
        }
        catch (IOException e)
        {
            // An IOException from closing is still thrown, but finally has already left the field
            // null and given the count back.
            throw RouterException.wrap (e, null,null);
        }
        finally
        {
            m_socket = null;
            if (m_appServer != null)
            {
                m_appServer.looseConnection();
            }
        }
    }

    boolean isClosed()
    {
        return (m_socket == null);
    }

    /**
     * Initialisation common to all constructors
     *
     * @throws RouterException if an error occurs
     */
    protected void init()
        throws RouterException
    {
        // send "Sax\n" as a start byte sequence.
        try
        {
            // The streams are buffered, so the start bytes are not sent on their own; they go out
            // with the first flush inside the sendRequest that sendConfig makes.
            m_outputStream = new BufferedOutputStream(m_socket.getOutputStream());
            m_inputStream = new BufferedInputStream(m_socket.getInputStream());
        
            byte[] bytes = new byte[] { 'S', 'a', 'x', '\n' };
            m_outputStream.write (bytes);
    
            // SendConfig is the first request, and its reply is read at once, so a server that
            // rejects the configuration makes the constructor record a failure.
            sendConfig();
        }
        catch (RouterException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Anything other than a RouterException, such as an IOException or a
            // NumberFormatException from a non-numeric SendConfig value, becomes a SYSTEM_ERROR.
            throw RouterException.wrap(e,
                                    ":%SYSTEM_ERROR",
                                    null);
        }
    }

    /**
     * The finance type always strips; otherwise an enabled RESPONSE_NAMESPACES setting turns
     * stripping off, and only then does the per-connection value from setSettings decide.
     */
    boolean stripRequestNamespaceMarkup ()
    {
        if (m_appServer.getAppServerType().equalsIgnoreCase("finance"))
        {
            return true;
        }
        if (Configuration.RESPONSE_NAMESPACES.getValue())
        {
            return false;
        }
        return m_stripRequestNamespaces;
    }

    /**
     * Sends a NameServer Enquire for one name and returns the enquire part of the reply; a reason
     * in the reply is thrown as a RouterException.
     */
    TinyClasses.NameServerResponse.Enquire sendNSVEnquire (String serverName)
        throws RouterException
    {

        TinyClasses.NameServerRequest nameServerRequest = new TinyClasses.NameServerRequest();

        nameServerRequest.enquire = new TinyClasses.NameServerRequest.Enquire();
        nameServerRequest.enquire.request = new TinyClasses.NameServerRequest.Enquire.Request();
        nameServerRequest.enquire.request.name = serverName;

        TinyClasses.NameServerResponse nameServerResponse = sendNameServerRequest (nameServerRequest);


        if (nameServerResponse.enquire.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(nameServerResponse.enquire.response.reason));
        }

        return nameServerResponse.enquire;
    }

    /**
     * Builds a NameServer Register request in which count is the number of addresses, neverStale
     * is always TRUE and the password is sent as given.
     */
    TinyClasses.NameServerResponse.Register sendNSVRegister (String serverName, String port, String[] address, String encoding, String appID, String passwordEnc, boolean ldapAuthentication, String kerberosServicePrincipal)
        throws RouterException
    {
        try
        {

            TinyClasses.NameServerRequest nameServerRequest = new TinyClasses.NameServerRequest();

            nameServerRequest.register = new TinyClasses.NameServerRequest.Register();
            nameServerRequest.register.request = new TinyClasses.NameServerRequest.Register.Request();
            nameServerRequest.register.request.name = serverName;
            nameServerRequest.register.request.port = port;

            // Each address is sent as the unsigned integer value of its IPv4 bytes.
            int maximum = address.length;
            nameServerRequest.register.request.count = Integer.toString(maximum);
            nameServerRequest.register.request.address = new TinyClasses.NameServerRequest.Register.Request.Address();
            String[] addresses = new String[address.length];
            for (int index = 0; index < address.length; index++)
            {
                InetAddress inet = InetAddress.getByName(address[index]);
                byte[] addressParts = inet.getAddress();
                long addressLong =
                    ((addressParts[0] & 255L) << 24) |
                    ((addressParts[1] & 255L) << 16) |
                    ((addressParts[2] & 255L) << 8) |
                    ((addressParts[3] & 255L));
                String s = Long.toString(addressLong);
                addresses[index] = s;
            }
            nameServerRequest.register.request.address.iPAddr = addresses;
            nameServerRequest.register.request.encoding = encoding;
            nameServerRequest.register.request.appID = appID;
            nameServerRequest.register.request.passwordEnc = passwordEnc;
            nameServerRequest.register.request.ldapAuthentication = Boolean.toString(ldapAuthentication);
            // The service principal is only sent when LDAP authentication is requested.
            if (ldapAuthentication)
            {
                nameServerRequest.register.request.appServerPrincipal = kerberosServicePrincipal;
            }
            nameServerRequest.register.request.neverStale = "TRUE";

            TinyClasses.NameServerResponse nameServerResponse = sendNameServerRequest (nameServerRequest);

            if (nameServerResponse.register.response.reason != null)
            {
                throw new RouterException (AppServer.createReasonMessage(nameServerResponse.register.response.reason));
            }

            return nameServerResponse.register;
        }
        catch (UnknownHostException e)
        {
            // Only a failed host-name lookup is wrapped here; RouterExceptions from sending pass
            // through unchanged.
            throw RouterException.wrap (e,":%SYSTEM_ERROR",null);
        }
    }    


    /**
     * Sends a NameServer Unregister for one name; a reason in the reply is thrown, otherwise the
     * unregister part is returned.
     */
    TinyClasses.NameServerResponse.Unregister sendNSVUnregister (String serverName)
        throws RouterException
    {

        TinyClasses.NameServerRequest nameServerRequest = new TinyClasses.NameServerRequest();

        nameServerRequest.unregister = new TinyClasses.NameServerRequest.Unregister();
        nameServerRequest.unregister.request = new TinyClasses.NameServerRequest.Unregister.Request();
        nameServerRequest.unregister.request.name = serverName;

        TinyClasses.NameServerResponse nameServerResponse = sendNameServerRequest (nameServerRequest);


        if (nameServerResponse.unregister.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(nameServerResponse.unregister.response.reason));
        }

        return nameServerResponse.unregister;
    }

    /**
     * flags and maxPacketSize are always sent as 0, and both version strings come from the
     * per-type cache in getServerInformation.
     */
    TinyClasses.ErrorServiceResponse.SendConfig sendConfig ()
        throws RouterException
    {

        TinyClasses.ErrorServiceRequest errorServiceRequest = new TinyClasses.ErrorServiceRequest();

        errorServiceRequest.sendConfig = new TinyClasses.ErrorServiceRequest.SendConfig();
        errorServiceRequest.sendConfig.request = new TinyClasses.ErrorServiceRequest.SendConfig.Request();
        errorServiceRequest.sendConfig.request.flags = "0";
        errorServiceRequest.sendConfig.request.maxPacketSize = "0";
        errorServiceRequest.sendConfig.request.protocolVersion = TinyClasses.getProtocolVersion();

        errorServiceRequest.sendConfig.request.productVersion = getProductVersion();
        errorServiceRequest.sendConfig.request.requiredBuildNumber = getMinServerBuildNumber();

        TinyClasses.ErrorServiceResponse errorServiceResponse = sendErrorServiceRequest (errorServiceRequest);

        String strValue = errorServiceResponse.sendConfig.response.value;

        // Only a numeric value of exactly 0 succeeds; a non-zero value falls to the reason check,
        // and a non-numeric value throws NumberFormatException from parseInt.
        if  (strValue != null && Integer.parseInt(strValue) == 0)
        {
            return errorServiceResponse.sendConfig;
        }
        else if (errorServiceResponse.sendConfig.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(errorServiceResponse.sendConfig.response.reason));
        }
        else
        {
            throw new RouterException (":%UNEXPECTED_RESPONSE:$",
                                       new Object[]{"SendConfig"});


        }
    }


    /**
     * Asks the server to warm up without the GSS step and returns the WarmUp part of the reply,
     * throwing when it holds a reason.
     */
    TinyClasses.AppServerResponse.WarmUp sendWarmUp ()
        throws RouterException
    {
        m_warm = true;
        
        TinyClasses.AppServerRequest appServerRequest = new TinyClasses.AppServerRequest();

        appServerRequest.warmUp = new TinyClasses.AppServerRequest.WarmUp();
        appServerRequest.warmUp.request = new TinyClasses.AppServerRequest.WarmUp.Request();

        TinyClasses.AppServerResponse appServerResponse = sendAppServerRequest (appServerRequest, false);

        if (appServerResponse.warmUp.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(appServerResponse.warmUp.response.reason));
        }

        return appServerResponse.warmUp;
    }

    TinyClasses.AppServerResponse.Reset sendReset ()
        throws RouterException
    {
        TinyClasses.AppServerRequest appServerRequest = new TinyClasses.AppServerRequest();

        appServerRequest.reset = new TinyClasses.AppServerRequest.Reset();
        appServerRequest.reset.request = new TinyClasses.AppServerRequest.Reset.Request();

        TinyClasses.AppServerResponse appServerResponse = sendAppServerRequest (appServerRequest, false);

        // Each level of the reply is checked for null before the reason is read, so when a reply
        // has no Reset part, this method returns null instead of throwing.
        if (appServerResponse != null && 
            appServerResponse.reset != null && 
            appServerResponse.reset.response != null &&
            appServerResponse.reset.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(appServerResponse.reset.response.reason));
        }

        return appServerResponse.reset;
    }

    /**
     * sendAuthenKeepErrors returns the raw reply; authenDoErrors turns it into the
     * LiteAuthenticate part or an exception.
     */
    TinyClasses.AppServerResponse.LiteAuthenticate sendAuthen (Authentication authen, String encPassword)
        throws RouterException
    {
        return authenDoErrors(sendAuthenKeepErrors(authen, encPassword));
    }

    /**
     * Checks value before reason, so a reply carrying both counts as success; a reply with neither
     * is an unexpected response. It uses only the reply object, which is why it can be static.
     */
    static TinyClasses.AppServerResponse.LiteAuthenticate authenDoErrors(TinyClasses.AppServerResponse appServerResponse)
        throws RouterException
    {
        String strValue = appServerResponse.liteAuthenticate.response.value;

        if (strValue != null)
        {
            // Any non-null value is accepted as a response to progress with.
            return appServerResponse.liteAuthenticate;
        }
        else if (appServerResponse.liteAuthenticate.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(appServerResponse.liteAuthenticate.response.reason));
        }
        else
        {
            throw new RouterException (":%UNEXPECTED_RESPONSE:$",
                                       new Object[]{"LiteAuthenticate"});
        }
    }


    /**
     * encPassword is sent as given, while a new password, when the Authentication has one, is
     * encrypted here with the connection's encoding.
     */
    TinyClasses.AppServerResponse sendAuthenKeepErrors (Authentication authen, String encPassword)
        throws RouterException
    {
        String company = authen.getCompany();
        InetAddress userIPAddr = authen.getUserIPAddr();
        String newPassword = authen.getNewPassword();

        TinyClasses.AppServerRequest appServerRequest = new TinyClasses.AppServerRequest();

        appServerRequest.liteAuthenticate = new TinyClasses.AppServerRequest.LiteAuthenticate();
        appServerRequest.liteAuthenticate.request = new TinyClasses.AppServerRequest.LiteAuthenticate.Request();
        appServerRequest.liteAuthenticate.request.maxCmps = ""+m_maxCmps;
        appServerRequest.liteAuthenticate.request.authenticationToken = authen.getToken();
        appServerRequest.liteAuthenticate.request.authenticationUser = authen.getAuthenticationUser();
        appServerRequest.liteAuthenticate.request.password = encPassword;
        appServerRequest.liteAuthenticate.request.domainUser = authen.getDomainUser();
        appServerRequest.liteAuthenticate.request.user = authen.getUser();

        // A null company is sent as an empty string.
        appServerRequest.liteAuthenticate.request.company = company == null ? "" : company;
        appServerRequest.liteAuthenticate.request.route = AppServer.getClientInfo().getClientInfo().getRoute().name();
        // The slot number is sent as its decimal string.
        appServerRequest.liteAuthenticate.request.slot = Integer.toString(authen.getSlot());

        if (newPassword != null)
        {
            appServerRequest.liteAuthenticate.request.changePassword = new TinyClasses.AppServerRequest.LiteAuthenticate.Request.ChangePassword();
            appServerRequest.liteAuthenticate.request.changePassword.password = getEncryptedPassword (newPassword);

        }

        // A missing address stays null rather than becoming an empty string, unlike company.
        appServerRequest.liteAuthenticate.request.userIPAddr = (userIPAddr != null ? userIPAddr.getHostAddress() : null);
        appServerRequest.liteAuthenticate.request.userType = null;
        appServerRequest.liteAuthenticate.request.suppressDefaultCodaUser = Boolean.toString(authen.isSuppressDefaultCodaUser());

        // The GSS step is requested only for requests without a token, and only when
        // Router.isGssAuthenticationRequired says so for this user and password; sendRequest then
        // also needs LDAP authentication enabled on the AppServer.
        return sendAppServerRequest (appServerRequest,
            appServerRequest.liteAuthenticate.request.authenticationToken == null &&
            Router.isGssAuthenticationRequired(appServerRequest.liteAuthenticate.request.authenticationUser, authen.getPassword()));
    }

    /**
     * Returns the whole reply without checking its value or reason.
     */
    TinyClasses.AppServerResponse getSchemas ()
        throws RouterException
    {

        TinyClasses.AppServerRequest appServerRequest = new TinyClasses.AppServerRequest();

        appServerRequest.getSchemas = new TinyClasses.AppServerRequest.GetSchemas();
        appServerRequest.getSchemas.request = new TinyClasses.AppServerRequest.GetSchemas.Request();

        return sendAppServerRequest (appServerRequest, false);
    }


    /**
     * Throws when the reply holds a reason; nothing is returned on success.
     */
    void logoff (String token, InetAddress userIPAddr)
        throws RouterException
    {

        TinyClasses.AppServerRequest appServerRequest = new TinyClasses.AppServerRequest();

        appServerRequest.logoff = new TinyClasses.AppServerRequest.Logoff();
        appServerRequest.logoff.request = new TinyClasses.AppServerRequest.Logoff.Request();
        appServerRequest.logoff.request.token = token;
        appServerRequest.logoff.request.userIPAddr = (userIPAddr != null ? userIPAddr.getHostAddress() : null);

        TinyClasses.AppServerResponse appServerResponse = sendAppServerRequest (appServerRequest, false);


        if (appServerResponse.logoff.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(appServerResponse.logoff.response.reason));
        }
    }

    /**
     * Use SetEnvironment to apply the session settings to this connection.
     */
    void setSettings (ConnectionSettings settings)
    {
        // A missing settings object or session key leaves m_settings and the server untouched.
        if (settings == null)
            { return; }
        String sessionKey = settings.getSessionKey();
        if (sessionKey == null)
            { return; }

        // Stored before sending, so getSettings and toString show the new settings even when
        // SetEnvironment then fails.
        m_settings = settings;
        try
        {
            TinyClasses.AppServerResponse.SetEnvironment setEnvironmentResponse = sendEnvironment(settings);
            String requestNamespaces = setEnvironmentResponse.response.requestNamespaces;
            if (requestNamespaces != null)
            {
                // Only the exact string true turns stripping on; any other value turns it off, and
                // an absent value keeps the previous one.
                m_stripRequestNamespaces = requestNamespaces.equals("true");
            }
        }
        catch (RouterException r)
        {
            // A RouterException is recorded rather than thrown, so callers find it only through
            // isPendingException or doPendingException.
            setRouterException (r);
        }
    }

    ConnectionSettings getSettings()
    {
        return m_settings;
    }

    private TinyClasses.AppServerResponse.SetEnvironment sendEnvironment (ConnectionSettings connectionSettings)
        throws RouterException
    {

        TinyClasses.AppServerRequest appServerRequest = new TinyClasses.AppServerRequest();

        appServerRequest.setEnvironment = new TinyClasses.AppServerRequest.SetEnvironment();
        appServerRequest.setEnvironment.request = new TinyClasses.AppServerRequest.SetEnvironment.Request();
        appServerRequest.setEnvironment.request.token = connectionSettings.getSessionKey();
        appServerRequest.setEnvironment.request.route = AppServer.getClientInfo().getClientInfo().getRoute().name();
        // For the finance type both optional flags stay unset, in line with
        // stripRequestNamespaceMarkup always stripping for that type.
        if (!m_appServer.getAppServerType().equalsIgnoreCase("finance"))
        {
            // Each flag is sent as true when its setting is enabled and left null otherwise.
            appServerRequest.setEnvironment.request.responseNamespaces = Configuration.RESPONSE_NAMESPACES.getValue() ? "true" : null;
            appServerRequest.setEnvironment.request.translateReasons = Configuration.TRANSLATE_RESPONSE.getValue() ? "true" : null;
        }

        TinyClasses.AppServerResponse appServerResponse = sendAppServerRequest (appServerRequest, false);

        String strValue = appServerResponse.setEnvironment.response.value;

        if  (strValue != null)
        {
            // 0 is success and 10 is a licensing failure; any other number falls through to the
            // reason check, just as a null value does.
            switch (Integer.parseInt(strValue))
            {
            case 0:
                return appServerResponse.setEnvironment;
            case 10:
                throw new RouterException (":%LICENSING_NO_SESSION:N",
                                           null);
            }
        }


        if (appServerResponse.setEnvironment.response.reason != null)
        {
            throw new RouterException (AppServer.createReasonMessage(appServerResponse.setEnvironment.response.reason));
        }
        else
        {
            throw new RouterException (":%UNEXPECTED_RESPONSE:$",
                                       new Object[]{"SetEnvironment"});


        }
    }

    TinyClasses.ErrorServiceResponse sendErrorServiceRequest(TinyClasses.ErrorServiceRequest request)
        throws RouterException
    {
        return (TinyClasses.ErrorServiceResponse)sendRequest ("ErrorServiceRequest", request, TinyClasses.ErrorServiceResponse.class, false);
    }

    TinyClasses.NameServerResponse sendNameServerRequest(TinyClasses.NameServerRequest request)
        throws RouterException
    {
        return (TinyClasses.NameServerResponse)sendRequest ("NameServerRequest", request, TinyClasses.NameServerResponse.class, false);
    }

    TinyClasses.AppServerResponse sendAppServerRequest(TinyClasses.AppServerRequest request, boolean gss)
        throws RouterException
    {
        return (TinyClasses.AppServerResponse)sendRequest ("AppServerRequest", request, TinyClasses.AppServerResponse.class, gss);
    }

    /**
     * Writes the request as one document and flushes it. For GSS requests on an AppServer that
     * uses LDAP authentication, it then runs SetCallingUser over the raw streams, and finally
     * parses the reply on the calling thread into an object of responseClass.
     */
    public Object sendRequest(String name, Object request, Class<?> responseClass, boolean gss)
        throws RouterException
    {
        try
        {
            // The client info supplies the attributes written on the request document.
            AttributeList attributes = AppServer.getClientInfo().getClientInfo().setAttributes(null);
            ASVSAXWriter saxWriter = new ASVSAXWriter(m_outputStream, m_encoding, attributes, null, true);
            saxWriter.startDocument();
            TinyXMLMarshaller.marshall(name, request, saxWriter);
            saxWriter.endDocument();
            m_outputStream.flush();

            if (gss && m_appServer.isLdapAuthenticationUsed())
            {
                // Placed between writing the request and reading the reply, so this exchange on
                // the same streams comes before the response document is parsed.
                SetCallingUser.invoke(m_appServer.getAppServerPrincipal(),m_outputStream,m_inputStream);
            }

            TinyXMLUnMarshaller responseHandler = TinyXMLUnMarshaller.asDocumentHandler(responseClass);
            readResponse(responseHandler);
            return responseHandler.getObject();
        }
        catch (RouterException e)
        {
            // RouterExceptions pass through unchanged, including those from readResponse, which
            // has already closed the connection; anything else is logged and replaced by
            // ERROR_SENDING_ELEMENT naming the root element, without being recorded on the
            // connection.
            throw e;
        }
        catch (Exception e)
        {
            Diagnostics.diagnosticMessage(0, "Error sending element " + name, this, e);
            throw new RouterException (":%ERROR_SENDING_ELEMENT:$",new Object[]{name});
        }
    }

    private String getProductVersion()
    {
        return getServerInformation().getProductVersion();
    }

    private String getMinServerBuildNumber()
    {
        return getServerInformation().getMinServerBuildNumber();
    }

    /**
     * A null AppServer or type returns DEFAULT without caching. On a cache miss the type's Version
     * class is loaded, and a failure of either static getter falls back to DEFAULT for that field
     * alone, while a class that cannot be loaded gives the whole DEFAULT. The result is cached
     * even when it is the default, so a missing class is not looked up again; if two threads miss
     * at once, both compute and the later put wins.
     */
    private ServerInformation getServerInformation()
    {
        if (m_appServer == null)
        {
            return ServerInformation.DEFAULT;
        }
        String appID = m_appServer.getAppServerType();
        if (appID == null)
        {
            return ServerInformation.DEFAULT;
        }

        ServerInformation serverInformation = s_serverInformation.get(appID);
        if (serverInformation != null)
        {
            return serverInformation;
        }

        // Example: type "Finance" looks up the class com.telsara.finance.core.Version.
        String versionSource = "com.telsara." + appID.toLowerCase() + ".core.Version";
        try
        {
            Class<?> cls = Class.forName(versionSource);
            String minServerBuildNumber;
            try
            {
                Method verMethod = cls.getMethod("getMinServerBuildNumber", (Class[]) null);
                // Invoked with a null target, so only a static method works; a non-static one
                // throws and the default build number is used.
                minServerBuildNumber = (String)verMethod.invoke(null, (Object[])null);
            }
            catch (Exception e)
            {
                minServerBuildNumber = ServerInformation.DEFAULT.getMinServerBuildNumber();
            }
            String productVersion;
            try
            {
                Method verMethod = cls.getMethod("getVersion", (Class[]) null);
                productVersion = (String)verMethod.invoke(null, (Object[])null);
            }
            catch (Exception e)
            {
                productVersion = ServerInformation.DEFAULT.getProductVersion();
            }

            serverInformation = new ServerInformation(productVersion, minServerBuildNumber);
        }
        catch (Exception ex)
        {
            serverInformation = ServerInformation.DEFAULT;
        }

        s_serverInformation.put(appID, serverInformation);

        return serverInformation;
    }


    /**
     * Encrypts with the connection's encoding; an UnsupportedEncodingException is wrapped with the
     * encoding name as the message argument.
     */
    private String getEncryptedPassword (String str)
        throws RouterException
    {
        try
        {
            return StringEncrypt.encrypt(str, m_encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw RouterException.wrap(e,
                                       ":%UNSUPPORTED_ENCODING:$",
                                       new Object[]{m_encoding});

        }
    }

    /**
     * Within this class, only toString reads the flag set here.
     */
    @Override
    public void setTransactedConnection()
    {
        m_isTransacted = true;
    }

    @Override
    public String toString()
    {
        // Lists only the flags that hold; for example, warmed and active connection number 3 with
        // no settings prints as <#3,warmed,active,null>.
        return "<#"+m_number
            +  (isPendingException() ? ",exception" : "")
            +  (m_warm ? ",warmed" : "")
            +  (isClosed() ? ",closed" : "")
            +  (m_isTransacted ? ",trans" : "")
            +  (hasBadAddress() ? ",bad" : "")
            +  (m_active.get() ? ",active" : "")
            + "," +  m_settings
            + ">";
    }

    /**
     * Sets the active state.
     * @param b the new active state
     * @return true if the state changed
     */
    boolean setActive(boolean b)
    {
        // For example, setActive(true) on an inactive connection returns true, and a second
        // setActive(true) returns false because the expected false no longer matches.
        return m_active.compareAndSet(!b, b);
    }

    /**
     * Only marks the connection; the socket stays open until close, which then closes it instead
     * of keeping it for the thread.
     */
    void mustDie()
    {
         m_mustDie=true;            
    }
    
}
