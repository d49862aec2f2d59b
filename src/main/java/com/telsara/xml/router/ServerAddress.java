package com.telsara.xml.router;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Used to represent an application or NSV server address. Contains a list of one or more
 * hostnames and a port number.
 */
class ServerAddress {
    private final String[] m_hosts;
    private final int m_port;
    private final String m_toString;
    // ALL ServerAddress objects created before this are "bad" and no longer being used
    private static volatile long s_lastFailure = 0L;
    // creation time, to determine whether still good or not
    private final long m_creationTime;

    /**
     * Rejects a null or empty host list. A null element is not checked here.
     */
    public ServerAddress(String[] hosts, int port) {
        
        if (hosts==null)
            throw new NullPointerException("ServerAddress: hosts can not be null");
        int h = hosts.length;
        if (h==0)
            throw new ArrayIndexOutOfBoundsException("ServerAddress: hosts can not be empty");
            
        m_hosts = new String[h];
        for (int i=0; i<h; i++) {
            // copy the hosts to another array, to prevent them being changed ever
            m_hosts[i] = hosts[i];
        }
        m_port = port;
        m_creationTime = System.currentTimeMillis();
        
        StringBuilder hostsString;
        // toString is built once. One host gives "a:80", and several give "{a,b}:80".
        if (h==1)
            hostsString = new StringBuilder(hosts[0]);
        else {
            hostsString = new StringBuilder("{");
            for (int i=0; i<h-1; i++) {
                hostsString.append(hosts[i]);
                hostsString.append(",");
            }
            hostsString.append(hosts[h-1]);
            hostsString.append("}");
        }

        hostsString.append(":");
        hostsString.append(m_port);
        
        m_toString = hostsString.toString();
    }

    public ServerAddress(String host, int port) {
        this (new String[]{host}, port);
    }

    public int getPort() {
        return m_port;
    }
    
    public String toString() {
        return m_toString;
    }

    public long getCreationTime() {
        return m_creationTime;
    }
    
    /**
     * Marks every address created up to now as failed. The mark is process-wide, not per address.
     */
    public static void fail() {
        s_lastFailure = System.currentTimeMillis();
    }
    
    public boolean hasFailed() {
        // Uses <= so an address created in the same millisecond as fail() also counts as failed.
        // Until fail() is called, the zero default marks none as failed.
        return m_creationTime <= s_lastFailure;
    }

    /**
     * Tries hosts in order and ignores failures on all but the last. A single host is tried once,
     * and its exception propagates.
     */
    public Socket connect() throws UnknownHostException, IOException {    
        // last one is the one that throws an exception
        int lastIndex = m_hosts.length-1;
        for (int i=0; i<lastIndex; i++)
            try {
                return new Socket(m_hosts[i], m_port); // return upon success
            }
            catch (Exception ex) {/* try the next host */}
        return new Socket(m_hosts[lastIndex], m_port);        
    }

}
