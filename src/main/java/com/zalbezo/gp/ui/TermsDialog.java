/*
 * Shows a full-screen terms dialog that cannot be cancelled and routes the user by button. Agree
 * starts login, disagree shows an exit prompt, and the terms button opens the policy view. Each
 * branch dismisses the dialog first. For disagree and terms, the child dialog's callback calls
 * show on the same Dialog object, so it is reused rather than rebuilt. The back key opens an exit
 * confirmation whose positive button ends the process, and a display event is reported right after
 * the dialog is first shown.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zalbezo.gp.floats.FloatManager;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.utils.EventReporter;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

public class TermsDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private ExitDialog exitDialog;
    private Button useTermButton;
    Button disagreeButton,agreeButton;
    private OnLoginListener loginListener;


    public TermsDialog(Activity activity,OnLoginListener onLoginListener){
        this.loginListener = onLoginListener;
        this.activity = activity;
        showDialog();
        reportShown();
    }
    public void reportShown() {
        EventReporter.getInstance().trackEvent(activity, "sdk_show_completed");
    }
    public void showDialog(){
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        // The window resizes for the keyboard but keeps it hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_terms_layout"));
        dialog.setCancelable(false);

        useTermButton = (Button) dialog.findViewById(MResource.getIdByName(activity,"id","ey_use_term_btn"));
        disagreeButton = (Button)dialog.findViewById(MResource.getIdByName(activity, "id", "ey_agreenot_btn"));
        agreeButton = (Button)dialog.findViewById(MResource.getIdByName(activity, "id", "ey_agree_btn"));
        disagreeButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        useTermButton.setOnClickListener(this);

        // A single confirmation dialog is created up front and reconfigured on each back press.
        exitDialog = new ExitDialog(activity);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Because the dialog is not cancelable, returning false does not close it, so the
                // back key only opens the confirmation.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    showExitConfirm();
                }
                return false;
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Button IDs are resolved by resource name on every click and compared with the clicked
        // view's ID.
        if (view.getId() == MResource.getIdByName(activity, "id", "ey_agreenot_btn")) {
            dialog.dismiss();
            new ExitCallbackDialog(activity, new ExitCallbackDialog.OnPrivacyTipListener() {
                @Override
                public void onAccept() {
                    // Accepting in the exit prompt brings back the same terms dialog that was
                    // dismissed above.
                    dialog.show();
                }
            });

        }else if (view.getId() == MResource.getIdByName(activity, "id", "ey_agree_btn")) {
            dialog.dismiss();
            // The flag is stored as the string "1" before the login flow is created.
            SpUtil.put(activity,"isEyouLogin","1");
            new LoginDialogController(activity,loginListener);

            // The float is rebuilt only when FloatManager returns an instance and the isShowFloat
            // preference, which defaults to "1", equals "1". It is removed first, then shown in
            // its default state.
            if (FloatManager.getInstance(activity)!=null&&((String) SpUtil.get(activity, "isShowFloat", "1")).equals("1")){
                FloatManager.getInstance(activity).removeFloat();
                FloatManager.getInstance(activity).showDefault();
            }
        }
        if (view.getId() == MResource.getIdByName(activity,"id","ey_use_term_btn")) {
            dialog.dismiss();
            new TermInfoDialog(activity, new TermInfoDialog.TermInfoCallback() {
                @Override
                public void onDismiss() {
                    // Closing the policy view brings the terms dialog back.
                    dialog.show();
                }
            });
        }
    }
    private void showExitConfirm()
    {
        if (exitDialog != null) {
            // Title, message and both buttons are set again on every call, replacing the listeners
            // from the previous press.
            exitDialog.setCancelable(true).setTitle(activity.getString(MResource.getIdByName(activity,"string","exit_tip")))
                    .setMessage(activity.getString(MResource.getIdByName(activity,"string","exit_message")))
                    .setPositiveButton(activity.getString(MResource.getIdByName(activity,"string","exit_positive_button")), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                            dialog.dismiss();
                            // After both dialogs are dismissed, the app kills its own process.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setNegativeButton(activity.getString(MResource.getIdByName(activity,"string","exit_negative_button")), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the confirmation closes, and the terms dialog stays up.
                            exitDialog.dismiss();
                        }
                    });

            exitDialog.show();
        }
    }

}
