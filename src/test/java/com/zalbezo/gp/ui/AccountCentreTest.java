/*
 * Drives the account centre end to end under Robolectric against a local SdkServer. setUp
 * registers a player and waits for its uid, then openCentre reports a role to Lua callback 52,
 * taps the float button, picks the account entry and keeps the dialog that appears in centre. Each
 * test clicks centre entries through the open, click and type helpers, which find views by
 * resource name through MResource. It then waits with AppHarness.until for a toast, a dialog
 * change or server state such as lastSmsCode and boundPhones. Before a button is pressed a second
 * time, aSecondLater zeroes ClickGuard's lastClickTime so the press goes through.
 */
package com.zalbezo.gp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.listener.RegisterListener;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.zentelin.lua.AppActivity;
import cn.zentelin.lua.AppHarness;
import sdkserver.SdkServer;

/** Jobs 11 and 18: the account centre (phone binding, password change, top-up) and customer service. */
@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest {

    /**
     * Backend returned by AppHarness.prepare; tests read lastSmsCode, boundPhones, flags and calls
     * from it and write to some of them.
     */
    private SdkServer server;
    private AppActivity game;
    /**
     * Set asynchronously by the register listener, and later sent as the role's Sdkuid in
     * openCentre.
     */
    private String uid;
    /**
     * Reassigned on every openCentre call, so after the reopen in the top-up test it refers to the
     * new dialog.
     */
    private Dialog centre;

    /** A registered player's role is in the game; the account centre is opened from the float. */
    @Before
    public void setUp() throws Exception {
        server = AppHarness.prepare();
        game = AppHarness.startGame();
        // Cleared so the wait below ends only once this run's registration has answered.
        uid = null;
        ZalbeZoApi.getInstance().register(game, "player1", "secret1", "p1@example.com", new RegisterListener() {
            @Override
            public void onSuccess(String sdkUid) {
                uid = sdkUid;
            }

            @Override
            public void onFailure(String code) {
            }
        });
        AppHarness.until(() -> uid != null);
        openCentre();
    }

    /** Lua reports the role; the player taps the float (a second after any earlier tap) and picks the account centre. */
    private void openCentre() {
        // Dropping the old answer under key 52 makes the next wait cover this role call, which
        // matters when openCentre runs a second time.
        Cocos2dxLuaJavaBridge.lastValues.remove(52);
        AppActivity.role(52, "{\"Serverid\":\"s1\",\"Roleid\":\"r1\",\"Sdkuid\":\"" + uid + "\"}");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(52));
        // Runs main-looper work due within one more second of simulated time before the float is
        // touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = AppHarness.floatButton(game);
        // A down and an up at the same point (10, 10) and time 0, with no move between them.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The float's menu is a PopupWindow; the account entry is found in the latest one the
        // application shadow saw.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(id("ll_float_account")).performClick();
        // Taken as the latest dialog right after the click, so this relies on the entry showing
        // its dialog synchronously.
        centre = ShadowDialog.getLatestDialog();
    }

    @Test
    public void bindsAPhoneInThePickedCountryThenConfirmsItIsBound() {
        Dialog bind = open("im_phone");
        // Opening a sub-dialog hides the centre; a successful bind shows it again (checked below).
        assertFalse(centre.isShowing());

        // The area field opens a country picker whose list is filtered by the search box.
        click(bind, "et_are");
        Dialog countries = ShadowDialog.getLatestDialog();
        type(countries, "country_et_search", "camb");
        ListView list = countries.findViewById(id("country_lv_list"));
        assertEquals(2, list.getCount()); // the common countries on top, then the one found
        // Position 1 is the searched country, just after the common entry at position 0.
        list.performItemClick(null, 1, 1);
        assertFalse(countries.isShowing());
        assertEquals("855", text(bind, "tv_are"));
        assertEquals("Cambodia", text(bind, "tv_imphonecity"));

        type(bind, "et_phone", "12345678");
        click(bind, "im_getcode");
        AppHarness.until(() -> string("im_sendcode").equals(ShadowToast.getTextOfLatestToast()));
        // "000000" is expected to be rejected; the form stays open so the real code can be
        // retried.
        type(bind, "et_code", "000000");
        click(bind, "im_ok");
        AppHarness.until(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bind.isShowing());

        // lastSmsCode holds the code the server issued for the request above.
        type(bind, "et_code", server.lastSmsCode);
        // im_ok was already pressed once, so the guard must be reset before the retry.
        aSecondLater();
        click(bind, "im_ok");
        AppHarness.until(() -> !bind.isShowing());
        assertEquals(string("im_bind_ok"), ShadowToast.getTextOfLatestToast());
        // The stored number is the area code followed by the typed digits: "855" + "12345678" =
        // "85512345678".
        assertEquals("85512345678", server.boundPhones.get(uid));
        assertTrue(centre.isShowing());

        // With a phone bound, the same entry now opens a confirmation with im_hide_ok instead of
        // the bind form.
        Dialog confirm = open("im_phone");
        assertNotNull(confirm.findViewById(id("im_hide_ok")));
        click(confirm, "im_hide_ok");
        assertFalse(confirm.isShowing());
    }

    @Test
    public void passwordChangeWithoutABoundPhoneAsksToBindOne() {
        Dialog info = open("im_mima");
        // With no phone bound, dismissing the notice leads to the bind form: it has im_getcode and
        // no old-password field.
        click(info, "im_hide_ok");
        assertFalse(info.isShowing());
        assertFalse(centre.isShowing());
        Dialog bind = ShadowDialog.getLatestDialog();
        assertNotNull(bind.findViewById(id("im_getcode")));
        assertNull(bind.findViewById(id("et_oldpwd")));
    }

    @Test
    public void passwordChangesWithTheBoundPhonesCodeAndTheOldPassword() throws Exception {
        // Written straight into the server; the number typed below is this value without its
        // leading "81".
        server.boundPhones.put(uid, "8190001111"); // bound on an earlier visit
        Dialog change = open("im_mima");
        assertNotNull(change.findViewById(id("et_oldpwd")));
        assertFalse(centre.isShowing());

        type(change, "et_phone", "90001111");
        click(change, "im_getcode");
        AppHarness.until(() -> string("im_sendcode").equals(ShadowToast.getTextOfLatestToast()));
        type(change, "et_code", server.lastSmsCode);
        // The code is right but the old password is not, so only the password error should come
        // back.
        type(change, "et_oldpwd", "guessed");
        type(change, "et_newpwd", "secret2");
        click(change, "im_ok");
        AppHarness.until(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));

        type(change, "et_oldpwd", "secret1");
        aSecondLater();
        click(change, "im_ok");
        AppHarness.until(() -> !change.isShowing());
        assertEquals(string("im_edit_ok"), ShadowToast.getTextOfLatestToast());
        // Comparing with a fresh cipher's output holds only if AesCipher encrypts the same input
        // to the same text.
        assertEquals(new AesCipher().encrypt("secret2"), SpUtil.get(game, "password", ""));
        assertTrue(centre.isShowing());
    }

    @Test
    public void customerServiceChecksTheIdsThenOpensTheChatWithAnImToken() {
        click(centre, "im_contest");
        String chat = chatUrl();
        // The chat token starts with "im", then the uid, then a "-".
        assertTrue(chat.contains("token=im" + uid + "-"));
        assertTrue(chat.contains("serverid=s1&roleid=r1&uid=" + uid + "&"));

        aSecondLater();
        AppActivity.openCustomerService("", "r1", uid);
        // An empty serverid is refused with a message dialog and no chat.
        assertEquals("serverid or roleid or sdkuid is null", text(ShadowDialog.getLatestDialog(), "message"));

        // no account yet ("0"): the device logs in first and the chat is for the device's account
        aSecondLater();
        // Cleared so wasCalled below sees only requests made by this call.
        server.calls.clear();
        // "0" stands for no account; the device signs in first and its uid is used instead.
        AppActivity.openCustomerService("s1", "r1", "0");
        AppHarness.until(() -> server.wasCalled("v2/slg/sign_in_device.php"));
        // The device sign-in stores its uid under slg_user_id; that uid must appear in the chat
        // URL.
        String deviceUid = (String) SpUtil.get(game, "slg_user_id", "");
        assertTrue(chatUrl().contains("&uid=" + deviceUid + "&"));
        assertFalse(deviceUid.isEmpty());
    }

    @Test
    public void topUpIsOfferedWhenTheServerAllowsItAndOpensTheWebStore() {
        click(centre, "im_topup");
        WebView store = ShadowDialog.getLatestDialog().findViewById(id("web_molpay"));
        assertTrue(shadowOf(store).getLastLoadedUrl().contains("&serverid=s1&uid=" + uid + "&roleid=r1&"));

        // The reopened centre is built after this flag changes, so the top-up entry is hidden
        // there.
        server.flags.put("paymentflag", "0");
        centre.dismiss();
        openCentre();
        assertEquals(View.GONE, centre.findViewById(id("im_topup")).getVisibility());
    }

    private String chatUrl() {
        // Waits for both the getToken request and a dialog holding the web view, since the URL is
        // loaded only after both exist.
        AppHarness.until(() -> server.wasCalled("getToken") && ShadowDialog.getLatestDialog().findViewById(id("web_molpay")) != null);
        WebView web = ShadowDialog.getLatestDialog().findViewById(id("web_molpay"));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Clicks an account-centre entry and waits for the dialog it leads to. */
    private Dialog open(String entry) {
        // The wait below compares references, so any newly shown dialog ends it, even one of the
        // same class.
        final Dialog before = ShadowDialog.getLatestDialog();
        click(centre, entry);
        AppHarness.until(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /** The click guard lets the same button through again only after a second. */
    private static void aSecondLater() {
        try {
            // The static field is set by reflection; any failure is rethrown as AssertionError so
            // callers need not declare exceptions.
            AppHarness.setStatic(ClickGuard.class, "lastClickTime", 0L);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void click(Dialog dialog, String view) {
        // Throws NullPointerException if the dialog has no view with that name.
        dialog.findViewById(id(view)).performClick();
    }

    private void type(Dialog dialog, String view, String text) {
        ((EditText) dialog.findViewById(id(view))).setText(text);
    }

    private String text(Dialog dialog, String view) {
        return ((TextView) dialog.findViewById(id(view))).getText().toString();
    }

    private String string(String name) {
        // Resolves the string resource by name at run time, the same way the SDK's own code looks
        // it up.
        return game.getString(MResource.getIdByName(game, "string", name));
    }

    private int id(String name) {
        return MResource.getIdByName(game, "id", name);
    }
}
