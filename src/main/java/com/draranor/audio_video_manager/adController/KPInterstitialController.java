/*
 * Keeps at most one interstitial load running and tries the sources in the priority order from the
 * Builder, moving to the next source in each failure callback. Each counted event raises a counter
 * that is saved to the default shared preferences. updateEventCounterFromSharedPref reads it back;
 * without that call, counting starts from zero. When the counter reaches adShowPolicy and an ad is
 * ready, the ad is shown and the count resets. Every event also calls preload, so a new ad is
 * fetched once none is ready.
 */
package com.draranor.audio_video_manager.adController;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one interstitial preloaded and shows it on every adShowPolicy-th counted event. Loading
 * tries the networks in priority order, the next one after a failure; the event counter is
 * persisted. Everything runs on the application context, so showing needs no Activity.
 */
public class KPInterstitialController {
    /**
     * The key under which the counter is kept in the default shared preferences, so it survives
     * restarts.
     */
    private static final String EVENT_COUNTER_KEY = "KP_INTERSTITIAL_EVENT_COUNTER";
    private static final int ADMOB_INTERSTITIAL = 1;
    private static final int FAN_INTERSTITIAL = 2;

    private final Context appContext;
    private final String admobInterstitialId;
    private final String fanInterstitialId;
    private final int adShowPolicy;
    /**
     * Both ids with Admob first give [1, 2]; only a FAN id gives [2].
     */
    private final List<Integer> sources = new ArrayList<>();
    private InterstitialAd admobInterstitialAd;
    private com.facebook.ads.InterstitialAd fanInterstitialAd;
    /**
     * True from preload until a source loads or the list runs out, so repeated events do not start
     * parallel loads.
     */
    private boolean loading;
    private int eventCounter;

    private KPInterstitialController(Builder builder) {
        // The application context outlives any Activity, so ads built with it can be kept across
        // screens.
        appContext = builder.context.getApplicationContext();
        admobInterstitialId = builder.admobInterstitialId;
        fanInterstitialId = builder.fanInterstitialId;
        adShowPolicy = builder.adShowPolicy;
        List<Integer> admob = new ArrayList<>();
        List<Integer> fan = new ArrayList<>();
        if (!TextUtils.isEmpty(admobInterstitialId)) admob.add(ADMOB_INTERSTITIAL);
        if (!TextUtils.isEmpty(fanInterstitialId)) fan.add(FAN_INTERSTITIAL);
        boolean admobFirst = builder.adPriorityPolicy == ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST;
        sources.addAll(admobFirst ? admob : fan);
        sources.addAll(admobFirst ? fan : admob);
    }

    public void updateEventCounterFromSharedPref(Context context) {
        eventCounter = PreferenceManager.getDefaultSharedPreferences(context).getInt(EVENT_COUNTER_KEY, 0);
    }

    /**
     * Counts one event. From the adShowPolicy-th event on, a loaded ad is shown and the count
     * starts again; with nothing loaded nothing is shown and a load starts.
     */
    public void onRequestToShowInterstitialAd(Context context) {
        eventCounter++;
        // With adShowPolicy 3, the first two events only count. On the third, a ready ad is shown
        // and the count returns to 0. With no ad ready, the count stays at 3 and the next event
        // that finds an ad shows it. The && keeps showLoadedAd from running below the threshold.
        if (eventCounter >= adShowPolicy && showLoadedAd()) {
            eventCounter = 0;
        }
        // Saved on every event, shown or not, so progress toward the next ad persists.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(EVENT_COUNTER_KEY, eventCounter).apply();
        // preload returns at once when a load is running or an ad is ready.
        preload();
    }

    /**
     * The caller has already checked its own counter; a loaded Admob ad is shown, otherwise one
     * is loaded for next time.
     */
    public void showAdmobInterstitialAd(Context context, int counter) {
        // Only the Admob ad is considered here, so a ready FAN ad waits for the counted path.
        if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
            admobInterstitialAd.show();
        }
        preload();
    }

    private boolean isAdLoaded() {
        return (admobInterstitialAd != null && admobInterstitialAd.isLoaded())
                || (fanInterstitialAd != null && fanInterstitialAd.isAdLoaded());
    }

    /**
     * Admob is checked before FAN whatever the priority order. FAN's show result is passed on, so
     * a refused show keeps the counter from resetting.
     */
    private boolean showLoadedAd() {
        if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
            admobInterstitialAd.show();
            return true;
        }
        if (fanInterstitialAd != null && fanInterstitialAd.isAdLoaded()) {
            return fanInterstitialAd.show();
        }
        return false;
    }

    private void preload() {
        if (loading || isAdLoaded()) {
            return;
        }
        loading = true;
        // Always starts again from the first source, so each fresh load prefers the top-priority
        // network.
        loadFrom(0);
    }

    private void loadFrom(final int position) {
        if (position >= sources.size()) {
            // Every source has failed, or none was configured. Clearing the flag lets the next
            // event try again.
            loading = false;
            return;
        }
        if (sources.get(position) == ADMOB_INTERSTITIAL) {
            // Each attempt replaces the previous ad object, and its listener is bound to this
            // attempt's position.
            admobInterstitialAd = new InterstitialAd(appContext);
            admobInterstitialAd.setAdUnitId(admobInterstitialId);
            admobInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    KPUtils.validateClick(appContext);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loadFrom(position + 1);
                }

                @Override
                public void onAdLoaded() {
                    // A success ends the walk, and isAdLoaded stays true until the ad is shown.
                    loading = false;
                }
            });
            admobInterstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            fanInterstitialAd = new com.facebook.ads.InterstitialAd(appContext, fanInterstitialId);
            fanInterstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    loadFrom(position + 1);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    loading = false;
                }

                @Override
                public void onAdClicked(Ad ad) {
                    KPUtils.validateClick(appContext);
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            fanInterstitialAd.loadAd();
        }
    }

    /**
     * Implemented by FullScreenAd to show a wait dialog while an ad is being prepared.
     */
    public interface AdPreloadTaskListener {
        void showWaitDialog(Context context);

        void dismissWaitDialog();
    }

    public static class Builder {
        private final Context context;
        private String admobInterstitialId;
        private String fanInterstitialId;
        /**
         * With the default of 1, a ready ad is shown on every event. Values of 0 or less act the
         * same, since the counter is at least 1 when compared.
         */
        private int adShowPolicy = 1;
        private int adPriorityPolicy = ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdmobInterstitialId(String admobInterstitialId) {
            this.admobInterstitialId = admobInterstitialId;
            return this;
        }

        public Builder setFanInterstitialId(String fanInterstitialId) {
            this.fanInterstitialId = fanInterstitialId;
            return this;
        }

        public Builder setAdShowPolicy(int adShowPolicy) {
            this.adShowPolicy = adShowPolicy;
            return this;
        }

        public Builder setAdPriorityPolicy(int adPriorityPolicy) {
            this.adPriorityPolicy = adPriorityPolicy;
            return this;
        }

        public KPInterstitialController build() {
            return new KPInterstitialController(this);
        }
    }
}
