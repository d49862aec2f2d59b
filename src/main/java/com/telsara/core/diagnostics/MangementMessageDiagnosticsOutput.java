/*
 * Turns diagnostic output into management messages: categories 0 to 3 map to message type strings,
 * the component registers itself with the management server when built, and each writer buffers
 * text and sends it as one message of its type when flushed.
 */
package com.telsara.core.diagnostics;

import com.telsara.core.management.ManagementServer;
import com.telsara.core.management.MessageProducingManagedComponent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class MangementMessageDiagnosticsOutput extends MessageProducingManagedComponent implements IDiagnosticOutput {
	private static final Map<Integer,String> s_typeMap = new HashMap<Integer, String>();

	// diagnostic category -> management message type
	static {
		s_typeMap.put(0, "com.telsara.diagnostics.Error");
		s_typeMap.put(1, "com.telsara.diagnostics.Warning");
		s_typeMap.put(2, "com.telsara.diagnostics.Information");
		s_typeMap.put(3, "com.telsara.diagnostics.Debug");
	}
	
	public MangementMessageDiagnosticsOutput() {
		// The superclass gets every type in the map, so each category's message type is among
		// those passed.
		super(null, null, null, s_typeMap.values().toArray(new String[0]));
		
		// register ourselves with the management server
		ManagementServer.getInstance().registerManagedComponent(this);
	}

	/* (non-Javadoc)
	 * @see com.telsara.core.diagnostics.IDiagnosticOutput#getPrintWriter(int)
	 */
	public PrintWriter getPrintWriter(int category) {
		// Each call builds a new writer with its own buffer; a category outside 0 to 3 gets a null
		// type.
		return new MessagePrintWriter(new StringWriter(), s_typeMap.get(category));
	}

	public class MessagePrintWriter extends PrintWriter {
		private StringWriter m_stringWriter;
		private String m_type;
		
		public MessagePrintWriter(StringWriter stringWriter, String type) {
			super(stringWriter);
			m_stringWriter = stringWriter;
			m_type = type;
		}
		
		@Override
		public void flush() {
			String message = m_stringWriter.getBuffer().toString();
			// The finally block empties the buffer even when sending throws, so later flushes
			// never resend this text.
			try {
				sendMessage(m_type, message);
			}
			finally {
				// truncate the stringbuffer
				m_stringWriter.getBuffer().setLength(0);
			}
		}
	}

	public boolean showPrefix() {
		return true;
	}
}
