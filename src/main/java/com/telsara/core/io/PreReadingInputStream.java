package com.telsara.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads in all the bytes of the given stream eagerly,
 * filling an internal buffer, and then serves all reads from that buffer.
 *
 */
public final class PreReadingInputStream extends FilterInputStream
{

   public PreReadingInputStream(final InputStream in) throws IOException
   {

      // The whole of in is read, until it reports end, before the constructor returns. in is not
      // closed here.
      super(StreamBuffer.slurp(in).getInputStream());

   }

}
