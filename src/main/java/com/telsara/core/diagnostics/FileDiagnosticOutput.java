package com.telsara.core.diagnostics;

import com.telsara.core.Option;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.configuration.ConfigurationLoader;
import com.telsara.core.types.TypeString;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Implementation of {@link IDiagnosticOutput} that logs to the configured diagnostics file. If no diagnostics file
 * is configured, this channel will log to the diagnostics stream.
 *
 * <pre>
 * (OptionName)               (Description)(Default)
 * diagnostics.outputClassName.FileDiagnosticOutput.fileName Name of the file to send diagnostic output to or an empty string (prints to the diagnostics stream). ""
 * </pre>
 *
 * @see Diagnostics
 * @see IDiagnosticOutput
 */
public class FileDiagnosticOutput implements IDiagnosticOutput {
    /** Package at the root of the Option names. */
    private static final String BASE_PACKAGE = "com.telsara.core";
    /** The Option name suffix for the name of the file to log to. */
    private static final String FILENAME_OPTION = ".FileDiagnosticOutput.fileName";

    /** The {@link PrintWriter} to write diagnostic messages to. */
    private PrintWriter m_printWriter;

    private static final Option.StringOption DIAGNOSTIC_OUTPUT_FILE_NAME =
        new Option.StringOption("diagnostics.outputClassName.FileDiagnosticOutput.fileName",
        new TypeString(1023, false, -1), "", false, false);

    /**
     * Basic contructor.
     */
    public FileDiagnosticOutput() {
        try {
            ConfigurationLoader configurator =
                ConfigurationLoader.isSetup()
                    ? ConfigurationLoader.getConfigurationLoader()
                    : ConfigurationLoader.setupConfigurationLoader();

            if (configurator != null)
                configurator.getConfiguration(new Options(new Option[]{DIAGNOSTIC_OUTPUT_FILE_NAME}), BASE_PACKAGE);
        } catch (ReasonException e) {
            Diagnostics.err.println("FileDiagnosticOutput: " + e.getMessage());
        }

        // see if we can get a filename from the configuration loader
        String fileName = DIAGNOSTIC_OUTPUT_FILE_NAME.getValue();
        // An empty name means no file is configured. FileWriter(String) truncates an existing
        // file, so each construction starts the file afresh.
        if (fileName.length() > 0) {
            try {
                FileWriter outFileWriter = new FileWriter(fileName);
                // No autoflush, so text reaches the file only when the writer is flushed.
                m_printWriter = new PrintWriter(outFileWriter);
            } catch (IOException e) {
                // On failure m_printWriter stays null, and the fallback below sends output to
                // Diagnostics.out.
                Diagnostics.err.println("FileDiagnosticOutput.getPrintWriter: " + e.getMessage());
            }
        }

        // default to diagnostic stream if no file is specified or the file can't be created/opened
        if (m_printWriter == null)
            m_printWriter = new PrintWriter(Diagnostics.out);
    }

    /**
     * {@inheritDoc}
     *
     * @see IDiagnosticOutput#showPrefix()
     */
    public boolean showPrefix() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see IDiagnosticOutput#getPrintWriter(int)
     */
    public PrintWriter getPrintWriter(int category) {
        // The same writer is returned for every category, so categories are not separated in the
        // output.
        return m_printWriter;
    }
}
