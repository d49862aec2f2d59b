/*
 * Keeps a static registry of service descriptors keyed by owning product plus the root element
 * name of a request or response document, and describes each service by namespace, noun and
 * supported versions. Each product's register hook runs in the static initializer when the class
 * is first initialized. add files a descriptor under both its Request and its Response root name.
 * get resolves a root name first for the given product and then for the common product. The
 * transformation methods check that a version is listed before handing the work to
 * Router.transform.
 */
package com.telsara.xml.router;

import com.telsara.xml.router.serviceinfo.AssetsInfo;
import com.telsara.xml.router.serviceinfo.CommonInfo;
import com.telsara.xml.router.serviceinfo.FinanceInfo;
import com.telsara.xml.router.serviceinfo.ImagePostInfo;
import com.telsara.xml.router.serviceinfo.IntelligenceInfo;
import com.telsara.xml.router.serviceinfo.PimInfo;
import com.telsara.xml.router.serviceinfo.PlanningInfo;
import com.telsara.xml.router.serviceinfo.PopInfo;
import com.telsara.xml.router.serviceinfo.ProcMastersInfo;
import com.telsara.xml.router.serviceinfo.ProcurementInfo;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.xml.sax.DocumentHandler;

// -----------------------------------------------------------------------------
public abstract class ServiceInfo {
    /**
     * Appended to the noun when keys are built in add, and stripped from an unmatched root name in
     * get to decide whether it looks like a document root at all.
     */
    private static final String ROOTNAME_SUFFIX_REQUEST = "Request";
    private static final String ROOTNAME_SUFFIX_RESPONSE = "Response";

    public static final String APPSERVER_TYPE_FINANCE = "finance";
    public static final String APPSERVER_TYPE_ASSETS = "assets";
    /**
     * get uses this as the fallback key prefix when the requested product has no entry for a root
     * name.
     */
    public static final String APPSERVER_TYPE_COMMON = "common";
    public static final String APPSERVER_TYPE_INTELLIGENCE = "intelligence";
    public static final String APPSERVER_TYPE_PROCUREMENT = "procurement";
    public static final String APPSERVER_TYPE_PLANNINGM = "planningm";
    public static final String APPSERVER_TYPE_IMAGEPOST = "imagepost";

    /**
     * Maps owning product plus root name to its descriptor, and each descriptor sits under two
     * keys. Hashtable synchronizes each call on its own, not sequences of calls.
     */
    private static final Hashtable<String,ServiceInfo> s_roots = new Hashtable<String,ServiceInfo>();

    static {
        FinanceInfo.register();
        AssetsInfo.register();
        CommonInfo.register();
        IntelligenceInfo.register();
        ProcurementInfo.register();
        PlanningInfo.register();
        ImagePostInfo.register();
        PopInfo.register();
        ProcMastersInfo.register();
        PimInfo.register();
    }
    
    
    private final String m_productSpecificNamespace;
    private final String m_noun;
    private final String[] m_versions;
    private final String m_currentVersion;

    // -----------------------------------------------------------------------------
    public static ServiceInfo get(final String rootName,final String product) throws RouterException {
        ServiceInfo info = null;

        // The product is lowercased before being prefixed, so product Finance and root
        // InvoiceRequest look up financeInvoiceRequest; a null product throws NullPointerException
        // here.
        info = s_roots.get(product.toLowerCase()+rootName);
        if (info != null) {
            return info;
        }

        // Falls back to the common product, e.g. commonInvoiceRequest.
        info = s_roots.get(ServiceInfo.APPSERVER_TYPE_COMMON+rootName);
        if (info != null) {
            return info;
        }
        
        String serviceName = null;
        
        // The stripped name only decides the outcome. A root ending in neither suffix throws
        // INVALID_DOCUMENT_ELEMENT naming it. An unregistered root that does end in Request or
        // Response yields null, which callers must handle.
        if (rootName.endsWith(ROOTNAME_SUFFIX_REQUEST)) {
            serviceName = rootName.substring(0,rootName.length()-ROOTNAME_SUFFIX_REQUEST.length());            
        }
        else if (rootName.endsWith(ROOTNAME_SUFFIX_RESPONSE)) {
            serviceName = rootName.substring(0,rootName.length()-ROOTNAME_SUFFIX_RESPONSE.length());            
        }

        if (serviceName == null) {
            throw new RouterException(RouterException.INVALID_DOCUMENT_ELEMENT,new Object[] {rootName});
        }

        return null;
    }

    // -----------------------------------------------------------------------------
    public static boolean isAvailable(final String rootName) {
        // A null root counts as unavailable rather than raising an error.
        if (rootName == null) {
            return false;
        }
        // Keys carry the owning product in front of the root name.
        for (ServiceInfo info : s_roots.values()) {
            // Tries the prefix of every registered descriptor, so a root counts as available if
            // any product has it. The prefix is used exactly as getOwningProduct returns it,
            // without the lowercasing that get applies.
            if (s_roots.containsKey(info.getOwningProduct()+rootName)) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------------
    protected static void add(final ServiceInfo serviceInfo) {
        // Both keys point at the same instance; registering another descriptor with the same
        // product and noun replaces the earlier one under both keys.
        s_roots.put(serviceInfo.getOwningProduct()+serviceInfo.getNoun()+ROOTNAME_SUFFIX_REQUEST,serviceInfo);
        s_roots.put(serviceInfo.getOwningProduct()+serviceInfo.getNoun()+ROOTNAME_SUFFIX_RESPONSE,serviceInfo);
    }

    // -----------------------------------------------------------------------------
    public static Enumeration<String> enumerateNouns() {
        return new Enumeration<String> () {
            // The HashSet collapses the two keys per descriptor into one entry, so each descriptor
            // yields its noun once, in no fixed order. The copy is taken when the enumeration is
            // created, so descriptors added later are not seen.
            private Iterator<ServiceInfo> m_serviceIter = new HashSet<ServiceInfo>(s_roots.values()).iterator();

            public boolean hasMoreElements() {
                return m_serviceIter.hasNext();
            }
            
            public String nextElement() {
                return m_serviceIter.next().getNoun();
            }
        };
    }

    // -----------------------------------------------------------------------------
    protected ServiceInfo (final String productSpecificNamespace,
                           final String noun,
                           final String... versions) {
        m_productSpecificNamespace = productSpecificNamespace;
        m_noun = noun;
        
        m_versions = versions;
        // The last listed version is taken as current, so versions 1.0 and 2.0 give 2.0; only a
        // null array falls back to 1.0.
        m_currentVersion = (m_versions == null) ? "1.0" : m_versions[m_versions.length-1];
    }

    // -----------------------------------------------------------------------------
    protected DocumentHandler getRequestTransformation (final String version,
                                                        final DocumentHandler handler) throws RouterException {
        // Rejects an unlisted version with VERSION_INVALID before Router.transform builds the
        // handler that feeds the given one.
        ensureValidVersion(version);
        return Router.transform.getRequestHandler(this,version,handler);
    }

    // -----------------------------------------------------------------------------
    protected DocumentHandler getResponseTransformation (final String version,
                                                         final DocumentHandler handler) throws RouterException {
        ensureValidVersion(version);
        return Router.transform.getResponseHandler(this,version,handler);
    }

    // -----------------------------------------------------------------------------
    public abstract String getOwningProduct();
    public abstract String getNamespaceProduct();
    public String getProductSpecificNamespace() {return m_productSpecificNamespace;}
    public String getNoun() {return m_noun;}
    public String getCurrentVersion() {return m_currentVersion;}
    
    // -----------------------------------------------------------------------------
    public String[] getKnownVersions() {return m_versions;}

    // -----------------------------------------------------------------------------
    public String[] getVersions(final String version) {
        if (m_versions == null) {
            return null;
        }

        int i = 0;
        // Leaves i one past the first entry equal to version, or at the end when none matches; the
        // body is empty because the increment sits inside the condition.
        for (; i < m_versions.length && !m_versions[i++].equals(version); ) {}
        
        // For example, versions 1.0, 1.1 and 2.0 with version 1.1 leave i at 2, giving just 2.0.
        // The last version, an unknown one or null gives an empty array.
        String[] list = new String[m_versions.length-i];
        
        for (int j = 0; i < m_versions.length; ) {
            list[j++] = m_versions[i++];
        }
        
        return list;
    }

    // -----------------------------------------------------------------------------
    private void ensureValidVersion (final String version) throws RouterException {
        // Matching is exact string equality; a descriptor with a null version list rejects every
        // version.
        if (m_versions != null) {
            for (int i = 0; i < m_versions.length; i++) {
                if (m_versions[i].equals(version)) {
                    return;
                }
            }
        }
        throw new RouterException(RouterException.VERSION_INVALID,null);
    }
}
