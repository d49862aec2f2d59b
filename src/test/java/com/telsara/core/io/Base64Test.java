/*
 * Checks Base64 encoding and decoding both through the static Base64 methods and through
 * Base64OutputStream and Base64InputStream. The shared DATA array gives a 100-byte input whose
 * encoding is compared by length and content. The stream test requires that both the stream and
 * static forms give the same encoded bytes.
 */
package com.telsara.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Base 64 both ways, through the static Base64 methods and through the Base64 streams.
 */
public class Base64Test {

    /** 100 bytes encode to 136 characters, past the 76 at which broken lines would wrap. */
    private static final byte[] DATA = new byte[100];

    static {
        for (int i = 0; i < DATA.length; i++) {
            // i * 7 wraps when cast to byte, so the data covers many values: for example i = 37
            // gives 259, stored as 3.
            DATA[i] = (byte) (i * 7);
        }
    }

    @Test
    public void encodeDecode() throws Exception {
        // 11 bytes make three full 3-byte groups plus two bytes left over, so 16 characters with
        // one '=' of padding.
        assertEquals("aGVsbG8gd29ybGQ=", new String(Base64.encode("hello world".getBytes("US-ASCII")), "US-ASCII"));

        String encoded = new String(Base64.encode(DATA), "US-ASCII");
        // 100 bytes round up to 34 groups of 3, and 34 × 4 = 136 characters.
        assertEquals(136, encoded.length());
        assertFalse(encoded.contains("\n"));
        // White space in the encoded text is skipped when decoding.
        String wrapped = encoded.substring(0, 60) + "\r\n " + encoded.substring(60);
        assertArrayEquals(DATA, Base64.decode(wrapped.getBytes("US-ASCII")));
    }

    @Test
    public void streams() throws Exception {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(200);
        OutputStream out = new Base64OutputStream(encoded, Base64StreamOption.ENCODE);
        out.write(DATA);
        out.close();
        // close writes the final partial group, so the stream output matches the static encoding.
        assertArrayEquals(Base64.encode(DATA), encoded.toByteArray());

        InputStream in = new Base64InputStream(new java.io.ByteArrayInputStream(encoded.toByteArray()), Base64StreamOption.DECODE);
        byte[] decoded = new byte[DATA.length];
        int count = 0;
        // Bytes are read one at a time until -1; more than 100 would overflow the array and fail
        // the test.
        for (int b = in.read(); b != -1; b = in.read()) {
            decoded[count++] = (byte) b;
        }
        in.close();
        assertEquals(DATA.length, count);
        assertArrayEquals(DATA, decoded);
    }
}
