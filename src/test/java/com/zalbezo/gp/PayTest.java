/*
 * Drives the SDK's Google Play purchase flow, the web more-pay store and purchase reporting end to
 * end under Robolectric. It runs against the in-process SdkServer and a PlayBillingService that
 * the app binds to as Play's billing service. Most tests first run startAsRole, which logs in as a
 * guest and enters role r1 on server s1, leaving the server-assigned user id in uid. doPay then
 * sends the game's pay JSON, purchaseScreen waits for the purchase intent sender and fires it, and
 * answer feeds Play's result back through the game activity. Assertions read the server's recorded
 * calls and parameters, the billing service's owned items, the AppsFlyer event list and the
 * listener outcomes collected in heard.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingService;
import com.appsflyer.AppsFlyerLib;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.listener.OnGooglePayListener;
import com.zalbezo.gp.service.EYOUService;
import com.zalbezo.gp.ui.PreconPayDialog;
import com.zalbezo.gp.ui.PrepayDialog;
import com.zalbezo.gp.utils.ClickGuard;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.zentelin.lua.AppActivity;
import cn.zentelin.lua.AppHarness;
import sdkserver.SdkServer;

/** Jobs 6, 7, 16 and 25: Google Play purchase, the more-pay store and pay-order reporting. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Server paths used as keys into server.lastParams and server.calls; orders() counts how often
     * ORDER was called.
     */
    private static final String ORDER = "v2/payment/google_order.php", VERIFY = "v2/payment/google_callback.php";

    private SdkServer server;
    private Application app;
    private PlayBillingService billing;
    private AppActivity game;
    private String uid;
    /**
     * Pay listener outcomes in the order they arrive, so tests can check both which outcome came
     * and how many times.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The intent sender request already handed out, so purchaseScreen waits for a new purchase
     * instead of returning the previous one again.
     */
    private ShadowActivity.IntentSenderRequest lastRequest;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.prepare();
        app = RuntimeEnvironment.getApplication();
        // The server checks purchase data against the same key the billing service gives out.
        server.googleKey = PlayBillingService.getPublicKey();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // With a package named com.android.vending installed, Play counts as present; the
        // missing-store test removes it to reach the other branch.
        shadowOf(app.getPackageManager()).installPackage(play);
        billing = new PlayBillingService(app);
        // The billing bind intent, limited to the Play package, resolves to billing, so the SDK's
        // bindService reaches this in-process object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // A last click time of 0 lets the first click of each test through ClickGuard; the morepay
        // test resets it again before a later tap.
        AppHarness.setStatic(ClickGuard.class, "lastClickTime", 0L);
        // payStatus is static, so it is set afresh for every test.
        EyouSDK.payStatus = true;
        // Both collections are static and outlive a test; clearing them keeps lookups and
        // reported() to this test's values.
        Cocos2dxLuaJavaBridge.lastValues.clear();
        AppsFlyerLib.events.clear();
    }

    /** The game starts, the player logs in as a guest and enters a role. */
    private void startAsRole() throws Exception {
        game = AppHarness.startGame();
        AppActivity.login(1);
        AppHarness.settle();
        click("ey_agree_btn");
        click("btn_touristlogin");
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(1));
        // Lua callback 1 receives the login result as JSON, and its userid becomes uid for the
        // role and every pay request.
        uid = new JSONObject(Cocos2dxLuaJavaBridge.lastValues.get(1)).getString("userid");
        AppActivity.role(2, "{\"Serverid\":\"s1\",\"Roleid\":\"r1\",\"Sdkuid\":\"" + uid + "\"}");
        // Waiting for callback 2 makes sure the role is registered before any test starts paying.
        AppHarness.until(() -> Cocos2dxLuaJavaBridge.lastValues.containsKey(2));
    }

    private void click(String id) {
        // Clicks always act on the newest dialog, so callers must only click once the dialog they
        // mean is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(MResource.getIdByName(app, "id", id)).performClick();
        AppHarness.settle();
    }

    private void doPay(String sku, String cpOrderId) {
        // Only the sku and cpOrderId change between calls; an empty sku takes the
        // missing-parameter path and "0" the zero-sku path.
        AppActivity.doPay("{\"serverId\":\"s1\",\"roleid\":\"r1\",\"sdkuid\":\"" + uid + "\",\"product\":\"gems\",\"amount\":\"0.99\","
                + "\"googleSku\":\"" + sku + "\",\"cpOrderId\":\"" + cpOrderId + "\"}");
        AppHarness.settle();
    }

    private void listen() {
        EyouSDK.getInstance().setOnGooglePayListener(new OnGooglePayListener() {
            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onFaile() {
                heard.add("failure");
            }
        });
    }

    /** Waits for the purchase screen the app opens (request 10001) and hands its answer back through the game activity. */
    private Intent purchaseScreen() {
        ShadowActivity shadow = shadowOf(game);
        // Comparing by reference to lastRequest skips the request from an earlier purchase in the
        // same test.
        AppHarness.until(() -> shadow.getLastIntentSenderRequest() != lastRequest);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        lastRequest = request;
        assertEquals(10001, request.requestCode);
        request.send();
        // Sending the request starts the purchase activity; its Intent carries the chosen product
        // under the "sku" extra.
        return shadowOf(app).getNextStartedActivity();
    }

    private void answer(Intent buy) {
        // resultCode and resultData turn the purchase Intent into the answer Play gives, which the
        // SDK reads in onActivityResult.
        shadowOf(game).callOnActivityResult(10001, PlayBillingService.resultCode(buy), PlayBillingService.resultData(buy));
        AppHarness.settle();
    }

    @Test
    public void newPlayerGoesThroughThePrepayDialogToAnUnpaidPurchaseAndCanPayAgain() throws Exception {
        startAsRole();
        doPay("gems_1", "cp1");
        // A player with no purchase yet is shown PrepayDialog before anything is ordered.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrepayDialog);
        click("positiveButton");
        Intent buy = purchaseScreen();
        assertEquals("gems_1", buy.getStringExtra("sku"));
        Map<String, String> order = server.lastParams.get(ORDER);
        assertEquals(uid, order.get("user_id"));
        assertEquals("cp1", order.get("cp_order_id"));
        // No purchase was arranged with setPurchase, so the answer is unpaid and the verify
        // callback must never be called.
        answer(buy);
        assertFalse(server.wasCalled(VERIFY));

        Dialog prepay = ShadowDialog.getLatestDialog();
        doPay("gems_1", "cp2");
        // The second pay shows no new dialog and goes straight to the purchase screen with the new
        // cpOrderId.
        assertSame(prepay, ShadowDialog.getLatestDialog());
        assertEquals("gems_1", purchaseScreen().getStringExtra("sku"));
        assertEquals("cp2", server.lastParams.get(ORDER).get("cp_order_id"));
    }

    @Test
    public void paidPurchaseComesBackThroughTheGameAndIsVerifiedConsumedAndHeard() throws Exception {
        startAsRole();
        listen();
        // Arranges for the next purchase of gems_2 to come back paid.
        PlayBillingService.setPurchase("gems_2", null);
        doPay("gems_2", "cp3");
        // Cancel on the prepay dialog leads to PreconPayDialog, whose positive button still
        // continues to the purchase.
        click("cancelButton");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreconPayDialog);
        click("positiveButton");
        answer(purchaseScreen());
        AppHarness.until(() -> !heard.isEmpty());

        assertEquals(Arrays.asList("success"), heard);
        // One order, one payment recorded for uid and nothing left owned show the purchase was
        // verified and consumed exactly once.
        assertEquals(1, orders());
        assertEquals(1, server.payments.get(uid).size());
        assertTrue(owned().isEmpty());
        // The Google purchase reports a customer id made of role, server and uid joined by
        // underscores, here r1_s1_ plus uid.
        assertTrue(reported("r1_s1_" + uid));
    }

    @Test
    public void verificationRefusalsConsumeThePurchaseOnlyFor409And466() throws Exception {
        startAsRole();
        listen();
        // 409: the server has already credited this Google order
        PlayBillingService.setPurchase("gems_3", null);
        doPay("gems_3", "cp4");
        click("positiveButton");
        Intent buy = purchaseScreen();
        // The orderId is read from the purchase data and marked as credited before the answer is
        // sent, so verification gets the 409 refusal.
        server.creditedGoogleOrders.add(new JSONObject(PlayBillingService.resultData(buy).getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId"));
        answer(buy);
        // An empty owned list shows the purchase was consumed even though the listener heard
        // failure.
        AppHarness.until(() -> owned().isEmpty());
        assertEquals("failure", heard.get(0));
        // 466: the account was locked after the order
        PlayBillingService.setPurchase("gems_3", null);
        doPay("gems_3", "cp5");
        // No dialog click is needed here: once a purchase has been made, doPay goes straight to
        // the purchase screen.
        buy = purchaseScreen();
        // The account is locked only after the order exists, so it is verification, not ordering,
        // that is refused.
        server.blacklist.add(uid);
        answer(buy);
        AppHarness.until(() -> owned().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("466"));
        // any other refusal keeps the purchase for a later try
        server.blacklist.clear();
        PlayBillingService.setPurchase("gems_4", null);
        doPay("gems_4", "cp6");
        buy = purchaseScreen();
        // With the server's orders cleared, verification fails for another reason, and gems_4 must
        // stay owned for a later try.
        server.orders.clear();
        heard.clear();
        answer(buy);
        AppHarness.until(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("failure"), heard);
        assertEquals(Arrays.asList("gems_4"), owned());
    }

    @Test
    public void lockedAccountIsRefusedAtTheOrderThenStoppedOnTheDeviceForSixDays() throws Exception {
        startAsRole();
        listen();
        // Locking before the order makes ordering itself fail: toast "account locked", failure
        // heard and no purchase screen opened.
        server.blacklist.add(uid);
        doPay("gems_5", "cp7");
        click("positiveButton");
        AppHarness.until(() -> !heard.isEmpty());
        assertEquals("failure", heard.get(0));
        assertEquals("account locked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        // The device keeps the lock as "1" stored under the uid key.
        AppHarness.until(() -> "1".equals(SpUtil.get(app, uid, "0")));

        doPay("gems_5", "cp8");
        assertEquals(app.getString(MResource.getIdByName(app, "string", "paydb_error")), ShadowToast.getTextOfLatestToast());
        // The second pay is stopped on the device with the paydb_error toast, so the server's
        // order count stays at 1.
        assertEquals(1, orders());

        // Sets locktime to 6 × 24 × 3600 × 1000 = 518,400,000 ms ago, in the yyyy-MM-dd HH:mm
        // form; the next pay reaches the server again, making two orders.
        SpUtil.put(app, "locktime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L)));
        doPay("gems_5", "cp9");
        AppHarness.until(() -> orders() == 2);
    }

    @Test
    public void missingParametersAZeroSkuAndAMissingPlayStoreEndBeforeAnyOrder() throws Exception {
        startAsRole();
        Dialog before = ShadowDialog.getLatestDialog();
        doPay("", "cp10");
        assertEquals("payParam is null", ShadowToast.getTextOfLatestToast());
        // An empty sku ends with a toast before any dialog opens.
        assertSame(before, ShadowDialog.getLatestDialog());

        doPay("gems_6", "cp11");
        // One full purchase is made first, so the checks that follow run for a player who is no
        // longer new.
        click("positiveButton");
        answer(purchaseScreen());
        doPay("0", "cp12");
        assertEquals("sku不能为0或则NULL", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).removePackage("com.android.vending");
        doPay("gems_6", "cp13");
        AppHarness.settle();
        // Neither the zero sku nor the pay without the Play store reaches the order call, so the
        // count stays at the first purchase's one.
        assertEquals(1, orders());
    }

    @Test
    public void morepayOpensTheWebStoreForTheRoleAndClosingItReportsThePayData() throws Exception {
        startAsRole();
        // A molpay payment for uid gives the store's close something to report.
        server.payments.put(uid, new ArrayList<>(Arrays.asList(new JSONObject().put("amount", "4.99").put("channel", "molpay"))));
        AppActivity.morepay("{\"serverId\":\"s1\",\"roleid\":\"r1\",\"sdkuid\":\"" + uid + "\"}");
        AppHarness.settle();
        Dialog store = ShadowDialog.getLatestDialog();
        assertTrue(storeUrl().startsWith("https://"));
        // The store URL names server, uid and role in that order as query parameters.
        assertTrue(storeUrl().contains("serverid=s1&uid=" + uid + "&roleid=r1"));

        click("btn_cancel");
        AppHarness.until(() -> !store.isShowing());
        // Unlike the Google purchase, closing the store reports af_purchase with plain uid as the
        // customer id.
        assertTrue(reported(uid));

        // doPay on a store build for another channel opens the same web store
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("eyoupay", "emol");
        doPay("gems_7", "cp14");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(storeUrl().contains("serverid=s1&uid=" + uid + "&roleid=r1"));
        assertEquals(0, orders());

        // the pay data cannot be fetched: the store still closes and the game hears it
        EyouSDK.getInstance().setOnMorePayListener(() -> heard.add("closed"));
        // Nothing listens on port 9 at localhost, so the pay-data fetch fails.
        GameConfig.getInstance(game).gameUrl = "http://127.0.0.1:9/";
        // The earlier close was a recent click, so the guard is reset before this store's close
        // button is tapped.
        AppHarness.setStatic(ClickGuard.class, "lastClickTime", 0L);
        AppActivity.morepay("{\"serverId\":\"s1\",\"roleid\":\"r1\",\"sdkuid\":\"" + uid + "\"}");
        AppHarness.settle();
        Dialog unfetched = ShadowDialog.getLatestDialog();
        click("btn_cancel");
        AppHarness.until(() -> !unfetched.isShowing());
        assertEquals(Arrays.asList("closed"), heard);
    }

    @Test
    public void reportingServiceStartsWithTheRoleAndReportsItsPayments() throws Exception {
        startAsRole();
        server.payments.put(uid, new ArrayList<>(Arrays.asList(new JSONObject().put("amount", "0.99").put("channel", "googlePay"))));
        // Passes "ct" as the context text; the callback ignores the four flags it is given.
        EyouSDK.getInstance().initEyouServiceInfo(game, "s1", "r1", uid, "ct", (fb, morePay, fbEffect, eval) -> { });
        Intent started = shadowOf(app).getNextStartedService();
        // Other services may have been started first, so they are skipped until the EYOUService
        // intent comes up.
        while (!EYOUService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is built from that intent and its onStartCommand runs; the test then waits
        // for its af_purchase report.
        ServiceController<EYOUService> service = Robolectric.buildService(EYOUService.class, started).create().startCommand(0, 1);
        AppHarness.until(() -> reported(uid));
        Map<String, String> asked = server.lastParams.get("getuserpaydata.php");
        // The pay-data request must carry the role, the server and the context text given to
        // initEyouServiceInfo.
        assertEquals(Arrays.asList("r1", "s1", "ct"), Arrays.asList(asked.get("roleid"), asked.get("serverid"), asked.get("ctext")));
        service.destroy();
    }

    private String storeUrl() {
        WebView web = ShadowDialog.getLatestDialog().findViewById(MResource.getIdByName(app, "id", "web_molpay"));
        return shadowOf(web).getLastLoadedUrl();
    }

    private List<String> owned() {
        // Asks billing API version 3 for this package's in-app items with no continuation token;
        // the list holds the skus still owned.
        return billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private boolean reported(String user) {
        // Reads under the list's own lock, since reporting may add events while this loop runs.
        synchronized (AppsFlyerLib.events) {
            for (Object[] event : AppsFlyerLib.events) {
                if (event[0].equals("af_purchase") && user.equals(((Map<?, ?>) event[1]).get("af_customer_user_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private int orders() {
        // Counts under the server's lock, since server.calls can grow while the count is taken.
        synchronized (server) {
            return Collections.frequency(server.calls, ORDER);
        }
    }
}
