/*
 * Writes formatted diagnostic lines, with optional stack traces, to one file and tracks how many
 * bytes have reached it. The constructor creates the file if needed and stacks a PrintWriter over
 * a CountingStream over the file stream. append builds a line from category text, time, source
 * class and message, then flushes after each entry. getSize reports the counted bytes, and after
 * close append does nothing.
 */
package com.telsara.core.diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagnosticSpooler {

    /**
     * Passes every write straight to the sink and adds the bytes written, so the count is what the
     * file stream received, not what is still buffered in the PrintWriter.
     */
    private static class CountingStream extends OutputStream {

        private OutputStream m_sink;
        private int m_count;

        public CountingStream(OutputStream sink) {
            m_sink = sink;
        }

        public int getCount() {
            return m_count;
        }

        @Override
        public void close() throws IOException {
            m_sink.close();
        }

        @Override
        public void flush() throws IOException {
            m_sink.flush();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            m_sink.write(b, off, len);
            m_count += len;
        }

        @Override
        public void write(byte[] b) throws IOException {
            m_sink.write(b);
            m_count += b.length;
        }

        @Override
        public void write(int b) throws IOException {
            m_sink.write(b);
            ++m_count;
        }
    }

    private final String DATE_FORMAT_PATTERN = "dd-MM-yyyy HH:mm:ss:SSS";

    private CountingStream m_cStream;
    private PrintWriter m_xWriter;
    private boolean m_bSetDate;
    private Integer m_iCategory;
    private SimpleDateFormat m_xFormatter;

    public DiagnosticSpooler(String debugFile, boolean bSetDate,
            Integer iCategory) {
        m_iCategory = iCategory;
        m_bSetDate = bSetDate;
        m_xFormatter = new SimpleDateFormat(DATE_FORMAT_PATTERN);

        try {
            // A null path leaves the writer null, which turns append into a no-op and makes
            // getSize return 0.
            if ((debugFile != null) && (!fileExists(debugFile))) {
                createFile(debugFile);
            }

            if (debugFile != null) {
                // append=false truncates an existing file, so each spooler starts from an empty
                // file and its count tracks the file size.
                FileOutputStream xFileOutput = new FileOutputStream(debugFile,
                        false);

                m_cStream = new CountingStream(xFileOutput);

                m_xWriter = new PrintWriter(m_cStream);
            }
        } catch (IOException ioe) {
            // A failure to open is reported through Diagnostics instead of being thrown, and the
            // spooler stays inert.
            Diagnostics.diagnosticMessage(
                    1,
                    "Exception in DiagnosticSpooler()", this, ioe);
        }
    }

    public int getSize() {
        // Reads the field once, so a concurrent close that sets it to null cannot cause a
        // NullPointerException between the check and the read.
        CountingStream cStream = m_cStream;
        return (cStream != null) ? cStream.getCount() : 0;
    }

    public synchronized void close() {
        if (m_xWriter != null)
            m_xWriter.close();
        // Clearing both fields makes repeated close calls harmless and stops later appends.
        m_xWriter = null;
        m_cStream = null;
    }

    public synchronized void append(String message, Exception ex, Class<?> source) {
        if (m_xWriter == null)
            return;

        // Runs under the instance lock, which also guards the instance's SimpleDateFormat used in
        // formatLine, since that class keeps mutable state while formatting.
        m_xWriter.println(formatLine(message, source));
        if (ex != null)
            ex.printStackTrace(m_xWriter);
        // Flushing after each entry pushes the text through CountingStream, so getSize reflects it
        // at once.
        m_xWriter.flush();
    }

    private String formatLine(String sDiagnostic, Class<?> source) {
        StringBuilder xBuffer = new StringBuilder();

        // Each part present is followed by one space, so the line ends with a trailing space; with
        // no category, date on, source java.lang.String and message "x", the line is the time,
        // then "java.lang.String x ".
        if (m_iCategory != null) {
            xBuffer.append(Diagnostics.getCategoryText(m_iCategory));
            xBuffer.append(" ");
        }

        if (m_bSetDate) {
            xBuffer.append(formatDate(new Date()));
            xBuffer.append(" ");
        }

        if (source != null) {
            xBuffer.append(source.getName());
            xBuffer.append(" ");
        }

        // A null or empty message adds nothing to the line.
        if ((sDiagnostic != null) && (sDiagnostic.length() > 0)) {
            xBuffer.append(sDiagnostic);
            xBuffer.append(" ");
        }

        return xBuffer.toString();
    }

    /**
     * Checks if a file exists at the specified path;
     */
    private boolean fileExists(String sPath) {
        boolean bValid = false;

        if ((sPath != null) && (sPath.length() > 0)) {
            File aFile = new File(sPath);

            if (aFile.exists())
                bValid = true;
        }

        return bValid;
    }

    /**
     * Creates a file at the specified path;
     */
    private void createFile(String sPath) {
        try {
            if ((sPath != null) && (sPath.length() > 0)) {
                File aFile = new File(sPath);

                aFile.createNewFile();
            }
        } catch (IOException ioe) {
            Diagnostics.diagnosticMessage(1,
                    "could NOT create the file at:" + sPath, this, ioe);
        }
    }

    /**
     * Formats the given date in the format "dd-MM-yyyy HH:mm:ss:SSS".
     *
     * @return The formatted date as a String.
     */
    private String formatDate(Date xDate) {
        return m_xFormatter.format(xDate);
    }

}
