package com.telsara.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Wraps the given stream in a stream that when read, YEnc's on the fly. Note
 * that this is not very intelligent YEnc'ing and is really only suitable for
 * whole encoding (or if you know what you're doing).
 *
 */
public final class YEncInputStream extends FilterInputStream
{

   private boolean m_finished;
   private boolean m_hasPending;
   /**
    * Holds the second byte of an escape pair that did not fit in the caller's buffer.
    */
   private byte m_pending;
   private Checksum m_cs = new CRC32();

   /**
    * Construct a new YEncInputStream that reads unYEnc'd data from <tt>in</tt>.
    *
    * @param in the stream from which the unYEnc'd data will be read.
    */
   YEncInputStream(final InputStream in)
   {

      super(in);

   }

   /**
    * Returns the current value of the YEnc cyclic redundandcy check calculation for the data that has been read. When all data has been read, the data should match the crc value in the =yend line.
    * @return the current checksum value.
    */
   public final long getChecksum()
   {
      return m_cs.getValue();
   }

   public boolean markSupported()
   {
      return false;
   }

   public int read() throws IOException
   {
      final byte[] b = new byte[1];
      final int c = read(b);
      return c == -1 ? -1 : b[0] & 0xff;
   }

   public int read(final byte[] b) throws IOException
   {

      return read(b, 0, b.length);

   }

   public int read(final byte[] b, final int off, final int len) throws IOException
   {

      int i = 0;
      if (m_hasPending)
      {
         // A leftover escape byte from the previous call is always delivered first.
         b[off] = m_pending;
         i++;
         m_hasPending = false;
         if (m_finished)
         {
            // Input already ended, so only the leftover byte is returned. The next call returns
            // -1.
            return i;
         }
      }
      if (m_finished)
      {
         return -1;
      }
      while (i < len)
      {
         final int c = in.read();
         if (c != -1)
         {
            // The CRC is taken over the raw bytes before encoding, matching YDecOutputStream's CRC
            // over decoded bytes.
            m_cs.update(c);
            // Shift by 42, modulo 256. For example, 214 becomes 0 (NUL) and must be escaped.
            int o = (c + 42) % 256;
            switch (o)
            {
               case YConstants.NULL:
               case YConstants.LF:
               case YConstants.CR:
               case YConstants.EQ:
                  // Critical values become '=' followed by the value plus 64. For example, 224
                  // shifts to 10 (LF) and is sent as '=' then 74.
                  b[i + off] = YConstants.EQ;
                  i++;
                  o = (o + 64) % 256;
                  if (i < len)
                     b[i + off] = (byte)o;
                  else
                  {
                     m_pending = (byte)o;
                     m_hasPending = true;
                     // i now equals len, so the loop ends. The second byte is delivered on the
                     // next call.
                     continue;
                  }
                  i++;
                  break;
               default:
                  b[i + off] = (byte)o;
                  i++;
                  break;
            }
         }
         else
         {
            // Stays set, so later calls return -1 without reading in again once any leftover byte
            // is gone.
            m_finished = true;
            break;
         }
      }
      return i == 0 && m_finished ? -1 : i;

   }

}
