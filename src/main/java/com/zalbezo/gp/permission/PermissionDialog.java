/*
 * Shows a full-screen, non-cancelable dialog as soon as an instance is built and keeps it up until
 * storage access is granted. Its next button asks PermissionManager for the external storage read
 * and write permissions. A grant notifies the OnPermissionListener, stores false under
 * "PermissionFail" and dismisses the dialog, while a denial only logs and leaves the dialog open.
 * The close button ends the app's process at once. The back key opens an ExitDialog that either
 * returns to this dialog or ends the process.
 */
package com.zalbezo.gp.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbezo.gp.listener.OnPermissionListener;
import com.zalbezo.gp.permission.PermissionRequest.PermissionDialogBuilder;
import com.zalbezo.gp.ui.ExitDialog;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.util.List;

public class PermissionDialog {

    /**
     * Host activity, used to build both dialogs, look up resources, request permissions and store
     * the preference.
     */
    private Activity activity;
    private Dialog dialog;
    TextView closeButton;
    private OnPermissionListener permissionListener;
    private ExitDialog exitDialog;

    /**
     * The dialog is built and shown here, so creating an instance is what displays it; the
     * activity must be alive and able to show windows at that point.
     */
    public PermissionDialog(Activity activity, OnPermissionListener permissionListener, String[] permissions) {
        this.activity = activity;
        this.permissionListener = permissionListener;
        showDialog();
    }

    /**
     * Nulls the field after dismissing, so a second call, or one made after a grant has already
     * closed the dialog, does nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Window features must be requested before setContentView adds content, which is why this
        // comes before the layout is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_permission_start"));
        dialog.setCancelable(false);
        dialog.setOnKeyListener(keyListener);
        // Lays content out under the status and navigation bars and hides both, so the dialog
        // fills the screen.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Sticky immersive mode exists from KitKat on and hides the bars again after a swipe
        // briefly reveals them; older versions fall back to dimming the bars with low-profile
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        dialog.setCancelable(false);

        // Created once per shown dialog and reused by every back press.
        exitDialog = new ExitDialog(activity);

        RelativeLayout btn_next = (RelativeLayout) dialog.findViewById(MResource.getIdByName(activity, "id", "btn_next"));
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        closeButton = (TextView) dialog.findViewById(MResource.getIdByName(activity, "id", "btn_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Process.killProcess(Process.myPid());
            }
        });
        ImageView iv_logo_sm = (ImageView) dialog.findViewById(MResource.getIdByName(activity, "id", "iv_logo_sm"));
        ImageView iv_logo = (ImageView) dialog.findViewById(MResource.getIdByName(activity, "id", "iv_logo"));

        dialog.show();
    }

    /**
     * The listener hears of success before the dialog goes away, and the stored flag is set to
     * false so a later check sees no failure.
     */
    public void onPermissionGranted() {
        if (null != permissionListener)
            permissionListener.onSuccess();
        SpUtil.put(activity, "PermissionFail", false);
        dismissDialog();
    }

    private void requestPermissions() {
        PermissionManager pm = PermissionManager.with(activity);
        // Both storage permissions go out in one request; the strings supply the texts for the
        // failure, rationale, cancel, settings and resume prompts that the builder accepts.
        pm.request(new PermissionDialogBuilder()
                        .permissions(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                        .messageFailed(activity.getString(MResource.getIdByName(activity, "string", "permission_message_permission_failed")))
                        .cancelText(activity.getString(MResource.getIdByName(activity, "string", "permission_cancel")))
                        .settingText(activity.getString(MResource.getIdByName(activity, "string", "permission_setting")))
                        .rationaleMessage(activity.getString(MResource.getIdByName(activity, "string", "permission_message_permission_rationale")))
                        .resumeText(activity.getString(MResource.getIdByName(activity, "string", "permission_resume")))
                        .build(),
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        LogUtil.d("onGranted");
                        onPermissionGranted();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                        LogUtil.d("onDenied");
                    }
                });
    }

    /**
     * A field initialiser runs before the constructor body, so this listener is already set when
     * showDialog registers it from the constructor.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Holding the back key repeats events with rising counts; only a count of zero
                // opens the exit prompt.
                if (event.getRepeatCount() == 0) {
                    showExitDialog();
                }
            }
            // Returning false leaves the event unhandled, but because the dialog is non-cancelable
            // back still does not close it.
            return false;
        }
    };

    private void showExitDialog() {
        if (exitDialog != null) {
            // The prompt is reconfigured with the same strings and handlers on every call before
            // it is shown.
            exitDialog.setCancelable(true)
                    .setTitle(activity.getString(MResource.getIdByName(activity, "string", "exit_tip")))
                    .setMessage(activity.getString(MResource.getIdByName(activity, "string", "exit_message")))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(MResource.getIdByName(activity, "string", "exit_positive_button")), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitDialog.dismiss();
                        }
                    })
                    .setNegativeButton(activity.getString(MResource.getIdByName(activity, "string", "exit_negative_button")), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dismisses the prompt first, then ends the app's own process; nothing
                            // after killProcess is expected to run.
                            exitDialog.dismiss();
                            Process.killProcess(Process.myPid());
                        }
                    });
            exitDialog.show();
        }
    }

    private void onNextClicked() {
        requestPermissions();
    }

}
