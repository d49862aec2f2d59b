package com.telsara.core.attachment;

import com.telsara.core.ReasonException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * OdfThumbnailer - Extract thumbnails from OpenDocument format documents.
 */
public class OdfThumbnailer implements IThumbnailer {
    public String[] getMimeTypes() {
        return new String[] {
           "application/vnd.oasis.opendocument.text",
           "application/vnd.oasis.opendocument.text-template",
           "application/vnd.oasis.opendocument.spreadsheet",
           "application/vnd.oasis.opendocument.spreadsheet-template",
           "application/vnd.oasis.opendocument.presentation",
           "application/vnd.oasis.opendocument.presentation-template",
           "application/vnd.oasis.opendocument.graphics",
           "application/vnd.oasis.opendocument.graphics-template"
       };
    }

    public InputStream thumbnail(InputStream in, String mimeType, int size) throws ReasonException {
        try {
            // Rewinds to the caller's mark so the zip is read from its first entry.
            in.reset();
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // The document carries its own PNG thumbnail; the first matching entry is scaled.
                if (entry.getName().equals("Thumbnails/thumbnail.png")) {
                    // A ZipInputStream cannot be reset, so the nested thumbnailer's reset must
                    // leave it at this entry.
                    return Thumbnailers.generateThumbnail("image/png", new FilterInputStream(zin) {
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
