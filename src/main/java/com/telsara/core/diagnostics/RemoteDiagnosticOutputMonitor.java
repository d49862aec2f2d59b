package com.telsara.core.diagnostics;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A test diagnostic output monitor - receives diagnostic information and 
 * just writes it to "std out".
 * 
 */
class RemoteDiagnosticOutputMonitor
{
	public static void main(String[] args)
	{
	    // need to get the port as a parameter
		if (args.length != 1)
		{
			System.err.println("client: java com.telsara.core.diagnostics.RemoteDiagnosticOutputMonitor <port>");
			System.exit(1);
		}

		try
		{
		    System.out.println("-------------------------------------------------------------------------------");
		    System.out.println(" CODA Remote Diagnostic Monitor v1.00");
		    System.out.println(" Listening to server on port " + Integer.parseInt( args[0] ) );
		    System.out.println("-------------------------------------------------------------------------------");
			ServerSocket ssocket = new ServerSocket(Integer.parseInt( args[0] ) );

			String inString = "";
			while (true)
			{
			    Socket socket = null;
			    inString = "";
			    try
			    {
			        // Each connection carries exactly one readUTF string and is then closed, so
			        // every message needs a new connection.
			        socket = ssocket.accept();
			        DataInputStream in = new DataInputStream(socket.getInputStream());
			    
				    inString = in.readUTF();
				    // <category> date UTC : message
				    // is printed as the date, then the message
				    String text = inString.substring(10);
				    // The first 10 characters are dropped. The date is everything before "UTC",
				    // and the message is everything after the first " : ".
				    String theDate = text.substring(0, text.indexOf("UTC"));
				    text = text.substring(text.indexOf(" : ") + 3);

				    System.out.println(theDate);
				    System.out.println(text);
				    System.out.println();
				    
				    in.close();
				    socket.close(); 
			    }
			    catch (Exception e)
			    {
			        // Any read or parse failure prints inString unformatted (empty if the read
			        // failed) and the error, and closes the socket. The loop then goes on to accept
			        // the next connection.
			        System.out.print(inString);
			        System.err.println(e);
			        try { if (socket != null) socket.close(); } catch (Exception ce) { }
			    }
			}       
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
