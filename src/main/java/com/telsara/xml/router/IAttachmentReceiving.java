package com.telsara.xml.router;

import com.telsara.core.ReasonException;

import java.io.OutputStream;

/**
 * An attachment being received: gives an output stream to write its content
 * to, and its reference.
 */
public interface IAttachmentReceiving {

    /**
     * @throws ReasonException
     * @return OutputStream
     * 
     */
    public OutputStream getOutputStream() throws ReasonException;

    /**
     * Returns the reference of the attachment.
     */
    public String getRef();

}
