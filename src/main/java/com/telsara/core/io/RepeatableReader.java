package com.telsara.core.io;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that delegates to another reader and supports unreading
 * a single character (read once, unread once).
 *
 */
public final class RepeatableReader extends Reader
{

   /**
    * The reader to which read actions are delegated.
    */
   private final Reader m_reader;

   /**
    * Buffer for unread.
    */
   private Character m_buffer;

   /**
    * The last char.
    */
   private Character m_lastChar;

   /**
    * Create a repeatable reader around the given reader.
    */
   public RepeatableReader(final Reader r)
   {

      m_reader = r;

   }

   /**
    * Clears the unread state and closes the underlying reader.
    */
   public void close() throws IOException
   {
      m_buffer = null;
      m_lastChar = null;
      m_reader.close();
   }

   /**
    * Delegates to reader.
    *
    * @see Reader#read(char[], int, int)
    */
   public int read(final char[] cbuf, int off, int len) throws IOException
   {
      int add = 0;
      if (m_buffer != null)
      {
         // The replayed char takes the first slot, so the delegate fills one fewer. If len was 1,
         // the delegate is asked for 0 chars.
         cbuf[off] = m_buffer;
         m_buffer = null;
         add++;
         off++;
         len--;
      }
      final int c = m_reader.read(cbuf, off, len);
      if (c != -1)
      {
         // Remembers the last char handed out so unread() can replay it. When the delegate
         // returned 0, this is the replayed char at off - 1.
         m_lastChar = cbuf[off + c - 1];
         return c + add;
      }
      // If the delegate is at end but a replayed char was delivered, 1 is returned instead of -1.
      return add == 0 ? -1 : add;
   }

   /**
    * Unread one character. Only one character can be unread at any one time. Once it has been unread it should also be re-read. Bad
    * things can happen if it is not re-read.
    *
    * @throws IOException if an already unread character is unread.
    */
   public void unread() throws IOException
   {
      if (m_buffer != null)
      {
         throw new IOException("Can't unread more than one character");
      }
      // m_lastChar is cleared, so calling unread() again before another read throws. An unread()
      // before any read stores null and has no effect.
      m_buffer = m_lastChar;
      m_lastChar = null;
   }

}
