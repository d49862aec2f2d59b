/*
 * Reverses StringEncrypt's dictionary encoding and caches results of the one-argument decrypt by
 * input string. Any string that does not start with "a" or "A" goes to OldStringDecrypt instead.
 * indexDecrypt splits the text into index pairs, a shift digit and the dictionary.
 * dictionaryDecrypt rebuilds the sorted byte table from the dictionary, maps each index through
 * it, and picks a charset from the shift digit.
 */
package com.telsara.core.encryption.bitencode;

import com.telsara.core.ConcurrentCache;

import java.io.UnsupportedEncodingException;

public class StringDecrypt {

	private static final String UNICODE_ENC = "UTF-16LE";
    private static final ConcurrentCache<String,String> s_decrypts = new ConcurrentCache<String,String>();

    /**
     * Only successful results are cached; the static cache is shared by all callers.
     */
    public static String decrypt(String string) {
    	String rv = s_decrypts.get(string);
    	if (rv != null)
    		return rv;
        try {
        	rv = decrypt(string, "UTF8");
            s_decrypts.put(string, rv);
            return rv;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String decrypt(String string, String encoding)
            throws UnsupportedEncodingException {
        // handle null strings
        if (string == null)
            return null;
    
        // choose new or generic compression step
        if (!string.startsWith("a") &&
        	!string.startsWith("A")) {
        	return OldStringDecrypt.decrypt(string, encoding);
    	}
    
        
		// A "UTF8" request is read as UTF-16LE, the form StringEncrypt writes for UTF8;
		// dictionaryDecrypt may still change it from the shift digit.
		if (encoding.equalsIgnoreCase("UTF8"))
			encoding = UNICODE_ENC;
        
        return new StringDecrypt().indexDecrypt(string, encoding);
    }


    /**
     * Rotates the low 8 bits right by shiftseed by copying the byte into the high byte first; e.g.
     * 0x12 with seed 3 gives 0x1212 >> 3 = 0x242, low byte 0x42. This undoes
     * StringEncrypt.rotLeft.
     */
    private static int rotRight(int val, int shiftseed) {
        int shifted = ((val & 0xff) | ((val << 8) & 0xff00));
    
        return ((shifted >> shiftseed) & 0xff);
    }


    private String dictionaryDecrypt(String dictIndices, String shiftString, String dictString,
            String encoding) throws UnsupportedEncodingException {
        int dictLength = dictString.length() / 2;
        int indexLength = dictIndices.length() / 2;
    
        boolean isUCS2 = false;
        byte[] byteLUT = new byte[dictLength];
    
        // shift seeds above 7 mark UTF-16LE data
        int shiftSeed = Integer.parseInt(shiftString, 16);
        if (shiftSeed > 7) {
        	isUCS2 = true;
        	shiftSeed -= 8;
        }
    
        for (int loop = 0; loop < dictLength; loop++) {
            String hexBuff = dictString.substring(2 * loop, 2 + (2 * loop));
    
            int tableIndex = rotRight(Integer.parseInt(hexBuff, 16), shiftSeed);
            // Dictionary pairs arrive from the highest byte value down, so filling from the end
            // leaves byteLUT ascending, which matches the ranks StringEncrypt wrote as indices.
            byteLUT[dictLength - 1 - loop] = (byte) tableIndex; // build lookup table
        }
    
        byte[] retBytes = new byte[indexLength]; // return buffer
    
        for (int indexIndex = 0; indexIndex < indexLength; indexIndex++) {
            String hexBuff = dictIndices.substring(indexIndex * 2
                    , (indexIndex * 2) + 2);
    
            int tableIndex = rotRight(Integer.valueOf(hexBuff, 16).intValue(),
                    shiftSeed);
            retBytes[indexIndex] = byteLUT[tableIndex];
        }
        
        // The shift digit overrides the caller: UCS2 data always decodes as UTF-16LE, and non-UCS2
        // data requested as UTF-16LE (including UTF8 requests) decodes one byte per character.
        if (isUCS2 && !encoding.equalsIgnoreCase(UNICODE_ENC))
        	encoding = UNICODE_ENC;
        else if (!isUCS2 && encoding.equalsIgnoreCase(UNICODE_ENC))
        	encoding = "ISO-8859-1";// one-to-one byte mapping
        
        return new String(retBytes, 0, indexLength, encoding);
    }


    /**
     * Layout is "a", two hex digits of dictionary entry count, the index pairs, one hex shift
     * digit, then two hex digits per dictionary entry. The index part is what remains after those
     * 4 characters and the dictionary. Example: "a0308001000b120a00" has 3 entries (6 chars), so
     * 18 - 10 = 8 index chars "08001000", then shift "b" and dictionary "120a00", which decode to
     * "AB".
     */
    private String indexDecrypt(String inString, String encoding)
            throws UnsupportedEncodingException {
        int dictLength = 0;
        int indexLength = 0;
        // Dictionary Length
        String dictLengthStr = inString.substring(1, 3);
        dictLength = (Integer.parseInt(dictLengthStr, 16)) * 2;
    
        // Indices in 2 char pairs
        indexLength = inString.length() - (dictLength + 4);
        String dictIndices = inString.substring(3, 3 + indexLength);
    
        // shift
        String shiftString = inString.substring(3+indexLength, 4+indexLength);
        
        // Lookup Dictionary
        String dictString = inString.substring(4 + indexLength);
    
        // Lookup string from dictionary
        return dictionaryDecrypt(dictIndices, shiftString, dictString, encoding);
    }

}
