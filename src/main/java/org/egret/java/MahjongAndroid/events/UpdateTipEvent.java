/*
 * Immutable event carrying a config JSON; MainActivity receives it as a sticky event and then
 * removes it.
 */
package org.egret.java.MahjongAndroid.events;

import com.alibaba.fastjson.JSONObject;

/**
 * 非静默更新，提示用户更新
 */
public class UpdateTipEvent {
    public final JSONObject configJson;

    public UpdateTipEvent(JSONObject configJson) {
        this.configJson = configJson;
    }
}
