package com.telsara.core.types;

import com.telsara.core.ConcurrentCache;
import com.telsara.core.ReasonException;

import java.net.URI;
import java.net.URISyntaxException;

public class TypeUri extends TypeString 
{
	/** The default number of characters in a string. */
 public static final int DEFAULT_MAX_LEN = 1000;
 protected static final int TEXT_GROUPS = 1979;

  /**
   * The cache to store URl validation information
   */
  private static final ConcurrentCache<String, URI> s_uriValidations =
      new ConcurrentCache<String, URI>();

	/**
	 * If true then the implementation of validateString will validate the the
	 * URI is absolute
	 */
	private boolean m_requireAbsolute;

	/**
	 * If true then the validateString method will allow a single ^ insertion
	 * point in the URI string
	 */
	private boolean m_allowInsertionPoint;

 public TypeUri(boolean allowBlank)
 {
 	this(allowBlank, DEFAULT_MAX_LEN);
 }
 
 public TypeUri(boolean allowBlank, int maxLength)
 {
	super(TEXT_GROUPS, allowBlank, maxLength, false, 0, false, false, false);
 }
  
 public TypeUri()
 {
 	this(false);
 }
 
 public TypeUri(int maxLength)
 {
 	this(false, maxLength);
 }

	/**
	 * Constructor<br>
	 * 
	 * @param allowBlank
	 *            If true then blanks are allowed.
	 * @param maxLength
	 *            maximum length of string.
	 * @param requireAbsolute
	 *            If true then the implementation of validateString will validate the the
	 *						URI is absolute
	 */
	public TypeUri(boolean allowBlank, int maxLength, boolean requireAbsolute)
	{
		this(allowBlank, maxLength, requireAbsolute, false);
	}

	/**
	 * Constructor<br>
	 * 
	 * @param allowBlank
	 *            If true then blanks are allowed.
	 * @param maxLength
	 *            maximum length of string.
	 * @param requireAbsolute
	 *            If true then the implementation of validateString will validate the the
	 *						URI is absolute
	 * @param allowInsertionPoint  If true then the validateString method will allow a single ^ 
	 * 					insertion point in the URI string
	 */
	public TypeUri(boolean allowBlank, int maxLength, boolean requireAbsolute, boolean allowInsertionPoint)
	{
		// Flags are set after the base constructor; the shorter constructors leave both false.
		this(allowBlank, maxLength);
		m_requireAbsolute = requireAbsolute;
		m_allowInsertionPoint = allowInsertionPoint;
	}

 @Override
 public boolean same(IType<?> obj)
 {
 	if (obj instanceof TypeUri)
 	{
	 	TypeUri other = (TypeUri) obj;
 		// Only allowBlank is compared; maxLength, requireAbsolute and allowInsertionPoint do not
 		// affect sameness.
 		return other.getAllowBlank() == getAllowBlank();
 	}
	return false;
 }

/**
 * Validates that the string is a well-formed URI.
 * 
 * @param value
 *            The string to validate.
 * @param field
 *            The field name to display in error messages, can be null.
 * @throws ReasonException
 */
@Override
public void validateString(String value, String field) throws ReasonException
{
  // Perform string validation.
  super.validateString(value, field);
  // Blank handling is left to super.validateString; empty values skip the URI checks.
  if (value == null || value.length() == 0)
    return;

	String testValue = value;
	if (m_allowInsertionPoint)
	{
		// escape ^^ in test string
		String replaced;
		// Each escaped ^^ pair becomes a plain character, so only insertion points remain as carets.
		replaced = testValue.replace("^^", "Z");
		testValue = replaced;

		// there should only be one ^ at this point
		boolean containsInsertionPoint = false;
		int len = testValue.length();
		// More than one caret left after escaping, as in a^b^c, is rejected.
		for (int i = 0; i < len; i++)
		{
			if (testValue.charAt(i) == '^')
			{
				if (containsInsertionPoint)
					throw new ReasonException(":%CORE_EMSG_INVALID_URI:$",
							new Object[]
							{ value });

				containsInsertionPoint = true;
			}
		}

		// replace ^ with Z
		testValue = testValue.replace('^', 'Z');
	}

  URI uri;
  // The cache is static and keyed by the tested text, so all instances share it; only URIs that
  // parsed are stored, and failures are parsed again every time.
  if ((uri = s_uriValidations.get(testValue)) == null)
  {
    try
    {
    	uri = new URI(testValue);
    }
    catch (URISyntaxException e)
    {
      // The message shows the original value, not the rewritten test text.
      throw ReasonException.wrapException(e, ":%CORE_EMSG_INVALID_URI:$",
      		new Object[] { value });
    }
    s_uriValidations.put(testValue, uri);
  }

	// Checked after the cache lookup, so each instance applies its own absolute rule to a shared
	// cached URI.
	if(m_requireAbsolute && !uri.isAbsolute())
		throw new ReasonException(":%CORE_EMSG_INVALID_URI:$", new Object[] { value });
  
  return;
}

}
