/*
 * Holds an immutable host, port and name, compared and hashed by all three, with isViable telling
 * whether every part is filled in.
 */
package com.telsara.core;

public class ServerConnectionDetails
{

    private final String m_NSVHost;
    private final int m_NSVPort;
    private final String m_LSVName;

    public ServerConnectionDetails( String NSVHost, String NSVPort, String LSVName )
    {
        m_NSVHost = NSVHost;
        m_LSVName = LSVName;
        int port;
        try
        {
            // A port string that is null or not a decimal integer becomes 0; for example, "abc"
            // gives port 0.
            port = Integer.parseInt( NSVPort );
        }
        catch(NumberFormatException e)
        {
            port = 0;
        }
        m_NSVPort = port;
    }

    public ServerConnectionDetails( String NSVHost, int NSVPort, String LSVName )
    {
        m_NSVHost = NSVHost;
        m_NSVPort = NSVPort;
        m_LSVName = LSVName;
    }

    public boolean isViable()
    {
	    // Port 0 is also the parse-failure value, so an unparsable port makes the details not
	    // viable.
	    return m_NSVHost != null && m_NSVHost.length() > 0 &&
	        m_LSVName !=  null && m_LSVName.length() > 0 &&
	        m_NSVPort != 0;
    }

    public int hashCode()
    {
	    // Agrees with equals: equal fields give equal sums, with a null host or name counting as
	    // 0.
	    return (m_NSVHost == null ? 0 : m_NSVHost.hashCode() ) + 5 *  m_NSVPort  + 7 * (m_LSVName == null ? 0 : m_LSVName.hashCode() );
    }

    public boolean equals(Object obj)
    {
	    if(!(obj instanceof ServerConnectionDetails))
	       return false;
	    ServerConnectionDetails r = (ServerConnectionDetails)obj;
	    if( m_NSVPort != r.m_NSVPort)
	        return false;
	    if( m_NSVHost == null )
	    {
	        if( r.m_NSVHost != null )
		    return false;
	    }
	    else if (!m_NSVHost.equals( r.m_NSVHost ) )
	        return false;
        if( m_LSVName == null )
        {
	        if( r.m_LSVName != null )
	                return false;
        }
        else if (!m_LSVName.equals( r.m_LSVName ) )
	         return false;
		return true;
    }

    public String toString()
    {
	    // Nulls print as "null"; for example, a null name gives "null@host:8080".
	    return "" + m_LSVName + "@" + m_NSVHost + ":" + m_NSVPort;
    }

    public int getNSVPort()
    {
        return m_NSVPort;
    }

    public String getNSVHost()
    {
        return m_NSVHost;
    }

    public String getLSVName()
    {
        return m_LSVName;
    }
}
