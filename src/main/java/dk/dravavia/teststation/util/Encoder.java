/*
 * Converts text to bytes with the ISO-8859-1 charset, one byte per character.
 */
package dk.dravavia.teststation.util;

import java.io.UnsupportedEncodingException;

public class Encoder {
    private static final String ISO_8859_1 = "ISO-8859-1";

    public static byte[] getIsoBytes(String text) throws UnsupportedEncodingException {
        return text.getBytes(ISO_8859_1);
    }
}
