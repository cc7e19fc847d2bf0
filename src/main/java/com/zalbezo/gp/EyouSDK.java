/*
 * Acts as the game-facing SDK entry point: a single shared instance, created from an Activity,
 * initialises config, remote checks, event reporting, Facebook, Google sign-in and the floating
 * view, then reacts to push-launch extras. Its public methods send game calls (login, pay, gifts,
 * IM, tracking) to dialogs and helper singletons, many behind a ClickGuard fast-click check.
 * Shared state is the static mActivity (the last Activity passed to sdkInitialize), the static
 * payStatus gate around Google payments, and flags kept in SharedPreferences through SpUtil. Hosts
 * must call sdkInitialize before any other method and forward onActivityResult so that login and
 * payment results reach their handlers.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.core.AppInitializer;
import com.zalbezo.gp.listener.CheckIPListener;
import com.zalbezo.gp.listener.IMTokenListener;
import com.zalbezo.gp.listener.OnActiveListener;
import com.zalbezo.gp.listener.OnAliPayListener;
import com.zalbezo.gp.listener.OnGooglePayListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.listener.OnMorePayListener;
import com.zalbezo.gp.listener.OnPayFinishListener;
import com.zalbezo.gp.listener.OnPermissionListener;
import com.zalbezo.gp.listener.OnSdkEventListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.permission.PermissionCallback;
import com.zalbezo.gp.permission.PermissionManager;
import com.zalbezo.gp.permission.PermissionRequest.PermissionDialogBuilder;
import com.zalbezo.gp.service.PayOrderManager;
import com.zalbezo.gp.login.GoogleLoginManager;
import com.zalbezo.gp.floats.FloatManager;
import com.zalbezo.gp.ui.ActivityLauncher;
import com.zalbezo.gp.ui.ActivityResultHandler;
import com.zalbezo.gp.ui.BbsDialog;
import com.zalbezo.gp.ui.BookingWebDialog;
import com.zalbezo.gp.ui.GiftDialog;
import com.zalbezo.gp.ui.LoginDialogController;
import com.zalbezo.gp.ui.MaterialDialog;
import com.zalbezo.gp.ui.MessageDialog;
import com.zalbezo.gp.ui.MorePayDialog;
import com.zalbezo.gp.ui.PreconPayDialog;
import com.zalbezo.gp.ui.PrepayDialog;
import com.zalbezo.gp.ui.SplashView;
import com.zalbezo.gp.ui.TermsDialog;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.EventReporter;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;
import com.zalbezo.gp.utils.TimeHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.List;

/**
 * Implements the Google API connection-failure callback with an empty handler, so connection
 * failures reported through it are ignored.
 */
public class EyouSDK implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Recreated by every initFacebook call; onActivityResult forwards every result to it, so
     * initSDK must have run before the first result arrives.
     */
    public static CallbackManager callbackManager;
    /**
     * True when no Google payment started here is in flight; each pay path clears it before
     * calling GooglePayHelper.pay and only the OnPayFinishListener sets it back, so if finish is
     * never reported, later pay requests through these paths do nothing.
     */
    public static boolean payStatus = true;
    /**
     * Overwritten on every sdkInitialize call, even when the instance already exists; the
     * constructor reads it, so it must be set before new EyouSDK runs.
     */
    static Activity mActivity;
    /**
     * Built lazily with double-checked locking; onDestroy sets it back to null so the next
     * sdkInitialize builds a fresh instance and reruns the constructor.
     */
    private static EyouSDK instance = null;
    /**
     * Default permission list, replaced by the varargs sdkInitialize overload.
     */
    private static String[] mPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"};
    private OnAliPayListener onAliPayListener;
    /**
     * Handed to each MorePayDialog opened by morePay; stays null until setOnMorePayListener is
     * called.
     */
    public OnMorePayListener onMorePayListener;
    private MaterialDialog mMaterialDialog;
    MaterialDialog mMaterialDialog2;
    private int type = 0;
    /**
     * Taken from GoogleLoginManager in initSDK and used by setAutoLoginStauts to sign the Google
     * account out.
     */
    private GoogleSignInClient mGoogleSignInClient = null;

    /**
     * Created on first use by getTwitterAuthClient and reused afterwards.
     */
    volatile TwitterAuthClient authClient;

    /**
     * True while no IM token request is pending; showIM clears it and every success or failure
     * callback sets it back, so repeated taps cannot start overlapping requests.
     */
    private boolean isimshow = true;

    /**
     * Order matters: AppInitializer runs first, then initSDK, then the launch Intent of mActivity
     * is checked. Only when the extra eTag is non-empty does push handling run: a non-empty
     * ePackage opens that package in Google Play and finishes the Activity, while an empty one
     * reports a push open instead. For example, extras eTag="a" with ePackage absent lead to
     * onPushOpened. The context must be an Activity because initSDK casts it.
     */
    public EyouSDK(Context context) {
        AppInitializer.getInstance().init(context);
        initSDK(context);

        if (mActivity.getIntent().getExtras() != null) {
            LogUtil.d("eyouPushClick" + mActivity.getIntent().getExtras().getString("ePackage"));
            if (!ZalbeZoUtil.isNullOrEmpty(mActivity.getIntent().getExtras().getString("eTag"))) {
                if (!ZalbeZoUtil.isNullOrEmpty(mActivity.getIntent().getExtras().getString("ePackage"))) {
                    ZalbeZoUtil.getInstance().goGooglePlay(context, mActivity.getIntent().getExtras().getString("ePackage"));
                    mActivity.finish();
                } else {
                    EventReporter.getInstance().onPushOpened(mActivity);
                }
            }
        }
    }


    /**
     * Always updates mActivity, but the constructor runs only when no instance exists, so a second
     * call with a new Activity does not re-examine that Activity's push extras.
     */
    public static EyouSDK sdkInitialize(Activity context) {
        mActivity = context;
        if (null == instance)
            synchronized (EyouSDK.class) {
                if (null == instance) {
                    instance = new EyouSDK(context);
                }
            }
        return instance;
    }

    /**
     * Same as the single-argument overload, except that it first replaces the stored permission
     * list, even when the instance already exists.
     */
    public static EyouSDK sdkInitialize(Activity context, String... permissions) {
        mActivity = context;
        mPermissions = permissions;
        if (null == instance)
            synchronized (EyouSDK.class) {
                if (null == instance) {
                    instance = new EyouSDK(context);
                }
            }
        return instance;
    }

    /**
     * When no instance exists it builds one from the stored mActivity, so it relies on an earlier
     * sdkInitialize having set that Activity.
     */
    public static EyouSDK getInstance() {
        if (null == instance) {
            synchronized (EyouSDK.class) {
                if (null == instance) {
                    EyouSDK.sdkInitialize(mActivity);
                }
            }
        }
        return instance;
    }

    /**
     * Opens the gift dialog directly, with no fast-click guard, unlike startForGift.
     */
    public void newGiftDialog(Activity context, String serverid, String roleid, String sdkuid, String cText) {

        new GiftDialog(context, serverid, roleid, sdkuid, cText);
    }


    /**
     * The server URL check is asynchronous; currency, Google key and upgrade checks run only
     * inside its success callback, and a failure is ignored. The remaining setup runs immediately,
     * before that callback.
     */
    public void initSDK(Context context) {
        GameConfig.getInstance(context).init();
        ZalbeZoApi.getInstance().checkServerUrl(context, new CheckIPListener() {
            @Override
            public void onSuccess(String url) {
                ZalbeZoApi.getInstance().fetchLocalCurrency(context, GameConfig.getInstance(context).gameId);
                GameConfig.getInstance(context).fetchGoogleKey(context, GameConfig.getInstance(context).gameId);
                ZalbeZoApi.getInstance().checkUpgrade(context, new OnSdkEventListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }
                });
            }

            @Override
            public void onFailure() {

            }
        });

        // The cast means initSDK needs an Activity; any other Context fails here with
        // ClassCastException.
        EventReporter.init((Activity) context);

        initFacebook(context);

        GoogleLoginManager.getInstance().init(context);
        mGoogleSignInClient = GoogleLoginManager.getInstance().getSignInClient();

        // Skips refreshing the floating view when the Activity is already finishing, as it is when
        // the constructor has just finished it for a push redirect.
        if (!((Activity) context).isFinishing()) {
            FloatManager.getInstance(mActivity).refresh(false);
        }
    }


    public void showSplash(Activity context) {
        new SplashView(context).show();
    }

    /**
     * A null payParam does nothing, and one that fails checkParam only shows a toast. Otherwise
     * the pay lock is checked, then the channel is chosen: any stored channel other than egoogle
     * opens MorePayDialog, and egoogle starts Google payment, after a confirmation dialog on the
     * first payment only.
     */
    public void eyouPay(Activity context, PayParam payParam) {
        if (payParam != null) {
            if (!payParam.checkParam()) {
                Toast.makeText(context, "payParam is null", Toast.LENGTH_SHORT).show();
                return;
            }

            LogUtil.d("time" + TimeHelper.getInstance().getCurrentTime());
            // The lock start time comes from preferences, falling back to a fixed past date string
            // when none is stored.
            String starttime = "" + SpUtil.get(context, "locktime", "2017-04-9 17:54");
            int day = Integer.valueOf(TimeHelper.getInstance().daysBetween(starttime, TimeHelper.getInstance().getCurrentTime()));
            // Payment is refused only when the pref keyed by this sdkuid is "1" and fewer than 6
            // days have passed since locktime; for example a lock set 3 days ago blocks, while one
            // set 6 days ago lets the flow continue.
            if (SpUtil.get(context, payParam.sdkuid, "0").equals("1") && day < 6) {
                Toast.makeText(mActivity, MResource.getIdByName(mActivity, "string", "paydb_error"), Toast.LENGTH_SHORT).show();
            } else {
                // Asks the server about the pay lock for this role; the local check above already
                // used the stored values, so anything the server changes affects only later calls.
                ZalbeZoApi.getInstance().checkPayLock(context, payParam.roleid, payParam.sdkuid);

                String eyouchannel;

                // With no stored eyoupay value the channel defaults to egoogle, so Google payment
                // is the default path.
                if (ZalbeZoUtil.getDatainfo(context, "eyoupay") == null) {
                    eyouchannel = "egoogle";
                } else {
                    eyouchannel = ZalbeZoUtil.getDatainfo(context, "eyoupay");
                }
                // Pay start is tracked before the channel branch, so it is recorded for both
                // MorePayDialog and Google payment.
                EventReporter.getInstance().trackPayStart(mActivity, payParam.amount, payParam.cpOrderId);
                if (!eyouchannel.equals("egoogle")) {
                    MorePayDialog.start(context, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.ctext);
                } else {
                    // "gopay" stays "0" until the user has confirmed one of the dialogs below;
                    // after that, payments skip straight to the else branch.
                    if (SpUtil.get(mActivity, "gopay", "0").equals("0")) {
                        LogUtil.d("PrePayDialog   init ");
                        PrepayDialog.PrepayDialogBuilder builder = new PrepayDialog.PrepayDialogBuilder(mActivity);
                        builder.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Saving the flag before paying means the prepay dialog is not
                                // shown again even if this payment does not complete.
                                SpUtil.put(mActivity, "gopay", "1");
                                LogUtil.d("PrePayDialog   init  1 ");
                                if (payStatus) {
                                    payStatus = false;
                                    GooglePayHelper.getInstance(context).pay(context, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku, payParam.ctext, new OnPayFinishListener() {
                                        @Override
                                        public void onPayFinish() {
                                            payStatus = true;
                                        }
                                    });
                                }
                            }
                        });


                        // Declining the first dialog opens a second confirmation; only its
                        // positive button pays, and its cancel button just closes it, leaving
                        // "gopay" at "0".
                        builder.setCancelListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PreconPayDialog.PreconPayDialogBuilder builder = new PreconPayDialog.PreconPayDialogBuilder(mActivity);
                                builder.setPositiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SpUtil.put(mActivity, "gopay", "1");
                                        dialog.dismiss();

                                        if (payStatus) {
                                            payStatus = false;
                                            GooglePayHelper.getInstance(context).pay(context, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku, payParam.ctext, new OnPayFinishListener() {
                                                @Override
                                                public void onPayFinish() {
                                                    payStatus = true;
                                                }
                                            });
                                        }


                                    }
                                });

                                builder.setCancelListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                                builder.create().show();
                            }
                        });

                        builder.create().show();
                    } else {
                        // The user has confirmed before, so payment starts at once if no other
                        // payment is in flight.
                        LogUtil.d("PrePayDialog   init  3 ");
                        if (payStatus) {
                            payStatus = false;
                            GooglePayHelper.getInstance(context).pay(context, payParam.serverId, payParam.roleid, payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku, payParam.ctext, new OnPayFinishListener() {
                                @Override
                                public void onPayFinish() {
                                    payStatus = true;
                                }
                            });
                        }
                    }
                }
            }

        }


    }

    public void setOnAliPayListener( OnAliPayListener onAliPayListener){
        this.onAliPayListener = onAliPayListener;
    }
    public void setOnMorePayListener(OnMorePayListener onMorePayListener) {
        this.onMorePayListener = onMorePayListener;
    }

    /**
     * Forwards to the GooglePayHelper singleton obtained with mActivity, so sdkInitialize must
     * have run first.
     */
    public void setOnGooglePayListener(OnGooglePayListener onGooglePayListener) {
        GooglePayHelper.getInstance(mActivity).setPayListener( onGooglePayListener);
    }

    /**
     * Ignored on fast repeat taps; the dialog gets whatever listener setOnMorePayListener stored,
     * possibly null.
     */
    public void morePay(Activity context, String serverid, String roleid, String sdkuid, String Ctext) {

        if (!ClickGuard.isFastClick()) {

            MorePayDialog morePayDialog = new MorePayDialog(context, serverid, roleid, sdkuid, Ctext);
            morePayDialog.setPayListener(onMorePayListener);
        }
    }

    /**
     * 跳转GooglePlay 商城
     */
    public void goGooglePlay(Context context, String packageName) {
        // Ignored on fast repeat taps, so a double tap opens the store page only once.
        if (!ClickGuard.isFastClick()) {
            ZalbeZoUtil.getInstance().goGooglePlay(context, packageName);
        }
    }


    /**
     * Activates the device with the configured game id and client secret, then may show the BBS
     * dialog: it appears only when isShowBBS is "1" and the current millis exceed the stored
     * dayClosetime. The default is 0, so it shows whenever the flag is set and no close time is
     * saved. Afterwards onGetSuccess is reset and the floating view is rebuilt for this role when
     * isShowFloat is "1".
     */
    public void initEyouServiceInfo(final Activity context, String serverid, String roleid, String sdkuid,
                                    final OnActiveListener onActiveListener) {
        ZalbeZoApi.getInstance().activateDevice(context, GameConfig.getInstance(context).gameId
                , GameConfig.getInstance(context).clientSecret, serverid, roleid, sdkuid, onActiveListener);

        long curtime = System.currentTimeMillis();

        long lasttime = (long) SpUtil.get(context, "dayClosetime", 0L);
        String isShowBBS = (String) SpUtil.get(context, "isShowBBS", "0");
        LogUtil.d("1111===" + lasttime);
        if (isShowBBS.equals("1")) {
            if (curtime > lasttime) {
                new BbsDialog(context, serverid, roleid, sdkuid, "0", "");
            }
        }

        SpUtil.put(context, "onGetSuccess", false);

        FloatManager.getInstance(context).removeFloat();

        // The view is removed again right before show, so showing it for the new role never stacks
        // on an old float.
        if (FloatManager.getInstance(context) != null && SpUtil.get(context, "isShowFloat", "0").equals("1")) {
            FloatManager.getInstance(context).removeFloat();
            FloatManager.getInstance(context).show(serverid, roleid, sdkuid);
        }
    }

    /**
     * Unlike the overload without cText, this variant skips the BBS dialog and instead starts the
     * pay-order service with the role data and cText.
     */
    public void initEyouServiceInfo(final Activity context, String serverid, String roleid, String sdkuid, String cText,
                                    final OnActiveListener onActiveListener) {
        ZalbeZoApi.getInstance().activateDevice(context, GameConfig.getInstance(context).gameId
                , GameConfig.getInstance(context).clientSecret, serverid, roleid, sdkuid, onActiveListener);

        PayOrderManager.startEyouService(context, serverid, roleid, sdkuid, cText);

        FloatManager.getInstance(context).removeFloat();

        if (FloatManager.getInstance(context) != null && SpUtil.get(context, "isShowFloat", "0").equals("1")) {
            FloatManager.getInstance(context).removeFloat();
            FloatManager.getInstance(context).show(serverid, roleid, sdkuid);
        }
    }


    public void startForGift(Activity context, String serverid, String roleid, String sdkuid, String cText) {
        if (!ClickGuard.isFastClick()) {
            new GiftDialog(context, serverid, roleid, sdkuid, cText);
        }
    }

    /**
     * Same as the five-argument overload with an empty cText.
     */
    public void startForGift(Activity context, String serverid, String roleid, String sdkuid) {
        if (!ClickGuard.isFastClick()) {
            new GiftDialog(context, serverid, roleid, sdkuid, "");
        }
    }

    /**
     * 切换账号时调用
     *
     * @param context
     * @param isAuto
     */
    public void setAutoLoginStauts(Context context, boolean isAuto) {
        // Saves the auto-login flag, then logs out of Facebook and Twitter, removes the float and
        // signs out of Google; the Google sign-out result is ignored.
        ZalbeZoUtil.getInstance().setAutoLoginStauts(context, isAuto);
        LoginManager.getInstance().logOut();
        TwitterCore.getInstance().logOut();
        if (FloatManager.getInstance((Activity) context) != null) {
            FloatManager.getInstance((Activity) context).removeFloat();
        }
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
        }
    }

    public Boolean isOpenMorePay(Context context) {
        return ZalbeZoUtil.getInstance().isOpenMorePay(context);
    }


    public Boolean isTWDCurrency(Context context) {
        return ZalbeZoUtil.getInstance().isTWDCurrency(context);
    }


    /**
     * Only logs whether the Facebook SDK is already initialised; it does not initialise it. Each
     * call creates a new CallbackManager and replaces the static one that onActivityResult
     * forwards to.
     */
    public void initFacebook(Context context) {
        boolean facebookInitialized = FacebookSdk.isInitialized();
        LogUtil.d("facebookInitialized:" + facebookInitialized);
        // 创建回调
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * A result can reach several handlers: it always goes to Facebook, 10001 goes to Google pay,
     * the Twitter client's code goes to Twitter, and 9001 goes to Google login. After that, every
     * RESULT_OK also reaches ActivityResultHandler and every RESULT_CANCELED reaches onCanceled,
     * whatever the request code. For example, 9001 with RESULT_OK is seen by GoogleLoginManager
     * and by ActivityResultHandler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            GooglePayHelper.getInstance(mActivity).onActivityResult(requestCode, resultCode, data);
        }

        // getTwitterAuthClient creates the client on first use, so this comparison works even if
        // no Twitter login has happened yet.
        if (requestCode == getTwitterAuthClient().getRequestCode()) {
            getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 9001) {
            GoogleLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == Activity.RESULT_OK) {
            new ActivityResultHandler(mActivity).handleResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            ActivityResultHandler.onCanceled();
        }
    }

    /**
     * Fast taps are ignored; a missing serverid, roleid or sdkuid shows a message instead, and a
     * request already pending blocks a new one through isimshow.
     */
    public void showIM(final String serverid, final String roleid, final String sdkuid) {
        if (!ClickGuard.isFastClick()) {
            if (ZalbeZoUtil.isNullOrEmpty(serverid) || ZalbeZoUtil.isNullOrEmpty(roleid) || ZalbeZoUtil.isNullOrEmpty(sdkuid)) {
                MessageDialog.show(mActivity, "serverid or roleid or sdkuid is null");
            } else {
                if (isimshow) {
                    isimshow = false;
                    // An sdkuid of "0" stands for no account yet: the code logs in again first and
                    // asks for the IM token with the uid that login returns, for example
                    // onLoginSuccessful("123") leads to getImToken(..., "123").
                    if (sdkuid.equals("0")) {

                        ZalbeZoApi.getInstance().reLogin(mActivity, "0", new OnLoginListener() {
                            @Override
                            public void onLoginSuccessful(String sdkUid) {
                                LogUtil.d("serverid:" + serverid + ",roleid:" + roleid + ",sdkuid:" + sdkUid);
                                ZalbeZoApi.getInstance().getImToken(mActivity, serverid, roleid, sdkUid, new IMTokenListener() {
                                    @Override
                                    public void onSuccess() {
                                        isimshow = true;
                                    }

                                    @Override
                                    public void onFailure() {
                                        isimshow = true;
                                    }
                                });
                            }

                            @Override
                            public void onLoginFailed(String reason) {
                                // A failed relogin clears the pending flag without requesting a
                                // token, so the user can try again.
                                LogUtil.d("getAndroidIdFail:" + reason);
                                isimshow = true;
                            }
                        });

                    } else {
                        LogUtil.d("serverid:" + serverid + ",roleid:" + roleid + ",sdkuid:" + sdkuid);
                        ZalbeZoApi.getInstance().getImToken(mActivity, serverid, roleid, sdkuid, new IMTokenListener() {
                            @Override
                            public void onSuccess() {
                                isimshow = true;
                            }

                            @Override
                            public void onFailure() {
                                isimshow = true;
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * When isEyouLogin is "1" the login dialog opens and, if allowed, the default float is shown;
     * otherwise the terms dialog opens first. The float check uses mActivity, not the passed
     * context.
     */
    public void login(Activity context, final OnLoginListener listener) {

        if (SpUtil.get(context, "isEyouLogin", "0").equals("1")) {

            new LoginDialogController(context, listener);

            if (!mActivity.isFinishing() && FloatManager.getInstance(mActivity) != null && SpUtil.get(mActivity, "isShowFloat", "0").equals("1")) {
                FloatManager.getInstance(mActivity).removeFloat();
                FloatManager.getInstance(mActivity).showDefault();
            }
        } else {
            new TermsDialog(context, listener);
        }
    }


    /**
     * Same as the four-argument overload, but guarded against fast repeat taps and passing Ctext
     * through.
     */
    public void showPreActivity(Activity context, String serverid, String roleid, String sdkuid, String Ctext) {
        /**
         * 预约活动
         ***/
        if (!ClickGuard.isFastClick()) {
            BookingWebDialog.launch(context, serverid, roleid, sdkuid, Ctext);
        }
    }

    /**
     * Opens the same ActivityLauncher screen with the same arguments as showReCallActivity.
     */
    public void showKRGift(Activity context, String serverid, String roleid, String sdkuid, String Ctext) {
        if (!ClickGuard.isFastClick()) {
            ActivityLauncher.launch(context, serverid, roleid, sdkuid, Ctext);
        }
    }

    public void showReCallActivity(Activity context, String serverid, String roleid, String sdkuid, String Ctext) {
        if (!ClickGuard.isFastClick()) {
            ActivityLauncher.launch(context, serverid, roleid, sdkuid, Ctext);
        }
    }

    /**
     * Goes through getInstance, so it works on the shared instance, creating it from mActivity if
     * it was destroyed.
     */
    public void openCustomerService(String serverid, String roleid, String sdkuid) {
        getInstance().showIM(serverid, roleid, sdkuid);
    }

    /**
     * Unguarded variant with an empty Ctext.
     */
    public void showPreActivity(Activity context, String serverid, String roleid, String sdkuid) {
        BookingWebDialog.launch(context, serverid, roleid, sdkuid, "");
    }

    public void timeTrack(Context context, final String serverid, String roleid, String sdkuid, String username, String level) {

        EventReporter.getInstance().timeTrack(context, serverid, roleid, sdkuid, username, level);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Releases the Google pay helper, drops the singleton so the next sdkInitialize rebuilds it,
     * cleans the utility state and removes the float. mActivity and callbackManager keep their
     * values.
     */
    public void onDestroy() {
        LogUtil.d("onDestroy");
        GooglePayHelper.getInstance(mActivity).release();
        instance = null;
        ZalbeZoUtil.getInstance().clean();
        if (FloatManager.getInstance(mActivity) != null)
            FloatManager.getInstance(mActivity).removeFloat();
        FloatManager.getInstance(mActivity).removeFloat();
    }

    public void showGameC() {

    }

    public void track(Context context, String serverid, String roleid, String sdkuid, String level, String event) {
        EventReporter.getInstance().track(context, serverid, roleid, sdkuid, level, event);
    }

    /**
     * Runs on a new thread because the advertising ID lookup blocks. It returns at once, so the
     * "advertId" pref is written later, and only when the lookup succeeds. Every exception is only
     * printed, and a null ID is stored as the string "null".
     */
    public void getAdvertId(Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String advertId = null;
                try {
                    if (idInfo != null) {
                        advertId = idInfo.getId();
                        //每次获取广告id,保存广告id
                        SpUtil.put(context.getApplicationContext(), "advertId", "" + advertId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Lazily creates the Twitter auth client and keeps it in the volatile field for later calls.
     */
    public TwitterAuthClient getTwitterAuthClient() {
        if (authClient == null) {
            authClient = new TwitterAuthClient();
        }
        return authClient;
    }

    /**
     * Builds the permission dialog texts from string resources looked up by name on mActivity. A
     * grant calls mp.onSuccess when mp is non-null; a denial is only logged, so the listener hears
     * nothing in that case.
     */
    public void requestPermission(final String[] permissions, final OnPermissionListener mp) {
        PermissionManager.with(mActivity).request(new PermissionDialogBuilder().permissions(permissions)
                .messageFailed(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_message_permission_failed")))
                .cancelText(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_cancel")))
                .settingText(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_setting")))
                .rationaleMessage(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_message_permission_rationale")))
                .resumeText(mActivity.getString(MResource.getIdByName(mActivity, "string", "permission_resume"))).build(), new PermissionCallback() {
            @Override
            public void onGranted() {
                LogUtil.d("onGranted");
                if (mp != null) {
                    mp.onSuccess();
                }
            }

            @Override
            public void onDenied(List<String> permissions) {
                LogUtil.d("onDenied");
            }
        });
    }


}
