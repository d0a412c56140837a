/*
 * Reads a whole input stream into a UTF-8 string.
 */
package org.egret.java.MahjongAndroid.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * 读取整个流为UTF-8字符串，读完后关闭流
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        // Binding the argument as a resource closes the caller's stream even when reading fails.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once at the end keeps multi-byte characters intact when they are split
            // across two buffer reads.
            return out.toString("UTF-8");
        }
    }
}
