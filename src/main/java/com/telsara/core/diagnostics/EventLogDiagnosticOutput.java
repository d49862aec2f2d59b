package com.telsara.core.diagnostics;

import com.telsara.core.Option;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.configuration.ConfigurationLoader;
import com.telsara.core.types.TypeString;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 *
 * Sends output to a native buffer which dumps its contents to the NT event log.
 * The NT event log library has to be implemented natively.
 *
 * @see Diagnostics
 * @see IDiagnosticOutput
 */

public class EventLogDiagnosticOutput implements IDiagnosticOutput {

    private static final String BASE_PACKAGE = "com.telsara.core";
    private static final String LIBNAME_OPTION = ".EventLogDiagnosticOutput.libraryName";

    private static final String DEFAULT_LIBRARY = "NTEventLogger";


    /**
     *
     * The implementation of the <code>PrintWriter</code>
     *
     */

    class _EventLogPrintWriter extends PrintWriter {

	private String m_eventLogDLL;

	private final int EVENTLOG_ERROR_TYPE   = 0x0001;
        private final int EVENTLOG_WARNING_TYPE = 0x0002;
        private final int EVENTLOG_INFORMATION_TYPE = 0x0004;

	private final int CAT_NONE = 0x0000;
	private final int ERROR = 0x1000;


	private StringWriter m_stringWriter;

	private boolean dllLoaded = false;

	private final int m_eventLogCategory;

	/**
	 *
	 * The native function that sends the event to the log.
	 *
	 * @param message   The text of the message.
	 * @param source    The name of the source process.
	 * @param type      The type {@see _EventLogPrintWriter.EVENTLOG_*}
	 * @param category  A category for the event.
	 * @param eventID   An id for the event.
	 *
	 */
	
	public native void logMessage (String message,
				       String source,
				       int type,
				       int category,
				       int eventID);

	/**
	 *
	 * Basic constructor.
	 *
	 * @param stringWriter The underlying StringWriter that we get flushed.
	 * @param libraryName  The name of the dynamic library.
	 * @param category     The diagnostic category written through this writer.
	 *
	 */

	public _EventLogPrintWriter(StringWriter stringWriter, String libraryName, int category) {
	    super(stringWriter);
	    m_stringWriter = stringWriter;
	    m_eventLogDLL = libraryName;

	    // Translate the type of the logging event to one that the event
	    // log understands

	    int eventLogCategory;
	    // Categories 0 to 3 map onto event log types. 2 and 3 both become information, and any
	    // other value, including negatives, is treated as an error.
	    switch (category) {
	    case 0:
		eventLogCategory = EVENTLOG_ERROR_TYPE;
		break;
	    case 1:
		eventLogCategory = EVENTLOG_WARNING_TYPE;
		break;
	    case 2:
		eventLogCategory = EVENTLOG_INFORMATION_TYPE;
		break;
	    case 3:
		eventLogCategory = EVENTLOG_INFORMATION_TYPE;
		break;
	    default:
		eventLogCategory = EVENTLOG_ERROR_TYPE;
		break;
	    }
	    m_eventLogCategory = eventLogCategory;

	    // loadLibrary resolves a bare name such as the default NTEventLogger through the library
	    // path. If that fails, load treats the configured value as an absolute file path. If both
	    // fail, dllLoaded stays false and every flush goes to Diagnostics.err instead.
	    try {
		Runtime.getRuntime().loadLibrary(m_eventLogDLL);
		dllLoaded = true;
	    }
	    catch (UnsatisfiedLinkError linkError) {
		try {
		    Runtime.getRuntime().load(m_eventLogDLL);
		    dllLoaded = true;
		}
		catch (UnsatisfiedLinkError error2) {
		    Diagnostics.err.println("EventLogDiagnosticOutput._EventLogPrintWriter: " +
					    "could not load library '" +
					    m_eventLogDLL +
					    "'\n" +
					    "Logging to stderr...");
		}
		
	    }

	}

	/**
	 * Everything buffered since the last flush is sent as a single event. The buffer is cleared in
	 * the finally block, so text that failed to send is reported once and not repeated on the next
	 * flush.
	 */
	public void flush() {
	    synchronized (lock) {
	    String message = m_stringWriter.getBuffer().toString();
	    try {
		if (dllLoaded)
		    sendToEventLog(message);
		else
		    Diagnostics.err.println("'" + m_eventLogDLL + "'" + " event logging library not loaded\n" +
					    message);
	    }
	    catch (UnsatisfiedLinkError linkError) {
		Diagnostics.err.println("Error encoutered while trying to write to the event log:\n" +
					linkError.toString());
		Diagnostics.err.println("(message was: " + message + ")\n");
	    }
	    finally {
		// truncate the stringbuffer
		m_stringWriter.getBuffer().setLength(0);
	    }
	    }
	}


	/**
	 * The process name from Diagnostics is the event source, and the event id is always 0.
	 */
	private void sendToEventLog(String message) throws UnsatisfiedLinkError {
	    logMessage(message, Diagnostics.getProcessName(), 
		       m_eventLogCategory, ERROR, 0);
	}

    }

    /**
     * Static, so all instances share one writer per category. The library name is read only when a
     * category's writer is first created, so later option changes do not affect existing writers.
     */
    private final static ConcurrentHashMap<Integer, _EventLogPrintWriter> s_eventLogPrintWriters = new ConcurrentHashMap<Integer, _EventLogPrintWriter>();


    private final static Option.StringOption DIAGNOSTIC_OUTPUT_LIBRARY_NAME =
	new Option.StringOption("diagnostics.outputClassName.EventLogDiagnosticOutput.libraryName",
				new TypeString(1023, false, -1),
				DEFAULT_LIBRARY,
				false, false);

    /**
     *
     * Basic contructor.
     *
     */

    public EventLogDiagnosticOutput() {
	// configuration
	try {
	    ConfigurationLoader configurator =
		ConfigurationLoader.isSetup()
		? ConfigurationLoader.getConfigurationLoader()
		: ConfigurationLoader.setupConfigurationLoader();
	    // If configuration fails, the error is printed and construction continues. The option then
	    // keeps its current value, initially DEFAULT_LIBRARY.
	    if (configurator != null) {
		configurator.getConfiguration(new Options(new Option[]{DIAGNOSTIC_OUTPUT_LIBRARY_NAME}),
					      BASE_PACKAGE);
	    }
	}
	catch (ReasonException e) {
	    Diagnostics.err.println("EventLogDiagnosticOutput: " + e.getMessage());
	}

    }



    /**
     *
     * Returns a _EventLogPrintWriter
     *
     */

    public PrintWriter getPrintWriter(int category) {
	// Lock-free lookup first. The second lookup under the lock ensures only one writer, and one
	// library load, is created per category when threads race.
	_EventLogPrintWriter eventLogPrintWriter = s_eventLogPrintWriters.get(category);
	if (eventLogPrintWriter == null) {
	    synchronized(s_eventLogPrintWriters) {
		eventLogPrintWriter = s_eventLogPrintWriters.get(category);
		if (eventLogPrintWriter == null) {
		    eventLogPrintWriter = new _EventLogPrintWriter(new StringWriter(),
								   DIAGNOSTIC_OUTPUT_LIBRARY_NAME.getValue(),
								   category);
		    s_eventLogPrintWriters.put(category, eventLogPrintWriter);
		}
	    }
	}
	return eventLogPrintWriter;
    }

    /**
     *
     * Returns false - this channel has its own prefix.
     *
     */

    public boolean showPrefix() {
	return false;
    }

}
