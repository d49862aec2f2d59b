package com.telsara.core.diagnostics;

import java.io.PrintWriter;

/**
 * Instances of this interface provide the output mechanism for diagnostics messages.
 *
 * @see FileDiagnosticOutput
 * @see StandardDiagnosticOutput
 */
public interface IDiagnosticOutput {
    /**
     * Returns a {@link PrintWriter} object that can be used to write to this output channel.
     *
     * @param diagnosticCategory the category of diagnostic for this printwriter.
     *
     * @return the <code>PrintWriter</code> for a <code>Diagnostics</code> category.
     */
    public PrintWriter getPrintWriter(int diagnosticCategory);

    /**
     * Returns whether the diagnostics prefix should be shown for messages on this channel.
     *
     * @return <code>true</code> if the prefix needs to be displayed, <code>false</code> if this channel has its own prefix.
     */
    public boolean showPrefix();
}
