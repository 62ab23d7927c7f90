// Test-only hook of the Google Play Billing stand-in (the library has no such class). The
// stand-in store starts empty: it knows no products and no purchases, so every user is unpaid.
// Only test code fills it; the app never calls this class.
package com.android.billingclient.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TestStore {
    static final List<SkuDetails> products = new CopyOnWriteArrayList<>();
    static final List<Purchase> inAppPurchases = new CopyOnWriteArrayList<>();
    static final List<Purchase> subscriptions = new CopyOnWriteArrayList<>();

    private TestStore() {
    }

    public static void addProduct(SkuDetails skuDetails) {
        products.add(skuDetails);
    }

    public static void addPurchase(String skuType, Purchase purchase) {
        (BillingClient.SkuType.SUBS.equals(skuType) ? subscriptions : inAppPurchases).add(purchase);
    }

    public static void clear() {
        products.clear();
        inAppPurchases.clear();
        subscriptions.clear();
    }
}
