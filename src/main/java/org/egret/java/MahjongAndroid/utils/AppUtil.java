/*
 * Reads this app's version name and version code from the PackageManager, falling back to an empty
 * string or zero when the lookup fails, and turns a game URL into a directory name.
 */
package org.egret.java.MahjongAndroid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtil {

    /**
     * Flags 0 asks for the basic package record only.
     */
    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 游戏目录名：地址的md5
     */
    public static String getFileDirByUrl(String url) {
        // The same URL always yields the same 32-character lowercase hex name, so the directory
        // stays the same between launches and differs from one URL to another.
        return MD5Util.encodeMD5String(url);
    }
}
