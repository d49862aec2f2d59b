/*
 * Checks that a warning sent through each of the three logging adapters (commons-logging,
 * java.util.logging and monolog) ends up as a line in the Diagnostics file output. A temporary
 * properties file sends Diagnostics output to a temporary log file, without timestamps and with
 * Warning as the category. Configuration.init runs before any adapter is touched, so every adapter
 * writes through that setup. The log file is read only after all four messages are sent, and each
 * message must end a line with the " DIAG W : " marker.
 */
package com.telsara.core.diagnostics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telsara.core.Configuration;
import com.telsara.core.diagnostics.commons.CodaLog;
import com.telsara.core.diagnostics.java.CodaLogHandler;
import com.telsara.core.diagnostics.monolog.CodaLoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.LoggerFactory;

/**
 * Messages logged through commons-logging, java.util.logging and monolog reach Diagnostics, here
 * configured to write to a file.
 */
public class LoggingAdaptersTest {

    @Test
    public void eachAdapterPassesItsMessageToDiagnostics() throws Exception {
        File log = File.createTempFile("adapters", ".log");
        log.deleteOnExit();
        File properties = File.createTempFile("adapters", ".properties");
        properties.deleteOnExit();
        try (FileWriter writer = new FileWriter(properties)) {
            // Backslashes are turned into forward slashes because a properties file treats a
            // backslash as an escape character, so a Windows path would lose its separators; a
            // File accepts forward slashes on every platform.
            writer.write("com.telsara.core.diagnostics.outputClassName=" + FileDiagnosticOutput.class.getName() + "\n"
                    + "com.telsara.core.diagnostics.outputClassName.FileDiagnosticOutput.fileName="
                    + log.getPath().replace("\\", "/") + "\n"
                    + "com.telsara.core.diagnostics.showTimestamp=false\n"
                    + "com.telsara.core.diagnostics.category=Warning\n");
        }
        // The property must be set before Configuration.init, which reads the file it names.
        System.setProperty("com.telsara.configuration", properties.getPath());
        Configuration.init();

        // commons-logging reads this system property to choose its Log class, so it has to be set
        // before LogFactory.getLog is first called.
        System.setProperty("org.apache.commons.logging.Log", CodaLog.class.getName());
        LogFactory.getLog("com.telsara.commons").warn("from commons-logging");

        // Held here so that the configured parent logger stays referenced.
        Logger julLogger = Logger.getLogger("com.telsara.jul");
        // The warning is issued only after initialise, so it goes through whatever the handler set
        // up.
        CodaLogHandler.initialise();
        julLogger.warning("from java.util.logging");

        CodaLoggerFactory.initialise();
        // initialise is expected to leave the factory's class name in the LOGGER_FACTORY system
        // property; the factory is built from that name through its no-argument constructor.
        LoggerFactory factory = (LoggerFactory)Class.forName(System.getProperty("LOGGER_FACTORY")).getDeclaredConstructor().newInstance();
        org.objectweb.util.monolog.api.Logger monologLogger = factory.getLogger("com.telsara.monolog");
        monologLogger.log(BasicLevel.LEVEL_WARN, "from monolog");
        // The four-argument form also carries a location and a null final argument, yet the
        // expected line still ends with the bare message.
        monologLogger.log(BasicLevel.LEVEL_WARN, "from monolog with a location", "here", null);
        // Errors are more severe than the configured Warning category and pass; debug does not.
        assertTrue(monologLogger.isLoggable(BasicLevel.LEVEL_ERROR));
        assertFalse(monologLogger.isLoggable(BasicLevel.LEVEL_DEBUG));

        List<String> lines = Files.readAllLines(log.toPath());
        // The whole list is the failure message, so a failed match shows what was written;
        // endsWith leaves out whatever comes before the marker.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(" DIAG W : from commons-logging")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(" DIAG W : from java.util.logging")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(" DIAG W : from monolog")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(" DIAG W : from monolog with a location")));
    }
}
