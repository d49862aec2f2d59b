package com.telsara.core;

import java.net.InetAddress;

/**
 * InetAddressUtil is a utility class that provides conversion routines for classes in
 * the java.net.* namespace.
 *
 */
public class InetAddressUtil
{
  /**
   * Converts a String to an IP address. The string may be a host name or a numeric address. If an error
   * occurs during this conversion, which might be caused by an invalid number or an unavailable DNS translation, then
   * the caller is responsible for handling the exception.
   * @param address The host name or numeric IP address to convert.
   */
  public static InetAddress fromString( String address)
  throws Exception
  {
    // A null or empty string gives the loopback address rather than an error.
    return InetAddress.getByName( address );
  }

  /**
   * Returns a numeric string representation of the passed IP address.
   */
  public static String toString( InetAddress address )
  {
    // Only the first four bytes are formatted; the mask turns byte -64 into 192, so bytes -64,
    // -88, 0, 1 print as 192.168.0.1.
    byte[] addrParts = address.getAddress();
    
    // mask each byte so that values above 127 are not printed as negative numbers
    return Integer.toString(addrParts[0] & 0xFF) + "." + Integer.toString(addrParts[1] & 0xFF) + "." + Integer.toString(addrParts[2] & 0xFF) + "." + Integer.toString(addrParts[3] & 0xFF);
  }
}
