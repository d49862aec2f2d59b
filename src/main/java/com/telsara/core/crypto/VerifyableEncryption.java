/*
 * Wraps BidirectionalCipher's string encryption in a self-checking format: the prefix "b", the
 * Base64 cipher text, then a zero-padded hex CRC32 of the plain text. decrypt uses isEncrypted to
 * recognise that shape. It returns the input unchanged when the shape does not fit or the
 * decrypted text does not match the stored checksum, so callers may pass plain and encrypted
 * values alike.
 */
package com.telsara.core.crypto;

import com.telsara.core.io.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

public final class VerifyableEncryption {

    /*---------------------------------------------------------------------------
     * Private constants
     *-------------------------------------------------------------------------*/

    private static final int CHECKSUM_BASE = 16;
    /**
     * Width of the checksum field: the longer of Long.MAX_VALUE (16 hex digits) and Long.MIN_VALUE
     * (17 with its sign) in base 16, so 17.
     */
    private static final int CHECKSUM_LENGTH;

    private static final String PREFIX = "b";

    /*---------------------------------------------------------------------------
     * Class initialization
     *-------------------------------------------------------------------------*/

    static {
        CHECKSUM_LENGTH = Math.max(Long.toString(Long.MAX_VALUE,
                CHECKSUM_BASE).length(), Long
                .toString(Long.MIN_VALUE, CHECKSUM_BASE).length());
    }

    /*---------------------------------------------------------------------------
     * Public functions
     *-------------------------------------------------------------------------*/

    public static String decrypt(String s) throws IOException {
        if (!isEncrypted(s))
            return s;

        // Strips the one-character prefix and the trailing checksum field, leaving only the Base64
        // cipher text.
        String _s = BidirectionalCipher.decrypt(s.substring(1, s.length()
                - CHECKSUM_LENGTH));

        // A mismatch means the text was not made by encrypt or was altered, and the input is
        // returned as given instead of failing.
        if (Long.parseLong(s.substring(s.length() - CHECKSUM_LENGTH),
                CHECKSUM_BASE) != checksum(_s))
            return s;

        return _s;
    }

    public static String encrypt(String s) throws IOException {
        StringBuilder b = new StringBuilder();

        b.append(PREFIX);
        b.append(BidirectionalCipher.encrypt(s));
        // A CRC32 fits in 8 hex digits and is left-padded with zeros to 17; for example checksum
        // 0x1f becomes fifteen zeros followed by 1f.
        b.append(pad(Long.toHexString(checksum(s)), CHECKSUM_LENGTH));

        return b.toString();
    }

    public static boolean isEncrypted(String s) {
        if (!s.startsWith(PREFIX))
            return false;

        // A string shorter than the prefix plus the checksum field (18 characters) cannot hold the
        // format.
        if (s.length() < CHECKSUM_LENGTH + 1)
            return false;

        if (!Base64.isBase64Encoded(s.substring(1, s.length()
                - CHECKSUM_LENGTH)))
            return false;

        try {
            // Only checks that the checksum field parses; comparing it with the text is left to
            // decrypt.
            Long.parseLong(s.substring(s.length() - CHECKSUM_LENGTH),
                    CHECKSUM_BASE);

            return true;
        } catch (NumberFormatException x) {
            return false;
        }
    }

    /*---------------------------------------------------------------------------
     * Private functions
     *-------------------------------------------------------------------------*/

    private static long checksum(String s) {
        CRC32 crc = new CRC32();

        try {
            crc.update(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException x) {
            throw new RuntimeException(x);
        }

        return crc.getValue();
    }

    private static String pad(String s, int l) {
        while (s.length() < l)
            s = "0" + s;

        return s;
    }
}
