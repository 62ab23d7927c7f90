// Test code only: loads products and purchases into the Google Play Billing stand-in, whose
// store is otherwise empty, so that every user of the app is unpaid.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.inAppPurchases;
import static com.android.billingclient.api.BillingClient.products;
import static com.android.billingclient.api.BillingClient.subscriptions;

public final class TestStore {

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
