package com.telsara.core.attachment;

import com.telsara.core.ReasonException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * ImageThumbnailer - Uses the ImageIO library thumbnailers for the common formats.
 */
public class ImageThumbnailer implements IThumbnailer {
    /**
     * Get a list of returned mime types this supports.
     *
     * This should be a subset of the supported formats.
     * @return list of mime types
     */
    public String[] getMimeTypes() {
        return ImageIO.getReaderMIMETypes();
    }

    public InputStream thumbnail(InputStream in, String mimeType, int size) throws ReasonException {
        Image original;
        // Reset returns to the caller's mark. Exceeding the size limit surfaces here as an
        // IOException and yields null.
        try {
            // Assumes input stream has been marked and reset at the start for the designated frame.
            in.reset();
            original = ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
        if (original == null) {
            return null;
        }

        // Get the input image size.
        int ow = original.getWidth(null);
        int oh = original.getHeight(null);
        // If the image is wider than it is tall then generate a size x .. thumbnail, otherwise generate
        // a .. x size thumbnail. getScaledInstance will preserve the image aspect ratio if we use -1 for
        // the appropriate dimension.
        final Image thumbnail;
        // The longest side becomes size, so 800x600 at 48 gives 48x36. A square image takes the
        // else branch with the same result.
        if (ow > oh) {
            thumbnail = original.getScaledInstance(size, -1, Image.SCALE_FAST);
        } else {
            thumbnail = original.getScaledInstance(-1, size, Image.SCALE_FAST);
        }

        // Draw the scaled image into an RGB buffer for encoding.
        BufferedImage output = new BufferedImage(thumbnail.getWidth(null), thumbnail.getHeight(null), BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha, so transparent areas show the buffer's initial black.
        output.getGraphics().drawImage(thumbnail, 0, 0, null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The output is always PNG, matching THUMBNAIL_MIME_TYPE.
            ImageIO.write(output, "png", out);
        } catch (IOException e) {
            return null;
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

}
