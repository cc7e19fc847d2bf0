/*
 * Reports whether an activity's current configuration is landscape; portrait or an undefined
 * orientation gives false.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.content.res.Configuration;

public class OrientationUtil {

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
