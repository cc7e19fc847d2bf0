/*
 * Thin wrappers over android.util.Log that write debug, info and verbose messages under one fixed
 * tag.
 */
package com.zalbezo.gp.utils;

import android.util.Log;

/**
 * SDK 日志输出
 */
public class LogUtil {

    private static final String TAG = "EyouSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
