/*
 * Compresses a byte stream into codes of 9 to 15 bits and expands them back, writing through
 * BitIO. compressFile builds a hashed dictionary of strings, each a parent code plus one
 * character, and emits the code of the longest known string. expandFile rebuilds the same entries
 * in code order from the code stream alone. Two in-band codes keep both sides in step: BUMP widens
 * the codes, FLUSH restarts the dictionary. The dictionary, code width and next code are instance
 * state that initializeDictionary resets.
 */
package com.telsara.core.encryption.lzw;

import com.telsara.core.ReasonException;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * LZW compression.
 */
public class Lzw15v {

    private static final String LZW_ERROR = ":%COMMON_LZW_FATAL_EXCEPTION:$";

    private static final int BITS = 15;
    /**
     * 32767, the largest code that fits in 15 bits.
     */
    private static final int MAX_CODE = ((1 << BITS) - 1);
    private static final int TABLE_SIZE = 35023;
    /**
     * 35023 / 256 + 1 = 137 banks of 256, or 35072 slots, enough for every index below TABLE_SIZE.
     */
    private static final int TABLE_BANKS = ((TABLE_SIZE / 256) + 1);
    /**
     * Codes 0 to 255 stand for single bytes, 256 to 258 are control codes, and new strings are
     * numbered from 259.
     */
    private static final int END_OF_STREAM = 256;
    private static final int BUMP_CODE = 257;
    private static final int FLUSH_CODE = 258;
    private static final int FIRST_CODE = 259;
    private static final int UNUSED_CODE = -1;

    class Dictionary {
        int m_codeValue;
        int m_parentCode;
        char m_character;
    }

    /**
     * Holds one decoded string in reverse, last character at index 0.
     */
    private char[] m_decodeStack = new char[TABLE_SIZE];
    private Dictionary[][] m_dictionary = new Dictionary[TABLE_BANKS][256];

    private int m_nextCode, m_currentCodeBits, m_nextBumpCode;

    /**
     * Splits an index into a bank (i >> 8) and a slot (i & 255) and creates the entry on first
     * use; e.g. 300 maps to bank 1, slot 44.
     */
    private Dictionary DICT(int i) {
        if (m_dictionary[i >> 8][i & 255] == null) m_dictionary[i >> 8][i & 255] = new Dictionary();
        return m_dictionary[i >> 8][i & 255];
    }

    private ReasonException raiseException(String strMessage) {
        strMessage = "in com.telsara.core.encryption.lzw\n" + strMessage;

        CharArrayWriter aw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(aw);
        Exception tempException = new Exception();
        tempException.printStackTrace(pw);
        Diagnostics.diagnosticMessage(2, "LZW ERROR : " + strMessage
                + "\n" + aw.toString(), this);

        return new ReasonException(LZW_ERROR, new Object[] { strMessage + "\n" + aw.toString() });
    }

    private int findChildNode(int parentCode, int childCharacter) {
        int index;
        int offset;

        // Hash of the string's parent and its next character; e.g. character 65 with parent 66
        // gives (65 << 7) ^ 66 = 8386.
        index = (childCharacter << (BITS - 8)) ^ parentCode;
        // Index 0 would give a step of TABLE_SIZE and probe the same slot forever, so a step of 1
        // is used.
        if (index == 0) offset = 1;
        else offset = TABLE_SIZE - index;

        while (true) {
            if (DICT(index).m_codeValue == UNUSED_CODE) return index;
            if (DICT(index).m_parentCode == parentCode
                    && DICT(index).m_character == (char) childCharacter) return index;
            // Steps back by offset and wraps around the table; from 8386 with offset 26637 the
            // next probe is 8386 + 35023 - 26637 = 16772.
            if (index >= offset) index -= offset;
            else index += TABLE_SIZE - offset;
        }
    }

    private int decodeString(int count, int code) {
        // Follows parent codes back to a literal byte, pushing one character per level.
        while (code > 255) {
            m_decodeStack[count++] = DICT(code).m_character;
            code = DICT(code).m_parentCode;
        }
        // The remaining code is at most 255 and is itself the first character of the string.
        m_decodeStack[count++] = (char) (code);
        return count;
    }

    private void initializeDictionary() {
        for (int loop = 0; loop < TABLE_SIZE; loop++)
            DICT(loop).m_codeValue = UNUSED_CODE;
        m_nextCode = FIRST_CODE;
        // Starts at 9-bit codes, and the first width change comes once the next code would exceed
        // 511.
        m_currentCodeBits = BITS - 6;
        m_nextBumpCode = (1 << m_currentCodeBits) - 1;
    }

    public void compressFile(java.io.FileReader input, BitIO.BIT_FILE output) throws ReasonException {
        int stringCode, index, character;
        BitIO io = new BitIO();

        initializeDictionary();
        try {
            // Empty input sets the current string to END_OF_STREAM, so the output is two
            // END_OF_STREAM codes and the expander stops at the first one.
            if ((stringCode = input.read()) == -1) stringCode = END_OF_STREAM;
            else if (stringCode > 255) throw raiseException("character out of range: " + stringCode);
             while ((character = input.read()) != -1) {
                if (character > 255) throw raiseException("character out of range: " + character);
                index = findChildNode(stringCode, character);
                // The string plus this character is already known, so it keeps growing without any
                // output.
                if (DICT(index).m_codeValue != UNUSED_CODE) stringCode = DICT(index).m_codeValue;
                else {
                    DICT(index).m_codeValue = m_nextCode++;
                    DICT(index).m_parentCode = stringCode;
                    DICT(index).m_character = (char) character;
                    // Writes the longest known string, then starts a new string with the character
                    // that did not match.
                    io.outputBits(output, (long) stringCode, m_currentCodeBits);
                    stringCode = character;
                    if (m_nextCode > MAX_CODE) {
                        // When no code above MAX_CODE is left, FLUSH goes out at the current width
                        // and both sides start over with a fresh dictionary.
                        io.outputBits(output, (long) FLUSH_CODE, m_currentCodeBits);
                        initializeDictionary();
                    } else if (m_nextCode > m_nextBumpCode) {
                        // BUMP is written at the old width before it grows, so the expander reads
                        // it at the width it still uses; e.g. next code 512 gives width 10 and
                        // next limit 1023.
                        io.outputBits(output, (long) BUMP_CODE, m_currentCodeBits);
                        m_currentCodeBits++;
                        m_nextBumpCode <<= 1;
                        m_nextBumpCode |= 1;
                    }
                }
            }
        }
        catch (java.io.IOException e) {
            throw raiseException(e.getMessage());
        }
        // The last pending string and the end marker close the stream; the caller's close then
        // writes any partial byte.
        io.outputBits(output, (long) stringCode, m_currentCodeBits);
        io.outputBits(output, (long) END_OF_STREAM, m_currentCodeBits);
    }

    public void expandFile(BitIO.BIT_FILE input, java.io.FileWriter output) throws ReasonException {
        int newCode, oldCode, character, count;
        BitIO io = new BitIO();

        // Each pass is one dictionary generation, ended by FLUSH; every pass starts again at 9-bit
        // codes.
        while (true) {
            initializeDictionary();
            oldCode = io.inputBits(input, m_currentCodeBits);
            if (oldCode == END_OF_STREAM) return;
            // The first code of a generation is always a literal byte and serves as the start of
            // the next entry.
            character = oldCode;
            try {
                output.write(oldCode);
                while (true) {
                    newCode = io.inputBits(input, m_currentCodeBits);
                    if (newCode == END_OF_STREAM) return;
                    if (newCode == FLUSH_CODE) break;
                    else if (newCode == BUMP_CODE) {
                        m_currentCodeBits++;
                        continue;
                    } else if (newCode >= m_nextCode) {
                        m_decodeStack[0] = (char) character;
                        count = decodeString(1, oldCode);
                    } else count = decodeString(0, newCode);
                    // The bottom of the stack is the first character of the decoded string, which
                    // completes the entry begun by the previous code.
                    character = (int)m_decodeStack[count - 1];
                    while (count > 0)
                        output.write(m_decodeStack[--count]);
                    // Entries are stored directly at their code number, in the same order the
                    // compressor numbered them.
                    DICT(m_nextCode).m_parentCode = oldCode;
                    DICT(m_nextCode).m_character = (char) character;
                    m_nextCode++;
                    oldCode = newCode;
                }
            }
            catch (java.io.IOException e) {
                throw raiseException(e.getMessage());
            }
        }
    }
}
