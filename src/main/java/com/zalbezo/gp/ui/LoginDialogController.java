/*
 * Drives the SDK login screen: account and password, registration, guest login, Google, Facebook
 * and Twitter sign-in, and password recovery. The constructor either logs in at once with the
 * stored sdkuid when autoLogin is on, or builds and shows the login dialog. Every successful path
 * ends in loginSuccess, which stores the uid and guest flag, turns auto-login back on and hands
 * the uid to the listener. The registration and recovery screens dismiss the login dialog, and the
 * same instance is shown again when they return.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.listener.FacebookLoginCallback;
import com.zalbezo.gp.listener.FindMyWordListener;
import com.zalbezo.gp.listener.GoogleLoginCallback;
import com.zalbezo.gp.listener.LoginCallback;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.listener.TwitterLoginCallback;
import com.zalbezo.gp.login.GoogleLoginManager;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.CryptoHelper;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Arrays;

/**
 * 登录弹窗：账号密码、注册、游客、Google / Facebook / Twitter 登录与找回密码
 */
public class LoginDialogController implements View.OnClickListener {
    private Activity activity;
    private OnLoginListener listener;
    private Dialog dialog;
    private EditText usernameEdit; //游戏账号输入框
    private EditText passwordEdit; //游戏密码输入框
    private String gameId;
    private String clientSecret;

    public LoginDialogController(Activity activity, OnLoginListener listener) {
        this.activity = activity;
        this.listener = listener;
        gameId = GameConfig.getInstance(activity).gameId;
        clientSecret = GameConfig.getInstance(activity).clientSecret;
        String sdkuid = (String) SpUtil.get(activity, "sdkuid", "");
        // autoLogin defaults to true, so any stored non-empty sdkuid logs in without a dialog; in
        // that case showDialog is not called here and dialog stays null.
        if ((Boolean) SpUtil.get(activity, "autoLogin", true) && !ZalbeZoUtil.isNullOrEmpty(sdkuid)) {
            listener.onLoginSuccessful(sdkuid); //自动登录上次的账号
        } else {
            showDialog();
        }
    }

    private int id(String name) {
        return MResource.getIdByName(activity, "id", name);
    }

    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_login"));
        dialog.setCancelable(false);
        usernameEdit = (EditText) dialog.findViewById(id("edt_username"));
        passwordEdit = (EditText) dialog.findViewById(id("edt_psw"));
        usernameEdit.setText((String) SpUtil.get(activity, "username", ""));
        // One listener serves all seven controls, and onClick tells them apart by resolved id.
        for (String name : new String[]{"btn_login", "btn_toregist", "btn_touristlogin", "forget_password", "img_google", "img_facebook", "img_twiter"}) {
            dialog.findViewById(id(name)).setOnClickListener(this);
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Checked before any branch, so a rapid second tap on the same control starts no second
        // request or dialog.
        if (ClickGuard.isFastClick(v.getId())) {
            return;
        }
        if (v.getId() == id("btn_login")) { //账号密码登录
            final String username = usernameEdit.getText().toString().trim();
            final String password = passwordEdit.getText().toString().trim();
            // Both fields are trimmed first, so input of only spaces counts as empty and no
            // request is sent.
            if (ZalbeZoUtil.isNullOrEmpty(username) || ZalbeZoUtil.isNullOrEmpty(password)) {
                toast("username_pwd_not_null");
                return;
            }
            ZalbeZoApi.getInstance().nativeLogin(activity, gameId, clientSecret, username, password, new LoginCallback() {
                @Override
                public void onSuccess(String sdkUid) {
                    saveAccount(username, password);
                    loginSuccess(sdkUid, "0");
                }

                @Override
                public void onFailure(String code) {
                    // Code "101" shows the not-registered message and "103" the wrong-password
                    // one; any other code shows the network error.
                    toast("101".equals(code) ? "the_user_name_is_not_registered" : "103".equals(code) ? "password_is_error" : "network_error");
                }
            });
        } else if (v.getId() == id("btn_toregist")) { //注册
            // The login dialog is only hidden, not recreated, so notifyLoginDialogShow brings back
            // the same instance with its typed username.
            dialog.dismiss();
            new RegisterDialog(activity, new RegisterDialog.RegisterCallback() {
                @Override
                public void onRegisterSuccess(String username, String password, String sdkuid) {
                    saveAccount(username, password);
                    loginSuccess(sdkuid, "0");
                }

                @Override
                public void notifyLoginDialogShow() {
                    dialog.show();
                }
            });
        } else if (v.getId() == id("btn_touristlogin")) { //游客(设备)登录
            // Guest login stores the returned uid as the guest name and the device UUID as the
            // guest password, and records istour "1"; a failure shows nothing here.
            ZalbeZoApi.getInstance().reLogin(activity, "0", new OnLoginListener() {
                @Override
                public void onLoginSuccessful(String sdkUid) {
                    SpUtil.put(activity, "tourname", sdkUid);
                    SpUtil.put(activity, "tourpassword", CryptoHelper.getInstance().getDeviceUuid(activity));
                    loginSuccess(sdkUid, "1");
                }

                @Override
                public void onLoginFailed(String reason) {
                    //reLogin 已弹出错误信息
                }
            });
        } else if (v.getId() == id("img_google")) {
            GoogleLoginManager.getInstance().signIn(activity, new SocialLoginCallback());
        } else if (v.getId() == id("img_facebook")) {
            // The callback is registered on the shared EyouSDK.callbackManager before the login
            // starts, because the Facebook result arrives through that manager. A success
            // exchanges the session with the SDK server; a cancel leaves the login dialog open.
            LoginManager.getInstance().registerCallback(EyouSDK.callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    ZalbeZoApi.getInstance().facebookLogin(activity, gameId, clientSecret, new SocialLoginCallback());
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    toast("network_error");
                }
            });
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        } else if (v.getId() == id("img_twiter")) {
            EyouSDK.getInstance().getTwitterAuthClient().authorize(activity, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    // The Twitter session is only passed on to the SDK server; the login completes
                    // only when that server's answer reaches SocialLoginCallback.
                    ZalbeZoApi.getInstance().twitterLogin(activity, gameId, result.data, new SocialLoginCallback());
                }

                @Override
                public void failure(TwitterException exception) {
                    toast("network_error");
                }
            });
        } else if (v.getId() == id("forget_password")) {
            dialog.dismiss();
            showFindPassword();
        }
    }

    /**
     * 找回密码：账号 + 邮箱，返回键回到登录弹窗
     */
    private void showFindPassword() {
        final Dialog findDialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        findDialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        findDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        findDialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_find_password"));
        // The recovery dialog keeps the default cancelable setting, so the back key cancels it and
        // this listener brings the login dialog back.
        findDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dialog.show();
            }
        });
        final EditText usernameInput = (EditText) findDialog.findViewById(id("getback_username"));
        final EditText emailInput = (EditText) findDialog.findViewById(id("getback_email"));
        findDialog.findViewById(id("btn_getback")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString().trim();
                String email = emailInput.getText().toString().trim();
                if (ZalbeZoUtil.isNullOrEmpty(username) || ZalbeZoUtil.isNullOrEmpty(email)) {
                    toast("content_can_not_be_empty");
                    return;
                }
                ZalbeZoApi.getInstance().recoverAccount(activity, username, email, new FindMyWordListener() {
                    @Override
                    public void onSuccess() {
                        toast("email_success");
                        findDialog.dismiss();
                        // Success follows the same route back as the back key: the recovery dialog
                        // closes and the login dialog is shown again.
                        dialog.show();
                    }

                    @Override
                    public void onFailure(String code) {
                        // On failure the recovery dialog stays open, so the user can correct the
                        // account or email.
                        toast("email_is_error");
                    }
                });
            }
        });
        findDialog.show();
    }

    //Google / Facebook / Twitter 的 SDK 服务器登录结果
    private class SocialLoginCallback implements GoogleLoginCallback, FacebookLoginCallback, TwitterLoginCallback {
        @Override
        public void onSuccess(String sdkUid, String isNew) {
            loginSuccess(sdkUid, "0");
        }

        @Override
        public void onFailure(String result) {
            toast("network_error");
        }
    }

    private void saveAccount(String username, String password) {
        SpUtil.put(activity, "username", username);
        try {
            // The password is stored AES-encrypted; if encryption throws, the username has already
            // been saved but the password is left unchanged.
            SpUtil.put(activity, "password", new AesCipher().encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginSuccess(String sdkUid, String isTour) {
        SpUtil.put(activity, "sdkuid", sdkUid);
        SpUtil.put(activity, "istour", isTour);
        // Turning autoLogin on means the next construction skips the dialog and logs in with this
        // uid.
        SpUtil.put(activity, "autoLogin", true);
        toast("login_success");
        // Every caller is reached from a control on the login dialog, so dialog is set by then; it
        // closes before the listener runs.
        dialog.dismiss();
        listener.onLoginSuccessful(sdkUid);
    }

    private void toast(String name) {
        Toast.makeText(activity, MResource.getIdByName(activity, "string", name), Toast.LENGTH_SHORT).show();
    }
}
