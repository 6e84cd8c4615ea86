package com.garlevel.zpassword.bitmap;

import java.util.HashMap;
import java.util.Map;

/** The purchases the user owns, by sku */
public class Inventory {
    Map<String, Purchase> purchases = new HashMap<>();

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** Returns null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
