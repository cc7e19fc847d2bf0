/*
 * Subclasses implement onNoDuplicateClick. onClick forwards only clicks that come at least one
 * second after the last forwarded click, measured on the elapsed-realtime clock.
 */
package com.zalbezo.gp.floats;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击监听：间隔内的重复点击被忽略
 */
public abstract class NoDuplicateClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starts one delay in the past, so the first click passes even when elapsedRealtime is still
     * small.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDuplicateClick(v);
        }
    }

    public abstract void onNoDuplicateClick(View v);
}
