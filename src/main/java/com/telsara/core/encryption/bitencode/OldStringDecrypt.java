package com.telsara.core.encryption.bitencode;

import java.io.UnsupportedEncodingException;

public class OldStringDecrypt {
    private final int m_iTableSize = 1024;

    public static String decrypt(String string) {
        try {
            return decrypt(string, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String decrypt(String string, String encoding) throws UnsupportedEncodingException {
        if (string == null)
            return null;
        return new OldStringDecrypt().indexDecrypt(string, encoding);
    }
    
    private String dictionaryDecrypt(String dictIndices, String inString,
            String encoding) throws UnsupportedEncodingException {
        String octBuff = "0";
        
        int dictLength = 0;
        int octLength = 0;
        int[] dataTable = new int[m_iTableSize];
    
        String dictLengthBuff = inString.substring(0, 3);
    
        // Halve the hex length value to get the number of dictionary entries
        dictLength = Integer.valueOf(dictLengthBuff, 16).intValue() >> 1;
        
        // extract shift seed digit & remove from inString
        inString = inString.substring(3);
        String shiftSeedBuff = inString.substring(0, 1);
        int shiftSeed = Integer.valueOf(shiftSeedBuff);
        inString = inString.substring(1);
    
        int loop;
    
        // zero all table entries
        for (loop = 0; loop < m_iTableSize; loop++)
            dataTable[loop] = 0;
    
        // dictionary length is number of entries to rebuild histogram
        for (; dictLength > 0; dictLength--) { // read next dictionary entry
            octLength = Integer.valueOf(inString.substring(0, 1)).intValue();
            inString = inString.substring(1);
            octBuff = inString.substring(0, octLength);
    
            // strip shift seed from current dictionary entry
            int tableIndex = Integer.valueOf(octBuff, 8).intValue()
                    >> shiftSeed;
    
            dataTable[tableIndex]++; // increment character count at index
            inString = inString.substring(octLength);
        }
    
        byte[] retBytes = new byte[dictIndices.length()]; // return buffer
    
        // get the next index entry
        int nthIndex;
        int retByteCount = 0;
        for (; dictIndices.length() > 0; dictIndices = dictIndices
                .substring(octLength)) {
            // extract one octal index entry
            octLength = Integer.valueOf(dictIndices.substring(0, 1))
                    .intValue();
            dictIndices = dictIndices.substring(1);
            octBuff = dictIndices.substring(0, octLength);
    
            // strip shift seed from index
            int tableIndex = Integer.valueOf(octBuff, 8).intValue()
                    >> shiftSeed;
    
            nthIndex = -1;
            for (loop = 0; loop < m_iTableSize; loop++) {
                if (nthIndex == tableIndex) { // found nth histogram entry?
                    retBytes[retByteCount] = (byte) (loop - 1);
                    retByteCount++;
                    break; // we found it...
                }
    
                if (dataTable[loop] > 0)
                    nthIndex++;
            }
        }
    
        return new String(retBytes, 0, retByteCount, encoding);
    }

    private String indexDecrypt(String inString, String encoding)
            throws UnsupportedEncodingException {
        int indexLength = 0;
        // Index Length
        String indexLengthStr = inString.substring(0, 4);
        indexLength = Integer.valueOf(indexLengthStr).intValue();
    
        // Indices
        String dictIndices = inString.substring(4, 4 + indexLength);
    
        // Dictionary String
        inString = inString.substring(4 + indexLength);
    
        // Lookup string from dictionary
        return dictionaryDecrypt(dictIndices, inString, encoding);
    }

}
