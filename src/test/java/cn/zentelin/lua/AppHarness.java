package cn.zentelin.lua;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.zalbezo.gp.utils.SpUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Runs the app as it starts on a device: the SDK server stand-in on 127.0.0.1, the app's server settings pointing at it. */
public final class AppHarness {

    public static SdkServer server;

    private AppHarness() {
    }

    /** A fresh server stand-in and fresh SDK singletons (Robolectric keeps static state between tests). */
    public static SdkServer prepare() throws Exception {
        for (String name : new String[]{"com.zalbezo.gp.EyouSDK", "com.zalbezo.gp.config.GameConfig",
                "com.zalbezo.gp.config.ZalbeZoApi", "com.zalbezo.gp.GooglePayHelper", "com.zalbezo.gp.permission.EyouPermission",
                "com.zalbezo.gp.permission.PermissionManager", "com.zalbezo.gp.floats.FloatManager", "com.zalbezo.gp.ui.SplashView",
                "com.zalbezo.gp.ui.NotificationView", "com.zalbezo.gp.utils.ZalbeZoUtil", "com.zalbezo.gp.login.GoogleLoginManager"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(AppActivity.class, "batteryLevelRcvr", null);
        if (server != null) {
            server.stop();
        }
        server = new SdkServer();
        Context context = RuntimeEnvironment.getApplication();
        // an installed app is always signed; Robolectric's package has no signature of its own
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c0d")};
        String base = server.baseUrl();
        for (int i = 0; i < 3; i++) {
            SpUtil.put(context, "urllist" + i, base);
        }
        SpUtil.put(context, "imUrl", base + "getToken");
        SpUtil.put(context, "graphUrl", base);
        SpUtil.put(context, "buttonLinkUrl", base + "getButtonLink.php");
        return server;
    }

    public static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds; HTTP answers arrive on okhttp's threads. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            pause(20);
        }
    }

    /** Lets outstanding requests and posted work finish. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The start with the permissions already granted: launcher -> AppActivity -> SDK start-up reaches the server. */
    public static AppActivity startGame() {
        grantStorage();
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        AppActivity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        until(() -> server.wasCalled("upgrade.php"));
        settle();
        return game;
    }

    public static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
