/*
 * Builds the prepay confirmation dialog from the prepay layout, with a TextView confirm button and
 * a TextView cancel button. The builder holds the listeners until create, which wires each
 * non-null one to its button behind a ClickGuard check. A listener is called with the dialog and
 * BUTTON_POSITIVE or BUTTON_NEGATIVE and must dismiss the dialog itself if needed.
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

public class PrepayDialog extends Dialog {
 
    public PrepayDialog(Context context, int theme) {
        super(context, theme);
    }
 
    public static class PrepayDialogBuilder {
        private Context context;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener cancelListener;
        private TextView positiveButton,cancelButton;
        private PrepayDialog dialog;
        private View contentView;
 
        public PrepayDialogBuilder(Context context) {
            this.context = context;
        }
 
        public PrepayDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public PrepayDialogBuilder setCancelListener(DialogInterface.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }
 
        public PrepayDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                // The style named Dialog is resolved by name and used as the theme.
                dialog = new PrepayDialog(context,MResource.getIdByName(this.context,"style","Dialog"));
                // Inflating with a null parent means the root's layout params come from the
                // addContentView call below.
                contentView = inflater.inflate(MResource.getIdByName(this.context,"layout","dialog_prepay_layout"), null);
                dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                positiveButton = (TextView) contentView.findViewById(MResource.getIdByName(context,"id","positiveButton"));
                cancelButton = (TextView) contentView.findViewById(MResource.getIdByName(context,"id","cancelButton"));
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Buttons whose listener was never set get no click handler.
            if (positiveListener != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
 
                    @Override
                    public void onClick(View v) {
                        // ClickGuard.isFastClick is keyed by view ID, and a true result drops the
                        // tap.
                        if(ClickGuard.isFastClick(v.getId())) return;
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
            if (cancelListener != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
 
                    @Override
                    public void onClick(View v) {
                        if(ClickGuard.isFastClick(v.getId())) return;
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            // The same inflated view becomes the window's sole content.
            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
