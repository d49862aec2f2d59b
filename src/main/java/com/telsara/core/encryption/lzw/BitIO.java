/*
 * Packs codes of a chosen bit width into a file, most significant bit first, and unpacks them in
 * the same order, after writing or checking a fixed text header. A caller opens a BIT_FILE, passes
 * it to repeated outputBits or inputBits calls, and then calls the matching close method. The
 * partly filled byte (m_rack) and the bit position within it (m_mask) live in the BIT_FILE and
 * carry over from one call to the next.
 */
package com.telsara.core.encryption.lzw;

import com.telsara.core.ReasonException;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Bit-level file I/O used by the LZW compressor.
 */
public class BitIO {

    public BitIO() {
    }

    // State of a file that is read or written bit by bit.
    public class BIT_FILE {
        // Underlying file streams for reading and writing.
        FileInputStream m_fileRead = null;
        /**
         * Each open method sets only its own stream, and each close method touches only that
         * stream.
         */
        FileOutputStream m_fileWrite = null;

        // Current bit position within the rack.
        short m_mask;

        // Byte currently being assembled or taken apart.
        int m_rack;
    }

    /**
     * Key given to every ReasonException this class creates.
     */
    private static final String LZW_ERROR = ":%COMMON_LZW_FATAL_EXCEPTION:$";
    /**
     * Written at the start of every output file and compared with the start of every input file;
     * its length sets how many bytes openInputBitFile reads.
     */
    private static final String LEAD_IN_STRIP = "CODA PROTECTED FILE";

    /**
     * Returns the exception rather than throwing it, so callers write throw raiseException(...);
     * the message and a stack trace go both to Diagnostics and into the exception's arguments.
     */
    private ReasonException raiseException(String strMessage) {
        strMessage = "in com.telsara.core.encryption.lzw\n" + strMessage;

        CharArrayWriter aw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(aw);
        // This Exception is never thrown; it only captures the current call stack as text.
        Exception tempException = new Exception();
        tempException.printStackTrace(pw);
        Diagnostics.diagnosticMessage(2, "LZW ERROR : "
                + strMessage + "\n" + aw.toString(), this);

        return new ReasonException(LZW_ERROR, new Object[]{strMessage + "\n" + aw.toString()});
    }

    // Closes the stream if it was opened, ignoring any error from the close itself.
    private static void closeQuietly(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    // Open a Bit_File for output.
    public BIT_FILE openOutputBitFile(String name) throws ReasonException {
        BIT_FILE bitFile = new BIT_FILE();
        try {
            bitFile.m_fileWrite = new FileOutputStream(name);
            if (bitFile.m_fileWrite != null) {
                 // The header goes first, so the first packed code starts right after it.
                 bitFile.m_fileWrite.write(LEAD_IN_STRIP.getBytes());
            }
        } catch (java.io.IOException e) {
            closeQuietly(bitFile.m_fileWrite);
            throw raiseException(e.getMessage());
        }
        // Mask 0x80 with rack 0 means an empty rack: the next bit goes into the top bit of a fresh
        // byte.
        bitFile.m_rack = 0;
        bitFile.m_mask = 0x80;

        return bitFile;
    }

    // Open a Bit_File for input.
    public BIT_FILE openInputBitFile(String name) throws ReasonException {
        byte[] buffer = new byte[LEAD_IN_STRIP.length()];
        BIT_FILE bitFile = new BIT_FILE();

        try {
            bitFile.m_fileRead = new FileInputStream(name);
            if (bitFile.m_fileRead != null) {
                 // A short read, including -1 from an empty file, is rejected before the text is
                 // compared.
                 if ( bitFile.m_fileRead.read(buffer) != LEAD_IN_STRIP.length()) {
                    closeInputBitFile(bitFile);
                    throw raiseException("Not enough characters in read!");
                }

                String readBuff = new String(buffer).trim();

                if (!readBuff.equals(LEAD_IN_STRIP)) {
                    closeInputBitFile(bitFile);
                    throw raiseException("Bad header in input file!");
                }
            }
        } catch (java.io.IOException e) {
            closeQuietly(bitFile.m_fileRead);
            throw raiseException(e.getMessage());
        }
        // Same empty-rack state as for output; the first inputBits call sees mask 0x80 and reads
        // the first code byte.
        bitFile.m_rack = 0;
        bitFile.m_mask = 0x80;

        return bitFile;
    }

    // Close a Bit_File used for output.
    public void closeOutputBitFile(BIT_FILE bitFile) throws ReasonException {
        try {
            // A mask other than 0x80 means bits are still held in the rack; they go out as one
            // last byte whose unused low bits stay zero.
            if (bitFile.m_mask != 0x80) {
                bitFile.m_fileWrite.write(bitFile.m_rack);
            }
            bitFile.m_fileWrite.close();
        } catch (java.io.IOException e) {
            closeQuietly(bitFile.m_fileWrite);
            throw raiseException(e.getMessage());
        }
    }

   // Close a Bit_File used for input.
    public void closeInputBitFile(BIT_FILE bitFile) throws ReasonException {
        try {
        bitFile.m_fileRead.close();
        } catch (java.io.IOException e) {
            throw raiseException(e.getMessage());
        }

    }

 // Output a bit string to a Bit_File.
    public void outputBits(BIT_FILE bitFile, long code, int count) throws ReasonException {
        // Walks the low count bits of code from the top down, e.g. count 9 and code 257 (binary 1
        // 0000 0001): the first eight bits fill byte 0x80, which is written, and the ninth bit
        // leaves the rack at 0x80 with mask 0x40.
        long mask = 1L << (count - 1);
        try {
            while (mask != 0) {
                if ((mask & code) != 0) {
                    bitFile.m_rack |= bitFile.m_mask;
                }
                bitFile.m_mask >>= 1;
                // Once all eight bits of the rack are used, the byte is written and the rack is
                // reset to empty.
                if (bitFile.m_mask == 0) {
                    bitFile.m_fileWrite.write(bitFile.m_rack);
                    bitFile.m_rack = 0;
                    bitFile.m_mask = 0x80;
                }
                mask >>= 1;
            }
        } catch (java.io.IOException e) {
            throw raiseException(e.getMessage());
        }
    }

    // Input a bit string from a Bit_File.
    public int inputBits(BIT_FILE bitFile, int bit_count) throws ReasonException {
        long mask = 1L << (bit_count - 1);
        int return_value = 0;

        try {
            while (mask != 0) {
                // A fresh byte is read only when the previous one is used up, so one byte can
                // serve parts of two codes.
                if (bitFile.m_mask == 0x80) {
                    bitFile.m_rack = (int)bitFile.m_fileRead.read();
                    // read returns -1 at end of file, which is reported as an error here rather
                    // than handed back as a code.
                    if (bitFile.m_rack == -1) {
                        throw raiseException("Fatal error in InputBits!");
                    }
                }
                if ((bitFile.m_rack & bitFile.m_mask) != 0) {
                    return_value |= mask;
                }
                mask >>= 1;
                bitFile.m_mask >>= 1;
                // Unlike output, nothing is written here; the mask wraps so the next pass reads a
                // new byte.
                if (bitFile.m_mask == 0) {
                    bitFile.m_mask = 0x80;
                }
            }
        } catch (java.io.IOException e) {
            throw raiseException(e.getMessage());
        }

        return return_value;
    }
}
