/*
 * Command-line round-trip check for an XDL: it applies the XDL's deltas to an XML file one way,
 * then the inverse way, prints each stage, and reports whether the result equals the input. Two
 * DeltaInstance objects are built from the same XDL with opposite invert flags, so the second
 * undoes the first. Compact serializations are compared as strings, and the indented dumps are
 * only for reading.
 */
package com.telsara.xml.router;

import com.telsara.core.xml.ParserUtil;
import com.telsara.xml.router.serialize.OutputFormat;
import com.telsara.xml.router.serialize.XMLSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DeltaTest
{
  public static void main(String[] args)
    throws Throwable
  {
    Properties sysProps = System.getProperties();
    sysProps.put("org.xml.sax.parser", "org.apache.xerces.parsers.SAXParser");

    String xmlFile = args[0];
    String xdlFile = args[1];
    // Only the exact, case-sensitive text "true" sets the flag, so "TRUE" gives false. With fewer
    // than four arguments, main ends with an ArrayIndexOutOfBoundsException.
    boolean response = (args[2].equals("true") ? true : false);
    String product = args[3];

    System.out.println("Source XML file: " + xmlFile);
    System.out.println("Source XDL file: " + xdlFile);
    System.out.println("Response setting: " + response);
    System.out.println("Product Type: " + product);

    StringWriter xmlInWriter = new StringWriter();

    VersionHandler vHandler = new VersionHandler(product);

    try
    {
      ParserUtil.parse(new InputSource(xmlFile), vHandler);
    }

    catch(SAXException ex)
    {
    }

    String version = vHandler.getVersion();

    DeltaInstance deltaInstanceAB = new DeltaInstance();
    // The first instance is inverted when the flag is true and the second when it is false, so
    // together they always form a forward and a reverse pass.
    deltaInstanceAB.parseXDL(xdlFile, "s:\\source\\xml\\com\\coda\\xml\\router\\xdl\\" + version + "\\", response);

    DeltaInstance deltaInstanceBA = new DeltaInstance();
    deltaInstanceBA.parseXDL(xdlFile, "s:\\source\\xml\\com\\coda\\xml\\router\\xdl\\" + version + "\\", !response);

    Writer stdout = new BufferedWriter(new OutputStreamWriter(System.out));

    // Output initial XML file
    xmlInWriter = new StringWriter();
    // The input is serialized compactly and kept as a string. Later passes parse this string, not
    // the file, so both compared strings come from the same serializer.
    ParserUtil.parse(new InputSource(xmlFile), new StripHandler(getSerializer(xmlInWriter, false)));
    String xmlIn = xmlInWriter.toString();
    dumpXMLString(xmlIn, stdout);

    dumpArrow();

    // Output XDL
    ParserUtil.parse(new InputSource(xdlFile), new StripHandler(getSerializer(stdout, true)));

    dumpArrow();

    // Transform A to B
    StringWriter deltaABWriter = new StringWriter();
    ParserUtil.parse(new InputSource(new StringReader(xmlIn)), deltaInstanceAB.getHandler(getSerializer(deltaABWriter, false)));
    String deltaAB = deltaABWriter.toString();
    dumpXMLString(deltaAB, stdout);

    dumpArrow();

    // Transform B to A (in which case, should get the original file)
    StringWriter deltaBAWriter = new StringWriter();
    ParserUtil.parse(new InputSource(new StringReader(deltaAB)), deltaInstanceBA.getHandler(getSerializer(deltaBAWriter, false)));;
    String deltaBA = deltaBAWriter.toString();
    dumpXMLString(deltaBA, stdout);

    dumpArrow();

    // Equal strings mean the reverse pass restored every element and every piece of text as the
    // compact serializer writes them.
    if(xmlIn.equals(deltaBA))
      System.out.println("Input XML matches, delta round trip XML.");
    else
      System.out.println("Input XML doesn't match, delta round trip XML.");
  }

  public static void dumpXMLString(String xml, Writer out)
    throws Exception
  {
    ParserUtil.parse(new InputSource(new StringReader(xml)), getSerializer(out, true));
  }

  /**
   * With fancy set, output is indented with the platform line separator and does not preserve
   * whitespace. Otherwise the default format is used, as the compared strings need.
   */
  public static DocumentHandler getSerializer(Writer writer, boolean fancy)
    throws IOException
  {
    XMLSerializer serializer = new XMLSerializer();

    if(fancy)
      {
        OutputFormat of = new OutputFormat();
        of.setIndenting(true);
        String ls = System.getProperty("line.separator");
        of.setLineSeparator(ls);
        of.setPreserveSpace(false);
        serializer.setOutputFormat(of);
      }

    serializer.setOutputCharStream(writer);
    return serializer.asDocumentHandler();
  }

  public static void dumpArrow()
  {
    System.out.println("");
    System.out.println("   ||");
    System.out.println("   ||");
    System.out.println(" \\----/");
    System.out.println("  \\  /");
    System.out.println("   \\/");
    System.out.println("");
  }
}
