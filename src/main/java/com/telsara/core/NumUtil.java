/*
 * Static helpers that read unsigned digit runs from strings, write zero-padded and signed
 * integers, and convert BigDecimal to and from text.
 */
package com.telsara.core;

import java.math.BigDecimal;

public class NumUtil
{

    /**
     * Counts consecutive digits starting at offset, so "12ab" at offset 0 gives 2. An offset at or
     * past the end gives 0.
     */
    public static int countNumFieldLength(String str, int offset)
    {
        int len = str.length();
        for (int i=offset; i<len; ++i)
        {
            if (!Character.isDigit(str.charAt(i)))
            {
                return i - offset;
            }
        }
        return offset < len ? len - offset : 0;
    }

    public static int safeParseInt( String str, int def)
    {
        if( str==null)
        {
            return def;
        }
        // Only the leading digits are parsed, so "42px" gives 42 while "-5" or "x1" give def. A
        // digit run too large for an int makes parseInt throw, which also yields def.
        int len = countNumFieldLength(str,0);
        if (len == 0)
        {
            return def;
        }
        try
        {
            return Integer.parseInt(str.substring(0, len));
        }
        catch(Exception ex)
        {
            return def;
        }
    }

    /**
     * Parse an integer from a sequence of digits in a string.
     */
    public static int parseIntField(String str, int offset, int len)
    {
        int        val = 0;

        // The caller must ensure every character in the range is a digit; for example "0123" with
        // offset 1 and len 2 gives 12.
        while(len-->0)
        {
            val = val*10 + Character.digit(str.charAt(offset++), 10);
        }

        return val;
    }

    public static void appendIntField(StringBuilder buff, int value, int length)
    {
        String str = Integer.toString(value);
        int len3 = str.length();
        // Pads with leading zeros up to length but never truncates: 7 with length 3 gives "007",
        // while 1234 with length 2 stays "1234".
        while (len3<length)
        {
            buff.append('0');
            ++len3;
        }
        buff.append(str);
    }

    public static String toStr(int value, int length)
    {
        StringBuilder buff = new StringBuilder();
        appendIntField(buff, value, length);
        return buff.toString();
    }

    public static String toSignedStr(int value, int minLength)
    {
        StringBuilder buff = new StringBuilder();
        // Writes the sign itself and pads only the magnitude, so -5 with minLength 2 gives "-05"
        // and 0 gives "+0".
        if (value < 0)
        {
            buff.append('-');
            value = -value;
        }
        else
        {
            buff.append('+');
        }
        appendIntField(buff, value, minLength);
        return buff.toString();
    }

    public static String toSignedStr(int value)
    {
        return toSignedStr(value, 1);
    }

    public static final BigDecimal BIGDECIMAL_MINUS_ONE = new BigDecimal(-1);
    public static final BigDecimal BIGDECIMAL_ZERO = new BigDecimal(0);;
    public static final BigDecimal BIGDECIMAL_ONE = new BigDecimal(1);;


    public static BigDecimal bigDecimalFromXML(String xml)
    {
        return new BigDecimal(xml);
    }

    public static String bigDecimalToXML(BigDecimal number)
    {
        // toPlainString avoids exponent notation, so a value of 1E+3 is written as "1000".
        return number.toPlainString();
    }
}
