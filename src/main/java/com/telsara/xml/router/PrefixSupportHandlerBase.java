/*
 * Tracks the namespace prefixes declared on each open element during SAX parsing, so a handler can
 * find the prefix the document uses for a namespace URI. Subclasses push an element's xmlns
 * declarations when it starts and pop them when it ends, and lookups search from the innermost
 * element outward.
 */
package com.telsara.xml.router;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;

public class PrefixSupportHandlerBase extends HandlerBase {

    public static final String COMMON_NAMESPACE = "http://www.telsara.com/efinance/schemas/common";
    public static final String XMLNS = "xmlns";
    public static final String XMLNS_COLON = "xmlns:";
    /**
     * push adds to the front, so index 0 is the innermost element; each map goes from namespace
     * URI to prefix.
     */
    private LinkedList<Map<String, String>> m_prefixMapStack = new LinkedList<Map<String, String>>();

    protected void pushPrefixMappings(AttributeList attributes) {
        Map<String, String> map = null;
        int max = attributes.getLength();
        for (int i = 0; i < max; i++) {
            String name = attributes.getName(i);
            if (name.equals(XMLNS)) {
                if (map == null) {
                    map = new HashMap<String, String>(4);
                }
                // A default declaration maps its URI to null, which getPrefixForNamespace skips,
                // so default namespaces never yield a prefix.
                map.put(attributes.getValue(i), null);
            } else if (name.startsWith(XMLNS_COLON)) {
                if (map == null) {
                    map = new HashMap<String, String>(4);
                }
                map.put(attributes.getValue(i), name.substring(XMLNS_COLON.length()));
            }
        }
        // Elements without declarations still push a map, keeping each pop paired with its push.
        if (map == null) {
            map = Collections.emptyMap();
        }
        m_prefixMapStack.push(map);
    }

    protected void popPrefixMappings() {
        m_prefixMapStack.pop();
    }

    protected String getPrefixForNamespace(String namespace) {
        int max = m_prefixMapStack.size();
        for (int i = 0; i < max; i++) {
            Map<String, String> mappings = m_prefixMapStack.get(i);
            String prefix = mappings.get(namespace);
            if (prefix != null) {
                return prefix;
            }
        }
        return null;
    }
}
