package com.telsara.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Takes a YEnc encoded file as input (as byte[] only) and then decodes that
 * forwarding the decoded result onto the given output stream.
 *
 */
public final class YDecOutputStream extends FilterOutputStream
{

   private Checksum m_checkSum = new CRC32();
   /**
    * Set by '=' and kept across write calls, so an escape pair split between two writes still
    * decodes.
    */
   private boolean m_special;

   /**
    * Construct a new decoding stream to the given output stream.
    *
    * @param out the stream to forward decoded data to.
    */
   public YDecOutputStream(final OutputStream out)
   {
      super(out);
   }

   /**
    * Returns the current value of the YEnc cyclic redundancy check calculation for the data that has been decoded. When all data has been written, the data should match the crc value in the =yend line.
    *
    * @return the current checksum value.
    */
   public final long getChecksum()
   {
      return m_checkSum.getValue();
   }

   public void write(final byte[] b) throws IOException
   {
      write(b, 0, b.length);
   }

   public void write(final byte[] b, int off, final int len) throws IOException
   {
      for (int i = 0; i < len; i++)
      {
         int c = (b[off + i] & 0xff);
         switch (c)
         {
            // ignore these
            case YConstants.NULL:
            // CR, LF and NUL are line structure and never data, because the encoder always escapes
            // those values.
            case YConstants.CR:
            case YConstants.LF:
               break;
            case YConstants.EQ:
               m_special = true;
               break;
            default:
               if (m_special)
               {
                  // An escaped byte has 64 more added on top of the usual 42. For example, "=}" is
                  // 125 - 64 - 42 = 19, which the encoder escaped because 19 + 42 is '='.
                  c -= 64;
                  m_special = false;
               }
               c -= 42;
               // Wraps back into 0..255. For example, 16 - 42 = -26 becomes 230. The lowest
               // possible value, -106, also lands in range.
               if (c < 0)
               {
                  c += 256;
               }
               out.write(c);
               // The CRC covers decoded bytes, matching the encoder's CRC over its unencoded
               // input.
               m_checkSum.update(c);
         }
      }
   }

   public void write(final int b) throws IOException
   {
      // A single byte goes through the same path, so pending escape state applies to it.
      write(new byte[]{(byte)b});
   }
}
