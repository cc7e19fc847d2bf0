/*
 * Defines a one-button dialog whose builder inflates the pretours layout and binds an optional
 * positive listener to a LinearLayout that acts as the button. The listener must be set before
 * create. After a tap passes ClickGuard, the button is made non-clickable before the listener
 * runs, so later taps on this dialog never reach it.
 */
package com.zalbezo.gp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.MResource;

public class PretoursDialog extends Dialog {
 
    public PretoursDialog(Context context, int theme) {
        super(context, theme);
    }
 
    public static class PretoursDialogBuilder {
        private Context context;
        private DialogInterface.OnClickListener positiveListener;
        private LinearLayout positiveButton;
        private PretoursDialog dialog;
        private View contentView;
 
        public PretoursDialogBuilder(Context context) {
            this.context = context;
        }
 
        public PretoursDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

 
        public PretoursDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                dialog = new PretoursDialog(context,MResource.getIdByName(this.context,"style","Dialog"));
                contentView = inflater.inflate(MResource.getIdByName(this.context,"layout","dialog_pretours_layout"), null);
                dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The cast requires the view with this ID in the layout to be a LinearLayout.
                positiveButton = (LinearLayout) contentView.findViewById(MResource.getIdByName(context,"id","positiveButton"));

            } catch (Exception e) {
                // A failure is only printed, and create continues with the fields set so far.
                e.printStackTrace();
            }


            if (positiveListener != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
 
                    @Override
                    public void onClick(View v) {
                        if(ClickGuard.isFastClick(v.getId())) return;
                        // Because this runs before the listener, the button stays disabled even if
                        // the listener throws.
                        positiveButton.setClickable(false);
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }

            // Sets the same inflated view as the window's only content.
            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
