// Stand-in for the Google Play Store's In-app Billing service (what binding the intent
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending reaches on a device).
// It answers unpaid: billing is supported, no purchase exists, every sku asked for has a price, and the
// purchase screen a buy intent opens ends with RESULT_CANCELED. Only a test's call to setPurchase(sku, keys)
// makes the next buy of that sku paid: the screen then returns OK with purchase data (carrying the developer
// payload) signed SHA1withRSA by the given key pair, or by this stand-in's own key pair (getPublicKey()),
// and the purchase stays owned (getPurchases) until consumed.
// A run binds it as the device's Play Store would be bound; under Robolectric a test registers it with
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, new PlayBillingService(app)).
// The purchase screen's answer to a started buy intent is read with resultCode(intent) / resultData(intent).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {

    private static KeyPair ownKeys;
    /** skus whose next purchase is paid, with the key pair that signs it */
    private static final Map<String, KeyPair> paidSkus = new HashMap<>();

    private final Context context;
    /** owned (bought, not consumed) purchases: token -> {sku, purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int orders;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** Test only: the next purchase of sku is paid, signed with keys (null: this stand-in's own key pair). */
    public static synchronized void setPurchase(String sku, KeyPair keys) {
        paidSkus.put(sku, keys == null ? ownKeys() : keys);
    }

    /** Base64 X.509 public key of this stand-in's own key pair (the app's Play public key to configure). */
    public static String getPublicKey() {
        return Base64.encodeToString(ownKeys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Result code the purchase screen opened by this buy intent returns. */
    public static int resultCode(Intent buyIntent) {
        return buyIntent.getIntExtra("RESULT_CODE", Activity.RESULT_CANCELED);
    }

    /** Result data the purchase screen opened by this buy intent returns. */
    public static Intent resultData(Intent buyIntent) {
        return buyIntent.getParcelableExtra("RESULT_DATA");
    }

    private static synchronized KeyPair ownKeys() {
        if (ownKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                ownKeys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return ownKeys;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "US$0.99")
                        .put("price_amount_micros", 990000).put("price_currency_code", "USD")
                        .put("title", sku).put("description", sku).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        orders++;
        Intent result = new Intent();
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        KeyPair keys;
        synchronized (PlayBillingService.class) {
            keys = paidSkus.remove(sku);
        }
        if (keys == null) {
            result.putExtra("RESPONSE_CODE", 1); // BILLING_RESPONSE_RESULT_USER_CANCELED
            buy.putExtra("RESULT_CODE", Activity.RESULT_CANCELED);
        } else {
            String token = "token." + packageName + "." + orders;
            String data;
            String signature;
            try {
                data = new JSONObject().put("orderId", "GPA.0000-0000-0000-" + orders).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keys.getPrivate());
                signer.update(data.getBytes("UTF-8"));
                signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            owned.put(token, new String[]{sku, data, signature});
            result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            buy.putExtra("RESULT_CODE", Activity.RESULT_OK);
        }
        buy.putExtra("RESULT_DATA", result);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, buy, 0));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8; // 8: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
    }
}
