/*
 * Passes bytes to a wrapped stream and, after each write, flush or close succeeds there, tells an
 * optional listener. A listener's ReasonException is rethrown as an IOException carrying it as the
 * cause. If the wrapped stream throws, no listener call is made.
 */
package com.telsara.core.io;

import com.telsara.core.ReasonException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NotifyingOutputStream extends FilterOutputStream
{

   public interface IListener
   {

      void onWrite() throws ReasonException;

      void onClose() throws ReasonException;

      void onFlush() throws ReasonException;

   }

   /**
    * May be null, in which case every fire method does nothing.
    */
   private IListener m_listener;

   public NotifyingOutputStream(OutputStream out, IListener listener)
   {

      super(out);

      m_listener = listener;

   }

   public void close() throws IOException
   {

      // FilterOutputStream.close flushes through this class's flush first, so onFlush fires before
      // onClose.
      super.close();
      fireClose();

   }

   public void flush() throws IOException
   {

      super.flush();
      fireFlush();

   }

   public void write(byte[] b, int off, int len) throws IOException
   {

      // The inherited array write calls write(int) for each byte, so onWrite fires once per byte
      // and once more here: writing 3 bytes this way fires it 4 times.
      super.write(b, off, len);
      fireWrite();

   }

   public void write(byte[] b) throws IOException
   {

      // The inherited call goes through write(b, 0, b.length), so a 3-byte array fires onWrite 5
      // times in all.
      super.write(b);
      fireWrite();

   }

   public void write(int b) throws IOException
   {

      super.write(b);
      fireWrite();

   }

   private void fireClose() throws IOException
   {

      if (m_listener != null)
      {
         try
         {
            m_listener.onClose();
         }
         catch (final ReasonException e)
         {
            final IOException x = new IOException("Failed to notify listener of the closure of this stream.");
            x.initCause(e);
            throw x;
         }
      }

   }

   private void fireFlush() throws IOException
   {

      if (m_listener != null)
      {
         try
         {
            m_listener.onFlush();
         }
         catch (final ReasonException e)
         {
            final IOException x = new IOException("Failed to notify listener of the flushing of this stream.");
            x.initCause(e);
            throw x;
         }
      }

   }

   private void fireWrite() throws IOException
   {

      if (m_listener != null)
      {
         try
         {
            m_listener.onWrite();
         }
         catch (final ReasonException e)
         {
            final IOException x = new IOException("Failed to notify listener of the writing to this stream.");
            x.initCause(e);
            throw x;
         }
      }

   }

}
