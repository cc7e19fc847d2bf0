/*
 * Shows a one-button ExitDialog with the given text, and its OK button closes it.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.view.View;

import com.zalbezo.gp.utils.MResource;

public class MessageDialog {
    /**
     * Holds the most recently shown dialog. Each button dismisses its own local instance, so an
     * older dialog still closes after this field is replaced.
     */
    static ExitDialog dialog;

    public static void show(Activity mActivity, String msg) {
        final ExitDialog shown = new ExitDialog(mActivity);
        dialog = shown.setMessage(msg)

                .setPositiveButton( mActivity.getString( MResource.getIdByName(mActivity, "string", "im_ok")),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shown.dismiss();
                            }
                        });
        dialog.show();
    }
}
