package com.telsara.core.diagnostics;

import java.io.PrintWriter;

/**
 * Implementation of the {@link com.telsara.core.diagnostics.IDiagnosticOutput IDiagnosticOutput
 * interface} that sends diagnostics to "std out".
 *   
 */
public class StandardDiagnosticOutput implements IDiagnosticOutput
{
    private PrintWriter m_printWriter;
    
    public StandardDiagnosticOutput()
    {
        // One writer wraps Diagnostics.out for the life of this instance and is returned for every
        // category.
        m_printWriter = new PrintWriter(Diagnostics.out);
    }
    
    public PrintWriter getPrintWriter(int category)
    {
        // !!! need the category name as well!!!
        return m_printWriter;
    }

    public boolean showPrefix()
    {
        return true;
    }
  
}
