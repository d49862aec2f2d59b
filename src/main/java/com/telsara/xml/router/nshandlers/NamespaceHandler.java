/*
 * Rewrites SAX element names as they pass so that a document's elements carry namespace prefixes
 * read from an XML mapping resource. get picks the resource from the service noun, or the shared
 * input-extension file. It parses that resource once, through the outer startElement, into root
 * namespace declarations and path-to-prefix entries, and caches the result by resource path.
 * getHandler then wraps the caller's handler in a Handler. The Handler adds the xmlns attributes
 * to the root element, prefixes each element by its path, and forwards document, element and
 * character events downstream.
 */
package com.telsara.xml.router.nshandlers;

import com.telsara.core.ReasonException;
import com.telsara.core.cache.FlyweightCache;
import com.telsara.core.util.Stack;
import com.telsara.core.xml.ParserUtil;
import com.telsara.xml.router.ServiceInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Ensure that the namespaces for the elements are correctly output.
 */
public class NamespaceHandler extends HandlerBase {

    /**
     * Parsed mappings keyed by resource path, guarded by its own monitor in get; it holds s_null
     * for paths with no resource so the lookup is not retried.
     */
    private final static Map<String,NamespaceHandler> s_cache = new HashMap<String,NamespaceHandler>();
    /**
     * Shared empty instance: with no root namespaces, its getHandler hands back the caller's
     * handler unwrapped.
     */
    private static final NamespaceHandler s_null = new NamespaceHandler();
    private final static FlyweightCache<String> s_prefixes = new FlyweightCache<String>();

    /**
     * xmlns:prefix declarations collected from Namespace elements and added to the root element of
     * each wrapped document; an empty list means no wrapping at all.
     */
    private final AttributeListImpl m_rootNamespaces = new AttributeListImpl();
    /**
     * Maps an absolute element path such as /Response/Item to the prefix that opens a new scope
     * there; a later Path entry for the same path replaces the earlier one.
     */
    private final Map<String,String> m_elementPrefixMap = new HashMap<String,String>();

    private NamespaceHandler() {
    }

    /**
     * Called while parsing the mapping resource, not the routed document; elements other than
     * Namespace and Path are ignored.
     */
    public void startElement(String s, AttributeList attributeList) throws SAXException {
        if (s.equals("Namespace")) {
            String prefix = attributeList.getValue("prefix");
            String namespace = attributeList.getValue("namespace");
            m_rootNamespaces.addAttribute("xmlns:"+prefix, null, namespace);
        }
        else if (s.equals("Path")) {
            String path = attributeList.getValue("path");
            String nsprefix = s_prefixes.get(attributeList.getValue("nsprefix"));
            m_elementPrefixMap.put(path, nsprefix);
        }
    }

    /**
     * Each call builds a fresh Handler, so per-document path and scope state is kept apart while
     * the mapping tables are shared.
     */
    private DocumentHandler getHandler(DocumentHandler handler) {
        if (m_rootNamespaces.getLength() == 0)
            return handler;
        else
            return new Handler(handler);
    }

    private class Handler extends HandlerBase {

        private final DocumentHandler m_handler;
        private final StringBuilder m_xpath;
        /**
         * Open prefix scopes; the top one supplies the prefix for any element whose path has no
         * mapping.
         */
        private final Stack<PrefixScope> m_prefixScope;
        private boolean m_processedRoot;

        public Handler(DocumentHandler handler) {
            m_handler = handler;
            m_xpath = new StringBuilder();
            m_prefixScope = new Stack<PrefixScope>();
        }

        public void startDocument() throws SAXException {
            m_handler.startDocument();
        }

        public void startElement(String s, AttributeList attributeList) throws SAXException {
            // Root namespace declarations are appended to a copy of the first element's
            // attributes, so the parser's own list is left untouched.
            if (!m_processedRoot) {
                AttributeListImpl rootAtrrs = new AttributeListImpl(attributeList);
                int length = m_rootNamespaces.getLength();
                for (int i = 0; i < length; i++)
                    rootAtrrs.addAttribute(m_rootNamespaces.getName(i), null, m_rootNamespaces.getValue(i));
                attributeList = rootAtrrs;
                m_processedRoot = true;
            }
            // The path grows by /name per element, and only an exact match in the prefix map
            // starts a new scope.
            m_xpath.append("/"+s);
            String prefix = m_elementPrefixMap.get(m_xpath.toString());
            PrefixScope prefixScope = null;
            if (prefix != null) {
                prefixScope = new PrefixScope();
                prefixScope.level = 1;
                prefixScope.prefix = prefix;
                m_prefixScope.push(prefixScope);
            }
            else if (m_prefixScope.empty()) {
                throw new SAXException("Element with name '"+s+"' was not expected; the response cannot be read.");
            }
            else {
                prefixScope = m_prefixScope.peek();
                prefixScope.level++;
            }
            s = prefixScope.prefix+":"+s;
            m_handler.startElement(s, attributeList);
        }

        public void characters(char[] chars, int i, int i1) throws SAXException {
            m_handler.characters(chars, i, i1);
        }

        public void endElement(String s) throws SAXException {
            // Removes /name from the end of the path; this relies on endElement receiving the same
            // name as the matching startElement.
            m_xpath.setLength(m_xpath.length()-s.length()-1);
            PrefixScope prefixScope = m_prefixScope.peek();
            s = prefixScope.prefix+":"+s;
            // The scope is popped only when its level drops back to 0, at the end tag of the
            // element that opened it.
            prefixScope.level--;
            if (prefixScope.level == 0)
                m_prefixScope.pop();
            m_handler.endElement(s);
        }

        public void endDocument() throws SAXException {
            m_handler.endDocument();
        }
    }

    public static DocumentHandler get(ServiceInfo serviceInfo, boolean isInputExt, DocumentHandler documentHandler) throws ReasonException {
        if (serviceInfo != null && serviceInfo.getOwningProduct().equalsIgnoreCase("finance")) {
            try {
                String service = serviceInfo.getNoun().toLowerCase();
                // Noun "Asset" gives /com/telsara/xml/router/nshandlers/asset.xml; all input
                // extensions share inputext.xml.
                String nsHandlerFile = isInputExt ? "inputext" : service;
                String fileName = "/com/telsara/xml/router/nshandlers/"+nsHandlerFile+".xml";
                NamespaceHandler namespaceHandler;
                // Lookup, parse and store all happen under the lock, so concurrent callers for the
                // same resource do not parse it twice.
                synchronized (s_cache) {
                    namespaceHandler = s_cache.get(fileName);
                    if (namespaceHandler == null) {
                        namespaceHandler = s_null;
                        InputStream is = NamespaceHandler.class.getResourceAsStream(fileName);
                        // If the resource is missing, s_null is cached in its place.
                        if (is != null) {
                            namespaceHandler = new NamespaceHandler();
                            InputSource inputSource = new InputSource(is);
                            try {
                                // A parse error escapes before the put below, so nothing is cached
                                // and the next call tries again; the outer catch wraps it in a
                                // ReasonException.
                                ParserUtil.parse(inputSource, namespaceHandler);
                            } finally {
                                // Close failures are swallowed so they cannot hide a parse error
                                // or discard a good result.
                                try {
                                    is.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        s_cache.put(fileName, namespaceHandler);
                    }
                }
                return namespaceHandler.getHandler(documentHandler);
            }
            catch(Exception e) {
                throw ReasonException.wrapException(e);
            }
        }
        // A null serviceInfo, or a service with any other owning product, gets the caller's
        // handler unchanged.
        return documentHandler;
    }
}
