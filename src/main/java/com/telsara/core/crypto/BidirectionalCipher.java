/*
 * Encrypts and decrypts data with Triple DES (DESede) using one key held in the class, in
 * byte-array, stream and string forms. Every path goes through inputStream or outputStream, which
 * build a fresh Cipher on each call and wrap the caller's stream. The byte-array forms pump a
 * CipherInputStream into memory. The string forms add UTF-8 conversion and Base64 text on top of
 * the byte-array forms. No mutable state is shared between calls.
 */
package com.telsara.core.crypto;

import com.telsara.core.io.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class BidirectionalCipher {

    /*---------------------------------------------------------------------------
     * Private constants
     *-------------------------------------------------------------------------*/

    private static final String ALGORITHM = "DESede";
    /**
     * Charset used to turn both the plain text and the Base64 text into bytes and back in the
     * string methods.
     */
    private static final String ENCODING = "UTF-8";

    // Placeholder 24-byte DESede key
    private static final byte[] SECRET = new byte[]{1, 2, 3, 4,
            5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24};

    /*---------------------------------------------------------------------------
     * Public functions
     *-------------------------------------------------------------------------*/

    public static byte[] decrypt(byte... encrypt) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(encrypt);
        // The returned stream decrypts lazily as it is read, and closing it in the outer finally
        // also closes the array stream it wraps.
        InputStream cipherIn = decrypt(in);

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                byte[] b = new byte[1024];
                int c;

                // Copies in chunks of up to 1024 bytes until end of stream; the cipher's final
                // block is only produced when the cipher stream hits its end, so the loop must run
                // until -1.
                while ((c = cipherIn.read(b)) != -1)
                    out.write(b, 0, c);

                out.flush();
            } finally {
                out.close();
            }

            return out.toByteArray();
        } finally {
            cipherIn.close();
        }
    }

    public static InputStream decrypt(InputStream encrypt) throws IOException {
        return inputStream(encrypt, Cipher.DECRYPT_MODE);
    }

    public static OutputStream decrypt(OutputStream decrypt)
            throws IOException {
        return outputStream(decrypt, Cipher.DECRYPT_MODE);
    }

    public static String decrypt(String encrypt) throws IOException {
        // Input that the Base64 helper does not accept as encoded is returned unchanged, so plain
        // text passes through untouched.
        if (!Base64.isBase64Encoded(encrypt))
            return encrypt;

        // Reverses encrypt(String): Base64 text to cipher bytes, decrypt them, then UTF-8 bytes
        // back to a string.
        return new String(decrypt(Base64
                .decode(encrypt.getBytes(ENCODING))), ENCODING);
    }

    public static byte[] encrypt(byte... decrypt) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(decrypt);
        InputStream cipherIn = encrypt(in);

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                byte[] b = new byte[1024];
                int c;

                while ((c = cipherIn.read(b)) != -1)
                    out.write(b, 0, c);

                out.flush();
            } finally {
                out.close();
            }

            return out.toByteArray();
        } finally {
            cipherIn.close();
        }
    }

    public static InputStream encrypt(InputStream decrypt) throws IOException {
        return inputStream(decrypt, Cipher.ENCRYPT_MODE);
    }

    public static OutputStream encrypt(OutputStream encrypt)
            throws IOException {
        // Bytes written to the returned stream are encrypted and passed on to the given stream;
        // the caller must close it so the last block is written.
        return outputStream(encrypt, Cipher.ENCRYPT_MODE);
    }

    public static String encrypt(String decrypt) throws IOException {
        // Plain text is turned into UTF-8 bytes, encrypted, then Base64-encoded, so the result is
        // printable text.
        return new String(Base64.encode(encrypt(decrypt
                .getBytes(ENCODING))), ENCODING);
    }

    /*---------------------------------------------------------------------------
     * Private functions
     *-------------------------------------------------------------------------*/

    private static InputStream inputStream(InputStream in, int mode)
            throws IOException {
        Cipher cipher;

        try {
            // A new Cipher per call keeps streams from sharing cipher state; the provider's
            // default mode and padding apply for the bare algorithm name.
            cipher = Cipher.getInstance(ALGORITHM);

            // DESedeKeySpec reads the first 24 bytes of SECRET, which holds exactly 24.
            KeySpec spec = new DESedeKeySpec(SECRET);
            SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(ALGORITHM);

            cipher.init(mode, factory.generateSecret(spec));
        } catch (Exception x) {
            // Any JCE failure (unknown algorithm, bad key, init error) is rethrown as an
            // IOException carrying the original as its cause, so callers handle one exception
            // type.
            IOException e = new IOException(
                    "Unable to process the given stream");
            e.initCause(x);
            throw e;
        }

        return new CipherInputStream(in, cipher);
    }

    private static OutputStream outputStream(OutputStream out, int mode)
            throws IOException {
        // Mirrors inputStream step for step; only the wrapping stream type differs.
        Cipher cipher;

        try {
            cipher = Cipher.getInstance(ALGORITHM);

            KeySpec spec = new DESedeKeySpec(SECRET);
            SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(ALGORITHM);

            cipher.init(mode, factory.generateSecret(spec));
        } catch (Exception x) {
            IOException e = new IOException(
                    "Unable to process the given stream");
            e.initCause(x);
            throw e;
        }

        return new CipherOutputStream(out, cipher);
    }
}
