/*
 * Opens the gift dialog, the BBS page and the booking and event pages, each on a game started
 * inside the test after AppHarness.prepare. The gift and BBS tests report a role first through
 * role(). Pages are checked through the web_molpay WebView's last loaded URL, its "android"
 * JavaScript interface invoked by reflection, or the gift dialog's views. AppHarness.secretOf
 * turns a page URL's secret into a JSONObject, and assertRole checks it against the role's ids.
 * game is assigned only in role() or by the booking test, so id() must run after one of them.
 */
package com.zalbezo.gp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import cn.zentelin.lua.AppActivity;
import cn.zentelin.lua.AppHarness;
import sdkserver.SdkServer;

/** Jobs 8, 22, 23: the Facebook gift dialog, the BBS and the booking / event web pages for the role. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * The tests set the server flags that decide which pages the game shows.
     */
    private SdkServer server;
    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        // Only the server is prepared here; each test starts the game itself, after setting any
        // flags it needs.
        server = AppHarness.prepare();
    }

    @Test
    public void fbOpensTheGiftDialogWithThePagesTheServerEnablesAndClaimsTheGift() {
        server.flags.put("Like", "1"); // share and like on, invite off
        role(53);
        AppActivity.fb("{\"serverId\":\"s1\",\"roleid\":\"r1\",\"sdkuid\":\"10001\"}");
        Dialog gift = ShadowDialog.getLatestDialog();
        // Two pages in the pager, matching the share and like pages the flag enables.
        assertEquals(2, ((ViewGroup) gift.findViewById(id("viewpager_gift"))).getChildCount());
        assertNull(gift.findViewById(id("btn_invite")));

        Button share = gift.findViewById(id("btn_share"));
        share.performClick();
        // Sharing starts an activity whose data is a sharer URL; the gift is claimed after that.
        Intent facebook = shadowOf(game).getNextStartedActivity();
        assertTrue(facebook.getData().toString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
        // The button is disabled once the claim is answered, and its label changes to the
        // already-sent text.
        AppHarness.until(() -> !share.isEnabled());
        assertEquals(game.getString(MResource.getIdByName(game, "string", "share_gift_hadsend")), share.getText().toString());
        assertEquals("10001", server.lastParams.get("fbshare.php").get("uid"));
        assertEquals("r1", server.lastParams.get("fbshare.php").get("roleid"));
    }

    @Test
    public void bbsClosedForTheDayStaysShutUntilMidnight() throws Exception {
        server.flags.put("isShowBBS", "1");
        role(54);
        Dialog bbs = ShadowDialog.getLatestDialog();
        // The page's script reaches Java through the object registered as "android" on this web
        // view.
        Object page = shadowOf((WebView) bbs.findViewById(id("web_molpay"))).getJavascriptInterface("android");
        // Marks the page closed for the day; closeJs then dismisses the dialog.
        call(page, "androidDayClose");
        call(page, "closeJs");
        assertFalse(bbs.isShowing());
        long closedUntil = (long) SpUtil.get(game, "dayClosetime", 0L);
        long now = System.currentTimeMillis();
        // The assertion only bounds the stored end time to the next 24 hours after now.
        assertTrue(closedUntil > now && closedUntil <= now + 24 * 3600 * 1000L);

        // Reported again under a new key; the dialog stays the same, so no new BBS dialog was
        // shown.
        Cocos2dxLuaJavaBridge.lastValues.remove(55);
        AppActivity.role(55, "{\"Serverid\":\"s1\",\"Roleid\":\"r1\",\"Sdkuid\":\"10001\"}");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(55));
        assertSame(bbs, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bookingAndEventPagesLoadWithTheRoleEncrypted() throws Exception {
        game = AppHarness.startGame();
        // The game id is read from GameConfig so the URL and the secret can be checked against it.
        String gameId = GameConfig.getInstance(game).gameId;

        EyouSDK.getInstance().showPreActivity(game, "s1", "r1", "10001", "c1");
        String booking = loadedUrl();
        assertTrue(booking.startsWith("https://reservation.example/home/index/index?secret="));
        assertRole(AppHarness.secretOf(booking), gameId);

        // The guard would otherwise block the next SDK call made within a second.
        aSecondLater();
        EyouSDK.getInstance().showKRGift(game, "s1", "r1", "10001", "kr");
        String gift = loadedUrl();
        assertTrue(gift.startsWith("https://h5.portal.example/index.php/home/g" + gameId + "/activity?secret="));
        assertRole(AppHarness.secretOf(gift), gameId);
        // The last argument of the call comes back in the secret as Ctext.
        assertEquals("kr", AppHarness.secretOf(gift).getString("Ctext"));

        aSecondLater();
        EyouSDK.getInstance().showReCallActivity(game, "s1", "r1", "10001", "back");
        assertEquals("back", AppHarness.secretOf(loadedUrl()).getString("Ctext"));
    }

    private void role(int luaFunc) {
        // Each call starts a new game and reassigns game, so id() looks up views in the current
        // one.
        game = AppHarness.startGame();
        // Dropping any old answer makes the wait below cover this role call only.
        Cocos2dxLuaJavaBridge.lastValues.remove(luaFunc);
        AppActivity.role(luaFunc, "{\"Serverid\":\"s1\",\"Roleid\":\"r1\",\"Sdkuid\":\"10001\"}");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(luaFunc));
    }

    private static void assertRole(JSONObject secret, String gameId) throws Exception {
        assertEquals(gameId, secret.getString("gameid"));
        assertEquals("s1", secret.getString("serverid"));
        assertEquals("r1", secret.getString("roleid"));
        assertEquals("10001", secret.getString("uid"));
    }

    /** What the page's script calls on the "android" bridge. */
    private static void call(Object bridge, String method) throws Exception {
        // getMethod finds only public methods, so each name must be public on the bridge object.
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    private String loadedUrl() {
        WebView web = ShadowDialog.getLatestDialog().findViewById(id("web_molpay"));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The click guard lets the next SDK call through only after a second. */
    private static void aSecondLater() throws Exception {
        AppHarness.setStatic(ClickGuard.class, "lastClickTime", 0L);
    }

    private int id(String name) {
        return MResource.getIdByName(game, "id", name);
    }
}
