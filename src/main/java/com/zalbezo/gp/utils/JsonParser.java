/*
 * Turns a JSONObject into plain Java values by recursion. Objects become HashMaps, arrays become
 * Lists, JSON null becomes null, and every other value becomes its string.
 */
package com.zalbezo.gp.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 转 Map：对象转 Map，数组转 List，其余值转字符串
 */
public class JsonParser {

    public static Map<String, Object> toMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns JSONObject.NULL for an explicit null, and toValue maps that to null.
            map.put(key, toValue(jsonObject.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        } else if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Numbers and booleans become strings, so {"a":1,"b":[true,null]} gives a="1" and
        // b=["true", null].
        return value.toString();
    }
}
