/*
 * Encodes a string as reversible hex text. Each byte is replaced by its rank among the distinct
 * byte values present, and those values are listed as a dictionary; both are rotated left by a
 * shift seed. Each call builds a new instance because init, prepareDictionary, dictionary and
 * getOffsets share the count table and seed. getOffsets must run after createDictionary has filled
 * that table. StringDecrypt reverses the result.
 */
package com.telsara.core.encryption.bitencode;

import java.io.UnsupportedEncodingException;

public class StringEncrypt {
	
	private static final String UNICODE_ENC = "UTF-16LE";

	private final int m_iTableSize = 256;
    private final int m_iUnused = 0;

    private int[] m_iDataTable = new int[m_iTableSize];
    private long m_iShiftSeed = 0;
    private boolean m_fixedShift = false;

    public static String encrypt(String string) {
	    try {
			return encrypt(string, "UTF8");
	    } catch (UnsupportedEncodingException e) {
			return null;
	    }
    }

    public static String encrypt(String string, boolean fixedShift) {
	    try {
			return encrypt(string, "UTF8", fixedShift);
	    } catch (UnsupportedEncodingException e) {
	    	return null;
	    }
    }

    public static String encrypt(String string, String encoding)
            throws UnsupportedEncodingException {
    	return encrypt(string, encoding, false);
    }

    /**
     * A null string encodes like "", e.g. "a00b" under UTF8. UTF8 requests become UTF-16LE bytes
     * and are flagged so the decoder picks that charset again.
     */
    public static String encrypt(String string, String encoding, boolean fixedShift)
            throws UnsupportedEncodingException {
        byte[] localePswd;
        String localeEncryptedPswd;
    
        boolean isUCS2 = false;

        if (string == null) {
        	string = "";
        }
        
        if (encoding.equalsIgnoreCase("UTF8")) {
            isUCS2 = true; // use sub-format 0x8 for UTF-16LE
            encoding = UNICODE_ENC;
        }
        localePswd = string.getBytes(encoding);

        StringEncrypt strEncr = new StringEncrypt(fixedShift);
        
        localeEncryptedPswd = strEncr.twoWayEncrypt(localePswd, isUCS2);
    
        return localeEncryptedPswd;
    }

    private StringEncrypt(boolean fixedShift) {
    	m_fixedShift = fixedShift;
    }
    
    /**
     * With a fixed shift the seed stays 0, so rotLeft leaves values unchanged and the shift digit
     * is "0" or "8".
     */
    private void init() {
    	// the shift seed is 3 unless a fixed shift was requested,
    	// in which case it stays at 0
    	if (!m_fixedShift)
    		m_iShiftSeed = 3;
	    
	    for (int loop = 0; loop < m_iTableSize; loop++)
	        m_iDataTable[loop] = m_iUnused;
	}

    /**
     * Java bytes are signed, so negative values are moved up by 256 into table slots 128 to 255.
     */
    private void prepareDictionary(byte[] value) {
    	for (int i = 0; i < value.length; i++) {
    		short ndx = value[i];
    		if (ndx < 0) {
    			ndx += 256;
    		}
    		 m_iDataTable[ndx]++;
    	}
	}
	
    /**
     * Lowercase hex, padded to at least two digits, so each rotated byte takes one fixed-width
     * pair that the decoder reads two characters at a time.
     */
    private String zeroPad(long value) {
        String tmpVal = Long.toHexString(value);
        // pad single hex digits to two characters
    
        if (tmpVal.length() == 1)
            tmpVal = "0" + tmpVal;
        return tmpVal;
    }

    /**
     * An 8-bit left rotation by the seed for values below 256: bits pushed past bit 7 are folded
     * back into the low byte; e.g. 0x42 with seed 3 becomes 0x210, giving 0x02 | 0x10 = 0x12.
     */
    private long rotLeft(int val) {
        long shifted = val << m_iShiftSeed;
        return ((shifted & 0xff00) >> 8) | (shifted & 0xff);
    }

    private String dictionary() {
        String retVal = "";
    
        // emit the used byte values from highest to lowest
        for (int loop = m_iTableSize - 1; loop >= 0; loop--) 
        	if (m_iDataTable[loop] > 0) 
        		retVal += zeroPad(rotLeft(loop));
        return retVal;
    }

    /**
     * Each byte's index is the count of distinct values below it, that is, its position in the
     * ascending table the decoder rebuilds. E.g. "AB" as UTF-16LE bytes 41 00 42 00 gives ranks 1,
     * 0, 2, 0, which rotate to "08001000".
     */
    private String getOffsets(byte[] value) {
    	String strVal = "";
        for (int loop = 0; loop < value.length; loop++) { // for each byte in the
            // 		 string to encrypt
            int index = 0;
            int backWards = value[loop];
            if (backWards < 0)
            	backWards += 256;
            for (backWards=backWards-1; backWards >= 0; backWards--) {// count used
            	// byte values below the requested byte
                if (m_iDataTable[backWards] > 0)
                    index++;
            }
            strVal += zeroPad(rotLeft(index));
        }
        return strVal;
    }

    private String createDictionary(byte[] value) {
        init(); 					// clear dictionary buffer 
        prepareDictionary(value); 	// count occurrences of each byte value
        return dictionary(); 		// dump dictionary from buffer to Hex Octet string 
    }

    /**
     * Output is "a", the entry count, the indices, the shift digit and the dictionary. The shift
     * digit is the seed plus 8 for UTF-16LE data, so "b" by default. E.g. "AB" under UTF8 gives
     * "a0308001000b120a00".
     */
    private String twoWayEncrypt(byte[] value, boolean isUCS2) {
        String dict = createDictionary(value);
        String offsets = getOffsets(value);
        String dictLength = zeroPad(dict.length() / 2);
        long shiftSeed;
        
        if (isUCS2)
        	shiftSeed = m_iShiftSeed + 8;
        else
        	shiftSeed = m_iShiftSeed;
        return "a" + dictLength + offsets + Long.toHexString(shiftSeed) + dict;
    }
}
