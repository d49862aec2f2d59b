/*
 * Converts attachment character data into bytes using the configured encoding and writes them
 * through a Base64OutputStream in DECODE mode onto the supplied stream.
 */
package com.telsara.xml.router;

import com.telsara.core.io.Base64OutputStream;
import com.telsara.core.io.Base64StreamOption;
import com.telsara.xml.Configuration;

import java.io.IOException;
import java.io.OutputStream;

final class AttachmentBase64Decoder {
    private OutputStream m_out;
    
    AttachmentBase64Decoder(OutputStream out) {
        this.m_out =  new Base64OutputStream(out, Base64StreamOption.DECODE);
    }
    
    void translate(char[] ch, int offset, int length) throws IOException {
        // The encoding name is read from Configuration on each call, so each chunk becomes one
        // write of its encoded bytes.
        this.m_out.write(new String(ch, offset, length).getBytes(Configuration.ENCODING.getValue()));    
    }
}
