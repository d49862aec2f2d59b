/*
 * A DocumentHandler wrapper that decides at the root element whether a schema file can be found
 * from the root's namespace declarations. If none is found, it calls the wrapped handler's
 * startDocument and forwards every later event directly. If one is found, it serialises the whole
 * document to a string. At endDocument it re-parses that string with schema validation, so the
 * wrapped handler receives its events only from the validating parse. Validation messages are
 * gathered by an ErrorReporter and written as one diagnostic after the parse.
 */
package com.telsara.xml.router;

import com.telsara.core.ReasonException;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.io.StringReader;
import com.telsara.core.xml.ParserUtil;

import java.io.File;
import java.io.StringWriter;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A document handler that validates the document against its schema when one
 * can be located, before passing the document on to the wrapped handler.
 * Otherwise the events are passed straight through.
 */
public class ValidatingHandler implements DocumentHandler
{
  /**
   * Used as a prefix match, so it catches both default and prefixed namespace declarations.
   */
  private static final String XMLNS = "xmlns";
  /**
   * A namespace value must start with this prefix to be considered; the characters after it encode
   * product, segment and name.
   */
  private static final String CODA_URI = "http://www.telsara.com/";
  /**
   * A namespace with this product is looked up under the finance directory first, then common.
   */
  private static final String ALIAS_FINANCE = "efinance";
  private static final String PRODUCT_FINANCE = "finance";
  private static final String PRODUCT_COMMON = "common";
  /**
   * Schema files are expected at this root as public or private, then product, then name, then a
   * file named name plus service.xsd.
   */
  private static final String s_schemaDir = "s:/schemas";

  private DocumentHandler m_handler;
  /**
   * The current sink for events: the string serialiser while buffering, replaced by m_handler
   * itself once no schema is found.
   */
  private DocumentHandler m_serialiser;

  /**
   * An inner class, so reportErrors can name the enclosing handler's root element and schema
   * location.
   */
  private class ErrorReporter implements ErrorHandler
  {
    private final StringBuilder m_buff = new StringBuilder();

    public ErrorReporter()
    {
    }

    /**
     * Writes nothing when no messages were gathered; otherwise writes all of them as one level 1
     * diagnostic.
     */
    public void reportErrors() throws ReasonException
    {
      if (m_buff.length() > 0)
      {
        Diagnostics.diagnosticMessage(1, "Validating " + m_rootElement + " against " + m_schemaLocation + ".\n" + m_buff.toString(), this);
      }
    }

    /**
     * Puts each message on its own line as a space, the category id, a colon and the parser's
     * text.
     */
    private void message(int diagLevel, SAXParseException exception)
    {
      if (m_buff.length() > 0)
        m_buff.append("\n");
      m_buff.append(" ");
      m_buff.append(Diagnostics.getCategoryId(diagLevel));
      m_buff.append(": ");
      m_buff.append(exception.getLocalizedMessage());
    }

    // Diagnostic level 0 is used for errors, 1 for warnings.
    @Override
    public void error(SAXParseException exception) throws SAXException
    {
      message(0, exception);
    }

    /**
     * Records the message and returns without throwing; whether parsing continues afterwards is
     * left to the parser.
     */
    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
      message(0, exception);
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException
    {
      message(1, exception);
    }
  }

  private StringWriter m_buffer = new StringWriter();
  /**
   * Kept because the locator arrives before the mode is known; it is forwarded only when switching
   * to pass-through.
   */
  private Locator m_locator;
  private String m_rootElement;
  private String m_schemaLocation;

  public ValidatingHandler(DocumentHandler handler)
  {
    m_handler = handler;
    m_serialiser = ParserUtil.getSAXSerializer(m_buffer);
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {
    m_locator = locator;
  }

  @Override
  public void startDocument() throws SAXException
  {
    // Goes to the serialiser because the mode is undecided; in pass-through mode the wrapped
    // handler gets its own startDocument at the root element.
    m_serialiser.startDocument();
  }

  @Override
  public void endDocument() throws SAXException
  {
    m_serialiser.endDocument();

    // When validating, this re-parse is the only source of events for the wrapped handler.
    if (m_schemaLocation != null)
      validatingParser(m_buffer.toString());
  }

  @Override
  public void startElement(String name, AttributeList atts) throws SAXException
  {
    if (m_rootElement == null)
    {
      m_rootElement = name;
      findSchemaLocation(atts);
      if (m_schemaLocation == null)
      {
        if (m_locator != null)
          m_handler.setDocumentLocator(m_locator);

        m_handler.startDocument();
        // From here on, all events go straight to the wrapped handler, and the buffer is no longer
        // used.
        m_serialiser = m_handler;
        m_buffer = null;
      }
    }

    m_serialiser.startElement(name, atts);
  }

  @Override
  public void endElement(String name) throws SAXException
  {
    m_serialiser.endElement(name);
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException
  {
    m_serialiser.characters(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char ch[], int start, int length) throws SAXException
  {
    m_serialiser.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    m_serialiser.processingInstruction(target, data);
  }

  private boolean findSchemaLocation(String product, String name)
  {
    // The public tree is checked before the private one, and the first existing file wins.
    String path = s_schemaDir + "/public/" + product + "/" + name + "/" + name + "service.xsd";
    if (new File(path).exists())
    {
      m_schemaLocation = "file:///" + path;
      return true;
    }

    path = s_schemaDir + "/private/" + product + "/" + name + "/" + name + "service.xsd";
    if (new File(path).exists())
    {
      m_schemaLocation = "file:///" + path;
      return true;
    }

    return false;
  }

  private boolean findSchemaLocation(String schemaURI)
  {
    // http://www.telsara.com/<product>/<segment>/<namespace>
    int end, start = ValidatingHandler.CODA_URI.length();
    // The product runs from the end of the base prefix to the next slash. For example, the base
    // followed by efinance/seg/ledger gives product efinance and name ledger.
    end = schemaURI.indexOf('/', start);
    if (end < 0)
      // Does not conform.
      return false;

    // - <product>
    String product = schemaURI.substring(start, end);

    // - skip the segment after the product.
    // - <namespace>
    start = schemaURI.indexOf('/', end + 1);
    // If no slash follows the segment, indexOf returns -1, so start + 1 is 0 and the whole URI is
    // taken as the name.
    String name = schemaURI.substring(start + 1);

    // Deal with difference in product versus namespace
    if (ValidatingHandler.ALIAS_FINANCE.equals(product))
    {
      if (findSchemaLocation(ValidatingHandler.PRODUCT_FINANCE, name))
        return true;

      return findSchemaLocation(ValidatingHandler.PRODUCT_COMMON, name);
    }

    // Good to go
    return findSchemaLocation(product, name);
  }

  private void findSchemaLocation(AttributeList atts)
  {
    int index = m_rootElement.indexOf(':');
    // For a root named ns:Order, only attributes starting with xmlns:ns are examined; an
    // unprefixed root matches every xmlns attribute, and the first one that resolves wins.
    String nsPrefix = (index < 0) ? ValidatingHandler.XMLNS : ValidatingHandler.XMLNS + ":" + m_rootElement.substring(0, index);

    int len = atts.getLength();
    for (int i = 0; i < len; i++)
    {
      if (atts.getName(i).startsWith(nsPrefix))
      {
        String schemaURI = atts.getValue(i);
        if (schemaURI.startsWith(ValidatingHandler.CODA_URI))
        {
          if (findSchemaLocation(schemaURI))
            return;
          // A declaration that conforms but has no file is logged, and the loop goes on to the
          // next attribute.
          Diagnostics.diagnosticMessage(1, "Can't locate schema " + schemaURI + " to validate " + m_rootElement + ".", this);
        }
      }
    }
    // Also reached after per-URI messages, so both messages can be logged for one root.
    Diagnostics.diagnosticMessage(1, "Can't locate a schema to validate " + m_rootElement + ".", this);
  }

  private void validatingParser(String request) throws SAXException
  {
    try
    {
      ErrorReporter errorReporter = new ErrorReporter();
      InputSource inputSource = new InputSource(new StringReader(request));
      // The wrapped handler receives the document's events from this validating parse, with
      // messages routed to the reporter.
      ParserUtil.parseWithSchemaValidation(inputSource, m_handler, errorReporter, null, m_schemaLocation);
      errorReporter.reportErrors();
    }
    catch (Exception ex)
    {
      // Any failure, including a ReasonException from reportErrors, is wrapped in a SAXException.
      throw new SAXException("Problem validating request", ex);
    }
  }
}
