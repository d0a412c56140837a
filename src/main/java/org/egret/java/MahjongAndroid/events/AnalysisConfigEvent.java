/*
 * Immutable EventBus message that pairs a parsed config JSON object with a numeric source type.
 */
package org.egret.java.MahjongAndroid.events;

import com.alibaba.fastjson.JSONObject;

/**
 * 分析配置通知，type：1 远程主要配置，2 远程次要配置，3 本地配置
 */
public class AnalysisConfigEvent {
    public final JSONObject configJson;
    public final int type;

    public AnalysisConfigEvent(JSONObject configJson, int type) {
        this.configJson = configJson;
        this.type = type;
    }
}
