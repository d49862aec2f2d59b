/*
 * Applies a compact terms string to a base time in milliseconds and returns the shifted time:
 * adding days or months, jumping to a month end, or moving to a fixed day of a later month.
 * decodeTermsString runs a backtracking state machine in which STATES maps each StateName to a
 * ValState validator and three follow-on states, and validState walks them depth-first over a
 * StringPointer. As validators accept tokens they append tags to mode and store the numbers in the
 * m_ fields. applyTermsString then chooses its date arithmetic from those tags. All calendar work
 * uses a GregorianCalendar in the default time zone and keeps the time of day.
 */
package com.telsara.core;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FinanceTerms
{    
    /**
     * StringPointer.charAt returns this past the end of the input, which is what END tests for.
     */
    private static final char FNC_CHARNULL = 0x00;
    private static final char DAYCODE   = 'D';
    private static final char WORKINGDAY   = 'W';
    private static final char MONTHCODE   = 'M';
    private static final char ENDOFMONTH   = 'E';
    private static final char LASTCODE   = 'L';
    private static final char INPUTDAY      = 'I';
    /**
     * Every State lists exactly this many follow-on states, with NONE filling unused slots.
     */
    private static final int MAXROUTES = 3; 
    
    
    private final StringBuilder mode;
    private int m_dddAmount;        // 3 digit relative amount
    private int m_mmMonth;          // 2 digit standard month
    private int m_xxMonth;          // a 2 digit value in terms string
    private int m_yyDay;            // a relative day value known as yy
    private int m_ddDay;            // a cyclical day with or without adjust
    
    /**
     * NONE marks an empty route slot and START has no validator of its own; the other names key
     * the STATES table.
     */
    private enum StateName
    {
        NONE, START, RELCODE, RELDAY, RELMONTH, ABSDAY, ADJMONTH, TESTDAY, DCODE, LASTDAY, END
    };
      
    /**
     * A validator checks the token at the cursor. When the token is missing it returns false
     * without moving the cursor, except RELDAY, which accepts a missing amount. On success it
     * advances past the token and, when pdest is not null, records it in pdest.
     */
    private interface ValState
    {
        boolean execute(StringPointer str, FinanceTerms pdest);
         
        // Next char is a relative code
        ValState RELCODE = new ValState()
        {
            public boolean execute(StringPointer str, FinanceTerms pdest)
            {
                boolean valid;
                
                // nextChar has no end-of-input guard; this state is only reached from START, at
                // position 0 of a string that applyTermsString has already checked is non-empty.
                if (str.nextChar() != DAYCODE && str.nextChar() != MONTHCODE && str.nextChar() != INPUTDAY 
                        && str.nextChar() != ENDOFMONTH)
                {
                    valid = false;
                }
                else
                {
                    if (pdest != null )
                    {
                        pdest.mode.append(str.nextChar());
                    }
                    str.incrementPointer();
                    valid = true;
                }
                
                return valid;
            }
        };
        
        // Optional 3 digit relative amount
        ValState RELDAY = new ValState()
        {
            public boolean execute(StringPointer str, FinanceTerms pdest)
            {
                boolean valid;
                int dddAmount;
                
                // The amount is optional: fewer than three leading digits leave the cursor where
                // it is and still accept, so "D" alone gives mode "D" with amount 0, while in
                // "D12" the "12" is left for END to reject.
                if (!Character.isDigit(str.charAt(0)) || !Character.isDigit(str.charAt(1))
                        || !Character.isDigit(str.charAt(2)))
                {
                    valid = true;
                }
                else
                {
                    if (pdest != null)
                    {
                        pdest.mode.append("ddd");
                        dddAmount = Integer.parseInt(str.substring(0, 3));
                        pdest.m_dddAmount = dddAmount;
                    }
                    valid = true;
                    str.incrementPointer(3);
                }
                
                return valid;
            }
        };
        
        // 2 digit month
        ValState RELMONTH = new ValState()
        {
            public boolean execute(StringPointer str, FinanceTerms pdest)
            {
                boolean valid;
                
                if (!Character.isDigit(str.charAt(0)) || !Character.isDigit(str.charAt(1)))
                {
                    valid = false;
                }
                else
                {
                    if (pdest != null)
                    {
                        // RELMONTH and ADJMONTH share this validator. At the start of the string
                        // mode is empty, so the digits are the month offset "mm"; later they are
                        // the adjusting "xx" months. Any value from 00 to 99 is accepted.
                        if (pdest.mode.length() == 0)
                        {
                            pdest.m_mmMonth = Integer.parseInt(str.substring(0, 2));
                            pdest.mode.append("mm");
                        }
                        else
                        {
                            pdest.m_xxMonth = Integer.parseInt(str.substring(0, 2));
                            pdest.mode.append("xx");
                        }
                    }
                    valid = true;
                    str.incrementPointer(2);
                }
                
                return valid;
            }
        }; 
        
        // 2 chars that are both LASTCODE
        ValState LASTDAY = new ValState()
        {
            public boolean execute(StringPointer str, FinanceTerms pdest)
            {    
                boolean valid;
                
                // applyTermsString turns the "LL" tag into the last day of the shifted month.
                if (str.charAt(0) == LASTCODE && str.charAt(1) == LASTCODE)
                {
                    if (pdest != null)
                    {
                        pdest.mode.append("LL");
                    }
                    valid = true;
                    str.incrementPointer(2);
                }
                else
                {
                    valid = false;
                }
                
                return valid;
            }
        }; 
        
        // standard absolute day
        ValState ABSDAY = new ValState()
        {
            public boolean execute(StringPointer str, FinanceTerms pdest)
            {
                boolean valid;
                int day;
                
                if (!Character.isDigit(str.charAt(0)) || !Character.isDigit(str.charAt(1)))
                {
                    valid = false;
                }
                else
                {
                    day = Integer.parseInt(str.substring(0, 2));
                    // A day value outside 1 to 31 fails the token, so the machine backtracks to
                    // another route.
                    if (day < 1 || day > 31)
                    {
                        valid = false;
                    }
                    else
                    {
                        if (pdest != null)
                        {
                            // A mode of length 2 holds only "mm", so this is the target day dd;
                            // after "mmddxx" or "mmLLxx" it is the yy threshold read by
                            // applyXXYYString.
                            if (pdest.mode.length() == 2)
                            {
                                pdest.mode.append("dd");
                                pdest.m_ddDay = day;
                            }
                            else
                            {
                                pdest.mode.append("yy");
                                pdest.m_yyDay = day;
                            }
                        }
                        valid = true;
                        str.incrementPointer(2);
                    }
                }
                
                return valid;
            }
        }; 
        
        // Daily mode 
        ValState DCODE = new ValState()
        {
            public boolean execute(StringPointer str, FinanceTerms pdest)
            {
                boolean valid;

                // A 'D' after the day starts a day-count tail, which applyTermsString later
                // applies as its own terms string.
                if (str.charAt(0) == DAYCODE)
                {
                    if (pdest != null)
                    {
                        pdest.mode.append("D");
                    }
                    str.incrementPointer();
                    valid = true;
                }
                else
                {
                    valid = false;
                }

                return valid;
            }
        };
        
        // end str
        ValState END = new ValState()
        {
            public boolean execute(StringPointer str, FinanceTerms pdest)
            {
                boolean valid;
                
                // Accepts only where charAt reports end of input, so trailing characters fail the
                // whole path.
                if (str.charAt(0) == FNC_CHARNULL)
                {
                    valid = true;
                }
                else
                {
                    valid = false;
                }
                
                return valid;
            }
        }; 
    }
    
    /**
     * One node of the table: the validator run on entry (null for START) and the three follow-on
     * states in the order they are tried.
     */
    private static final class State
    {
        private final StateName name;
        private final ValState valState;
        private final List<StateName> nextState;
        
        private State(StateName name, ValState valState, StateName[] nextState)
        {
            this.name = name;
            this.valState = valState;
            this.nextState = Collections.unmodifiableList(Arrays.asList(nextState));
        }
    }
    
    /**
     * The grammar in route order: START tries a relative code, then a two-digit month. A month
     * needs a day or "LL" next, which may end the string, take an "xx"+"yy" adjustment, or take
     * "D" and an optional day count. Accepted inputs include "D030", "M001", "E000", "0115",
     * "01LL", "01150125" and "0115D010". The table is filled by an anonymous HashMap initializer
     * and wrapped read-only.
     */
    private static final Map<StateName,State>  STATES = Collections.unmodifiableMap(new HashMap<StateName,State>()
    {
        {
            put(StateName.START,new State(StateName.START,null,new StateName[]{StateName.RELCODE,StateName.RELMONTH,StateName.NONE}));
            put(StateName.RELCODE,new State(StateName.RELCODE,ValState.RELCODE,new StateName[]{StateName.RELDAY,StateName.NONE,StateName.NONE}));
            put(StateName.RELDAY,new State(StateName.RELDAY,ValState.RELDAY,new StateName[]{StateName.END,StateName.NONE,StateName.NONE}));
            put(StateName.RELMONTH,new State(StateName.RELMONTH,ValState.RELMONTH,new StateName[]{StateName.ABSDAY,StateName.LASTDAY,StateName.NONE}));
            put(StateName.ABSDAY,new State(StateName.ABSDAY,ValState.ABSDAY,new StateName[]{StateName.END,StateName.ADJMONTH,StateName.DCODE}));
            put(StateName.LASTDAY,new State(StateName.LASTDAY,ValState.LASTDAY,new StateName[]{StateName.END,StateName.ADJMONTH,StateName.DCODE}));
            put(StateName.ADJMONTH,new State(StateName.ADJMONTH,ValState.RELMONTH,new StateName[]{StateName.TESTDAY,StateName.NONE,StateName.NONE}));
            put(StateName.TESTDAY,new State(StateName.TESTDAY,ValState.ABSDAY,new StateName[]{StateName.END,StateName.NONE,StateName.NONE}));
            put(StateName.DCODE,new State(StateName.DCODE,ValState.DCODE,new StateName[]{StateName.RELDAY,StateName.NONE, StateName.NONE}));
            put(StateName.END,new State(StateName.END,ValState.END,new StateName[]{StateName.NONE,StateName.NONE,StateName.NONE}));
        }
    });
    
    /**
     * Cursor over the terms string; validState saves and restores m_pos directly to backtrack.
     */
    private static final class StringPointer 
    {
        private final String m_string;
        private int m_pos;
        
        public StringPointer(String s)
        {
            m_string = s;            
        }
        
        /**
         * Reads relative to the cursor and yields FNC_CHARNULL past the end, so validators can
         * test two or three characters ahead without an exception.
         */
        public char charAt(int index)
        {
            final int i = m_pos+index;
            if (i >= m_string.length())
            {
                return FNC_CHARNULL;
            }
            return m_string.charAt(i);
        }
        
        public void incrementPointer()
        {
            incrementPointer(1);
        }
        
        public void incrementPointer(int count)
        {
            m_pos+=count;
        }
        
        public char nextChar()
        {
            return m_string.charAt(m_pos);
        }
        
        /**
         * start is relative to the cursor; callers test the characters with charAt first, so the
         * range lies inside the string.
         */
        public String substring(int start,int length)
        {
            return m_string.substring(m_pos+start,m_pos+start+length);
        }
    }
    
    public static long applyTermsString(
            long base_date,
            String terms_str)
            throws ReasonException
    {
        long date = base_date;
        FinanceTerms terms;
        // A null or empty terms string leaves the date unchanged; an unparsable one raises a
        // ReasonException with the terms string as argument.
        if (StringUtil.isNullOrEmpty(terms_str))
        {
            return base_date;
        }
        else if ((terms = decodeTermsString(terms_str)) == null)
        {
            throw new ReasonException(":%CORE_INV_TERM:t", terms_str);
        }

        if (terms.mode.charAt(0) == DAYCODE || terms.mode.charAt(0) == INPUTDAY)
        {
            date = addDays(date, terms.m_dddAmount);
        }
        else if (terms.mode.charAt(0) == MONTHCODE)
        {
            date = addMonths(date, terms.m_dddAmount, true);
        }
        else if (terms.mode.charAt(0) == ENDOFMONTH)
        {
            date = addDays(date, terms.m_dddAmount);
            date = monthEnd(date);
        }
        else if (terms.mode.toString().startsWith("mmdd") || terms.mode.toString().startsWith("mmLL"))
        {
            // Month terms add mm months, then go to day dd, or to the month end for "LL" or when
            // dd exceeds that month's length; e.g. "0131" from the 15th into a 30-day month gives
            // the 30th.
            date = addMonths(date, terms.m_mmMonth, true);

            if (terms.mode.charAt(2) == LASTCODE || terms.m_ddDay > daysInMonth(date))
            {
                date = monthEnd(date);
            }
            else
            {
                // Only the day of month changes, inside the month already reached by the month
                // shift.
                Calendar c = new GregorianCalendar();
                c.setTimeInMillis(date);
                c.set(Calendar.DAY_OF_MONTH,terms.m_ddDay);
                date = c.getTimeInMillis();
            }
            // Tag positions match input positions here because "mm", "dd" and "LL" each tag two
            // input characters. A "D" tail from position 4 is applied recursively to the computed
            // date; otherwise the "xxyy" tail goes to applyXXYYString together with the original
            // base date.
            if (terms.mode.length() != 4)
            {
                if (terms.mode.charAt(4) == DAYCODE)
                {
                    date = applyTermsString(date, terms_str.substring(4));
                }
                else
                {
                    date = applyXXYYString(base_date, date, terms_str.substring(4));
                } 
            }
        }
        return date;
    }
    
    private static long addDays(long date, int dddAmount)
    {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(date);
        // Calendar.add carries across month and year boundaries, so 30 days from the 20th lands in
        // the next month.
        c.add(Calendar.DAY_OF_YEAR,dddAmount);
        return c.getTimeInMillis();
    }
    
    private static long addMonths(long date,int months,boolean whole)
    {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(date);
        // Calendar.add clamps the day when the target month is shorter: the 31st plus one month
        // becomes that month's last day. With whole false the date first moves to the 1st, giving
        // the start of the target month.
        if (whole)
        {
            c.add(Calendar.MONTH, months);
        }
        else
        {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, months);
        }
        return c.getTimeInMillis();
    }

    private static long applyXXYYString(long base, long date, String terms_str)
    {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(base);
        // xx and yy are parsed again from the four tail characters rather than taken from the
        // decoded fields.
        int xx_month = Integer.parseInt(terms_str.substring(0, 2));
        int yy_day = Integer.parseInt(terms_str.substring(2, 4));

        // The result is pushed xx more months only when the base day of month is past yy; e.g.
        // "01150125" from a base on the 28th gives the 15th two months on, while from the 20th it
        // stays on the 15th of the next month.
        if (c.get(Calendar.DAY_OF_MONTH) > yy_day)
        {
            date = addMonths(date, xx_month, true);
        }
        
        return date;
    }

    private static int daysInMonth(long date)
    {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(date);
        // The first of the month, plus one month, minus one day is the last day, whose number is
        // the month's length; e.g. 29 for a leap-year February.
        c.set(Calendar.DAY_OF_MONTH,1);
        c.add(Calendar.MONTH,1);
        c.add(Calendar.DAY_OF_YEAR, -1);

        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @param terms_str the terms string to parse
     * @return the decoded terms, or null if the string is not valid
     */
    private static final FinanceTerms decodeTermsString(String terms_str)
    {
        if (StringUtil.isNullOrEmpty(terms_str))
        {
            return new FinanceTerms("null".toCharArray(),0,0,0,0,0);
        }
        else
        {
            // Parsing starts with an empty mode and zero fields; the state machine fills them as
            // tokens are accepted, and null is returned when no path through STATES reaches END.
            final FinanceTerms fncTerms = new FinanceTerms(new char[]{},0,0,0,0, 0);
            if (validState(StateName.START,new StringPointer(terms_str),fncTerms))
            {
                return fncTerms;
            }
            else
            {
                return null;
            }
        }
    }
    
    private static long monthEnd(long date)
    {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(date);
        // Same walk as daysInMonth, but the whole timestamp is returned, so the time of day is
        // kept on the last day of the month.
        c.set(Calendar.DAY_OF_MONTH,1);
        c.add(Calendar.MONTH,1);
        c.add(Calendar.DAY_OF_YEAR,-1);
        return c.getTimeInMillis();
    }
    
    private static boolean validState(final StateName state, StringPointer termsStr,final FinanceTerms fncTerms)
    {
        boolean valid = true;
        // The cursor position and mode length are saved on entry so a failed branch can be rolled
        // back; numeric fields already written are left alone, since mode decides which of them
        // applyTermsString reads.
        final int pos = termsStr.m_pos;
        final int len = fncTerms.mode.length();
        final State stateObj = STATES.get(state);
        final ValState valState = stateObj.valState;
        // When the state's own token is missing the state fails at once; the validators leave the
        // cursor unmoved in that case, so nothing needs restoring.
        if (valState != null && valState.execute(termsStr,fncTerms) == false)
        {
            valid = false;
        }
        else
        {   
            int route;
            // Routes are tried in order and the first that reaches END wins; a NONE slot ends the
            // search as a failure. END itself succeeds once its validator has seen the end of
            // input.
            for (route = 0; valid && route < MAXROUTES; route++)
            {
                if (stateObj.name == StateName.END)
                {
                    valid = true;
                    break;
                }
                else if (stateObj.nextState.get(route) == StateName.NONE)
                {
                    valid =  false;
                }
                else 
                {
                    if (validState(stateObj.nextState.get(route),termsStr,fncTerms))
                    {
                        valid = true;
                        break;
                    }
                }
            }               
            // Reached when all three routes were real states and each failed, leaving valid still
            // true; e.g. in "0115x" ABSDAY's routes END, ADJMONTH and DCODE all reject "x".
            if (route >= MAXROUTES)
            {
                valid = false;
            }
            // A failed state gives back what it and its routes consumed and recorded.
            if (!valid)
            {
                termsStr.m_pos = pos;
                fncTerms.mode.setLength(len);
            }
        }
             
        return valid;
    }

    /**
     * mode is copied into a new builder so tokens can be appended to it; the numbers start as
     * given and the validators overwrite them.
     */
    private FinanceTerms(char[] mode, int dddAmount, int ddDay, int mmMonth, int xxMonth, int yyDay)
    {
        this.mode = new StringBuilder().append(mode);
        m_dddAmount = dddAmount;
        m_ddDay = ddDay;
        m_mmMonth = mmMonth;
        m_xxMonth = xxMonth;
        m_yyDay = yyDay;
    }
}
