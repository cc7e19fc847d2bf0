/*
 * Builds a "reward" page URL from the server, role, uid and ctext values, and hands it with
 * "dialog_floatweb" to a new ActivityLauncher for the activity.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;

/**
 * 评价 / 活动中心（悬浮窗入口），页面可通过 android.goGooglePlay() 打开商店评价
 */
public class RewardDialog {

    public static void show(Activity activity, String serverId, String roleId, String sdkUid, String ctext) {
        new ActivityLauncher(activity, "dialog_floatweb", ActivityLauncher.pageUrl(activity, "reward", serverId, roleId, sdkUid, ctext));
    }
}
