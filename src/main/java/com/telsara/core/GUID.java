package com.telsara.core;

/**
 * Creates compact identifiers from a generated UUID. The low and then the high 64 bits of the UUID
 * are written in base 32, least significant digit first, using a reduced character set:
 * <p>
 * ZWYKHVTAS9JQXUBGNFPM6DECI75L4R8O
 */
public class GUID
{
  /**
   * The value of the dash place-holder character.
   */
  public static final char SAFE_DASH_REPLACEMENT = '1';
  
	// 32 symbols, one for each 5-bit digit
	private static final String CHARSET = "ZWYKHVTAS9JQXUBGNFPM6DECI75L4R8O";
  /**
   * Digit zero, written alone when a half of the UUID is zero.
   */
  private static final String ZERO = CHARSET.substring( 0, 1 );
  
  /**
   * Generates a compact GUID.
   */
	public static String create()
	{
		UUID uuid = UUID.generate();

		StringBuilder buff = new StringBuilder();

    encode( buff, uuid.getLowLong() );
    encode( buff, uuid.getHighLong() );
    
		return buff.toString();
	}

	private static void encode( StringBuilder buff, long val )
	{                
    // The loop would emit nothing for zero, so one digit is written instead.
    if ( val == 0 )
    {
      buff.append(ZERO);
    }
    else
    {
      while ( val != 0 )
      {
        int digit = (int)(val & 0x1F);
        buff.append( CHARSET.charAt(digit) );
        // Unsigned shift, so negative halves also reach zero; 64 bits take at most 13 digits.
        val = val >>> 5;
      }
    }
  }

  /**
   * Returns a regular expression that understands the character
   * substitution performed by the GUID generator.
   */
	public static String getRegularExpression()
	{                                 
		return "[" + CHARSET + "]+";
	}
}
