package com.telsara.xml.router;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DeltaTest as the README runs it on the example request (src/test/resources/delta): the request
 * goes through the XDL and back, and the round trip matches. An XDL that removes an element cannot
 * give it back, so its round trip does not match.
 */
public class DeltaRoundTripTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void roundTrip() throws Throwable {
        String xml = new File(getClass().getResource("/delta/request.xml").toURI()).getPath();
        String xdl = new File(getClass().getResource("/delta/request.xdl").toURI()).getPath();

        String output = run(xml, xdl);
        assertTrue(output, output.contains("<Company>HOLDCO</Company>"));
        assertTrue(output, output.contains("<NewName>value</NewName>"));
        assertTrue(output, output.contains("Input XML matches, delta round trip XML."));

        File removing = m_folder.newFile("remove.xdl");
        Files.write(removing.toPath(), ("<AppParamsRequest xmlns:xdl=\"urn:xdl\"><Get><Key/>"
                + "<OldName xdl:effect=\"remove\"/></Get></AppParamsRequest>").getBytes(StandardCharsets.UTF_8));
        output = run(xml, removing.getPath());
        assertTrue(output, output.contains("Input XML doesn't match, delta round trip XML."));
    }

    /** Runs DeltaTest.main for a request, returning what it prints. */
    private static String run(String xml, String xdl) throws Throwable {
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try {
            DeltaTest.main(new String[] { xml, xdl, "false", "common" });
        } finally {
            System.out.flush();
            System.setOut(stdout);
        }
        return output.toString("UTF-8");
    }
}
