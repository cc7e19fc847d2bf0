/*
 * Carries one request's permissions, dialog texts and callback, and drives the flow on
 * AcpActivity's screen. start checks which permissions are still denied, may show a rationale
 * dialog, and then asks the system. onRequestPermissionsResult either grants, or shows a failed
 * dialog whose cancel button reports denial and whose settings button opens the app's details
 * page; onActivityResult checks again after the user returns from there. Every outcome finishes
 * the activity before calling the callback. The activity field set in start is used by every later
 * step, so start must run first.
 */
package com.zalbezo.gp.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * One permission request: the permissions, the texts of its dialogs and the callback.
 * Run by AcpActivity: start -> system request -> granted, or the failed dialog (cancel / settings).
 */
public class PermissionRequest {

    /**
     * Two separate request codes tell the system permission result apart from the return from the
     * settings page.
     */
    private static final int REQUEST_CODE_PERMISSION = 0x38;
    private static final int REQUEST_CODE_SETTING = 0x39;

    String[] permissions;
    private String messageFailed;
    private String cancelText;
    private String settingText;
    private String rationaleMessage;
    private String resumeText;
    /**
     * Package-private so that PermissionManager.request can attach it after build; onGranted and
     * onDenied skip it when it is null.
     */
    PermissionCallback callback;
    private Activity activity;

    private PermissionRequest(PermissionDialogBuilder builder) {
        permissions = builder.permissions;
        messageFailed = builder.messageFailed;
        cancelText = builder.cancelText;
        settingText = builder.settingText;
        rationaleMessage = builder.rationaleMessage;
        resumeText = builder.resumeText;
    }

    /**
     * Uses Context.checkPermission with this process's pid and uid, so it works with any context,
     * including the application context that PermissionManager passes. The result keeps the order
     * of the permissions array.
     */
    List<String> getDeniedPermissions(Context context) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public void start(final Activity activity) {
        this.activity = activity;
        final List<String> denied = getDeniedPermissions(activity);
        if (denied.isEmpty()) {
            onGranted();
            return;
        }
        // The rationale dialog appears when the system wants a rationale for at least one denied
        // permission; once the OR sets the flag to true, it stays true.
        boolean showRationale = false;
        for (String permission : denied) {
            showRationale |= activity.shouldShowRequestPermissionRationale(permission);
        }
        if (showRationale) {
            // The dialog cannot be cancelled and has only a continue button, so the user must go
            // on to the system request.
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleMessage)
                    .setCancelable(false)
                    .setPositiveButton(resumeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.requestPermissions(denied.toArray(new String[0]), REQUEST_CODE_PERMISSION);
                        }
                    }).show();
        } else {
            // Only the denied permissions are requested, since granted ones need no prompt.
            activity.requestPermissions(denied.toArray(new String[0]), REQUEST_CODE_PERMISSION);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION) {
            return;
        }
        // empty results: the request was interrupted
        final List<String> denied = grantResults.length == 0 ? getDeniedPermissions(activity) : new ArrayList<String>();
        // Collects the denied permissions from the results. When the results are empty, the list
        // above was filled by a fresh check and this loop adds nothing. For example, permissions
        // [A, B] with results [granted, denied] give denied = [B].
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            onGranted();
            return;
        }
        // The dialog cannot be cancelled, so it stays until the user picks cancel or settings.
        new AlertDialog.Builder(activity)
                .setMessage(messageFailed)
                .setCancelable(false)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDenied(denied);
                    }
                })
                .setPositiveButton(settingText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings; the return comes back
                        // through onActivityResult with REQUEST_CODE_SETTING.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
                    }
                }).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SETTING) {
            return;
        }
        // The settings page's resultCode is ignored; only the current permission state decides the
        // outcome.
        List<String> denied = getDeniedPermissions(activity);
        if (denied.isEmpty()) {
            onGranted();
        } else {
            onDenied(denied);
        }
    }

    private void onGranted() {
        // The hosting activity is finished before the callback, so the callback runs while the
        // permission screen is already closing.
        activity.finish();
        if (callback != null) {
            callback.onGranted();
        }
    }

    private void onDenied(List<String> denied) {
        activity.finish();
        if (callback != null) {
            callback.onDenied(denied);
        }
    }

    /**
     * Each setter returns the builder for chaining; texts that are never set stay null and are
     * passed as null to the dialogs.
     */
    public static class PermissionDialogBuilder {
        private String[] permissions;
        private String messageFailed;
        private String cancelText;
        private String settingText;
        private String rationaleMessage;
        private String resumeText;

        public PermissionDialogBuilder permissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionDialogBuilder messageFailed(String messageFailed) {
            this.messageFailed = messageFailed;
            return this;
        }

        public PermissionDialogBuilder cancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public PermissionDialogBuilder settingText(String settingText) {
            this.settingText = settingText;
            return this;
        }

        public PermissionDialogBuilder rationaleMessage(String rationaleMessage) {
            this.rationaleMessage = rationaleMessage;
            return this;
        }

        public PermissionDialogBuilder resumeText(String resumeText) {
            this.resumeText = resumeText;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
