/*
 * Tests the static calls AppActivity exposes to the game script, each with a freshly prepared
 * server and fresh SDK singletons from setUp. Most tests start the game through
 * AppHarness.startGame and call one static AppActivity method. They then check what Robolectric
 * recorded: started intents, the clipboard, alarms and notifications, or the value handed to a Lua
 * function id in Cocos2dxLuaJavaBridge.lastValues. The push-click tests build AppActivity directly
 * from an intent carrying eTag and optionally ePackage extras.
 */
package cn.zentelin.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.zalbezo.gp.utils.MResource;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

/** Jobs 9, 10, 12-16 and the push-click start (job 2): the game bridge's device calls on AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private SdkServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Skips started intents until one has ACTION_VIEW, because start-up may launch other
     * activities first; returns null once the queue is empty.
     */
    private Intent nextView() {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void evaOpensTheStorePageOfThePackage() {
        AppActivity game = AppHarness.startGame();
        AppActivity.eva("{}");
        Intent store = nextView();
        assertEquals("market://details?id=" + game.getPackageName(), store.getData().toString());
    }

    @Test
    public void localCurrencyAnswersWhatTheServerSaid() {
        // Set to "0" so the expected value differs from the "1" that ZalbeZoUtil.isTWDCurrency
        // assumes when nothing is stored.
        server.flags.put("localc", "0");
        AppHarness.startGame();
        // The currency request can come after start-up has settled, so the test waits for it
        // separately.
        AppHarness.until(() -> server.wasCalled("getlocalcurrency.php"));
        AppHarness.settle();
        // 11 is the callback id; the answer is looked up under the same key in lastValues.
        AppActivity.getLocalCurrency(11);
        assertEquals("0", Cocos2dxLuaJavaBridge.lastValues.get(11));
    }

    @Test
    public void batteryPercentComesFromTheBatteryBroadcast() {
        AppHarness.startGame();
        // A first query made before any broadcast; only the second call, made after the broadcast,
        // is checked.
        AppActivity.getBattery(12);
        // Worked example: a level of 37 on a scale of 50 is 37 × 100 / 50 = 74 percent, the
        // expected answer below.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
        AppHarness.settle();
        AppActivity.getBattery(13);
        assertEquals("74", Cocos2dxLuaJavaBridge.lastValues.get(13));
    }

    @Test
    public void clipboardHoldsTheTrimmedText() {
        AppActivity game = AppHarness.startGame();
        // Leading spaces and the trailing newline must be stripped; settle lets the clipboard work
        // posted to the main looper run.
        AppActivity.setClipboardContent("  ROLE-4411 \n");
        AppHarness.settle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROLE-4411", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void localNotificationAlarmPostsTheNotificationAndCanBeCancelled() throws Exception {
        AppActivity game = AppHarness.startGame();
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Taken before scheduling, so it serves as a lower bound for the trigger times.
        long before = System.currentTimeMillis();
        AppActivity.addLocalNotification("{\"id\":7,\"title\":\"Energy full\",\"content\":\"Come back\",\"timeout\":\"600\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The timeout is in seconds: "600" gives at least 600 × 1000 = 600000 ms after before.
        assertTrue(alarm.getTriggerAtMs() >= before + 600000L);

        // Sending the alarm's PendingIntent by hand delivers what the alarm would; the
        // notification id matches the JSON id 7.
        alarm.operation.send();
        AppHarness.settle();
        Notification posted = shadowOf(notifications).getNotification(7);
        assertNotNull(posted);
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));

        // Removal takes the id as a string and must clear both the shown notification and the
        // pending alarm.
        AppActivity.removeLocalNotification("7");
        assertNull(shadowOf(notifications).getNotification(7));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // A timeout of "1" schedules the alarm 1000 ms ahead, but it is fired straight away here.
        AppActivity.addLocalNotification("{\"id\":8,\"title\":\"t\",\"content\":\"c\",\"timeout\":\"1\"}");
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        AppHarness.settle();
        assertNotNull(shadowOf(notifications).getNotification(8));
        AppActivity.clearLocalNotifications();
        assertEquals(0, shadowOf(notifications).size());

        // the alarm fires after the game's process is gone (a new process: no game activity)
        AppActivity.addLocalNotification("{\"id\":9,\"title\":\"Daily gift\",\"content\":\"Ready\",\"timeout\":\"3600\"}");
        // Other alarms may still be scheduled, so the one at least 3600 × 1000 ms after before is
        // picked; later keeps the last match.
        PendingIntent later = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            later = scheduled.getTriggerAtMs() >= before + 3600000L ? scheduled.operation : later;
        }
        // Clearing the static activity reference makes the alarm path run with no live game
        // activity.
        AppActivity.mainActivity = null;
        later.send();
        AppHarness.settle();
        assertEquals("Daily gift", shadowOf(notifications).getNotification(9).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void destroyCallsAndReleasesTheLuaFunctionAndRemovesTheFloat() {
        // Builds the activity directly and keeps its controller so pause, stop and destroy can be
        // driven later.
        AppHarness.grantStorage();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                new Intent(app, AppActivity.class)).setup();
        AppActivity game = controller.get();
        AppHarness.until(() -> server.wasCalled("upgrade.php"));
        AppHarness.settle();
        // After role data with a server, role and SDK uid, a float button is expected in the
        // game's window.
        AppActivity.role(14, "{\"Serverid\":\"1\",\"Roleid\":\"r1\",\"Sdkuid\":\"10001\"}");
        AppHarness.settle();
        assertNotNull(AppHarness.floatButton(game));

        // The bridge's maps are static and survive between tests, so any record for id 15 is
        // cleared first.
        Cocos2dxLuaJavaBridge.lastValues.remove(15);
        Cocos2dxLuaJavaBridge.released.remove(15);
        // Registers 15 as the function to call on destroy; tearing the activity down must call it
        // with an empty string, release it, reset luaDestroyFuncCallback to 0 and remove the
        // float.
        AppActivity.destroy(15);
        controller.pause().stop().destroy();
        AppHarness.settle();
        assertEquals("", Cocos2dxLuaJavaBridge.lastValues.get(15));
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(15));
        assertEquals(0, AppActivity.luaDestroyFuncCallback);
        assertNull(AppHarness.floatButton(game));
    }

    @Test
    public void pushClickWithAPackageOpensItsStorePage() {
        AppHarness.grantStorage();
        // With ePackage present, the click must open that package's store page and finish the
        // activity.
        Intent click = new Intent(app, AppActivity.class).putExtra("eTag", "summer").putExtra("ePackage", "com.zalbezo.other");
        Activity game = Robolectric.buildActivity(AppActivity.class, click).setup().get();
        AppHarness.until(() -> server.wasCalled("upgrade.php"));
        assertEquals("market://details?id=com.zalbezo.other", nextView().getData().toString());
        assertTrue(game.isFinishing());
    }

    @Test
    public void pushClickWithoutAPackageReportsThePushOpened() {
        AppHarness.grantStorage();
        // The event list is static, so it is cleared to count only the events from this start.
        AppsFlyerLib.events.clear();
        Intent click = new Intent(app, AppActivity.class).putExtra("eTag", "summer");
        Activity game = Robolectric.buildActivity(AppActivity.class, click).setup().get();
        AppHarness.until(() -> server.wasCalled("upgrade.php"));
        assertFalse(game.isFinishing());
        assertNull(nextView());
        boolean reported = false;
        // The first element of each event array is the event name; any match sets reported.
        for (Object[] event : AppsFlyerLib.events) {
            reported |= "af_opened_from_push_notification".equals(event[0]);
        }
        assertTrue(reported);
    }

    @Test
    public void chatFileChooserGetsThePickedFileOrNothingWhenCancelled() {
        AppActivity game = AppHarness.startGame();
        AppActivity.openCustomerService("1", "r1", "10001");
        // The chat WebView appears asynchronously, so the test polls for a dialog that contains
        // web_molpay.
        AppHarness.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(MResource.getIdByName(game, "id", "web_molpay")) != null);
        WebView web = ShadowDialog.getLatestDialog().findViewById(MResource.getIdByName(game, "id", "web_molpay"));
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        };
        // The chooser must start an activity for result; the test then answers that request
        // itself.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://media/external/images/1");
        // A RESULT_OK answer carrying a data URI must reach the callback as a one-element array.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, got[0][0]);

        // Pre-filled with a non-null array so the null check proves the cancelled pick delivered
        // null.
        got[0] = new Uri[0];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
