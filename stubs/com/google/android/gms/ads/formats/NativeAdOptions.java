// Stand-in for com.google.android.gms.ads.formats.NativeAdOptions (Google Mobile Ads SDK).
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
