/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters.
 * encryptMD5 asks generateTextBlocks for the padded message as little-endian 32-bit words, then
 * runs each 16-word block through 64 steps built from rfcF, rfcG, rfcH and rfcI. All four funnel
 * into common, which relies on add and rotateLeft for arithmetic modulo 2^32. No mutable state is
 * shared, so calls are independent of one another.
 */
package com.telsara.core.encryption.hashing;

import com.telsara.core.ReasonException;

import java.io.UnsupportedEncodingException;

/**
 * A class representing the MD5 Hashing Algorithm.
 * 
 */
public class MD5
{
	/**
	 * Lowercase digits indexed by a 4-bit value, so each nibble maps straight to its hex
	 * character.
	 */
	private static final char[] s_hexChars = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Starting values of the four state words; encryptMD5 copies them into locals so every call
	 * begins from the same state.
	 */
	private final static int bufferA = 0x67452301;
	private final static int bufferB = 0xefcdab89;
	private final static int bufferC = 0x98badcfe;
	private final static int bufferD = 0x10325476;
	
	/**
	 * Returns null if the UTF-8 encoding is unavailable; a null input throws NullPointerException
	 * from getBytes. An empty string still hashes one padded block.
	 */
	public static String encryptMD5(String toEncrypt) 
	{	
		int a = bufferA;
		int b = bufferB;
		int c = bufferC;
		int d = bufferD;
		
		int[] textBlocks = null;
		
		try 
		{
			textBlocks = generateTextBlocks(toEncrypt);
		}
		catch(UnsupportedEncodingException e)
		{
			ReasonException.dumpException(e);
			return null;
		}
	
		
		// Steps by 16 because each block is 16 words; generateTextBlocks always returns a multiple
		// of 16 words, so i + 15 stays in range.
		for(int i = 0; i < textBlocks.length; i += 16) {
			// Saved state for the feed-forward at the end of the block.
			int A = a;
			int B = b;
			int C = c;
			int D = d;
			
			// Round one: the four state words take turns as the target, and each step reads the
			// next block word in order.
			a = rfcF(a, b, c, d, textBlocks[i + 0], 7, 0xd76aa478);
			d = rfcF(d, a, b, c, textBlocks[i + 1], 12, 0xe8c7b756);
			c = rfcF(c, d, a, b, textBlocks[i + 2], 17, 0x242070db);
			b = rfcF(b, c, d, a, textBlocks[i + 3], 22, 0xc1bdceee);
			a = rfcF(a, b, c, d, textBlocks[i + 4], 7, 0xf57c0faf);
			d = rfcF(d, a, b, c, textBlocks[i + 5], 12, 0x4787c62a);
			c = rfcF(c, d, a, b, textBlocks[i + 6], 17, 0xa8304613);
			b = rfcF(b, c, d, a, textBlocks[i + 7], 22, 0xfd469501);
			a = rfcF(a, b, c, d, textBlocks[i + 8], 7, 0x698098d8);
			d = rfcF(d, a, b, c, textBlocks[i + 9], 12, 0x8b44f7af);
			c = rfcF(c, d, a, b, textBlocks[i + 10], 17, 0xffff5bb1);
			b = rfcF(b, c, d, a, textBlocks[i + 11], 22, 0x895cd7be);
			a = rfcF(a, b, c, d, textBlocks[i + 12], 7, 0x6b901122);
			d = rfcF(d, a, b, c, textBlocks[i + 13], 12, 0xfd987193);
			c = rfcF(c, d, a, b, textBlocks[i + 14], 17, 0xa679438e);
			b = rfcF(b, c, d, a, textBlocks[i + 15], 22, 0x49b40821);
			// Rounds two to four read the block words in different orders and use their own shifts
			// and addends.
			a = rfcG(a, b, c, d, textBlocks[i + 1], 5, 0xf61e2562);
			d = rfcG(d, a, b, c, textBlocks[i + 6], 9, 0xc040b340);
			c = rfcG(c, d, a, b, textBlocks[i + 11], 14, 0x265e5a51);
			b = rfcG(b, c, d, a, textBlocks[i + 0], 20, 0xe9b6c7aa);
			a = rfcG(a, b, c, d, textBlocks[i + 5], 5, 0xd62f105d);
			d = rfcG(d, a, b, c, textBlocks[i + 10], 9, 0x02441453);
			c = rfcG(c, d, a, b, textBlocks[i + 15], 14, 0xd8a1e681);
			b = rfcG(b, c, d, a, textBlocks[i + 4], 20, 0xe7d3fbc8);
			a = rfcG(a, b, c, d, textBlocks[i + 9], 5, 0x21e1cde6);
			d = rfcG(d, a, b, c, textBlocks[i + 14], 9, 0xc33707d6);
			c = rfcG(c, d, a, b, textBlocks[i + 3], 14, 0xf4d50d87);
			b = rfcG(b, c, d, a, textBlocks[i + 8], 20, 0x455a14ed);
			a = rfcG(a, b, c, d, textBlocks[i + 13], 5, 0xa9e3e905);
			d = rfcG(d, a, b, c, textBlocks[i + 2], 9, 0xfcefa3f8);
			c = rfcG(c, d, a, b, textBlocks[i + 7], 14, 0x676f02d9);
			b = rfcG(b, c, d, a, textBlocks[i + 12], 20, 0x8d2a4c8a);
			a = rfcH(a, b, c, d, textBlocks[i + 5], 4, 0xfffa3942);
			d = rfcH(d, a, b, c, textBlocks[i + 8], 11, 0x8771f681);
			c = rfcH(c, d, a, b, textBlocks[i + 11], 16, 0x6d9d6122);
			b = rfcH(b, c, d, a, textBlocks[i + 14], 23, 0xfde5380c);
			a = rfcH(a, b, c, d, textBlocks[i + 1], 4, 0xa4beea44);
			d = rfcH(d, a, b, c, textBlocks[i + 4], 11, 0x4bdecfa9);
			c = rfcH(c, d, a, b, textBlocks[i + 7], 16, 0xf6bb4b60);
			b = rfcH(b, c, d, a, textBlocks[i + 10], 23, 0xbebfbc70);
			a = rfcH(a, b, c, d, textBlocks[i + 13], 4, 0x289b7ec6);
			d = rfcH(d, a, b, c, textBlocks[i + 0], 11, 0xeaa127fa);
			c = rfcH(c, d, a, b, textBlocks[i + 3], 16, 0xd4ef3085);
			b = rfcH(b, c, d, a, textBlocks[i + 6], 23, 0x04881d05);
			a = rfcH(a, b, c, d, textBlocks[i + 9], 4, 0xd9d4d039);
			d = rfcH(d, a, b, c, textBlocks[i + 12], 11, 0xe6db99e5);
			c = rfcH(c, d, a, b, textBlocks[i + 15], 16, 0x1fa27cf8);
			b = rfcH(b, c, d, a, textBlocks[i + 2], 23, 0xc4ac5665);
			a = rfcI(a, b, c, d, textBlocks[i + 0], 6, 0xf4292244);
			d = rfcI(d, a, b, c, textBlocks[i + 7], 10, 0x432aff97);
			c = rfcI(c, d, a, b, textBlocks[i + 14], 15, 0xab9423a7);
			b = rfcI(b, c, d, a, textBlocks[i + 5], 21, 0xfc93a039);
			a = rfcI(a, b, c, d, textBlocks[i + 12], 6, 0x655b59c3);
			d = rfcI(d, a, b, c, textBlocks[i + 3], 10, 0x8f0ccc92);
			c = rfcI(c, d, a, b, textBlocks[i + 10], 15, 0xffeff47d);
			b = rfcI(b, c, d, a, textBlocks[i + 1], 21, 0x85845dd1);
			a = rfcI(a, b, c, d, textBlocks[i + 8], 6, 0x6fa87e4f);
			d = rfcI(d, a, b, c, textBlocks[i + 15], 10, 0xfe2ce6e0);
			c = rfcI(c, d, a, b, textBlocks[i + 6], 15, 0xa3014314);
			b = rfcI(b, c, d, a, textBlocks[i + 13], 21, 0x4e0811a1);
			a = rfcI(a, b, c, d, textBlocks[i + 4], 6, 0xf7537e82);
			d = rfcI(d, a, b, c, textBlocks[i + 11], 10, 0xbd3af235);
			c = rfcI(c, d, a, b, textBlocks[i + 2], 15, 0x2ad7d2bb);
			b = rfcI(b, c, d, a, textBlocks[i + 9], 21, 0xeb86d391);
			// Adding the saved state back makes each block's output depend on the state it started
			// from.
			a = add(a, A);
			b = add(b, B);
			c = add(c, C);
			d = add(d, D);
		}
		// Each word is written least significant byte first, high nibble before low within a byte,
		// so a = 0x01234567 yields "67452301". The 0x0F mask drops the sign bits that >> copies
		// in.
		char[] rv = new char[32];
		rv[0] = s_hexChars[a >> 4 & 0x0F];
	    rv[1] = s_hexChars[a & 0x0F];
	    rv[2] = s_hexChars[a >> 12 & 0x0F];
	    rv[3] = s_hexChars[a >> 8 & 0x0F];
	    rv[4] = s_hexChars[a >> 20 & 0x0F];
	    rv[5] = s_hexChars[a >> 16 & 0x0F];
	    rv[6] = s_hexChars[a >> 28 & 0x0F];
	    rv[7] = s_hexChars[a >> 24 & 0x0F];
	    rv[8] = s_hexChars[b >> 4 & 0x0F];
	    rv[9] = s_hexChars[b & 0x0F];
	    rv[10] = s_hexChars[b >> 12 & 0x0F];
	    rv[11] = s_hexChars[b >> 8 & 0x0F];
	    rv[12] = s_hexChars[b >> 20 & 0x0F];
	    rv[13] = s_hexChars[b >> 16 & 0x0F];
	    rv[14] = s_hexChars[b >> 28 & 0x0F];
	    rv[15] = s_hexChars[b >> 24 & 0x0F];
	    rv[16] = s_hexChars[c >> 4 & 0x0F];
	    rv[17] = s_hexChars[c & 0x0F];
	    rv[18] = s_hexChars[c >> 12 & 0x0F];
	    rv[19] = s_hexChars[c >> 8 & 0x0F];
	    rv[20] = s_hexChars[c >> 20 & 0x0F];
	    rv[21] = s_hexChars[c >> 16 & 0x0F];
	    rv[22] = s_hexChars[c >> 28 & 0x0F];
	    rv[23] = s_hexChars[c >> 24 & 0x0F];
	    rv[24] = s_hexChars[d >> 4 & 0x0F];
	    rv[25] = s_hexChars[d & 0x0F];
	    rv[26] = s_hexChars[d >> 12 & 0x0F];
	    rv[27] = s_hexChars[d >> 8 & 0x0F];
	    rv[28] = s_hexChars[d >> 20 & 0x0F];
	    rv[29] = s_hexChars[d >> 16 & 0x0F];
	    rv[30] = s_hexChars[d >> 28 & 0x0F];
	    rv[31] = s_hexChars[d >> 24 & 0x0F];
		return new String(rv);
	}
	
	private static int[] generateTextBlocks(String origString) throws UnsupportedEncodingException
	{
		byte[] origStringBytes = origString.getBytes("UTF8");
		// Reserves room for the data, the 0x80 marker byte and the 8-byte length, rounded up to
		// 64-byte blocks: 55 bytes fit one block ((63 >> 6) + 1 = 1), while 56 bytes need two.
		int numBlocks = ((origStringBytes.length + 8) >> 6) + 1;
		int[] dataBlock = new int[numBlocks * 16];
		
		int loop;
		for(loop = 0; loop < (numBlocks * 16); loop++)
			dataBlock[loop] = 0;
		
		for(loop = 0; loop < origStringBytes.length; loop++)
		{
			// Java bytes are signed; without the +256 a byte such as 0xE9 would sign-extend and
			// set the upper bits of its word.
			int charByte = origStringBytes[loop];
			
			if(charByte < 0)
				charByte += 256;
			
			// Packs four bytes per int with the first byte lowest, so "abc" gives word 0 =
			// 0x00636261.
			dataBlock[loop >> 2] |= (charByte << ((loop % 4) * 8));
		}
		
		// After the loop, loop equals the byte count, so the marker goes right after the last
		// byte; for "abc" word 0 becomes 0x80636261.
		dataBlock[loop >> 2] |= 0x80 << ((loop % 4) * 8);
		// The bit length goes in the second-to-last word, the low half of the 64-bit length field,
		// and the last word stays zero; "abc" stores 24.
		dataBlock[((numBlocks * 16) - 2)] = (origStringBytes.length * 8);
		return dataBlock;
	}
	
	/**
	 * Takes buffC's bits where buffB is set and buffD's bits elsewhere.
	 */
	private static int rfcF(int buffA, int buffB, int buffC, int buffD, int block, int shift, int addend)
	{
		return common((buffB & buffC) | ((~buffB) & buffD), buffA, buffB, block, shift, addend);
	}
	
	/**
	 * Takes buffB's bits where buffD is set and buffC's bits elsewhere.
	 */
	private static int rfcG(int buffA, int buffB, int buffC, int buffD, int block, int shift, int addend)
	{
		return common((buffB & buffD) | (buffC & (~buffD)), buffA, buffB, block, shift, addend);
	}
	
	/**
	 * Each result bit is the parity of the three input bits.
	 */
	private static int rfcH(int buffA, int buffB, int buffC, int buffD, int block, int shift, int addend)
	{
		return common(buffB ^ buffC ^ buffD, buffA, buffB, block, shift, addend);
	}
	
	private static int rfcI(int buffA, int buffB, int buffC, int buffD, int block, int shift, int addend)
	{
		return common(buffC ^ (buffB | (~buffD)), buffA, buffB, block, shift, addend);
	}
	
	/**
	 * Computes buffB + rotateLeft(buffA + fghi + block + addend, shift), all modulo 2^32; the
	 * caller stores the result as the new value of the word it passed as buffA.
	 */
	private static int common(int fghi, int buffA, int buffB, int block, int shift, int addend)
	{
		return add
			(
					rotateLeft
					(
							add
							(
									add
									(
											fghi, 
											buffA
									), 
									add
									(
											block, 
											addend
									)
							), 
							shift
					), 
					buffB
			);
	}
	
	private static int rotateLeft(int integer, int shift)
	{
		// The unsigned >>> fills with zeros, so the bits shifted out on the left reappear on the
		// right: rotateLeft(0x80000001, 1) = 0x00000003.
		return ((integer << shift) | (integer >>> (32 - shift)));
	}
	
	private static int add(int x, int y)
	{
		// Adds the low 31 bits, whose carry lands in bit 31, then XORs in both sign bits to finish
		// bit 31 and drop any carry beyond it. The result is the sum modulo 2^32, for example
		// add(0x80000000, 0x80000000) = 0.
		return (((x & 0x7FFFFFFF) + (y & 0x7FFFFFFF)) ^ (x & 0x80000000) ^ (y & 0x80000000));
	}
}
