// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
