/*
 * A dialog with a message and two text buttons, put together by its nested builder. The caller
 * sets the message and listeners, then calls create(), which inflates the layout and takes the
 * style, layout and view ids from MResource.getIdByName. Each button click first passes ClickGuard
 * and then calls the listener with the dialog and the button constant. Without a negative
 * listener, the cancel button is hidden and the dialog cannot be cancelled, which makes the update
 * forced.
 */
package com.zalbezo.gp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.MResource;

/**
 * 版本更新提示；没有取消按钮时为强制更新
 */
public class UpgradeDialog extends Dialog {

    public UpgradeDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each setter returns the builder so calls can be chained; only create() reads what was set.
     */
    public static class UpgradeDialogBuilder {
        private Context context;
        private String message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public UpgradeDialogBuilder(Context context) {
            this.context = context;
        }

        public UpgradeDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public UpgradeDialogBuilder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public UpgradeDialogBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public UpgradeDialog create() {
            // The dialog is final because the click handlers below pass it to the listeners as
            // their DialogInterface.
            final UpgradeDialog dialog = new UpgradeDialog(context, MResource.getIdByName(context, "style", "Dialog"));
            View contentView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "dialog_upgrade_layout"), null);
            dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) contentView.findViewById(MResource.getIdByName(context, "id", "message"))).setText(message);
            TextView positiveButton = (TextView) contentView.findViewById(MResource.getIdByName(context, "id", "positiveButton"));
            TextView cancelButton = (TextView) contentView.findViewById(MResource.getIdByName(context, "id", "cancelButton"));
            // A positive button without a listener stays visible but does nothing when clicked.
            // The handler reads positiveListener when the click happens, so a later
            // setPositiveButton on this builder changes what runs.
            if (positiveListener != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ClickGuard keeps only the last view id across the whole app, so a second
                        // tap on this button within a second is dropped. A tap on the other button
                        // in between is not dropped.
                        if (ClickGuard.isFastClick(v.getId())) return;
                        // The dialog is not dismissed here; the listener must dismiss it if it
                        // should close.
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
            if (negativeListener != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastClick(v.getId())) return;
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            } else {
                cancelButton.setVisibility(View.GONE);
                // setCancelable(false) blocks the back key and outside touches, so the positive
                // button is the only way out.
                dialog.setCancelable(false);
            }
            return dialog;
        }
    }
}
