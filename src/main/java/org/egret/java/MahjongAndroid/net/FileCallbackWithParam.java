/*
 * Adds a map of download parameters to FileCallback, so a subclass's result hooks can tell which
 * download finished; the map is stored as given.
 */
package org.egret.java.MahjongAndroid.net;

import java.util.Map;

/**
 * 带参数的文件下载回调，子类从params读取下载时的参数
 */
public abstract class FileCallbackWithParam extends FileCallback {

    protected final Map<String, String> params;

    public FileCallbackWithParam(String destFileDir, String destFileName, Map<String, String> params) {
        super(destFileDir, destFileName);
        this.params = params;
    }
}
