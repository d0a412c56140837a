/*
 * Extracts a zip archive into a directory, or reads a single entry as text without extracting
 * anything.
 */
package org.egret.java.MahjongAndroid.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * 解压zip到目录，所有文件写入成功返回true
     */
    public static boolean unzip(File zip, String dir) {
        // The archive is closed on every path, including failures.
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                // A directory entry only creates the directory; file entries are copied below.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are created too, because an archive need not list directory
                // entries before its files.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            // Reached only after every entry is written. The first IOException ends extraction
            // with false, and entries already written stay in place.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "解压失败：" + zip, e);
            return false;
        }
    }

    /**
     * 读取zip中某个文件的内容，不存在时返回null
     */
    public static String getZipFileContent(File zip, String entryName) throws IOException {
        // Unlike unzip, this method passes I/O errors on to the caller; only a missing entry
        // returns null.
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            // convertStreamToString decodes the entry as UTF-8 and closes its stream.
            return FileUtil.convertStreamToString(zipFile.getInputStream(entry));
        }
    }
}
