// Stand-in for com.android.billingclient.util.BillingHelper (Google Play Billing library):
// only the warning log used by inAppPurchase.Security.
package com.android.billingclient.util;

import android.util.Log;

public class BillingHelper {

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
