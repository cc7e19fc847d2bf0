/*
 * Shows a full-screen form for changing the account password with an SMS code, then hands control
 * back to the caller through DialogShowListener when the form closes. The constructor builds and
 * shows the dialog at once, so creating an instance is all a caller has to do. The get-code button
 * asks ZalbeZoApi for a code and keeps the returned token in shared preferences. The OK button
 * reads that token back and sends it with the country code, phone, old and new password. On
 * success the new password is stored AES-encrypted under "password", and the listener is notified
 * before the dialog is dismissed.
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
import com.zalbezo.gp.listener.ChangePwdCallback;
import com.zalbezo.gp.listener.CountryPickListener;
import com.zalbezo.gp.listener.DialogShowListener;
import com.zalbezo.gp.listener.PhoneCodeListener;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

/**
 * Acts as the one click listener for every button in its own layout; onClick tells the buttons
 * apart by comparing view ids resolved through MResource at click time.
 */
public class PasswordChangeDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private EditText newpwdInput;
    private TextView newpwdCleanButton;
    private EditText codeInput;
    private TextView codeCleanButton;
    private EditText accountInput;
    private TextView accountCleanButton;

    private EditText oldpwdInput;
    private TextView oldpwdCleanButton;
    private RelativeLayout countryLayout;
    private TextView countryCodeText;
    private TextView countryNameText;
    private ImageView backButton;

    private TextView getCodeButton;
    private TextView okButton;
    private DialogShowListener dialogShowListener;
    private String sdkUid;
    private String gameId;
    private String clientSecret;
    // Preference key under which the SMS verification token is stored
    private static String tokenKey = "IMTODEN";
    private ProgressWheel progressWheel;

    /**
     * A null listener makes the constructor log and return before activity is set or the dialog is
     * built, so nothing is shown and the object does nothing further. Otherwise the dialog is
     * shown first and the game settings are read after it; showDialog does not use them.
     */
    public PasswordChangeDialog(Activity activity, String sdkUid,
                                DialogShowListener onDialogShowListener) {
        this.dialogShowListener = onDialogShowListener;
        if (null == dialogShowListener) {
            LogUtil.d("onRegistListener 监听失败");
            return;
        }
        this.activity = activity;
        this.sdkUid = sdkUid;
        showDialog();
        loadGameInfo();
    }

    /**
     * Copies gameId and clientSecret from the GameConfig instance for this activity and logs the
     * game id.
     */
    public void loadGameInfo() {

        gameId = GameConfig.getInstance(activity).gameId;
        clientSecret = GameConfig.getInstance(activity).clientSecret;

        LogUtil.d("GAME_ID:" + gameId);
    }

    /**
     * Every resource is resolved by name through MResource, so the layout must contain each id
     * looked up here; a missing one leaves its field null, and the setOnClickListener calls below
     * would then throw.
     */
    public void showDialog() {
        dialog = new Dialog(activity,
                MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource
                .getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Android accepts requestWindowFeature only before setContentView, so this order has to
        // stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout",
                "dialog_imphonemima_layout"));
        // Not cancelable: the system back key does not close the form. The back image is then the
        // only way out, and it is also the path that notifies the listener.
        dialog.setCancelable(false);

        // The progress wheel may be absent; showProgress and hideProgress both check it for null.
        progressWheel = (ProgressWheel) dialog.findViewById(MResource.getIdByName(activity, "id",
                "progress_wheel"));
        newpwdInput = (EditText) dialog.findViewById(MResource
                .getIdByName(activity, "id", "et_newpwd"));
        oldpwdInput = (EditText) dialog.findViewById(MResource
                .getIdByName(activity, "id", "et_oldpwd"));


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

        // Pre-fills the phone number saved as "bindphone", which PhoneBindDialog writes after a
        // successful bind; with no saved value the field starts empty.
        accountInput.setText((String) SpUtil.get(activity,"bindphone",""));
        countryCodeText = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_are"));
        countryNameText = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_imphonecity"));
        codeCleanButton = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_clean2"));
        accountCleanButton = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_clean1"));
        oldpwdCleanButton = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_clean3"));
        newpwdCleanButton = (TextView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "tv_clean4"));

        codeCleanButton.setOnClickListener(this);
        accountCleanButton.setOnClickListener(this);
        oldpwdCleanButton.setOnClickListener(this);
        newpwdCleanButton.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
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

            // All four fields must pass ZalbeZoUtil.isNullOrEmpty; if any fails, a toast is shown
            // and no request is sent.
            if (ZalbeZoUtil.isNullOrEmpty(accountInput.getText().toString())
                    || ZalbeZoUtil.isNullOrEmpty(codeInput.getText().toString())
                    ||
                    ZalbeZoUtil.isNullOrEmpty(oldpwdInput.getText().toString())
                    ||
                    ZalbeZoUtil.isNullOrEmpty(newpwdInput.getText().toString())


            ) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            }
            showProgress();
            // The token argument is whatever the last successful code request stored under
            // tokenKey, or "" if none was stored. The country code is the current text of
            // countryCodeText, which comes from the layout or the country picker.
            ZalbeZoApi.getInstance().editPassword(activity,sdkUid, countryCodeText.getText().toString().trim(), accountInput.getText().toString().trim(),oldpwdInput.getText().toString().trim(),newpwdInput.getText().toString().trim(), (String) SpUtil.get(activity,tokenKey,""),codeInput.getText().toString().trim(), new ChangePwdCallback() {
                @Override
                public void onSuccess(String mginfo) {
                    hideProgress();
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_edit_ok"), Toast.LENGTH_SHORT).show();
                    // The new password is read from the field again when the callback runs and
                    // then stored encrypted; if encryption throws, encryptPassword returns an
                    // empty string and that is stored.
                    SpUtil.put(activity,"password",encryptPassword(newpwdInput.getText().toString().trim()));
                    // The listener is notified before dismiss. When the user center opened this
                    // form, it re-shows itself here as this form closes.
                    dialogShowListener.notifyLoginDialogShow();
                    dialog.dismiss();
                }

                @Override
                public void onFailure( String mginfo) {
                    hideProgress();
                    // Concatenating with "" turns a null message into the text "null" instead of
                    // passing null to makeText.
                    Toast.makeText(activity,  mginfo+"", Toast.LENGTH_SHORT).show();
                }
            });

        }else if (v.getId()== MResource.getIdByName(activity,"id","im_getcode")) {
            // Uses the same fast-click guard as OK, keyed on this button's id.
            if (ClickGuard.isFastClick(v.getId())) {
                return;
            }
            // Only the phone number is required to request a code; the country code is sent as
            // displayed.
            if (ZalbeZoUtil.isNullOrEmpty(accountInput.getText().toString())) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            }
            showProgress();
            ZalbeZoApi.getInstance().requestPhoneCode(activity,sdkUid, accountInput.getText().toString().trim(),countryCodeText.getText().toString().trim() ,new PhoneCodeListener() {
                @Override
                public void onSuccess(String token) {
                    hideProgress();
                    // Stores the token under tokenKey so the OK handler can send it; a later
                    // request overwrites it. PhoneBindDialog writes the same key, so a token
                    // fetched there is read here as well.
                    SpUtil.put(activity,tokenKey,token);
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_sendcode"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(String info) {
                    hideProgress();
                    Toast.makeText(activity, info+"", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "im_phone_back")) {
            // Back dismisses first and then notifies, which reopens the caller's view; a request
            // still in flight is not cancelled.
            dialog.dismiss();
            dialogShowListener.notifyLoginDialogShow();
        } else if (v.getId()==MResource.getIdByName(activity,"id","et_are")) {
            // Picking a country only updates the code and name texts. The picker's
            // notifyLoginDialogShow is empty here, so the picker does not show or hide this
            // dialog.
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
        }else if (v.getId()==MResource.getIdByName(activity,"id","tv_clean2")) {
            // Each clear button empties one field: tv_clean2 the code, tv_clean1 the phone,
            // tv_clean3 the old password and tv_clean4 the new password.
            codeInput.setText("");
        }
        else if (v.getId()==MResource.getIdByName(activity,"id","tv_clean1")) {
            accountInput.setText("");
        }

        else if (v.getId()==MResource.getIdByName(activity,"id","tv_clean3")) {
            oldpwdInput.setText("");
        }
        else if (v.getId()==MResource.getIdByName(activity,"id","tv_clean4")) {
            newpwdInput.setText("");
        }


    }


    /**
     * Encrypts with a new AesCipher on each call. On any exception the stack trace is printed and
     * the initial empty string is returned.
     */
    private String encryptPassword(String text) {
        String encryptString = "";
        try {
            AesCipher cipher = new AesCipher();
            encryptString = cipher.encrypt(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptString;

    }

    /**
     * Shows and spins the wheel while a request is running; both the success and the failure
     * callback call hideProgress, so the wheel is hidden again either way.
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
