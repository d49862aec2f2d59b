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
			    try
			    {
			        // Each connection carries exactly one readUTF string and is then closed, so
			        // every message needs a new connection.
			        Socket socket = ssocket.accept();
			        DataInputStream in = new DataInputStream(socket.getInputStream());
			    
				    inString = in.readUTF();
				    // <category> date UTC : message
				    // is printed as the date, then the message
				    inString = inString.substring(10);
				    // The first 10 characters are dropped. The date is everything before "UTC",
				    // and the message is everything after the first " : ".
				    String theDate = inString.substring(0, inString.indexOf("UTC"));
				    inString = inString.substring(inString.indexOf(" : ") + 3);

				    System.out.println(theDate);
				    System.out.println(inString);
				    System.out.println();
				    
				    in.close();
				    socket.close(); 
			    }
			    catch (Exception e)
			    {
			        // Any read or parse failure prints inString unformatted. The loop then goes on
			        // to accept the next connection.
			        System.out.print(inString);
			    }
			}       
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
