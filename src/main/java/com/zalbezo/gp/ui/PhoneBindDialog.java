/*
 * Shows a full-screen form that binds a phone number to the account of a given server, role and
 * SDK user through an SMS code. Getting a code goes through ZalbeZoApi.requestPhoneCode, and the
 * returned token is kept in shared preferences. OK sends that token and the entered code to
 * ZalbeZoApi.bindPhone. A per-user flag in preferences blocks both steps once a bind has succeeded
 * on this device. A successful bind also saves the number as "bindphone", which
 * PasswordChangeDialog uses to pre-fill its phone field, and leaving by back or by a successful
 * bind notifies the DialogShowListener so the caller can show itself again.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.listener.BindCallback;
import com.zalbezo.gp.listener.CountryPickListener;
import com.zalbezo.gp.listener.DialogShowListener;
import com.zalbezo.gp.listener.PhoneCodeListener;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

/**
 * Serves as the single click listener for its buttons; onClick matches the clicked view's id
 * against ids resolved by name.
 */
public class PhoneBindDialog implements View.OnClickListener {

    private Activity activity;
    private Dialog dialog;
    private EditText codeInput;
    private TextView codeCleanButton;
    private EditText accountInput;
    private TextView accountCleanButton;
    private ImageView backButton;
    private RelativeLayout countryLayout;
    private TextView countryCodeText;
    private TextView countryNameText;

    private TextView getCodeButton;
    private TextView okButton;
    private DialogShowListener dialogShowListener;
    private String sdkUid;
    /**
     * serverId and roleId are kept only to be passed on to ZalbeZoApi.bindPhone.
     */
    private String serverId;
    private String roleId;
    private String gameId;
    private String clientSecret;
    // Preference key under which the SMS verification token is stored
    private static String tokenKey = "IMTODEN";
    private ProgressWheel progressWheel;

    /**
     * A null listener ends construction right after the log, before activity or any view is set,
     * so no dialog appears. Otherwise the dialog is built and shown before the game settings are
     * loaded.
     */
    public PhoneBindDialog(Activity activity, String serverId, String roleId,
                           String sdkUid, DialogShowListener onDialogShowListener) {
        this.dialogShowListener = onDialogShowListener;
        if (null == dialogShowListener) {
            LogUtil.d("onRegistListener 监听失败");
            return;
        }
        this.activity = activity;
        this.sdkUid = sdkUid;
        this.serverId = serverId;
        this.roleId = roleId;
        showDialog();
        loadGameInfo();
    }

    /**
     * Reads gameId and clientSecret from GameConfig for this activity and logs the game id.
     */
    public void loadGameInfo() {

        gameId = GameConfig.getInstance(activity).gameId;
        clientSecret = GameConfig.getInstance(activity).clientSecret;

        LogUtil.d("GAME_ID:" + gameId);
    }

    /**
     * Every view here except the progress wheel gets a listener without a null check, so each id
     * must exist in the layout.
     */
    public void showDialog() {
        dialog = new Dialog(activity,
                MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource
                .getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // requestWindowFeature has to come before setContentView, because Android rejects it once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout",
                "dialog_imphone_layout"));
        // Not cancelable, so the system back key does not close the form; only the back image or a
        // successful bind closes it.
        dialog.setCancelable(false);

        progressWheel = (ProgressWheel) dialog.findViewById(MResource.getIdByName(activity, "id",
                "progress_wheel"));

        countryLayout = (RelativeLayout) dialog.findViewById(MResource.getIdByName(activity, "id",
                "et_are"));
        accountInput = (EditText) dialog.findViewById(MResource.getIdByName(activity, "id",
                "et_phone"));
        codeInput = (EditText) dialog.findViewById(MResource.getIdByName(activity, "id",
                "et_code"));
        getCodeButton = (TextView) dialog.findViewById(MResource.getIdByName(activity, "id",
                "im_getcode"));
        okButton = (TextView) dialog.findViewById(MResource.getIdByName(activity, "id", "im_ok"));
        backButton = (ImageView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "im_phone_back"));
        countryCodeText = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_are"));
        countryNameText = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_imphonecity"));
        codeCleanButton = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_clean2"));
        accountCleanButton = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_clean1"));

        countryLayout.setOnClickListener(this);
        codeCleanButton.setOnClickListener(this);
        accountCleanButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(activity, "id", "im_ok")) {
            if (ClickGuard.isFastClick(v.getId())) {
                return;
            }
            // Both phone and code must be non-empty; the country code is not checked.
            if (ZalbeZoUtil.isNullOrEmpty(accountInput.getText().toString())|| ZalbeZoUtil.isNullOrEmpty(codeInput.getText().toString())) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The bind flag key is the user id with "bind" appended, so sdkUid "1001" gives
            // "1001bind". The default is false, so a user never bound on this device passes. Once
            // the flag is true, both OK and get-code stop with the already-bound toast.
            Boolean bindstatus = (Boolean) SpUtil.get(activity, sdkUid+"bind",false);
            if(bindstatus){
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_binded"), Toast.LENGTH_SHORT).show();
                return;
            }
            showProgress();
            // The arguments go in this order: server, role, user, country code, phone, the stored
            // token ("" if no code was requested yet), then the entered code.
            ZalbeZoApi.getInstance().bindPhone(activity,serverId,roleId,sdkUid, countryCodeText.getText().toString().trim(),accountInput.getText().toString().trim(), (String) SpUtil.get(activity,tokenKey,""),codeInput.getText().toString().trim(), new BindCallback() {
                @Override
                public void onSuccess(String mginfo) {
                    hideProgress();
                    // Marks this user as bound. The "bindphone" key is shared by every user on the
                    // device, so the number from the latest successful bind is the one kept.
                    SpUtil.put(activity,sdkUid+"bind",true);
                    SpUtil.put(activity,"bindphone",accountInput.getText().toString().trim());
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_bind_ok"), Toast.LENGTH_SHORT).show();
                    // Notifies before dismiss, so the caller can re-show itself as this form
                    // closes.
                    dialogShowListener.notifyLoginDialogShow();
                    dialog.dismiss();
                }

                @Override
                public void onFailure(String code, String mginfo) {
                    hideProgress();
                    // Only mginfo is shown; the failure code argument is not displayed.
                    Toast.makeText(activity, mginfo, Toast.LENGTH_SHORT).show();
                }
            });

        }else if (v.getId()== MResource.getIdByName(activity,"id","im_getcode")) {
            if (ClickGuard.isFastClick(v.getId())) {
                return;
            }

            if (ZalbeZoUtil.isNullOrEmpty(accountInput.getText().toString())) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The same bound check runs before a code is requested, so no SMS is asked for once
            // this user is marked bound.
            Boolean bindstatus = (Boolean) SpUtil.get(activity, sdkUid+"bind",false);
            if(bindstatus){
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_binded"), Toast.LENGTH_SHORT).show();
                return;
            }
            showProgress();
            ZalbeZoApi.getInstance().requestPhoneCode(activity,sdkUid, accountInput.getText().toString().trim(),countryCodeText.getText().toString().trim() ,new PhoneCodeListener() {
                @Override
                public void onSuccess(String token) {
                    hideProgress();
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_sendcode"), Toast.LENGTH_SHORT).show();
                    // Stores the token under the shared key, after the toast; the OK handler reads
                    // it back from there.
                    SpUtil.put(activity,tokenKey,token);
                }

                @Override
                public void onFailure(String info) {
                    hideProgress();
                    Toast.makeText(activity, info+"", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "im_phone_back")) {
            // Back dismisses and then notifies the listener; no request is cancelled.
            dialog.dismiss();
            dialogShowListener.notifyLoginDialogShow();
        }else if (v.getId()==MResource.getIdByName(activity,"id","et_are")) {
            // Only the picked code and country name are copied into the form; the picker's
            // notifyLoginDialogShow does nothing here.
            new CountryCodeDialog(activity, new CountryPickListener() {
                @Override
                public void notifyLoginDialogShow() {

                }

                @Override
                public void onCountryPicked(String code, String country) {
                    countryCodeText.setText(code);
                    countryNameText.setText(country);
                }


            });
        }

        else if (v.getId()==MResource.getIdByName(activity,"id","tv_clean2")) {
            // tv_clean2 empties the code field and tv_clean1 the phone field.
            codeInput.setText("");
        }
        else if (v.getId()==MResource.getIdByName(activity,"id","tv_clean1")) {
            accountInput.setText("");
        }


    }

    /**
     * Both callbacks of each request call hideProgress, so the wheel stops on success and on
     * failure.
     */
    private void showProgress() {
        if (null != progressWheel) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
        }
    }

    private void hideProgress() {
        if (null != progressWheel) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }

    }
}
