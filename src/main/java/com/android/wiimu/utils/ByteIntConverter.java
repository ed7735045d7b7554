package com.android.wiimu.utils;

/**
 * Hex text conversions used for speaker status fields and HTTP API arguments.
 */
public class ByteIntConverter {

    /**
     * Lower-case hex of the bytes, two digits each; null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Shift then mask gives two digits even for negative bytes: (byte) -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
        }
        return sb.toString();
    }

    /**
     * Hex text (with or without "0x") as a number; text that is not hex throws NumberFormatException.
     */
    public static long hexToLong(String hex) {
        // Null throws NullPointerException and surrounding blanks are allowed. "0x1F" gives 31;
        // anything above 7fffffffffffffff throws.
        String s = hex.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        return Long.parseLong(s, 16);
    }
}
