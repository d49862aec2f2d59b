/*
 * Writes a properties file that sends diagnostics to a temporary log and points the
 * com.telsara.configuration system property at it. Configuration.init then applies those settings
 * to Diagnostics. The test logs one message that matches the settings and one that does not, then
 * reads the log back.
 */
package com.telsara.core.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telsara.core.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Diagnostics configured through -Dcom.telsara.configuration write to a file, each line shaped by
 * the thread and timestamp settings, and only for the configured category and package.
 */
public class FileDiagnosticOutputTest {

    @Test
    public void configuredMessageReachesFileAndFilteredOneDoesNot() throws Exception {
        File log = File.createTempFile("diagnostics", ".log");
        log.deleteOnExit();
        File properties = File.createTempFile("diagnostics", ".properties");
        properties.deleteOnExit();
        try (FileWriter writer = new FileWriter(properties)) {
            // Backslashes become slashes because Properties loading treats a backslash as an
            // escape, which would mangle a Windows path.
            writer.write("com.telsara.core.diagnostics.outputClassName=" + FileDiagnosticOutput.class.getName() + "\n"
                    + "com.telsara.core.diagnostics.outputClassName.FileDiagnosticOutput.fileName="
                    + log.getPath().replace("\\", "/") + "\n"
                    + "com.telsara.core.diagnostics.category=Information\n"
                    + "com.telsara.core.diagnostics.forClassOrPackageNamed=com.telsara.core.diagnostics\n"
                    + "com.telsara.core.diagnostics.showTimestamp=false\n"
                    + "com.telsara.core.diagnostics.showThread=true\n"
                    + "com.telsara.core.diagnostics.showThreadGroup=true\n");
        }
        // This must be set before Configuration.init, which reads it.
        System.setProperty("com.telsara.configuration", properties.getPath());
        Configuration.init();

        Diagnostics.diagnosticMessage(Diagnostics.INFORMATION, "kept", getClass());
        // An error-level message, named for a class outside the configured package. The
        // single-line check below expects it to be dropped.
        Diagnostics.diagnosticMessage(Diagnostics.ERROR, "filtered", "com.telsara.core.xml.ParserUtil");

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(lines.toString(), 1, lines.size());
        // The line must be a leading token, then DIAG, I, the thread group path under /system/,
        // the current thread's name and the text. No timestamp appears since showTimestamp is
        // false.
        assertTrue(lines.get(0), lines.get(0).matches(
                "\\S+ DIAG I /system/\\S*/" + Pattern.quote(Thread.currentThread().getName()) + " : kept"));
    }
}
