/*
 * One process-wide instance, created on the first call to with() from the activity's application
 * context, holds the latest PermissionRequest so that AcpActivity can fetch it with getRequest.
 * request reports a grant at once when nothing is missing. Otherwise it starts AcpActivity with
 * FLAG_ACTIVITY_NEW_TASK, which a start from an application context needs.
 */
package com.zalbezo.gp.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the current PermissionRequest; asks for missing permissions through AcpActivity.
 */
public class PermissionManager {

    private static PermissionManager instance = null;
    private Context context;
    private PermissionRequest request;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager with(Activity activity) {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager(activity.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void request(PermissionRequest request, PermissionCallback callback) {
        // Stored before the check, so getRequest returns this request even when it is granted at
        // once.
        this.request = request;
        request.callback = callback;
        if (request.getDeniedPermissions(context).isEmpty()) {
            callback.onGranted();
            return;
        }
        Intent intent = new Intent(context, AcpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public PermissionRequest getRequest() {
        return request;
    }
}
