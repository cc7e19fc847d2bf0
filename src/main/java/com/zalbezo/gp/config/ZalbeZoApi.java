/*
 * Singleton client for a game backend that handles account, login, phone and account binding,
 * payment, device activation and upgrade requests. Each request method packs its arguments into a
 * string map, often with a time stamp and a sign from CryptoUtil.sign, and hands it to HttpUtil.
 * It then parses the JSON reply and reports to the listener passed in. checkServerUrl picks a
 * reachable base URL and stores it with setGameUrl, which most later requests read back through
 * getGameUrl, so it belongs before them. Several replies are written to SpUtil keys that other
 * methods here read back, for example the activation flags behind the is...Enabled getters and the
 * device id used by checkPayLock.
 */
package com.zalbezo.gp.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.zalbezo.gp.listener.BindCallback;
import com.zalbezo.gp.listener.BindUserListener;
import com.zalbezo.gp.listener.ChangePwdCallback;
import com.zalbezo.gp.listener.CheckBindPhoneListener;
import com.zalbezo.gp.listener.CheckIPListener;
import com.zalbezo.gp.listener.FacebookLoginCallback;
import com.zalbezo.gp.listener.FindMyWordListener;
import com.zalbezo.gp.listener.GoogleLoginCallback;
import com.zalbezo.gp.listener.GoogleOrderListener;
import com.zalbezo.gp.listener.IMTokenListener;
import com.zalbezo.gp.listener.LoginCallback;
import com.zalbezo.gp.listener.OnActiveListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.listener.OnSdkEventListener;
import com.zalbezo.gp.listener.PhoneCodeListener;
import com.zalbezo.gp.listener.RegisterListener;
import com.zalbezo.gp.listener.TwitterLoginCallback;
import com.zalbezo.gp.model.FacebookUser;
import com.zalbezo.gp.ui.ActivityResultHandler;
import com.zalbezo.gp.ui.MessageDialog;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.CryptoHelper;
import com.zalbezo.gp.utils.CryptoUtil;
import com.zalbezo.gp.utils.EventReporter;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.SpUtil;
import com.zalbezo.gp.utils.TimeHelper;
import com.facebook.AccessToken;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the singleton reference, the only mutable state is firstBackupFetch. Everything else
 * a request needs comes from its arguments, GameConfig or SpUtil.
 */
public class ZalbeZoApi {

    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed object to
     * threads that skip the synchronized block.
     */
    private static volatile ZalbeZoApi instance = null;

    /**
     * Starts true and is cleared only after a backup URL list from defaultSdkUrl has been parsed
     * and stored. While it is true, checkServerUrl may fetch that list after all three cached URLs
     * fail. Once it is false, a later full failure goes straight to onFailure.
     */
    private boolean firstBackupFetch = true;


    /**
     * The outer null test avoids locking once the instance exists. The inner test, under the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static ZalbeZoApi getInstance() {
        if (instance == null) {
            synchronized (ZalbeZoApi.class) {
                if (instance == null) {
                    instance = new ZalbeZoApi();
                }
            }
        }

        return instance;
    }




    /**
     * Asks the server whether the given role and uid already have a phone bound, and maps the
     * reply onto three listener outcomes.
     */
    public void checkBindPhone(final Context context, String serverid, String roleid, String sdkuid, final CheckBindPhoneListener onCheckBindPhoneListener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Client_id", GameConfig.getInstance(context).gameId);
        map.put("serverid", serverid);
        map.put("roleid", roleid);
        map.put("uid", sdkuid);


        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).checkBindPhonePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("checkbindphone response:"+response);

                try {
                    JSONObject jo = new JSONObject(response);
                    String status = jo.optString("status");
                    String code = jo.optString("code");

                    // optString yields "" for a missing key, so a reply without status takes the
                    // else branch. For example, status "0" with code "109" gives onUnbound, status
                    // "1" with code "109" gives onFailure, and status "1" with code "100" gives
                    // onBound.
                    if (status.equals("1")) {
                        if (code.equals("100")){
                            onCheckBindPhoneListener.onBound();
                        }else{
                            onCheckBindPhoneListener.onFailure();
                        }

                    }else{
                        if (code.equals("109")){
                            onCheckBindPhoneListener.onUnbound();
                        }else{
                            onCheckBindPhoneListener.onFailure();
                        }
                    }
                } catch (JSONException e) {
                    // Unparsable bodies, like transport failures, end in onFailure, so the
                    // listener gets exactly one callback on every path.
                    e.printStackTrace();
                    onCheckBindPhoneListener.onFailure();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onCheckBindPhoneListener.onFailure();
            }
        });
    }


    /**
     * 谷歌订单接口 v2/payment/google_order.php
    */
    public void submitGoogleOrder(Context context, String gameid, String serverId, String roleid,
                                String sdkuid, String product, String amount, String coOrderId, String sku,String coin,String Ctext,
                                final GoogleOrderListener onGoogleOrderListener) {

        // The game id here comes from the gameid argument, not from GameConfig, unlike
        // checkBindPhone.
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("game_id", gameid);//游戏id
            map.put("user_id", sdkuid);
            map.put("server_id", serverId);
            map.put("role_id", roleid);
            map.put("cp_order_id", coOrderId);//cp订单号
            map.put("sku", sku);//google SKU 值
            map.put("product_name", product);
            map.put("amount", amount);
            map.put("currency", coin);
            // spliceParam runs on the map before order_info is put, so the order_info string
            // covers the nine fields above but not itself.
            String Orderinfo = ZalbeZoUtil.spliceParam(map);//当前订单详细信息
            map.put("order_info",Orderinfo );
            LogUtil.d("google order map=" + map);


            // The path is a fixed literal appended to the base URL, so that base must end with a
            // slash, as checkServerUrl enforces for fetched URLs.
            HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + "v2/payment/google_order.php", map, new HttpCallback() {
                @Override
                public void onResponse(String response, int statusCode) {
                    LogUtil.i("谷歌下单接口： "+response);
                    // Every HTTP reply goes to onSuccess as raw text with no status check, so the
                    // listener has to read the order result itself.
                    onGoogleOrderListener.onSuccess(response);
                }

                @Override
                public void onFailure(Call call, Exception exception, int errorCode) {
                    onGoogleOrderListener.onFaile();
                }
            });
        } catch (Exception e) {
            // If building the map or spliceParam throws, the exception is only printed and neither
            // listener method is called.
            e.printStackTrace();
        }
    }


    /**
     * Probes base URLs in order: urllist0, urllist1, urllist2, and, the first time all three fail,
     * a list freshly fetched from defaultSdkUrl. Each stage starts only from the previous stage's
     * onFailure. The first URL that gives any response becomes the game URL.
     */
    public void checkServerUrl(final Context context, final CheckIPListener onCheckIPListener) {

        // A value stored under urllist0 overrides GameConfig's default list. getUrls() must hold
        // at least three entries, or the get(1) and get(2) calls in the fallbacks throw
        // IndexOutOfBoundsException.
        final String surl0 = (String) SpUtil.get(context, "urllist0", GameConfig.getInstance(context).getUrls().get(0));


        //先访问主服URL
        HttpUtil.get(surl0, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                /*第一次访问成功，记录服务器URL*/
                LogUtil.d("chenggong");
                // The base URL is stored before the listener is told, so requests made from
                // onSuccess already use it.
                GameConfig.getInstance(context).setGameUrl(surl0);
                onCheckIPListener.onSuccess(surl0);
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                /*主服访问失败，取备份URL1*/
                LogUtil.d("shibai"+exception);
                final String surl1 = (String) SpUtil.get(context, "urllist1", GameConfig.getInstance(context).getUrls().get(1));
                HttpUtil.get(surl1, new HttpCallback() {
                    @Override
                    public void onResponse(String response, int statusCode) {
                        /*拿到备份URL1*/
                        LogUtil.d("chenggong222");
                        GameConfig.getInstance(context).setGameUrl(surl1);
                        onCheckIPListener.onSuccess(surl1);
                    }

                    @Override
                    public void onFailure(Call call, Exception exception, int errorCode) {
                        final String surl2 = (String) SpUtil.get(context, "urllist2", GameConfig.getInstance(context).getUrls().get(2));
                        HttpUtil.get(surl2, new HttpCallback() {
                            @Override
                            public void onResponse(String response, int statusCode) {
                                        /*拿到备份URL2*/
                                GameConfig.getInstance(context).setGameUrl(surl2);
                                onCheckIPListener.onSuccess(surl2);
                            }
                            @Override
                            public void onFailure(Call call, Exception exception, int errorCode) {
                                // Only the first full failure may pull a new list. After a
                                // successful refresh, a repeat failure of all three URLs ends here
                                // with onFailure.
                                if (firstBackupFetch) {
                                    HttpUtil.get(GameConfig.getInstance(context).defaultSdkUrl, new HttpCallback() {

                                        @Override
                                        public void onResponse(String response, int statusCode) {
                                            LogUtil.d("BURL" + response);

                                            try {
                                                JSONObject jo = new JSONObject(response);
                                                String status = jo.optString("status");

                                                if (status.equals("1")) {
                                                    String url1 = jo.optString("url1");
                                                    String url2 = jo.optString("url2");
                                                    String url3 = jo.optString("url3");
                                                    String lastString = "";
                                                    if (!url1.endsWith("/")) {
                                                        lastString = "/";
                                                    }
                                                    if (!url2.endsWith("/")) {
                                                        url2 = url2 + "/";
                                                    }
                                                    if (!url3.endsWith("/")) {
                                                        url3 = url3 + "/";
                                                    }

                                                    LogUtil.d("BURL111" + url1 + lastString);
                                                    ArrayList<String> arrayList = new ArrayList<String>();
                                                    arrayList.add(0, url1 + lastString);
                                                    arrayList.add(1, url2);
                                                    arrayList.add(2, url3);
                                                    // Saving under the urllist keys makes the next
                                                    // checkServerUrl, including a later run, try these
                                                    // hosts first, because the SpUtil lookups prefer
                                                    // stored values over GameConfig defaults.
                                                    SpUtil.put(context, "urllist0", url1 + lastString);
                                                    SpUtil.put(context, "urllist1", url2);
                                                    SpUtil.put(context, "urllist2", url3);

                                                    // GameConfig is updated too, so its getUrls()
                                                    // defaults match the stored list.
                                                    GameConfig.getInstance(context).setUrls(arrayList);


                                                    // Restarts the whole probe against the new hosts,
                                                    // with the same listener getting the final result.
                                                    // After the flag is cleared below, a second failure
                                                    // of all three cannot trigger another fetch.
                                                    checkServerUrl(context, onCheckIPListener);
                                                    firstBackupFetch = false;
                                                } else {
                                                    // A JSON reply whose status is not "1" is treated
                                                    // like a failed fetch, and the stored list stays
                                                    // unchanged.
                                                    onCheckIPListener.onFailure();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                onCheckIPListener.onFailure();
                                            }
                                        }
                                        @Override
                                        public void onFailure(Call call, Exception exception, int errorCode) {
                                            onCheckIPListener.onFailure();
                                        }
                                    });
                                } else {
                                    onCheckIPListener.onFailure();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Changes the password using the old and new password plus the phone verification token and
     * code. Only the key names are logged, not the values.
     */
    public void editPassword(Context context, String sdkuid, String area, String phonenum,String old_pwd,
                             String new_pwd, String token, String code,final ChangePwdCallback onEditPwdListener) {


        Map<String, String> map = new HashMap<String, String>();
        String timestamp = "" + System.currentTimeMillis();
        map.put("area", area);
        map.put("uid", sdkuid);
        map.put("phone", phonenum);
        map.put("old_pwd", old_pwd);
        map.put("new_pwd", new_pwd);
        map.put("token", token);
        map.put("code", code);

        LogUtil.d("aesString"+map.keySet());

        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).editPwdPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("editPwd response:"+response);

                try {
                    JSONObject jo = new JSONObject(response);
                    // This endpoint's reply uses capitalised keys "Status" and "Code", unlike
                    // checkBindPhone. The listener gets Code on success, the server's info text on
                    // failure, and a fixed network message when parsing or the transport fails.
                    String status = jo.optString("Status");
                    String Code = jo.optString("Code");
                    String uid = jo.optString("uid");
                    String info = jo.optString("info");

                    if (status.equals("1")) {
                        onEditPwdListener.onSuccess(Code);
                    }else{
                        onEditPwdListener.onFailure(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onEditPwdListener.onFailure("Network connection error");
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onEditPwdListener.onFailure("Network connection error");
            }
        });
    }

    /**
     * Binds a phone number to the role and uid, using the token and code from the verification
     * step. On failure the listener gets the server's Code and info. A transport failure reports
     * the code "101".
     */
    public void bindPhone(Context context,String serverid, String roleid, String sdkuid, String area, String phonenum, String token, String code,final BindCallback onBindPhoneListener) {


        Map<String, String> map = new HashMap<String, String>();
        String timestamp = "" + System.currentTimeMillis();
        map.put("gameid", GameConfig.getInstance(context).gameId);
        map.put("serverid", serverid);
        map.put("roleid",  roleid);
        map.put("uid",    sdkuid);
        map.put("phone",  phonenum);
        map.put("token",  token);
        map.put("code",  code);
        map.put("area",   area);

        LogUtil.d("aesString"+ map);

        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).bindPhonePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("bindPhone response:"+response);

                try {
                    JSONObject jo = new JSONObject(response);
                    String status = jo.optString("Status");
                    String Code = jo.optString("Code");
                    String info = jo.optString("info");

                    if (status.equals("1")) {
                        onBindPhoneListener.onSuccess(Code);

                    }else {
                        onBindPhoneListener.onFailure(Code,info);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only printed, and neither listener method runs
                    // for it.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onBindPhoneListener.onFailure("101","No network, please check");
            }
        });
    }

    /**
     * Requests a verification code for the phone and area. onSuccess receives the token field from
     * the reply, and onFailure receives the info text.
     */
    public void requestPhoneCode(Context context,String sdkuid, String phonenum , String area ,final PhoneCodeListener onPhoneCodeListener) {


        Map<String, String> map = new HashMap<String, String>();
        String timestamp = "" + System.currentTimeMillis();
        // The sign input is area, phone, uid and then the fixed suffix, joined without separators.
        // Changing the order or the suffix changes the sign value that is sent.
        String aesString = area + phonenum + sdkuid +  "SIGN_SALT_PLACEHOLDER";
        map.put("uid", sdkuid);
        map.put("phone", phonenum);
        map.put("area", area);
        map.put("sign",  CryptoUtil.sign(aesString));

        LogUtil.d("aesString"+ map);

        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).phoneCodePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("getPhonecode response:"+response);

                try {
                    JSONObject jo = new JSONObject(response);
                    String status = jo.optString("Status");
                    String Code = jo.optString("Code");
                    String token = jo.optString("token");
                    String info = jo.optString("info");

                    if (status.equals("1")) {
                        onPhoneCodeListener.onSuccess(token);
                    }else{
                        onPhoneCodeListener.onFailure(info);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only printed, with no listener callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onPhoneCodeListener. onFailure("No network, please check");
            }
        });
    }

    /**
     * Gets an IM token for the role and, on success, opens ActivityResultHandler with it, which is
     * why an Activity is required.
     */
    public void getImToken(final Activity context, final String serverid, String roleid, String sdkuid, final IMTokenListener onIMListener) {
        // Time in whole seconds: 1700000000123 ms becomes "1700000000". checkPayLock sends
        // milliseconds instead.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> map = new HashMap<String, String>();
        // Sign input order: game id, Android id, role id, time, server id, uid, then the fixed
        // suffix. It is trimmed before signing, which removes only leading and trailing
        // whitespace.
        String aesString = GameConfig.getInstance(context).gameId + getAndroidId(context) + roleid + time + serverid + sdkuid + "IM_SECRET_KEY_PLACEHOLDER";
        LogUtil.d("md5加密前" + aesString);
        map.put("userid", sdkuid);
        map.put("serverid", serverid);
        map.put("roleid", roleid);
        map.put("hdinfo", getAndroidId(context));
        map.put("gameid", GameConfig.getInstance(context).gameId);
        map.put("rtime", time);
        map.put("sign",  CryptoUtil.sign(aesString.trim()));
        // The IM endpoint is read from the SpUtil key "imUrl", with a built-in default. It does
        // not come from getGameUrl.
        String imUrl = (String) SpUtil.get(context, "imUrl", "https://imserver.example:12333/getToken");
        HttpUtil.post(imUrl, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("getIMTonken: " + response);

                try {
                    JSONObject obj = new JSONObject(response);
                    // getString throws when status or code is missing, so such replies reach the
                    // catch block and onFailure rather than passing the check.
                    String status = obj.getString("status");
                    String code = obj.getString("code");
                    String token = obj.optString("token");
                    if ("1".equals(status) && "100".equals(code)) {
                        onIMListener.onSuccess();
                        // The listener is notified before the activity starts. The token may be ""
                        // if the reply left it out, because optString is used for it.
                        ActivityResultHandler.start(context, serverid, roleid, sdkuid, token, "");
                    } else {
                        onIMListener.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onIMListener.onFailure();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onIMListener.onFailure();
            }
        });
    }



    /**
     * Binds a username, password and email to the uid, sending the old credentials along. On
     * success the listener receives the Status value, "1". On server failure it receives Code, and
     * on transport failure a fixed message.
     */
    public void bindUser(Context context,String sdkuid,String username,String password,String useremail,String oldusername,String oldpassword,final BindUserListener onBindUserListener) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Userid", sdkuid);
        map.put("Username", username);
        map.put("Password", password);
        map.put("email", useremail);
        map.put("OldUsername", oldusername);
        map.put("OldPassword", oldpassword);
        LogUtil.d("getUserBind"+ map.keySet());

        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).bindUserPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("getPhonecode response:"+response);

                try {
                    JSONObject jo = new JSONObject(response);
                    String status = jo.optString("Status");
                    String code = jo.optString("Code");
                    if (status.equals("1")) {
                        onBindUserListener.onSuccess(status);
                    }else{
                        onBindUserListener.onFailure(code);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only printed, with no listener callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onBindUserListener. onFailure("No network, please check");
            }
        });
    }

    /**
     * Checks whether payment is locked for this user and role. The result is written to SpUtil
     * instead of going to a listener, and transport failures are ignored.
     */
    public void checkPayLock(final Context context, String roleid, final String userid) {

        Map<String, String> map = new HashMap<String, String>();
        // The hardware id is the value reportDeviceInfo stored under "android_device_id". Before
        // that has run, or when the phone permission was missing, it is "".
        String hdid = ""+ SpUtil.get(context, "android_device_id", "");
        String time = "" + System.currentTimeMillis();
        // Sign input: game id, hardware id, role id, millisecond time, user id, then the client
        // secret, joined without separators.
        String aesString = GameConfig.getInstance(context).gameId + hdid + roleid + time + userid + GameConfig.getInstance(context).clientSecret;

        map.put("gameid", GameConfig.getInstance(context).gameId);
        map.put("userid", userid);
        map.put("roleid", roleid);
        map.put("hdid", hdid);
        map.put("time", time);
        map.put("sign",  CryptoUtil.sign(aesString));
        LogUtil.d("aesString"+map);
        LogUtil.d("MD5Utils" + CryptoUtil.sign(aesString));

        LogUtil.d("ss"+ GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).payBlPath );
        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).payBlPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("checkPay response:"+response);

                try {
                    JSONObject jo = new JSONObject(response);
                    String status = jo.optString("Status");
                    String islock = jo.optString("Islock");



                    // Only a locked reply changes storage: the lock time is saved and "1" is
                    // stored under a key equal to the user id. An unlocked reply leaves any
                    // earlier "1" under that key in place.
                    if (status.equals("1")) {
                        if (islock.equals("1")) {
                            SpUtil.put(context, "locktime", TimeHelper.getInstance().getCurrentTime());
                            SpUtil.put(context, userid, islock);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {

            }
        });
    }


    /**
     * Registers an account. Client_id and Client_secret come from GameConfig.
     */
    public void register(Context context, String username, String password, String email, final RegisterListener onRegistListener) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("Username", username);
        map.put("Password", password);
        map.put("Email", email);
        map.put("Os", "1");
        map.put("Client_id",  GameConfig.getInstance(context).gameId);
        map.put("Client_secret",  GameConfig.getInstance(context).clientSecret);

        HttpUtil.post( GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).registerPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {

                try {
                    JSONObject obj = new JSONObject(response);
                    // getString throws if Status or Code is missing, and the catch block turns
                    // that into onFailure with the exception text. Success needs both Status "1"
                    // and Code "100", and onSuccess then gets Uid, or "" if it is absent.
                    String status = obj.getString("Status");
                    String code = obj.getString("Code");

                    if ("1".equals(status) && "100".equals(code)) {
                        String sdkUid = obj.optString("Uid");
                        onRegistListener.onSuccess(sdkUid);
                    } else {
                        onRegistListener.onFailure(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRegistListener.onFailure(e.toString());
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onRegistListener.onFailure(exception.toString());
            }
        });
    }

    /**
     * Password login using the game id and secret passed in. The password is sent through
     * aesEncrypt, so an encryption error sends "" in its place.
     */
    public void nativeLogin(Context context, String gameid, String secret, String username, String password, final LoginCallback onNativeLoginListener) {

        Map<String, String> map = new HashMap<String, String>();


        map.put("Client_id", gameid);
        map.put("Client_secret", secret);
        map.put("Username", username);
        map.put("Password", aesEncrypt(password));

        LogUtil.d("map"+map.keySet());


        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).authorizePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("原生登录接口:"+response);

                try {

                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("Status");
                    String code = obj.getString("Code");
                    // Uid is read before the status check but is passed to the listener only when
                    // Status is "1" and Code is "100".
                    String sdkUid = obj.optString("Uid");
                    if ("1".equals(status) && "100".equals(code)) {
                        onNativeLoginListener.onSuccess(sdkUid);
                    } else {

                        onNativeLoginListener.onFailure(code);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    onNativeLoginListener.onFailure(e.toString());
                }
            }



            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {

                onNativeLoginListener.onFailure(exception.toString());
            }
        });
    }

    /**
     * Google account login. The server sign is CryptoUtil.sign over the AES ciphertext of account
     * id, GameConfig game id and second-resolution time, not over the plain string.
     */
    public void googleLogin(Context context, String gameid, String acctid, String email, final GoogleLoginCallback onGoogleLoginListener) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        Map<String, String> map = new HashMap<String, String>();
        String aesString = aesEncrypt(acctid + GameConfig.getInstance(context).gameId + time);
        LogUtil.d("aesString" + aesString);
        map.put("userid", "" + acctid);
        map.put("usermail", "" + email);
        map.put("android_id", "" + getAndroidId(context));
        map.put("os", "1");
        map.put("gameid", GameConfig.getInstance(context).gameId);
        map.put("time", time);
        map.put("sign",  CryptoUtil.sign(aesString.trim()));

        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).googleLoginPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("谷歌登录接口: "+response);
                try {
                    JSONObject json = new JSONObject(response);
                    // This reply uses "isnew" and "Sdkuid". The Twitter and Facebook replies use
                    // "Is_new". On Status other than "1", the whole response body goes to
                    // onFailure.
                    String status = json.optString("Status");
                    String isnew = json.optString("isnew");
                    String sdkid = json.optString("Sdkuid");
                    if (status.equals("1")) {
                        onGoogleLoginListener.onSuccess(sdkid, isnew);
                    } else {
                        onGoogleLoginListener.onFailure(response);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only printed, with no listener callback.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onGoogleLoginListener.onFailure(exception.toString());
            }
        });
    }

    /**
     * Twitter login from an active TwitterSession. The request keys are camel-cased, userName,
     * userID and gameID, unlike the other login calls.
     */
    public void twitterLogin(Context context, String gameid, final TwitterSession session, final TwitterLoginCallback onTwitterLoginListener) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        Map<String, String> map = new HashMap<String, String>();
        String ases=session.getUserName() + session.getUserId() + gameid + time;
        // The sign input is user name, user id, game id and time, trimmed, then AES-encrypted,
        // then trimmed again before CryptoUtil.sign.
        String aesString = aesEncrypt(ases.trim());
        map.put("userName",session.getUserName());
        map.put("userID", "" +session.getUserId());
        map.put("gameID", gameid);
        map.put("time", time);
        map.put("sign",  CryptoUtil.sign(aesString.trim()));
        LogUtil.d("loginForTwitter map" + session.getUserName() + session.getUserId() + gameid + time);
        LogUtil.d("loginForTwitter map" + map);


        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).twitterLoginPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("推特登录接口: "+response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");
                    String isnew = json.optString("Is_new");
                    String sdkid = json.optString("Sdkuid");
                    if (status.equals("1")) {
                        onTwitterLoginListener.onSuccess(sdkid, isnew);
                    } else {
                        onTwitterLoginListener.onFailure(response);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only printed, with no listener callback.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onTwitterLoginListener.onFailure(exception.toString());
            }
        });
    }

    /**
     * Facebook login in two requests. First it asks the Graph ids_for_business endpoint using the
     * current token, then FacebookIdsCallback performs the server login. A Facebook login must
     * have finished first, because getCurrentAccessToken returns null without one and this line
     * would then throw NullPointerException.
     */
    public void facebookLogin(Context context,String gameid, String secret, FacebookLoginCallback onFacebookLoginListener) {
        // The Graph base can be replaced through the SpUtil key "graphUrl". The stored value must
        // end with a slash, because "me/..." is appended directly.
        String facebookUrl =(String) SpUtil.get(context, "graphUrl", "https://graph.facebook.com/")+"me/ids_for_business?access_token="+AccessToken.getCurrentAccessToken().getToken();
        LogUtil.d("AccessToken==="+AccessToken.getCurrentAccessToken().getUserId());



        // The Graph response body is only logged by the callback. The server login uses the access
        // token's user id, not data from this reply.
        HttpUtil.get(facebookUrl,new FacebookIdsCallback(gameid,secret,context,onFacebookLoginListener) );


    }

    /**
     * Sends a Facebook profile to the server. id, client id, client secret and Os are always sent,
     * and every other field only when it is non-null. An empty string is still sent. The result is
     * only logged.
     */
    public void submitFacebookProfile(Context context,FacebookUser facebook) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("Client_id", facebook.getClientId());
        map.put("Client_secret", facebook.getClientSecret());
        map.put("id", facebook.getId());
        map.put("Os","1");

        if (facebook.getEmail() != null) {
            map.put("email", facebook.getEmail());
        }

        if (facebook.getFirstName() != null) {
            map.put("first_name", facebook.getFirstName());
        }

        if (facebook.getGender() != null) {
            map.put("gender", facebook.getGender());
        }

        if (facebook.getLastName() != null) {
            map.put("last_name", facebook.getLastName());
        }

        if (facebook.getLink() != null) {
            map.put("link", facebook.getLink());
        }

        if (facebook.getLocale() != null) {
            map.put("locale", facebook.getLocale());
        }

        if (facebook.getName() != null) {
            map.put("name", facebook.getName());
        }

        if (facebook.getTimezone() != null) {
            map.put("timezone", facebook.getTimezone());
        }

        if (facebook.getVerified() != null) {
            map.put("verified", facebook.getVerified());
        }

        if (facebook.getUpdatedTime() != null) {
            map.put("updated_time", facebook.getUpdatedTime());
        }

        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).storeFacebookPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("FACEBOOK_STORE" + response);
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                LogUtil.d("FACEBOOK_STORE error" + exception);
            }
        });
    }


    /**
     * Asks which local currency mode the game uses and stores it under the SpUtil key "localc".
     * Nothing is returned to the caller.
     */
    public void fetchLocalCurrency(final Context context, String gameid) {
        Map<String, String> map = new HashMap<String, String>();

        map.put("gameid", gameid);
        map.put("isios", "0");
        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).localCurrencyPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.i("货币类型接口： "+response);

                try {
                    JSONObject jo = new JSONObject(response);
                    String status = jo.optString("Status");
                    // Status "1" stores Code only when it is "0", "1" or "2", so any other code
                    // keeps the previous value. Status "0" forces "1". Any other status,
                    // unparsable JSON or a transport failure leaves "localc" unchanged.
                    if ("1".equals(status)) {
                        String local = jo.optString("Code");
                        if ("1".equals(local)) {
                            SpUtil.put(context, "localc", "1");
                        } else if ("2".equals(local)) {
                            SpUtil.put(context, "localc", "2");
                        } else if ("0".equals(local)) {
                            SpUtil.put(context, "localc", "0");
                        }
                    } else if ("0".equals(status)) {
                        SpUtil.put(context, "localc", "1");
                        LogUtil.i("检测不到local失败 ");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                LogUtil.i("获取getlocalcurrency失败"+exception.getMessage());
            }
        });
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, and when that is null tries the same key name through
     * Settings.System. The result can still be null.
     */
    public String getAndroidId(Context context) {
        String mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mAndroidId == null) {
            // Callers that write "" + getAndroidId(...) turn a null into the text "null".
            // getImToken puts the value into its map and sign unchanged.
            mAndroidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return mAndroidId;
    }

    /**
     * Sends activation data: ids, version, the Firebase token, the stored advertiser id, the
     * Android id and the AppsFlyer id. It then stores the server's feature flags and reports them
     * as booleans.
     */
    public void activateDevice(final Context context, String gameid, String secret,
                               String serverid, String roleid,
                               String sdkuid, final OnActiveListener onActiveListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("gameid",       gameid);
        map.put("gamekey",      secret);

        map.put("uid",          sdkuid);
        map.put("serverid",     serverid);
        map.put("roleid",       roleid);
        map.put("os", "1");
        map.put("version", ZalbeZoUtil.getVersionName(context));

        String token = FirebaseInstanceId.getInstance().getToken();

        // The advertiser id is read from the SpUtil key "advertId", defaulting to "".
        // reportDeviceInfo stores its id under a different key.
        String advertiserid = (String) SpUtil.get(context.getApplicationContext(), "advertId", "");
        String androidid = getAndroidId(context);

        map.put("advertiserid", advertiserid);
        map.put("android_id", androidid);
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        map.put("appsflyer_id", appsFlyerId);

        LogUtil.d("token" + token);
        // Net effect of this branch: dtoken is the Firebase token when it is non-empty, otherwise
        // "". For example, a null token becomes "" rather than being left out of the map.
        if (token != null && !token.equals("")) {
            token = FirebaseInstanceId.getInstance().getToken();
        } else {
            token = "";
            map.put("dtoken", token);
        }
        map.put("dtoken", token);
        LogUtil.i("map" + map);
        LogUtil.d("url" + GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).activeInfoPath);


        HttpUtil.post( GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).activeInfoPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("getActiveinfo response:"+response);
                // This runs for every HTTP reply, before the body is parsed: if "nutoken" is "1",
                // "tokenf" is set to "1".
                if (SpUtil.get(context, "nutoken", "0").equals("1")) {
                    SpUtil.put(context, "tokenf", "1");
                }

                try {

                    JSONObject jo = new JSONObject(response);
                    String status = jo.optString("Status");
                    String share = jo.optString("Share");
                    String invite = jo.optString("Invite");
                    String like = jo.optString("Like");
                    String cnpaymentflag = jo.optString("cnpaymentflag");
                    String rateflag = jo.optString("rateflag");
                    String paymentflag = jo.optString("paymentflag");
                    String isShowBBS = jo.optString("isShowBBS");
                    String fbflag = jo.optString("fbflag");
                    // The flags are written only when Status is "1". They are stored before the
                    // listener call so that the four getters below read the values from this
                    // reply.
                    if (status.equals("1")) {

                        SpUtil.put(context, "fbshare", share);
                        SpUtil.put(context, "fbinvite", invite);
                        SpUtil.put(context, "fblike", like);
                        SpUtil.put(context, "cnpaymentflag", cnpaymentflag);
                        SpUtil.put(context, "rateflag", rateflag);
                        SpUtil.put(context, "paymentflag", paymentflag);
                        SpUtil.put(context, "fbflag", fbflag);

                        // A null listener is allowed. The flags are still stored and simply not
                        // reported.
                        if (onActiveListener!= null){
                            onActiveListener.onSuccess(isFbEnabled(context), isPaymentEnabled(context), isSocialShared(context), isRateEnabled(context));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {

            }
        });
    }

    /**
     * Posts game id, app version, package name and an isios flag of "0". The whole reply is
     * handled by UpgradeCheckCallback, which is given this instance, the context and the listener.
     */
    public void checkUpgrade(final Context context,  final OnSdkEventListener onUpGradeListener) {

        HashMap<String, String> map = new HashMap<String, String>();

        map.put("gameid",           GameConfig.getInstance(context).gameId);
        map.put("version",          ZalbeZoUtil.getVersionName(context));
        map.put("currentbuildid",   context.getPackageName());
        map.put("isios",            "0");

        HttpUtil.post(GameConfig.getInstance(context).getGameUrl()  + GameConfig.getInstance(context).upgradePath, map, new UpgradeCheckCallback(this, context, onUpGradeListener));
    }



    /**
     * Collects device identifiers and sends them once per Android id and MAC pair, caching the
     * username and encrypted password either way.
     */
    public void reportDeviceInfo(final Context context, final String gameid, final String userName, final String pwd, final String uid) {

        // Runs on its own thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and
        // throws IllegalStateException when called on the main thread.
        new Thread(new Runnable() {


            @Override
            public void run() {

                // Any failure from the advertising id lookup leaves adInfo null, and the
                // advertising id is then left out of the report.
                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {

                    e.printStackTrace();
                }


                TelephonyManager tel = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);

                // The device id is read only when READ_PHONE_STATE is granted. Otherwise it stays
                // "" and is still stored and sent as "".
                boolean permission = (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()));

                String deviceId = "";
                if (permission) {
                    deviceId = tel.getDeviceId();
                }


                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                String macAddress = wifi.getConnectionInfo().getMacAddress();

                String version = Build.VERSION.RELEASE;


                // When the stored Android id and MAC match the current ones, the device counts as
                // already reported, and only the credentials are cached with no request. On a
                // first run the stored values default to "", which differs from any real id, so
                // the report is sent.
                if (SpUtil.get(context, "android_android_id", "").equals(androidId)
                        &&
                        SpUtil.get(context, "android_mac_address", "").equals(macAddress)) {


                    if (!ZalbeZoUtil.isNullOrEmpty(userName)) {
                        SpUtil.put(context, "username", userName);
                        SpUtil.put(context, "password", aesEncrypt(pwd));
                    }
                } else {
                    HashMap<String, String> map = new HashMap<String, String>();

                    if (adInfo != null) {
                        String advertisingId = adInfo.getId();
                        if (advertisingId != null) {
                            map.put("android_advertising_id", advertisingId);
                            SpUtil.put(context, "android_advertising_id", advertisingId);
                        }
                    }

                    if (deviceId != null) {
                        map.put("android_device_id", deviceId);
                        SpUtil.put(context, "android_device_id", deviceId);
                    }

                    if (androidId != null) {
                        map.put("android_android_id", androidId);
                        SpUtil.put(context, "android_android_id", androidId);
                    }

                    if (macAddress != null) {
                        map.put("android_mac_address", macAddress);
                        SpUtil.put(context, "android_mac_address", macAddress);
                    }

                    // The username is sent whenever it is non-null, even if empty, but is stored
                    // only when non-empty.
                    if (userName != null) {
                        map.put("username", userName);
                        if (!ZalbeZoUtil.isNullOrEmpty(userName)) {
                            SpUtil.put(context, "username", userName);
                        }
                    }

                    if (uid != null) {
                        map.put("userid", uid);
                        SpUtil.put(context, "userid", uid);
                    }

                    if (gameid != null) {
                        map.put("gameid", gameid);
                        SpUtil.put(context, "gameid", gameid);
                    }

                    map.put("devicetype", "2");


                    if (version != null) {
                        map.put("version", version);
                        SpUtil.put(context, "version", version);
                    }

                    // The password is kept locally in encrypted form when encryption gives a
                    // non-empty result. It is not added to the request map.
                    if (!ZalbeZoUtil.isNullOrEmpty(aesEncrypt(pwd))) {
                        SpUtil.put(context, "password", aesEncrypt(pwd));
                    }


                    LogUtil.d("TELPHONE_INFO=========" + map);


                    // The reply and any failure are ignored. Because the ids were already stored
                    // above, a failed post is not retried on the next call for the same device.
                    HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).pushHdInfoPath, map, new HttpCallback() {

                        @Override
                        public void onResponse(String response, int statusCode) {

                        }

                        @Override
                        public void onFailure(Call call, Exception exception, int errorCode) {

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Starts account recovery for the username and email. Success needs Status "1" and Code "100",
     * otherwise the listener gets Code. A reply missing either key throws inside getString and is
     * only printed, with no callback.
     */
    public void recoverAccount(Context context, String username, String email, final FindMyWordListener onFindMyWordListener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);
        map.put("email", email);
        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).getPwdPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                LogUtil.d("findMyWord onResponse :" + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("Status");
                    String code = obj.getString("Code");
                    if ("1".equals(status) && "100".equals(code)) {
                        onFindMyWordListener.onSuccess();
                    } else {
                        onFindMyWordListener.onFailure(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception, int errorCode) {
                onFindMyWordListener.onFailure(exception.toString());
            }
        });
    }


    /**
     * Encrypts with a new AesCipher on each call. Any exception is printed and gives "", so
     * callers such as googleLogin would then sign or send an empty string instead of failing.
     */
    private String aesEncrypt(String text) {
        String result = "";
        try {
            AesCipher aes = new AesCipher();

            result = aes.encrypt(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    static {
        Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    }

    public Boolean isPaymentEnabled(Context context) {


        // Reads the "paymentflag" stored by activateDevice. The default "0" means false until an
        // activation reply has stored "1".
        String paymentflag = (String) SpUtil.get(context, "paymentflag", "0");
        LogUtil.d("paymentflag＝＝＝＝＝＝＝" + paymentflag);
        if ("1".equals(paymentflag)) {
            return true;
        } else {
            return false;
        }


    }

    public Boolean isFbEnabled(Context context) {


        // Reads the "fbflag" stored by activateDevice. Only the exact value "1" counts as enabled,
        // and the default is "0".
        String fbflag = (String) SpUtil.get(context, "fbflag", "0");
        LogUtil.d("fbflag＝＝＝＝＝＝＝" + fbflag);
        if ("1".equals(fbflag)) {
            return true;
        } else {
            return false;
        }


    }


    public Boolean isSocialShared(Context context) {


        // True if any of share, invite or like is "1". fblike defaults to "1", so before
        // activateDevice has stored values this returns true. After a reply with all three at "0"
        // it returns false.
        String fbshare = (String) SpUtil.get(context, "fbshare", "0");
        String fbinvite = (String) SpUtil.get(context, "fbinvite", "0");
        String fblike = (String) SpUtil.get(context, "fblike", "1");

        if ("1".equals(fbshare) ||"1".equals(fbinvite) || "1".equals(fblike)) {

            return true;
        } else {

            return false;
        }


    }


    public Boolean isRateEnabled(Context context) {
        // Reads the "rateflag" stored by activateDevice. Only "1" gives true, and the default is
        // "0".
        String rateflag = (String) SpUtil.get(context, "rateflag", "0");

        LogUtil.d("rateflag＝＝＝＝＝＝＝" + rateflag);

        if ("1".equals(rateflag)) {

            return true;
        } else {

            return false;
        }

    }

    /**************************** slg reLogin 接口  ******************************/
    public void reLogin(final Activity mActivity, String action, final OnLoginListener onLoginListener){
        // Device-based login. The JSON with game id, os, device uuid and action is encrypted as
        // one string by CryptoHelper and sent as the single "payload" field. The URL uses the
        // gameUrl field directly instead of getGameUrl.
        String aesString = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("game_id", GameConfig.getInstance(mActivity).gameId);
            jsonObject.put("os", "1");
            jsonObject.put("device_uuid", "" + CryptoHelper.getInstance().getDeviceUuid(mActivity));
            jsonObject.put("action",  action);

            aesString = CryptoHelper.getInstance().encrypt(jsonObject.toString().trim());
            LogUtil.d("reLogin aesString:" + aesString);

            HashMap<String, String> mHashMap = new HashMap<String, String>();
            mHashMap.put("payload", aesString);
            LogUtil.d("请求的URL:" + GameConfig.getInstance(mActivity).gameUrl + GameConfig.getInstance(mActivity).signInDevicePath);
            HttpUtil.post(GameConfig.getInstance(mActivity).gameUrl + GameConfig.getInstance(mActivity).signInDevicePath, mHashMap, new HttpCallback() {
                @Override
                public void onResponse(String response, int statusCode) {
                    LogUtil.d("login response:"+response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // An empty JSON object counts as a failure. Each failure path in this
                        // callback both shows a MessageDialog and calls onLoginFailed.
                        if(jsonObject.length() == 0){
                            MessageDialog.show(mActivity, "reLogin fail:" + response);
                            onLoginListener.onLoginFailed("reLogin fail:" + response);
                            return;
                        }
                        String status = jsonObject.getString("status");
                        String code = jsonObject.getString("code");

                        if(status.equals("1")&&code.equals("100")){//登录成功
                            // data holds a JSON document encoded as a string and is parsed a
                            // second time below. getString throws for any missing field, including
                            // the bound flags, and that lands in the catch block as a failure.
                            String data = jsonObject.getString("data");
                            if(data == null || data.length() == 0){
                                MessageDialog.show(mActivity, "reLogin fail:" + response);
                                onLoginListener.onLoginFailed("reLogin fail:" + response);
                                return;
                            }
                            JSONObject result = new JSONObject(data);

                            String user_id = result.getString("user_id");
                            String is_new_user = result.getString("is_new_user");
                            String twitter_is_bound = result.getString("twitter_is_bound");
                            String line_is_bound = result.getString("line_is_bound");
                            String eyou_is_bound = result.getString("eyou_is_bound");
                            String email_is_bound = result.getString("email_is_bound");
                            String phone_is_bound = result.getString("phone_is_bound");

                            // The bound flags, user id and login type are stored before the event
                            // report and the success callback, so both can already read them from
                            // SpUtil.
                            SpUtil.put(mActivity, "is_new_user", is_new_user);
                            SpUtil.put(mActivity, "twitter_is_bound", twitter_is_bound);
                            SpUtil.put(mActivity, "line_is_bound", line_is_bound);
                            SpUtil.put(mActivity, "eyou_is_bound", eyou_is_bound);
                            SpUtil.put(mActivity, "email_is_bound", email_is_bound);
                            SpUtil.put(mActivity, "phone_is_bound", phone_is_bound);


                            SpUtil.put(mActivity, "slg_user_id", user_id);
                            SpUtil.put(mActivity, "slg_login_type", "androidid_login");

                            EventReporter.getInstance().report(mActivity, user_id, "");

                            onLoginListener.onLoginSuccessful(user_id);
                        }else{//登录失败
                            // On failure the server's message is shown as is. A reply without
                            // "message" throws and is reported through the catch block instead.
                            String message = jsonObject.getString("message");
                            MessageDialog.show(mActivity, message);
                            onLoginListener.onLoginFailed(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageDialog.show(mActivity, "reLogin fail:" + e.getMessage());
                        onLoginListener.onLoginFailed("reLogin fail:" + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call call, Exception exception, int errorCode) {
                    LogUtil.d("reLogin fail:"+exception.getMessage());
                    MessageDialog.show(mActivity, "reLogin fail:"+exception.getMessage());
                    onLoginListener.onLoginFailed("reLogin fail:"+exception.getMessage());
                }
            });
        } catch (JSONException e) {
            // This catch block covers only the building of the request JSON. If that fails, no
            // dialog is shown and the listener is not called.
            e.printStackTrace();
        }
    }


    // Handles the Graph API ids_for_business response and logs the user in with the current access token
    class FacebookIdsCallback implements HttpCallback {

        /**
         * These values are copied from facebookLogin's arguments. gameid goes into the sign and
         * the login request, and secret is kept here but not sent.
         */
        public String gameid;
        public String secret;
        private Context context;
        public FacebookLoginCallback onFacebookLoginListener;

        public FacebookIdsCallback( String gameid, String secret,Context  context,FacebookLoginCallback onFacebookLoginListener) {
            this.gameid = gameid;
            this.secret = secret;
            this.context = context;
            this.onFacebookLoginListener = onFacebookLoginListener;
        }


        @Override
        public void onResponse(String graphResponse, int statusCode) {
            LogUtil.d("ids_for_business response:" + graphResponse);
            String time = String.valueOf(System.currentTimeMillis() / 1000); //Unix时间戳

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            final String userId = accessToken.getUserId();

            Map<String, String> map = new HashMap<String, String>();

            String aesString = aesEncrypt(gameid + userId + time);
            map.put("userid", "" + userId);
            map.put("fbtoken", "" + accessToken.getToken());
            map.put("android_id", "" + getAndroidId(context));
            map.put("os", "1");
            map.put("gameid", gameid);
            map.put("time", time);
            map.put("sign",  CryptoUtil.sign(aesString));

            HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).checkFacebookPath, map, new HttpCallback() {
                @Override
                public void onResponse(String response, int statusCode) {
                    LogUtil.d("登录接口: " + response);

                    try {

                        JSONObject jo = new JSONObject(response);

                        String status = jo.optString("Status");
                        String isnew = jo.optString("Is_new");
                        String sdkid = jo.optString("Sdkuid");

                        // The listener gets its success before the profile upload starts. The
                        // profile is sent with empty strings for the optional fields, so
                        // submitFacebookProfile includes them, with client id and secret taken
                        // from GameConfig.
                        if (status.equals("1")) {

                            onFacebookLoginListener.onSuccess(sdkid, isnew);

                            FacebookUser facebook = new FacebookUser(userId);
                            facebook.setFirstName("");
                            facebook.setGender("");
                            facebook.setLastName("");
                            facebook.setLink("");
                            facebook.setLocale("");
                            facebook.setName("");
                            facebook.setTimezone("");
                            facebook.setVerified("");
                            facebook.setUpdatedTime("");
                            facebook.setClientId(GameConfig.getInstance(context).gameId);
                            facebook.setClientSecret(GameConfig.getInstance(context).clientSecret);

                            submitFacebookProfile(context,facebook);
                        } else {
                            onFacebookLoginListener.onFailure(response);
                        }
                    } catch (JSONException e) {
                        // A login reply that is not JSON is only printed, with no listener
                        // callback.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Exception exception, int errorCode) {
                    onFacebookLoginListener.onFailure(exception.toString());
                }
            });

        }

        /**
         * Failure of the Graph request itself. The server login is never attempted in that case.
         */
        @Override
        public void onFailure(Call call, Exception exception, int errorCode) {
            onFacebookLoginListener.onFailure(exception.toString());
        }
    }

}
