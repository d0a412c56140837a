/*
 * Immutable event carrying the UpdateService action that the retry dialog sends again.
 */
package org.egret.java.MahjongAndroid.events;

/**
 * 下载失败，需要以action重试
 */
public class UpdateRetryEvent {
    public final String action;

    public UpdateRetryEvent(String action) {
        this.action = action;
    }
}
