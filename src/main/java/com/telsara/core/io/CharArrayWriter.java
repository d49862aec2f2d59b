package com.telsara.core.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * @see java.io.CharArrayWriter
 */
public class CharArrayWriter extends Writer
{

   /**
    * The buffer into which data is written.
    */
   private char m_buffer[];

   /**
    * The number of valid characters in the buffer.
    * <code>count</count> is always in the range <tt>0</tt>
    * through <tt>buf.length</tt>; elements
    * <tt>buf[0]</tt> through <tt>buf[count-1]</tt>
    * contain valid character data.
    */
   private int m_count;

   /**
    * Creates a new char array writer.
    */
   public CharArrayWriter()
   {

      // Default capacity is 32 chars. The buffer grows on demand, so this only affects how soon
      // the first copy happens.
      this(32);

   }

   /**
    * Creates a new CharArrayWriter with
    * the specified initial size.
    *
    * @param initialSize an int specifying the initial buffer
    * size.
    *
    * @exception IllegalArgumentException if initialSize
    * is negative
    */
   public CharArrayWriter(final int initialSize)
   {

      if (initialSize < 0)
      {
         throw new IllegalArgumentException("Negative initial size: " + initialSize);
      }
      m_buffer = new char[initialSize];

   }

   /**
    * Writes a character to the buffer.
    */
   public void write(final int c)
   {

      int newcount = m_count + 1;
      if (newcount > m_buffer.length)
      {
         // The new size is double the old size or exactly what is needed, whichever is larger.
         // With length 32, m_count 10 and a 40-char write, the new size is max(64, 50) = 64. With
         // an initial size of 0, doubling gives 0, so newcount wins.
         final char[] newbuf = new char[Math.max(m_buffer.length << 1, newcount)];
         System.arraycopy(m_buffer, 0, newbuf, 0, m_count);
         m_buffer = newbuf;
      }
      m_buffer[m_count] = (char)c;
      m_count = newcount;

   }

   /**
    * Writes characters to the buffer.
    *
    * @param c the data to be written
    * @param off       the start offset in the data
    * @param len       the number of chars that are written
    */
   public void write(final char[] c, final int off, final int len)
   {

      // The (off + len) < 0 term catches int overflow when off and len are both large positives.
      if ((off < 0) || (off > c.length) || (len < 0) ||
          ((off + len) > c.length) || ((off + len) < 0))
      {
         throw new IndexOutOfBoundsException();
      }
      else if (len == 0)
      {
         // A zero-length write is accepted even with off == c.length, and leaves the buffer
         // untouched.
         return;
      }
      int newcount = m_count + len;
      if (newcount > m_buffer.length)
      {
         final char[] newbuf = new char[Math.max(m_buffer.length << 1, newcount)];
         System.arraycopy(m_buffer, 0, newbuf, 0, m_count);
         m_buffer = newbuf;
      }
      System.arraycopy(c, off, m_buffer, m_count, len);
      m_count = newcount;

   }

   /**
    * Write a portion of a string to the buffer.
    *
    * @param str       String to be written from
    * @param off       Offset from which to start reading characters
    * @param len       Number of characters to be written
    */
   public void write(final String str, final int off, final int len)
   {

      // Bounds are not checked here; str.getChars throws for a bad range. The buffer may already
      // have grown by then, but m_count is only advanced after the copy succeeds.
      final int newcount = m_count + len;
      if (newcount > m_buffer.length)
      {
         final char[] newbuf = new char[Math.max(m_buffer.length << 1, newcount)];
         System.arraycopy(m_buffer, 0, newbuf, 0, m_count);
         m_buffer = newbuf;
      }
      str.getChars(off, off + len, m_buffer, m_count);
      m_count = newcount;

   }

   /**
    * Writes the contents of the buffer to another writer.
    *
    * @param out the output writer
    * @exception IOException If an I/O error occurs.
    */
   public void writeTo(final Writer out) throws IOException
   {

      // Only the m_count valid chars are passed on, never the spare capacity.
      out.write(m_buffer, 0, m_count);

   }

   /**
    * Does nothing.
    */
   public void flush()
   {
   }

   /**
    * Does nothing.
    */
   public void close()
   {
   }

   /**
    * Resets the buffer so that you can use it again
    * without throwing away the already allocated buffer.
    */
   public void reset()
   {

      // The array is kept. Old chars stay in it but lie beyond m_count, so they are overwritten by
      // later writes.
      m_count = 0;

   }

   /**
    * Returns a copy of input data.
    */
   public char[] toCharArray()
   {

      // The result is a separate array, so later writes or reset() do not change it.
      final char[] newbuf = new char[m_count];
      System.arraycopy(m_buffer, 0, newbuf, 0, m_count);
      return newbuf;

   }

   /**
    * Converts input data to a Reader.
    */
   public Reader getReader()
   {

      return new CharArrayReader(m_buffer, 0, m_count);

   }

   /**
    * Returns the current size of the buffer.
    */
   public int size()
   {

      return m_count;

   }

   /**
    * Converts input data to a string.
    */
   public String toString()
   {

      return new String(m_buffer, 0, m_count);

   }

}
