package com.telsara.core.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Thumbnails of an image, of a PowerPoint 2007 file and of an ODF file, each a PNG of at most 48
 * pixels a side or of the size a document's thumbnailer is asked for; an unknown type, or a
 * document without a thumbnail, gives none.
 */
public class ThumbnailersTest {

    private static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    private static final String ODT = "application/vnd.oasis.opendocument.text";

    @Test
    public void thumbnails() throws Exception {
        byte[] png = image("png");

        assertSize(48, 24, Thumbnailers.generateThumbnail("image/png", new ByteArrayInputStream(png)));
        assertSize(48, 24, Thumbnailers.generateThumbnail(PPTX, document("docProps/thumbnail.jpeg", image("jpeg"))));
        assertSize(48, 24, Thumbnailers.generateThumbnail(ODT, document("Thumbnails/thumbnail.png", png)));

        assertNull(Thumbnailers.generateThumbnail(ODT, document("content.xml", new byte[] { 'x' })));
        assertNull(Thumbnailers.generateThumbnail("application/x-unknown", new ByteArrayInputStream(png)));
    }

    @Test
    public void documentThumbnailsTakeTheRequestedSize() throws Exception {
        assertSize(24, 12, new OdfThumbnailer().thumbnail(document("Thumbnails/thumbnail.png", image("png")), ODT, 24));
        assertSize(24, 12, new PowerPoint2007Thumbnailer().thumbnail(document("docProps/thumbnail.jpeg", image("jpeg")), PPTX, 24));
    }

    /** A 200 x 100 image in the given format. */
    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** A zip holding a mimetype entry and then the named entry. */
    private static InputStream document(String entry, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("mimetype"));
            out.write("application/zip".getBytes("US-ASCII"));
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static void assertSize(int width, int height, InputStream thumbnail) throws Exception {
        byte[] data = thumbnail.readAllBytes();
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(data, 4));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }
}
