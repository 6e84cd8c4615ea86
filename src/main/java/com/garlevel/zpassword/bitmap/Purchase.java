/*
 * Pairs a product sku with its purchase token; Inventory keys its map by the sku.
 */
package com.garlevel.zpassword.bitmap;

/** An owned in-app product */
public class Purchase {
    String sku;
    String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
