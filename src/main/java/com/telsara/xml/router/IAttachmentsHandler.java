/*
 * Looks up attachments by reference and returns the sending or the receiving side. Either lookup
 * may throw ReasonException.
 */
package com.telsara.xml.router;

import com.telsara.core.ReasonException;

public interface IAttachmentsHandler
{
    public IAttachmentSending sendingAttachment(String ref)
        throws ReasonException;
    
    public IAttachmentReceiving receivingAttachment(String ref) 
        throws ReasonException;
}
