/*
 * Drops repeated taps: a click counts as fast when the same view id was the last one recorded,
 * less than a second ago. The last id and time are static, so there is one record for the whole
 * process.
 */
package com.zalbezo.gp.utils;

/**
 * 防止重复点击：同一个控件在间隔时间内的再次点击视为重复
 */
public class ClickGuard {

    private static final long INTERVAL = 1000;

    private static long lastClickTime = 0;

    private static int lastViewId = -1;

    public static boolean isFastClick() {
        return isFastClick(-1);
    }

    public static synchronized boolean isFastClick(int viewId) {
        long time = System.currentTimeMillis();
        // A blocked click does not refresh the time. With view 5 at 0 ms, 600 ms gives true, but
        // 1100 ms gives false. The lastClickTime > 0 check makes the first call false, even for
        // the default id -1.
        if (lastViewId == viewId && lastClickTime > 0 && time - lastClickTime < INTERVAL) {
            return true;
        }
        lastClickTime = time;
        lastViewId = viewId;
        return false;
    }
}
