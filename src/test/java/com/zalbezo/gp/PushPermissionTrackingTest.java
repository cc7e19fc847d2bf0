/*
 * Checks three SDK features under Robolectric: MyFirebaseMessagingService turning push messages
 * into notifications, the track and timeTrack events with the stored advertising id, and
 * requestPermission carried out through AcpActivity. Each test gets a freshly prepared harness and
 * a started game. The permission tests collect listener outcomes in heard, then drive
 * AcpActivity's result callbacks, its dialogs and the settings round trip by hand.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.zalbezo.gp.listener.OnPermissionListener;
import com.zalbezo.gp.permission.AcpActivity;
import com.zalbezo.gp.push.MyFirebaseMessagingService;
import com.zalbezo.gp.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.zentelin.lua.AppActivity;
import cn.zentelin.lua.AppHarness;

/** Jobs 24 (push message -> notification), 26 (event tracking, advertising id) and 27 (requestPermission). */
@RunWith(RobolectricTestRunner.class)
public class PushPermissionTrackingTest {

    /**
     * The permissions asked together; every results array passed to onRequestPermissionsResult
     * follows this order.
     */
    private static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private Application app;
    private AppActivity game;
    /**
     * Index 0 is set by onSuccess and index 1 by onFail.
     */
    private final boolean[] heard = new boolean[2];
    private final OnPermissionListener listener = new OnPermissionListener() {
        @Override
        public void onSuccess() {
            heard[0] = true;
        }

        @Override
        public void onFail() {
            heard[1] = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        AppHarness.prepare();
        app = RuntimeEnvironment.getApplication();
        game = AppHarness.startGame();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushMessageWithABodyShowsANotification() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A data-only message with a body; the notification takes that body as its text, the app's
        // label as its title and gets a content intent.
        service.onMessageReceived(new RemoteMessage("1234", Collections.singletonMap("body", "Double drops tonight"), null));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Double drops tonight", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(app.getApplicationInfo().labelRes), shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.contentIntent);
    }

    @Test
    public void pushPartsDecideWhetherAndHowTheNotificationShows() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // data without a body and no notification part: nothing shows
        service.onMessageReceived(new RemoteMessage("1234", Collections.singletonMap("sound", "1"), null));
        // size() counts the notifications posted, so zero means nothing was shown at all.
        assertEquals(0, shadowOf(notifications()).size());
        // the notification part alone shows its body
        service.onMessageReceived(new RemoteMessage("1234", null, "Server maintenance"));
        assertEquals("Server maintenance", shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // sound "1" plays the bundled sound
        Map<String, String> data = new HashMap<String, String>();
        data.put("body", "Boss appeared");
        data.put("sound", "1");
        service.onMessageReceived(new RemoteMessage("1234", data, null));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Boss appeared", shown.extras.getString(Notification.EXTRA_TEXT));
        // The sound is an android.resource URI inside this package, not the default notification
        // sound.
        assertTrue(shown.sound.toString().startsWith("android.resource://" + app.getPackageName() + "/"));
    }

    @Test
    public void trackAndTimeTrackReachTheEventReporterAndTheAdvertisingIdIsStored() {
        // The event list is static and may hold events from the game's start, so it is emptied
        // first.
        AppsFlyerLib.events.clear();
        EyouSDK.getInstance().track(game, "1", "r1", "10001", "30", "level_up");
        EyouSDK.getInstance().timeTrack(game, "1", "r1", "10001", "Hero", "31");
        assertEquals("level_up", AppsFlyerLib.events.get(0)[0]);
        // track puts the level under af_level and the role under roleid, with the event name from
        // its last argument.
        assertEquals("30", ((Map<?, ?>) AppsFlyerLib.events.get(0)[1]).get("af_level"));
        assertEquals("r1", ((Map<?, ?>) AppsFlyerLib.events.get(0)[1]).get("roleid"));
        assertEquals("time_track", AppsFlyerLib.events.get(1)[0]);
        // timeTrack is always reported under the name time_track, with the role name under
        // username.
        assertEquals("Hero", ((Map<?, ?>) AppsFlyerLib.events.get(1)[1]).get("username"));

        EyouSDK.getInstance().getAdvertId(game);
        // The advertising id arrives asynchronously, so the test waits until it is stored, then
        // checks the stored value.
        AppHarness.until(() -> !"".equals(SpUtil.get(game, "advertId", "")));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", SpUtil.get(game, "advertId", ""));
    }

    private AcpActivity ask() {
        EyouSDK.getInstance().requestPermission(ASKED, listener);
        // requestPermission starts AcpActivity rather than asking itself; setup() then runs that
        // activity through its start.
        Intent acp = shadowOf(app).getNextStartedActivity();
        assertEquals(AcpActivity.class.getName(), acp.getComponent().getClassName());
        return Robolectric.buildActivity(AcpActivity.class, acp).setup().get();
    }

    @Test
    public void requestPermissionAsksAndTheListenerHearsSuccessOnceGranted() {
        AcpActivity acp = ask();
        // Both permissions are requested in a single system request.
        assertEquals(2, shadowOf(acp).getLastRequestedPermission().requestedPermissions.length);
        assertFalse(heard[0]);
        shadowOf(app).grantPermissions(ASKED);
        // 0x38 is only passed back as the request code; in the results, 0 is PERMISSION_GRANTED
        // and -1 is PERMISSION_DENIED.
        acp.onRequestPermissionsResult(0x38, ASKED, new int[]{0, 0});
        assertTrue(heard[0]);
        assertTrue(acp.isFinishing());
    }

    @Test
    public void requestPermissionBranches() {
        // already granted: success at once, nothing asked
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EyouSDK.getInstance().requestPermission(new String[]{Manifest.permission.CAMERA}, listener);
        assertTrue(heard[0]);
        // When everything is already granted, no asking screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // denied, then cancel on the failed dialog: the asking screen closes, no success
        heard[0] = false;
        AcpActivity acp = ask();
        acp.onRequestPermissionsResult(0x38, ASKED, new int[]{-1, 0});
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Clicks are handled on the main looper, so it is idled before checking that the activity
        // is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(acp.isFinishing());
        assertFalse(heard[0]);

        // once refused before: the rationale first, "continue" asks; denied, then allowed in the app's settings page: success
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        AcpActivity again = ask();
        // With a rationale due, nothing is requested until the rationale dialog's continue button
        // is pressed.
        assertNull(shadowOf(again).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(again).getLastRequestedPermission());
        // RECORD_AUDIO is denied this time, which shows the failed dialog again; its positive
        // button opens the app's settings page.
        again.onRequestPermissionsResult(0x38, ASKED, new int[]{0, -1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(ASKED);
        // Coming back from settings with both permissions now granted is enough for success,
        // whatever the result code.
        shadowOf(again).receiveResult(settings, 0, null);
        assertTrue(heard[0]);
    }
}
