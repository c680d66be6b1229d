/*
 * Holds the owned products keyed by sku, in the order they were added; adding the same sku again
 * replaces the entry but keeps its original position.
 */
package com.dralelor.chatapp.chatapplication.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products the user owns, by sku.
 */
public class Inventory {
    Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** A new list of the purchases, which the caller may change. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }
}
