package com.telsara.core.types;

import com.telsara.core.ReasonException;

import java.util.Locale;

/**
 * Defines the e-mail address <code>TypeCodaType</code>.
 * Allowed characters:
 * Letters: A through Z and a through z (case-insensitive)
 * Digits: 0 through 9
 * Special characters: -+_ 
 * <br><br>
 * The only two special characters allowed as delimiters are @ and . An email literal 
 * is of maximum 128 characters.
 * <br><br>
 */
public class TypeEmailAddress extends TypeString
{
  // Allowed characters in a typed email string
  private static final String CHARS = 
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-+_0123456789";
  private static final String SPECIAL = ".@";
  private static final char APPLE = '@';
  private static final char DOT = '.';
  private static final int EMAIL_MIN_LENGTH = 7;
  private static final int EMAIL_MAX_LENGTH = 128;
  
  /**
   * Creates a new <code>TypeEmailAddress</code>.
   * <br><br>Blank string values are not permissible.
   */
  public TypeEmailAddress()
  {
    // The length argument of 128 matches EMAIL_MAX_LENGTH.
    super(963,false,128,false,0,false, false);
  }
  
  /**
   * Creates a new <code>TypeEmailAddress</code>.
   *
   * @param allowBlank Specifies whether blank <code>String</code> values should be allowed. If set to 
   * <code>false</code> then the entered string cannot be empty
   */
  public TypeEmailAddress(boolean allowBlank)
  {
    super(963,allowBlank,128,false,0,false, false);
  }
  /*
   * Returns the implementation routine to validate a string value for this type.
   * <br><br>
   * Custom implementations of this <code>TypeCodaType</code> can override this method to provide unique formats.
   */
  public void validateString(String value, String context)
  	throws ReasonException
  {
  	//
  	// Preliminary checks
  	//
  	int appleCount = 0;
  	int dotCount = 0;
  	int domainCount = 0;
  	boolean dotSearch = false;
  	boolean domainSearch = false;
  
  	// Check there isn't a blank value
  	if(value == null || value.length() == 0)
  	{
  		if(!getAllowBlank())
  			throw new ReasonException(":%CORE_VAL_REQUIRED", null, context);
  		return;
  	}
  	// Length check
  	else if(value.length() < EMAIL_MIN_LENGTH || value.length() > EMAIL_MAX_LENGTH)
  	{
  		throw new ReasonException(":%CORE_EMAIL_ADDRESS_INVALID:$", new Object[]{value}, context);
  	}
  	// Cannot begin or end with . or @
  	else if(SPECIAL.indexOf(value.charAt(0)) > -1 ||
      SPECIAL.indexOf(value.charAt(value.length()-1)) > -1)
  	{
  		throw new ReasonException(":%CORE_EMAIL_ADDRESS_INVALID:$", new Object[]{value}, context);
  	}
  
  	// Loop through the string
  	for(int index = 0; index < value.length(); index++)
  	{
  		// Character validation, must be in allowed set of characters
  		if(CHARS.indexOf(value.charAt(index)) == -1 && 
        SPECIAL.indexOf(value.charAt(index)) == -1)
  		{
  			throw new ReasonException(":%CORE_EMAIL_ADDRESS_INVALID:$", new Object[]{value}, context);
  		}
  		
  		// Only one @
  		if(value.charAt(index) == APPLE)
  		{
  			appleCount++;
  			domainSearch = true;
  			dotSearch = true;
  		}
  		if(appleCount > 1)
  			throw new ReasonException(":%CORE_EMAIL_ADDRESS_INVALID:$", new Object[]{value}, context);
  		
  		// A . cannot be next to another . or an @
  		if(value.charAt(index) == DOT)
  		{
  			// index-1 and index+1 are always in range here, because the first and last characters
  			// were already shown not to be . or @.
  			if(SPECIAL.indexOf(value.charAt(index-1)) > -1 ||
          SPECIAL.indexOf(value.charAt(index+1)) > -1)
  			{
  				throw new ReasonException(":%CORE_EMAIL_ADDRESS_INVALID:$", new Object[]{value}, context);
  			}
  			// Dots only count once an @ has been seen, and domainCount stops at the first dot
  			// after the @.
  			if(dotSearch)
  			{
  				dotCount++;
  				if(domainSearch)
  					domainSearch = false;
  			}
  		}
  		else if(domainSearch && value.charAt(index) != APPLE)
  			domainCount++;
  		
  	}
  	if(dotCount == 0 || domainCount < 2)
  	{
  		throw new ReasonException(":%CORE_EMAIL_ADDRESS_INVALID:$", new Object[]{value}, context);
  	}
  }  

  /*
   * Tests if the contents of the two <code>IType</code>s match. <code>TypeCodaType</code>s can effectively be
   * cloned 
   * through the <code>clone()</code> mechanism but there will be differences between the identity of the 
   * <code>IType</code> will fail and therefore this method is provided.
   * <br><br>Implementations of this method are predomenently for classes holding <code>IType</code> which need 
   * to perform comparisons to decide if some information is to be refreshed, etc.
   *
   * @return <code>boolean</code> - <code>true</code> if <i>this</i> is the same as the other type.
   */
  public boolean same(IType<?> obj)
  {
  	if(!(obj instanceof TypeEmailAddress))
  		return false;
  	
  	return super.same(obj);
  }
  /*
   * <b>Implementation method:</b>
   * Accepts any single character unchanged.
   *
   * @param c Character to validate.
   *
   * @return Value of <code>c</code>.
   */
  public char validateAndFormatChar(char c, Locale locale)
  {
  	// Any character may be typed; all checks are made on the whole value in validateString.
  	return c;
  }
}
