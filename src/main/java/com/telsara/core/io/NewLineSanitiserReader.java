/*
 * Turns the wrapped reader's text into lines that each end in a single '\n', whatever terminator
 * they had, adding one to a final line that had none. Each read serves characters from only one
 * buffered line and fetches the next when it runs out.
 */
package com.telsara.core.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class NewLineSanitiserReader extends Reader
{

   private final BufferedReader m_reader;
   private StringReader m_buffer;

   public NewLineSanitiserReader(Reader in)
   {

      m_reader = new BufferedReader(in);

   }

   public void close() throws IOException
   {

      m_reader.close();

   }

   public int read(char[] cbuf, int off, int len) throws IOException
   {

      if (m_buffer == null)
      {
         final String line = m_reader.readLine();
         if (line == null)
         {
            return -1;
         }
         else
         {
            m_buffer = new StringReader(line + '\n');
         }
      }
      final int c = m_buffer.read(cbuf, off, len);
      if (c == -1)
      {
         m_buffer = null;
         // The line is used up, so drop it and retry, which reads the next line or reports -1 at
         // end of input.
         return read(cbuf, off, len);
      }
      return c;

   }

}
