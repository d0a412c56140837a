/*
 * Immutable progress snapshot; MainActivity turns downloaded/total into a percentage and ignores
 * it when total is not positive.
 */
package org.egret.java.MahjongAndroid.events;

/**
 * 资源下载进度：总大小和已下载大小
 */
public class UpdateProgressEvent {
    public final long total;
    public final int downloaded;

    public UpdateProgressEvent(long total, int downloaded) {
        this.total = total;
        this.downloaded = downloaded;
    }
}
