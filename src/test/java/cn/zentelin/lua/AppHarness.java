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
import android.util.Base64;
import android.view.View;

import com.zalbezo.gp.floats.FloatLayout;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.SpUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sdkserver.SdkServer;

/** Runs the app as it starts on a device: the SDK server stand-in on 127.0.0.1, the app's server settings pointing at it. */
public final class AppHarness {

    /**
     * Server from the latest prepare(); the next prepare() stops it before creating a new one.
     */
    public static SdkServer server;

    private AppHarness() {
    }

    /** A fresh server stand-in and fresh SDK singletons (Robolectric keeps static state between tests). */
    public static SdkServer prepare() throws Exception {
        for (String name : new String[]{"com.zalbezo.gp.EyouSDK", "com.zalbezo.gp.config.GameConfig",
                "com.zalbezo.gp.config.ZalbeZoApi", "com.zalbezo.gp.GooglePayHelper", "com.zalbezo.gp.permission.EyouPermission",
                "com.zalbezo.gp.permission.PermissionManager", "com.zalbezo.gp.floats.FloatManager", "com.zalbezo.gp.ui.SplashView",
                "com.zalbezo.gp.ui.NotificationView", "com.zalbezo.gp.utils.ZalbeZoUtil", "com.zalbezo.gp.login.GoogleLoginManager"}) {
            // Every listed class must declare a static field named instance, or getDeclaredField
            // throws and the test fails during setup.
            setStatic(Class.forName(name), "instance", null);
        }
        // Reset with the singletons so no receiver reference carries over into the next test.
        setStatic(AppActivity.class, "batteryLevelRcvr", null);
        // a click guarded in one test must not swallow the first click of the next
        setStatic(Class.forName("com.zalbezo.gp.utils.ClickGuard"), "lastClickTime", 0L);
        if (server != null) {
            server.stop();
        }
        server = new SdkServer();
        Context context = RuntimeEnvironment.getApplication();
        // an installed app is always signed; Robolectric's package has no signature of its own
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c0d")};
        String base = server.baseUrl();
        // All three server slots point at the local server, so whichever slot the app tries first
        // answers.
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
        // Fifteen-second ceiling. The main looper is idled before each check, so main-thread work
        // posted from network threads runs before the condition is tested.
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
        // Fifteen rounds of idle plus 20 ms, about 300 ms in all, with no condition to stop early.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread can still see it.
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
        // setup() drives the launcher through create, start and resume; with storage already
        // granted it starts AppActivity directly.
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        AppActivity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        // upgrade.php marks the end of SDK start-up; settle() then lets the follow-up requests
        // finish.
        until(() -> server.wasCalled("upgrade.php"));
        settle();
        return game;
    }

    /** The float button in the activity's window, or null when none is shown. */
    public static View floatButton(Activity activity) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            // Matching on the context as well skips a float left in the window by another
            // activity.
            if (view instanceof FloatLayout && view.getContext() == activity) {
                return view;
            }
        }
        return null;
    }

    /** The role parameters a web page address carries AES-encrypted in its "secret" (decoded as the web server would). */
    public static JSONObject secretOf(String url) throws Exception {
        // Takes everything after the first secret=, so secret must be the last parameter; the 7 is
        // the length of secret=.
        String secret = URLDecoder.decode(url.substring(url.indexOf("secret=") + 7), "UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV are read from AesCipher's own fields, so this decoding follows any change to
        // them.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesConstant("KEY"), "AES"), new IvParameterSpec(aesConstant("IV")));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(secret, Base64.DEFAULT)), "UTF-8"));
    }

    private static byte[] aesConstant(String name) throws Exception {
        Field f = AesCipher.class.getDeclaredField(name);
        f.setAccessible(true);
        // Each constant is used as its UTF-8 bytes.
        return ((String) f.get(null)).getBytes("UTF-8");
    }

    public static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
