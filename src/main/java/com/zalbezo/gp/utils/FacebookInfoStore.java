/*
 * Writes each entry of the given map under its own key in the SDK's shared SpUtil file. An entry
 * whose key matches another SDK key overwrites that value.
 */
package com.zalbezo.gp.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存 Facebook 关联信息（应用 id 与各应用下的 Facebook id）
 */
public class FacebookInfoStore {

    private final Context context;

    private final HashMap<String, String> info;

    public FacebookInfoStore(Context context, HashMap<String, String> info) {
        this.context = context;
        this.info = info;
    }

    public void save() {
        // Each put applies its own edit, so a save of n entries makes n separate apply calls.
        for (Map.Entry<String, String> entry : info.entrySet()) {
            SpUtil.put(context, entry.getKey(), entry.getValue());
        }
    }
}
