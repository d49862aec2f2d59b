package com.telsara.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the entire contents of the given stream into a stream buffer allowing
 * for very versatile reading and writing.
 */
public final class StreamBuffer
{

   /**
    * The copy buffer size.
    */
   private static final int COPY_BUFFER_SIZE = 1024;

   /**
    * The default memory size.
    */
   private static final int DEFAULT_MEMORY_SIZE = 128 * 1024;

   /**
    * Slurps in the entire contents of the given input stream.
    *
    * @param in the input stream to slurp.
    * @return an open stream buffer
    * @throws IOException when things go fubar
    */
   public static final StreamBuffer slurp(final InputStream in) throws IOException
   {
      return slurp(in, DEFAULT_MEMORY_SIZE);
   }

   /**
    * Slurps in the entire contents of the given input stream. Unlike the other slurp the memory size to
    * be used for buffer is specified here.
    *
    * @param in the input stream to slurp.
    * @param memorySize the number of bytes to use in memory
    * @return an open stream buffer
    * @throws IOException when things go fubar
    */
   public static final StreamBuffer slurp(final InputStream in, final int memorySize) throws IOException
   {
      // in is read to its end but not closed. The caller still owns it.
      final StreamBuffer buff = new StreamBuffer(memorySize);
      final byte[] data = new byte[COPY_BUFFER_SIZE];
      final OutputStream out = buff.getOutputStream();
      int c;
      try
      {
         while ((c = in.read(data)) != -1)
         {
            out.write(data, 0, c);
         }
      }
      catch (final IOException e)
      {
         try
         {
            out.close();
         }
         finally
         {
            if (buff.m_file != null)
            {
               buff.m_file.delete();
            }
         }
         throw e;
      }
      return buff;
   }

   /**
    * Where to store the buffer.
    */
   private File m_file;

   /**
    * The in stream to read from.
    */
   private InputStream m_in;

   /**
    * The memory size.
    */
   private final int m_memorySize;

   /**
    * The memory buffer.
    */
   private ByteArrayOutputStream m_buff;

   /**
    * Indicate when writing should stop.
    */
   private boolean m_noMoreWriting;

   /**
    * The out stream to write to.
    */
   private OutputStream m_out;

   /**
    * Create a new StreamBuffer with the default memory size.
    */
   public StreamBuffer()
   {
      this(DEFAULT_MEMORY_SIZE);
   }

   /**
    * Create a new StreamBuffer with the given memory size.
    *
    * @param memorySize the number of bytes to use to store the contents in memory.
    */
   public StreamBuffer(final int memorySize)
   {
      m_memorySize = memorySize;
      m_buff = new ByteArrayOutputStream(memorySize);
      // Only write(int) is overridden. OutputStream's bulk writes call it per byte, so the spill
      // check below runs for every byte.
      m_out = new OutputStream()
      {
         // Shadows the outer m_out. It starts as the memory buffer and is switched to the temp
         // file stream once memory is full.
         private OutputStream m_out = m_buff;

         public void close() throws IOException
         {
            m_out.close();
         }

         public void flush() throws IOException
         {
            m_out.flush();
         }

         public void write(final int b) throws IOException
         {
            if (m_noMoreWriting)
            {
               throw new IOException("Cannot write to the buffer once reading has begun");
            }
            // Once memory already holds m_memorySize bytes, the next byte moves everything to a
            // temp file first. With the default size, byte 131073 triggers this. m_file is then
            // non-null, so the spill happens only once.
            if ((m_file == null) && (m_buff != null) && (m_buff.size() >= m_memorySize))
            {
               m_file = File.createTempFile("StreamBuffer", "File");
               m_out = new FileOutputStream(m_file);
               final InputStream in = m_buff.getInputStream();
               final byte[] data = new byte[COPY_BUFFER_SIZE];
               int c;
               while ((c = in.read(data)) != -1)
               {
                  m_out.write(data, 0, c);
               }
               // The memory copy is dropped after the spill. From here on all bytes go only to the
               // file.
               m_buff = null;
            }
            m_out.write(b);
         }
      };
      m_in = new InputStream()
      {

         // Shadows the outer m_in. It is created lazily on the first read, from whichever store
         // holds the data.
         private InputStream m_in;

         public void close() throws IOException
         {
            try
            {
               if (m_in != null)
               {
                  m_in.close();
               }
            }
            finally
            {
               if (m_file != null)
               {
                  // The temp file, if one was made, is removed when the reader is closed.
                  m_file.delete();
               }
            }
         }

         public int read() throws IOException
         {
            if (m_in == null)
            {
               if (m_file == null)
               {
                  m_in = m_buff.getInputStream();
               }
               else
               {
                  m_in = new FileInputStream(m_file);
               }
               // The flag is set before the writer is closed, so any write after reading has begun
               // throws instead of being lost.
               m_noMoreWriting = true;
               m_out.flush();
               m_out.close();
            }
            // Only read() is overridden. InputStream's bulk reads go through it one byte at a
            // time.
            return m_in.read();
         }
      };
   }

   /**
    * Return an input stream from this stream buffer.
    *
    * @return the input stream.
    */
   public InputStream getInputStream()
   {
      return m_in;
   }

   /**
    * Return the output stream for writing into the stream buffer.
    *
    * @return the outpt stream
    */
   public OutputStream getOutputStream()
   {
      return m_out;
   }

}
