/*
 * Immutable event holding three strings: the current version, the newer version and where the APK
 * can be downloaded.
 */
package org.egret.java.MahjongAndroid.events;

/**
 * 需要下载apk覆盖更新
 */
public class ApkUpdateEvent {
    public final String version;
    public final String newVersion;
    public final String downUrl;

    public ApkUpdateEvent(String version, String newVersion, String downUrl) {
        this.version = version;
        this.newVersion = newVersion;
        this.downUrl = downUrl;
    }
}
