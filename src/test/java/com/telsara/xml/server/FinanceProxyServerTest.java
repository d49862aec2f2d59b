/*
 * Starts a name server, an echoing server "fin", and an echoing server "demo" that also starts the
 * finance proxy "finproxy", each in its own JVM and in that order, all sharing one free loopback
 * port. Requests go through the Router command line to finproxy, which forwards them to fin
 * through the router that demo builds from standin.financeServer. The tests check that the echoed
 * reply comes back through the proxy unchanged.
 */
package com.telsara.xml.server;

import static org.junit.Assert.assertTrue;

import com.telsara.xml.router.ChildJvm;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A request sent to the finance proxy "finproxy" that the stand-in "demo" starts, forwarded to the
 * stand-in finance server "fin". The name server and the two stand-ins run in JVMs of their own.
 */
public class FinanceProxyServerTest {

    @ClassRule
    public static final TemporaryFolder s_folder = new TemporaryFolder();

    private static int s_port;
    private static Process s_nameServer;
    private static Process s_financeServer;
    private static Process s_appServer;

    @BeforeClass
    public static void startServers() throws Exception {
        s_port = ChildJvm.freePort();
        s_nameServer = ChildJvm.startNameServer(s_folder.newFile("nsv.log"), s_port);
        s_financeServer = ChildJvm.startStandIn(s_folder.newFile("fin.log"), Arrays.asList("-Dstandin.password=S"), "fin",
                s_port);
        s_appServer = ChildJvm.startStandIn(s_folder.newFile("demo.log"), Arrays.asList("-Dstandin.password=S",
                "-Dstandin.financeServer=fin@127.0.0.1:" + s_port), "demo", s_port, "finproxy");
    }

    @AfterClass
    public static void stopServers() {
        if (s_appServer != null) s_appServer.destroy();
        if (s_financeServer != null) s_financeServer.destroy();
        if (s_nameServer != null) s_nameServer.destroy();
    }

    @Test
    public void forwardsWithAndWithoutTransaction() throws Exception {
        // One key is plain and one carries transactionid and txtimeout; either way the reply must
        // give back the same Key start tag.
        for (String key : new String[] { "<Key>", "<Key transactionid=\"tx1\" txtimeout=\"30\">" }) {
            String output = ChildJvm.router("<EchoRequest version=\"1.0\"><Get>" + key + "<Name>x</Name></Key></Get></EchoRequest>",
                    "-nsv:127.0.0.1", "-port:" + s_port, "-name:finproxy", "-user:alice", "-password:S", "-");
            assertTrue(output, output.matches("(?s)<\\?xml[^>]*>\\s*<EchoResponse [^>]*version=\"1.0\"><Get>" + key
                    + "<Name>x</Name></Key></Get></EchoResponse>"));
        }
    }

    /** A character outside the basic plane, two chars in Java, passes the proxy's request reader. */
    @Test(timeout = 60000)
    public void forwardsSupplementaryCharacter() throws Exception {
        String output = ChildJvm.router("<EchoRequest version=\"1.0\"><Get><Key><Name>h\uD83D\uDE00i</Name></Key></Get></EchoRequest>",
                "-nsv:127.0.0.1", "-port:" + s_port, "-name:finproxy", "-user:alice", "-password:S", "-");
        assertTrue(output, output.contains("<Name>h&#x1f600;i</Name>"));
    }
}
