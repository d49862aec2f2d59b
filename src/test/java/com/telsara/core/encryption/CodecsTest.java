/*
 * Round-trip tests for the codecs: yEnc streams, LZW compression of files through BitIO, Zip of a
 * folder tree, and the MD5, password and string encryption helpers. Each test encodes, decodes and
 * compares the result with the input, and also checks one refusal: an LZW file without its header,
 * a zip entry that climbs out of the target folder, and an encrypted string whose checksum no
 * longer matches. Files go into a TemporaryFolder rule, so every test starts with an empty folder.
 */
package com.telsara.core.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telsara.core.ReasonException;
import com.telsara.core.crypto.BidirectionalCipher;
import com.telsara.core.crypto.VerifyableEncryption;
import com.telsara.core.encryption.bitencode.StringDecrypt;
import com.telsara.core.encryption.bitencode.StringEncrypt;
import com.telsara.core.encryption.hashing.MD5;
import com.telsara.core.encryption.lzw.BitIO;
import com.telsara.core.encryption.lzw.Lzw15v;
import com.telsara.core.io.YDecOutputStream;
import com.telsara.core.io.YEncOutputStream;
import com.telsara.core.io.Zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The codecs both ways: yEnc, LZW on files, Zip of a folder, and the hashing and encryption of
 * passwords and strings.
 */
public class CodecsTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void yEnc() throws Exception {
        // 512 bytes with the index cast to byte cover every value from 0 to 255 twice, including
        // all the escaped ones.
        byte[] data = new byte[512];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        YEncOutputStream encoder = new YEncOutputStream(encoded);
        encoder.write(data);
        // close finishes the encoded output before the bytes are taken.
        encoder.close();
        byte[] text = encoded.toByteArray();
        // NUL, LF, CR and '=' are escaped, so none of the first three is left in the text.
        assertFalse(new String(text, StandardCharsets.ISO_8859_1).matches("(?s).*[\0\n\r].*"));

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        YDecOutputStream decoder = new YDecOutputStream(decoded);
        // Split inside the text, to carry an escape over from one write to the next.
        decoder.write(text, 0, 255);
        // The rest of the text starts at offset 255, so the two writes together cover every byte
        // exactly once.
        decoder.write(text, 255, text.length - 255);
        decoder.close();
        assertArrayEquals(data, decoded.toByteArray());
        // Both sides compute a checksum over the data they handled, so equal checksums confirm the
        // decoded bytes.
        assertEquals(encoder.getChecksum(), decoder.getChecksum());
    }

    @Test
    public void lzwFile() throws Exception {
        // More than 32767 codes, so the dictionary is flushed and started again.
        StringBuilder text = new StringBuilder("TOBEORNOTTOBEORTOBEORNOT");
        // A fixed seed makes the random letters the same on every run.
        Random random = new Random(1);
        for (int i = 0; i < 100000; i++) {
            text.append((char) ('a' + random.nextInt(26)));
        }
        File plain = m_folder.newFile("plain.txt");
        File compressed = new File(m_folder.getRoot(), "plain.lzw");
        File expanded = new File(m_folder.getRoot(), "expanded.txt");
        Files.write(plain.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));

        BitIO bitIO = new BitIO();
        // The compressed file is written through a BIT_FILE that BitIO opens on the path.
        BitIO.BIT_FILE output = bitIO.openOutputBitFile(compressed.getPath());
        try (FileReader reader = new FileReader(plain)) {
            new Lzw15v().compressFile(reader, output);
        }
        // The bit file is closed before its length is checked, so any buffered bits are written
        // out first.
        bitIO.closeOutputBitFile(output);
        // 26 random letters carry about 4.7 bits each, so LZW codes beat 8-bit ASCII even though
        // the text barely repeats.
        assertTrue(compressed.length() < plain.length());

        BitIO.BIT_FILE input = bitIO.openInputBitFile(compressed.getPath());
        try (FileWriter writer = new FileWriter(expanded)) {
            new Lzw15v().expandFile(input, writer);
        }
        bitIO.closeInputBitFile(input);
        assertEquals(text.toString(), new String(Files.readAllBytes(expanded.toPath()), StandardCharsets.US_ASCII));

        // A file without the header is refused.
        ReasonException e = assertThrows(ReasonException.class, () -> bitIO.openInputBitFile(plain.getPath()));
        // The ReasonException has to carry the LZW fatal reason key.
        assertTrue(e.contains(":%COMMON_LZW_FATAL_EXCEPTION"));
    }

    @Test
    public void zipFolder() throws Exception {
        File source = m_folder.newFolder("source");
        new File(source, "sub").mkdir();
        Files.write(new File(source, "a.txt").toPath(), "A".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(source, "sub/b.xsd").toPath(), "B".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // zipOut packs the whole source tree, sub folder included, into the byte stream; the third
        // argument is passed as null.
        Zip.zipOut(zipped, source.getPath(), null);

        File target = m_folder.newFolder("target");
        // zipIn rebuilds the tree under target, so b.xsd comes back at target/sub/b.xsd.
        Zip.zipIn(new ByteArrayInputStream(zipped.toByteArray()), target.getPath());
        assertEquals("A", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.US_ASCII));
        assertEquals("B", new String(Files.readAllBytes(new File(target, "sub/b.xsd").toPath()), StandardCharsets.US_ASCII));

        // An entry that would land outside the target folder is refused.
        ByteArrayOutputStream escaping = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(escaping)) {
            // The entry is written by hand, since zipOut never produces a name that starts with
            // "..".
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write('x');
        }
        assertThrows(IOException.class, () -> Zip.zipIn(new ByteArrayInputStream(escaping.toByteArray()), target.getPath()));
        // target sits in the temporary root, so "../escaped.txt" would have landed in that root;
        // the file must not exist there.
        assertFalse(new File(m_folder.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void passwordsAndStrings() throws Exception {
        // Expected values are MD5 digests as 32 lowercase hex digits, one for the empty string and
        // one for "abc".
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.encryptMD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.encryptMD5("abc"));

        String stored = Password.encryptPassword("USER", "secret");
        // comparePassword takes the plain password first and the user second, the reverse of
        // encryptPassword.
        assertTrue(Password.comparePassword("secret", "USER", stored));
        assertFalse(Password.comparePassword("wrong", "USER", stored));
        // An empty stored value never matches.
        assertFalse(Password.comparePassword("secret", "USER", ""));
        // The two-way mode with the "UTF8" encoding name can be reversed with StringDecrypt.
        String twoWay = Password.encryptPassword("USER", "secret", Password.TWOWAY_PASSWORD_ENCRYPTION, "UTF8");
        assertEquals("secret", StringDecrypt.decrypt(twoWay, "UTF8"));

        // Non-ASCII letters check that the encoding name is actually applied in both directions.
        String unicode = "Grüße, wörld";
        String encrypted = StringEncrypt.encrypt(unicode, "UTF8");
        assertNotEquals(unicode, encrypted);
        assertEquals(unicode, StringDecrypt.decrypt(encrypted, "UTF8"));
        assertEquals("plain", StringDecrypt.decrypt(StringEncrypt.encrypt("plain", "ISO-8859-1"), "ISO-8859-1"));

        // BidirectionalCipher gets back its input from its own cipher text.
        String cipherText = BidirectionalCipher.encrypt("bidirectional");
        assertEquals("bidirectional", BidirectionalCipher.decrypt(cipherText));
        // Text that is not Base64 is taken as plain.
        assertEquals("not base64!", BidirectionalCipher.decrypt("not base64!"));

        String verifyable = VerifyableEncryption.encrypt("top secret");
        // isEncrypted recognises the output of encrypt; a plain string decrypts to itself.
        assertTrue(VerifyableEncryption.isEncrypted(verifyable));
        assertEquals("top secret", VerifyableEncryption.decrypt(verifyable));
        assertEquals("plain", VerifyableEncryption.decrypt("plain"));
        // A checksum that does not match the decrypted text leaves the text as it is.
        String tampered = verifyable.substring(0, verifyable.length() - 1) + (verifyable.endsWith("0") ? "1" : "0");
        assertEquals(tampered, VerifyableEncryption.decrypt(tampered));
    }
}
