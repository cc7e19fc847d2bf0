/*
 * Talks to the Play billing service through an AIDL interface held in the service field.
 * startSetup binds to the service and fills that field, and every other public operation first
 * calls checkSetupDone, so those operations throw until onServiceConnected has run. Inventory
 * queries and consumes each run on a new thread and post their results through mainHandler. The
 * purchase flow runs on the caller's thread and ends when the host activity passes its result to
 * handleActivityResult, with purchaseRequestCode and purchaseListener carrying the one pending
 * purchase between the two calls. Purchases from the inventory and from the purchase result are
 * accepted only if verifyPurchase passes their signature.
 */
package com.zalbezo.gp.e;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play 应用内结算（In-app Billing v3）客户端：
 * 绑定 Play 商店的结算服务，查询已拥有商品，发起购买，处理购买结果，消耗商品。
 * 每笔购买都用配置的公钥（base64 的 X.509）校验签名（SHA1withRSA），校验不过的购买不被接受。
 * 异步操作在后台线程执行，结果回调在主线程。
 */
public class BillingHelper {
    /**
     * Package-private so BillingResult.isSuccess can compare against it; 0 is the success code of
     * the Play service.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The codes from -1001 down are set by this helper, not read from a service response.
     */
    private static final int HELPER_REMOTE_EXCEPTION = -1001;
    private static final int HELPER_BAD_RESPONSE = -1002;
    private static final int HELPER_VERIFICATION_FAILED = -1003;
    private static final int HELPER_SEND_INTENT_FAILED = -1004;
    private static final int HELPER_USER_CANCELLED = -1005;
    private static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int HELPER_MISSING_TOKEN = -1007;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper so that listener callbacks from the worker threads of
     * queryInventoryAsync and consumeAsync run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected sets it, and null again after onServiceDisconnected;
     * checkSetupDone throws while it is null.
     */
    private IInAppBillingService service;
    //当前购买流程的请求码和回调
    private int purchaseRequestCode;
    /**
     * Set by launchPurchaseFlow only after getBuyIntent succeeds, and cleared by
     * handleActivityResult before it reports, so each result is delivered once. A second launch
     * before a result arrives replaces the first listener.
     */
    private PurchaseListener purchaseListener;

    public interface SetupListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public BillingHelper(Context context, String publicKey) {
        // Keeps the application context, so binding the service and reading the package name do
        // not hold an Activity.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * 绑定 Play 商店的结算服务，连上后检查是否支持应用内结算
     */
    public void startSetup(final SetupListener listener) {
        // The listener is called either below, when bindService refuses, or from
        // onServiceConnected once the connection exists.
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null interface from the binder is reported as billing unavailable, and the
                // service field is left null.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether API version 3 in-app items are supported for this package; any
                    // nonzero response is passed on as the result code.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
                            ? new BillingResult(response, "Setup successful.")
                            : new BillingResult(response, "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the field is cleared and no listener is told, so later calls fail in
                // checkSetupDone until the service connects again.
                service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the Play Store app.
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing could be bound, so the listener gets the unavailable code
        // at once instead of waiting for a connection.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public IInAppBillingService getService() {
        return service;
    }

    /**
     * 后台查询已拥有的商品（只收签名校验通过的购买），结果在主线程回调
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        // Runs on the caller's thread, so a helper that is not set up throws here and not inside
        // the worker thread.
        checkSetupDone();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // A null token asks for the first page; each response may carry a continuation
                    // token for the next page, and the loop ends when that token is null or empty.
                    String continueToken = null;
                    do {
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        int response = owned.getInt("RESPONSE_CODE");
                        // A failing page ends the loop; purchases from earlier pages stay in the
                        // inventory, but the listener gets null because the result is not a
                        // success.
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new BillingResult(response, "Error refreshing inventory (querying owned items).");
                            break;
                        }
                        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The item list is only checked for presence. Data and signatures are read
                        // in pairs by index, so entry i of each list must describe the same
                        // purchase.
                        if (!owned.containsKey("INAPP_PURCHASE_ITEM_LIST") || dataList == null || signatureList == null) {
                            result = new BillingResult(HELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                            break;
                        }
                        for (int i = 0; i < dataList.size(); i++) {
                            // A purchase whose signature fails is left out without changing the
                            // result code.
                            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                                // The Purchase constructor can throw JSONException, which ends the
                                // whole query with HELPER_BAD_RESPONSE.
                                inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                            }
                        }
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (!TextUtils.isEmpty(continueToken));
                } catch (RemoteException e) {
                    result = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new BillingResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is handed over only on success, so the listener sees
                        // either a successful result with an inventory or null.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * 发起购买：取得 Play 的购买界面并以 requestCode 启动，结果经 handleActivityResult 交给 listener
     * @param developerPayload 随购买保存的开发者数据
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String developerPayload) {
        checkSetupDone();
        try {
            // developerPayload is sent to the service along with the buy request.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refused buy intent is reported at once on the caller's thread, and no pending
            // state is stored.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The pending state is stored before the intent is sent, so a result that arrives
            // later finds it.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The Play purchase screen returns to the activity's onActivityResult with
            // requestCode, and the activity must pass that result on to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * 处理购买界面的返回结果
     * @return 是否是本 helper 发起的购买流程的结果
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false, leaving the result to other handlers, when the request code differs or no
        // purchase is pending.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        PurchaseListener listener = purchaseListener;
        // Cleared before any callback, so a repeated or re-entrant result never reaches the same
        // listener twice.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as success, so the outcome then rests on resultCode
        // and the purchase data.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // There are four outcomes. With RESULT_OK and response 0, both data and signature must be
        // present and pass the check. With RESULT_OK and any other response, that response is
        // passed on. RESULT_CANCELED means the user cancelled, and any other resultCode is
        // unknown. For example, RESULT_OK with response 7 reaches the second branch and reports 7.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            // The signature is checked before parsing, so a Purchase is only built from data that
            // passed verification.
            try {
                listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(purchaseData, dataSignature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * 后台消耗一笔购买（之后可再次购买该商品），结果在主线程回调
     */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        checkSetupDone();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                // The token comes from the token field of the purchase JSON, or from purchaseToken
                // when token is absent; an empty token fails without calling the service.
                String token = purchase.getToken();
                if (TextUtils.isEmpty(token)) {
                    result = new BillingResult(HELPER_MISSING_TOKEN, "Purchase is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        // consumePurchase blocks until the service answers, which is why it runs
                        // on this worker thread.
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
                        result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                    }
                }
                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener always gets back the purchase it passed in, whatever the
                        // result.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * A precondition check for every operation that uses the service; it does not wait for a
     * connection still in progress.
     */
    private void checkSetupDone() {
        if (service == null) throw new IllegalStateException("Billing helper is not set up.");
    }

    /**
     * 用配置的公钥校验购买数据的签名
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data, an empty key or an empty signature count as a failed check, not as an error.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; publicKey must be a base64 X.509 RSA
            // public key.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The check runs over the UTF-8 bytes of the exact JSON string from the service, so
            // that string must not be reformatted before it is verified.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
