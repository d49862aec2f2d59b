package com.telsara.xml.router;

import com.telsara.core.ReasonException;

import java.io.InputStream;

/**
 * An attachment being sent: gives an input stream to read its content from,
 * and its length.
 */
public interface IAttachmentSending {

    /**
     * @throws ReasonException
     * @return InputStream
     * 
     */
    public InputStream getInputStream() throws ReasonException;
    
    /** Gets the length of the content.
     */
    public int getLength();
}
