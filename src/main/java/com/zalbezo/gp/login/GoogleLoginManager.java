/*
 * A singleton created on first getInstance. init must run before signIn, because signIn uses the
 * client that init builds. signIn stores the callback and opens the Google sign-in screen, and the
 * host activity must pass its result to onActivityResult. On success, onActivityResult sends the
 * account id, the email and the configured game id to ZalbeZoApi.googleLogin, which receives the
 * same callback; on failure it reports a fixed message.
 */
package com.zalbezo.gp.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.listener.GoogleLoginCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

/**
 * Google 登录：打开 Google 登录页，结果(请求码 9001)交给 SDK 服务器登录
 */
public class GoogleLoginManager {
    private static final int RC_SIGN_IN = 9001;
    private static GoogleLoginManager instance;
    private Context context;
    private GoogleSignInClient signInClient;
    private GoogleLoginCallback callback;

    public static GoogleLoginManager getInstance() {
        if (instance == null) {
            instance = new GoogleLoginManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Requests the email scope so that account.getEmail has a value for the server login.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        signInClient = GoogleSignIn.getClient(context, options);
    }

    public GoogleSignInClient getSignInClient() {
        return signInClient;
    }

    public void signIn(Activity activity, GoogleLoginCallback callback) {
        this.callback = callback;
        activity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or results that arrive before any signIn, are
        // ignored.
        if (requestCode != RC_SIGN_IN || callback == null) {
            return;
        }
        // getSignedInAccountFromIntent returns a task that has already completed, so isSuccessful
        // can be checked at once without a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            ZalbeZoApi.getInstance().googleLogin(context, GameConfig.getInstance(context).gameId, account.getId(), account.getEmail(), callback);
        } else {
            callback.onFailure("google sign in failed");
        }
    }
}
