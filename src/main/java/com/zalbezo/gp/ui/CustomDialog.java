/*
 * Builds a dialog whose style and layout are looked up by resource name at runtime, with one
 * clickable positive area wired to a caller's listener. The Builder first stores the listener,
 * then create() inflates the layout, attaches it to a new CustomDialog and finds the positive area
 * by id. The listener is wrapped so ClickGuard filters quick repeat taps by view id before the
 * listener gets the dialog and BUTTON_POSITIVE.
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

/**
 * 自定义对话框
 */
public class CustomDialog extends Dialog {
    /**
     * The theme is a style resource id; the builder passes one resolved by the name "Dialog".
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private View contentView;
        private LinearLayout positiveButton;
        private CustomDialog dialog;


        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Must be called before create(), which reads the listener once when wiring the click; a
         * null listener leaves the area without a click handler.
         */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                // Style, layout and view ids are all resolved by name through MResource at runtime
                // rather than compiled references.
                dialog = new CustomDialog(context, MResource.getIdByName(context,"style","Dialog"));
                contentView = inflater.inflate(MResource.getIdByName(context,"layout","dialog_my_layout"), null);
                dialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                positiveButton = (LinearLayout) contentView.findViewById(MResource.getIdByName(context,"id","positiveButton"));
            }catch (Exception e){
                e.printStackTrace();
            }
            if (positiveListener != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ClickGuard.isFastClick is keyed on the view id, so only a tap it does
                        // not judge too quick reaches the listener.
                        if (!ClickGuard.isFastClick(v.getId())) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            }
            // The same inflated view becomes the dialog content; create() does not show the
            // dialog, so the caller must call show().
            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
