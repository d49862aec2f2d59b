package com.telsara.xml.router;

import com.telsara.core.ReasonException;
import com.telsara.core.UUID;
import com.telsara.core.io.Base64OutputStream;
import com.telsara.core.io.Base64StreamOption;
import com.telsara.core.io.StringReader;
import com.telsara.core.util.Stack;
import com.telsara.core.xml.EmptyAttributeList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * This class is responsible for reading ASV events from a reader and
 * converting them into SAX events.
 *
 */
public class ASVSAXReader
{
  /**
   * Character data buffer length.
   */
  static final int             CHARACTER_BUFFER_LENGTH  = 8192;

  /**
   * Expecting element name.
   */
  private static final int     STATE_ELEMENT_NAME       = 1;

  /**
   * Expecting attribute name.
   */
  private static final int     STATE_ATTRIBUTE_NAME     = 2;

  /**
   * Expecting attribute value.
   */
  private static final int     STATE_ATTRIBUTE_VALUE    = 4;

  /**
   * Element name buffer.
   */
  private StringBuilder        m_elementName;

  /**
   * Document handler.
   */
  private DocumentHandler      m_handler;

  /**
   * Charset.
   */
  private Charset              m_charset;

  /**
   * Attribute name buffer.
   */
  private StringBuilder        m_attributeName;

  /**
   * Attribute value buffer.
   */
  private StringBuilder        m_attributeValue;

  /**
   * Character data buffer.
   */
  private StringBuilder        m_characterData;

  /**
   * Character buffer reference.
   */
  private SoftReference<StringBuilder> m_characterDataReference;

  /**
   * Attachments handler.
   */
  private IAttachmentsHandler  m_attachmentsHandler;

  /**
   * Attachment writer.
   */
  private Writer               m_attachmentWriter;

  /**
   * Current handler.
   */
  private DocumentHandler      m_currentHandler;

  /**
   * Current event.
   */
  private char                 m_currentEvent;

  /**
   * End document flag.
   */
  private boolean              m_endDocument;

  /**
   * End of transaction.
   */
  private boolean              m_endServer;

  /**
   * Reading response flag.
   */
  private boolean              m_readingResponse;

  /**
   * Current state.
   */
  private int                  m_state;

  /**
   * Element names.
   */
  private Stack<String>        m_elementNames;

  /**
   * Attributes.
   */
  private AttributeListImpl    m_attributes;

  /**
   * Client information.
   */
  private ClientInfo           m_clientInfo;
  
  /**
   * Default licensed product used in the event no information is passed in the
   * ClientInfo attributes.
   */
  private String               m_defaultLicensedProduct;

  /**
   * Processed root element.
   */
  private boolean              m_processedRootElement;
  
  /**
   * Attachment mode.
   */
  private String               m_attachmentMode;

  /**
   * Buffer cache.
   */
  private static final ConcurrentLinkedQueue<SoftReference<StringBuilder>> s_bufferCache = new ConcurrentLinkedQueue<SoftReference<StringBuilder>>();

  public ASVSAXReader(DocumentHandler aHandler)
  {
    this(aHandler, null, null, false);
  }

  /**
   * m_charset stays null when aCharset is null, and CharsetReader then cannot build a decoder, so
   * read(byte[]) needs a charset; the char and Reader variants do not use it.
   */
  public ASVSAXReader(DocumentHandler aHandler, String aCharset, IAttachmentsHandler aAttachmentsHandler,
      boolean aReadingResponse)
  {
    m_handler = aHandler;
    m_charset = aCharset == null ? null : Charset.forName(aCharset);
    m_attachmentsHandler = aAttachmentsHandler;
    m_readingResponse = aReadingResponse;
    m_elementName = new StringBuilder();
    m_attributeName = new StringBuilder();
    m_attributeValue = new StringBuilder();
    m_elementNames = new Stack<String>();
    m_currentHandler = m_handler;
    m_processedRootElement = false;
  }
  
  public void setDefaultLicensedProduct(String aDefaultLicensedProduct)
  {
    m_defaultLicensedProduct = aDefaultLicensedProduct;
  }
  
  /**
   * Get client information.
   * 
   * @return Client information.
   */
  public ClientInfo getClientInfo()
  {
    return m_clientInfo;
  }

  /**
   * Handle end document event.
   *
   * @param aReader Reader.
   * @param aFirst  First time.
   * @throws SAXException If error.
   */
  private void endDocument(Reader aReader, boolean aFirst) throws SAXException
  {
    // This event carries no payload and is finished as soon as its code is read.
    if (!aFirst)
      throw new SAXException("End document event is atomic!");

    m_currentHandler.endDocument();
    m_currentEvent = 0;
    m_endDocument = true;
  }

  /**
   * Handle end element event.
   *
   * @param aReader Reader.
   * @param aFirst  First time flag.
   * @return Boolean.
   * @throws SAXException If error.
   * @throws IOException  If error.
   */
  private boolean endElement(Reader aReader, boolean aFirst) throws SAXException, IOException
  {
    // Element text travels with the end-element event, up to its terminating zero.
    if (aFirst)
    {
      if (m_characterData != null)
      {
        m_characterData.setLength(0);
      }
    }
    // If input runs out first, m_currentEvent stays 'e' and the next call continues the text.
    while (aReader.ready())
    {
      int result = aReader.read();
      // Returning true makes read(Reader) stop; CharsetReader returns -1 when only part of a
      // character remains.
      if (result == -1)
        return true;
      if (result != 0)
      {
        if (m_characterData == null)
        {
          // Text buffers are pooled through soft references. Entries cleared by the garbage
          // collector are discarded, and a new 8192-char buffer is made when none survives.
          SoftReference<StringBuilder> bufferReference;
          while ( (bufferReference = s_bufferCache.poll()) != null)
          {
            m_characterData = bufferReference.get();
            if (m_characterData != null)
            {
              m_characterDataReference = bufferReference;
              break;
            }
          }
          if (bufferReference == null)
          {
            m_characterData = new StringBuilder(CHARACTER_BUFFER_LENGTH);
            m_characterDataReference = new SoftReference<StringBuilder>(m_characterData);
          }
        }
        else if (m_characterData.length() >= CHARACTER_BUFFER_LENGTH)
        {
          // A full buffer is flushed before the next append, so text arrives in chunks: 20000
          // characters give characters() calls of 8192, 8192 and 3616.
          if (m_attachmentWriter != null)
          {
            m_attachmentWriter.write(m_characterData.toString());
          }          
          else
          {
            m_currentHandler.characters(m_characterData.toString().toCharArray(), 0, m_characterData.length());
          }          
          m_characterData.setLength(0);
        }
        m_characterData.append((char) result);
      }
      else
      { 
        // For an attachment the remaining text goes to the writer, and closing it ends decoding.
        // The handler gets the text only through the embedded-mode writer.
        if (m_attachmentWriter != null)
        {
          if (m_characterData != null)
          {
            m_attachmentWriter.write(m_characterData.toString());
          }
          m_attachmentWriter.close();
          m_attachmentWriter = null;
        }
        else if (m_characterData != null)
        {          
          m_currentHandler.characters(m_characterData.toString().toCharArray(), 0, m_characterData.length());
        }
        
        if (m_characterData != null)
        {
          m_characterData.setLength(0);
          // The emptied buffer goes back to the shared pool.
          s_bufferCache.add(m_characterDataReference);
          m_characterData = null;
          m_characterDataReference = null;
        }
        
        // End events carry no name; the matching start element pushed it.
        m_currentHandler.endElement(m_elementNames.pop());
        m_currentEvent = 0;
        break;
      }
    }
    return false;
  }

  /**
   * Handle end fatal event.
   *
   * @param aReader Reader.
   * @param aFirst  First time.
   * @throws SAXException If error.
   */
  private void endFatal(Reader aReader, boolean aFirst) throws SAXException
  {
    m_currentEvent = 0;
    // An 'f' must follow an 'F', which installed the unmarshaller; otherwise this cast fails.
    TinyXMLUnMarshaller tinyUnMarshaller = (TinyXMLUnMarshaller) m_currentHandler;
    TinyClasses.Reason exception = (TinyClasses.Reason) tinyUnMarshaller.getObject();
    // The original handler is restored before throwing, so later events reach it again.
    m_currentHandler = m_handler;
    throw new SAXException(new RouterException(AppServer.createReasonMessage(exception)));
  }

  /**
   * Handle end server event.
   *
   * @param aReader Reader.
   * @param aFirst  First time.
   * @throws SAXException If error.
   */
  private void endServer(Reader aReader, boolean aFirst) throws SAXException
  {
    m_endServer = true;
    endDocument(aReader, aFirst);
  }

  /**
   * Get output stream for decoding base64 attachments.
   *
   * @param aOutputStream Output stream.
   * @return Output stream.
   */
  private OutputStream getDecodingOutputStream(OutputStream aOutputStream)
  {
    return new Base64OutputStream(aOutputStream, Base64StreamOption.DECODE);
  }

  /**
   * Get end document flag.
   *
   * @return Flag.
   */
  public boolean isEndDocument()
  {
    return m_endDocument;
  }

  /**
   * Get end of transaction flag.
   *
   * @return Flag.
   */
  public boolean isEndServer()
  {
    return m_endServer;
  }

  /**
   * Read bytes into buffer.
   *
   * @param aBuffer Buffer.
   * @param aOffset Offset.
   * @param aLength Length.
   * @return Bytes consumed.
   * @throws SAXException If error.
   */
  public int read(byte[] aBuffer, int aOffset, int aLength) throws SAXException
  {
    try
    {
      // Bytes that end in the middle of a character stay unconsumed. The return value tells the
      // caller how many were used, so the rest can be offered again with more input.
      CharsetReader charsetReader = new CharsetReader(m_charset, aBuffer, aOffset, aLength);
      read(charsetReader);
      return aLength - charsetReader.bytesRemaining();
    }
    catch (IOException exception)
    {
      SAXException saxException = new SAXException(exception);
      saxException.initCause(exception);
      throw saxException;
    }
  }

  /**
   * Read characters into buffer.
   *
   * @param aBuffer Buffer.
   * @param aOffset Offset.
   * @param aLength Length.
   * @throws IOException  If error.
   * @throws SAXException If error.
   */
  public void read(char[] aBuffer, int aOffset, int aLength) throws IOException, SAXException
  {
    read(new StringReader(new String(aBuffer, aOffset, aLength)));
  }

  /**
   * Read ASV.
   *
   * @param aReader Reader.
   * @throws IOException  If error.
   * @throws SAXException If error.
   */
  public void read(Reader aReader) throws IOException, SAXException
  {
    // All parsing state lives in fields, so an event split across calls resumes where it stopped.
    // The loop stops after end document, leaving later input unread.
    boolean eod = false;
    while (aReader.ready() && !m_endDocument && ! eod)
    {
      boolean firstTime = false;
      // A zero current event means the previous event finished and the next character is an event
      // code.
      if (m_currentEvent == 0)
      {
        int result = aReader.read();
        if (result == -1)
          return;
        m_currentEvent = (char) result;
        firstTime = true;
      }
      switch (m_currentEvent)
      {
        case 'S':
          startDocument(aReader, firstTime);
          break;

        case 's':
          eod = startElement(aReader, firstTime);
          break;

        case 'E':
          endDocument(aReader, firstTime);
          break;

        case 'e':
          eod = endElement(aReader, firstTime);
          break;

        case 'F':
          startFatal(aReader, firstTime);
          break;

        case 'f':
          endFatal(aReader, firstTime);
          break;

        case 'Z':
          endServer(aReader, firstTime);
          break;

        // A zero in event position is skipped.
        case 0:
          break;

        default:
          throw new SAXException("Unrecognised event: 0x" + Integer.toHexString(m_currentEvent));
      }
    }
  }

  /**
   * Handle start document event.
   *
   * @param aReader Reader.
   * @param aFirst  First time flag.
   * @throws SAXException If error.
   */
  private void startDocument(Reader aReader, boolean aFirst) throws SAXException
  {
    if (!aFirst)
      throw new SAXException("Start document event is atomic!");

    m_currentHandler.startDocument();
    m_currentEvent = 0;
  }

  /**
   * Handle start element event.
   *
   * @param aReader             Reader.
   * @param aFirst              First time flag.
   * @return Boolean value.
   * @throws SAXException If error.
   * @throws IOException  If error.
   */
  private boolean startElement(Reader aReader, boolean aFirst) throws IOException, SAXException
  {
    // Buffers are reset only when the code is first seen, so a name or attribute split across
    // calls keeps its partial content.
    if (aFirst)
    {
      m_elementName.setLength(0);
      m_attributeName.setLength(0);
      m_attributeValue.setLength(0);
      m_attributes = null;
      m_attachmentWriter = null;
      m_state = STATE_ELEMENT_NAME;
    }

    // The element is started only after the list's terminating zero; running out of input first
    // leaves m_currentEvent at 's' for the next call.
    while (aReader.ready())
    {
      int result = aReader.read();
      if (result == -1)
        return true;
      switch (m_state)
      {
        case STATE_ELEMENT_NAME:
        {
          // The element name ends at a zero and must not be empty.
          if (result != 0)
            m_elementName.append((char) result);
          else if (m_elementName.length() == 0)
            throw new SAXException("No element name!");
          else
            m_state = STATE_ATTRIBUTE_NAME;
          break;
        }

        case STATE_ATTRIBUTE_NAME:
        {

          if (result != 0)
          {
            m_attributeName.append((char) result);
            break;
          }
          // A zero after a complete value with an empty name buffer ends the attribute list.
          if (m_attributeName.length() != 0)
          {
            m_state = STATE_ATTRIBUTE_VALUE;
            break;
          }

          String qualifiedElementName = m_elementName.toString();
          String localElementName = ASVSAXWriter.getLocalName(m_elementName.toString());
          
          // Pushed here so the end-element event, which carries no name, can pop it.
          m_elementNames.push(qualifiedElementName);
          
          // The text of an Attachment element goes to the attachments handler, or in embedded
          // response mode straight to the handler as characters.
          if ("Attachment".equals(localElementName))
          {
            String ref = null;
            if (m_attributes == null)
            {
              ref = null;
            }
            else
            {
              ref = m_attributes.getValue("ref");
            }

            if (m_attachmentsHandler != null)
            {
              if (m_attachmentWriter != null)
                throw new SAXException("Expected no attachment writer to be present!");

              try
              {
                if (m_readingResponse && "embedded".equals(m_attachmentMode))
                {
                  m_attachmentWriter = new DocumentHandlerWriter(m_currentHandler);
                  if (m_attributes != null)
                  {
                    m_attributes.removeAttribute("ref");
                  }
                }
                else
                {
                  // Responses get a generated ref unless the attachments mode is "none".
                  if (ref == null && m_readingResponse && ! "none".equals(m_attachmentMode))
                  {
                    ref = UUID.generate().toString();
                  }
                  if (ref != null)
                  {
                    IAttachmentReceiving attachmentHandler = m_attachmentsHandler.receivingAttachment(ref);
                    // The element text is base64. Encoding it as UTF-8 leaves each base64
                    // character as one byte, which the stream then decodes into the attachment.
                    m_attachmentWriter = new OutputStreamWriter(getDecodingOutputStream(attachmentHandler.getOutputStream()), "UTF-8");
                    if (m_attributes == null)
                    {
                      m_attributes = new AttributeListImpl();
                    }
                    else
                    {
                      m_attributes.removeAttribute("ref");
                    }
                    // The ref reported by the attachments handler replaces the incoming one.
                    m_attributes.addAttribute("ref", null, attachmentHandler.getRef());
                  }
                }
              }
              catch (ReasonException exception)
              {
                SAXException saxException = new SAXException(exception);
                saxException.initCause(exception);
                throw saxException;
              }
            }
          }

          // Only the first element supplies the attachments mode and client information. Because
          // the Attachment check runs first, m_attachmentMode is still unset while that element is
          // handled.
          if ( ! m_processedRootElement)
          {
            String attachmentMode;
            if (m_attributes == null)
            {
              attachmentMode = null;
              m_clientInfo = null;
            }
            else
            {
              attachmentMode = m_attributes.getValue("attachments");
              m_clientInfo = ClientInfo.fromAttributes(m_attributes, m_defaultLicensedProduct, ClientInfo.getCurrentRoute());
            }
            m_attachmentMode = attachmentMode;
            m_processedRootElement = true;
          }

          // The handler never receives null attributes.
          m_currentHandler.startElement(qualifiedElementName, 
            m_attributes == null ? EmptyAttributeList.INSTANCE : m_attributes);
          m_currentEvent = 0;
          return false;
        }

        case STATE_ATTRIBUTE_VALUE:
        {

          if (result != 0)
          {
            m_attributeValue.append((char) result);
            break;
          }
          if (m_attributes == null)
            m_attributes = new AttributeListImpl();
          m_attributes.addAttribute(m_attributeName.toString(), null, m_attributeValue.toString());
          m_attributeName.setLength(0);
          m_attributeValue.setLength(0);
          m_state = STATE_ATTRIBUTE_NAME;
          break;
        }

        default:
          throw new SAXException("Invalid state");
      }
    }

    return false;
  }

  /**
   * Handle start fatal event.
   *
   * @param aReader Reader.
   * @param aFirst  First time.
   * @throws SAXException If error.
   */
  private void startFatal(Reader aReader, boolean aFirst) throws SAXException
  {
    // The code is complete at once. Later events build a Reason through the unmarshaller instead
    // of reaching the original handler, until 'f'.
    m_currentEvent = 0;
    try
    {
      m_currentHandler = TinyXMLUnMarshaller.asDocumentHandler(TinyClasses.Reason.class);
    }
    catch (Exception exception)
    {
      SAXException saxException = new SAXException(exception);
      saxException.initCause(exception);
      throw saxException;
    }
  }

  /** This is used internally by the reader to check that there are enough bytes left to read
   * Character(s).
   */
  private final static class CharsetReader extends Reader
  {

    /**
     * Byte buffer.
     */
    private final ByteBuffer    m_byteBuffer;

    /**
     * Character buffer.
     */
    private final CharBuffer    m_characterBuffer;

    /**
     * Charset decoder.
     */
    private final CharsetDecoder m_charsetDecoder;

    /**
     * Decodes one character per read from a fixed byte range.
     */
    public CharsetReader(Charset aCharset, byte[] aBuffer, int aOffset, int aLength)
    {
      m_charsetDecoder = aCharset.newDecoder();
      m_byteBuffer = ByteBuffer.wrap(aBuffer, aOffset, aLength);
      m_characterBuffer = CharBuffer.allocate(2);
      // An empty buffer means no decoded character is waiting to be returned.
      m_characterBuffer.limit(0);
    }

    public int bytesRemaining()
    {
      return m_byteBuffer.remaining();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
      // Do nothing

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException
    {
      // The second half of a surrogate pair is returned before more bytes are decoded.
      if (m_characterBuffer.hasRemaining())
        return m_characterBuffer.get();
      m_characterBuffer.clear();
      m_characterBuffer.limit(1);
      // endOfInput is false, so a partial multi-byte sequence stays in m_byteBuffer instead of
      // being reported as malformed.
      CoderResult result = m_charsetDecoder.decode(m_byteBuffer, m_characterBuffer, false);
      if (result.isError())
        result.throwException();
      // A character outside the basic plane needs room for two chars.
      if (result.isOverflow() && m_characterBuffer.position() == 0)
      {
        m_characterBuffer.limit(2);
        result = m_charsetDecoder.decode(m_byteBuffer, m_characterBuffer, false);
        if (result.isError())
          result.throwException();
      }
      // Any decoded chars mean a character was produced; otherwise too few bytes remain and -1 is
      // returned.
      m_characterBuffer.flip();
      if (m_characterBuffer.hasRemaining())
      {
        return m_characterBuffer.get();
      }
      return -1;
    }

    /**
     * {@inheritDoc}
     * @throws IOException never.
     */
    @Override
    public int read(char[] aCBuf, int aOffset, int aLength) throws IOException
    {
      return 0;
    }

    /**
     * {@inheritDoc}
     * @throws IOException Never.
     */
    @Override
    public boolean ready() throws IOException
    {
      // Bytes left do not guarantee a whole character, so read may still return -1.
      return m_characterBuffer.hasRemaining() || m_byteBuffer.remaining() > 0;
    }

  }

  /** This is a writer for any DocumentHandler.
   */
  private final static class DocumentHandlerWriter extends Writer
  {

    /** The DocumentHandler.
     */
    private DocumentHandler m_handler;

    /**
     * Constructor.
     * @param aHandler a Document handler.
     */
    public DocumentHandlerWriter(DocumentHandler aHandler)
    {
      // Turns writes into characters() calls. close and flush do nothing, so closing it at element
      // end sends no event.
      m_handler = aHandler;
    }

    /**
     * {@inheritDoc}
     * @throws IOException Never.
     */
    @Override
    public void close() throws IOException
    {
      // Do nothing.
    }

    /**
     * {@inheritDoc}
     * @throws IOException Never.
     */
    @Override
    public void flush() throws IOException
    {
      // Do nothing.
    }

    /**
     * {@inheritDoc}
     * @see java.io.Writer#write(char[])
     * @throws IOException If the handler throws a SAX Exception.
     */
    @Override
    public void write(char[] aCbuf) throws IOException
    {
      try
      {
        m_handler.characters(aCbuf, 0, aCbuf.length);
      }
      catch (SAXException exception)
      {
        // Writer methods may throw only IOException, so the SAXException becomes its cause.
        IOException ioException = new IOException();
        ioException.initCause(exception);
        throw ioException;
      }
    }

    /**
     * {@inheritDoc}
     * @see java.io.Writer#write(char[], int, int)
     * @throws IOException If the handler throws a SAX Exception.
     */
    @Override
    public void write(char[] aCbuf, int aOff, int aLen) throws IOException
    {
      try
      {
        m_handler.characters(aCbuf, aOff, aLen);
      }
      catch (SAXException exception)
      {
        IOException ioException = new IOException();
        ioException.initCause(exception);
        throw ioException;
      }
    }

    /**
     * {@inheritDoc}
     * @see java.io.Writer#write(int)
     * @throws IOException If the handler throws a SAX Exception.
     */
    @Override
    public void write(int aC) throws IOException
    {
      try
      {
        m_handler.characters(new char[]
        {
          (char) aC
        }, 0, 1);
      }
      catch (SAXException exception)
      {
        IOException ioException = new IOException();
        ioException.initCause(exception);
        throw ioException;
      }
    }

    /**
     * {@inheritDoc}
     * @see java.io.Writer#write(java.lang.String)
     * @throws IOException If the handler throws a SAX Exception.
     */
    @Override
    public void write(String aStr) throws IOException
    {
      try
      {
        m_handler.characters(aStr.toCharArray(), 0, aStr.length());
      }
      catch (SAXException exception)
      {
        IOException ioException = new IOException();
        ioException.initCause(exception);
        throw ioException;
      }
    }

    /**
     * {@inheritDoc}
     * @see java.io.Writer#write(java.lang.String, int, int)
     * @throws IOException If the handler throws a SAX Exception.
     */
    @Override
    public void write(String aStr, int aOff, int aLen) throws IOException
    {
      try
      {
        m_handler.characters(aStr.toCharArray(), aOff, aLen);
      }
      catch (SAXException exception)
      {
        IOException ioException = new IOException();
        ioException.initCause(exception);
        throw ioException;
      }

    }

  }
}
