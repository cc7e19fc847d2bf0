/*
 * Parses the purchase JSON once in the constructor into final fields, and keeps the raw string and
 * the signature exactly as received.
 */
package com.zalbezo.gp.e;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔 Google Play 购买：结算服务返回的 INAPP_PURCHASE_DATA（原始 JSON）及其签名
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Invalid JSON throws JSONException out of the constructor; BillingHelper turns that into
        // HELPER_BAD_RESPONSE.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString returns an empty string for a missing key, so an absent field shows up as
        // empty rather than null.
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        // Prefers token, falls back to purchaseToken, and then to an empty string, which
        // consumeAsync treats as a missing token.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase:" + originalJson;
    }
}
