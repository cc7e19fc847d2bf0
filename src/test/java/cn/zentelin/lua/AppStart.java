/*
 * Runs one full cold start in Robolectric and prints each stage instead of asserting. It resets
 * SDK state through AppHarness.prepare and shows PermissionActivity. It then taps the next button
 * and answers AcpActivity's request with both storage permissions granted. Next it builds
 * AppActivity from the intent the launcher started and waits until the server has seen
 * upgrade.php. Finally it prints the chosen game url, the calls the server received and four
 * stored init flags.
 */
package cn.zentelin.lua;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.permission.AcpActivity;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

/**
 * The start (README: mvn -B test -Dtest=AppStart): the manifest's launcher activity in Robolectric, this app's Android
 * host here, with the SDK server stand-in on 127.0.0.1. Prints what a player sees, step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void say(String line) {
        System.out.println("START: " + line);
    }

    @Test
    public void start() throws Exception {
        SdkServer server = AppHarness.prepare();
        Application app = RuntimeEnvironment.getApplication();
        say("SDK server stand-in listening at " + server.baseUrl());

        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Dialog permission = ShadowDialog.getLatestDialog();
        say("PermissionActivity up; permission dialog showing: " + (permission != null && permission.isShowing()));

        permission.findViewById(MResource.getIdByName(launcher, "id", "btn_next")).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        say("'next' tapped; asking through " + ask.getComponent().getShortClassName());
        AcpActivity acp = Robolectric.buildActivity(AcpActivity.class, ask).setup().get();
        // Permissions are granted on the shadow application before the result is delivered, so the
        // permission state matches the granted results passed below.
        AppHarness.grantStorage();
        // Each 0 in the results array equals PackageManager.PERMISSION_GRANTED, so both
        // permissions are reported as granted.
        acp.onRequestPermissionsResult(0x38, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0, 0});
        AppHarness.settle();

        // Read from the launcher's shadow because the launcher is the activity that starts the
        // game.
        Intent game = shadowOf(launcher).getNextStartedActivity();
        say("permissions granted; next activity: " + game.getComponent().getShortClassName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, game).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        say("AppActivity up; splash dialog showing: " + (splash != null && splash.isShowing()));

        // Polls until upgrade.php is requested, then settles so any callbacks still posted run
        // before state is printed.
        AppHarness.until(() -> server.wasCalled("upgrade.php"));
        AppHarness.settle();
        say("server check settled on " + GameConfig.getInstance(activity).getGameUrl());
        say("SDK calls answered by the server: " + server.calls);
        say("init flags stored: isShowFloat=" + SpUtil.get(activity, "isShowFloat", "") + " isShowBBS="
                + SpUtil.get(activity, "isShowBBS", "") + " isShowContact=" + SpUtil.get(activity, "isShowContact", "")
                + " isLoginBtn=" + SpUtil.get(activity, "isLoginBtn", ""));
        // The server is stopped here; prepare also stops any earlier server before making a new
        // one.
        server.stop();
    }
}
