package com.telsara.core.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains methods for accessing data about BOM markers.
 *
 */
public final class Bom {
    /**
     * Keys are canonical charset names. A null value means a known charset with no BOM; a missing
     * key means no information.
     */
    private static final Map<String, byte[]> BOM_INFO;

    static {
        // The following standard character sets are represented in this file:
        //
        //   * US-ASCII
        //   * ISO-8859-1
        //   * UTF-8
        //   * UTF-16BE
        //   * UTF-16LE

        Map<String, byte[]> m = new HashMap<String, byte[]>();

        // Standard character sets with no BOM markers.
        m.put(Charset.forName("US-ASCII").name(), null);      // aka "ASCII"
        m.put(Charset.forName("ISO-8859-1").name(), null);    // aka "ISO8859-1"

        // Standard character sets with BOM markers.
        m.put(Charset.forName("UTF-8").name(), null);
        // Big-endian order: FE then FF.
        m.put(Charset.forName("UTF-16BE").name(), new byte[] { (byte) 0xFE, (byte) 0xFF });
        // Little-endian order: FF then FE.
        m.put(Charset.forName("UTF-16LE").name(), new byte[] { (byte) 0xFF, (byte) 0xFE });

        BOM_INFO = Collections.unmodifiableMap(m);
    }

    /**
     * Returns the bytes to use as the BOM marker for the given character set.  If no BOM marker is used for the given character
     * set, then this method returns null.
     *
     * @param charSet the character set for which the BOM marker is requested.
     *
     * @return the byte array to use as the BOM marker.
     *
     * @throws UnsupportedEncodingException if no BOM information exists for the character set.
     */
    public static byte[] getBOM(String charSet) throws UnsupportedEncodingException {
        // Aliases such as "ASCII" resolve to the same canonical key. Charset.forName throws on
        // unknown or illegal names before the map is consulted.
        String name = Charset.forName(charSet).name();  // canonicalize the character set

        if (!BOM_INFO.containsKey(name)) {
            throw new UnsupportedEncodingException("No BOM information for character set " + charSet);
        }

        byte[] bom = BOM_INFO.get(name);
        // A charset with no BOM returns null, not an empty array.
        if (bom == null) {
            return null;
        }
        // A copy is returned so callers cannot alter the shared table.
        byte[] ret = new byte[bom.length];
        System.arraycopy(bom, 0, ret, 0, bom.length);
        return ret;
    }
}
