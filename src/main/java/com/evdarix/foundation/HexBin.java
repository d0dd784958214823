/*
 * Converts bytes to uppercase hex, two characters per byte, and back again. decode accepts either
 * case and reports bad input with null instead of throwing.
 */
package com.evdarix.foundation;

/**
 * Hexadecimal text of bytes: the app and user ids of a reading session travel hex-encoded in the
 * reader's intent extras.
 */
public class HexBin {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encode(byte[] data) {
        if (data == null)
            return null;
        char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask keeps only the high nibble of a negative byte: for 0xF0 (-16), -16 >> 4 is
            // -1, and -1 & 0x0F is 15, written as 'F'.
            text[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            text[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(text);
    }

    /**
     * @return the bytes, or null when the text is null, of odd length or not hexadecimal
     */
    public static byte[] decode(String text) {
        if (text == null || text.length() % 2 != 0)
            return null;
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit, and the next
            // check turns that into null.
            int high = Character.digit(text.charAt(i * 2), 16);
            int low = Character.digit(text.charAt(i * 2 + 1), 16);
            if (high == -1 || low == -1)
                return null;
            // For "A7", 10 << 4 | 7 is 167, which is stored as the byte -89.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
