/*
 * Converts Phasing values between text, a locale-specific display form and database text, and
 * validates them. Display and input use a four-character form: a rule letter, taken from the first
 * character of a translated day, month or period term, followed by three digits. formatPhasing and
 * parsePhasing build and read that form, and validateAndFormatChar checks single keystrokes
 * against the same letters. Storage uses the Phasing's own toString and fromXML text instead. The
 * only per-instance state is the allow-blank flag, which drives validation and equivalence.
 */
package com.telsara.core.types;

import com.telsara.core.OneOfN;
import com.telsara.core.OneOfNValue;
import com.telsara.core.Phasing;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.Types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

public class TypePhasing extends TypeCodaType<Phasing> implements Serializable
{
    /**
     * Read by validatePhasing to decide whether null is accepted, and by same() as the only
     * setting compared.
     */
    private boolean m_allowBlank;
    
    public TypePhasing(boolean allowBlank)
    {
        super();
        
        m_allowBlank = allowBlank;
    }

    /**
     * During Java serialization the instance is replaced by a Reference built from it, so the
     * stream carries that object rather than these fields.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        return new Reference(this);
    }

    public boolean getAllowBlank()
    {
        return m_allowBlank;
    }

    /**
     * Identical references give 0, then null sorts before any value: compare(null, x) is -1 and
     * compare(x, null) is 1. Two non-null values use Phasing.compareTo, and a non-Phasing argument
     * becomes a ReasonException.
     */
    public int compare(Object valueA, Object valueB) throws ReasonException
    {
        if (valueA == valueB)
        {
            return 0;
        }
        
        if (valueA == null)
        {
            return -1;
        }
        
        if (valueB == null)
        {
            return 1;
        }
        
        try
        {
            return ((Phasing)valueA).compareTo((Phasing)valueB);            
        }
        catch (ClassCastException except)
        {
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }
    
    /**
     * Null arguments cast without error, so they reach the typed overload below, which orders them
     * first.
     */
    public int compare(Locale locale, Object valueA, Object valueB) throws ReasonException
    {
        try
        {
            return compare(locale, (Phasing)valueA, (Phasing)valueB);
        }
        catch (ClassCastException except)
        {
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }

    /**
     * Constructs the given string into this Type's value.
     */
    public Phasing constructValue(String strValue)
    {
        // Used by dbModelToDomain to read stored text; the localised four-character display form
        // is read by parsePhasing instead.
        return Phasing.fromXML(strValue);
    }

    public String convertToText(Object value)
    {
        // Null becomes the empty string rather than null, and both database mappings below pass
        // through here.
        return (value == null) ? "" : value.toString();
    }

    public int getMaxLength()
    {
        // Matches the four-character length that parsePhasing requires.
        return 4;
    }
    
    public int getAlignment()
    {
        return 0;
    }
    
    public boolean isUpperRequired()
    {
        return true;
    }

    public String format(Locale locale, Object obj) throws ReasonException
    {
        try
        {
            return formatPhasing(locale, (Phasing)obj);
        }
        catch (ClassCastException except)
        {
            throw new ReasonException(":%CORE_FORMATARG_BAD", null);
        }
    }

    public Phasing parse(Locale locale, String str, boolean bStrict, String field) throws ReasonException
    {
        return parsePhasing(locale, str, bStrict, field);
    }

    public Phasing parse(Locale locale, String str, boolean bStrict) throws ReasonException
    {
        return parsePhasing(locale, str, bStrict, null);
    }

    public void validate(Object obj, String field) throws ReasonException
    {
        try
        {
            validatePhasing((Phasing)obj, field);
        }
        catch (ClassCastException except)
        {
            throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
        }
    }

    public void validate(Object obj) throws ReasonException
    {
        validate(obj, null);
    }

    public int compare(Locale locale, Phasing valueA, Phasing valueB)
    {
        // Null sorts first, as in the locale-free compare.
        if (valueA == null || valueB == null)
        {
            // Both null gives 0, only A null gives -1 and only B null gives 1; otherwise the
            // ordering is Phasing's own locale-aware compare.
            return valueA == valueB ? 0 : (valueA == null ? -1 : 1);
        }
        return valueA.compare(locale, valueB);
    }
    
    public String formatPhasing(Locale locale, Phasing phasing) throws ReasonException
    {
        if (phasing == null)
            return "";

        // Starts from toString and overwrites only the first character with the first letter of
        // the translated term for the rule. Day and month have their own terms, and every other
        // rule falls back to the period term; the remaining characters stay as toString produced
        // them.
        StringBuilder buf = new StringBuilder(phasing.toString());

        // have to convert handle day & month chars as locale specific

        OneOfNValue oonRule = phasing.getRule();
        String firstChar;
        if (oonRule == OneOfN.DAY)
            firstChar = ReasonMessage.translate(locale, ":%CORE_TERM_RELDAY", null);
        else if (oonRule == OneOfN.MONTH)
            firstChar = ReasonMessage.translate(locale, ":%CORE_TERM_RELMONTH", null);
        else
            firstChar = ReasonMessage.translate(locale, ":%CORE_TERM_RELPERIOD", null);

        buf.setCharAt(0, firstChar.charAt(0));
        return buf.toString();
    }

    public Phasing parsePhasing(Locale locale, String str, boolean bStrict, String field) throws ReasonException
    {
        // Null and empty input both return null rather than throwing; whether a blank is
        // acceptable is decided later by validatePhasing.
        if (str == null)
            return null;
        
        int len = str.length();
        
        if (len == 0)
            return null;
        
        // phasing length not correct
        
        if (len != 4)
        {
            // Any length other than four, such as "D12" or "D0123", is rejected before the letter
            // is examined.
            throw new ReasonException(":%CORE_INVALID_PHASING:$", new Object[] { str }, field);
        }
        
        // validate the rule
         
        char lett = Character.toUpperCase(str.charAt(0));
        
        // have to convert handle day & month chars as locale specific
        char chDay = ReasonMessage.translate(locale, ":%CORE_TERM_RELDAY", null).charAt(0);
        char chMonth = ReasonMessage.translate(locale, ":%CORE_TERM_RELMONTH", null).charAt(0);
        char chPeriod = ReasonMessage.translate(locale, ":%CORE_TERM_RELPERIOD", null).charAt(0);
                
        OneOfNValue oonRule = null;
        
        // The input letter is upper-cased and then compared with the first character of each
        // translated term. Day is tested before month and month before period, so if two terms
        // share a first letter, the earlier one wins.
        if (lett == chDay)
        {
            oonRule = OneOfN.DAY;
        }
        else if (lett == chMonth)
        {
            oonRule = OneOfN.MONTH;
        }
        else if (lett == chPeriod)
        {
            oonRule = OneOfN.PERIOD;
        }
        
        if (oonRule == null)
        {
            throw new ReasonException(":%CORE_INVALID_PHASING:$", new Object[] { str }, field);
        }
        
        String digitsStr = str.substring(1);

        // The three characters after the letter must all be digits, so a sign or a space is
        // rejected before Short.parseShort runs. For example, if the day term starts with D,
        // "d045" gives rule DAY with value 45.
        for (int i = 1 ; i < 4 ; i++)
        {
            char ch = str.charAt(i);
            
            if (!Character.isDigit(ch))
                throw new ReasonException(":%CORE_INVALID_PHASING:$", new Object[] { str }, field);            
        }
        
        // Three digits give at most 999, which fits in a short, so the parse cannot overflow;
        // leading zeros are dropped, so "007" becomes 7.
        Phasing phasing = new Phasing(oonRule, Short.parseShort(digitsStr));
        return phasing;
    }

    public Phasing parsePhasing(Locale locale, String str, boolean bStrict) throws ReasonException
    {
        return parsePhasing(locale, str, bStrict, null);
    }

    public void validatePhasing(Phasing value, String field) throws ReasonException
    {
        if (value == null)
        {
            // Only null is checked: any non-null Phasing passes, and null passes only when blanks
            // are allowed.
            if (m_allowBlank)
            {
                return;        
            }
            else
            {
                throw new ReasonException(":%CORE_VAL_REQUIRED", null, field);
            }
        }
    }

    public void validatePhasing(Phasing value) throws ReasonException
    {
        validatePhasing(value, null);
    }
    
    public IType<Phasing> clone()
    {
        try
        {
            return (IType<Phasing>)super.clone();
        }
        catch (Exception e)
        {
            // Any failure of the superclass clone is turned into an InternalError, so callers
            // never handle a checked exception.
            throw new InternalError("Failed to clone " + toString());
        }
    }

    /**
     * Determines whether this type converts to and from the same values as another.
     *
     * @param obj The object to check for equivalence with.
     * @return boolean <code>true</code> if the two types are equivalent, <code>false</code> otherwise.
     */
    public boolean same(IType<?> obj)
    {
        if (!(obj instanceof TypePhasing))
        {
            return false;
        }
        TypePhasing other = (TypePhasing)obj;

        // Any two TypePhasing instances with the same allow-blank flag are equivalent.
        return (m_allowBlank == other.m_allowBlank);
    }

    /**
     * @return a representative string.
     */

    public String toString()
    {
        return Types.getName(this);
    }

    public String getSchemaType()
    {
        return "string";    
    }

    public String getSchemaNameSpace()
    {
        return "http://www.w3.org/2001/XMLSchema";    
    }
        
    public int getDBModelType()
    {
        return 1;
    }    
    
    public Class<?> getJavaType()
    {
        return Phasing.class;
    }
    
    /**
     * Digits pass unchanged. Any other character is upper-cased and accepted only if it equals the
     * first letter of one of the three translated rule terms, and it is returned upper-cased, so a
     * typed lower-case letter comes back as its capital. Position is not checked here.
     */
    public char validateAndFormatChar(char ch, Locale locale) throws ReasonException
    {
        if (Character.isDigit(ch))
        {
            return ch;
        }
        
        ch = Character.toUpperCase(ch);
        
        char chDay = ReasonMessage.translate(locale, ":%CORE_TERM_RELDAY", null).charAt(0);
        char chMonth = ReasonMessage.translate(locale, ":%CORE_TERM_RELMONTH", null).charAt(0);
        char chPeriod = ReasonMessage.translate(locale, ":%CORE_TERM_RELPERIOD", null).charAt(0);        
        
        if (ch == chDay || ch == chMonth || ch == chPeriod)
            return ch;
        
        throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[] { String.valueOf(ch) });
    }

    public boolean isDomainToDbModelMappingRequired()
    {
        return true;
    }

    public Phasing dbModelToDomain(Object dbModel)
    {
        // Stored text is turned back into a Phasing through constructValue and Phasing.fromXML.
        return constructValue((String) dbModel);
    }

    public Object domainToDbModel(Object domain)
    {
        return convertToText(domain);
    }

    public boolean isDomainToDbParameterMappingRequired()
    {
        return true;
    }

    public Object domainToDbParameter(Object domain)
    {
        // Query parameters take the same text as stored values, so null becomes the empty string
        // here too.
        return convertToText(domain);
    }
}
