package com.telsara.core;

import com.telsara.core.types.TypeString;

import java.util.ArrayList;

public class StringUtil
{
    /**
     * Returns the first index at or after index whose character is not whitespace. Returns
     * str.length() when only whitespace remains, and returns index unchanged when it is already
     * past the end.
     */
    public static int skipSpaces(String str, int index)
    {
        int len = str.length();
        for (; index < len && Character.isWhitespace(str.charAt(index)); index++);
        return index;
    }

    /**
     * Returns the run of digits starting at offset, which is empty when the character at offset is
     * not a digit. Character.isDigit accepts any Unicode decimal digit, not just 0-9.
     */
    public static String getIntField(String str, int offset)
    {
        int len = str.length();
        for (int i = offset;
             i < len;
             i++)
        {
            if (!Character.isDigit(str.charAt(i)))
            {
                return str.substring(offset, i);
            }
        }
        return str.substring(offset);
    }

    public static String getAlphaField(String str, int offset)
    {
        int len = str.length();
        for (int i = offset;
             i < len;
             i++)
        {
            if (!Character.isLetter(str.charAt(i)))
            {
                return str.substring(offset, i);
            }
        }
        return str.substring(offset);
    }

    /**
     * Returns the run of characters that are neither letters nor digits, i.e. the separator
     * between two scanned fields.
     */
    public static String getSepField(String str, int offset)
    {
        int len = str.length();
        for (int i = offset;
             i < len;
             i++)
        {
            if (Character.isLetterOrDigit(str.charAt(i)))
            {
                return str.substring(offset, i);
            }
        }
        return str.substring(offset);
    }

    /**
     * Splits a string into its digit and letter runs; separators are skipped.
     */
    public static String[] scan(String str)
    {
        ArrayList<String> fields = new ArrayList<String>();
        int len = str.length();
        String field;
        // Each getter is chosen by the class of the character at i, so it returns at least one
        // character and the loop always advances. For example, "12ab-3" gives ["12", "ab", "3"].
        for (int i = 0; i < len; i += field.length())
        {
            char ch = str.charAt(i);
            if (Character.isDigit(ch))
            {
                field = getIntField(str, i);
                fields.add(field);
            } else if (Character.isLetter(ch))
            {
                field = getAlphaField(str, i);
                fields.add(field);
            } else
            {
                field = getSepField(str, i);
            }
        }
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * The separator goes only between elements, so an empty array gives "" and a single element
     * comes back as is.
     */
    public static String join(String[] strs, char c)
    {
        String res = "";
        for (int i = 0; i < strs.length; ++i)
        {
            if (i > 0)
            {
                res += c;
            }
            res += strs[i];
        }
        return res;
    }

    /**
     * Empty pieces between adjacent separators are kept, but a trailing empty piece is dropped.
     * For example, "a,,b," gives ["a", "", "b"], ",a" gives ["", "a"] and "" gives an empty array.
     */
    public static String[] split(String str, char c)
    {
        ArrayList<String> v = new ArrayList<String>();
        int i = 0;
        for (int j = str.indexOf(c, i);
             j != -1;
             j = str.indexOf(c, i))
        {
            String subStr = str.substring(i, j);
            v.add(subStr);
            i = j + 1;
        }
        if (i < str.length())
        {
            String subStr = str.substring(i);
            v.add(subStr);
        }
        return v.toArray(new String[v.size()]);
    }

    /**
     * Split a string into blockSize chunks
     *
     * @param str       the string to split
     * @param blockSize the block size
     * @return an array holding the split strings
     */
    public static String[] split(String str, int blockSize)
    {
        // A string no longer than blockSize, including "", comes back as one element. A blockSize
        // of zero with a non-empty string reaches the division below and throws
        // ArithmeticException.
        if (str.length() <= blockSize)
        {
            return new String[]
                    {str};
        }
        int strLength = str.length();
        // This is ceiling division: 10 characters with blockSize 4 give 3 blocks of lengths 4, 4
        // and 2.
        int numberOfBlocks = strLength / blockSize;
        if (strLength % blockSize > 0)
        {
            ++numberOfBlocks;
        }
        String[] blocks = new String[numberOfBlocks];
        for (int i = 0; i < blocks.length; ++i)
        {
            int blockPos = i * blockSize;
            int blockEnd = blockPos + blockSize;
            if (blockEnd > strLength)
            {
                // This clamps the last block to the end of the string.
                blockEnd = blockPos + (strLength - blockPos);
            }
            blocks[i] = str.substring(blockPos, blockEnd);
        }
        return blocks;
    }

    /**
     * A whole-string, case-sensitive match in which '*' matches any run, including an empty one,
     * and '?' matches exactly one character.
     */
    public static boolean like(String str, String match)
    {
        return strLike(str, 0, str.length(), match, 0, match.length());
    }

    private static boolean strLike(String str, int strIndex, int strLength, String match, int matchIndex, int matchLength)
    {
        while (matchIndex < matchLength)
        {
            char matchChar = match.charAt(matchIndex);
            if (matchChar == CHAR_WILD_MANY)
            {
                matchIndex++;
                // Each possible start of the remainder is tried recursively against the rest of
                // the pattern after the '*'.
                for (; strIndex <= strLength; strIndex++)
                {
                    if (strLike(str, strIndex, strLength, match, matchIndex, matchLength))
                    {
                        return true;
                    }
                }
                // Every start, including the empty rest at the end, has been tried without a match.
                return matchIndex == matchLength;
            } else if (strIndex == strLength)
            {
                return false;
            } else if (matchChar == CHAR_WILD_SINGLE
                    || matchChar == str.charAt(strIndex))
            {
                matchIndex++;
                strIndex++;
            } else
            {
                return false;
            }
        }
        // The string must be fully consumed too, so "ab" does not match "a".
        return strIndex == strLength;
    }

    /**
     * Upcase the first character in the string argument
     *
     * @param str the original string
     * @return the upcased version of str
     */
    public static String capitalise(String str)
    {
        if (str == null) return null;
        int length = str.length();
        if (length == 0) return "";
        char first = str.charAt(0);
        char cap = Character.toUpperCase(first);
        // The same instance is returned when the first character is already upper case or has no
        // upper-case form.
        if (first == cap) return str;
        StringBuilder buff = new StringBuilder(length);
        buff.append(cap);
        buff.append(str.substring(1));
        return buff.toString();
    }

   /**
	* Tests for CodaTypes wildcard characters in a string
	* arg:    str    String to test
	* return: true if string contains wildcard chars
	*/
   public static boolean
   hasWildcard(String str)
   {
	  // A null string counts as having no wildcard. Which characters count is decided by
	  // TypeString.
	  int n_char  = (str == null) ? 0 : str.length();
	  for (int i = 0; i < n_char; i++)
		 if (TypeString.isWildcardCharacter(str.charAt(i)))
			return true;

	  return false;
   }

   /**
	* Tests for the many-character wildcard in a string
	* arg:    str    String to test
	* return: true if string contains the many-character wildcard
	*/
   public static boolean
   hasManyCharWildcard(String str)
   {
	    if (str != null)
	    {
	        // Only '*' is looked for here, not '?'.
	        return str.indexOf(CHAR_WILD_MANY) >= 0;
	    }
	    return false;
   }

   /**
   * String aware equality test
   *
   * @param a the first string
   * @param b the second string
   * @return are the two strings equal
   */
  public static boolean equals(String a, String b)
  {
      // Two nulls are equal, and null never equals a non-null string.
      return (a == b) ? true : ((a == null || b == null) ? false : a.equals(b));
  }
  
  /**
   * String aware nullity test
   *
   * @param a the string
   * @return is the string null or empty
   */
 public static boolean isNullOrEmpty(String a)
 {
     return (a == null || a.length() == 0) ? true : false;
 }

  /**
   * String aware comparison function
   *
   * @param a the first string
   * @param b the second string
   * @return the comparison result
   */
  public static int compare(String a, String b)
  {
      // Null sorts before every non-null string, and two nulls compare equal.
      return (a == null) ? ((b == null) ? 0 : -1) : ((b == null) ? 1 : a.compareTo(b));
  }

  /**
   * Test for a string containing non-whitespace
   *
   * @param a the string
   * @return is a non-null and containing non-whitespace characters
   */
  public static boolean containsNonWhitespace(String a)
  {
    // String.trim strips every character up to and including the space character, so control
    // characters count as whitespace here.
    return (a != null) && (a.trim().length() > 0);
  }

  /**
   * Truncate the string to the given length
   *
   * @param string the string to truncate
   * @param length the length to truncate to
   * @return the string truncated to the given length
   */
  public static String trim(String string, int length)
  {
    // The string is cut first and then trimmed at both ends, so the result can be shorter than
    // length.
    if (string.length() > length)
    {
      string = string.substring(0, length);
    }
    return string.trim();
  }

    /**
     * String wild character - many characters
     */
    public static final char CHAR_WILD_MANY = '*';

    /**
     * String wild character - one character
     */
    public static final char CHAR_WILD_SINGLE = '?';

}
