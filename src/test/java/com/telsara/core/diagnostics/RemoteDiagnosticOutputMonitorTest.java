/*
 * Starts RemoteDiagnosticOutputMonitor in a child JVM on a free loopback port, waits for it to
 * listen, then points Diagnostics at it through RemoteDiagnosticOutput and sends one warning. The
 * child's console output goes to a temporary file, which is polled until the message shows or a
 * 20-second deadline shared by both waits runs out. The output must then show a W line with the
 * date, followed by the message on its own line. The child is always destroyed in the finally
 * block.
 */
package com.telsara.core.diagnostics;

import static org.junit.Assert.assertTrue;

import com.telsara.core.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Diagnostics sent through RemoteDiagnosticOutput show in the monitor, run in a JVM of its own
 * (it never stops by itself), as the date and then the message.
 */
public class RemoteDiagnosticOutputMonitorTest {

    @Test
    public void monitorPrintsDateAndMessage() throws Exception {
        // The port option goes up to 9999.
        int port = 9100;
        // Ports are probed upward from 9100 until a loopback bind succeeds, for example 9100 and
        // 9101 busy gives 9102.
        while (!isFree(port)) {
            port++;
        }
        // The child runs on the same Java installation and classpath as the test, so it finds the
        // monitor class.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File printed = File.createTempFile("monitor", ".out");
        printed.deleteOnExit();
        // Standard error is merged into the same file, so a failure of the child also shows in the
        // assertion message.
        Process monitor = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                RemoteDiagnosticOutputMonitor.class.getName(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(printed).start();
        try {
            // Wait until the monitor listens: it reads nothing from this first connection.
            long deadline = System.currentTimeMillis() + 20000;
            // Connection attempts repeat every 100 ms until one succeeds or the deadline passes;
            // the test goes on even on timeout and then fails at the final match.
            while (!listens(port) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            File properties = File.createTempFile("remote", ".properties");
            properties.deleteOnExit();
            try (FileWriter writer = new FileWriter(properties)) {
                writer.write("com.telsara.core.diagnostics.outputClassName=" + RemoteDiagnosticOutput.class.getName() + "\n"
                        + "com.telsara.core.diagnostics.outputClassName.RemoteDiagnosticOutput.ip=127.0.0.1\n"
                        + "com.telsara.core.diagnostics.outputClassName.RemoteDiagnosticOutput.port=" + port + "\n");
            }
            System.setProperty("com.telsara.configuration", properties.getPath());
            Configuration.init();
            // The monitor finds the date by its "UTC".
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

            Diagnostics.diagnosticMessage(Diagnostics.WARNING, "sent to the monitor", getClass());

            String shown = "";
            // The file is reread from the start on every pass, since the child keeps appending to
            // it.
            while (!shown.contains("sent to the monitor") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                shown = new String(Files.readAllBytes(printed.toPath()), "UTF-8");
            }
            // \R matches any line break, so the pattern works with both LF and CRLF output: a W
            // line holding "[" with day and month abbreviations and a time such as 14:05:09, then
            // the message line.
            assertTrue(shown, shown.matches("(?s).*\\RW \\[\\w{3} \\w{3} [^\r\n]*\\d\\d:\\d\\d:\\d\\d \\Rsent to the monitor\\R.*"));
        } finally {
            monitor.destroy();
        }
    }

    /**
     * Returns true only when a loopback server socket can bind the port; try-with-resources closes
     * it again at once.
     */
    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true when a connection to the loopback port is accepted, which is how the wait loop
     * knows the monitor is listening.
     */
    private static boolean listens(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
