package org.egret.java.MahjongAndroid.events;

/**
 * 下载结束，进度条走满
 */
public class ShowFalseProgressEvent {
}
