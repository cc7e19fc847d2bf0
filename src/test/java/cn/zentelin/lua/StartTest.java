/*
 * Tests the launch path and SDK start-up. It covers the permission dialog leading through
 * AcpActivity to AppActivity, and host selection from the stored urllist entries and from the
 * backup list fetched at defaultSdkUrl. It also covers the upgrade dialog and SplashView's ending.
 * Each test starts from AppHarness.prepare, which resets SDK singletons and points the stored urls
 * at a local SdkServer. Tests that need dead hosts overwrite urllist entries with an address that
 * does not answer.
 */
package cn.zentelin.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.listener.CheckIPListener;
import com.zalbezo.gp.permission.AcpActivity;
import com.zalbezo.gp.ui.SplashView;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sdkserver.SdkServer;

/** Jobs 1 and 2: the launcher's permission dialog, then the game activity and SDK start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SdkServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void permissionDialogAsksThenGrantingStartsTheGame() {
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // Tapping next must start AcpActivity through the application instead of granting anything
        // directly.
        dialog.findViewById(MResource.getIdByName(launcher, "id", "btn_next")).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(AcpActivity.class.getName(), ask.getComponent().getClassName());

        AcpActivity acp = Robolectric.buildActivity(AcpActivity.class, ask).setup().get();
        AppHarness.grantStorage();
        // Permissions are granted on the shadow first, and each 0 result equals
        // PERMISSION_GRANTED.
        acp.onRequestPermissionsResult(0x38, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{0, 0});
        AppHarness.settle();

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        // The launcher must finish once the game starts.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void alreadyGrantedGoesStraightToTheGame() {
        // With storage already granted, the launcher goes to the game without asking.
        AppHarness.grantStorage();
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(AppActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameStartSettlesOnTheLiveServerAndStoresTheInitFlags() {
        // Only these two flags are set here, yet isShowContact is still expected to be "1", which
        // comes from the server's own answer.
        server.flags.put("isShowFloat", "1");
        server.flags.put("isShowBBS", "1");
        AppActivity game = AppHarness.startGame();

        assertEquals(server.baseUrl(), GameConfig.getInstance(game).getGameUrl());
        assertEquals("1", SpUtil.get(game, "isShowFloat", ""));
        assertEquals("1", SpUtil.get(game, "isShowBBS", ""));
        assertEquals("1", SpUtil.get(game, "isShowContact", ""));
        // Start-up must fill in a non-empty gameId.
        assertFalse(GameConfig.getInstance(game).gameId.isEmpty());
    }

    @Test
    public void serverCheckTakesTheFirstLiveBackupHost() {
        // Only the first entry points at a dead address while the other two name the server, so
        // the check must move past the failure to a later entry.
        SpUtil.put(app, "urllist0", "http://127.0.0.1:9/");
        AppActivity game = AppHarness.startGame();
        assertEquals(server.baseUrl(), GameConfig.getInstance(game).getGameUrl());
    }

    @Test
    public void serverCheckFallsBackToTheBackupListWhenTheHostsAreDown() {
        // main and both backups unreachable: the backup-list fetch supplies new hosts
        for (int i = 0; i < 3; i++) {
            SpUtil.put(app, "urllist" + i, "http://127.0.0.1:9/");
        }
        // Points the backup-list fetch at the server; its answer must be written back so urllist0
        // ends up naming the server.
        GameConfig.getInstance(app).defaultSdkUrl = server.baseUrl() + "stapiurl.php";
        AppHarness.grantStorage();
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Built from the launcher's intent, as in a real start; the test only needs to wait for
        // upgrade.php.
        Robolectric.buildActivity(AppActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        AppHarness.until(() -> server.wasCalled("upgrade.php"));
        assertEquals(server.baseUrl(), SpUtil.get(app, "urllist0", ""));
    }

    @Test
    public void serverCheckAnswersWhenNoHostAndNoBackupListAnswer() {
        AppActivity game = AppHarness.startGame();
        // Index 0 counts onSuccess calls and index 1 counts onFailure calls.
        final int[] heard = {0, 0}; // successes, failures
        CheckIPListener listener = new CheckIPListener() {
            @Override
            public void onSuccess(String url) {
                heard[0]++;
            }

            @Override
            public void onFailure() {
                heard[1]++;
            }
        };
        for (int i = 0; i < 3; i++) {
            SpUtil.put(app, "urllist" + i, "http://127.0.0.1:9/");
        }
        GameConfig.getInstance(app).defaultSdkUrl = "http://127.0.0.1:9/stapiurl.php";
        // All three hosts and the backup list are dead, so exactly one onFailure is expected.
        ZalbeZoApi.getInstance().checkServerUrl(game, listener); // the backup list is down too
        AppHarness.until(() -> heard[1] == 1);

        GameConfig.getInstance(app).defaultSdkUrl = server.baseUrl() + "stapiurl.php";
        // The hosts are still dead but the backup list is live, so one onSuccess is expected.
        ZalbeZoApi.getInstance().checkServerUrl(game, listener); // the backup list brings live hosts
        AppHarness.until(() -> heard[0] == 1);
        for (int i = 0; i < 3; i++) {
            SpUtil.put(app, "urllist" + i, "http://127.0.0.1:9/");
        }
        // The hosts are dead again and the backup list has already been used once, so the check
        // must fail instead of succeeding again: the totals end at 1 success and 2 failures.
        ZalbeZoApi.getInstance().checkServerUrl(game, listener); // down again, the backup list already used
        AppHarness.until(() -> heard[1] == 2);
        assertEquals(1, heard[0]);
    }

    @Test
    public void upgradeSwitchShowsTheUpgradeDialogLeadingToTheStore() {
        // A "1" switch makes the server's upgrade answer call for the upgrade dialog.
        server.flags.put("switch", "1");
        AppActivity game = AppHarness.startGame();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // Start-up may have started other activities, so the loop below skips to the ACTION_VIEW
        // intent the button produced.
        upgrade.findViewById(MResource.getIdByName(game, "id", "positiveButton")).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(store);
        assertTrue(store.getData().toString().contains(game.getPackageName()));
    }

    @Test
    public void splashShowsWhenAskedForAndAgainForTheNextGameActivity() {
        AppActivity game = AppHarness.startGame();
        Dialog splash = ShadowDialog.getLatestDialog();
        // Asking for a splash must create a new dialog instead of reusing the start-up one.
        SplashView.show(game, true);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertNotSame(splash, asked);
        assertTrue(asked.isShowing());

        game.finish();
        // A second AppActivity built from the same intent must show its own splash dialog,
        // containing the videoview.
        AppActivity next = Robolectric.buildActivity(AppActivity.class, game.getIntent()).setup().get();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(asked, again);
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(MResource.getIdByName(next, "id", "videoview")));
    }

    @Test
    public void splashEndsAfterItsTimeOrOnAVideoErrorAndTellsItsListenerOnce() {
        AppActivity game = AppHarness.startGame();
        int[] done = {0};
        // The listener counts completions in done.
        new SplashView(game, () -> done[0]++).show();
        Dialog timed = ShadowDialog.getLatestDialog();
        // Advancing the main looper by 2500 ms is enough for the timed end, which closes the
        // dialog and calls the listener once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(timed.isShowing());
        assertEquals(1, done[0]);

        new SplashView(game, () -> done[0]++).show();
        Dialog failed = ShadowDialog.getLatestDialog();
        VideoView video = failed.findViewById(MResource.getIdByName(game, "id", "videoview"));
        // A video error must close the splash at once and count as the second completion.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(failed.isShowing());
        assertEquals(2, done[0]);
        // Advancing time after the error must not call the listener again, so the count stays at
        // 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, done[0]);
    }
}
