package com.telsara.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility for mapping network drives.
 *
 */
public final class NetworkDriveMapper
{
    /**
     * Remove a mapped network drive.
     * @param    drive        drive letter to map (eg "j:")
     * @exception Exception    if unable to remove drive mapping
     */
    public static final void unmap(String drive) throws Exception
    {
        // A null share makes map perform only the delete step.
        map(drive,null);
    }

    /**
     * Add a new mapped drive.
     * @param    drive        drive letter to map (eg "j:")
     * @param    share        path to share to map to eg "\\server\share"
     * @exception Exception    if unable to add drive mapping
     */
    public static final void map(String drive, String share) throws Exception
    {
        if (drive == null)
        {
            return;
        }

        // A bare letter such as "j" becomes "j:".
        if(drive.length()==1)
        {
            drive += ":";
        }
        Process       process;
        ProcessBuilder    processBuilder;
        InputStream    in;
        int        c;

        processBuilder = new ProcessBuilder();
        // Merging stderr into stdout lets one read loop drain all output, and the child cannot
        // stall on an unread error pipe.
        processBuilder.redirectErrorStream(true);
        List<String> command = new ArrayList<String>();
        command.add( "net");        //$NON-NLS-1$
        command.add( "use");        //$NON-NLS-1$
        command.add( drive);
        // Any existing mapping is removed before mapping, and /yes answers any confirmation
        // prompt.
        command.add( "/delete");    //$NON-NLS-1$
        command.add( "/yes");        //$NON-NLS-1$
        processBuilder.command( command);
        StringBuilder   outputString = new StringBuilder( command.toString());

        process=processBuilder.start();
        in=process.getInputStream();

        while((c=in.read())!=-1)
        {
            // Control characters become '.' so the output fits on one line in the exception
            // message.
            outputString.append(   Character.isISOControl(c)?
                    '.':
                    (char)c);
        }
        in.close();

        int result = process.waitFor();
        process.destroy();

        // When unmapping, a failed delete is an error. When mapping, it is ignored because the
        // drive may simply not have been mapped.
        if(share==null)
        {
            if( result!=0)
            {
                throw new Exception(outputString.toString());
            }
            else
            {
                return;
            }
        }

        if(result==0)
        {
            // The delete output is kept only when it failed, so a later error message shows both
            // steps.
            outputString.setLength(0);
        }
        command.clear();
        command.add( "net");    //$NON-NLS-1$
        command.add( "use");    //$NON-NLS-1$
        command.add( drive);
        command.add(share.replace('/','\\'));
        command.add( "/persistent:no");    //$NON-NLS-1$
        outputString.append( command);

        processBuilder.command( command);
        process=processBuilder.start();
        in=process.getInputStream();

        while((c=in.read())!=-1)
        {
            outputString.append(   Character.isISOControl(c)?
                    '.':
                    (char)c);
        }
        in.close();

        result = process.waitFor();
        process.destroy();

        if( result!=0)
        {
            throw new Exception(outputString.toString());
        }
    }

}
