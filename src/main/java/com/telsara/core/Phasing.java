package com.telsara.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Phasing has a rule (Day, Month or Period) and a number.
 *
 */
public class Phasing implements Comparable<Phasing>, Serializable
{
  /** Phasing Characters */
  /** Day character */
  public final static char CHRULE_DAY = 'D';
  /** Month character */
  public final static char CHRULE_MONTH = 'M';
  /** Period character */
  public final static char CHRULE_PERIOD = 'P';
  /** Phasing length of phasing string - a char followed by a 3 digit number */
  public final static short STRLEN = 4;

  
  /**
   * equals and hashCode read these mutable fields, so changing them on a Phasing held in a hashed
   * collection makes it unreachable there.
   */
  private OneOfNValue m_rule;
  private short m_num;
  
  /**
   * Reconstruct a Phasing object from an XML string
   * @param xml - the string in the form <rule char>NNN
   * @return the reconstructed Phasing object
   */
  public static Phasing fromXML(String xml)
  {
    if (xml == null)
    { return null; }
    // Everything after the rule character must parse as a short. "D7" is too short and gives null,
    // while "DX12" throws NumberFormatException.
    if (xml.length() < STRLEN)
    { return null; }
    char chRule = xml.charAt(0);
    OneOfNValue oonRule = null;
    switch (chRule)
    {
      case CHRULE_DAY:
        oonRule = OneOfN.DAY;
        break;
      case CHRULE_MONTH:
        oonRule = OneOfN.MONTH;
        break;
      case CHRULE_PERIOD:
        oonRule = OneOfN.PERIOD;
        break;
      default:
        return null;
    }
    short num = Short.parseShort(xml.substring(1));
    return new Phasing(oonRule, num);
  }
  
  /**
   * Make a Phasing object from rule and num values
   * @param oonRule OneOfN value of rule
   * @param num of rule
   */
  public Phasing(OneOfNValue oonRule, short num)
  {
    super();

    m_rule = oonRule;
    m_num = num;
  }

  /**
   * toString that returns the XML phasing string: <rule char><3 char number>
   */
  @Override
  public String toString()
  {
    // Adding 1000 pads the number to four digits, then the leading digit is replaced by the rule
    // character. PERIOD with 7 gives "1007", then "P007". Only 0..999 round-trip through fromXML.
    StringBuilder buffer = new StringBuilder(Integer.toString(m_num + 1000));
    if (OneOfN.DAY == m_rule)
    {
      buffer.setCharAt(0, CHRULE_DAY);
    }	
    else if (OneOfN.MONTH == m_rule)
    {
      buffer.setCharAt(0, CHRULE_MONTH);
    }	
    else if (OneOfN.PERIOD == m_rule)
    {
      buffer.setCharAt(0, CHRULE_PERIOD);
    }
    else
    {
      return null;
    }
    return buffer.toString();
  }

  @Override
  public int hashCode()
  {
    return m_rule.hashCode()*37+m_num;
  }

  @Override
  public boolean equals(Object a)
  {
    if (! (a instanceof Phasing))
    { return false; }
    Phasing p = (Phasing) a;
    // Rules are compared with ==, which is why readObject replaces the deserialized rule with the
    // one returned by OneOfNValue.get.
    return p.m_rule == m_rule && p.m_num == m_num;
  }
  

  @Override
  public int compareTo(Phasing other)
  {
    // Orders by the encoded string: rule character first (D, M, P), then the zero-padded number.
    // Numbers therefore sort numerically within a rule.
    return toString().compareTo(other.toString());
  }
  /**
   * Compare Phasing in a locale-independent way
   * 
   * @param  locale  locale to use
   * @param  p     other object
   * @return negative if this < p, 0 if this==p, positive if this > p
   */
  public int compare(Locale locale, Phasing p)
  {
	 // ignoring the locale
	 return toString().compareTo(p.toString());
  }


  public OneOfNValue getRule()
  {
    return m_rule;
  }

  public short getNum()
  {
    return m_num;
  }

  public void setRule(OneOfNValue oonRule)
  {
    this.m_rule = oonRule;
  }

  public void setNum(short num)
  {
    this.m_num = num;
  }
  
  /**
   * Fields are read in the order writeObject writes them: the rule object, then the short.
   */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    m_rule = (OneOfNValue) in.readObject();
    m_num = in.readShort();
    
    // re-aquire by value
    m_rule = OneOfNValue.get(m_rule.getValue());
  }

  private void writeObject(ObjectOutputStream out)
      throws IOException, ClassNotFoundException
  {
    out.writeObject(m_rule);
    out.writeShort(m_num);
  }
}
