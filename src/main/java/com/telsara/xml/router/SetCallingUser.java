package com.telsara.xml.router;

import com.telsara.core.IThreadLocal;
import com.telsara.core.ThreadData;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class attempts to set an existing port as the calling user.
 */
final class SetCallingUser implements PrivilegedExceptionAction<Object> {

    private String m_appServerPrincipal;
    private DataInputStream m_in;
    private DataOutputStream m_out;

    /**
     * Constructor.  
     * 
     * @param appServerPrincipal The Kerberos principal of the application server.
     * @param out The data output stream to the existing application server.
     * @param in The data input stream from the existing application server.
     */
    public SetCallingUser(String appServerPrincipal, OutputStream out, InputStream in) {

        m_appServerPrincipal = appServerPrincipal;
        m_in = new DataInputStream(in);
        m_out = new DataOutputStream(out);
    }

    /**
     * Sets the existing port as the calling user: runs the context setup on the given streams as
     * the subject of the current thread's single sign-on handler (no subject when the thread has
     * no data). The failure of the setup is thrown as is.
     *
     * @param appServerPrincipal The Kerberos principal of the application server.
     * @param out The output stream to the existing application server.
     * @param in The input stream from the existing application server.
     */
    static void invoke(String appServerPrincipal, OutputStream out, InputStream in) throws Exception {

        IThreadLocal tls = ThreadData.getInstance();
        Subject subject = (tls == null) ? null : tls.getSingleSignOnHandler().getSubject();
        try {
            Subject.doAs(subject, new SetCallingUser(appServerPrincipal, out, in));
        } catch (PrivilegedActionException x) {
            throw x.getException();
        }
    }

    /**
     * Runs the initiating side of a GSS-API context setup with mutual authentication, exchanging
     * length-prefixed tokens on the existing streams. Returns null once established, and any
     * failure propagates.
     */
    @Override
    public Object run() throws Exception {

        Oid kerberos = new Oid("1.2.840.113554.1.2.2");
        GSSManager mgr = GSSManager.getInstance();
        GSSName serverName = mgr.createName(m_appServerPrincipal, GSSName.NT_USER_NAME);
        GSSContext ctx = mgr.createContext(serverName, kerberos, null, GSSContext.DEFAULT_LIFETIME);
        try {
            ctx.requestMutualAuth(true);

            // The first initSecContext call takes an empty token.
            byte[] inToken = new byte[0];
            while (!ctx.isEstablished()) {
                byte[] outToken = ctx.initSecContext(inToken, 0, inToken.length);
                if (outToken != null) {
                    writeToken(outToken);
                }
                // The last token may complete the context with no reply to follow, so a reply is read
                // only while it is not yet established.
                if (!ctx.isEstablished()) {
                    inToken = readToken();
                }
            }
        } finally {
            ctx.dispose();
        }

        return null;
    }

    /**
     * A token is a 4-byte big-endian length followed by that many bytes. A negative length throws.
     * Above 65535 a warning is logged, but the token is still read.
     */
    private byte[] readToken() throws IOException {

        int length = m_in.readInt();
        if (length < 0 || length > 65535) {
            Diagnostics.diagnosticMessage(0, "Attempting to read a token with length " + length + " may result in failure. If you encounter problems, please check your Kerberos set-up.", this);
        }
        if (length < 0) {
            throw new IOException("Invalid token length " + length);
        }
        if (length <= 65535) {
            byte[] token = new byte[length];
            m_in.readFully(token);
            return token;
        }
        return readLargeToken(length);
    }

    /**
     * Reads in 64 KiB chunks so a large declared length is not allocated in full before the data
     * arrives. A length of 70000 reads as 65536 then 4464 bytes, or in more steps if read returns
     * short. End of stream throws EOFException.
     */
    private byte[] readLargeToken(int length) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(65536);
        byte[] chunk = new byte[65536];
        int remaining = length;
        while (remaining > 0) {
            int count = m_in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    private void writeToken(byte[] token) throws IOException {

        m_out.writeInt(token.length);
        m_out.write(token);
        // Flush so the server has the token before this side blocks reading the reply.
        m_out.flush();
    }
}
