/*
 * Immutable event carrying only the numeric result code of a log upload.
 */
package org.egret.java.MahjongAndroid.events;

/**
 * 日志上传结果：0 成功，-1 失败
 */
public class LogEvent {
    public final int code;

    public LogEvent(int code) {
        this.code = code;
    }
}
