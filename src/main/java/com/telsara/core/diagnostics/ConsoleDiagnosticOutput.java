/*
 * Sends every diagnostic category to one PrintWriter over the stream Diagnostics.out held when the
 * first instance was built, and at that moment redirects System.out into a file named system.out.
 * The writer is static, so later instances reuse it and do not redirect again.
 */
package com.telsara.core.diagnostics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class ConsoleDiagnosticOutput implements IDiagnosticOutput {

    private static PrintWriter s_console;

    public ConsoleDiagnosticOutput() throws IOException {
        if (s_console == null) {
            PrintStream ps = Diagnostics.out;

            // Diagnostics.out was read before this call, so the writer keeps that stream while
            // System.out goes to the file with autoflush on.
            System.setOut((new PrintStream(new FileOutputStream(
                    "system.out"), true)));
            s_console = new PrintWriter(ps);
        }
    }

    public PrintWriter getPrintWriter(int category) {
        return s_console;
    }

    public boolean showPrefix() {
        return true;
    }
}
