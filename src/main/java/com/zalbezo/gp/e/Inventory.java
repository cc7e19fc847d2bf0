/*
 * Maps each sku to its purchase. addPurchase is package-private, so only code in this package
 * fills the map, and a later purchase with the same sku replaces the earlier one.
 */
package com.zalbezo.gp.e;

import java.util.HashMap;
import java.util.Map;

/**
 * 已拥有（购买了但还未消耗）的商品，按 sku 存放
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
