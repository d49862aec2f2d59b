/*
 * Starts a name server and an echoing application server "demo" once for the class, each in its
 * own JVM on one free loopback port, then drives the Router command line through ChildJvm.router
 * and the Router library against them. All tests share s_port and the two processes: startServers
 * must run before any test, and stopServers destroys the processes after the last one. The send
 * helper puts the connection and logon options first, so each test adds only its own options and
 * then a file path or "-" for the input it passes on standard input.
 */
package com.telsara.xml.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Router's command line and library against a name server and the stand-in application
 * server "demo", each in a JVM of its own on a free loopback port.
 */
public class RouterSendTest {

    /**
     * Used as demo's installation directory; downloadsSchemas compares the downloaded echo.xsd
     * with the copy under it.
     */
    private static final String SCHEMAS = "src/test/resources/standin";
    /**
     * The Password element is body data, not a logon field, so the echo must return it unchanged.
     */
    private static final String REQUEST = "<EchoRequest version=\"1.0\"><Get><Name>x</Name><Password>secret</Password></Get></EchoRequest>";

    @ClassRule
    public static final TemporaryFolder s_folder = new TemporaryFolder();

    private static int s_port;
    private static Process s_nameServer;
    private static Process s_appServer;

    @BeforeClass
    public static void startServers() throws Exception {
        s_port = ChildJvm.freePort();
        s_nameServer = ChildJvm.startNameServer(s_folder.newFile("nsv.log"), s_port);
        // The password S set here must equal the -password:S that send passes, or authenticate
        // answers with an invalid sign-on.
        s_appServer = ChildJvm.startStandIn(s_folder.newFile("asv.log"),
                Arrays.asList("-Dstandin.password=S", "-Dstandin.installationDirectory=" + SCHEMAS), "demo", s_port);
    }

    @AfterClass
    public static void stopServers() {
        // Null checks cover a startServers that failed part way, leaving one or both processes
        // unset.
        if (s_appServer != null) s_appServer.destroy();
        if (s_nameServer != null) s_nameServer.destroy();
    }

    private static String send(String input, String... options) throws Exception {
        // copyOf pads the five fixed options with nulls up to the full length, and arraycopy then
        // fills the tail; with options {"-attribute:k=v", path} the array has 7 entries, indices 5
        // and 6 taking the options.
        String[] args = Arrays.copyOf(new String[] { "-nsv:127.0.0.1", "-port:" + s_port, "-name:demo", "-user:alice",
                "-password:S" }, 5 + options.length);
        System.arraycopy(options, 0, args, 5, options.length);
        return ChildJvm.router(input, args);
    }

    @Test
    public void printsEchoedResponse() throws Exception {
        File in = s_folder.newFile("in.xml");
        Files.write(in.toPath(), REQUEST.getBytes(StandardCharsets.UTF_8));
        // Standard input is empty here because the request comes from the file named as the last
        // argument.
        String output = send("", "-attribute:k=v", in.getPath());
        // The -attribute:k=v option must show up as an attribute on the response root, ahead of
        // version.
        assertTrue(output, output.matches("(?s)<\\?xml[^>]*>\\s*<EchoResponse [^>]*k=\"v\"[^>]* version=\"1.0\">"
                + "<Get><Name>x</Name><Password>secret</Password></Get></EchoResponse>"));

        output = send(REQUEST, "-prettyprint:true", "-");
        // With -prettyprint:true each nesting level is indented by one more space.
        assertTrue(output, output.contains(">\n <Get>\n  <Name>x</Name>\n  <Password>secret</Password>\n </Get>\n</EchoResponse>"));
    }

    /** A request that the name server can't read ends only that connection. */
    @Test
    public void nameServerOutlivesUnreadableRequest() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", s_port)) {
            // Bytes that the name server cannot read as a request; the socket closes right after,
            // ending that connection.
            socket.getOutputStream().write("Sax\nxyz\0\1garbage".getBytes(StandardCharsets.ISO_8859_1));
        }
        // The next normal request still succeeds, showing the name server kept serving after the
        // bad connection.
        assertTrue(send(REQUEST, "-").contains("<Get><Name>x</Name>"));
    }

    @Test
    public void echoesAttachment() throws Exception {
        File attachment = s_folder.newFile("att.bin");
        // NUL, 0xff, newline and 0x80 are included, so any conversion of the attachment to text
        // and back would change the bytes.
        byte[] bytes = { 'a', 0, (byte) 0xff, '\n', (byte) 0x80, 'z' };
        Files.write(attachment.toPath(), bytes);
        String output = send("<FileRequest version=\"1.0\"><Attachment ref=\"" + attachment.getAbsolutePath()
                + "\"/></FileRequest>", "-");
        // The response names its attachment by ref; group 1 is the path of the file holding the
        // returned bytes.
        Matcher ref = Pattern.compile("<FileResponse [^>]*><Attachment ref=\"([^\"]+)\"/></FileResponse>").matcher(output);
        assertTrue(output, ref.find());
        File response = new File(ref.group(1));
        try {
            assertArrayEquals(bytes, Files.readAllBytes(response.toPath()));
        } finally {
            // Deleted in finally, so a failed comparison still removes the response file.
            response.delete();
        }
    }

    @Test
    public void printsFailures() throws Exception {
        assertTrue(ChildJvm.router(REQUEST, "-nsv:127.0.0.1", "-port:" + s_port, "-name:demo", "-user:alice",
                "-password:wrong", "-").contains("Logon failed"));
        assertTrue(ChildJvm.router(REQUEST, "-nsv:127.0.0.1", "-port:" + s_port, "-name:nosuch", "-user:alice",
                "-password:S", "-").contains("No server named nosuch is registered with the name server."));
        // A freshly found free port has no name server listening, so the connection fails.
        assertTrue(ChildJvm.router(REQUEST, "-nsv:127.0.0.1", "-port:" + ChildJvm.freePort(), "-name:demo",
                "-user:alice", "-password:S", "-").contains("Failed to connect to the name server."));
        // Three bad requests follow: one without a version attribute, one whose root lacks the
        // Request suffix, and one with an unclosed Get element.
        assertTrue(send("<EchoRequest><Get/></EchoRequest>", "-").contains("The request does not give a version."));
        assertTrue(send("<Echo version=\"1.0\"><Get/></Echo>", "-").contains("Echo is not a valid document element."));
        assertTrue(send("<EchoRequest version=\"1.0\"><Get></EchoRequest>", "-").contains("XML parser fatal error"));
    }

    @Test
    public void downloadsSchemas() throws Exception {
        File directory = s_folder.newFolder("schemas");
        // Schema download takes no user or password.
        ChildJvm.router("", "-nsv:127.0.0.1", "-port:" + s_port, "-name:demo", "-downloadSchemasDirectory:" + directory);
        assertArrayEquals(Files.readAllBytes(new File(SCHEMAS, "schemas/echo.xsd").toPath()),
                Files.readAllBytes(new File(directory, "echo.xsd").toPath()));
    }

    @Test
    public void parsesWithNamedFactory() throws Exception {
        String output = send(REQUEST, "-saxParserFactory:" + MarkingFactory.class.getName(), "-");
        // MARK must be the first output, which shows the Router built its parser from the named
        // factory before printing the response.
        assertTrue(output, output.startsWith(MarkingFactory.MARK) && output.contains("<EchoResponse "));
    }

    @Test
    public void libraryCalls() throws Exception {
        // Registers "other" on port 4711 with the name server only; nothing listens there, and the
        // enquiry reads back just the stored record.
        Router.nsvRegister("127.0.0.1", s_port, "other", 4711, new String[] { "127.0.0.1" }, "UTF8", "standin", "TwoWay",
                false, null);
        assertEquals("4711", Router.nsvEnquire("127.0.0.1", s_port, "other").response.port);
        Router.nsvUnregister("127.0.0.1", s_port, "other");
        // After unregistering, the enquiry finds no entry and its count is "0".
        assertEquals("0", Router.nsvEnquire("127.0.0.1", s_port, "other").response.count);

        Router router = new Router("127.0.0.1", s_port, "demo");
        String token = router.authenticate("alice", "S", 0);
        String response = router.send(token, REQUEST);
        router.logoff(token, null);
        assertTrue(response, response.matches("(?s)<\\?xml[^>]*>\\s*<EchoResponse [^>]*version=\"1.0\">"
                + "<Get><Name>x</Name><Password>secret</Password></Get></EchoResponse>"));
    }

    /** A SAX parser factory that prints a mark each time it makes a parser. */
    public static class MarkingFactory extends org.apache.xerces.jaxp.SAXParserFactoryImpl {

        static final String MARK = "parser from MarkingFactory";

        @Override
        public SAXParser newSAXParser() throws javax.xml.parsers.ParserConfigurationException {
            // Prints to System.out, which in the child JVM is the output that ChildJvm.router
            // captures.
            System.out.println(MARK);
            return super.newSAXParser();
        }
    }
}
