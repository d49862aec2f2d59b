package com.telsara.core;

import java.io.Serializable;
import java.util.Locale;

/**
* Used by scheduler, this class defnes a particular day of a month
* Values:
*  "-03" 4th to last day
*  "+04" the 4th day
*  "LLL" the last day
* isLastDay = true;
* 
* unequal to a date, as it does not incoroporate month and year
* 
* Mapping to date is done in the scheduling routine
* 
*/
public class DateRule implements Comparable<DateRule>, Serializable
{
  public static final char CHR_MINUS = '-';
  public static final short STRLEN = 3;
  public static final String LASTDAY = "LLL";
    
  public static DateRule fromXML(String str)
  {
    if (str == null) { return null; }
    // Any string shorter than three characters gives null rather than a rule.
    if (str.length() < STRLEN) { return null; }
    if (str.equals(LASTDAY))
    {
      return new DateRule(true,(short) 0);
    }
    
    // parseShort() accepts a leading '+' or '-', so "+04" gives 4 and "-03" gives -3. A
    // non-numeric string throws NumberFormatException.
    return new DateRule( false, Short.parseShort(str));
    
  }
  
  
  /**
   * Creates a rule for the last day, or for the given day number.
   */
  public DateRule(boolean isLastDay, short num)
  {    
    m_isLastDay = isLastDay;
    m_num = num;
  }
  
  public String toString()
  {
    if (m_isLastDay)
    {
      return LASTDAY;
    }
    
    // Example: -3 becomes 1003, then "1-03", and finally "-03"; 4 becomes "004", without a '+'.
    short absNum = (short) ((m_num < 0)?0-m_num:m_num);
    
    // pad to three digits; the leading '1' is dropped or replaced by the sign
    absNum += 1000;
    StringBuilder buf = new StringBuilder(Short.toString(absNum));
    if (m_num < 0) { buf.setCharAt(1,CHR_MINUS); }
    String res = buf.toString();
    return res.substring(1);

  }
  
  public int hashCode() 
  {
    return m_isLastDay?10000:m_num;
  }

  /**   
   * Overrides java.lang.Object.equals(Object).
   */
  public boolean equals(Object obj) 
  {
     if (!(obj instanceof DateRule)) return false;
     DateRule d = (DateRule) obj;
     // Any two last-day rules are equal, whatever their number.
     if (d.m_isLastDay && m_isLastDay) { return true; }
     return (d.m_isLastDay == m_isLastDay && d.m_num == m_num);
  }  
  
  public int compareTo(DateRule lst)
  {
    // Orders by text: negative rules first ("-03" before "-10"), then positive ones ("004"), and
    // "LLL" last.
    return this.toString().compareTo(lst.toString());
  }
  
  public int compare(Locale loc, DateRule lst)
  {
    return this.toString().compareTo(lst.toString());
  }

  public boolean getIsLastDay() { return m_isLastDay; }
  public short getNum() { return m_num; }
  
  public void setIsLastDay(boolean lastDay) { m_isLastDay = lastDay; } 
  public void setNum(short num) { m_num = num; }
  
  private boolean m_isLastDay;
  private short m_num;  
  

}
