/*
 * Holds the fixed keys, default values and index numbers that tie each ad-unit ID and upload
 * setting to a remote config key and a fallback value. getKey turns an index such as FAN_BANNER_ID
 * into a prefixed string key. getDefaults maps the same index to its fallback ID.
 * getRemoteConfigDefault puts both together into the key-to-default map given to remote config.
 * Both maps are built on first call and cached in static fields, so later calls return the same
 * instance.
 */
package com.draranor.audio_video_manager.adController;

import java.util.HashMap;

public class KPAdConstant {

    //Ad Source
    public static final int ADMOB = 11;
    public static final int FAN = 22;

    //ApplicationId Index
    public static final int FAN_APP_ID = 111;
    public static final int FAN_BANNER_ID = 112;
    public static final int FAN_INTERSTITIAL_ID = 113;
    public static final int FAN_NATIVE_ID = 114;
    public static final int FAN_REWARDED_ID = 115;
    public static final int FAN_NATIVE_BANNER_ID = 116;

    public static final int ADMOB_APP_ID = 222;
    public static final int ADMOB_BANNER_ID = 223;
    public static final int ADMOB_INTERSTITIAL_ID = 224;
    public static final int ADMOB_REWARDED_ID = 225;
    public static final int ADMOB_NATIVE_ID = 226;

    //DEFAULT VALUE
    public static final int DEFAULT_MAX_FILE_UPLOAD_COUNT = 1;
    public static final long DEFAULT_UPLOAD_LIMIT = 15000000; // 15MB
    public static final boolean DEFAULT_UPLOAD_FLAG = false;
    /**
     * Setting keys are used as they stand, without the source prefix that getKey adds to ad-unit
     * keys.
     */
    public static String uploadFlagKey = "upload_errored_file";

    public static String maxUploadLimitKey = "max_upload_limit_in_byte";

    public static String maxFileUploadCountKey = "max_upload_file";



    //AdType
    public static final String app_id_key = "app_id";
    public static final String banner_id_key = "banner_id";
    public static final String interstitial_id_key = "interstitial_id";
    public static final String native_banner_id_key = "native_banner_id";
    public static final String native_id_key = "native_id";
    public static  final String rewarded_id_key = "rewarded_video_id";
    public static final String show_native_ad_key = "show_native_ad";

    /**
     * Fallback for canShowNativeAd and the remote default for show_native_ad_key. It has no
     * initializer here, so it holds Java's default false unless it is assigned elsewhere.
     */
    public static boolean DEFAULT_CAN_SHOW_NATIVE_AD;
    public static String adPriorityKey = "v2a_ad_priority_google_first";
    private static boolean PRIORITY_ADMOB_FIRST = true;
    private static boolean PRIORITY_FAN_FIRST = !PRIORITY_ADMOB_FIRST;
    /**
     * Set to true, so the order tied to PRIORITY_ADMOB_FIRST applies when no fetched value is
     * stored.
     */
    public static final boolean DEFAULT_AD_PRIORITY = PRIORITY_ADMOB_FIRST;
    /**
     * Prefixes chosen by getKey(int, String) according to the source code.
     */
    private static final String fanAdIdPrefix = "v2a_fan_";
    private static final String admobAdIdPrefix = "v2a_admob_";

    /**
     * Fallback IDs returned by getDefaultValue and registered as remote defaults until a fetched
     * value is stored.
     */
    private static final String fanAppId = "YOUR_FAN_APP_ID";
    private static final String fanBannerId = "YOUR_FAN_BANNER_ID";
    private static final String fanInterstitialId = "YOUR_FAN_INTERSTITIAL_ID";
    private static final String fanNativeId = "YOUR_FAN_NATIVE_ID";
    private static final String fanRewardedVideoId = "VID_HD_16_9_46S_APP_INSTALL#YOUR_PLACEMENT_ID";
    private static final String fanNativeBannerId = "YOUR_FAN_NATIVE_BANNER_ID";

    private static final String admobAppId = "YOUR_ADMOB_APP_ID";
    private static final String admobBannerId = "YOUR_ADMOB_BANNER_ID";
    private static final String admobInterstitialId = "YOUR_ADMOB_INTERSTITIAL_ID";
    private static final String admobRewardedVideoId = "YOUR_ADMOB_REWARDED_VIDEO_ID";
    private static final String admobNativeAdId = "YOUR_ADMOB_NATIVE_AD_ID";

    /**
     * Lazily built caches that stay null until getDefaults or getRemoteConfigDefault first runs.
     */
    private static HashMap<Integer, String> defaults;
    private static HashMap<String, Object> defaultRemoteConfig;

    /**
     * Returns the fallback ID for an index. It returns null when the index is not one of the
     * eleven ID constants, because HashMap.get finds no entry.
     */
    public static String getDefaultValue(int indexId) {
        return getDefaults().get(indexId);
    }



    /**
     * Fills the index-to-ID map on the first call and returns the cached field afterwards. Callers
     * share this one instance, so a put on the returned map changes later lookups.
     */
    public static HashMap<Integer, String> getDefaults() {
        if (defaults != null)
            return defaults;

        defaults = new HashMap<Integer, String>();

        defaults.put(FAN_APP_ID, fanAppId);
        defaults.put(FAN_BANNER_ID, fanBannerId);
        defaults.put(FAN_INTERSTITIAL_ID, fanInterstitialId);
        defaults.put(FAN_NATIVE_ID, fanNativeId);
        defaults.put(FAN_REWARDED_ID, fanRewardedVideoId);
        defaults.put(FAN_NATIVE_BANNER_ID, fanNativeBannerId);

        defaults.put(ADMOB_APP_ID, admobAppId);
        defaults.put(ADMOB_BANNER_ID, admobBannerId);
        defaults.put(ADMOB_INTERSTITIAL_ID, admobInterstitialId);
        defaults.put(ADMOB_REWARDED_ID, admobRewardedVideoId);
        defaults.put(ADMOB_NATIVE_ID, admobNativeAdId);

        return defaults;
    }

    /**
     * Maps an ID index to its source and suffix, then defers to getKey(int, String). For example,
     * ADMOB_NATIVE_ID (226) sets sourceType ADMOB and key native_id_key, giving
     * "v2a_admob_native_id". An unknown index such as 999 returns the empty string without
     * building a key.
     */
    public static String getKey(int indexId) {
        String key = "";
        int sourceType = ADMOB;
        switch (indexId){
            case FAN_APP_ID:
                sourceType = FAN;
                key = app_id_key;
                break;
            case ADMOB_APP_ID:
                sourceType = ADMOB;
                key = app_id_key;
                break;
            case FAN_BANNER_ID:
                sourceType = FAN;
                key = banner_id_key;
                break;
            case ADMOB_BANNER_ID:
                sourceType = ADMOB;
                key = banner_id_key;
                break;
            case FAN_INTERSTITIAL_ID:
                sourceType = FAN;
                key = interstitial_id_key;
                break;
            case ADMOB_INTERSTITIAL_ID:
                sourceType = ADMOB;
                key = interstitial_id_key;
                break;
            // Rewarded and native indexes each share one case and pick their source by comparing
            // with the ADMOB constant.
            case FAN_REWARDED_ID:
            case ADMOB_REWARDED_ID:
                sourceType = (indexId == ADMOB_REWARDED_ID) ? ADMOB : FAN;
                key = rewarded_id_key;
                break;
            case FAN_NATIVE_ID:
            case ADMOB_NATIVE_ID:
                sourceType = (indexId == ADMOB_NATIVE_ID) ? ADMOB : FAN;
                key = native_id_key;
                break;
            case FAN_NATIVE_BANNER_ID:
                sourceType = FAN;
                key = native_banner_id_key;
                break;
            default:
                return "";
        }
        return getKey(sourceType, key);
    }

    public static String getKey(int sourceType, String sourceIdentifierKey){
        // Any sourceType other than ADMOB gets the FAN prefix, so 22 and 0 both yield keys
        // starting "v2a_fan_".
        String source = (sourceType == ADMOB) ? admobAdIdPrefix : fanAdIdPrefix;
        return source + sourceIdentifierKey;
    }

    /**
     * Reuses the cached map only when it is non-empty; otherwise it rebuilds it. The result has
     * sixteen entries: five settings held as Boolean, Long and Integer values under plain keys,
     * six FAN IDs and five ADMOB IDs under prefixed keys. That gives remote config a default for
     * every key KPAdIDRetriever reads.
     */
    public static HashMap<String, Object> getRemoteConfigDefault(){
        if (defaultRemoteConfig != null && defaultRemoteConfig.size() > 0)
            return defaultRemoteConfig;

        defaultRemoteConfig = new HashMap<>();
        // Priority
        defaultRemoteConfig.put(adPriorityKey, DEFAULT_AD_PRIORITY);

        //show native ad
        defaultRemoteConfig.put(show_native_ad_key, DEFAULT_CAN_SHOW_NATIVE_AD);

       // upload configuration
        defaultRemoteConfig.put(maxUploadLimitKey, DEFAULT_UPLOAD_LIMIT);
        // The limit above goes in as a Long and this count as an Integer. KPAdIDRetriever reads
        // both back as strings and parses them, so each must remain a whole number.
        defaultRemoteConfig.put(maxFileUploadCountKey, DEFAULT_MAX_FILE_UPLOAD_COUNT);
        defaultRemoteConfig.put(uploadFlagKey, DEFAULT_UPLOAD_FLAG);

        //Facebook IDs
        defaultRemoteConfig.put(getKey(FAN_APP_ID), fanAppId);
        defaultRemoteConfig.put(getKey(FAN_BANNER_ID), fanBannerId);
        defaultRemoteConfig.put(getKey(FAN_INTERSTITIAL_ID), fanInterstitialId);
        defaultRemoteConfig.put(getKey(FAN_NATIVE_ID), fanNativeId);
        defaultRemoteConfig.put(getKey(FAN_NATIVE_BANNER_ID), fanNativeBannerId);
        defaultRemoteConfig.put(getKey(FAN_REWARDED_ID), fanRewardedVideoId);

        //ADMOB IDS
        defaultRemoteConfig.put(getKey(ADMOB_APP_ID), admobAppId);
        defaultRemoteConfig.put(getKey(ADMOB_BANNER_ID), admobBannerId);
        defaultRemoteConfig.put(getKey(ADMOB_INTERSTITIAL_ID), admobInterstitialId);
        defaultRemoteConfig.put(getKey(ADMOB_REWARDED_ID), admobRewardedVideoId);
        defaultRemoteConfig.put(getKey(ADMOB_NATIVE_ID), admobNativeAdId);

        return defaultRemoteConfig;
    }
}
