/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters, two per
 * byte.
 */
package com.seltara.util;

import java.security.MessageDigest;

/**
 * MD5 摘要（32 位小写十六进制）
 */
public class MD5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String MD5Encode(String origin, String charsetName) {
        try {
            // A null or empty charset name falls back to the platform default encoding.
            byte[] bytes = (charsetName == null || charsetName.length() == 0)
                    ? origin.getBytes() : origin.getBytes(charsetName);
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // High nibble first, then low; the & 0xf masks off sign extension, so byte -1
                // (0xff) becomes "ff".
                sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as an unknown charset or a null origin, surfaces as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
