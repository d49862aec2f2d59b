/*
 * Finds the JPEG preview stored inside a zip-packaged presentation and passes it to
 * Thumbnailers.generateThumbnail for scaling. thumbnail rewinds the caller's stream, walks the zip
 * entries in order and stops at the first entry named docProps/thumbnail.jpeg. It returns null
 * when no such entry exists or reading fails.
 */
package com.telsara.core.attachment;

import com.telsara.core.ReasonException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * PowerPoint2007Thumbnailer - Extract thumbnails from PowerPoint2007 open format documents.
 */
public class PowerPoint2007Thumbnailer implements IThumbnailer {
    public String[] getMimeTypes() {
        return new String[] {
           "application/vnd.openxmlformats-officedocument.presentationml.presentation",
           "application/vnd.openxmlformats-officedocument.presentationml.template",
           "application/vnd.openxmlformats-officedocument.presentationml.slideshow"
       };
    }

    public InputStream thumbnail(InputStream in, String mimeType, int size) throws ReasonException {
        try {
            // This relies on the caller having marked the stream at its start; if reset fails, the
            // IOException is caught and null is returned.
            in.reset();
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.getName().equals("docProps/thumbnail.jpeg")) {
                    // The image thumbnailer shown here calls reset on its input first, so the
                    // wrapper's empty reset keeps the zip stream positioned at this entry instead
                    // of rewinding it.
                    return Thumbnailers.generateThumbnail("image/jpeg", new FilterInputStream(zin) {
                        // prevent reset being called on the zipfile stream
                        public synchronized void reset() throws IOException {
                        }
                    }, size);
                }
            }
        } catch (IOException x) {
            // Ignore thumbnail
            return null;
        }

        // We couldn't find the thumbnail in the document.
        return null;

    }
}
