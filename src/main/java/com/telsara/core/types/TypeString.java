package com.telsara.core.types;

import com.telsara.core.ConcurrentCache;
import com.telsara.core.ReasonException;
import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type for strings.
 */
public class TypeString extends TypeCodaType<String> implements Serializable
{
    /** Letters */
    public static final int GROUP_ALPHA = 1;
    /** Digits */
    public static final int GROUP_NUM = 2;
    /** # [ ] ' and ! */
    public static final int GROUP_NONCODE = 4;
    /** * and ? */
    public static final int GROUP_WILD = 8;
    /** SPACE(all unicode space characters count as a space) */
    public static final int GROUP_WHITESPACE = 16;
    /** CR, LF and tab */
    public static final int GROUP_MULTILINE = 32;
    /** Server group */
    public static final int GROUP_SERVER = 64;
    /** . */
    public static final int GROUP_DELIMITER = 128;
    /** @ */
    public static final int GROUP_NULL = 256;
    /** everything else */
    public static final int GROUP_OTHER = 512;
    /** Double quotes is usually not allowed */
    public static final int GROUP_DOUBLE_QUOTES = 1024;

    /** All groups */
    public static final int GROUP_ALL = GROUP_ALPHA | GROUP_NUM |
                                        GROUP_NONCODE | GROUP_WILD |
                                        GROUP_WHITESPACE | GROUP_MULTILINE |
                                        GROUP_SERVER | GROUP_DELIMITER |
                                        GROUP_NULL | GROUP_OTHER;
    /** All groups + GROUP_DOUBLE_QUOTES */
    public static final int GROUP_ALL_DOUBLE_QUOTES = GROUP_ALL | GROUP_DOUBLE_QUOTES;

    /** Delimiter character */
    public static final char CHAR_DELIM = '.';
    /** Null character */
    public static final char CHAR_NULL = '@';
    /** Bad character (double quote) */
    public static final char CHAR_BAD = '"';
    /** Wildcard character for any number of chars */
    public static final char CHAR_WILD_MANY = '*';
    /** Wildcard character for single char */
    public static final char CHAR_WILD_SINGLE = '?';

    /** True if c is a wildcard character ('*' or '?') */
    public static boolean isWildcardCharacter(char c)                   { return (c == CHAR_WILD_MANY) || (c == CHAR_WILD_SINGLE); }

    /** True if c is a noncode character '#' '[' ']' '\'' '!' */
    public static boolean isNonCodeCharacter(char c)                    { return c == '!' || c == '#' || c == '[' || c == ']' || c == '\''; }

    /**
     * Exposed to subclasses so that a copy built from a template can read the space settings.
     */
    protected boolean isLeadingSpacesAllowed()          { return m_leadingSpacesAllowed; }
    protected boolean isTrailingSpacesAllowed()         { return m_trailingSpacesAllowed; }


    /** Constructor. */
    public TypeString(int textGroups, boolean allowBlank, int maxLength, boolean upperRequired, int alignment,
                      boolean leadingSpacesAllowed, boolean trailingSpacesAllowed, boolean isPassword, int dbModelType)
    {
        m_textGroups = textGroups;
        m_allowBlank = allowBlank;
        m_maxLength = maxLength;
        m_upperRequired = upperRequired;
        m_alignment = alignment;
        m_leadingSpacesAllowed = leadingSpacesAllowed;
        m_trailingSpacesAllowed = trailingSpacesAllowed;
        m_isPassword = isPassword;
        m_dbModelType = dbModelType;
    }

    /** Constructor. */
    public TypeString(int textGroups, boolean allowBlank, int maxLength, boolean upperRequired, int alignment,
                      boolean leadingSpacesAllowed, boolean trailingSpacesAllowed, boolean isPassword)
    {
        // The DB model type is derived only from the space flags: 15 if either leading or trailing
        // spaces are allowed, otherwise 1.
        this(textGroups, allowBlank, maxLength, upperRequired, alignment,
             leadingSpacesAllowed, trailingSpacesAllowed, isPassword,
             (leadingSpacesAllowed || trailingSpacesAllowed) ? 15 : 1);
    }

    /** Constructor. */
    public TypeString(int textGroups, boolean allowBlank, int maxLength, boolean upperRequired, int alignment,
                      boolean leadingSpacesAllowed, boolean trailingSpacesAllowed)
    {
        this(textGroups, allowBlank, maxLength, upperRequired, alignment,
             leadingSpacesAllowed, trailingSpacesAllowed, false);
    }

    /** Constructor. Left aligned. */
    public TypeString(int textGroups, boolean allowBlank, int maxLength, boolean upperRequired)
    {
        this(textGroups, allowBlank, maxLength, upperRequired, 0, false, false, false);
    }

    /** Constructor. Left aligned, regular case. */
    public TypeString(int textGroups, boolean allowBlank, int maxLength)
    {
        this(textGroups, allowBlank, maxLength, false, 0, false, false, false);
    }

    /** Constructor. Left aligned, Alphanumeric. */
    public TypeString()
    {
        // A max length of 0 means no length limit, because validateString only checks the length
        // when it is above 0.
        this(GROUP_ALPHA | GROUP_NUM |
             GROUP_WILD | GROUP_WHITESPACE |
             GROUP_SERVER,
             true, 0, false, 0, false, false, false);
    }


    /** {@inheritDoc} */
    public int getAlignment()
    {
        return m_alignment;
    }

    /** {@inheritDoc} */
    public boolean getAllowBlank()
    {
        return m_allowBlank;
    }

    /** Returns the allowed text groups as a bit mask. */
    public int getTextGroups()
    {
        return m_textGroups;
    }

    /** {@inheritDoc} */
    public boolean isUpperRequired()
    {
        return m_upperRequired;
    }

    /** True if this type holds a password. */
    public boolean isPassword()
    {
        return m_isPassword;
    }

    /**
     * Replaces this instance with a serializable reference.
     */
    public Object writeReplace() throws ObjectStreamException
    {
    	// The serialized form is a Reference built from this instance, not the instance's own
    	// fields.
    	return new Reference(this);
    }

    /** True if the wildcard group is allowed. */
    public boolean getAllowWildcards()
    {
        return (m_textGroups & GROUP_WILD) != 0;
    }


    /**
     * Compare two Objects for order, backed by String.compareTo()
     *
     * @param obj1      The Object to be compared On the "tested" side.
     * @param obj2      The Object to be compared on the "data" side.
     * @return          A -ve, zero, or +ve value if obj1 is less, equal or
     *                  greater than obj2.
     * @throws  ReasonException if the args are of an incompatible type
     */
    public int compare(Object obj1, Object obj2) throws ReasonException
    {
    	// The same reference, including both null, compares equal before any cast is tried.
    	if (obj1 == obj2)
    	{
    		return 0;
        }

    	// Null sorts before any non-null value.
    	if (obj1 == null)
    	{
    		return -1;
        }

    	if (obj2 == null)
    	{
    		return 1;
        }

        try
    	{
    		// Plain String.compareTo, so the order is by UTF-16 code unit and is case-sensitive,
    		// with no locale rules.
    		return ((String) obj1).compareTo((String) obj2);
    	}
        catch (ClassCastException e)
        {
            throw new ReasonException(":%CORE_COMPAREARG_BAD",null);
        }
    }

    /**
     * Compare two Objects for order.
     *
     * @param locale    The locale to use.
     * @param obj1      The Object to be compared.
     * @param obj2      The Object to be compared to.
     * @return          A -ve, zero, or +ve value if obj1 is less, equal or
     *                  greater than obj2.
     * @throws  ReasonException if the args are of an incompatible type
     */
    public int compare(Locale locale, Object obj1, Object obj2)
    throws ReasonException
    {
        try
        {
            // A null argument passes the cast, so nulls reach the String overload and are ordered
            // there.
            return compare(locale, (String) obj1, (String) obj2);
        }
        catch (ClassCastException e)
        {
            throw new ReasonException(":%CORE_COMPAREARG_BAD",null);
        }
    }

    /** {@inheritDoc} */
    public String constructValue(String strVal)
    {
        return strVal;
    }

    /** {@inheritDoc} */
    public String convertToText(Object valObj)
    {
        return (String) valObj;
    }

    /** {@inheritDoc} */
    public int getMaxLength()
    {
        return m_maxLength;
    }

    /** {@inheritDoc} */
    public String format(Locale locale, Object obj)
    throws ReasonException
    {
        try
        {
            return formatString(locale, (String) obj);
        }
        catch (ClassCastException e)
        {
            throw new ReasonException(":%CORE_FORMATARG_BAD",null);
        }
    }

    /** {@inheritDoc} */
    public String parse(Locale locale, String str, boolean bStrict, String key)
    throws ReasonException
    {
        return parseString(locale, str, bStrict, key);
    }

    /** {@inheritDoc} */
    public String parse(Locale locale, String str, boolean bStrict)
    throws ReasonException
    {
        return parseString(locale, str, bStrict, null);
    }

    /** {@inheritDoc} */
    public void validate(Object obj, String key)
    throws ReasonException
    {
        try
        {
            validateString((String) obj, key);
        }
        catch (ClassCastException e)
        {
            throw new ReasonException(":%CORE_VALIDATION_FAILED",null, key);
        }
    }

    /** {@inheritDoc} */
    public void validate(Object obj)
    throws ReasonException
    {
        validate(obj, null);
    }

    /**
     * Validate a single character against the allowed text groups.
     */
    public void validateCharacter(char c, Object context, String key)
    throws ReasonException
    {
        // A double quote is rejected unless GROUP_DOUBLE_QUOTES is set, even when GROUP_OTHER is
        // set; GROUP_ALL does not include that bit.
        if (((m_textGroups & GROUP_DOUBLE_QUOTES) == 0) && c == CHAR_BAD)
        {
            throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                      new Object[]{String.valueOf(c)},
                                      key);
        }

        // Setting GROUP_NONCODE rejects these characters. When it is clear, they fall through to
        // the GROUP_OTHER check below.
        if ((m_textGroups & GROUP_NONCODE) != 0 && isNonCodeCharacter(c))
        {
            throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                      new Object[]{String.valueOf(c)},
                                      key);
        }

        // Any Unicode letter counts here, not only ASCII.
        if (Character.isLetter(c))
        {
            if ((m_textGroups & GROUP_ALPHA) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)},
                                          key);
            }
            // A lower-case letter is an error rather than being upper-cased; validateAndFormatChar
            // converts it instead.
            if (Character.isLowerCase(c) && m_upperRequired)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR_CASE:$",
                                          new Object[]{String.valueOf(c)},
                                          key);
            }
        }
        else if (Character.isDigit(c))
        {
            if ((m_textGroups & GROUP_NUM) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)},
                                          key);
            }
        }
        else if (c == CHAR_DELIM)
        {
            if ((m_textGroups & GROUP_DELIMITER) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)},
                                          key);
            }
        }
        else if (c == CHAR_NULL)
        {
            if ((m_textGroups & GROUP_NULL) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)},
                                          key);
            }
        }
        else if (isWildcardCharacter(c))
        {
            if ((m_textGroups & GROUP_WILD) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)},
                                          key);
            }
        }
        else if ((c != '\r') && (c != '\n') && (c != '\t'))
        {
            // Any other character for which Character.isWhitespace is true falls under
            // GROUP_WHITESPACE. A non-breaking space is not whitespace to Java and is judged by
            // GROUP_OTHER.
            if (Character.isWhitespace(c))
            {
                if ((m_textGroups & GROUP_WHITESPACE) == 0)
                {
                    throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                              new Object[]{String.valueOf(c)},
                                              key);
                }
            }
            else if ((m_textGroups & GROUP_OTHER) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)},
                                          key);
            }
        }
        else if ((m_textGroups & GROUP_MULTILINE) == 0)
        {
            throw new ReasonException(":%CORE_CHAR_NOT_MULTILINE:$",
                                      new Object[]{String.valueOf(c)},
                                      key);
        }
    }

    /** Validate a single character against the allowed text groups. */
    public void validateCharacter(char c, Object context)
    throws ReasonException
    {
        validateCharacter(c, context, null);
    }

    /** Validate all characters of a string, caching known good results. */
    public void validateCharacters(String s, Object context, String key)
    throws ReasonException
    {
        // Only strings that passed every check are cached, so a failing string is checked again on
        // every call. The cache does not depend on key or context.
        if (m_validated.get(s) != null)
        {
            return;
        }

        int len = s.length();
        char [] chars = new char[len];
        s.getChars(0, len, chars, 0);
        for (int i = 0; i < len; i++)
        {
            char c = chars[i];
            // Only characters below 126 use the per-instance table. For example '~' (126) and
            // anything above it are checked on every call.
            if (c < KNOWN_GOOD_CHARACTER_LIMIT)
            {
                if (!m_knownGoodCharacters[c])
                {
                    validateCharacter(c, context, key);
                    // Marked only after validateCharacter returned without throwing, so a rejected
                    // character is never recorded as good.
                    m_knownGoodCharacters[c] = true;
                }
            }
            else
            {
                validateCharacter(c, context, key);
            }
        }

        // Reached only when every character passed.
        m_validated.put(s, Boolean.TRUE);
    }


    /**
     * Compare two Objects for order.
     *
     * @param locale    The locale to use.
     * @param obj1      The string to be compared On the "tested" side.
     * @param obj2      The string to be compared on the "data" side.
     * @return          A -ve, zero, or +ve value if obj1 is less, equal or
     *                  greater than obj2.
     */
    public int compare(Locale locale, String obj1, String obj2)
    {
    	// Nulls order the same way as in compare(Object, Object): null first, two nulls equal.
    	if (obj1 == null && obj2 != null)
    	{
    		return -1;
        }

    	if (obj2 == null && obj1 != null)
    	{
    		return 1;
        }

    	if (obj1 == null && obj2 == null)
    	{
    		return 0;
        }

        // Lock-free lookup first, with the lock taken only on a miss and the map checked again
        // inside it. The locale must not be null, because ConcurrentHashMap rejects null keys.
        Collator col = s_collators.get(locale);
        if (col == null)
        {
            synchronized (s_collators)
            {
    	        col = s_collators.get(locale);
                if (col == null)
                {
    	            col = Collator.getInstance(locale);
                    if (col == null)
    		        {
    		            col = Collator.getInstance();
    		        }

                    // append '-' to the collation rules so it sorts after the other characters
                    if (col instanceof RuleBasedCollator)
                    {
                        String colRules = ((RuleBasedCollator) col).getRules();
                        // Appending "< '-'" to the locale's rules places the hyphen after every
                        // other character.
                        colRules = colRules + " < '-'";
                        try
                        {
                            col = new RuleBasedCollator(colRules);
                        }
                        catch (ParseException e)
                        {
                            // On a rule parse failure the message is printed and the locale's own
                            // collator is cached unchanged.
                            System.out.println(e.getMessage());
                        }
                    }

                    // With tertiary strength, differences in case and accents both count.
                    col.setStrength(Collator.TERTIARY);
    	            s_collators.put(locale, col);
                }
    	    }
        }

        int res = col.compare(obj1, obj2);

        // Strings that the collator treats as equal are still ordered by length. For example,
        // lengths 3 and 5 give -2. Equal-length strings that collate equal return 0.
        if (res == 0)
        {
            return obj1.length() - obj2.length();
        }

        return res;
    }

    /**
     * Format a string.
     *
     * @param locale        The locale to use, may be null.
     * @param obj           The string to format, may be null.
     * @return The formatted string, or null if obj is null.
     * @throws ReasonException on failure.
     */
    public String formatString(Locale locale, String obj)
    throws ReasonException
    {
        // Strings are returned as given, and the locale is not used.
        return obj;
    }

    /**
     * Parse a string, removing leading and trailing spaces unless they are
     * allowed.
     *
     * @param locale    The locale to use, may be null.
     * @param str       The string to parse, may be null.
     * @param bStrict   Whether to trigger exceptions when leading or trailing
     *                  spaces are removed.
     * @return The parsed string.
     * @throws ReasonException  on failure.
     */
    public String parseString(Locale locale, String str, boolean bStrict, String key)
    throws ReasonException
    {
        if (str == null)
        {
            return null;
        }
        // Upper-casing happens before trimming and can change the length, for example "straße" (6)
        // becomes "STRASSE" (7), so len is read afterwards. A null locale uses the default
        // locale.
        if (m_upperRequired)
        {
            str = str.toUpperCase(locale != null ? locale : Locale.getDefault());
        }

    	int len = str.length();
        int start = 0;
        int end = len;
        if (!m_leadingSpacesAllowed)
        {
    	    for (; start < len; start++)
            {
                if (!Character.isWhitespace(str.charAt(start)))
                {
                    break;
        	    }
            }
        }
        if (!m_trailingSpacesAllowed)
        {
            // This loop stops at 0, not at start, so it does not depend on the leading scan.
            for (; end > 0; end--)
            {
                if (!Character.isWhitespace(str.charAt(end - 1)))
                {
                    break;
                }
            }
        }

        // Nothing needs trimming, so the string is returned as it is, possibly upper-cased.
        if (start == 0 && end == len)
        {
            return str;
        }
        // In strict mode, any whitespace that would be removed is an error, and leading whitespace
        // is reported first. Upper-casing alone never raises.
        if (bStrict)
        {
            if (start > 0)
            {
                throw new ReasonException(":%CORE_NO_LEADING_SPC", null, key);
            }
            if (end < len)
            {
                throw new ReasonException(":%CORE_NO_TRAILING_SPC", null, key);
            }
        }
        // an all-whitespace string leaves end before start
        return str.substring(start, Math.max(start, end));
    }

    /**
     * Parse a string, removing leading and trailing spaces unless they are
     * allowed.
     *
     * @param locale    The locale to use, may be null.
     * @param str       The string to parse, may be null.
     * @param bStrict   Whether to trigger exceptions when leading or trailing
     *                  spaces are removed.
     * @return The string value.
     * @throws ReasonException  on failure.
     */
    public String parseString(Locale locale, String str, boolean bStrict)
    throws ReasonException
    {
        return parseString(locale, str, bStrict, null);
    }

    /**
     * Validate a string value.
     *
     * @param value     The value to validate.
     * @throws ReasonException on failure.
     */
    public void validateString(String value, String key)
    throws ReasonException
    {
        // Only null or length 0 counts as blank. A string of spaces goes through the character and
        // space checks instead.
        if (value == null || value.length() == 0)
        {
            if (!m_allowBlank)
            {
                throw new ReasonException(":%CORE_VAL_REQUIRED",null, key);
            }
        }
		else
		{
            int len = value.length();
            // Length is counted in UTF-16 chars, and a max length of 0 or below disables the
            // check.
            if (m_maxLength > 0 && len > m_maxLength)
            {
                throw new ReasonException(
                    ":%CORE_STRING_TOO_LONG:$:I",
                    new Object[]{ value, m_maxLength },
                    key);
            }
            // Characters are checked before the space rules, so a disallowed space character
            // reports a character error first.
            try
            {
			    validateCharacters(value, null, key);
            }
            catch (ReasonException re)
            {
                // For passwords, the added message carries no arguments, so the value itself does
                // not appear in the message.
                if (m_isPassword)
                {
                    re.add(":%CORE_INV_PASSWORD", null);
                }
                else
                {
                    re.add(":%CORE_INV_STR:$", new Object[]{value});
                }
                throw re;
            }
            // Here len is at least 1, so charAt(0) and charAt(len - 1) are in range.
            if (!m_leadingSpacesAllowed &&
                Character.isWhitespace(value.charAt(0)))
            {
                throw new ReasonException(":%CORE_NO_LEADING_SPC",null, key);
            }
            if (!m_trailingSpacesAllowed &&
                Character.isWhitespace(value.charAt(len - 1)))
            {
                throw new ReasonException(":%CORE_NO_TRAILING_SPC",null, key);
            }
        }
    }

    /**
     * Validate a string value.
     *
     * @param value     The value to validate.
     * @throws ReasonException on failure.
     */
    public void validateString(String value)
    throws ReasonException
    {
        validateString(value, null);
    }

    /** {@inheritDoc} */
    public IType<String> clone()
    {
        try
        {
            return (IType<String>) super.clone();
        }
        catch (Exception e)
        {
            // A clone failure is turned into an unchecked InternalError, so callers need no
            // checked handling.
            throw new InternalError("Failed to clone " + this.toString());
        }
    }

    /** {@inheritDoc} */
    public boolean same(IType<?> obj)
    {
    	if (!(obj instanceof TypeString))
    	{
    		return false;
        }
    	TypeString other = (TypeString) obj;
    	// All settings except m_dbModelType are compared, so types that differ only in DB model
    	// type count as the same.
    	return
            m_allowBlank    == other.m_allowBlank   &&
            m_maxLength     == other.m_maxLength    &&
            m_textGroups    == other.m_textGroups   &&
            m_alignment     == other.m_alignment    &&
            m_upperRequired == other.m_upperRequired &&
            m_leadingSpacesAllowed ==
                other.m_leadingSpacesAllowed        &&
            m_trailingSpacesAllowed ==
                other.m_trailingSpacesAllowed       &&
            m_isPassword    == other.m_isPassword;
    }

    /** {@inheritDoc} */
    public String toString()
    {
        return Types.getName(this);
    }

    private final static int KNOWN_GOOD_CHARACTER_LIMIT = 126;

    /**
     * Per instance and filled lazily by validateCharacters. Entries only ever change from false to
     * true.
     */
    private final boolean[] m_knownGoodCharacters = new boolean[KNOWN_GOOD_CHARACTER_LIMIT];

    /**
     * Holds only strings that fully passed validateCharacters for this instance's settings.
     */
    private final transient ConcurrentCache<String, Boolean> m_validated
        = new ConcurrentCache<String, Boolean>();

    private final boolean m_allowBlank;
    private final int m_maxLength;
    private final int m_textGroups;
    private final int m_alignment;
    private final boolean m_upperRequired;
    private final boolean m_leadingSpacesAllowed;
    private final boolean m_trailingSpacesAllowed;
    private final boolean m_isPassword;
    private final int m_dbModelType;

    /**
     * Shared by all instances, with one collator per locale, created on first use in compare.
     */
    private static final Map<Locale, Collator> s_collators = new ConcurrentHashMap<Locale, Collator>();

    public String getSchemaType() 
    {
    	// Maps to the XML Schema string type.
    	return "string";
    }
    
    public String getSchemaNameSpace()
    {
    	return "http://www.w3.org/2001/XMLSchema";
    }

	public int getDBModelType()
	{
		return m_dbModelType;
	}
    // Java implementation details
    
    /* (non-Javadoc)
	 * @see com.telsara.core.types.IType#getJavaType()
	 */
	@Override
	public Class<?> getJavaType()
	{
		return String.class;
	}
    /*
     * @see com.telsara.core.types.IType#validateAndFormatChar(char, java.util.Locale)
     */
    @Override
    public char validateAndFormatChar(char c, Locale locale) throws ReasonException
    {
        // The same checks as validateCharacter, but a lower-case letter is upper-cased rather than
        // rejected, and exceptions carry no key.
        if (((m_textGroups & GROUP_DOUBLE_QUOTES) == 0) && c == CHAR_BAD)
        {
            throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                      new Object[]{String.valueOf(c)});
        }

        // As in validateCharacter, setting GROUP_NONCODE rejects these characters.
        if ((m_textGroups & GROUP_NONCODE) != 0 && isNonCodeCharacter(c))
        {
            throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                      new Object[]{String.valueOf(c)});
        }

        if (Character.isLetter(c))
        {
            if ((m_textGroups & GROUP_ALPHA) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)});
            }
            if (Character.isLowerCase(c) && m_upperRequired)
            {
                // Character.toUpperCase does not use the locale argument.
                return Character.toUpperCase(c);
            }
            return c;
        }
        else if (Character.isDigit(c))
        {
            if ((m_textGroups & GROUP_NUM) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)});
            }
            return c;
        }
        else if (c == CHAR_DELIM)
        {
            if ((m_textGroups & GROUP_DELIMITER) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)});
            }
            return c;
        }
        else if (c == CHAR_NULL)
        {
            if ((m_textGroups & GROUP_NULL) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)});
            }
            return c;
        }
        else if (isWildcardCharacter(c))
        {
            if ((m_textGroups & GROUP_WILD) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)});
            }
            return c;
        }
        else if ((c != '\r') && (c != '\n') && (c != '\t'))
        {
            if (Character.isWhitespace(c))
            {
                if ((m_textGroups & GROUP_WHITESPACE) == 0)
                {
                    throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                              new Object[]{String.valueOf(c)});
                }
                return c;
            }
            else if ((m_textGroups & GROUP_OTHER) == 0)
            {
                throw new ReasonException(":%CORE_STR_INV_CHAR:$",
                                          new Object[]{String.valueOf(c)});
            }
            return c;
        }
        else if ((m_textGroups & GROUP_MULTILINE) == 0)
        {
            throw new ReasonException(":%CORE_CHAR_NOT_MULTILINE:$",
                                      new Object[]{String.valueOf(c)});
        }
        return c;
    }
}
