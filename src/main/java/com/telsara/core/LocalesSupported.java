package com.telsara.core;

import com.telsara.core.xml.ParserUtil;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The LocalesSupported is a utility class to translate between a logical name of a local (often referred to as a ISO-encoded
 * string) into a Locale instance, and vice versa.
 *
 * @see(java.util.Locale)
 */
public class LocalesSupported extends DefaultHandler
{
	public final static int MATCH_NONE = 0;
	public final static int MATCH_LANGUAGE = 1;
	public final static int MATCH_LOCALE = 2;
	
	private final static String LANGUAGE_TAG = "Language";
	private final static char LOCALE_SEP = '-';

	/**
	 * These fields are declared before the static block because the constructor run there fills
	 * this set and uses the text cache; placed after it, they would still be null.
	 */
	private static final Set<String> s_localsSupported = new HashSet<String>();
	private static final ConcurrentHashMap<String, Locale> s_localeFromISO = new ConcurrentHashMap<String, Locale>();
	private static final ConcurrentHashMap<String, Locale> s_localeFromText = new ConcurrentHashMap<String, Locale>();

	/**
	 * The XML is parsed once, at class load. If the resource is absent or the parse fails, the
	 * exception is only printed, and the set can end up empty, so no locale is reported as
	 * supported.
	 */
	static
	{
		// Install a new instance of the LocalesSupported; this instance will
		// parse the locale XML file
		new LocalesSupported();
	}

	/**
	 * Hidden constructor, parses the <code>languages.xml</code> located in the <code>text</code>
	 * resource directory, and stores the located languages in the string set variable.
	 * @see(com.telsara.core.xml.ParserUtil)
	 */
	protected LocalesSupported()
	{
		try
		{
			Class<LocalesSupported> thisClass = LocalesSupported.class;
			InputStream aStream = thisClass.getResourceAsStream( "/text/languages.xml" );
			try
			{
				InputSource aSource = new InputSource( aStream );

				ParserUtil.parse( aSource, this );
			}
			finally
			{
				if (aStream != null)
				{
					aStream.close();
				}
			}
		}
		catch( Exception ex )
		{
			System.err.println( ex.toString() );
			ex.printStackTrace();
		}
	}

	/**
	 * Maps an HTTP locale to a Locale instance.
	 * @param text The text to use as the HTTP locale string.
	 * @return A Locale instance if the mapping is possible
	 */
	public static Locale textToLocale( String text )
	{
		if (( text == null ) || ( text.length() == 0 ))
		{
			return null;
		}
		
		Locale locale = s_localeFromText.get( text );
		if (locale != null)
		{
			return locale;
		}
		
		// For example "en-US-POSIX" gives language en, country US and variant POSIX, and "en"
		// gives a language-only locale.
		int index = text.indexOf( LOCALE_SEP );
		if (index < 0)
		{

			locale = new Locale(text, "", "");
		}
		else
		{
			String language = text.substring( 0, index );
			
			int next = index + 1;
			index = text.indexOf( LOCALE_SEP, next );
			if (index < 0)
			{
				String country = text.substring( next );
				locale = new Locale(language, country, "");
			}
			else
			{
				String country = text.substring( next, index );
				String variant = text.substring( index + 1 );
				locale = new Locale(language, country, variant);
			}
		}

		// The ConcurrentHashMap uses non-blocking retrieval, so the result of this mapping will
		// immediately be visible to any Thread calling a get()
		
		Locale currentLocale = s_localeFromText.putIfAbsent( text, locale );
		// Another thread stored first, so its instance is returned and every caller shares one
		// Locale per text.
		if (currentLocale != null)
		{
			return currentLocale;
		}
		else
		{
			return locale;
		}
	}
		
	/**
	 * Maps an ISO name to a Locale instance.
	 * @param iso The ISO name of the locale.
	 * @return A Locale instance; if the ISO code is missing or translates to an unsupported locale, then
	 * the default locale is returned.
	 */
	public static Locale getLocaleFromISO( String iso )
	{
		// Unlike textToLocale, a null or empty input gives the default locale, not null.
		if (( iso == null ) || ( iso.length() == 0 ))
		{
			return Locale.getDefault();
		}
		
		Locale loc = s_localeFromISO.get( iso );
		if (loc != null)
		{
			return loc;
		}
		
		loc = textToLocale( iso );
		// An unsupported code is cached as the default locale current at that moment, and later
		// calls return that cached value.
		if (!isLocaleSupported(loc))
		{
			loc = Locale.getDefault();
		}

		Locale currentLocale = s_localeFromISO.putIfAbsent( iso, loc );
		if (currentLocale != null)
		{
			return currentLocale;
		}
		
		return loc;
	}

	public static String getLocaleKey( Locale locale )
	{
		if (locale == null)
		{
			return null;
		}
		
		String language = locale.getLanguage();
		
		String country = locale.getCountry();
		String variant = locale.getVariant();
		
		boolean c = (country.length() != 0);
		boolean v = (variant.length() != 0);
		
		StringBuilder result = new StringBuilder( language );
		
		// The country is written whenever there is a variant, even if empty, so a variant stays
		// third: language en with variant X gives "en--X", which textToLocale reads back the same
		// way.
		if (c || v)
		{
			result.append( LOCALE_SEP ).append( country );
		}
		if (v)
		{
			result.append( LOCALE_SEP ).append( variant );
		}
		
		return result.toString();
	}
	
	/**
	 * Determines if a given ISO language code is supported or not. 
	 * @param locale The ISO locale code to be checked for availability. 
	 * @return True, if the ISO locale code is detected to be defined.
	 */
	public static boolean isLocaleSupported( Locale locale )
	{
		// The locale must not be null.
		String language = locale.getLanguage();
		
		String country = locale.getCountry();

		if (country.length() > 0)
		{
			if (s_localsSupported.contains(language + LOCALE_SEP + country))
			{
				return true;
			}
		}
		
		// if 'en-US', may be just 'en'
		return s_localsSupported.contains(language);
	}

	public static boolean useLanguageDirectory( Locale locale )
	{
		String language = locale.getLanguage();
		return s_localsSupported.contains(language);
	}
	
	public static boolean useCountryDirectory( Locale locale )
	{
		String country = locale.getCountry();
		if (country.length() == 0)
		{
			return false;
		}
		
		String language = locale.getLanguage();
		return s_localsSupported.contains(language + LOCALE_SEP + country);
	}
	
	public static String[] getSupportedLocaleKeys()
	{
		return s_localsSupported.toArray( new String[s_localsSupported.size()] );
	}
	
	/**
	 * Returns the best locale entry based on the passed AcceptList instance. This function
	 * attempts to find the best/correct fit based on the definitions of the locales
	 * found in the languages.xml resource.
	 */
	public static Locale getBestLocale( AcceptList al, Locale defaultLocale )
	{
		Locale bestLocale = null;
		// The first supported entry in list order wins. Failing that, the first entry is returned
		// even though unsupported, and the default is used only when the list yields nothing.
		for (int i=0,len=al.size(); i<len; i++)
		{
			String text = al.nameAt( i );
			Locale loc = textToLocale( text );
			if (isLocaleSupported(loc))
			{
				return loc;
			}
			if (bestLocale == null)
			{
				bestLocale = loc;
			}
		}

		// use the passed default locale if nothing was selected
		if (bestLocale != null)
		{
			return bestLocale;
		}
		else
		{
			return defaultLocale;
		}
	}
	
	public static Locale getBestLocale( String localeAccept, Locale defaultLocale )
	{
		AcceptList localeList = new AcceptList( localeAccept );
		return getBestLocale( localeList, defaultLocale );
	}
	
	/**
	 * Method used by the ParserUtil to process the elements in the XML file passed to the parse()
	 * method. This function should not be called directly.
	 * @see(com.telsara.core.xml.ParserUtil#parse)
	 */
	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes )
	throws SAXException
	{
		// Matches on localName, which SAX fills only when the parser is namespace aware.
		if (localName.equals(LANGUAGE_TAG))
		{
			String text = attributes.getValue("text");
			Locale locale = textToLocale(text);
			
			// Stored in getLocaleKey form, such as "en-US", to match the language plus separator
			// plus country lookups.
			s_localsSupported.add(getLocaleKey(locale));
		}
	}
}
