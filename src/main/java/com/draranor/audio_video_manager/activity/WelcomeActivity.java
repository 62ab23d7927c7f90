/*
 * Shows a one-second splash and then opens the batch list when a batch is marked active in shared
 * preferences, or the option selector otherwise. When launched with a "dl" extra from a push
 * message, it skips the splash and session counting, opens the link in a view intent and finishes
 * at once.
 */
package com.draranor.audio_video_manager.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.pushNotification.KPCrossUtils;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;

public class WelcomeActivity extends AppCompatActivity {
    Handler splashHandler;
    private Intent resultIntent;
    /**
     * Splash delay in milliseconds.
     */
    private int SPLASH_TIME_OUT = 1000;
    private String download_link = "";
    boolean splashDone = false;

    private void fcmStartAction(String msg) {
        if (msg.contains("market:")) { // Play Store link
            String packageId = msg.substring(msg.indexOf("?id=") + 4, msg.length());
            if (packageId.contains("&")) {
                packageId = packageId.replace(msg.substring(msg.indexOf("&"), msg.length()), "");
            }
            // Returns without opening anything when the target is another app listed by
            // KPCrossUtils.getPkgAppsList.
            if (!packageId.equalsIgnoreCase(getApplicationContext().getPackageName())
                    && KPCrossUtils.getPkgAppsList(getApplicationContext(), true).contains(packageId))
                return;
        }
        Uri uri = Uri.parse(msg);
        resultIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the link in a new document task that is kept out of the history.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // With no app for the link, such as no store app, nothing opens and the screen finishes.
        try {
            startActivity(resultIntent);
        } catch (ActivityNotFoundException ignored) {}
    }

    private boolean isMarketOrWebLink(String link) {
        String scheme = Uri.parse(link).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("market")
                || scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("https"));
    }

    private void goToTheNextPage() {
        Intent intent;
        if(SharedPref.isBatchProcessActive(this)){
            intent = new Intent(this, BatchListActivity.class);
        }else{
            intent = new Intent(this, OptionSelectorActivity.class);
        }
        startActivity(intent);
    }

    private void updateSessionCount() {
        try {
            // Failures in session bookkeeping are swallowed so the splash still proceeds.
            SharedPref.updateSessionCount(this, -1);
            MetaData.MAX_SESSION_FOR_PURCHASE_SCREEN = SharedPref.getSessionCountMode(this);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // The deep-link path finishes right away, so no splash timer is posted.
        if (getIntent().getExtras() != null) {// FCM deep link
            if (getIntent().getExtras().containsKey("dl")) {
                onLoadFCM();
                finish();
                return;
            }
        }
        splashHandler = new Handler();
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToTheNextPage();
                finish();
            }
        }, SPLASH_TIME_OUT);

        updateSessionCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left early, e.g. with back, opens no next screen afterwards.
        if (splashHandler != null) splashHandler.removeCallbacksAndMessages(null);
    }

    public void onLoadFCM() {// FCM deep link
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("dl")) {
                download_link = bundle.getString("dl");
                String mlink = download_link.toLowerCase();
                // A value without a market, http or https scheme is treated as a bare package id
                // and turned into a market details link.
                if (!isMarketOrWebLink(download_link)) {
                    mlink = "market://details?id=" + download_link;
                } else {
                    mlink = download_link;
                }
                fcmStartAction(mlink);
            }
        }
    }
}
