/*
 * Immutable event carrying the ready config JSON and its MD5; AppLauncher polls for it as a sticky
 * event to tell that the game has started.
 */
package org.egret.java.MahjongAndroid.events;

import com.alibaba.fastjson.JSONObject;

/**
 * 配置就绪，进入游戏
 */
public class EnterGameEvent {
    public final String configMd5;
    public final JSONObject configJson;

    public EnterGameEvent(String configMd5, JSONObject configJson) {
        this.configMd5 = configMd5;
        this.configJson = configJson;
    }
}
