package com.telsara.core.io;

import java.io.IOException;

/**
 * This class contains methods for encoding and decoding data into and out of Base 64 encoding.  This class gives access
 * to static methods.  If you want to get multiple encoded/decoded streams for different input/output streams,
 * then use Base64InputStream and Base64OutputStream.
 *
 */
public final class Base64 {

    /**
     * Decodes the Base 64-encoded data in <code>aInputData</code> and returns the result
     * as a newly created buffer.
     */
    public static byte[] decode(byte[] aInputData) {
        // A null array throws NullPointerException when its length is read.
        return decode(aInputData, 0, aInputData.length);
    }

    public static byte[] decode(byte aInputData[], int off, int len) {
        // Only an initial capacity, sized from the whole array rather than from len; the buffer
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream((aInputData.length + 2) * 4 / 3);
        Base64OutputStream b64out = new Base64OutputStream(out, Base64StreamOption.DECODE);
        try {
            b64out.write(aInputData, off, len);
            // The result is taken only after flush and close, so out holds everything the filter
            // has written by then.
            b64out.flush();
            b64out.close();
        }
        catch (IOException e) {
            // The in-memory target declares no IOException, so this wraps failures from the filter
            // only, as an unchecked exception.
            throw new RuntimeException(e);
        }

        return out.toByteArray();
    }

    /**
     * Encodes the buffer in <code>aInputData</code> to Base 64 and returns
     * the result as a newly created buffer.
     */
    public static byte[] encode(byte[] aInputData, int off, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                (aInputData.length + 2) * 4 / 3);
        Base64OutputStream b64out = new Base64OutputStream(out, Base64StreamOption.ENCODE);
        try {
            b64out.write(aInputData, off, len);
            b64out.flush();
            b64out.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        return out.toByteArray();
    }

    /**
     * Encodes the buffer in <code>aInputData</code> to Base 64 and returns
     * the result as a newly created buffer.
     */
    public static byte[] encode(byte[] aInputData) {
        return encode(aInputData, 0, aInputData.length);
    }

    /**
     * Returns the standard base64 encoding.
     */
    public static String getEncoding() {
        // Returns a charset name, not an alphabet.
        return "UTF-8";
    }

    /**
     * Determines whether this String is Base64 encoded or not.
     */
    public static boolean isBase64Encoded(String inputString) {
        /////////////////////////////////////////////////////////////////////////
        // Since we know the Base64 implementation we will use only contains
        // A-Za-z0-9+/= and it's 4-byte aligned.
        /////////////////////////////////////////////////////////////////////////

        // Check Length modulus 4.
        if (inputString.length() % 4 != 0) {
            // Lengths that are not a multiple of 4 are rejected. The empty string passes both
            // checks.
            return false;
        }

        // Check characters in string.
        char[] charsToCheck = inputString.toCharArray();
        // '=' is accepted at any position, so this tests only the length and the character set.
        String base64Characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
        for (char c : charsToCheck) {
            if (base64Characters.indexOf(c) == -1) {
                return false;
            }
        }

        // All checks passed.
        return true;
    }
}
