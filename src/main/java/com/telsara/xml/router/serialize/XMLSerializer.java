package com.telsara.xml.router.serialize;

/**
 * Serializes SAX events as XML text to the output character or byte stream,
 * formatted as the output format asks. The Xerces XML serializer does the
 * work; it writes out and flushes the output stream at the end of the
 * document, so callers need not flush the writer they hand in.
 */
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer implements Serializer {

    /**
     * Constructs a new serializer with the default output format. The output
     * stream must be set before serializing.
     */
    public XMLSerializer() {
        super();
    }

    /**
     * Constructs a new serializer with the given output format. The output
     * stream must be set before serializing.
     */
    public XMLSerializer( OutputFormat format ) {
        super( format );
    }

    /**
     * Specify the output format to use.
     */
    public void setOutputFormat( OutputFormat format ) {
        super.setOutputFormat( format );
    }

}
