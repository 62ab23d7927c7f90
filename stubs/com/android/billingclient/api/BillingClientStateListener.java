// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing library).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
