/*
 * Streams raw attachment bytes through a Base64OutputStream in ENCODE mode. The stream's output is
 * decoded into characters with the configured encoding and delivered as characters() calls to a
 * SAX DocumentHandler. Callers pass each chunk to translate and then call eof.
 */
package com.telsara.xml.router;

import com.telsara.core.io.Base64OutputStream;
import com.telsara.core.io.Base64StreamOption;
import com.telsara.xml.Configuration;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

final class AttachmentBase64Encoder {
    private OutputStream m_out;
    
    private static final class DocumentHandlerOutputStream
    extends OutputStream {
        private DocumentHandler m_handler;

        DocumentHandlerOutputStream(DocumentHandler handler) {
            this.m_handler = handler;
        }

        @Override
        public void write(int b) throws IOException {
            // Single bytes go through the array overload, so each one becomes a separate
            // characters() call.
            this.write(new byte[]{(byte)b});
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            Charset cs = Charset.forName(Configuration.ENCODING.getValue());
            CharBuffer cb = cs.decode(ByteBuffer.wrap(b, off, len));
            try {
                // The buffer returned by decode starts at position zero, so its array offset plus
                // its remaining length covers exactly the decoded text.
                this.m_handler.characters(cb.array(), cb.arrayOffset(), cb.length());
            }
            catch (SAXException e) {
                // OutputStream methods may only throw IOException, so the SAXException is attached
                // as the cause and unwrapped again in translate and eof.
                IOException x = new IOException();
                x.initCause(e);
                throw x;
            }
        }
    }
    
    
    AttachmentBase64Encoder(DocumentHandler handler) {
        this.m_out = new Base64OutputStream(new DocumentHandlerOutputStream(handler), Base64StreamOption.ENCODE);
    }
    
    void translate(byte[] bytes, int offset, int binaryLength) throws SAXException {
        try {
            this.m_out.write(bytes, offset, binaryLength);
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }
    
    /**
     * Flushes the encoding stream without closing it.
     */
    void eof() throws SAXException {
        try {
            this.m_out.flush();
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
