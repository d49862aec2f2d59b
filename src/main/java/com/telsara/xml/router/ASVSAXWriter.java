package com.telsara.xml.router;

import com.telsara.core.ReasonException;
import com.telsara.core.UUID;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.io.Base64InputStream;
import com.telsara.core.io.Base64StreamOption;
import com.telsara.core.io.StringReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

public class ASVSAXWriter
implements DocumentHandler {
    public static final char START_DOCUMENT = 'S';
    public static final char START_ELEMENT = 's';
    public static final char END_DOCUMENT = 'E';
    public static final char END_ELEMENT = 'e';
    public static final char END_FATAL = 'f';
    public static final char START_FATAL = 'F';
    public static final char END_SERVER = 'Z';
    public static final char NULL = '\u0000';
    public static final String ELEMENT_ATTACHMENT = "Attachment";
    public static final String ATTR_ATTACHMENTS = "attachments";
    public static final String ATTR_ATTACHMENTS_NONE = "none";
    public static final String ATTR_ATTACHMENTS_EMBEDDED = "embedded";
    public static final String ATTR_ATTACHMENTS_FILE = "file";
    public static final String ATTR_ATTACHMENT_REF = "ref";
    protected static final String BINARY_DATA_TEXT_ENCODING = "UTF-8";
    private boolean m_endServer;
    private boolean m_processedRootElement;
    private Writer m_writer;
    private boolean m_acceptingCharacterData;
    private AttributeList m_rootAttributes;
    private AttributeListImpl m_attachmentAttributes;
    private IAttachmentsHandler m_attachmentsHandler;
    private IAttachmentSending m_attachment;
    private boolean m_stripNamespaceMarkup;
    
    private CharacterBuffer m_charBuffer;

    static String getLocalName(String qname) {
        int i;
        String name = qname;
        if ((i = name.indexOf(58)) != -1) {
            name = name.substring(i + 1);
        }
        return name;
    }

    public ASVSAXWriter(OutputStream out, String encoding, AttributeList attributes, IAttachmentsHandler attachmentsHandler, boolean writingResponse) throws UnsupportedEncodingException {
        this(out, encoding, attributes, attachmentsHandler, writingResponse, true);
    }

    public ASVSAXWriter(OutputStream out, String encoding, AttributeList rootAttributes, IAttachmentsHandler attachmentsHandler, boolean writingResponse, boolean stripNamespaceMarkup) throws UnsupportedEncodingException {
       this (new OutputStreamWriter(out, encoding), rootAttributes, attachmentsHandler, writingResponse, stripNamespaceMarkup, false);
    }
    
    public ASVSAXWriter(OutputStream out, String encoding, AttributeList rootAttributes, IAttachmentsHandler attachmentsHandler, boolean writingResponse, boolean stripNamespaceMarkup, boolean trimEnabled) throws UnsupportedEncodingException {
        this (new OutputStreamWriter(out, encoding), rootAttributes, attachmentsHandler, writingResponse, stripNamespaceMarkup, trimEnabled);
    }

    public ASVSAXWriter(Writer writer, AttributeList attributes) {
        this(writer, attributes, null, false, true, false);
    }

    private ASVSAXWriter(Writer writer, AttributeList rootAttributes, IAttachmentsHandler attachmentsHandler, boolean writingResponse, boolean stripNamespaceMarkup, boolean trimEnabled) {
        this.m_writer = writer;
        this.m_rootAttributes = rootAttributes;
        this.m_attachmentsHandler = attachmentsHandler;
        this.m_stripNamespaceMarkup = stripNamespaceMarkup;
        this.m_charBuffer = new CharacterBuffer(8192, trimEnabled);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (this.m_acceptingCharacterData) {
            try {
                if (this.m_attachment != null) {
                    Diagnostics.diagnosticMessage(0, "Expected no character data but received '" + new String(ch, 
                                                                                                              start, length) + "'", this);
                }
                
                this.m_charBuffer.append(ch, start, length);
            } catch (IOException x) {
                throw new ASVSAXWriterException(x);
            }
        } else if (!ASVSAXWriter.isWhite(ch, start, length)) {
            throw new ASVSAXWriterException(new IllegalStateException("Mixed content is not permitted."));
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            this.m_writer.write(this.m_endServer ? 90 : 69);
            this.m_writer.flush();
        }
        catch (IOException x) {
            throw new ASVSAXWriterException(x);
        }
    }

    @Override
    public void endElement(String qname) throws SAXException {
        String name = ASVSAXWriter.getLocalName(qname);
        this.m_acceptingCharacterData = false;
        try {
            Reader reader;
            char[] buff;
            int read;
            if ("Attachment".equals(name)) {
                this.m_writer.write(115);
                this.m_writer.write(this.m_stripNamespaceMarkup ? name : qname);
                this.m_writer.write(0);
                String ref = this.m_attachmentAttributes.getValue("ref");
                if (ref == null && this.m_charBuffer.length() > 0L) {
                    ref = UUID.generate().toString();
                    this.m_attachmentAttributes.addAttribute("ref", null, ref);
                }
                this.write(this.m_attachmentAttributes);
                this.m_attachmentAttributes = null;
                this.m_writer.write(0);
                this.m_writer.write(101);
                if (this.m_attachment != null) {
                    try {
                        reader = new InputStreamReader(this.getEncodingInputStream(this.m_attachment.getInputStream()), "UTF-8");
                    }
                    catch (ReasonException x) {
                        throw new ASVSAXWriterException(x);
                    }
                    this.m_attachment = null;
                } else {
                    reader = this.m_charBuffer.getReader();
                }
                buff = new char[8192];
                try {
                    while ((read = reader.read(buff)) != -1) {
                        this.m_writer.write(buff, 0, read);
                    }
                } finally {
                    reader.close();
                }
            } else {
                this.m_writer.write(101);
                this.m_charBuffer.write(this.m_writer);
            }
            this.m_writer.write(0);
            this.m_charBuffer.clear();
        }
        catch (IOException x) {
            this.m_charBuffer.clear();
            throw new ASVSAXWriterException(x);
        }
    }

    public void endServer() {
        this.m_endServer = true;
    }

    private InputStream getEncodingInputStream(InputStream in) {
        return new Base64InputStream(in, Base64StreamOption.ENCODE);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void sendFatal(TinyClasses.Reason reason) throws SAXException {
        try {
            this.m_writer.write(70);
            TinyXMLMarshaller.marshall("Reason", reason, this);
            this.m_writer.write(102);
        }
        catch (Exception x) {
            throw new ASVSAXWriterException(x);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
        try {
            this.m_writer.write(83);
            this.m_processedRootElement = false;
        }
        catch (IOException e) {
            throw new ASVSAXWriterException(e);
        }
    }

    @Override
    public void startElement(String qname, AttributeList atts) throws SAXException {
        String name = ASVSAXWriter.getLocalName(qname);
        
        if(! this.m_charBuffer.isWhite()){
            this.m_charBuffer.clear();
            throw new ASVSAXWriterException(new IllegalStateException("Mixed content is not permitted."));  
        }
        
        this.m_charBuffer.clear();
        this.m_acceptingCharacterData = true;
        try {
            if ("Attachment".equals(name)) {
                this.m_attachmentAttributes = new AttributeListImpl(atts);
                String ref = this.m_attachmentAttributes.getValue("ref");
                if (ref == null) {
                    this.m_attachment = null;
                } else {
                    this.m_attachment = this.m_attachmentsHandler.sendingAttachment(ref);
                }
            } else {
                this.m_writer.write(115);
                this.m_writer.write(this.m_stripNamespaceMarkup ? name : qname);
                this.m_writer.write(0);
                if (!this.m_processedRootElement) {
                    this.write(this.m_rootAttributes);
                    this.m_processedRootElement = true;
                    if (Diagnostics.diagnosticsEnabled(3, this.getClass())) {
                        this.diagnoseRootElement(this.m_stripNamespaceMarkup ? name : qname, this.m_rootAttributes, atts);
                    }
                    atts = this.clearAttributes(atts, this.m_rootAttributes);
                }
                this.write(atts);
                this.m_writer.write(0);
            }
        }
        catch (IOException x) {
            throw new ASVSAXWriterException(x);
        }
        catch (ReasonException x) {
            throw new ASVSAXWriterException(x);
        }
    }

    private void diagnoseRootElement(String name, AttributeList rootAttributes, AttributeList incomingAttributes) {
        StringBuilder sb = new StringBuilder("ASVSAXWriter Root Element: <");
        sb.append(name);
        int i = 0;
        while (rootAttributes != null && i < rootAttributes.getLength()) {
            sb.append(' ');
            sb.append(rootAttributes.getName(i));
            sb.append("=\"");
            sb.append(rootAttributes.getValue(i));
            sb.append('\"');
            ++i;
        }
        if (incomingAttributes != null) {
            sb.append(" | ");
            for (i = 0; i < incomingAttributes.getLength(); ++i) {
                sb.append(' ');
                sb.append(incomingAttributes.getName(i));
                sb.append("=\"");
                sb.append(incomingAttributes.getValue(i));
                sb.append('\"');
            }
        }
        sb.append(">");
        Diagnostics.diagnosticMessage(3, sb.toString(), this.getClass());
    }

    private AttributeList clearAttributes(AttributeList subject, AttributeList omitThese) {
        String name;
        int i;
        if (omitThese == null || subject == null) {
            return subject;
        }
        boolean hasDuplicates = false;
        i = omitThese.getLength() - 1;
        while (i >= 0) {
            if (subject.getValue(omitThese.getName(i)) != null) {
                hasDuplicates = true;
                break;
            }
            --i;
        }
        if (!hasDuplicates) {
            return subject;
        }
        AttributeListImpl ret = new AttributeListImpl();
        int subjectLength = subject.getLength();
        for (i = 0; i < subjectLength; ++i) {
            String overrideValue;
            String value;
            name = subject.getName(i);
            overrideValue = omitThese.getValue(name);
            if (overrideValue == null) {
                ret.addAttribute(name, subject.getType(i), subject.getValue(i));
                continue;
            }
            value = subject.getValue(i);
            if (overrideValue.equals(value)) continue;
            Diagnostics.diagnosticMessage(1, "Request overriding attribute '" + name + "'. " + "Request value='" + value + "', " + "new value='" + overrideValue + "'", this.getClass());
        }
        return ret;
    }

    private void write(AttributeList atts) throws IOException {
        int c;
        if (atts != null) {
            c = atts.getLength();
            for (int i = 0; i < c; ++i) {
                String name = atts.getName(i);
                if (this.m_stripNamespaceMarkup && name.startsWith("xmlns") && !name.equals("xmlns:xsi")) continue;
                String value = atts.getValue(i);
                this.m_writer.write(name);
                this.m_writer.write(0);
                this.m_writer.write(value);
                this.m_writer.write(0);
            }
        }
    }

    static final boolean isWhite(char c) {
        switch (c) {
            case ' ':
            case '\t':
            case '\n':
            case '\r': {
                return true;
            }
        }
        return false;
    }

    static final boolean isWhite(char[] c, int start, int length) {
        for (int i = 0; i < length; ++i) {
            if (ASVSAXWriter.isWhite(c[start + i])) continue;
            return false;
        }
        return true;
    }

    /**
     * Collects character data in memory and spills it to a temporary file
     * once it grows beyond the configured size.
     */
    private static class CharacterBuffer {
        private static final String CHARSET = "UTF-8";
        private long m_maxMemSize;
        private Writer m_tempWriter;
        private StringBuilder m_stringBuffer;
        private File m_tempFile;
        private long m_tempFileSize;
        private boolean m_white;
        private boolean m_trimEnabled;

        
        public CharacterBuffer(int maxMemSize, boolean trimEnabled) {
            m_maxMemSize = maxMemSize;
            m_tempFileSize = 0L;
            m_tempFile = null;
            m_tempWriter = null;
            m_stringBuffer = new StringBuilder();
            m_white = true;
            m_trimEnabled = trimEnabled;
        }

        public void append(char[] ch, int start, int length) throws IOException {
            if (this.m_white) {
                for (int i = 0; i < length; ++i) {
                    if (ASVSAXWriter.isWhite(ch[start + i])) continue;
                    this.m_white = false;
                    break;
                }
            }
            if (this.m_tempFile == null && (long)(this.m_stringBuffer.length() + length) >= this.m_maxMemSize) {
                this.m_tempFile = File.createTempFile("CharacterBuffer", "");
                this.m_tempWriter = new OutputStreamWriter(new FileOutputStream(this.m_tempFile), CHARSET);
                this.m_tempWriter.write(this.m_stringBuffer.toString());
                this.m_tempFileSize = this.m_stringBuffer.length();
                this.m_stringBuffer.setLength(0);
            }
            if (this.m_tempFile != null) {
                this.m_tempWriter.write(ch, start, length);
                this.m_tempFileSize += (long)length;
            } else {
                this.m_stringBuffer.append(ch, start, length);
            }
        }

        public void clear() {
            this.m_stringBuffer.setLength(0);
            if (this.m_tempFile != null) {
                try {
                    this.m_tempWriter.close();
                }
                catch (IOException x) {
                    Diagnostics.diagnosticMessage(1, "Unable to close temporary file.", this);
                }
                this.m_tempFileSize = 0L;
                this.m_tempFile.delete();
                this.m_tempFile = null;
            }
            this.m_white = true;
        }

        public Reader getReader() throws IOException {
            if (this.m_tempFile != null) {
                this.m_tempWriter.flush();
                this.m_tempWriter.close();
                return new InputStreamReader(new FileInputStream(this.m_tempFile), CHARSET);
            }
            return new StringReader(this.m_stringBuffer.toString());
        }

        public long length() {
            if (this.m_tempFile != null) {
                return this.m_tempFileSize;
            }
            return this.m_stringBuffer.length();
        }

        public void write(Writer w) throws IOException {
            if (this.m_tempFile != null) {
                this.m_tempWriter.flush();
                this.m_tempWriter.close();
                char[] data = new char[8192];
                Reader reader = new InputStreamReader(new FileInputStream(this.m_tempFile), CHARSET);
                try {
                    int count;
                    if (this.m_trimEnabled) {
                        StringBuilder pending = new StringBuilder();
                        boolean started = false;
                        while ((count = reader.read(data)) != -1) {
                            for (int i = 0; i < count; ++i) {
                                char c = data[i];
                                if (c <= ' ') {
                                    if (started) {
                                        pending.append(c);
                                    }
                                } else {
                                    started = true;
                                    if (pending.length() > 0) {
                                        w.write(pending.toString());
                                        pending.setLength(0);
                                    }
                                    w.write(c);
                                }
                            }
                        }
                    } else {
                        while ((count = reader.read(data)) != -1) {
                            w.write(data, 0, count);
                        }
                    }
                }
                finally {
                    reader.close();
                    this.clear();
                }
            } else {
                if (this.m_trimEnabled) {
                    w.write(m_stringBuffer.toString().trim());
                } else {
                    w.write(this.m_stringBuffer.toString());
                }
                
            }
        }

        @Override
        public String toString() {
            StringBuilder buff = new StringBuilder();
            if (this.m_tempFile != null) {
                buff.append("[");
                buff.append(this.m_tempFile.getAbsolutePath());
                buff.append("]");
            } else {
                buff.append(this.m_stringBuffer);
            }
            return buff.toString();
        }

        public boolean isWhite() {
            return this.m_white;
        }
    }
}
