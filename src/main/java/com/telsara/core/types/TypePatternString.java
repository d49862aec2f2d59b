package com.telsara.core.types;

import com.telsara.core.ReasonException;

/**
 * The only public constructor takes a pattern string.  This String defines what
 * the accepted String data is.  The following should be used in the pattern String.
 * <ul>
 * <li>N or n means any single digit
 * <li>L or l means any single letter
 * <li>A or a means any single letter OR any digit
 * <li>Any other character is accepted only as itself
 * </ul>
 * 
 */
public class TypePatternString extends TypeString
{
    private static final char NUMBER_BIG = 'N';
    private static final char NUMBER_SMALL = 'n';
    private static final char LETTER_BIG = 'L';
    private static final char LETTER_SMALL = 'l';
    private static final char ALPHANUM_BIG = 'A';
    private static final char ALPHANUM_SMALL = 'a';

    private String m_pattern;

    public TypePatternString(String pattern, boolean allowBlank)
    {
        // The pattern's length is passed to the superclass. The other arguments are fixed for
        // every pattern type.
        super (1023, allowBlank, pattern.length(), false, 0, false, false);

        m_pattern = pattern;
    }

    public void validateString(String value, String field) throws ReasonException
    {
        // Null and empty are both blank. A blank value never reaches the pattern check.
        if ((value == null) || (value.length() == 0))
        {
            if (getAllowBlank())
            {
                return;
            }
            else
            {
                throw new ReasonException(":%CORE_VAL_REQUIRED", null, field);
            }
        }

        // The sizes must be equal.

        if (value.length() != m_pattern.length())
        {
            // rejectValue always throws, so the loop below only runs when the value and the
            // pattern have equal length and can be indexed together.
            rejectValue(value, field);
        }

        // Go through each of the pattern characters

        for (int i = 0 ; i < value.length() ; i++)
        {
            char type = m_pattern.charAt(i);
            char test = value.charAt(i);

            // Pattern "NN-LL" accepts "12-ab" and rejects "1a-ab". Character.isDigit and isLetter
            // accept any Unicode digit or letter, not only ASCII.
            switch (type)
            {
                case NUMBER_BIG :
                case NUMBER_SMALL : {
                    if (!Character.isDigit(test))
                    {
                        rejectValue(value, field);
                    }
                    break;
                }
                case LETTER_BIG :
                case LETTER_SMALL : {
                    if (!Character.isLetter(test))
                    {
                        rejectValue(value, field);
                    }
                    break;
                }
                case ALPHANUM_BIG :
                case ALPHANUM_SMALL : {
                    if (!Character.isLetterOrDigit(test))
                    {
                        rejectValue(value, field);
                    }
                    break;
                }

                default : {
                    // Anything else is a direct single-character match

                    if (type != test)
                    {
                        rejectValue(value, field);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Always throws. Each rejection in validateString ends the check at once.
     */
    private void rejectValue(String value, String field) throws ReasonException
    {
        throw new ReasonException(":%CORE_PATTERN_FORMAT_INVALID:$:$", new Object[] { value, m_pattern }, field);
    }

    public boolean same(IType<?> obj)
    {
        if (!(obj instanceof TypePatternString))
        {
            return false;
        }

        TypePatternString other = (TypePatternString)obj;

        // Patterns must match exactly, case included, so "NN" and "nn" are different types even
        // though they accept the same values.
        return m_pattern.equals(other.m_pattern) &&
               super.same(obj);
    }
}
