package com.telsara.xml.router;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the programs of the tests in JVMs of their own, on the test's class path: the name server
 * and the application servers (one ApplicationServer per JVM) and the Router command line, which
 * prints to Diagnostics.out, fixed at System.out.
 */
public final class ChildJvm {

    private ChildJvm() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a program whose output goes to the log file. */
    private static Process start(File log, String... args) throws IOException {
        return new ProcessBuilder(command(args)).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** Starts the name server and waits until it listens. */
    public static Process startNameServer(File log, int port) throws Exception {
        Process process = start(log, "com.telsara.xml.server.NameServer", Integer.toString(port));
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /**
     * Starts the stand-in application server through ApplicationServer.main, registered on
     * 127.0.0.1, and waits until it handles requests. The JVM options go before the main class,
     * the further arguments of ApplicationServer.main (the finance proxy name) after the address.
     */
    public static Process startStandIn(File log, List<String> options, String name, int nsvPort, String... more) throws Exception {
        List<String> args = new ArrayList<>(options);
        args.addAll(Arrays.asList("com.telsara.xml.server.ApplicationServer", "standin.StandInApplicationServer", name,
                Integer.toString(nsvPort), "127.0.0.1", "-", "-", "-", "127.0.0.1"));
        args.addAll(Arrays.asList(more));
        Process process = start(log, args.toArray(new String[0]));
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            if (output.contains("Handling requests...")) return process;
            if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException(output);
        }
    }

    /** Runs the Router command line with the input on standard input; returns all it printed. */
    public static String router(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Router.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command(command.toArray(new String[0]))).redirectErrorStream(true).start();
        try (OutputStream out = process.getOutputStream()) {
            out.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        process.waitFor();
        return output.toString("UTF-8");
    }

    private static List<String> command(String... args) {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return command;
    }
}
