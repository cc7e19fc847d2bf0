/*
 * Covers role activation and the floating button: the flags handed to Lua and the BBS page shown
 * when a role is entered, dragging and edge snapping of FloatLayout with its place kept across a
 * restart, FloatView's own drag handling, and what each item of the float's popup opens. role()
 * starts the game, reports role r1 on s1 for uid 10001 through Lua callback 51 and returns the
 * float shown; item() taps that float and finds an entry in the popup. The remaining helpers read
 * window layout params, the URL loaded in a dialog's web view and started VIEW intents.
 */
package com.zalbezo.gp.floats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.zentelin.lua.AppActivity;
import cn.zentelin.lua.AppHarness;
import sdkserver.SdkServer;

/** Jobs 5, 17, 20, 21: role activation, the float button and what its popup opens. */
@RunWith(RobolectricTestRunner.class)
public class FloatTest {

    private SdkServer server;
    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.prepare();
    }

    @Test
    public void roleHandsLuaTheServerFlagsAndShowsTheFloatAndTheBbs() throws Exception {
        // BBS on, with paymentflag and rateflag off, so the Lua JSON should have more-pay and
        // evaluation hidden while the two FB entries stay shown.
        server.flags.put("isShowBBS", "1");
        server.flags.put("paymentflag", "0");
        server.flags.put("rateflag", "0");
        FloatLayout button = role();

        JSONObject flags = new JSONObject(Cocos2dxLuaJavaBridge.lastValues.get(51));
        assertTrue(flags.getBoolean("isFBshow"));
        assertFalse(flags.getBoolean("isMorePayShow"));
        assertTrue(flags.getBoolean("isFbEffectShow"));
        assertFalse(flags.getBoolean("isEvalShow"));
        assertNotNull(button);
        // The BBS page loads in the web_molpay view of the newest dialog.
        String bbs = loadedUrl(ShadowDialog.getLatestDialog());
        assertTrue(bbs.startsWith("https://h5.portal.example/index.php/home/g" + GameConfig.getInstance(game).gameId + "/bbs?"));
        // secretOf gives the role values carried in the URL; display_force is "0" for this page
        // shown at role time and "1" when opened from the popup.
        JSONObject secret = AppHarness.secretOf(bbs);
        assertEquals("s1", secret.getString("serverid"));
        assertEquals("r1", secret.getString("roleid"));
        assertEquals("10001", secret.getString("uid"));
        assertEquals("0", secret.getString("display_force"));
    }

    @Test
    public void roleShowsNeitherFloatNorBbsWhenTheServerTurnsThemOff() {
        server.flags.put("isShowFloat", "0");
        // With isShowFloat "0" there is no float, and no shown dialog holds the web view that the
        // BBS would use.
        assertNull(role());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(dialog.findViewById(MResource.getIdByName(game, "id", "web_molpay")));
        }
    }

    @Test
    public void floatDragsSnapsToTheNearerEdgeAndKeepsItsPlaceAcrossARestart() throws Exception {
        FloatLayout button = role();
        int width = game.getResources().getDisplayMetrics().widthPixels;

        // Position is the pointer's point minus where it first touched: y = 200 − 10 = 190, and x
        // snaps to 0 because the release is in the left half.
        drag(button, 100, 200);
        assertEquals(0, params(button).x);
        assertEquals(190, params(button).y);
        // Released at x 250 it snaps to the right edge, while y = 60 − 10 = 50 is taken from this
        // touch alone, not added to the earlier 190.
        drag(button, 250, 60);
        int x = params(button).x;
        assertTrue(x >= width - button.getWidth());
        assertEquals(50, params(button).y);

        // the game is started again: the float comes back where it was left, with the right-hand popup (button at its end)
        AppHarness.prepare();
        FloatLayout again = role();
        assertEquals(x, params(again).x);
        assertEquals(50, params(again).y);
        ViewGroup popup = (ViewGroup) item("ll_float_main_btn").getParent();
        // A float on the right edge gets the popup whose main button is its last child.
        assertEquals(id("ll_float_main_btn"), popup.getChildAt(popup.getChildCount() - 1).getId());
    }

    @Test
    public void floatShowsOnTheGameMadeAgainAfterTheOldOneIsDestroyed() {
        role();
        game.recreate(); // e.g. the screen turns: the game's activity is destroyed and made anew
        AppHarness.settle();
        // The recreated activity replaces the old one, so later lookups use
        // AppActivity.mainActivity; the role is then reported again on callback 52.
        game = AppActivity.mainActivity;
        AppActivity.role(52, "{\"Serverid\":\"s1\",\"Roleid\":\"r1\",\"Sdkuid\":\"10001\"}");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(52));
        assertNotNull(AppHarness.floatButton(game));
    }

    @Test
    public void floatViewFollowsADragAndLetsGo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // FloatView is tried on a plain activity with its own params, apart from the SDK's float.
        FloatView view = new FloatView(activity, params, activity.getWindowManager());
        activity.getWindowManager().addView(view, params);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200);
        // The move from the touch at (10, 10) to (100, 200) places the view at 90 and 190.
        assertEquals(90, params(view).x);
        assertEquals(190, params(view).y);
        touch(view, MotionEvent.ACTION_UP, 100, 200); // let go on the left half: the place is kept at the left edge
        // One second lets the release finish before the saved place is read back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FloatPrefs keeps x at the left edge, 0, and the dragged y, 190; the last argument is the
        // float tolerance.
        assertEquals(0, new FloatPrefs(activity).getFloatX(), 0);
        assertEquals(190, new FloatPrefs(activity).getFloatY(), 0);
    }

    @Test
    public void popupItemsOpenWhatTheyName() throws Exception {
        SpUtil.put(RuntimeEnvironment.getApplication(), "istour", "1"); // a guest's role
        role();

        item("ll_float_account").performClick();
        // For a guest, the account entry shows the phone view and the bind entry the bind dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(id("im_phone")));
        item("ll_float_bind").performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(id("tv_bind_ok")));
        item("ll_float_gg").performClick();
        // The announcement page is the BBS page opened with display_force "1".
        assertEquals("1", AppHarness.secretOf(loadedUrl(ShadowDialog.getLatestDialog())).getString("display_force"));
        item("ll_float_contect").performClick();
        // The chat page needs a token from the getToken call, so the test waits for that call and
        // lets the result settle before reading the URL.
        AppHarness.until(() -> server.wasCalled("getToken"));
        AppHarness.settle();
        String chat = loadedUrl(ShadowDialog.getLatestDialog());
        // The chat token starts with "im", the stored limsdkuid and a dash.
        assertTrue(chat.contains("token=im" + SpUtil.get(game, "limsdkuid", "") + "-"));

        item("ll_float_main_btn").performClick();
        // The main button closes the popup it sits in.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void hideSettingAsksFirstThenRemovesTheFloat() {
        role();
        item("ll_float_setting").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(id("im_hide_cancel")).performClick();
        // Cancel closes the confirmation and leaves the float in place; only im_hide_ok removes
        // it.
        assertFalse(confirm.isShowing());
        assertNotNull(AppHarness.floatButton(game));

        item("ll_float_setting").performClick();
        ShadowDialog.getLatestDialog().findViewById(id("im_hide_ok")).performClick();
        assertNull(AppHarness.floatButton(game));
    }

    @Test
    public void rateAndRewardOpenTheRewardPageForTheRole() throws Exception {
        role();
        for (String entry : new String[]{"ll_float_rate", "ll_float_reward"}) {
            item(entry).performClick();
            String page = loadedUrl(ShadowDialog.getLatestDialog());
            // Rate and reward both open the same reward page, carrying uid, role and server.
            assertTrue(page.contains("/g" + GameConfig.getInstance(game).gameId + "/reward?"));
            JSONObject secret = AppHarness.secretOf(page);
            assertEquals("10001", secret.getString("uid"));
            assertEquals("r1", secret.getString("roleid"));
            assertEquals("s1", secret.getString("serverid"));
        }
    }

    @Test
    public void twitterAndGuideOpenTheLinksTheServerGives() {
        role();
        View twitter = item("ll_float_twitter");
        twitter.performClick();
        // Without the twitter app, the link opens as a web URL; once that package is installed,
        // the app's own scheme is used.
        assertEquals("https://twitter.com/zalbezo", nextView().getData().toString());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.twitter.android";
        shadowOf(game.getPackageManager()).installPackage(app);
        twitter.performClick();
        assertEquals("twitter://user?screen_name=zalbezo", nextView().getData().toString());

        item("ll_float_gl").performClick();
        // The guide entry opens the server's base URL followed by "wiki".
        assertEquals(server.baseUrl() + "wiki", nextView().getData().toString());

        // a guide link left out or empty opens nothing (no app on a device takes it) and the game runs on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String wiki : new String[]{null, ""}) {
            server.flags.put("Wiki", wiki);
            // Clearing the calls makes wasCalled wait for this tap's getButtonLink.php request and
            // not an earlier one.
            server.calls.clear();
            item("ll_float_gl").performClick();
            AppHarness.until(() -> server.wasCalled("getButtonLink.php"));
            AppHarness.settle();
        }
    }

    /** The game starts and Lua reports the logged-in role; returns the float button shown for it. */
    private FloatLayout role() {
        game = AppHarness.startGame();
        // Dropping the old value makes the wait below see this role call's result and not one left
        // from an earlier start.
        Cocos2dxLuaJavaBridge.lastValues.remove(51);
        AppActivity.role(51, "{\"Serverid\":\"s1\",\"Roleid\":\"r1\",\"Sdkuid\":\"10001\"}");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(51));
        return (FloatLayout) AppHarness.floatButton(game);
    }

    /** Taps the float (a second after the last tap) and returns the popup's item. */
    private View item(String name) {
        FloatLayout button = (FloatLayout) AppHarness.floatButton(game);
        // The main looper's clock moves on one second before each tap, so taps are spaced as the
        // float expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id(name));
    }

    /** Drags the float from its corner to (x, y) and lets go; the snap animation runs. */
    private void drag(FloatLayout button, float x, float y) {
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times and the meta state are all 0; x and y are relative to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static WindowManager.LayoutParams params(View button) {
        return (WindowManager.LayoutParams) button.getLayoutParams();
    }

    private String loadedUrl(Dialog dialog) {
        WebView web = dialog.findViewById(id("web_molpay"));
        return shadowOf(web).getLastLoadedUrl();
    }

    private Intent nextView() {
        // A one-element array lets the lambda hand its result back out.
        final Intent[] found = new Intent[1];
        AppHarness.until(() -> {
            Intent next = shadowOf(game).getNextStartedActivity();
            // Other activity starts are skipped until a VIEW intent turns up or the queue runs
            // out.
            while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                next = shadowOf(game).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    private int id(String name) {
        return MResource.getIdByName(game, "id", name);
    }
}
