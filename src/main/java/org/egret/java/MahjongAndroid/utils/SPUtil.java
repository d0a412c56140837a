/*
 * Static getters and setters over two private SharedPreferences files; each getter returns a fixed
 * default when its key is unset.
 */
package org.egret.java.MahjongAndroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的配置：日志配置放在LogService读取的log_config中，版本信息放在app_config中
 */
public class SPUtil {

    /**
     * Name of the preferences file; AppTest reads log_open from it after a crash.
     */
    private static final String LOG_CONFIG = "log_config";
    private static final String APP_CONFIG = "app_config";

    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private static SharedPreferences getSP(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setLogOpen(Context context, int logOpen) {
        // apply writes to disk in the background and reports no failure; a later read in the same
        // process still sees the new value.
        getSP(context, LOG_CONFIG).edit().putInt("log_open", logOpen).apply();
    }

    public static int getLogNum(Context context) {
        // Five when nothing is stored.
        return getSP(context, LOG_CONFIG).getInt("log_num", 5);
    }

    public static void setLogNum(Context context, int logNum) {
        getSP(context, LOG_CONFIG).edit().putInt("log_num", logNum).apply();
    }

    /**
     * 日志文件的大小，单位KB
     */
    public static long getLogSize(Context context) {
        // 1024 KB, which is 1 MB, when nothing is stored.
        return getSP(context, LOG_CONFIG).getLong("log_size", 1024L);
    }

    public static void setLogSize(Context context, long logSize) {
        getSP(context, LOG_CONFIG).edit().putLong("log_size", logSize).apply();
    }

    public static String getConfigMd5(Context context) {
        // An empty string when nothing is stored; the other string getters in this class use the
        // same default.
        return getSP(context, APP_CONFIG).getString("config_md5", "");
    }

    public static String getAppVersion(Context context) {
        return getSP(context, APP_CONFIG).getString("app_version", "");
    }

    public static void setAppVersion(Context context, String appVersion) {
        getSP(context, APP_CONFIG).edit().putString("app_version", appVersion).apply();
    }

    public static String getLocalGameVersion(Context context) {
        return getSP(context, APP_CONFIG).getString("local_game_version", "");
    }

    public static void setLocalGameVersion(Context context, String localGameVersion) {
        getSP(context, APP_CONFIG).edit().putString("local_game_version", localGameVersion).apply();
    }
}
