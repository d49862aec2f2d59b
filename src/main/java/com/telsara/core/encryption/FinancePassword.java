package com.telsara.core.encryption;

class FinancePassword {
    private static final int PASSWORD_L = 12;
    private static final int PASSWORD_CYPHERED_L = 100;

	/*
	 ** This method produces a cyphered string from a plain text one.
	 ** - It is a one way cypher; the user name is not used.
	 */
	private static void CypherTwiddle(byte []cypher_text, byte []plain_text, String username) {
		int     bit_count = 0, bits = 0, i = 0, j = 0, k = 0;
		byte    ch = 0;
		byte	buf[] = new byte [PASSWORD_L +1];
	
		// We start off with the seed as the first byte.
		buf[0] = 0;
		ch = 0;
		for (i=0;i<PASSWORD_L;i++) {
			k=(ch&0x80); ch = (byte) (ch<<1);
			if (k==0) k=1;
			else k=0;
			ch += plain_text[i]+i+k;
			buf[i]=(byte) (buf[i]^ ((ch^(ch<<2)^(ch<<4)^(ch<<6)))); // Twiddle 1
			buf[i+1]=(byte)((ch >> 2)^(ch >> 4)^(ch >> 6));
		}
		buf[0]=(byte) (buf[0]^buf[PASSWORD_L]);
	
		// Buffer is now loaded with 13 of those 8-bit items of random-ish
		// stuff.  Read through the buffer twiddling out characters.
		bit_count=0; bits=0; j=0;
		for (i=0;i<(PASSWORD_CYPHERED_L-1);i++) {
			if (bit_count<6 && j<PASSWORD_L) {
				bits |= (buf[j++]&0xff)<<bit_count;
				bit_count+=8;
			}
	
			k = bits&0x3f; bits >>= 6; bit_count-=6;
			if (bit_count<0) bit_count=0; 
	
			if (k==0) ch=' ';
			else if (k==1) ch='.';
			else if (k<28) ch=(byte) ('A'+k-2);
			else if (k<54) ch=(byte) ('a'+k-28);
			else ch=(byte) ('0'+k-54);
	
			cypher_text[i]=ch;
		}
	}

    /*
     ** This method encrypts a given text; the user name does not affect the result.
     */
    public static String encrypt(String text, String userName) {
	    byte []cypherbytes = new byte[PASSWORD_CYPHERED_L];

		// Pad or truncate the password to PASSWORD_L characters.
		text = (text + "            ").substring(0,PASSWORD_L);

		// Cypher the password.
		CypherTwiddle(cypherbytes, text.getBytes(), userName);

        return ("B" + new String(cypherbytes,0,PASSWORD_CYPHERED_L - 1)).trim();
    }
}
