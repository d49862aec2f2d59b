/*
 * Static helpers for file and object I/O: a file's age, turning a path into a file: URL, saving,
 * loading and deep-copying objects through Java serialization, touching, copying and moving files,
 * and escaping names to a restricted character set. The serialization and touch helpers turn
 * failures into a ReasonException carrying a message key and, where there is one, the file name,
 * while copy and move let IOException through. The stream copy closes both streams it is handed,
 * so the file copy passes ownership of the streams it opens to it and move relies on that in turn.
 */
package com.telsara.core;

import com.telsara.core.io.ByteArrayInputStream;
import com.telsara.core.io.ByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileUtil
{
    // Static Constants
    private final static String LEGAL_FILENAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 _+-";

    /**
     * @return the age of a file in milliseconds, or 0L if the file is null
     *         or its modification time is unknown
     */
    public static long age(
            File file)
    {
        long age;

        if (file == null)
        {
            age = 0L;
        }
        else
        {
            long now = System.currentTimeMillis();
            // Only a result of -1 is treated as unknown; any other value is subtracted from the
            // current clock, so a modification time in the future gives a negative age.
            long lm = file.lastModified();
            if (lm == -1L)
            {
                age = 0L;
            }
            else
            {
                age = now - lm;
            }
        }
        return age;
    }

    public static String pathToURL(
            String path)
    {
        // Each platform separator becomes '/' and "file:" is prepended, with no other escaping; on
        // Windows "C:\docs\a.txt" gives "file:C:/docs/a.txt". A null path throws
        // NullPointerException.
        return "file:" + path.replace(File.separatorChar, '/');
    }

    /**
     * Save an object to a file in serialized form
     * 
     * @param file
     * @param data
     * @throws ReasonException
     */
    public static void saveObject(
            File file,
            Object data)
            throws ReasonException
    {
        try
        {
            FileOutputStream os = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            // Closing the object stream flushes the buffered bytes and closes the buffered and
            // file streams beneath it, so the single close in the finally block releases the whole
            // chain once this constructor has succeeded.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            try
            {
                oos.writeObject(data);
            }
            finally
            {
                oos.close();
            }
        }
        catch (IOException ioe)
        {
            // Any write failure, including a NotSerializableException for an object graph that
            // cannot be serialized, is rethrown as a ReasonException with the file's name as the
            // message argument.
            throw ReasonException.wrapException(ioe, ":%CORE_EMSG_FILE_SAVE:$", 
                    new Object[] { file.getName() });
        }
    }

    /**
     * Load a serialized object from a file into memory
     * 
     * @param file
     * @return
     * @throws ReasonException
     */
    public static Object loadObject(
            File file)
            throws ReasonException
    {
        Object data;
        try
        {
            FileInputStream is = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            ObjectInputStream ois;
            try
            {
                // Building the object stream reads the serialization header at once, so a
                // truncated or non-serialized file fails here; the file stream is closed directly
                // before the error is passed on.
                ois = new ObjectInputStream(bis);
            }
            catch (IOException hdrEx)
            {
                is.close();
                throw hdrEx;
            }
            try
            {
                data = ois.readObject();
            }
            finally
            {
                // Closing the object stream also closes the buffered and file streams under it,
                // whether or not the read succeeded.
                ois.close();
            }
        }
        catch (Exception ex)
        {
            // Catching Exception also covers ClassNotFoundException when the stored class cannot
            // be resolved; every failure becomes a load ReasonException naming the file.
            throw ReasonException.wrapException(ex, ":%CORE_EMSG_FILE_LOAD:$", 
                    new Object[] { file.getName() });
        }
        return data;
    }

    /**
     * clone an object by converting to and from a serial stream
     *
     * @param obj to clone
     * @throws ReasonException if we could not clone it
     */
    @SuppressWarnings("unchecked")
    public static <T> T cloneObject(
            T obj)
            throws ReasonException
    {
        ObjectInputStream ois;
        ObjectOutputStream oos;
        T newObj;

        try
        {
            // Deep copy: the object graph is serialized into an in-memory buffer and deserialized
            // back, so obj and everything it references must be serializable, and transient fields
            // come back with their default values.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.close();
            // The input side is taken from the same buffer, so the copy is read back from the
            // bytes just written without touching a file.
            ByteArrayInputStream bais = baos.getInputStream();
            ois = new ObjectInputStream(bais);
            // The unchecked cast holds because deserialization recreates the object with obj's own
            // runtime class.
            newObj = (T)ois.readObject();
            ois.close();
        }
        catch (Exception ex)
        {
            // There is no file involved, so the message key is wrapped with no arguments.
            throw ReasonException.wrapException(ex, ":%CORE_ERROR_OCCURED_MARSHALL", null);
        }

        return newObj;
    }

    /**
     * Simple method to set the timestamp of a file
     * 
     * @param file
     * @throws ReasonException
     */
    public static void touch(
            File file)
            throws ReasonException
    {
        try
        {
            // Exceptions thrown here, such as a SecurityException, are wrapped with the file's
            // full path as the message argument.
            file.setLastModified(System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            throw ReasonException.wrapException(ex, ":%CORE_ERROR_OCCURED_FILE_TOUCH:$", 
                    new Object[] { file.toString() });
        }
    }

    /**
     * Copy the remainder of the data from the input stream to the output stream
     * and then close both stream
     * 
     * @param is
     *                - input stream
     * @param os
     *                - output stream
     * @throws IOException
     */
    public static void copy(
            InputStream is,
            OutputStream os)
            throws IOException
    {
        try
        {
            byte[] buffer = new byte[1024];
            int len;

            // read returns -1 at end of stream; any non-negative count is written as is, and the
            // same 1024-byte buffer is reused on every pass.
            while ((len = is.read(buffer)) >= 0)
            {
                os.write(buffer, 0, len);
            }
        }
        finally
        {
            // Both streams are closed on success and on failure alike, so callers hand over
            // ownership of both.
            is.close();
            os.close();
        }
    }
    
    public static void copy(
            File src,
            File dest)
            throws IOException
    {
        // The source is opened first; if the destination cannot be opened the source is closed
        // before the error is rethrown, and once both are open the stream copy closes them.
        FileInputStream is = new FileInputStream(src);
        FileOutputStream os;
        try
        {
            os = new FileOutputStream(dest);
        }
        catch (IOException openEx)
        {
            is.close();
            throw openEx;
        }
        copy(is, os);
    }
    
    public static void move(
            File src,
            File dest)
            throws IOException
    {
        // A rename is tried first because it moves the file in place; when it fails, for instance
        // across file systems, the data is copied and the source deleted.
        if (src.renameTo(dest))            
        {
            return;
        }
        copy(src, dest);
        src.delete();
    }

    public static String encodeFileName(
            String name)
    {
        int i;
        int ch;

        // A null name encodes to the empty string.
        if (name == null)
        {
            return "";
        }
        int len = name.length();
        // The capacity is only a starting size; the builder grows as longer escapes are appended.
        StringBuilder buff = new StringBuilder(len * 2);
        for (i = 0; i < len; i++)
        {
            ch = name.charAt(i);
            // Each character outside the legal set becomes '!', its code in lowercase hex without
            // leading zeros, and ';': '.' (0x2E) gives "!2e;" and '!' itself gives "!21;".
            if (LEGAL_FILENAME_CHARS.indexOf(ch) == -1)
            {
                buff.append('!');
                int count = 0;
                char[] escapeSequence = new char[4];
                // Hex digits are produced lowest nibble first into a four-slot buffer, enough for
                // any 16-bit char, then appended in reverse; a NUL char yields no digits and so
                // encodes as "!;".
                while (ch > 0)
                {
                    escapeSequence[count++] = Character.forDigit(ch & 0x0f, 16);
                    ch >>>= 4;
                }
                while (count > 0)
                {
                    buff.append(escapeSequence[--count]);
                }
                buff.append(';');
            }
            else
            {
                buff.append((char)ch);
            }
        }
        return buff.toString();
    }

}
