package com.telsara.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Wraps the given stream in a stream that when writing to, YEnc's on the fly. Note
 * that this is not very intelligent YEnc'ing and is really only suitable for
 * whole encoding (or if you know what you're doing).
 *
 */
public final class YEncOutputStream extends FilterOutputStream
{

   /**
    * The checksum in use.
    */
   private final Checksum m_checkSum = new CRC32();

   /**
    * Construct a new YEncOutputStream will will forward onto <tt>out</tt>.
    *
    * @param out the stream to which all encoded data will be forwarded.
    */
   public YEncOutputStream(final OutputStream out)
   {

      super(out);

   }

   /**
    * Returns the current value of the YEnc cyclic redundandcy check calculation for the data that has been written. When all data has been written, the data should match the crc value in the =yend line.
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

   public void write(final byte[] b, final int off, final int len) throws IOException
   {

      // The CRC covers the raw input before encoding, so it matches the decoder's CRC over its
      // output.
      m_checkSum.update(b, off, len);
      for (int pos = 0; pos < len; pos++)
      {
         final int i = b[pos + off] & 0xff;
         // Shift by 42, modulo 256. For example, 0 becomes 42 ('*'), and 214 becomes 0, which must
         // be escaped.
         final int o = (i + 42) % 256;
         switch (o)
         {
            case YConstants.NULL:
            case YConstants.LF:
            case YConstants.CR:
            case YConstants.EQ:
               out.write(YConstants.EQ);
               // Escaped values are sent as '=' plus the value shifted by 64. For example, 0
               // becomes "=@". Each input byte yields one or two output bytes, with no line breaks
               // added.
               out.write((o + 64) % 256);
               break;
            default:
               out.write(o);
         }
      }

   }

   public void write(final int b) throws IOException
   {

      // A single byte goes through the same encoding and CRC as array writes.
      write(new byte[]{(byte)b});

   }

}
