// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Google Play Billing library).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
