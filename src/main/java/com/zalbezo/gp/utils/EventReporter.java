/*
 * Sends tracking events to AppsFlyer. init() starts AppsFlyer tracking with the activity's
 * Application. Each instance method builds a fresh map of values and passes it, with an event
 * name, through send() to AppsFlyerLib.trackEvent. Names and keys with the af_ prefix are
 * AppsFlyer's predefined event and parameter names; the rest are custom. The reporter holds no
 * state of its own.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件统计，上报到 AppsFlyer
 */
public class EventReporter {

    // the SDK's real AppsFlyer dev key is not part of this source
    private static final String AF_DEV_KEY = "AF_DEV_KEY_PLACEHOLDER";

    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance() {
        return instance;
    }

    public static void init(Activity activity) {
        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), AF_DEV_KEY);
    }

    private void send(Context context, String event, Map<String, Object> values) {
        AppsFlyerLib.getInstance().trackEvent(context, event, values);
    }

    public void onPushOpened(Activity activity) {
        send(activity, "af_opened_from_push_notification", new HashMap<String, Object>());
    }

    public void trackPayStart(Activity activity, String amount, String cpOrderId) {
        Map<String, Object> values = new HashMap<String, Object>();
        // The amount is sent as the given string; nothing here converts it to a number.
        values.put("af_price", amount);
        values.put("af_order_id", cpOrderId);
        send(activity, "af_initiated_checkout", values);
    }

    public void timeTrack(Context context, String serverid, String roleid, String sdkuid, String username, String level) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("serverid", serverid);
        values.put("roleid", roleid);
        values.put("sdkuid", sdkuid);
        values.put("username", username);
        // The level goes under AppsFlyer's af_level key, while the role fields use custom keys.
        values.put("af_level", level);
        send(context, "time_track", values);
    }

    /**
     * The caller supplies the event name. The values match timeTrack's without username.
     */
    public void track(Context context, String serverid, String roleid, String sdkuid, String level, String event) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("serverid", serverid);
        values.put("roleid", roleid);
        values.put("sdkuid", sdkuid);
        values.put("af_level", level);
        send(context, event, values);
    }

    /**
     * 登录成功
     */
    public void report(Activity activity, String userId, String extra) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("af_customer_user_id", userId);
        // A null extra is still put into the map as a null value.
        values.put("extra", extra);
        send(activity, "af_login", values);
    }

    /**
     * 充值成功
     */
    public void reportPayment(Context context, String user, String amount, String channel) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("af_customer_user_id", user);
        // af_revenue receives the amount string unchanged; the payment channel goes under a custom
        // key.
        values.put("af_revenue", amount);
        values.put("channel", channel);
        send(context, "af_purchase", values);
    }

    /**
     * 开始快速注册
     */
    public void prepare(Activity activity) {
        send(activity, "register_prepare", new HashMap<String, Object>());
    }

    public void trackRegistration(Activity activity, String sdkUid, String method) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("af_customer_user_id", sdkUid);
        values.put("af_registration_method", method);
        send(activity, "af_complete_registration", values);
    }

    /**
     * Sends any caller-named event with no values.
     */
    public void trackEvent(Activity activity, String eventName) {
        send(activity, eventName, new HashMap<String, Object>());
    }
}
