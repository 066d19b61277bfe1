/*
 * Turns a string into the lowercase hex SHA-1 of its UTF-8 bytes, used to name cache files after
 * their URLs.
 */
package com.bravanex.coolad.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Utils {

    private Sha1Utils() {
    }

    /**
     * 字符串的SHA-1，十六进制小写
     */
    public static String sha1(String str) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(str.getBytes("UTF-8"))) {
                // Each byte, negative ones included, gives exactly two digits, e.g. 0x0a becomes
                // "0a", so the result is always 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Checked exceptions become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
