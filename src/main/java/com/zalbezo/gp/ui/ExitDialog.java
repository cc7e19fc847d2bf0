/*
 * Wraps a message dialog built from a fixed layout and configured through chainable setters before
 * show. Button listeners receive only the clicked view, and nothing here dismisses the dialog, so
 * callers must call dismiss from their own listeners.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalbezo.gp.utils.MResource;

/**
 * 提示弹窗：标题、内容与两个按钮（未设置的部分不显示）
 */
public class ExitDialog {
    private Dialog dialog;
    private TextView titleText;
    private TextView messageText;
    private Button positiveButton;
    private Button negativeButton;

    public ExitDialog(Activity activity) {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "layout_material_dialog"));
        titleText = (TextView) dialog.findViewById(MResource.getIdByName(activity, "id", "title"));
        messageText = (TextView) dialog.findViewById(MResource.getIdByName(activity, "id", "message"));
        positiveButton = (Button) dialog.findViewById(MResource.getIdByName(activity, "id", "btn_p"));
        negativeButton = (Button) dialog.findViewById(MResource.getIdByName(activity, "id", "btn_n"));
    }

    public ExitDialog setCancelable(boolean cancelable) {
        // When false, neither the back key nor a touch outside closes the dialog, so the buttons
        // are the only way out.
        dialog.setCancelable(cancelable);
        return this;
    }

    public ExitDialog setTitle(String title) {
        titleText.setText(title);
        // Setting a title also makes its view visible. setMessage changes only the text, so the
        // message view keeps the visibility the layout gives it.
        titleText.setVisibility(View.VISIBLE);
        return this;
    }

    public ExitDialog setMessage(String message) {
        messageText.setText(message);
        return this;
    }

    public ExitDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
        // A button appears only after its setter runs; text, listener and visibility are set
        // together, and a second call replaces the listener.
        positiveButton.setVisibility(View.VISIBLE);
        return this;
    }

    public ExitDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
        negativeButton.setVisibility(View.VISIBLE);
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }
}
