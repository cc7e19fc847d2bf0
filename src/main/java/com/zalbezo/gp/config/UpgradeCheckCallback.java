/*
 * Handles the upgrade-status reply. It first stores four UI flags in shared preferences. When both
 * Status and switch are "1", it shows an UpgradeDialog whose confirm button opens urlBuildid, and
 * then calls the listener's onStart. A Status other than "1" calls onStop, while Status "1" with
 * switch not "1" calls neither. JSON errors and transport failures are only logged.
 */
package com.zalbezo.gp.config;

import android.content.Context;
import android.content.DialogInterface;

import com.zalbezo.gp.listener.OnSdkEventListener;
import com.zalbezo.gp.ui.UpgradeDialog;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.SpUtil;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class UpgradeCheckCallback implements HttpCallback {

    /**
     * Used to build the dialog and, through UpgradeDialogClickListener, to start the activity that
     * opens the upgrade target.
     */
    final Context context;

    final OnSdkEventListener upgradeListener;

    UpgradeCheckCallback(ZalbeZoApi zalbeZoApi, Context context, OnSdkEventListener upgradeListener) {
        this.context = context;
        this.upgradeListener = upgradeListener;
    }

    @Override
    public void onResponse(String response, int id) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("Status");
            String uprDesc = jsonObject.optString("uprDesc");
            String urlBuildid = jsonObject.optString("urlBuildid");
            String aSwitch = jsonObject.optString("switch");
            String isUpdate = jsonObject.optString("isUpdate");
            String isShowFloat = jsonObject.optString("isShowFloat");
            String isShowContact = jsonObject.optString("isShowContact");
            String isLoginBtn = jsonObject.optString("isLoginBtn");
            String isShowBBS = jsonObject.optString("isShowBBS");
            // The flags are saved before the status check, so they update even when no dialog
            // appears. Absent keys are stored as "".
            SpUtil.put(context, "isLoginBtn", isLoginBtn);
            SpUtil.put(context, "isShowFloat", isShowFloat);
            SpUtil.put(context, "isShowContact", isShowContact);
            SpUtil.put(context, "isShowBBS", isShowBBS);
            // equals on the left-hand value is fine here because optString returns "" rather than
            // null.
            if (status.equals("1")) {
                if (aSwitch.equals("1")) {
                    UpgradeDialog.UpgradeDialogBuilder builder = new UpgradeDialog.UpgradeDialogBuilder(
                            context);
                    builder.setMessage(uprDesc);
                    builder.setPositiveButton(new UpgradeDialogClickListener(this, urlBuildid));
                    // Only "0" makes the upgrade optional by adding a dismiss button. Any other
                    // value, including an absent key, leaves only the upgrade button.
                    if (isUpdate.equals("0")) {
                        builder.setNegativeButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.create().show();
                    // onStart is called after the dialog is shown, not when the user responds to
                    // it.
                    upgradeListener.onStart();
                }
            } else {
                upgradeListener.onStop();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The raw response is logged after handling, even when parsing failed.
        LogUtil.d("response" + response);
    }

    @Override
    public void onFailure(Call call, Exception e, int id) {
        LogUtil.d("UpGradeGame error" + e);
    }
}
