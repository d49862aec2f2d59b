package com.telsara.xml.router;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * The Router started with no arguments prints its usage with a described line for every option.
 * It runs in its own JVM, because the usage goes to Diagnostics.out, fixed at System.out.
 */
public class RouterUsageTest {

    @Test
    public void usageDescribesEveryOption() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Router.class.getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        process.waitFor();
        String usage = output.toString("UTF-8");

        assertTrue(usage, usage.contains("Router V" + Router.CODA_VERSION));
        assertTrue(usage, usage.contains("Options include:"));
        assertTrue(usage, usage.matches("(?s).*\n  -port: +port of the name server.*"));
        assertTrue(usage, usage.matches("(?s).*\n  -slot: +licence slot to use\n.*"));
        assertFalse(usage, usage.contains("null"));
        assertFalse(usage, usage.contains("does not exist"));
    }
}
