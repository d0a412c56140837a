/*
 * Thin wrapper that Base64-encodes bytes on a single line using Android's encoder.
 */
package org.egret.java.MahjongAndroid.utils;

public class Base64 {

    /**
     * 不换行，用于http请求头
     */
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
