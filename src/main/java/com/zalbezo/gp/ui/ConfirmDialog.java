/*
 * Builds a confirmation dialog from dialog_bindtip_layout, with an OK text button and a cancel
 * text button. Callers set the positive and negative DialogInterface listeners on the Builder,
 * then call create(). create() inflates the layout, wires only the buttons that have a listener,
 * and returns the dialog without showing it. Each button makes itself unclickable after one
 * accepted press and hands the dialog to its listener, which is left to dismiss it.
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

public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private ConfirmDialog dialog;
        private Context context;
        private TextView okButton;
        private TextView cancelButton;
        private View view;
        /**
         * The unqualified OnClickListener resolves to DialogInterface.OnClickListener, which is
         * inherited through Dialog.
         */
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }


        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {

            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /**
         * Set the listeners before this call, because it reads them here. Each call builds a new
         * dialog and replaces the builder's view and button fields.
         */
        public ConfirmDialog create() {

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // An exception here is only printed, and the steps below still run with whatever
            // fields were set.
            try {
                dialog = new ConfirmDialog(context, MResource.getIdByName(context, "style", "Dialog"));//创建自定义样式dialog
                view = inflater.inflate(MResource.getIdByName(context, "layout", "dialog_bindtip_layout"), null);
                dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));//添加布局
                okButton = (TextView) view.findViewById(MResource.getIdByName(context, "id", "im_hide_ok"));
                cancelButton = (TextView) view.findViewById(MResource.getIdByName(context, "id", "im_hide_cancel"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (positiveListener != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The press is handled only when ClickGuard.isFastClick returns false for
                        // this view id. After that the button stays unclickable, so the listener
                        // fires at most once per dialog.
                        if (!ClickGuard.isFastClick(v.getId())) {
                            okButton.setClickable(false);
                            // The button does not dismiss the dialog itself; the listener receives
                            // the dialog and BUTTON_POSITIVE and decides what to do.
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            }

            if (negativeListener != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ClickGuard.isFastClick(v.getId())) {
                            cancelButton.setClickable(false);
                            // Same single-press rule as the OK button, reporting BUTTON_NEGATIVE.
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            }

            // Sets the inflated view as the content, replacing what addContentView placed above
            // with the wrap-content params.
            dialog.setContentView(view);
            return dialog;

        }


    }

}
