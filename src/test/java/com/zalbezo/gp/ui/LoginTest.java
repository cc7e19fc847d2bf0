/*
 * Exercises login, registration, password recovery, third-party sign-in, logout and guest binding
 * through AppActivity's static entry points. Results are read from
 * Cocos2dxLuaJavaBridge.lastValues, keyed by the Lua function number passed to login. setUp clears
 * lastValues before the game starts, so a containsKey check sees only this test's callbacks.
 * loginDialog gets past the terms, tap resets ClickGuard and settles the main thread after each
 * press, and account registers directly through the SDK. Tests wait with AppHarness.until on
 * toasts, callbacks or server.wasCalled. They check server.lastParams per endpoint and the values
 * stored in SpUtil.
 */
package com.zalbezo.gp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.listener.FacebookLoginCallback;
import com.zalbezo.gp.listener.RegisterListener;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.List;

import cn.zentelin.lua.AppActivity;
import cn.zentelin.lua.AppHarness;
import sdkserver.SdkServer;

/** Jobs 3, 4 and 19: the game's login call (terms, every way in), logout, and binding a guest account from the float. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Backend from AppHarness.prepare; lastParams maps an endpoint name to the parameters of its
     * last request.
     */
    private SdkServer server;
    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.prepare();
        // Callbacks from an earlier test would otherwise satisfy the containsKey checks and waits.
        Cocos2dxLuaJavaBridge.lastValues.clear();
        game = AppHarness.startGame();
    }

    private View view(Dialog dialog, String id) {
        return dialog.findViewById(MResource.getIdByName(game, "id", id));
    }

    /** A player's tap: never within ClickGuard's repeat interval of the last one. */
    private void tap(Dialog dialog, String id) throws Exception {
        // Zeroing the guard's last click time makes every tap count, even the same button pressed
        // twice in a row.
        AppHarness.setStatic(ClickGuard.class, "lastClickTime", 0L);
        // performClick returns true only when a click listener ran, so a view without one fails
        // here.
        assertTrue(view(dialog, id).performClick());
        AppHarness.settle();
    }

    private void type(Dialog dialog, String id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    private String string(String name) {
        return game.getString(MResource.getIdByName(game, "string", name));
    }

    private String uidFor(int luaFunc) throws Exception {
        // Expects a JSON object string under luaFunc with a userid field; getString throws
        // JSONException if the field is absent.
        return new JSONObject(Cocos2dxLuaJavaBridge.lastValues.get(luaFunc)).getString("userid");
    }

    /** login(luaFunc) the first time: the terms dialog, agreed, then the login dialog. */
    private Dialog loginDialog(int luaFunc) throws Exception {
        AppActivity.login(luaFunc);
        // The terms dialog is shown on the first login only; agreeing replaces it with the login
        // form returned here.
        AppHarness.settle();
        tap(ShadowDialog.getLatestDialog(), "ey_agree_btn");
        return ShadowDialog.getLatestDialog();
    }

    /** An account on the server, made through the SDK's own register call. */
    private void account(String username, String password, String email) {
        // A one-element array lets the anonymous listener set a flag the lambda below can read.
        final boolean[] done = {false};
        ZalbeZoApi.getInstance().register(game, username, password, email, new RegisterListener() {
            @Override
            public void onSuccess(String sdkUid) {
                done[0] = true;
            }

            @Override
            public void onFailure(String result) {
            }
        });
        AppHarness.until(() -> done[0]);
    }

    @Test
    public void termsDialogTermsTextAndDisagreeComeBackAndAgreeOpensTheLogin() throws Exception {
        AppActivity.login(1);
        AppHarness.settle();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());

        // The terms-of-use button hides the terms and shows a page in a web view.
        tap(terms, "ey_use_term_btn");
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(terms.isShowing());
        WebView web = (WebView) view(info, "web_term");
        assertEquals("https://docs.example/doc/policy-jp/", shadowOf(web).getLastLoadedUrl());
        // Back closes the page and brings the terms dialog back.
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(info.isShowing());
        assertTrue(terms.isShowing());

        // Disagreeing opens a prompt; accepting it returns to the terms without storing agreement.
        tap(terms, "ey_agreenot_btn");
        Dialog notAgreed = ShadowDialog.getLatestDialog();
        assertFalse(terms.isShowing());
        tap(notAgreed, "ey_accept_btn");
        assertFalse(notAgreed.isShowing());
        assertTrue(terms.isShowing());
        assertEquals("0", SpUtil.get(game, "isEyouLogin", "0"));

        tap(terms, "ey_agree_btn");
        assertFalse(terms.isShowing());
        // Only agreeing stores "1", which keeps the terms from showing on later logins.
        assertEquals("1", SpUtil.get(game, "isEyouLogin", "0"));
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(view(login, "btn_login"));
        // Agreeing only opens the login form; nothing is sent back to Lua yet.
        assertFalse(Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
    }

    @Test
    public void newAccountRegistersAndThenLogsInWithItsPassword() throws Exception {
        Dialog login = loginDialog(1);
        tap(login, "btn_toregist");
        Dialog register = ShadowDialog.getLatestDialog();
        type(register, "edt_reg_username", "newplayer");
        type(register, "edt_reg_psw", "secret99");
        type(register, "edt_email", "new@player.jp");
        tap(register, "btn_regist");
        // Registering logs the new account in, so callback 1 is answered without a separate login.
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        String uid = uidFor(1);
        assertEquals("newplayer", server.lastParams.get("reg.php").get("Username"));
        assertFalse(register.isShowing());
        assertFalse(login.isShowing());

        // After logout, login(2) shows the login form straight away, with the last username filled
        // in.
        AppActivity.logout();
        AppActivity.login(2);
        AppHarness.settle();
        login = ShadowDialog.getLatestDialog();
        assertEquals("newplayer", ((EditText) view(login, "edt_username")).getText().toString());
        type(login, "edt_psw", "secret99");
        tap(login, "btn_login");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(2));
        // Logging in by password hands back the same uid that registration produced.
        assertEquals(uid, uidFor(2));
        assertEquals(string("login_success"), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isShowing());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsItsMessageAndCallsNothingBack() throws Exception {
        account("player1", "right123", "p1@player.jp");
        Dialog login = loginDialog(1);
        type(login, "edt_username", "player1");
        // No password typed, so a toast appears and no request reaches authorize.php.
        tap(login, "btn_login");
        assertEquals(string("username_pwd_not_null"), ShadowToast.getTextOfLatestToast());
        assertFalse(server.wasCalled("authorize.php"));

        type(login, "edt_psw", "wrong123");
        tap(login, "btn_login");
        AppHarness.until(() -> string("password_is_error").equals(ShadowToast.getTextOfLatestToast()));

        // An unknown name with the same wrong password gives a different message than a known
        // name.
        type(login, "edt_username", "nobody");
        tap(login, "btn_login");
        AppHarness.until(() -> string("the_user_name_is_not_registered").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertFalse(Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
    }

    @Test
    public void registerErrorCodesShowTheirMessages() throws Exception {
        // Registered first so the third case below meets a name that is already taken.
        account("taken1", "right123", "");
        tap(loginDialog(1), "btn_toregist");
        Dialog register = ShadowDialog.getLatestDialog();
        // Each row holds a username, a password and the name of the string resource expected as
        // the toast.
        String[][] cases = {{"ab", "right123", "username_verification_failure"}, {"player2", "123", "password_verification_failure"},
                {"taken1", "right123", "username_already_exists"}, {"", "right123", "content_can_not_be_empty"}};
        for (String[] c : cases) {
            // Without the reset, the previous case's toast could satisfy this case's wait.
            ShadowToast.reset();
            type(register, "edt_reg_username", c[0]);
            type(register, "edt_reg_psw", c[1]);
            tap(register, "btn_regist");
            // c is a fresh variable in each pass, so the lambda can capture it.
            AppHarness.until(() -> string(c[2]).equals(ShadowToast.getTextOfLatestToast()));
        }
        assertTrue(register.isShowing());
        assertFalse(Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
    }

    @Test
    public void quickRegisterFillsRandomCredentialsAndSavesTheScreenshot() throws Exception {
        tap(loginDialog(1), "btn_toregist");
        Dialog register = ShadowDialog.getLatestDialog();
        // Quick register fills the form, then opens a prompt to save the filled screen.
        tap(register, "btn_registfast");
        String username = ((EditText) view(register, "edt_reg_username")).getText().toString();
        String password = ((EditText) view(register, "edt_reg_psw")).getText().toString();
        // Ten digits with a non-zero first one; the password is six digits with a non-zero first
        // one.
        assertTrue(username, username.matches("[1-9][0-9]{9}"));
        assertTrue(password, password.matches("[1-9][0-9]{5}"));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ConfirmDialog2);
        // The screenshot button closes the prompt and writes exactly one image to external
        // MediaStore images.
        tap(prompt, "ey_Screenshots_btn");
        assertFalse(prompt.isShowing());
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(game.getContentResolver()).getInsertStatements();
        assertEquals(1, saved.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.get(0).getUri());
    }

    @Test
    public void guestLoginReturnsTheDeviceUid() throws Exception {
        tap(loginDialog(1), "btn_touristlogin");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        assertTrue(server.wasCalled("v2/slg/sign_in_device.php"));
        // The uid handed to Lua is the one stored under slg_user_id by the device sign-in.
        assertEquals(SpUtil.get(game, "slg_user_id", ""), uidFor(1));
        // istour "1" marks a guest; binding from the float later sets it to "0".
        assertEquals("1", SpUtil.get(game, "istour", ""));
    }

    @Test
    public void googleLoginReturnsAUid() throws Exception {
        tap(loginDialog(1), "img_google");
        // Google sign-in runs as an activity for result; feeding back RESULT_OK with an empty
        // Intent continues the flow.
        Intent signIn = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        assertTrue(server.wasCalled("googlelogin.php"));
        assertFalse(uidFor(1).isEmpty());
    }

    @Test
    public void facebookLoginReturnsAUid() throws Exception {
        tap(loginDialog(1), "img_facebook");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        assertTrue(server.wasCalled("checkfacebook.php"));
        assertFalse(uidFor(1).isEmpty());
    }

    @Test
    public void facebookFriendsErrorAnswerFailsTheLogin() throws Exception {
        final String[] failure = {null};
        // The callback class is loaded by name and built through its first declared constructor,
        // made accessible here.
        Constructor<?> make = Class.forName("com.zalbezo.gp.config.FacebookFriendsCallback").getDeclaredConstructors()[0];
        make.setAccessible(true);
        HttpCallback friends = (HttpCallback) make.newInstance(ZalbeZoApi.getInstance(), "1", "secret", game, new FacebookLoginCallback() {
            @Override
            public void onSuccess(String sdkUid, String isNew) {
            }

            @Override
            public void onFailure(String msg) {
                failure[0] = msg;
            }
        });
        // The body is an error object sent with status 200; the callback must still call
        // onFailure.
        friends.onResponse("{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}", 200);
        assertNotNull(failure[0]);
    }

    @Test
    public void twitterLoginReturnsAUid() throws Exception {
        tap(loginDialog(1), "img_twiter");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        assertTrue(server.wasCalled("twitterlogin.php"));
        assertFalse(uidFor(1).isEmpty());
    }

    @Test
    public void recoveryFormReachesTheServer() throws Exception {
        account("player3", "right123", "p3@player.jp");
        Dialog login = loginDialog(1);
        tap(login, "forget_password");
        Dialog find = ShadowDialog.getLatestDialog();
        assertFalse(login.isShowing());
        type(find, "getback_username", "player3");
        // The email field is empty, so the check fails at once without waiting for the server.
        tap(find, "btn_getback");
        assertEquals(string("content_can_not_be_empty"), ShadowToast.getTextOfLatestToast());

        type(find, "getback_email", "other@player.jp");
        tap(find, "btn_getback");
        // The email does not match the one given at registration, so the server refuses it.
        AppHarness.until(() -> string("email_is_error").equals(ShadowToast.getTextOfLatestToast()));
        type(find, "getback_email", "p3@player.jp");
        tap(find, "btn_getback");
        AppHarness.until(() -> string("email_success").equals(ShadowToast.getTextOfLatestToast()));
        // Success closes the recovery form and shows the login form again.
        assertFalse(find.isShowing());
        assertTrue(login.isShowing());
    }

    @Test
    public void logoutTurnsAutoLoginOffSignsOutAndRemovesTheFloat() throws Exception {
        Dialog login = loginDialog(1);
        tap(login, "img_facebook");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        AppActivity.login(2); // signed in: login hands back the same uid without a dialog
        AppHarness.settle();
        assertEquals(uidFor(1), uidFor(2));
        // A successful login puts the float button on screen; logout must remove it.
        assertNotNull(AppHarness.floatButton(game));
        // the player is signed in to the other services on this device too
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(1L, "tw"));
        GoogleSignIn.getSignedInAccountFromIntent(new Intent());

        AppActivity.logout();
        // autoLogin is written as false, so a later login shows the dialog instead of reusing the
        // session.
        assertEquals(false, SpUtil.get(game, "autoLogin", true));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
        assertNull(AppHarness.floatButton(game));
        // With autoLogin off, login shows a dialog and does not answer callback 3.
        AppActivity.login(3);
        AppHarness.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Cocos2dxLuaJavaBridge.lastValues.containsKey(3));
    }

    @Test
    public void guestBindsToAnAccountFromTheFloatAndAnExistingNameIsRefused() throws Exception {
        // Registered first so the guest's first bind attempt uses a name that is taken.
        account("taken2", "right123", "");
        tap(loginDialog(1), "btn_touristlogin");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        String uid = uidFor(1);

        View floatView = AppHarness.floatButton(game);
        floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHarness.settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View bindItem = popup.getContentView().findViewById(MResource.getIdByName(game, "id", "ll_float_bind"));
        // The bind entry is visible in the float menu for a guest account.
        assertEquals(View.VISIBLE, bindItem.getVisibility());
        // Reset before clicking the menu item, which does not go through tap().
        AppHarness.setStatic(ClickGuard.class, "lastClickTime", 0L);
        bindItem.performClick();
        AppHarness.settle();

        Dialog bind = ShadowDialog.getLatestDialog();
        type(bind, "et_name", "taken2");
        type(bind, "et_mima", "guest123");
        tap(bind, "tv_bind_ok");
        // Checked against a literal toast text rather than a resource; istour stays "1" because
        // nothing was bound.
        AppHarness.until(() -> "新アカウントは既に登録されています".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", SpUtil.get(game, "istour", ""));

        type(bind, "et_name", "guestbound");
        tap(bind, "tv_bind_ok");
        AppHarness.until(() -> string("user_bind_succsee").equals(ShadowToast.getTextOfLatestToast()));
        // The bind request carries the guest's uid, so the account keeps its uid.
        assertEquals(uid, server.lastParams.get("binduser.php").get("Userid"));
        // A successful bind ends guest status and stores the new username.
        assertEquals("0", SpUtil.get(game, "istour", ""));
        assertEquals("guestbound", SpUtil.get(game, "username", ""));
        assertFalse(bind.isShowing());
    }
}
