/*
 * Copies ad-unit IDs and the upload and ad settings from Firebase Remote Config into the app's
 * default SharedPreferences, then serves them back from there. initFirebaseConfig runs on a new
 * thread, applies the fetch interval and the KPAdConstant defaults, then calls fetchAdUpdateInfo
 * to fetch and activate. When new values are activated, parseIds writes each one to preferences on
 * another thread. The public getters only read preferences with KPAdConstant fallbacks, so they
 * return defaults until a fetch has succeeded and been parsed, and they still work if Firebase is
 * never set up.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.TimeUnit;

public class KPAdIDRetriever {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static KPAdIDRetriever kpAdIDRetriever;
    /**
     * Assigned on the thread started by initFirebaseConfig. getString and getBool depend on it, so
     * the parse steps must only run after that setup.
     */
    private FirebaseRemoteConfig mRemoteConfig;
    private final String TAG = "AD_ID_RETRIEVER";


    /**
     * Private so that instances come only from getInstance.
     */
    private KPAdIDRetriever() {

    }

    public static KPAdIDRetriever getInstance() {
        if (kpAdIDRetriever == null)
            kpAdIDRetriever = new KPAdIDRetriever();
        return kpAdIDRetriever;
    }




    /**
     * Builds the same prefixed key that parseAdIds writes, so a fetched ID replaces the fallback
     * once stored. For example, FAN_BANNER_ID reads "v2a_fan_banner_id" and falls back to the FAN
     * banner default. An unknown idType gives key "" and a null fallback.
     */
    public String getId(Context context, int idType) {
        String key = KPAdConstant.getKey(idType);
        String defaultVal = KPAdConstant.getDefaultValue(idType);
        return getIdFromPref(context, key, defaultVal);
    }

    /**
     * Reads what parseUploadFlag stored, or DEFAULT_UPLOAD_FLAG before any parse.
     */
    public boolean canUploadErroredFile(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KPAdConstant.uploadFlagKey, KPAdConstant.DEFAULT_UPLOAD_FLAG);
    }

    /**
     * Stored with putInt by parseMaxFileUploadCount; the fallback is 1.
     */
    public int getMaxUploadFileCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KPAdConstant.maxFileUploadCountKey, KPAdConstant.DEFAULT_MAX_FILE_UPLOAD_COUNT);
    }


    /**
     * Byte limit stored with putLong by parseMaxUploadLimit; the fallback is 15000000.
     */
    public long getMaxUploadLimit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KPAdConstant.maxUploadLimitKey, KPAdConstant.DEFAULT_UPLOAD_LIMIT);
    }



    /**
     * Does the Firebase work off the calling thread. If no Firebase app exists, it returns without
     * setting mRemoteConfig, and every getter stays on its defaults. Settings and defaults are
     * applied before fetchAdUpdateInfo, so keys missing remotely still resolve to KPAdConstant
     * values.
     */
    public void initFirebaseConfig(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FirebaseApp.getApps(activity).isEmpty()) {
                    return;
                }
                mRemoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .setMinimumFetchIntervalInSeconds(getFetchInterval())
                        .build();
                //firebase setting
                mRemoteConfig.setConfigSettings(configSettings);
                //remote config default
                mRemoteConfig.setDefaults(KPAdConstant.getRemoteConfigDefault());
                // fetch firebase database
                fetchAdUpdateInfo(activity);
            }
        }).start();
    }

    /**
     * Starts initialization instead when the handle is not yet set; that path calls back here once
     * the handle is assigned. The listener is registered with the activity, so the Tasks API
     * scopes it to that activity's lifecycle.
     */
    private void fetchAdUpdateInfo(final Activity activity) {
        if (mRemoteConfig == null) {
            initFirebaseConfig(activity);
            return;
        }
        mRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                try {
                    // Parses only when the task succeeded and reports true, meaning newly fetched
                    // values were activated. Otherwise the stored preferences keep their earlier
                    // values, and any exception in this block is caught and ignored.
                    if (task.isSuccessful()) {
                        if (task.getResult()) {
                            // save in local storage
                            parseIds(activity);

                        }
                    }
                } catch (Exception e) {

                }
            }
        });

    }
    private String getString(String key) {
        return mRemoteConfig.getString(key);
    }

    private boolean getBool(String key) {
        return mRemoteConfig.getBoolean(key);
    }


    /**
     * 12 hours, which is 43200 seconds, as the minimum gap between fetches.
     */
    private long getFetchInterval() {
        return TimeUnit.HOURS.toSeconds(12);
    }





    /**
     * Runs the parse steps in order on a new thread, since each write uses a synchronous commit.
     * The two limit steps parse strings, so a non-numeric remote value throws there and the steps
     * after it are skipped in that run.
     */
    private void parseIds(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                parseAdIds(context, KPAdConstant.ADMOB);
                parseAdIds(context, KPAdConstant.FAN);
                parseAdPriority(context);
                //parse upload flag
                parseUploadFlag(context);
                parseMaxUploadLimit(context);
                parseMaxFileUploadCount(context);
                parseShowNativeAdOrNot(context);
            }
        }).start();
    }

    private void parseShowNativeAdOrNot(Context context) {
        boolean shouldShowNativeAd = getBool(KPAdConstant.show_native_ad_key);
        writeBoolInPref(context, KPAdConstant.show_native_ad_key, shouldShowNativeAd);
    }

    /**
     * sourceType is the ad source, ADMOB or FAN.
     */
    private void parseAdIds(Context context, int sourceType) {
        // Each key is the source prefix plus a suffix, such as "v2a_admob_app_id" for ADMOB,
        // matching what getId reads.
        String appKey = KPAdConstant.getKey(sourceType, KPAdConstant.app_id_key);
        String bannerKey = KPAdConstant.getKey(sourceType, KPAdConstant.banner_id_key);
        String interstitialKey = KPAdConstant.getKey(sourceType, KPAdConstant.interstitial_id_key);
        String nativeKey = KPAdConstant.getKey(sourceType, KPAdConstant.native_id_key);
        String nativeBannerKey = KPAdConstant.getKey(sourceType, KPAdConstant.native_banner_id_key);
        String rewardedKey = KPAdConstant.getKey(sourceType, KPAdConstant.rewarded_id_key);

        // getString returns the active remote value, or the default registered from
        // getRemoteConfigDefault when the remote has none.
        String appId = getString(appKey);
        String bannerId = getString(bannerKey);
        String interstitialId = getString(interstitialKey);
        String rewardedId = getString(rewardedKey);
        String nativeId = getString(nativeKey);

        writeStringInPref(context, appKey, appId);
        writeStringInPref(context, bannerKey, bannerId);
        writeStringInPref(context, interstitialKey, interstitialId);
        writeStringInPref(context, rewardedKey, rewardedId);
        writeStringInPref(context, nativeKey, nativeId);

        // native banner ads exist only for FAN
        if (sourceType == KPAdConstant.FAN) {
            String nativeBannerId = getString(nativeBannerKey);
            writeStringInPref(context, nativeBannerKey, nativeBannerId);
        }

    }

    private void parseUploadFlag(Context context) {
        boolean flag= getBool(KPAdConstant.uploadFlagKey);
        writeBoolInPref(context, KPAdConstant.uploadFlagKey, flag);
    }

    private void parseMaxUploadLimit(Context context) {
        // The Long default comes back from getString in string form, such as "15000000", so
        // parseLong turns it back into the same number.
        long maxUploadLimit= Long.parseLong(getString(KPAdConstant.maxUploadLimitKey));
        writeLongInPref(context, KPAdConstant.maxUploadLimitKey, maxUploadLimit);
    }

    private void parseMaxFileUploadCount(Context context) {
        // The Integer default 1 comes back as "1"; a value outside int range makes parseInt throw.
        int maxFileUploadCount= Integer.parseInt(getString(KPAdConstant.maxFileUploadCountKey));
        writeIntInPref(context, KPAdConstant.maxFileUploadCountKey, maxFileUploadCount);

    }

    /**
     * Stores the flag under the same key getAdPriority reads, where true matches
     * DEFAULT_AD_PRIORITY.
     */
    private void parseAdPriority(Context context) {
        boolean priority = getBool(KPAdConstant.adPriorityKey);
        writeBoolInPref(context, KPAdConstant.adPriorityKey, priority);
    }

    public boolean getAdPriority(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KPAdConstant.adPriorityKey, KPAdConstant.DEFAULT_AD_PRIORITY);
    }

    public boolean canShowNativeAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KPAdConstant.show_native_ad_key, KPAdConstant.DEFAULT_CAN_SHOW_NATIVE_AD);
    }

    /**
     * Returns the stored string, or defaultVal when the key has never been written.
     */
    private String getIdFromPref(Context context, String key, String defaultVal) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultVal);
    }


    /**
     * commit writes synchronously and its result is ignored; these helpers run on the parse
     * thread.
     */
    private void writeStringInPref(Context context, String key, String val) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(key, val).commit();
    }

    private void writeLongInPref(Context context, String key, long val) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong(key, val).commit();
    }

    private void writeBoolInPref(Context context, String key, boolean val) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(key, val).commit();
    }

    private void writeIntInPref(Context context, String key, int val) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(key, val).commit();
    }
}
