package com.telsara.xml.server;

import com.telsara.core.Configuration;
import com.telsara.core.ReasonException;
import com.telsara.core.StringUtil;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.encryption.bitencode.StringDecrypt;
import com.telsara.core.encryption.bitencode.StringEncrypt;
import com.telsara.core.util.Stack;
import com.telsara.xml.router.ASVSAXReader;
import com.telsara.xml.router.ASVSAXWriter;
import com.telsara.xml.router.ClientInfo;
import com.telsara.xml.router.IAttachmentsHandler;
import com.telsara.xml.router.PrefixSupportHandlerBase;
import com.telsara.xml.router.Route;
import com.telsara.xml.router.TinyClasses;
import com.telsara.xml.router.TinyXMLMarshaller;
import com.telsara.xml.router.TinyXMLUnMarshaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

//**************************************************************************************************
// Class Server
//**************************************************************************************************
/**
 * Implements common functionality for various specific servers with application specific methods
 * implemented through abstract methods.
 */
public abstract class Server
{

    // Static variables dealing with the connection protocol version
    static final String PROTOCOL_VERSION = TinyClasses.getProtocolVersion();
    public static final String SERVICE_REQUEST_SUFFIX = "Request";
    public static final String SERVICE_RESPONSE_SUFFIX = "Response";
    public static final String VERB_REQUEST = SERVICE_REQUEST_SUFFIX;
    public static final String VERB_COMPANIES = "Companies";
    public static final String VERB_RESPONSE = SERVICE_RESPONSE_SUFFIX;
    public static final String STATUS_ATTRIBUTE = "status";
    public static final String STATUS_ATTRIBUTE_FAILED = "failed";
    public static final String STATUS_ATTRIBUTE_SUCCESS = "success";
    public static final String REASON = "Reason";
    
    private static final String PASSWORD_TAG = "Password";
    private static final String PASSWORD_DISGUISE_TAG = "BLOB";

    // Static variables dealing with version compatability
    private static final int GENERAL_VERION_LEN = 2;
    private static final int EXPLICIT_VERION_LEN = 3;
    private static final int BUILD_SECTION = 2;

    // ----------------------------------------------------------------------------------------------
    // Instance fields dealing with version compatibility checking
    private final String m_encoding;
    private final String m_version;
    private final int m_minClientBuild;

    // ----------------------------------------------------------------------------------------------
    // Class constructor
    public Server(String version, int minClientBuild, String encoding) throws ReasonException
    {
        m_version = version;
        m_minClientBuild = minClientBuild;
        m_encoding = encoding;
        
        // Thread's current Client Info.
        ClientInfo.setCurrent(getAppID(), Route.INTERNAL, Boolean.FALSE);

        // Load the application's resources before we do anything else
        Configuration.setInitContext(getAppID());
        // Both configurations and diagnostics are initialised only after the init context has been
        // set from the app ID.
        com.telsara.xml.Configuration.init();
        Diagnostics.init();
    }

    // ----------------------------------------------------------------------------------------------
    // Methods
    /**
     * Provides the concrete implementor (e.g. App Server, Router, Host, Web Server) with the necessary specialization.
     */
    public abstract String getAppID();

    // -----------------------------------------------------------------
    // Character set configuration.
    public String getEncoding()
    {
        return m_encoding;
    }

    // -----------------------------------------------------------------
    // This method checks that what version the client expects matches the server since if they are not in sync there
    // could be problems.
    private void checkVersionAcceptable(String protocolVersion, String productVersion, String minServerBuild)
            throws ReasonException
    {
        // The protocol version must match exactly; a null or differing value is rejected before
        // any product version is looked at.
        if ((protocolVersion == null) || !protocolVersion.equals(PROTOCOL_VERSION))
            throw new ReasonException(":%CORE_INVALID_VERSION:$:$", new Object[] { protocolVersion, PROTOCOL_VERSION });

        // Without both product versions there is nothing to compare, so the client is accepted on
        // protocol version alone.
        if ((productVersion == null) || (m_version == null)) return;

        // The version has two general parts and optionally a third explicit part, "n.n" or "n.n.n"
        // The two general parts must match
        // If the third explicit part exists, the client version needs to be higher than the server
        // minum and the server needs to be higher than the client's recorded minum
        String[] clientVer = StringUtil.split(productVersion, '.');
        int checkSections = clientVer.length;
        // Only "n.n" and "n.n.n" forms are checked; a client version with fewer or more sections
        // is accepted without any comparison.
        if ((checkSections < GENERAL_VERION_LEN) || (checkSections > EXPLICIT_VERION_LEN)) return;

        String[] serverVer = StringUtil.split(m_version, '.');
        // The first two sections are compared as text, so "5.01" and "5.1" do not match.
        for (int section = 0; section < GENERAL_VERION_LEN; section++)
        {
            if (!clientVer[section].equals(serverVer[section]))
                throw new ReasonException(":%CORE_INVALID_VERSION:$:$", new Object[] { productVersion, m_version });
        }

        // The build checks below run only when the VERSIONCHECK setting is on; the general
        // sections are always enforced.
        if (!com.telsara.xml.Configuration.VERSIONCHECK.getValue()) return;

        if (checkSections > GENERAL_VERION_LEN)
        {
            // Example: client "5.1.204", server "5.1.210", minimum client build 200 and required
            // server build "205" pass both checks, since 204 >= 200 and 210 >= 205. Build sections
            // that are not numeric raise NumberFormatException, not ReasonException.
            int clientBuild = Integer.parseInt(clientVer[BUILD_SECTION]);
            if (clientBuild < m_minClientBuild)
                throw new ReasonException(":%CORE_INVALID_CLIENT:$:$:I", new Object[] { productVersion, m_version,
                        new Integer(m_minClientBuild) });

            int serverBuild = Integer.parseInt(serverVer[BUILD_SECTION]);
            int requiredServerBuild = Integer.parseInt(minServerBuild);
            if (serverBuild < requiredServerBuild)
                throw new ReasonException(":%CORE_INVALID_SERVER:$:$:I", new Object[] { productVersion, m_version,
                        new Integer(requiredServerBuild) });
        }
    }

    // ----------------------------------------------------------------------------------------------
    // This method returns a buffered reader over the stream, decoding it with the configured character encoding.
    protected Reader getReader(InputStream is) throws UnsupportedEncodingException
    {
        if (m_encoding != null) return new BufferedReader(new InputStreamReader(is, m_encoding));

        // Dont expect null, but for some reason it has been set to null this will ensure that the reader can still
        // read data successfully.
        return new BufferedReader(new InputStreamReader(is));
    }

    // ----------------------------------------------------------------------------------------------
    // -- Receives a SAX document from the input stream, passing it into the given handler.
    public void receive(InputStream is, DocumentHandler requestHandler) throws IOException, SAXException
    {
        receive(is, requestHandler, null, null, 0);
    }

    // ----------------------------------------------------------------------------------------------
    // Receives a SAX document from an input stream, passing it into the given handler.
    void receive(InputStream is, DocumentHandler requestHandler, IAttachmentsHandler attachmentSite, byte[] request,
            int requestLength) throws IOException, SAXException
    {
        ASVSAXReader saxReader = new ASVSAXReader(requestHandler, getEncoding(), attachmentSite, false);
        saxReader.setDefaultLicensedProduct(getAppID());
        // Bytes the caller has already pulled off the stream are parsed first, so the document may
        // already be complete before the stream is touched.
        if (request != null) saxReader.read(request, 0, requestLength);
        if (!saxReader.isEndDocument())
        {
            byte[] bytes = new byte[1024];
            for (;;)
            {
                // The mark covers the whole buffer, so a reset returns to the start of this chunk.
                is.mark(bytes.length);
                int read = is.read(bytes);
                if (read == -1) break;
                int processed = saxReader.read(bytes, 0, read);
                // The reader stopped part way through the chunk, usually at the end of the
                // document. Rewinding and reading back only the processed bytes leaves the
                // unprocessed bytes in the stream for whoever reads it next.
                if (processed < read)
                {
                    is.reset();
                    is.read(bytes, 0, processed);
                }
                if (saxReader.isEndDocument()) break;
            }
        }
        // The client info is taken from the parsed document, so this must follow the read loop.
        ClientInfo.setCurrent(saxReader.getClientInfo());
    }

    // ----------------------------------------------------------------------------------------------
    // Drive the reader through until we reach the end of the document.
    void receive(Reader reader, DocumentHandler requestHandler, IAttachmentsHandler attachmentSite, char[] request,
            int requestLength) throws IOException, SAXException
    {
        ASVSAXReader saxReader = new ASVSAXReader(requestHandler, getEncoding(), attachmentSite, false);
        if (request != null) saxReader.read(request, 0, requestLength);
        // Unlike the stream version, unprocessed characters cannot be pushed back, and whole
        // buffers are handed to the parser.
        if (saxReader.isEndDocument()) return;
        char[] chars = new char[1024];
        for (;;)
        {
            int read = reader.read(chars);
            if (read == -1) return;
            saxReader.read(chars, 0, read);
            if (saxReader.isEndDocument()) return;
        }
    }

    // ----------------------------------------------------------------------------------------------
    // This method receives a response object and writes the object out to the stream.
    public void send(OutputStream os, String responseNoun, Object response) throws SAXException, IOException,
    IllegalAccessException, NoSuchFieldException
    {
        send(os, getEncoding(), responseNoun, response);
    }

    // ----------------------------------------------------------------------------------------------
    // This method receives a response object and writes the object out to the stream.
    public static void send(OutputStream os, String encoding, String responseNoun, Object response) throws SAXException,
            IOException, IllegalAccessException, NoSuchFieldException
    {

        // Create the writer with the characterset configuration option and write out from the tiny classes.
        ASVSAXWriter saxWriter = new ASVSAXWriter(os, encoding, null, null, true);
        saxWriter.startDocument();
        TinyXMLMarshaller.marshall(responseNoun, response, saxWriter);
        saxWriter.endDocument();

    }

    // ----------------------------------------------------------------------------------------------
    /**
     * Determines if the stream is Compressed SAX Stream.
     * 
     * @param is
     *            The input stream.
     * 
     * @return True if it is, false otherwise.
     * 
     * @throws IOException
     */
    public static boolean isSAXStream(InputStream is) throws IOException
    {
        // A Compressed SAX Stream starts with the four bytes S, a, x, newline.
        // If the marker is not found the stream is reset when marking is supported.
        byte[] saxID = new byte[4];

        // If marking is not supported, the bytes read below are consumed even when the stream
        // turns out not to be a SAX stream.
        if (is.markSupported())
        {
            is.mark(saxID.length);
        }

        int read = is.read(saxID);
        // A short read, including an empty stream, is treated as not a SAX stream.
        if (read == saxID.length)
        {
            // On a match the four marker bytes are deliberately left consumed, so the caller
            // continues from the first byte after the marker.
            if (saxID[0] == 'S' && saxID[1] == 'a' && saxID[2] == 'x' && saxID[3] == '\n') return true;
        }

        if (is.markSupported())
        {
            is.reset();
        }

        return false;
    }

    // ----------------------------------------------------------------------------------------------
    // This method receives the name of a request or response verb and returns the service associated with the verb.
    public static String getServiceName(String rootElement)
    {
        // Get the name of the root element and check if we have a request or response
        int length;
        // Example: "ErrorServiceRequest" gives "ErrorService". A root element without the suffix
        // is returned unchanged.
        length = rootElement.lastIndexOf(VERB_REQUEST);
        if (length <= 0) length = rootElement.lastIndexOf(VERB_RESPONSE);

        // Extract the prefix;
        if (length > 0)
            return rootElement.substring(0, length);
        else
            return rootElement;
    }

    // ----------------------------------------------------------------------------------------------
    /**
     * Returns the input name less any namespace prefix (e.g. Foo:Bar returns Bar)
     * 
     * @param nameNSQualified
     *            The non-stripped down name, namespace included.
     * 
     * @return The name with no namespace.
     */
    public static String stripNSPrefix(String nameNSQualified)
    {
        // The last colon is used, so "a:b:c" gives "c". A leading colon (index 0) leaves the name
        // unchanged.
        int ns = nameNSQualified.lastIndexOf(":");
        if (ns > 0) return nameNSQualified.substring(ns + 1);
        else return nameNSQualified;
    }

    // ----------------------------------------------------------------------------------------------
    /**
     * Returns the namespace prefix of the input name (e.g. Foo:Bar returns Foo)
     * 
     * @param nameNSQualified
     *            The non-stripped down name, namespace included.
     * 
     * @return The namespace prefix, or null if there is none.
     */
    public static String getNSPrefix(String nameNSQualified)
    {
        int ns = nameNSQualified.lastIndexOf(":");
        // With the last colon, "a:b:c" gives "a:b". A name starting with a colon yields null.
        if (ns > 0) return nameNSQualified.substring(0, ns);
        else return null;
    }

    // ----------------------------------------------------------------------------------------------
    /**
     * Creates a Reason tiny class object from the specified exception.
     * 
     * @param e
     *            The Reason exception.
     * @return The reason object.
     */
    public static TinyClasses.Reason createReason(ReasonException e)
    {
        TinyClasses.Reason reason = new TinyClasses.Reason();

        // Messages are stored in reverse order. With three messages, text becomes { message 2,
        // message 1, message 0 }. A count of zero yields an empty array.
        int count = e.getLength();
        reason.text = new String[count];
        for (int i = 0; i < count; i++)
            reason.text[i] = e.getMessage(count - i - 1);

        return reason;
    }

    // ----------------------------------------------------------------------------------------------
    // This method implements the verb that deals with the ErrorService used to verify that the client can connect to
    // the server (compatible client, server, protocol version).
    public TinyClasses.ErrorServiceResponse handleErrorService(TinyClasses.ErrorServiceRequest request)
    {
        // Get the config and version details
        TinyClasses.ErrorServiceResponse response = new TinyClasses.ErrorServiceResponse();
        // Without a sendConfig part the response is returned empty, with no version check.
        if (request.sendConfig != null)
        {
            response.sendConfig = new TinyClasses.ErrorServiceResponse.SendConfig();
            response.sendConfig.response = new TinyClasses.ErrorServiceResponse.SendConfig.Response();

            // Try to validate the client version, and report back any failure using a ReasonException
            try
            {
                String protocolVersion = request.sendConfig.request.protocolVersion;
                String productVersion = request.sendConfig.request.productVersion;
                String minServerBuild = request.sendConfig.request.requiredBuildNumber;
                checkVersionAcceptable(protocolVersion, productVersion, minServerBuild);

                response.sendConfig.response.value = "0"; // 0 for success
            }
            catch (ReasonException e)
            {
                response.sendConfig.response.value = "1"; // 1 for not success
                response.sendConfig.response.reason = createReason(e);
            }
            catch (NumberFormatException e)
            {
                response.sendConfig.response.value = "1"; // 1 for not success
                response.sendConfig.response.reason = createReason(ReasonException.wrapException(e));
            }
        }
        return response;
    }

    // ----------------------------------------------------------------------------------------------
    // The first stage handler for the App Server. It picks the request class from the document root element and
    // unmarshalls the request into it.
    public static class AppServerRequestHandler extends HandlerBase
    {
        private TinyXMLUnMarshaller m_handler;

        // ------------------------------------------------------------------------------------------
        // Default constructor.
        public AppServerRequestHandler()
        {
        }

        // ------------------------------------------------------------------------------------------
        public Object getRequest()
        {
            if (m_handler != null)
                return m_handler.getObject();
            else
                return null;
        }

        // ------------------------------------------------------------------------------------------
        public void startDocument()
        {
            // Clearing the handler lets this instance be reused for another document; the first
            // element of each document picks the request class again.
            m_handler = null;
        }

        // ------------------------------------------------------------------------------------------
        public void startElement(String name, AttributeList attrs) throws SAXException
        {
            // Only the root element selects the request class. Every later element goes to the
            // same unmarshaller.
            if (m_handler == null)
            {
                Class<?> requestClass = null;
                if (name.equals("AppServerRequest")) requestClass = TinyClasses.AppServerRequest.class;
                if (name.equals("ErrorServiceRequest")) requestClass = TinyClasses.ErrorServiceRequest.class;
                else if (name.equals("NameServerRequest")) requestClass = TinyClasses.NameServerRequest.class;
                if (requestClass == null)
                    throw new SAXException("Document root element '" + name + "' is not valid at this point.");
                try
                {
                    m_handler = TinyXMLUnMarshaller.asDocumentHandler(requestClass);
                }
                catch (IllegalAccessException e)
                {
                    throw new SAXException(e);
                }
                catch (InstantiationException e)
                {
                    throw new SAXException(e);
                }
            }
            // The root element itself is also passed on, so the unmarshaller sees the whole
            // document.
            m_handler.startElement(name, attrs);
        }

        // ------------------------------------------------------------------------------------------
        public void characters(char[] chars, int offset, int length) throws SAXException
        {
            m_handler.characters(chars, offset, length);
        }

        // ------------------------------------------------------------------------------------------
        public void endElement(String name) throws SAXException
        {
            m_handler.endElement(name);
        }
    }

    // ----------------------------------------------------------------------------------------------
    // This class receives response events and passes them on to the ASVSAXWriter which writes the XML.
    // Password elements are renamed and their content encrypted, namespace declarations can be stripped, and
    // Reason elements are collected and emitted through the router's ResponseHandler.
    public class ResponseHandler extends PrefixSupportHandlerBase
    {
        private final ASVSAXWriter m_asvSAXWriter;
        /**
         * The writer always stays at the bottom of this stack. A Reason element pushes an
         * unmarshaller on top, so everything inside a Reason is collected instead of written until
         * its end tag.
         */
        private final Stack<DocumentHandler> m_handlers;
        private Locale m_locale;
        private boolean m_isPasswordElement;
        private boolean m_stripNextNamespaceDeclartions;
        private boolean m_translateReasons;

        // ------------------------------------------------------------------------------------------
        public ResponseHandler(ASVSAXWriter asvSAXWriter)
        {
            m_handlers = new Stack<DocumentHandler>();
            m_locale = Locale.getDefault();
            m_asvSAXWriter = asvSAXWriter;
            m_handlers.push(m_asvSAXWriter);
        }

        // ------------------------------------------------------------------------------------------
        // Used by routers to remove "rpc" namespace mappings.
        public void stripNextNamespaceDeclartions()
        {
            m_stripNextNamespaceDeclartions = true;
        }

        // ------------------------------------------------------------------------------------------
        // Requests translation of the static text for Reasons.
        public void translateReasons()
        {
            m_translateReasons = true;
        }

        // ------------------------------------------------------------------------------------------
        // Sets the locale used when emitting the static text for Reasons.
        public void setLocale(Locale locale)
        {
            m_locale = locale;
        }

        // ------------------------------------------------------------------------------------------
        public void startDocument() throws SAXException
        {
            m_asvSAXWriter.startDocument();
        }

        // ------------------------------------------------------------------------------------------
        public void startElement(String nameNSQualified, AttributeList attrs) throws SAXException
        {
            // Prefix mappings are recorded before any xmlns attributes are stripped below, so
            // prefix lookups still see namespaces whose declarations are not written out.
            pushPrefixMappings(attrs);

            // Any name ending in "Password" is matched, with or without a prefix. For example
            // "UserPassword" becomes "UserBLOB". The flag is a single value, not a stack, and each
            // end tag clears it.
            m_isPasswordElement = nameNSQualified.endsWith(PASSWORD_TAG);
            if (m_isPasswordElement)
                nameNSQualified = nameNSQualified.replaceFirst(PASSWORD_TAG, PASSWORD_DISGUISE_TAG);

            // The Reason test uses the part after the first colon.
            int idx = nameNSQualified.indexOf(":");
            String name;
            if (idx > 0)
                name = nameNSQualified.substring(idx + 1);
            else
                name = nameNSQualified;

            // The strip request applies to one element only. Both "xmlns" and "xmlns:..."
            // attributes are dropped, and other attributes are kept in their original order.
            if (m_stripNextNamespaceDeclartions)
            {
                AttributeListImpl newAttrs = new AttributeListImpl();

                int attrLength = attrs.getLength();
                for (int attrIdx = 0; attrIdx < attrLength; attrIdx++)
                {
                    String attrName = attrs.getName(attrIdx);
                    String attrValue = attrs.getValue(attrIdx);
                    if (!attrName.startsWith("xmlns"))
                    {
                        newAttrs.addAttribute(attrName, null, attrValue);
                    }
                }
                attrs = newAttrs;
                m_stripNextNamespaceDeclartions = false;
            }

            if ((name.equals(REASON)))
            {
                try
                {
                    m_handlers.push(TinyXMLUnMarshaller.asDocumentHandler(TinyClasses.Reason.class));
                }
                catch (Exception e)
                {
                    throw new SAXException(e);
                }
            }

            m_handlers.peek().startElement(nameNSQualified, attrs);
        }

        // ------------------------------------------------------------------------------------------
        public void characters(char[] chars, int start, int length) throws SAXException
        {
            // Each characters call is encrypted as it arrives, with the server's encoding.
            if (m_isPasswordElement && length > 0)
            {
                try
                {
                    String encrPswd = StringEncrypt.encrypt(new String(chars, start, length), Server.this.getEncoding());
                    int len;
                    char[] encrChars = new char[len = encrPswd.length()];
                    encrPswd.getChars(0, len, encrChars, 0);
                    chars = encrChars;
                    start = 0;
                    length = len;
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new SAXException(e);
                }
            }
            m_handlers.peek().characters(chars, start, length);
        }

        // ------------------------------------------------------------------------------------------
        public void endElement(String nameNSQualified) throws SAXException
        {
            String name = nameNSQualified;
            String nameNSPrefix = null;
            int idx = nameNSQualified.indexOf(":");
            if (idx > 0)
            {
                nameNSPrefix = nameNSQualified.substring(0, idx);
                name = nameNSQualified.substring(idx + 1);
            }

            if (name.equals(REASON))
            {
                // The unmarshaller is popped before peeking, so the collected Reason is emitted
                // into the enclosing handler. The Reason end tag below also goes to that handler.
                TinyXMLUnMarshaller tinyUnMarshaller = (TinyXMLUnMarshaller)m_handlers.pop();
                DocumentHandler handler = m_handlers.peek();
                com.telsara.xml.router.ResponseHandler.emitReason(tinyUnMarshaller, handler, nameNSPrefix,
                        getPrefixForNamespace("http://www.telsara.com/efinance/schemas/common"), m_translateReasons,
                        m_locale);
            }

            // The end tag arrives with the original name, so it is renamed again to match the
            // start tag that was written.
            if (m_isPasswordElement) nameNSQualified = nameNSQualified.replaceFirst(PASSWORD_TAG, PASSWORD_DISGUISE_TAG);

            m_handlers.peek().endElement(nameNSQualified);

            m_isPasswordElement = false;
            // Mappings are popped only after the end tag is handled, so the Reason prefix lookup
            // above still sees this element's declarations.
            popPrefixMappings();
        }

        // ------------------------------------------------------------------------------------------
        public void endDocument() throws SAXException
        {
            m_asvSAXWriter.endDocument();
        }

        // ------------------------------------------------------------------------------------------
        public void sendFatal(TinyClasses.Reason reason) throws SAXException
        {
            m_asvSAXWriter.sendFatal(reason);
        }
    }

    // ----------------------------------------------------------------------------------------------
    // This class receives the request events and dispatches them to the noun, verb and verb request handlers
    // according to the element depth. Disguised password elements are renamed back and their content decrypted.
    public class RequestHandler extends HandlerBase
    {
        private int m_level;
        private int m_skipLevel;
        private final int m_handlerCount;
        private final Stack<String> m_position;
        private DocumentHandler m_handler;
        private final DocumentHandler[] m_handlers;
        private boolean m_isPasswordElement;
        private final StringBuilder m_passwordChars;

        // ------------------------------------------------------------------------------------------
        // Constructor
        public RequestHandler(DocumentHandler nounHandler, DocumentHandler verbHandler,
                DocumentHandler verbRequestHandler)
        {
            m_passwordChars = new StringBuilder();
            m_position = new Stack<String>();
            m_skipLevel = -1;
            // Depth 0 goes to the noun handler, depth 1 to the verb handler and depth 2 to the
            // verb request handler. A null handler falls back to the one for the level above.
            // Deeper elements keep whichever handler was last selected.
            m_handlers = new DocumentHandler[3];
            m_handlers[0] = nounHandler;
            m_handlers[1] = (verbHandler == null) ? m_handlers[0] : verbHandler;
            m_handlers[2] = (verbRequestHandler == null) ? m_handlers[1] : verbRequestHandler;
            m_handlerCount = m_handlers.length;
        }

        // ------------------------------------------------------------------------------------------
        public void startElement(String name, AttributeList attributes) throws SAXException
        {
            // This reverses the "Password" to "BLOB" renaming done by ResponseHandler when
            // writing.
            m_isPasswordElement = name.endsWith(PASSWORD_DISGUISE_TAG);
            if (m_isPasswordElement)
                name = name.replaceFirst(PASSWORD_DISGUISE_TAG, PASSWORD_TAG);

            m_position.push(name);
            // level is the depth of this element (the root is 0); m_level now counts it as open.
            int level = m_level++;
            if (skipping()) return;
            // The current handler is chosen before the element is delivered, so its character
            // content goes to the same handler.
            if (level < m_handlerCount) m_handler = m_handlers[level];
            m_handler.startElement(name, attributes);
        }

        // ------------------------------------------------------------------------------------------
        public void characters(char[] chars, int offset, int length) throws SAXException
        {
            if (skipping()) return;
            if (m_isPasswordElement)
            {
                // Password content is gathered across characters calls and decrypted once, at the
                // end tag.
                m_passwordChars.append(new String(chars, offset, length));
            }
            else
            {
                m_handler.characters(chars, offset, length);
            }
        }

        // ------------------------------------------------------------------------------------------
        public void endElement(String name) throws SAXException
        {
            m_position.pop();
            m_level--;
            if (skipping())
            {
                m_isPasswordElement = false;
                return;
            }

            if (m_isPasswordElement)
            {
                try
                {
                    // An empty password sends no characters to the handler at all.
                    if (m_passwordChars.length() > 0)
                    {
                        String decrPswd = StringDecrypt.decrypt(m_passwordChars.toString(), getEncoding());
                        int len;
                        char[] decrChars = new char[len = decrPswd.length()];
                        decrPswd.getChars(0, len, decrChars, 0);
                        m_handler.characters(decrChars, 0, len);
                        m_passwordChars.setLength(0);
                    }
                }
                catch (UnsupportedEncodingException uee)
                {
                    throw new SAXException(uee);
                }
            }
            // After the decrement m_level equals the depth of the closing element. For example,
            // closing the verb element at depth 1 restores m_handlers[1] before its end tag is
            // delivered.
            if (m_level < m_handlerCount) m_handler = m_handlers[m_level];

            if (m_isPasswordElement)
            {
                name = name.replaceFirst(PASSWORD_DISGUISE_TAG, PASSWORD_TAG);
            }

            m_handler.endElement(name);
            m_isPasswordElement = false;
        }

        // ------------------------------------------------------------------------------------------
        public void skip()
        {
            // Called while an element's start is being handled, this skips everything nested
            // inside it. For an element at depth 1, m_level is 2, so deeper starts are skipped;
            // its own end tag brings m_level back to 1 and is still delivered.
            m_skipLevel = m_level;
        }

        // ------------------------------------------------------------------------------------------
        public boolean skipping()
        {
            // Besides answering, this clears the skip once the depth drops below the skip level,
            // so callers rely on its side effect.
            if (m_skipLevel == -1) return false;
            if (m_level >= m_skipLevel) return true;
            m_skipLevel = -1;
            return false;
        }

        // ------------------------------------------------------------------------------------------
        public int getLevel()
        {
            return m_level;
        }
    }

    // ----------------------------------------------------------------------------------------------
    // This method is used to dump the details of an exception thrown by the servers to the diagnostics file.
    // It is used when the exception cannot be returned to the client.
    public static void dumpException(Throwable e)
    {
        // Any throwable is wrapped so the diagnostic text comes from ReasonException, while the
        // original throwable is still passed to the diagnostics.
        ReasonException wrapped = ReasonException.wrapException(e);
        Diagnostics.diagnosticMessage(0, ReasonException.getExceptionText(wrapped),
                Server.class, e);
    }
}
