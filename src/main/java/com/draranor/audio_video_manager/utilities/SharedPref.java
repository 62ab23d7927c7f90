package com.draranor.audio_video_manager.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

/**
 * App state kept in the default SharedPreferences, one key per concept. Utilities reads and writes
 * the conversion counter through the same key.
 */
public class SharedPref {
    static final String COUNTER_KEY = "conversion_counter";
    private static final String RATE_US_COUNTER_KEY = "rate_us_counter";
    private static final String RATE_US_STATUS_KEY = "rate_us_status";
    private static final String SESSION_COUNT_KEY = "session_count";
    private static final String SESSION_COUNT_MODE_KEY = "session_count_mode";
    private static final String DEFAULT_SPEED_USE_COUNT_KEY = "default_speed_use_count";
    private static final String DEFAULT_SPEED_USE_COUNT_MODE_KEY = "default_speed_use_count_mode";
    private static final String MAIN_PAGE_ENTRY_COUNTER_KEY = "main_page_entry_counter";
    private static final String RECENT_PROCESSOR_TYPE_KEY = "recent_processor_type";
    private static final String BATCH_PROCESS_ACTIVE_KEY = "batch_process_active";
    private static final String SHOW_BATCH_BTN_GUIDE_KEY = "show_batch_btn_guide";
    private static final String MERGE_COMPLETE_KEY = "merge_complete_flag";

    /**
     * The purchase screen opens on sessions that are a multiple of this; it is a divisor, so it
     * is never 0. Each opening spaces the next one by 2 more sessions.
     */
    private static final int DEFAULT_SESSION_COUNT_MODE = 4;
    private static final int SESSION_COUNT_MODE_STEP = 2;
    /**
     * A free user gets the default speed while the count is not a multiple of the mode. The count
     * starts at 1 so that the very first use is allowed; each block raises the mode by 3.
     */
    private static final int DEFAULT_SPEED_USE_COUNT = 1;
    private static final int DEFAULT_SPEED_USE_COUNT_MODE = 3;

    static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getRateUsCounter(Context context) {
        return getPref(context).getInt(RATE_US_COUNTER_KEY, 0);
    }

    public static void updateRateUsCounter(Context context, int counter) {
        getPref(context).edit().putInt(RATE_US_COUNTER_KEY, counter).apply();
    }

    public static boolean getRateUsStatus(Context context) {
        return getPref(context).getBoolean(RATE_US_STATUS_KEY, false);
    }

    public static void updateRateUsStatus(Context context) {
        getPref(context).edit().putBoolean(RATE_US_STATUS_KEY, true).apply();
    }

    public static int getCounter(Context context) {
        return getPref(context).getInt(COUNTER_KEY, 0);
    }

    public static int getSessionCount(Context context) {
        return getPref(context).getInt(SESSION_COUNT_KEY, 0);
    }

    /**
     * -1 counts one more session; any other value is stored as given.
     */
    public static void updateSessionCount(Context context, int count) {
        if (count == -1) {
            count = getSessionCount(context) + 1;
        }
        getPref(context).edit().putInt(SESSION_COUNT_KEY, count).apply();
    }

    public static int getSessionCountMode(Context context) {
        return getPref(context).getInt(SESSION_COUNT_MODE_KEY, DEFAULT_SESSION_COUNT_MODE);
    }

    public static void updateSessionCountMode(Context context) {
        getPref(context).edit().putInt(SESSION_COUNT_MODE_KEY,
                getSessionCountMode(context) + SESSION_COUNT_MODE_STEP).apply();
    }

    public static int getDefaultSpeedUseCount(Context context) {
        return getPref(context).getInt(DEFAULT_SPEED_USE_COUNT_KEY, DEFAULT_SPEED_USE_COUNT);
    }

    /**
     * The caller passes the count it has just read, so one more use is stored; the reset with 0
     * gives 1, the starting count.
     */
    public static void updateDefaultSpeedUseCount(Context context, int count) {
        getPref(context).edit().putInt(DEFAULT_SPEED_USE_COUNT_KEY, count + 1).apply();
    }

    public static int getDefaultSpeedUseCountMode(Context context) {
        return getPref(context).getInt(DEFAULT_SPEED_USE_COUNT_MODE_KEY, DEFAULT_SPEED_USE_COUNT_MODE);
    }

    public static void updateDefaultSpeedUseCountMode(Context context) {
        getPref(context).edit().putInt(DEFAULT_SPEED_USE_COUNT_MODE_KEY,
                getDefaultSpeedUseCountMode(context) + DEFAULT_SPEED_USE_COUNT_MODE).apply();
    }

    public static int updateMPageEntryCounterFromSharedPref(Context context) {
        return getPref(context).getInt(MAIN_PAGE_ENTRY_COUNTER_KEY, 0);
    }

    public static void updateMPageEntryCounterToSharedPref(Context context) {
        getPref(context).edit().putInt(MAIN_PAGE_ENTRY_COUNTER_KEY, MetaData.MAIN_PAGE_ENTRY_COUNTER).apply();
    }

    /**
     * Null when nothing, or an unknown name, is stored.
     */
    public static ProcessorsFactory.ProcessorType getRecentProcessorType(Context context) {
        String name = getPref(context).getString(RECENT_PROCESSOR_TYPE_KEY, null);
        if (name == null) {
            return null;
        }
        try {
            return ProcessorsFactory.ProcessorType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void updateRecentProcessorType(Context context, ProcessorsFactory.ProcessorType type) {
        getPref(context).edit().putString(RECENT_PROCESSOR_TYPE_KEY, type.name()).apply();
    }

    public static boolean isBatchProcessActive(Context context) {
        return getPref(context).getBoolean(BATCH_PROCESS_ACTIVE_KEY, false);
    }

    public static void updateBatchProcessActiveStatus(Context context, boolean isActive) {
        getPref(context).edit().putBoolean(BATCH_PROCESS_ACTIVE_KEY, isActive).apply();
    }

    public static boolean canShowBatchBtnGuide(Context context) {
        return getPref(context).getBoolean(SHOW_BATCH_BTN_GUIDE_KEY, true);
    }

    public static void updateShowBatchBtnGuideStatus(Context context, boolean canShow) {
        getPref(context).edit().putBoolean(SHOW_BATCH_BTN_GUIDE_KEY, canShow).apply();
    }

    public static boolean getMergeCompleteFlag(Context context) {
        return getPref(context).getBoolean(MERGE_COMPLETE_KEY, false);
    }

    public static void updateMergeCompleteFlag(Context context, boolean isComplete) {
        getPref(context).edit().putBoolean(MERGE_COMPLETE_KEY, isComplete).apply();
    }
}
