/*
 * Builds an ordered list of banner sources from the ad unit ids given to the Builder, leaving out
 * any source whose id is empty. It then walks that list through load callbacks: each failure asks
 * the next source, the first success goes into the holder, and running off the end loads the
 * cross-promo banner instead. The destroyed flag is checked at each step, so callbacks that arrive
 * after onBannerDestroy change nothing. Pause and resume reach only the Admob view.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cyvirex.promolab.MRCrossBannerController;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one banner into a holder: the networks are asked one after another in the priority order
 * (Admob first for AD_PRIORITY_POLICY_ADMOB_FIRST, FAN first otherwise; FAN's native banner right
 * after its banner), the first that loads is shown, and when all fail the holder gets the
 * cross-promo banner.
 */
public class KPBannerController {
    /**
     * Codes stored in sources. The switch in requestFrom maps each code back to its loader.
     */
    private static final int ADMOB_BANNER = 1;
    private static final int FAN_BANNER = 2;
    private static final int FAN_NATIVE_BANNER = 3;

    private final Activity activity;
    private final String admobBannerId;
    private final String fanBannerId;
    private final String fanNativeBannerId;
    private final ViewGroup bannerHolder;
    /**
     * Filled once in the constructor. With all three ids set, Admob first gives [1, 2, 3] and FAN
     * first gives [2, 3, 1].
     */
    private final List<Integer> sources = new ArrayList<>();
    private AdView admobAdView;
    private com.facebook.ads.AdView fanAdView;
    private NativeBannerAd fanNativeBannerAd;
    private boolean destroyed;

    private KPBannerController(Builder builder) {
        activity = builder.activity;
        admobBannerId = builder.admobBannerId;
        fanBannerId = builder.fanBannerId;
        fanNativeBannerId = builder.fanNativeBannerId;
        // The Builder accepts any View, but a holder that is not a ViewGroup makes this cast throw
        // inside build.
        bannerHolder = (ViewGroup) builder.bannerHolder;
        List<Integer> admob = new ArrayList<>();
        List<Integer> fan = new ArrayList<>();
        if (!TextUtils.isEmpty(admobBannerId)) admob.add(ADMOB_BANNER);
        if (!TextUtils.isEmpty(fanBannerId)) fan.add(FAN_BANNER);
        if (!TextUtils.isEmpty(fanNativeBannerId)) fan.add(FAN_NATIVE_BANNER);
        // Any policy value other than ADMOB_FIRST puts the FAN sources first.
        boolean admobFirst = builder.adPriorityPolicy == ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST;
        sources.addAll(admobFirst ? admob : fan);
        sources.addAll(admobFirst ? fan : admob);
    }

    public void requestBannerAds() {
        // Starts the walk at the first source. Every later step runs from an ad callback.
        requestFrom(0);
    }

    /**
     * Asks the source at this position; its failure callback asks the next one.
     */
    private void requestFrom(final int position) {
        if (destroyed) {
            return;
        }
        if (position >= sources.size()) {
            // With no ids set the list is empty, so the cross-promo banner loads at once.
            new MRCrossBannerController(activity).loadMRBannerController(bannerHolder);
            return;
        }
        switch (sources.get(position)) {
            case ADMOB_BANNER:
                // The listener captures the next position, so a failure continues the walk from
                // where this source stopped.
                loadAdmobBanner(position + 1);
                break;
            case FAN_BANNER:
                loadFanBanner(position + 1);
                break;
            // Handles FAN_NATIVE_BANNER, the only other code the constructor can add.
            default:
                loadFanNativeBanner(position + 1);
        }
    }

    private void loadAdmobBanner(final int next) {
        admobAdView = new AdView(activity);
        admobAdView.setAdSize(AdSize.BANNER);
        admobAdView.setAdUnitId(admobBannerId);
        admobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                KPUtils.validateClick(activity.getApplicationContext());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                requestFrom(next);
            }

            @Override
            public void onAdLoaded() {
                // showInHolder checks destroyed, so a load that completes after destroy is not
                // shown.
                showInHolder(admobAdView);
            }
        });
        admobAdView.loadAd(new AdRequest.Builder().build());
    }

    private void loadFanBanner(final int next) {
        fanAdView = new com.facebook.ads.AdView(activity, fanBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        fanAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                requestFrom(next);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                showInHolder(fanAdView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                KPUtils.validateClick(activity.getApplicationContext());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        fanAdView.loadAd();
    }

    private void loadFanNativeBanner(final int next) {
        fanNativeBannerAd = new NativeBannerAd(activity, fanNativeBannerId);
        fanNativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                requestFrom(next);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (!destroyed) {
                    // fanNativeBannerAd is set to null by onBannerDestroy, so the flag is checked
                    // before render uses it.
                    showInHolder(NativeBannerAdView.render(activity, fanNativeBannerAd, NativeBannerAdView.Type.HEIGHT_50));
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                KPUtils.validateClick(activity.getApplicationContext());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        fanNativeBannerAd.loadAd();
    }

    /**
     * The holder may still show a cross-promo banner, so it is cleared first.
     */
    private void showInHolder(View adView) {
        if (destroyed) {
            return;
        }
        bannerHolder.removeAllViews();
        bannerHolder.addView(adView);
    }

    public void onBannerPause() {
        // This field is null until the Admob source has been tried, and again after destroy.
        if (admobAdView != null) {
            admobAdView.pause();
        }
    }

    public void onBannerResume() {
        if (admobAdView != null) {
            admobAdView.resume();
        }
    }

    /**
     * Safe to call more than once; callbacks still pending afterwards are ignored.
     */
    public void onBannerDestroy() {
        // Set first so that callbacks arriving during or after the teardown return early in
        // requestFrom and showInHolder.
        destroyed = true;
        if (admobAdView != null) {
            admobAdView.destroy();
            admobAdView = null;
        }
        if (fanAdView != null) {
            fanAdView.destroy();
            fanAdView = null;
        }
        if (fanNativeBannerAd != null) {
            fanNativeBannerAd.destroy();
            fanNativeBannerAd = null;
        }
    }

    public static class Builder {
        private final Activity activity;
        private String admobBannerId;
        private String fanBannerId;
        private String fanNativeBannerId;
        /**
         * Admob comes first unless setAdPriorityPolicy says otherwise. Ids left unset count as
         * empty, and their sources are skipped.
         */
        private int adPriorityPolicy = ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST;
        private View bannerHolder;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAdmobBannerId(String admobBannerId) {
            this.admobBannerId = admobBannerId;
            return this;
        }

        public Builder setFanBannerId(String fanBannerId) {
            this.fanBannerId = fanBannerId;
            return this;
        }

        public Builder setFanNativeBannerId(String fanNativeBannerId) {
            this.fanNativeBannerId = fanNativeBannerId;
            return this;
        }

        public Builder setAdPriorityPolicy(int adPriorityPolicy) {
            this.adPriorityPolicy = adPriorityPolicy;
            return this;
        }

        public Builder setBannerHolder(View bannerHolder) {
            this.bannerHolder = bannerHolder;
            return this;
        }

        /**
         * build loads nothing; requestBannerAds must be called afterwards.
         */
        public KPBannerController build() {
            return new KPBannerController(this);
        }
    }
}
