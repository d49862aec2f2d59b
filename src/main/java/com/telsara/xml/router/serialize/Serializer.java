package com.telsara.xml.router.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;

/**
 * A serializer provides the ability to serialize to a SAX document handler or
 * a SAX content handler.
 */
interface Serializer {

    /**
     * Specify the output character stream.
     */
    public void setOutputCharStream( Writer writer );

    /**
     * Specify the output byte stream.
     */
    public void setOutputByteStream( OutputStream stream );

    /**
     * Specify the output format to use.
     */
    public void setOutputFormat( OutputFormat format );

    /**
     * Return a document handler whose input can be used to serialize into the
     * previously specified output stream.
     */
    public DocumentHandler asDocumentHandler() throws IOException;

    /**
     * Return a content handler whose input can be used to serialize into the
     * previously specified output stream.
     */
    public ContentHandler asContentHandler() throws IOException;

}
