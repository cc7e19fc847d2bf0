/*
 * Builds the quick-registration result dialog that asks the user to keep a screenshot of the
 * account details. The Builder stores the host activity and an optional listener. create inflates
 * the prompt layout in the Dialog style and returns the dialog without showing it, so the caller
 * must call show.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.zalbezo.gp.utils.MResource;

/**
 * 快速注册结果提示：提醒保存账号密码截图
 */
public class ConfirmDialog2 extends Dialog {

    public ConfirmDialog2(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Activity activity;
        private OnClickListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public ConfirmDialog2 create() {
            final ConfirmDialog2 dialog = new ConfirmDialog2(activity, MResource.getIdByName(activity, "style", "Dialog"));
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_prompt_layout"));
            if (negativeListener != null) {
                // The screenshot button is wired only when a listener was set; it reports
                // BUTTON_NEGATIVE and does not dismiss the dialog itself.
                dialog.findViewById(MResource.getIdByName(activity, "id", "ey_Screenshots_btn")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            return dialog;
        }
    }
}
