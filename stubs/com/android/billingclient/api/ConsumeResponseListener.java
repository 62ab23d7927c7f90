// Stand-in for com.android.billingclient.api.ConsumeResponseListener (Google Play Billing library).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
