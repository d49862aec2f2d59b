package com.telsara.core.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Provides two useful methods for interaction with Zip'ed data, namely unzipping and zipping directories
 * into streams, or more accurately into other.java.util.zip.ZipEntry.
 *
 *
 */
public class Zip
{

   private static final int BUFFER_SIZE = 8192;

   /**
    * Perform the zip operation on the given directory writing the zipped data to the given output stream.
    *
    * @param os the stream to write zipped data to
    * @param directory the directory to zip up
    * @param filter the filter used to filter the files to be included in the zip.
    * @throws IOException if something fubars.
    */
   public static void zipOut(final OutputStream os, final String directory, final FileFilter filter) throws IOException
   {
      ZipOutputStream output = null;
      try
      {
         output = new ZipOutputStream(os);
         // An empty prefix makes entry names relative to the given directory.
         final int filesDone = zipOut(output, new File(directory), "", filter);
         if (filesDone == 0)
         {
            // ZipOutputStream refuses to finish an archive with no entries, so a lone "./" entry
            // is added when no file matched.
            output.putNextEntry(new ZipEntry("./"));
         }
      }
      finally
      {
         if (output != null)
         {
            // Closing the zip stream also closes os.
            output.close();
         }
      }
   }

   /**
    * Write to the already constructed output stream, the given directory and all files that pass the filter given.
    *
    * @param output the output stream to forward all zipped data into
    * @param directory the directory to zip up and write into the output stream
    * @param prefix the prefix to add onto all the zip entries to make a correct path
    * @param filter the filter to test against with all files and directories in this directory.
    * @return the number of files actually output into the output stream.
    * @throws IOException if anything fubars
    */
   private static int zipOut(final ZipOutputStream output, final File directory, final String prefix, final FileFilter filter) throws IOException
   {
      int filesDone = 0;
      // listFiles returns null if this is not a directory or cannot be listed. Both cases count as
      // empty.
      final File[] files = directory.listFiles(filter);
      if ((files == null) || (files.length == 0))
      {
         return 0;
      }
      for (int i = 0; i < files.length; i++)
      {
         final File file = files[i];
         if (file.isDirectory())
         {
            // Subdirectories get no entry of their own, and only files are counted. A tree of
            // empty folders therefore counts 0.
            filesDone += zipOut(output, file, prefix + file.getName() + '/', filter);
         }
         else
         {
            InputStream input = null;
            try
            {
               final byte data[] = new byte[BUFFER_SIZE];
               input = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
               final ZipEntry entry = new ZipEntry(prefix + file.getName());
               filesDone++;
               // The previous entry is closed implicitly by this call, or by the final close.
               output.putNextEntry(entry);
               int count;
               while ((count = input.read(data, 0, BUFFER_SIZE)) != -1)
               {
                  output.write(data, 0, count);
               }
            }
            finally
            {
               if (input != null)
               {
                  input.close();
               }
            }
         }
      }
      return filesDone;
   }

   /**
    * Unzip the given input stream writing all the zip entries into the given directory.
    *
    * @param is the input stream from which the zip file will be read from
    * @param directory the location where all zip entries will be extracted into
    * @throws IOException if anything goes wrong
    */
   public static void zipIn(final InputStream is, final String directory) throws IOException
   {
      ZipEntry ze;
      final byte data[] = new byte[BUFFER_SIZE];
      ZipInputStream input = null;
      OutputStream output = null;
      // The trailing separator stops "/out" from matching a sibling such as "/outside".
      final String root = new File(directory).getCanonicalPath() + File.separator;
      try
      {
         input = new ZipInputStream(is);
         while ((ze = input.getNextEntry()) != null)
         {
            final String entryName = ze.getName();
            // refuse entries that would end up outside the target directory
            if (!(new File(directory + '/' + entryName).getCanonicalPath() + File.separator).startsWith(root))
            {
               throw new IOException("Zip entry outside target directory: " + entryName);
            }
            String fileName = directory + '/' + ze.getName();
            final String directoryName;
            final boolean isDirectory = ze.isDirectory();
            if (isDirectory)
            {
               directoryName = fileName;
               fileName = null;
            }
            else
            {
               final int index = entryName.lastIndexOf('/');
               if (index != -1)
               {
                  // Parent folders are made for file entries even when the archive lists no entry
                  // for them.
                  directoryName = directory + '/' + entryName.substring(0, index + 1);
               }
               else
               {
                  directoryName = null;
               }
            }
            if (directoryName != null)
            {
               final File file = new File(directoryName);
               // An existing folder is reused. Only a failed mkdirs on a missing one throws.
               if (!file.isDirectory())
               {
                  if (!file.mkdirs())
                  {
                     throw new IOException("Failed to make directory: " + file);
                  }
               }
            }
            if (fileName != null)
            {
               final File file = new File(fileName);
               output = new FileOutputStream(file);
               int len;
               // The read stops at the end of the current entry, not at the end of the archive.
               while ((len = input.read(data)) > 0)
               {
                  output.write(data, 0, len);
               }
               output.close();
               // Cleared so the finally block only closes a file left open by an exception.
               output = null;
            }
         }
      }
      finally
      {
         if (output != null)
         {
            output.close();
         }
         if (input != null)
         {
            // Closing the zip stream also closes is.
            input.close();
         }
      }
   }

}
