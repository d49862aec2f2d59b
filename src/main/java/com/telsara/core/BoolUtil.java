/*
 * Converts between booleans and their XML text: reading accepts "1" or "true" in any case, and
 * anything else, null included, reads as false; writing emits lowercase "true" or "false".
 */
package com.telsara.core;

public class BoolUtil
{
	public static final String TRUE_STR = "true";
	public static final String FALSE_STR = "false";
	
	public static boolean booleanFromXML(String strValue)
	{
		if ("1".equals(strValue))
		{
			return true;
		}
		return "true".equalsIgnoreCase(strValue);
	}
	
	public static Boolean boolFromXML(String strValue)
	{
		return booleanFromXML(strValue) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public static String booleanToXML(boolean value)
	{
		return value ? TRUE_STR : FALSE_STR;
	}
	
	public static String boolToXML(Boolean value)
	{
		return booleanToXML(value.booleanValue());
	}
}
