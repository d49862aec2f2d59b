/*
 * Adapts a RandomAccessFile to OutputStream, so each write lands at the file's current pointer and
 * advances it.
 */
package com.telsara.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessOutputStream extends OutputStream
{

   /**
    * Not closed by this class; the inherited close does nothing, so the caller closes the file.
    */
   private final RandomAccessFile m_randomAccessFile;

   public RandomAccessOutputStream(RandomAccessFile randomAccessFile)
   {
      m_randomAccessFile = randomAccessFile;
   }

   public void write(byte[] b) throws IOException
   {
      m_randomAccessFile.write(b);
   }

   public void write(byte[] b, int off, int len) throws IOException
   {
      m_randomAccessFile.write(b, off, len);
   }

   public void write(int b) throws IOException
   {
      m_randomAccessFile.write(b);
   }

}
