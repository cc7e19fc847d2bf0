// Stand-in for Tencent Bugly's com.tencent.bugly.crashreport.CrashReport: keeps what was set, reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Only stores settings in static fields; unlike Bugly, it captures and sends no crash reports.
 */
public class CrashReport {

    public static String appChannel;
    public static String appId;
    public static boolean debug;
    public static boolean initialized;
    public static int userSceneTag;

    public static void setAppChannel(Context context, String channel) {
        appChannel = channel;
    }

    public static void initCrashReport(Context context, String crashReportAppID, boolean isDebug) {
        appId = crashReportAppID;
        debug = isDebug;
        initialized = true;
    }

    public static void setUserSceneTag(Context context, int tagId) {
        userSceneTag = tagId;
    }
}
