/*
 * Static helpers plus a lazily created singleton for SDK utility work. The helpers join
 * parameters, read manifest meta-data and the version name, capture a view to a bitmap and save it
 * to the gallery, open store and Twitter pages, and read flags from SpUtil preferences. The
 * instance methods share no state beyond the static instance, and clean() drops it so the next
 * getInstance() builds a new one.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.util.Map;

/**
 * SDK 通用工具
 */
public class ZalbeZoUtil {

    private static ZalbeZoUtil instance = null;

    /**
     * Synchronized so two threads making the first call cannot each create an instance.
     */
    public static synchronized ZalbeZoUtil getInstance() {
        if (instance == null) {
            instance = new ZalbeZoUtil();
        }
        return instance;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 拼接参数 key1=value1&key2=value2
     */
    public static String spliceParam(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Entries follow the map's iteration order, and keys and values are appended without URL
        // encoding. For example, {a=1, b=2} in a LinkedHashMap gives "a=1&b=2", and an empty map
        // gives "".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every entry except the first, so there is no leading or
            // trailing ampersand.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns an empty string, not null, when the package lookup fails.
            return "";
        }
    }

    /**
     * 读取 AndroidManifest 中 application 的 meta-data，没有时返回 null
     */
    public static String getDatainfo(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Both checks are needed: the bundle is null when the application has no meta-data,
            // and get returns null for an absent key. The toString call also turns numeric
            // meta-data values into text.
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            return info.metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 货币代码对应的地区代码（ISO 4217 货币代码的前两位为 ISO 3166 国家代码，如 TWD -> TW）
     */
    public static String getCurrencyCode(String currency) {
        // For example, "TWD" gives "TW", while null or one-character input gives "".
        if (currency == null || currency.length() < 2) {
            return "";
        }
        return currency.substring(0, 2);
    }

    public static Bitmap getViewBitmap(View view) {
        // The view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 保存图片到相册
     */
    public static void saveImageToGallery(Activity activity, Bitmap bitmap) {
        String name = "zalbezo_" + System.currentTimeMillis();
        MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, name, name);
    }

    /**
     * 打开 GooglePlay 中的应用页
     */
    public void goGooglePlay(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; an
        // Activity context does not.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles market: links, the same intent is retried with the web store
            // address; a second failure propagates to the caller.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    public void setAutoLoginStauts(Context context, boolean isAuto) {
        SpUtil.put(context, "autoLogin", isAuto);
    }

    /**
     * 是否开启第三方储值（服务器 paymentflag）
     */
    public Boolean isOpenMorePay(Context context) {
        return "1".equals(SpUtil.get(context, "paymentflag", "0"));
    }

    /**
     * 是否台币地区（getlocalcurrency 保存的 localc，检测不到时服务端按 1 处理）
     */
    public Boolean isTWDCurrency(Context context) {
        // The default is "1", so this returns true before any value has been stored.
        return "1".equals(SpUtil.get(context, "localc", "1"));
    }

    public void clean() {
        instance = null;
    }

    /**
     * 关注 Twitter：装了 Twitter 客户端时用客户端打开，否则打开网页
     */
    public void followUsOnTwitter(Activity activity, String twitterId, String wikiUrl) {
        Intent intent;
        try {
            // Used only as an existence check: NameNotFoundException means the Twitter app is
            // absent, so the web address is used instead.
            activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitterId));
        } catch (PackageManager.NameNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterId));
        }
        activity.startActivity(intent);
    }
}
