/*
 * MD5 of a file, in upper-case hex, and a check of a file against an expected MD5 (case ignored).
 * A missing or unreadable file has no MD5 and matches nothing.
 */
package com.velverel.support;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String md5sum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static boolean checkMD5Sum(String path, String md5) {
        String sum = md5sum(path);
        return sum != null && sum.equalsIgnoreCase(md5);
    }
}
