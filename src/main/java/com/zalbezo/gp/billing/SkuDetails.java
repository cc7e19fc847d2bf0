/*
 * Wraps one product's JSON description: the constructor parses the string once, keeping the raw
 * text for toString and the productId value for getProductId.
 */
package com.zalbezo.gp.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final String productId;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject object = new JSONObject(this.json);
        // When a key is missing, optString and optLong return defaults instead of throwing, so
        // only malformed JSON makes the constructor throw JSONException.
        this.productId = object.optString("productId");
        object.optString("type");
        object.optString("price");
        object.optLong("price_amount_micros");
        object.optString("price_currency_code");
        object.optString("title");
        object.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
