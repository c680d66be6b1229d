/*
 * Pairs a sku with its purchase token; BillingHelper builds these from the store's answers, and
 * Inventory keys them by getSku.
 */
package com.dralelor.chatapp.chatapplication.billing;

/**
 * A product the user paid for: its sku and the store's purchase token.
 */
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
