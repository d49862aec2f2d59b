/*
 * Loads localized key/value text from XML ".res" files and keeps one parsed manager per locale and
 * resource name in a shared cache. getInstance asks s_managers, whose Loader builds a manager by
 * parsing the resource itself or, when registered, each entry of its chain, with startElement
 * storing each Value element's key and text. Files are found under "text/" as URLs below the root
 * directory or through the class loaders, trying a language-country directory, then a language
 * directory, then the plain name. Appending a URL to an existing chain reparses it into every
 * cached manager for that chain.
 */
package com.telsara.core;

import com.telsara.core.cache.ImmutableValueCache;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.io.PathUtil;
import com.telsara.core.xml.ParserUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResManager extends DefaultHandler
{

    public static final String FORMAT = "format";
    /**
     * One of N in the resources XML file.
     */
    public static final String ONEOFN = "oneofn";
    public static final String DOMAIN = "domain";
    public static final String COUNTRY_SEPERATOR = "-";
    private static final String VALUE_TAG = "Value";
    /**
     * URL prefix placed directly before "text/", so it needs its trailing separator; null means no
     * URL lookup is tried.
     */
    private static String s_rootDir = null;

    /**
     * Resource id to List of URLs (including id that gets included in)
     */
    private static final Map<String, List<String>> s_chains = new HashMap<String, List<String>>();

    /**
     * Map of ResManagers . Uses a CacheHash with a default loader (which
     * generates a ResManager based on key's.
     */
    private static final CacheHash<ResManagerKey, ResManager> s_managers = new CacheHash<ResManagerKey, ResManager>(
            new Loader());

    /**
     * Extra loaders searched after this class's own loader; null until addClassLoader is first
     * called, and replaced by a new set on each add rather than changed in place.
     */
    private static Set<ClassLoader> s_classLoaders = null;

    private static final Object s_classLoadersLock = new Object();

    private String m_resName;

    /** Hashtable of key/values */
    private Map<String, String> m_resources = new HashMap<String, String>();

    /**
     * Exists only while the constructor parses and is then set to null, so values added later by
     * updateCache bypass it.
     */
    private ImmutableValueCache m_textValues;

    /**
     * Used to check whether or not the resource exists, without any of the expense
     * of actually loading it.
     */
    public static boolean exists(Locale locale, String resources)
    {
        // With a root directory set, only URLs are checked, without the class-loader fallback that
        // getInputStream uses.
        String resName = "text/" + resources + ".res";
        String langName = null;
        // Get the name of the resource in the filesystem
        if(s_rootDir!= null )
        {
            langName = findResource(locale, s_rootDir + resName);
            if( langName != null )
            {
                return true;
            }
        }
        else
        {
            //XXX !!! this is basically a copy of findResource, used to search the java classes.
            langName = findJavaRes( locale, resName );
            if( langName != null )
            {
                return true;
            }
        }
        return false;
    }

    public static void addClassLoader(ClassLoader classLoader)
    {
        synchronized(s_classLoadersLock)
        {
            if( s_classLoaders != null )
            {
                // Copying before adding lets getResourceAsStream keep iterating an earlier set
                // outside the lock without ConcurrentModificationException.
                s_classLoaders = new HashSet<ClassLoader>(s_classLoaders);
            }
            else
            {
                s_classLoaders = new HashSet<ClassLoader>();
            }
            s_classLoaders.add(classLoader);
        }
    }

    private static InputStream getResourceAsStream( String name )
    {
        // This class's own loader is tried first; the extra loaders follow in HashSet order, which
        // is unspecified.
        InputStream is = ResManager.class.getClassLoader().getResourceAsStream(name);
        if( is != null )
        {
            return is;
        }
        Iterator<ClassLoader> i;
        synchronized(s_classLoadersLock)
        {
            if( s_classLoaders != null )
            {
                i = s_classLoaders.iterator();
            }
            else
            {
                i = null;
            }
        }
        if( i == null )
        {
            return null;
        }
        while( i.hasNext() )
        {
            ClassLoader classLoader = (ClassLoader)i.next();
            is = classLoader.getResourceAsStream(name);
            if( is != null )
            {
                return is;
            }
        }
        return null;
    }

    private static InputStream getInputStream(Locale locale, String resources)
    {
        InputStream is;

        resources = PathUtil.sanitise(resources);
        try
        {
            String resName = "text/" + resources + ".res";
            String langName = null;
            // Get the name of the resource in the filesystem
            if( s_rootDir!= null )
            {
                // For example, root "file:/res/" and name "menu" give "file:/res/text/menu.res",
                // whose locale variants findResource tries first.
                langName = findResource(locale, s_rootDir + resName);
            }
            // The caller owns the returned stream and must close it; both parseResource methods do
            // so in finally.
            if(langName != null)
            {
                is = new URL(langName).openStream();
            }
            else
            {
                //XXX !!! this is basically a copy of findResource, used to search the java classes.
                langName =
                    findJavaRes( locale, resName );
                if( langName != null )
                {
                    is = ResManager.getResourceAsStream(langName);
                }
                else
                {
                    is = null;
                    // A missing resource is only logged; callers get null and parse nothing.
                    System.err.println("Error: resource '" + resources + "' does not exist.");
                }
            }
        }
        catch(IOException i)
        {
            is = null;
            System.err.println("Error '" + i + "' parsing resource " + "'" + resources + "'");
        }

        return is;
    }

    /**
     * Opens the located stream, SAX-parses it into handler and closes it however parsing ends.
     */
    private static void parseResource(Locale locale, String resources, ContentHandler handler)
    {
        // Locate the correct resource of the required locale.
        InputStream is = getInputStream(locale, resources);

        if(is != null)
        {
            try
            {
                // try to parse the resource.
                ParserUtil.parse(new InputSource(is), handler);
            }
            catch(Exception ex)
            {
                // Values stored before a parse error stay in the handler.
                System.err.println("Error '" + ex + "' parsing resource " + "'" + resources + "'");
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    // nothing more can be done with the stream
                }
            }
        }
    }

    public static void parseResource(Locale locale, String resources, Writer writer)
    {
        // Same lookup as the handler overload, but the parsed document goes to writer instead of
        // being stored.
        InputStream is = getInputStream(locale, resources);

        if(is != null)
        {
            try
            {
                // try to parse the resource.
                ParserUtil.parse(is, writer, false, true);
            }
            catch(Exception ex)
            {
                System.err.println("Error '" + ex + "' parsing resource " + "'" + resources + "'");
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    // nothing more can be done with the stream
                }
            }
        }
    }

    public static List<String> getChain(String chainKey)
    {
        synchronized(s_chains)
        {
            // Returns the live list, not a copy; keys are stored lower-cased, so a name with
            // capitals finds no chain.
            return (List)s_chains.get(chainKey);
        }
    }

    /**
     * Synchronized on the class, so two concurrent adds can't both create a chain for one key;
     * s_chains has its own lock because getChain reads it without the class lock.
     */
    public static synchronized void addToChain(String chainKey, String url)
    {
        // added lower cased key and urls so that we can use
        // case insensitive matching.
        chainKey = chainKey.toLowerCase();
        url = url.toLowerCase();
        List<String> chain = getChain(chainKey);
        if(chain == null)
        {
            chain = new ArrayList<String>();
            synchronized(s_chains)
            {
                s_chains.put(chainKey, chain);
            }
            // A brand-new chain is not pushed into already cached managers; only URLs appended to
            // an existing chain are.
            chain.add(url);
        }
        else
        if(!chain.contains(url))
        {
            // Duplicate URLs are skipped; for example, adding "Extra" to chain "menu" twice
            // appends "extra" once and reparses it once.
            chain.add(url);
            updateCache(chainKey, url);
        }
    }

    private static void updateCache(String chainKey, String url)
    {
        Iterator<ResManagerKey> rms = s_managers.iterator();
        while(rms.hasNext())
        {
            ResManagerKey key = (ResManagerKey)rms.next();
            String res = (String)key.getResources();
            // Exact match against the lower-cased chain key, so only managers created under a
            // lower-case name are updated.
            if(res.equals(chainKey))
            {
                try
                {
                    ResManager manager = (ResManager)s_managers.get(key);
                    // The new URL only adds keys this manager doesn't hold yet, because
                    // startElement keeps the first value for each key.
                    manager.parseResource(key.getLocale(), url);
                }
                catch(ReasonException re)
                {
                    continue;
                }
            }
        }

    }

    public static void setRootDir(String rootDir)
    {
        s_rootDir = rootDir;
    }

    public static boolean checkURLExists(String fileName)
    {
        try
        {
            // A malformed name raises MalformedURLException, which is an IOException, so it also
            // reads as missing; the stream is opened only to test it.
            java.net.URL url = new URL(fileName);
            InputStream iStream = url.openStream();
            iStream.close();
            return true;
        }
        catch(IOException ex)
        {
            return false;
        }
    }

    private static boolean checkResExists(String fileName)
    {
        InputStream is = null;
        try
        {
            is = getResourceAsStream(fileName);
            if( is != null )
            {
                is.close();
            }
        }
        catch(Exception e) {
            Diagnostics.diagnosticMessage(3,
                "Unable to open resource " +  fileName +
                ": assuming that it does not exist.", ResManager.class);
        }
        return is != null;
    }

    public static String findResource(Locale locale, String fileName)
    {
        // Splits at the last '/', keeping the slash on the directory part; a name without '/' has
        // an empty directory.
        int index = fileName.lastIndexOf("/");
        String rootDir = index < 0 ? "" : fileName.substring(0, index + 1);
        String file = index < 0 ? fileName : fileName.substring(index + 1);

        if(locale == null)
        {
            locale = Locale.getDefault();
        }
        String langDir = rootDir + locale.getLanguage();

        // For locale fr_CA and "text/menu.res" the order is "text/fr-ca/menu.res", then
        // "text/fr/menu.res", then "text/menu.res", each localized directory tried only when
        // LocalesSupported allows it.
        if(LocalesSupported.useCountryDirectory(locale))
        {
            String country = locale.getCountry().toLowerCase();
            String countryName = langDir + COUNTRY_SEPERATOR + country + "/" + file;
            if(checkURLExists(countryName))
            {
                return countryName;
            }
        }
        if(LocalesSupported.useLanguageDirectory(locale))
        {
            String langName = langDir + "/" + file;
            if(checkURLExists(langName))
            {
                return langName;
            }
        }
        // The unlocalized name is the last fallback; null means no candidate exists.
        if(checkURLExists(fileName))
        {
            return fileName;
        }
        return null;
    }

    /**
     * Same search order as findResource, but each candidate is probed through the class loaders.
     */
    public static String findJavaRes(Locale locale, String fileName)
    {
        int index = fileName.lastIndexOf("/");
        String rootDir = index < 0 ? "" : fileName.substring(0, index + 1);
        String file = index < 0 ? fileName : fileName.substring(index + 1);

        if(locale == null)
        {
            locale = Locale.getDefault();
        }
        String langDir = rootDir + locale.getLanguage();

        if(LocalesSupported.useCountryDirectory(locale))
        {
            String country = locale.getCountry().toLowerCase();
            String countryName = langDir + COUNTRY_SEPERATOR + country + "/" + file;
            if(checkResExists(countryName))
            {
                return countryName;
            }
        }
        if(LocalesSupported.useLanguageDirectory(locale))
        {
            String langName = langDir + "/" + file;
            if(checkResExists(langName))
            {
                return langName;
            }
        }
        if(checkResExists(fileName))
        {
            return fileName;
        }
        return null;
    }

    public static ResManager getInstance(Locale locale, String resources)
    {
        try
        {
            // Each locale and resource name pair is parsed once and then served from s_managers; a
            // ReasonException from loading yields null.
            return (ResManager)s_managers.get(new ResManagerKey(locale, resources));
        }
        catch(ReasonException re)
        {
            return null;
        }
    }

    private ResManager(Locale locale, String resources)
    {
        // Create the immutable values map used while the xml is being parsed.
        try
        {
            m_textValues = new ImmutableValueCache();
            m_resName = resources;
            // Chain entries are parsed in list order and the first value for a key wins, so
            // earlier entries take precedence; the chain is looked up with the name exactly as
            // given.
            List<String> chain = getChain(resources);
            if(chain != null)
            {
                int len = chain.size();
                for(int i = 0; i < len; i++)
                {
                    String resName = (String)chain.get(i);
                    parseResource(locale, resName);
                }

            }
            else
            {
                parseResource(locale, resources);
            }
        }
        finally
        {
            //clean up all the extra memory associated with this.
            m_textValues = null;
        }
    }

    /**
     * Parses the given resource for the locale into this resource manager.
     * @param locale
     * @param resources
     */
    private void parseResource(Locale locale, String resources)
    {
        parseResource(locale, resources, this);
    }

    public String getString(String key)
    {
        // Null for a key not defined in any parsed file.
        return m_resources.get(key);
    }

    public Map<String, String> getStrings()
    {
        // Returns the live map, which updateCache can still add to.
        return m_resources;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        // Only Value elements matter, matched by local name; all other elements are passed over.
        if(localName.equals("Value"))
        {
            String key = attributes.getValue("key");
            String text = attributes.getValue("text");

            // Look up the text in the String table. We need to look up for
            // every
            // value, since this is a new ResMan.
            if(m_textValues != null)
            {
                text = m_textValues.get(text);
            }

            // A repeated key keeps its first value and is reported on stderr; for example, a
            // second key="ok" in a later chain file is ignored.
            if(m_resources.containsKey(key))
            {
                System.err.println("Resource " + m_resName + ": Duplicate key = " + key);
            }
            else
            {
                m_resources.put(key, text);
            }
        }
    }

    private static class Loader
        implements CacheHash.Loader<ResManager.ResManagerKey, ResManager>
    {

        /**
         * Called by s_managers on a miss; the constructor does all the parsing.
         */
        public ResManager load(ResManagerKey key)
        {
            return new ResManager(key.getLocale(), key.getResources());
        }
    }

    /**
     * Cache key whose equality and hash depend on both locale and resource name.
     */
    private static class ResManagerKey
    {

        Locale m_locale;

        String m_resources;

        ResManagerKey(Locale locale, String resources)
        {
            m_locale = locale;
            m_resources = resources;
        }

        public Locale getLocale()
        {
            return m_locale;
        }

        public String getResources()
        {
            return m_resources;
        }

        public boolean equals(Object o)
        {
            if(o == null)
            {
                return false;
            }
            else
            {
                ResManagerKey key = (ResManagerKey)o;
                return key.m_locale.equals(m_locale) && key.m_resources.equals(m_resources);
            }
        }

        public int hashCode()
        {
            // Locale hash times 37 plus the name hash, built from the same fields equals compares.
            return (m_locale.hashCode() * 37) + m_resources.hashCode();
        }
    }

}
