/*
 * Computes MD5 digests of a UTF-8 string or of a file's bytes and returns them as 32 lowercase hex
 * characters; getFileMd5 returns null when the file cannot be read.
 */
package org.egret.java.MahjongAndroid.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    public static String encodeMD5String(String str) {
        MessageDigest digest = newDigest();
        // UTF-8 is fixed so the hash does not depend on the platform's default charset.
        return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
    }

    public static String getFileMd5(File file) {
        MessageDigest digest = newDigest();
        // The file is streamed through the digest in 8 KB chunks, so memory use does not grow with
        // file size.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so its absence is raised as an unchecked error
            // instead of being passed on to callers.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, and %02x keeps leading zeros: byte 10
            // becomes "0a" and byte -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
