/*
 * Shows a modal dialog built from a layout resource and reports to the caller's listener when the
 * user accepts. Either the accept button or the back key dismisses the dialog and then calls
 * onAccept. If the listener is null, the constructor only logs, so no dialog is shown and activity
 * stays unset.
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

import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

/**
 * Interface的呼叫 Button 隱私權彈窗
 */
public class ExitCallbackDialog implements View.OnClickListener{

    private Activity activity;
    private Dialog dialog;
    private Button acceptButton;
    private OnPrivacyTipListener listener;

    public interface OnPrivacyTipListener {
        void onAccept();
    }

    /**
     * showDialog must run before bindAcceptButton, because acceptButton is only looked up inside
     * showDialog.
     */
    public ExitCallbackDialog(Activity act,  OnPrivacyTipListener onPriavcyTipListener) {
        listener = onPriavcyTipListener;
        if(listener == null) {
            LogUtil.d("onPriavcyTipListenerFail");
        }else {
            this.activity = act;
            showDialog();
            bindAcceptButton();
        }
    }

    /**
     * 生成 Dialog
     */
    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "MyDialogStyle"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_term_unagree_layout"));
        // Not cancelable, so touching outside does not close it. The back key still reaches the
        // key listener below, which closes the dialog itself.
        dialog.setCancelable(false);
        acceptButton = (Button) dialog.findViewById(MResource.getIdByName(activity, "id", "ey_accept_btn"));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                // Any back-key event with a zero repeat count dismisses the dialog and notifies
                // the listener, which has the same outcome as the accept button.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && keyEvent.getRepeatCount() == 0) {
                    dialog.dismiss();
                    listener.onAccept();
                }
                return false;
            }
        });
        dialog.show();
    }

    public void bindAcceptButton() {
        acceptButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Resolves the button id by resource name at click time and acts only when the clicked
        // view has that id.
        if (v.getId() == MResource.getIdByName(activity, "id", "ey_accept_btn")) {
            dialog.dismiss();
            listener.onAccept();
        }
    }

}
