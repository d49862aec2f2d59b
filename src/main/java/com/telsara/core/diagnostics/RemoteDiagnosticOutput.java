package com.telsara.core.diagnostics;

import com.telsara.core.Option;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.configuration.ConfigurationLoader;
import com.telsara.core.types.TypeInteger;
import com.telsara.core.types.TypeString;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Socket;

/**
 * Implementation of the {@link com.telsara.core.diagnostics.IDiagnosticOutput IDiagnosticOutput 
 * interface} that sends diagnostics to a remote machine.
 * <p>
 * Each flush of the PrintWriter sends its text to the remote monitor on a new
 * connection, made to the configured ip address and port.
 */
public class RemoteDiagnosticOutput implements IDiagnosticOutput
{
    private final static String BASE_PACKAGE  = "com.telsara.core";
    private final static String IP_OPTION     = ".RemoteDiagnosticOutput.ip";
    private final static String PORT_OPTION   = ".RemoteDiagnosticOutput.port";

    /**
     * The key is "diagnostics.outputClassName.RemoteDiagnosticOutput.ip" and is loaded under
     * BASE_PACKAGE. The default is the empty string and the value may be up to 1023 characters.
     */
    private static final Option.StringOption  DIAGNOSTIC_OUTPUT_IP   = new Option.StringOption("diagnostics.outputClassName" + IP_OPTION,
                                                                      new TypeString(1023, false, -1),
                                                                      "",
                                                                      false,
                                                                      false);
    /**
     * The port must be in 0..9999 and defaults to 0.
     */
    private static final Option.IntegerOption DIAGNOSTIC_OUTPUT_PORT = new Option.IntegerOption("diagnostics.outputClassName" + PORT_OPTION,
                                                                      new TypeInteger(true, 0, 9999, false, false),
                                                                      new Integer(0),
                                                                      false, false);
    
    // the PrintWriter to be passed down
    private PrintWriter                m_printWriter;

    
    public RemoteDiagnosticOutput()
    {
        // first, read the configuration
        try
        {
        	// An existing loader is reused so the configuration is not set up twice. If no loader
        	// is available, both options keep their defaults.
        	ConfigurationLoader loader = ConfigurationLoader.isSetup() ? ConfigurationLoader.getConfigurationLoader()
                    : ConfigurationLoader.setupConfigurationLoader();
        	if (loader != null)
        	{
        		loader.getConfiguration(
                        new Options(new Option[] { DIAGNOSTIC_OUTPUT_IP, DIAGNOSTIC_OUTPUT_PORT }), 
                        BASE_PACKAGE );
            }
        }
        catch ( ReasonException e )
        {
            // A configuration failure is only reported. The constructor carries on, and the
            // writer connects with whatever values the options hold.
            Diagnostics.err.println("RemoteDiagnosticOutput: " + e.getMessage());
        }
        // The values are read after the try so they exist even when loading failed.
        final String ip = DIAGNOSTIC_OUTPUT_IP.getValue();
        final int port = DIAGNOSTIC_OUTPUT_PORT.getValue();
        
        // The monitor reads one writeUTF string per connection, so each flush sends the text
        // written since the last one on a connection of its own.
        m_printWriter = new PrintWriter(new StringWriter())
        {
            public void flush()
            {
                synchronized (lock)
                {
                    StringBuffer text = ((StringWriter)out).getBuffer();
                    // perhaps there should be a retry here, but if this fails then we probably need to bale...
                    try
                    {
                        Socket socket = new Socket(ip, port);
                        try
                        {
                            new DataOutputStream(socket.getOutputStream()).writeUTF(text.toString());
                        }
                        finally
                        {
                            socket.close();
                        }
                    }
                    catch (ConnectException e)
                    {
                        Diagnostics.out.println("RemoteDiagnosticOutput: failed to connect to monitor on '" + ip + "'/" + port);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    text.setLength(0);
                }
            }
        };
    }
    
    // implementation of IDiagnosticOutput interface - always return the same PrintWriter
    // regardless of category.
    public PrintWriter getPrintWriter(int category)
    {
        // Every category shares one writer.
        return m_printWriter;
    }

    public boolean showPrefix()
    {
        return true;
    }
    

}
