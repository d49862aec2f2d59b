/*
 * Encodes a reason message and its typed arguments into one colon-delimited string, and decodes
 * that string back into localized text. encode walks a format such as ":%KEY:N:D", copying the key
 * and filling each type letter's slot with the next argument in a stored text form. The
 * constructors pass the result to parse, which splits it with getToken into m_key and m_args.
 * decode later renders each token with formatToken, using resource bundles and the shared type
 * formatters, and places the texts into the key's template as |0, |1 and so on through format.
 * tokeniseString doubles colons inside argument text so getToken can tell them from token
 * separators.
 */
package com.telsara.core;

import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.types.TypeDate;
import com.telsara.core.types.TypeDateRule;
import com.telsara.core.types.TypeLocalDate;
import com.telsara.core.types.TypeNumber;
import com.telsara.core.types.TypePhasing;
import com.telsara.core.types.TypeTerm;
import com.telsara.core.types.TypeYearPeriod;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReasonMessagePart implements Serializable
{
    /**
     * Thrown by getArg when the format asks for more arguments than were supplied; encode catches
     * it and puts CORE_MISSING_ARG in place of the token.
     */
    private static class MissingArgException extends Exception
    {
    }


    /**
     * Holds ":%", the prefix of an encoded message whose first token is the message key; the
     * static block below builds it.
     */
    public static final String MESSAGE_START ;
    public static final String MESSAGE_END ;

    /**
     * Placeholder marker in the resource templates read by format, where "|n" inserts argument n.
     */
    private static final char ARG_BAR = '|' ;

    /**
     * Starts every token in both format strings and encoded messages; inside a token, a doubled
     * one stands for a literal colon.
     */
    public static final char ARG_TYPE = ':';
    /**
     * After ARG_TYPE, marks the key token; formatToken also treats it as a resource-key token.
     */
    public static final char ARG_FORMAT = '%';
    public static final char ARG_STRING = '$';

    /**
     * The letters below follow ARG_TYPE and choose how encode stores the next argument and how
     * formatToken renders it. They are case-sensitive, so 'D' and 'd', or 'P' and 'p', are
     * different types. A literal is stored as given, but formatToken looks it up as a resource
     * key.
     */
    public static final char ARG_LITERAL = 's';
    public static final char ARG_NUMBER = 'N';
    public static final char ARG_ONEOFN = 'O';
    public static final char ARG_MANYOFN = 'M';
    public static final char ARG_YEAR = 'Y';

    public static final char ARG_DATE = 'D' ;
    public static final char ARG_TIME = 'T' ;
    public static final char ARG_DATETIME = 'U' ;

    public static final char ARG_LOCAL_DATE = 'Z' ;
    public static final char ARG_LOCAL_TIME = 'z' ;
    public static final char ARG_LOCAL_DATETIME = 'L' ;

    public static final char ARG_TERM = 't';
    public static final char ARG_PERIOD = 'P';
    public static final char ARG_DOCNUM = 'd';
    public static final char ARG_ACCODE = 'A';
    public static final char ARG_INT = 'I';
    public static final char ARG_PHASING = 'p';
    public static final char ARG_DATERULE = 'R';
    /**
     * Same character as ARG_BAR.
     */
    public static final char ARG_END = '|' ;

    /**
     * The String constructor copies the array, so overwriting bitSet[1] to build MESSAGE_END ":|"
     * leaves MESSAGE_START as ":%".
     */
    static
    {
        char bitSet[] = new char[2] ;
        bitSet[0] = ARG_TYPE ;
        bitSet[1] = ARG_FORMAT ;
        MESSAGE_START = new String(bitSet);
        bitSet[1] = ARG_BAR ;
        MESSAGE_END = new String(bitSet);
    }

    /**
     * Shared formatter settings used by formatToken, one per argument kind; NUMBER is cloned
     * before each use because its decimal places change for every number.
     */
    private static final TypeNumber   NUMBER = new TypeNumber(2, true, null, null, true, true) ;
    private static final TypeDate     HARD_SOFTB = new TypeDate(null,  true, false, true, true, true) ;
    private static final TypeDate     TIMEB = new TypeDate(false,  true, true) ;
    private static final TypeDate     HARD_TIME = new TypeDate(true, true, false) ;
    private static final TypeLocalDate  LOCAL_HARD_SOFTB = new TypeLocalDate(null,  true, false, true, true, true) ;
    private static final TypeLocalDate  LOCAL_TIMEB = new TypeLocalDate(false,  true, true, 8) ;
    private static final TypeLocalDate  LOCAL_HARD_TIME = new TypeLocalDate(true, true, false, 9) ;
    private static final TypeYearPeriod HS_PERIODB = new TypeYearPeriod(true, true, true) ;
    private static final TypeTerm     TERMB = new TypeTerm(true) ;
    private static final TypePhasing  PHASINGB = new TypePhasing(true) ;
    private static final TypeDateRule DATERULEB = new TypeDateRule(true) ;

    /**
     * Key token including its type letter, e.g. "%KEY" for ":%KEY:N5"; getMessageID drops the
     * first character.
     */
    private String m_key;
    /**
     * Argument tokens in order, each still prefixed by its type letter, with "::" already reduced
     * to one colon.
     */
    private String m_args[];

    /**
     * Transient, so it is null after deserialization and getResources falls back to the "format"
     * bundle for the requested locale.
     */
    private transient ResManager m_rm;


    public ReasonMessagePart(ResManager rm, String messageStr)
    {
        // A null or empty message becomes the CORE_MESSAGE_NOT_FOUND key, so parse always has a
        // key to read.
        if (messageStr == null || messageStr.length() == 0)
            messageStr = ":%CORE_MESSAGE_NOT_FOUND" ;

        parse(messageStr);

        m_rm = rm;
    }

    public ReasonMessagePart(String messageStr)
    {
        this(null, messageStr);
    }

    public ReasonMessagePart(String fmt, Object[] args)
    {
        // Encodes fmt with args first; see encode for how a missing or mismatched argument ends up
        // in the message.
        this(null,  encode( fmt, args));
    }

    public ReasonMessagePart(ResManager rm, String fmt, Object[] args)
    {
        this(rm,  encode( fmt, args));
    }


    private ResManager getResources(Locale locale)
    {
        if (m_rm != null)
            return m_rm;
        else
            return ResManager.getInstance(locale, "format");
    }

    public String getMessageID()
    {
        // With the key token "%KEY" this returns "KEY".
        return m_key.substring(1);
    }

    public String[] getArgs()
    {
        // Returns a copy, so callers cannot change this message's argument array.
        String rVal[] = new String[m_args.length];
        System.arraycopy(m_args, 0, rVal, 0, m_args.length);
        return rVal;
    }

    /**
     * Reads the token whose leading colon is at startIndex and appends its body to buff,
     * collapsing each "::" to ':'. Returns the index of the colon that starts the next token, or
     * -1 once the input ends, so the last token is read and the caller then stops. If fewer than
     * two characters remain, it returns -1 without reading. Example: on ":%KEY:N12" from 0, it
     * fills buff with "%KEY" and returns 5.
     */
    private static int getToken(String messageStr, int startIndex, StringBuilder buff)
    {
        int len = messageStr.length() ;
        int index = startIndex ;

        // Must be at least MESSAGE_START
        if (len < 2)
            Diagnostics.diagnosticMessage(0, "Bad reason encoding: "+messageStr,
                                          com.telsara.core.ReasonMessagePart.class);

        if (startIndex + 2 > len) // Must be at least MESSAGE_START
            return -1 ;

        // Token must start with ARG_TYPE
        char ch = messageStr.charAt(index++);
        // A wrong leading character is only logged; it is still skipped, and the rest is read as
        // the token body.
        if (ch != ARG_TYPE)
            Diagnostics.diagnosticMessage(0, "Expected colon, but found " + ch + " at position " + (index - 1) + " of message " + messageStr,
                                          com.telsara.core.ReasonMessagePart.class);


        while (index < len)
        {
            ch = messageStr.charAt(index);

            if (ch == ':')
            {
                // A colon as the last character ends the input, so -1 is returned and the loop in
                // parse stops.
                if (index + 1 >= len) // incomplete token
                    return -1 ;

                ch = messageStr.charAt(index + 1);

                // 2 ':' is part of argument
                if (ch == ':')
                {
                    buff.append(ch);
                    index += 2 ;
                }
                else
                    // 1 ':' is end of token
                    return index;
            }
            else
            {
                buff.append(ch);
                index++;
            }
        }
        return -1;
    }


    private static Object getArg(String formatstr, Object[] args, int argNum) throws MissingArgException
    {
        // Throws instead of returning null, so a null argument that was actually supplied is not
        // mistaken for a missing one.
        if (args == null || argNum >= args.length)
            throw new MissingArgException() ;

        return args[argNum];
    }


    /**
     * Builds an encoded message from a format of tokens such as ":%KEY:N:$". Each ':' and type
     * letter is kept, the key text after ARG_FORMAT is copied, and each other token takes the next
     * argument, left to right. A type mismatch is only logged; depending on the case, the value's
     * toString is still written or the token is left empty. A missing argument or a thrown
     * exception replaces that token with CORE_MISSING_ARG or CORE_INVALID_ARG. Example:
     * ":%KEY:N:$" with {5, "a:b"} gives ":%KEY:N5:$a::b".
     */
    public static String encode(String formatstr, Object[] args)
    {
        if (formatstr == null)
        {
            Diagnostics.diagnosticMessage(0, "Null Format string to ReasonMessage", com.telsara.core.ReasonMessagePart.class);
            throw new NullPointerException("Null Format string to ReasonMessage");
        }

        StringBuilder buff = new StringBuilder(64);
        int argNum = 0;

        int len = formatstr.length();
        int index = 0;
        char ch;

        while (index < len)
        {
            // Each token must begin with ARG_TYPE; any other character is logged but still copied
            // as if it were one.
            ch = formatstr.charAt(index++) ;
            if (ch != ARG_TYPE) // Should be ARG_TYPE
                Diagnostics.diagnosticMessage(0, "Expected colon, but found " + ch + " at position " + (index - 1) + " of message " + formatstr,
                                              com.telsara.core.ReasonMessagePart.class);

            buff.append(ch) ;

            // The type letter is copied too, which is why both catch blocks below cut exactly two
            // characters.
            ch = formatstr.charAt(index++);

            buff.append(ch) ;

            try
            {
                switch (ch)
                {
                    case ARG_LITERAL:
                        {
                            // A non-String argument throws ClassCastException here, and the token
                            // becomes CORE_INVALID_ARG.
                            String str = (String) getArg(formatstr, args, argNum++);
                            buff.append(str);
                            break;
                        }
                    case ARG_FORMAT:
                        {
                            // Copies the key up to the next colon or the end of the format,
                            // leaving index on that colon for the next pass. If the format ends
                            // right after ":%", charAt throws and the token becomes
                            // CORE_INVALID_ARG.
                            ch = formatstr.charAt(index);
                            while ((ch != ':') )
                            {
                                buff.append(ch);
                                index++ ;
                                if ( index >= len )
                                    break ;
                                ch = formatstr.charAt(index);
                            }
                            break ;
                        }
                    case ARG_STRING:
                        {
                            String str = (String) getArg(formatstr, args, argNum++);
                            // Colons are doubled so the text is read back by getToken as one
                            // token; null becomes "Null String".
                            buff.append(tokeniseString(str));
                            break;
                        }
                    case ARG_NUMBER:
                    case ARG_INT:
                    {
                        Object numb = getArg(formatstr, args, argNum++);
                        // Only BigDecimal and the integral box types pass without a warning; a
                        // null argument throws in getClass and becomes CORE_INVALID_ARG.
                        if (!((numb instanceof BigDecimal) ||
                            (numb instanceof Byte) ||
                            (numb instanceof Short) ||
                            (numb instanceof Integer) ||
                            (numb instanceof Long)))
                            badArgType(formatstr, argNum - 1, "number", numb.getClass());
                        // toPlainString avoids exponent notation: new BigDecimal("1E+3") is stored
                        // as "1000", not "1E+3".
                        buff.append(numb instanceof BigDecimal ? ((BigDecimal)numb).toPlainString() : numb.toString());
                        break;
                    }
                    case ARG_YEAR:
                    {
                        Object year = getArg(formatstr, args, argNum++);
                        // Only Short counts as a year; any other value is logged and still written
                        // with toString.
                        if (!(year instanceof Short))
                            badArgType(formatstr, argNum - 1, "year", year.getClass());
                        buff.append(year.toString());
                        break;
                    }
                    case ARG_TIME:
                    case ARG_LOCAL_TIME:
                    {
                        Object dateObj = getArg(formatstr, args, argNum++);
                        // With a wrong type, nothing is appended, so the token keeps only its type
                        // letter.
                        if (dateObj instanceof java.util.Date)
                            buff.append(DateUtil.timeToReasonStr((java.util.Date) dateObj));
                        else
                            badArgType(formatstr, argNum - 1, "date", dateObj.getClass());
                        break;
                    }
                    case ARG_DATE:
                    case ARG_LOCAL_DATE:
                    {
                        Object dateObj = getArg(formatstr, args, argNum++);
                        // A date may be a java.util.Date or a SoftDate; DateUtil.dateToReasonStr
                        // takes either.
                        if (!(dateObj instanceof java.util.Date) && !(dateObj instanceof SoftDate))
                            badArgType(formatstr, argNum - 1, "date", dateObj.getClass());
                        else
                            buff.append( DateUtil.dateToReasonStr ( dateObj ) ) ;
                        break;
                    }
                    case ARG_DATETIME:
                    case ARG_LOCAL_DATETIME:
                    {
                        Object dateObj = getArg(formatstr, args, argNum++);
                        // A hard Date and a SoftDate are stored in different text forms, and the
                        // SoftDate uses its XML form.
                        if ((dateObj instanceof Date))
                            buff.append(DateUtil.hardDateTimeToReasonStr((Date)dateObj));
                        else if ((dateObj instanceof SoftDate))
                            buff.append(((SoftDate)dateObj).toXML());
                        else
                            badArgType(formatstr, argNum - 1, "date", dateObj.getClass());
                        break;
                    }
                    // Term, period, rule, one-of-n and phasing values are stored with toString;
                    // formatToken later reads them with the matching fromXML or, for one-of-n, a
                    // bundle lookup.
                    case ARG_TERM:
                    {
                        Object termObj = getArg(formatstr, args, argNum++);
                        if (!(termObj instanceof Term))
                            badArgType(formatstr, argNum - 1, "Term", termObj.getClass());
                        buff.append(termObj.toString());
                        break;
                    }
                    case ARG_PERIOD:
                    {
                        Object periodObj = getArg(formatstr, args, argNum++);
                        if (!(periodObj instanceof YearPeriod))
                            badArgType(formatstr, argNum - 1, "YearPeriod", periodObj.getClass());
                        buff.append(periodObj.toString());
                        break;
                    }
                    case ARG_DATERULE:
                    {
                        Object ruleObj = getArg(formatstr, args, argNum++);
                        if (!(ruleObj instanceof DateRule))
                            badArgType(formatstr, argNum - 1, "DateRule", ruleObj.getClass());
                        buff.append(ruleObj.toString());
                        break;
                    }
                    case ARG_ONEOFN:
                    {
                        Object oonObj = getArg(formatstr, args, argNum++);
                        if (!(oonObj instanceof OneOfNValue))
                            badArgType(formatstr, argNum - 1, "one-of-n", oonObj.getClass());
                        buff.append(oonObj.toString());
                        break;
                    }
                    case ARG_PHASING:
                    {
                        Object phasingObj = getArg(formatstr, args, argNum++);
                        if (!(phasingObj instanceof Phasing))
                            badArgType(formatstr, argNum - 1, "Phasing", phasingObj.getClass());
                        buff.append(phasingObj.toString());
                        break;
                    }
                    // Document numbers and account codes get the same colon doubling as
                    // ARG_STRING.
                    case ARG_DOCNUM:
                    case ARG_ACCODE:
                    {
                        String str = (String) getArg(formatstr, args, argNum++);
                        buff.append(tokeniseString(str));
                        break;
                    }
                    // An unknown type letter is logged, consumes no argument and stays in the
                    // output with an empty value.
                    default:
                        Diagnostics.diagnosticMessage(0, "Argument number " + (argNum - 1) + ", Value " + ((char) ch) + " is not a recognised type. " + " Format: " + formatstr,
                                                      com.telsara.core.ReasonMessagePart.class);
                }
            }
            catch (MissingArgException mae)
            {
                // Removes the ":X" just written for this token so the replacement takes its place;
                // under the 's' type, decode looks CORE_MISSING_ARG up as a resource key.
                buff.setLength(buff.length() - 2);
                buff.append(":sCORE_MISSING_ARG");

            }
            catch (Exception ex)
            {
                // Any other failure in a case, such as a wrong cast or a null value, is handled
                // the same way with CORE_INVALID_ARG.
                buff.setLength(buff.length() - 2);
                buff.append(":sCORE_INVALID_ARG");
            }
        }

        // Leftover arguments are only logged and do not appear in the result.
        if (args != null && argNum < args.length)
            Diagnostics.diagnosticMessage(0, "There are " + (args.length - argNum) + " unused arguments to " + formatstr,
                                          com.telsara.core.ReasonMessagePart.class);

        return buff.toString();
    }

    private static void badArgType(String formatstr, int argNum, String expectedType, Class<?> actualType)
    {
        Diagnostics.diagnosticMessage(0, "Argument number " + argNum +
                                                              " expected a " + expectedType + " type, but found a " +
                                                              actualType.getName() + " . Format = " + formatstr,
                                      ReasonMessagePart.class);
    }


    /**
     * Splits an encoded message into m_key and m_args. Text without the ":%" prefix is taken as a
     * bare key, so "KEY" becomes ":%KEY" with no arguments.
     */
    private void parse(String messageStr)
    {
        if (!messageStr.startsWith(MESSAGE_START))
            messageStr = MESSAGE_START + messageStr;

        StringBuilder fToken = new StringBuilder(64) ;

        int parse = getToken(messageStr, 0, fToken);

        m_key = fToken.toString();

        List<String> argList = new ArrayList<String>();

        // getToken returns -1 after the last token, so the loop ends once that token is added; a
        // message with only a key never enters the loop.
        while (parse >= 0)
        {
            StringBuilder token = new StringBuilder(64) ;

            parse = getToken(messageStr, parse, token);

            argList.add(token.toString());
        }

        m_args = argList.toArray(new String[argList.size()]);
    }


    /**
     * Formats the key and every argument token with the same ResManager, then puts the argument
     * texts into the key's template. If the resource for "%KEY" is "Due |0" and there is one date
     * token, the result is "Due " followed by the localized date.
     */
    public String decode(Locale locale)
    {
        ResManager rm = getResources(locale);

        String fString = formatToken(locale, rm, m_key);

        String args[] = new String[m_args.length];

        for (int i = 0; i < args.length; i++)
            args[i] = formatToken(locale, rm, m_args[i]);


        return format(fString, args) ;
    }

    /**
     * Copies characters and expands '|' escapes: "||" gives '|', "|T" gives a tab, and '|'
     * followed by one digit n gives arg[n]. Only one digit is read, so only arg[0] to arg[9] can
     * be reached. A non-digit yields "[Bad argument]", a digit past the array yields "[Missing
     * argument]", and a lone trailing '|' is dropped. Example: "Value |0 of ||1|" with {"5"} gives
     * "Value 5 of |1".
     */
    public static String format(String formatStr,  String arg[])
    {
        if (formatStr == null)
            return null;

        int index = 0 ;
        StringBuilder buff = new StringBuilder(64);

        char ch ;
        int len = formatStr.length() ;

        while (index < len)
        {
            ch = formatStr.charAt(index) ;

            if (ch != ARG_BAR) // plain character
            {
                buff.append(ch);
                index++;
            }
            else
            {
                index++ ; // point to number
                if ( index >= len )
                    break ;

                ch = formatStr.charAt(index) ;
                if ( ch == ARG_BAR )
                {
                    buff.append ( ch );
                    index++ ;
                }
                else if (ch == ARG_TIME) // "|T" stands for a tab
                {
                    buff.append('\t');
                    index++ ;
                }
                else
                {
                    int argNum = Character.digit(ch, 10);
                    if (argNum < 0)
                        buff.append("[Bad argument]");
                    else
                    {
                        if (argNum < arg.length)
                            buff.append(arg[argNum]);
                        else
                            buff.append("[Missing argument]");
                    }

                    index++;
               }
            }
        }
        return buff.toString() ;
    }

    public static String format(ResManager rm, String key, String[] args)
    {
        return format( rm.getString(key), args);
    }


    /**
     * Renders one token, whose first character is its type letter. Key and literal tokens are
     * resource lookups, plain strings pass through, and typed values are parsed back from their
     * stored text and formatted with the matching shared formatter. A token that yields no text,
     * or whose parsing throws ReasonException, becomes the INVALID_ARG resource.
     */
    private static String formatToken(Locale locale, ResManager rm, String token)
    {
        String str = null;

        try
        {
            int ch = token.charAt(0);
            String val = token.substring(1);

            switch (ch)
            {
                case ARG_FORMAT:
                case ARG_LITERAL:
                {
                    // An empty key leaves str null, so the INVALID_ARG fallback below applies.
                    if (val.length() == 0)
                        break;

                    str = rm.getString(val);

                    if (str == null)
                    {
                        // Unknown keys are shown through the CORE_UNDEF_MESSAGE template with the
                        // key as |0; the concatenation followed by substring(2) leaves just
                        // "CORE_UNDEF_MESSAGE".
                        String tmpStr = rm.getString( (MESSAGE_START + "CORE_UNDEF_MESSAGE").substring(2) );

                        str = format(tmpStr, new String[]{val}) ;
                    }

                    break;
                }

                // Shown exactly as stored; getToken has already reduced doubled colons.
                case ARG_YEAR:
                case ARG_STRING:
                case ARG_ACCODE:
                {
                    str = val;
                    break;
                }
                case ARG_DOCNUM:
                {
                    str = val.trim();
                    break;
                }
                // Dates are parsed back with DateUtil, and each plain or local date and time
                // variant uses its own shared formatter.
                case ARG_DATE:
                {
                    Object date = DateUtil.dateFromReasonStr(val);
                    str = HARD_SOFTB.formatDate(locale, date, false);
                    break;
                }
                case ARG_LOCAL_DATE:
                {
                    Object date = DateUtil.dateFromReasonStr(val);
                    str = LOCAL_HARD_SOFTB.formatDate(locale, date, false);
                    break;
                }
                case ARG_TIME:
                {
                    Date date = DateUtil.timeFromReasonStr(val);
                    str = TIMEB.formatDate(locale, date, false);
                    break;
                }
                case ARG_LOCAL_TIME:
                {
                    Date date = DateUtil.timeFromReasonStr(val);
                    str = LOCAL_TIMEB.formatDate(locale, date, false);
                    break;
                }
                case ARG_DATETIME:
                {
                    Date date = DateUtil.hardDateTimeFromReasonStr(val);
                    str = HARD_TIME.formatDate(locale, date, false);
                    break;
                }
                case ARG_LOCAL_DATETIME:
                {
                    Date date = DateUtil.hardDateTimeFromReasonStr(val);
                    str = LOCAL_HARD_TIME.formatDate(locale, date, false);
                    break;
                }
                case ARG_TERM:
                {
                    Term term = Term.fromXML(val);
                    str = TERMB.formatTerm(locale, term);
                    break;
                }
                case ARG_PERIOD:
                {
                    YearPeriod period = YearPeriod.fromXML(val);
                    str = HS_PERIODB.formatYearPeriod(locale, period);
                    break;
                }
                case ARG_DATERULE:
                {
                    DateRule dateRule = DateRule.fromXML(val);
                    str = DATERULEB.formatDateRule(locale, dateRule);
                    break;
                }
                case ARG_PHASING:
                {
                    Phasing phasing = Phasing.fromXML(val);
                    str = PHASINGB.formatPhasing(locale, phasing);
                    break;
                }
                case ARG_NUMBER:
                case ARG_INT:
                {
                    // An empty number gives empty text instead of INVALID_ARG.
                    if (val.length() == 0)
                    {
                        str = "";
                        break;
                    }
                    try
                    {
                        // The clone keeps setDecimalPlaces off the shared NUMBER; the places
                        // follow the parsed value's scale, so a value with scale 2 is shown with
                        // two decimals.
                        TypeNumber type = (TypeNumber) NUMBER.clone();
                        BigDecimal num = (BigDecimal) type.constructValue(val);
                        type.setDecimalPlaces(num.scale());
                        str = type.formatNumber(locale, num);
                    }
                    catch (ReasonException re)
                    {
                        // The failure is logged and str stays null, so the token becomes
                        // INVALID_ARG.
                        Diagnostics.diagnosticMessage(0, "Bad number token in ReasonMessage: " + val, ReasonMessagePart.class);
                    }
                    break;
                }
                case ARG_ONEOFN:
                {
                    if (val.length() == 0)
                        break;
                    // One-of-n values are looked up in the separate "oneofn" bundle for the
                    // locale, not in rm.
                    str = ResManager.getInstance(locale, "oneofn").getString(val);

                    // Unknown values fall back to the CORE_OON_BAD_ARG template, with the value as
                    // |0.
                    if (str == null)
                    {
                        String fmt = rm.getString(MESSAGE_START + "CORE_OON_BAD_ARG" + ARG_TYPE + ARG_STRING);
                        str = format(fmt, new String[]{val});
                    }
                    break;
                }

                default:
                    // Unknown type letters are logged and also end up as INVALID_ARG.
                    Diagnostics.diagnosticMessage(0, "Bad token type: " + ((char) ch) + " in ReasonMessage: " + val, ReasonMessagePart.class);
                    break;
            }

        }
        catch (ReasonException re)
        {
            // Only ReasonException is caught here; other exceptions reach the caller.
            str = rm .getString ("INVALID_ARG");
        }

        if (str == null)
            str = rm.getString ("INVALID_ARG");

        return str;
    }

    /**
     * Formats one stored token, such as "N12" or "$text" without its leading colon, using the
     * locale's "format" bundle.
     */
    public static String formatArg(Locale locale, String token)
    {
        ResManager rm = ResManager.getInstance(locale, "format");

        return formatToken(locale, rm, token);
    }

    public boolean contains(String msgKey)
    {
        // Compares against the key without its type letter; null never matches.
        if (msgKey != null && msgKey.equals(getMessageID()))
            return true;
        else
            return false;
    }

    /**
     * Doubles every colon so getToken reads the text back as one token: "a:b" becomes "a::b". null
     * becomes the text "Null String".
     */
    private static String tokeniseString(String str)
    {
        if (str == null)
            return "Null String";

        StringBuilder buff = new StringBuilder();

        char ch ;

        int len = str.length() ;
        for (int index = 0; index < len; index++)
        {
            ch = str.charAt(index);

            buff.append(ch) ;
            if ( ch == ARG_TYPE) // doubled so it is not read as a token separator
                buff.append( ch ) ;
        }

        return buff.toString();
    }

    /**
     * Rebuilds the encoded form, doubling colons in the arguments again, so the output has the
     * token layout that parse reads; the key is written without doubling, and NUL characters come
     * out as spaces.
     */
    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder(ARG_TYPE + m_key);

        for (int i = 0; i < m_args.length; i++)
            buff.append(ARG_TYPE + tokeniseString(m_args[i]));

        return buff.toString().replace('\0', ' ');
    }
}
