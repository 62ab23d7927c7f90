/*
 * Counts ad clicks that come too close together. Each validated click is timed against the
 * previous one, and every third click that lands within five minutes of the one before it stores a
 * disable time. That time keeps isAdDisabledForSuspiciousAct true for the next 24 hours. The last
 * click time, the suspicious count and the disable time all live in the default SharedPreferences,
 * so they survive restarts. getInstance lazily creates one shared object.
 */
package com.cyvirex.promolab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

public class KpAdActivityMonitor {
    private static final String TAG = "AD_ACTIVITY_MONITOR" ;
    private static final int MAX_SUSPICIOUS_ACTIVITY = 3 ;
    private static final int MIN_ADD_CLICK_INTERVAL = 5;
    private static final long TEN_MIN = 10;
    private static final long TEST_TIME = 5;
    private static KpAdActivityMonitor adActivityMonitor;
    private static final long MAX_HOUR_TO_REMAIN_DISABLE = 24;

    private static final long MAX_TIME_TO_REMAIN_DISABLE_IN_DEBUG = TimeUnit.MINUTES.toMillis(5);
    private static final long MAX_TIME_TO_REMAIN_DISABLE = TimeUnit.HOURS.toMillis(MAX_HOUR_TO_REMAIN_DISABLE);

    private KpAdActivityMonitor(){

    }

    /**
     * Only records when ads were disabled; the 24-hour length is applied later by
     * isAdDisabledForSuspiciousAct.
     */
    private void disableAdFor24Hours(Context context,Long disableTime){
        updateAdDisableTime(context,disableTime);
    }

    private Long getAdDisableTime(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("AD_DISABLED_AT",0);

    }


    /**
     * The default lies ten minutes in the past, so the first recorded click falls outside the
     * five-minute window and never counts as suspicious.
     */
    private Long getDefaultLastAdActivity(){
        Long now = System.currentTimeMillis();
        return now-TimeUnit.MINUTES.toMillis(TEN_MIN);
    }

    public static KpAdActivityMonitor getInstance(){
        if (adActivityMonitor == null) {
            adActivityMonitor = new KpAdActivityMonitor();
        }
        return adActivityMonitor;
    }

    private Long getLastAdActivity(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("LAST_AD_ACTIVITY",getDefaultLastAdActivity());

    }

    private int getSuspiciousActCount(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("SUS_ACTIVITY_COUNT",0);

    }


    /**
     * True while less than 24 hours have passed since AD_DISABLED_AT. With nothing stored, the
     * default of 0 makes the difference huge, so ads start enabled. For example, disabled at T and
     * checked at T+3h gives true; checked at T+25h gives false.
     */
    public boolean isAdDisabledForSuspiciousAct(Context context){
        Long now = System.currentTimeMillis();
        Long adDisableTime = getAdDisableTime(context);
        return (now-adDisableTime) < MAX_TIME_TO_REMAIN_DISABLE;
    }

    private void takeAction(Context context,Long time) {

        disableAdFor24Hours(context,time);
    }


    private void updateAdDisableTime(Context context,Long val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously; validateAdClick calls these setters from its worker thread.
        prefs.edit().putLong("AD_DISABLED_AT",val).commit();

    }

    private void updateLastAdActivity(Context context, Long val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("LAST_AD_ACTIVITY",val).commit();
    }


    private void updateSuspiciousActCount(Context context, int countVal){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit().putInt("SUS_ACTIVITY_COUNT",countVal).commit();
    }






    public void validateAdClick(final Context context){


            // Each click starts its own thread, so the method returns at once and callers cannot
            // wait for the result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One click at a time, so two quick clicks cannot both read the same count.
                    synchronized (KpAdActivityMonitor.this) {
                        Long now = System.currentTimeMillis();
                        Long lastAdActivity = getLastAdActivity(context);
                        int suspiciousClickCount = getSuspiciousActCount(context);
                        // Clicks at 0, 2, 4 and 6 minutes: the first is ten minutes past the
                        // default and does not count, the next three raise the count to 1, 2 and
                        // 3, and the third of those disables ads at the 6-minute mark.
                        if( (now - lastAdActivity) < TimeUnit.MINUTES.toMillis(MIN_ADD_CLICK_INTERVAL)){
                            suspiciousClickCount++;
                            // The count is never reset, so ads are disabled again at counts 3, 6,
                            // 9 and so on.
                            if((suspiciousClickCount %MAX_SUSPICIOUS_ACTIVITY)==0){
                                takeAction(context,now);
                            }
                            updateSuspiciousActCount(context,suspiciousClickCount);
                        }
                        // Every click updates the last time, so the five-minute gap is always
                        // measured from the latest click, suspicious or not.
                        updateLastAdActivity(context,now);
                    }

                }
            }).start();



    }


}
