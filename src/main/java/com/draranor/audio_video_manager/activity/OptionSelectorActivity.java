/*
 * Main menu screen of the app, with tool buttons, a navigation drawer, a toolbar menu and an ad
 * holder. Each tool button starts the file picker with a processor type in the "REQUESTED_FOR"
 * extra, or opens the outputs screen, the store or other apps. onCreate sets the global User.type,
 * and that value decides whether a delayed banner load is scheduled and whether onPostResume may
 * open the purchase screen. The banner controller is created lazily, and the pause, resume and
 * destroy callbacks forward to it only once it exists. The back button and the permission callback
 * from PermissionModule add the rate-us dialog and the what's-new guide on top of the normal flow.
 */
package com.draranor.audio_video_manager.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.draranor.audio_video_manager.FolderListWithSearch.MRFilePickerActivity;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPInterstitialController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.CustomGridMenuAdapter;
import com.draranor.audio_video_manager.customDialog.InAppPurchaseProductListDialog;
import com.draranor.audio_video_manager.customDialog.ProductListAdapter;
import com.draranor.audio_video_manager.feedback.FeedbackActivity;
import com.draranor.audio_video_manager.inAppPurchase.BillingHandler;
import com.draranor.audio_video_manager.module.PermissionModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.DialogActionListener;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.PopupHelper;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.cyvirex.promolab.MRCrossBannerController;

/**
 * Acts as its own click listener for every tool button, as the drawer item listener, and as the
 * product item listener for the purchase dialog.
 */
public class OptionSelectorActivity extends PermissionModule implements NavigationView.OnNavigationItemSelectedListener
        , View.OnClickListener, ProductListAdapter.ProductItemClickListener {
    public static KPInterstitialController mKPInterstitialController;
    /**
     * Set only by showProductListDialog, so it holds the most recently shown product list dialog.
     */
    private InAppPurchaseProductListDialog customProductListDialog;
    /**
     * Stays null until showKPBannerAd builds it, and it is never built for subscribed users or
     * when the cross-promo branch is taken, so every lifecycle call checks for null first.
     */
    private KPBannerController mKpBannerController;

    private ImageButton mAudioConverterBtn;
    private ImageButton mAudioCutterBtn;
    private ImageButton mDenoiseAudioBtn;
    private ImageButton mOutputBtn;
    private ImageButton mVideoConverterBtn;
    private ImageButton mVideoToAudioBtn;
    private ImageButton mMoreFromUsBtn;
    private ImageButton mVideoCutterBtn;
    private ImageButton mAudioMergeBtn;


    private Toolbar toolbar;
    private NavigationView navigationView;
    private Handler mHandler;
    /**
     * Replaced on every drawer selection and dismissed in onStop, so a wait dialog shown before
     * opening feedback does not stay up after this screen is covered.
     */
    private ProgressDialog waitDialog;


    /**
     * Routes by view id: the five file-based tools share one picker activity and differ only in
     * the ProcessorType put under "REQUESTED_FOR", while the outputs button, the denoise button,
     * the more-apps button and the ad label each do something else.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.audioConverterBtn:
                intent = new Intent(this, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
                startActivity(intent);
                break;
            case R.id.audioCutterBtn:
                intent = new Intent(this, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                startActivity(intent);
                break;
            case R.id.denoiseAudioBtn:
                // Denoising is handled by a separate package, so this only hands the user over to
                // that app or its store page.
                Utilities.takeUserToTheAppOrStroe(this, "com.draranor.noice_reducer");
                break;
            case R.id.videoConverterBtn:
                intent = new Intent(this, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
                startActivity(intent);
                break;
            case R.id.outputsBtn:
                intent = new Intent(this, OutputsActivity.class);
                startActivity(intent);
                break;
            case R.id.videoToAudio:
                intent = new Intent(this, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
                startActivity(intent);
                break;
            case R.id.moreFromUs:
                Utilities.takeUserToMoreApps(this);
                break;
            case R.id.videoCutterBtn:
                intent = new Intent(this, MRFilePickerActivity.class)
                        .putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                startActivity(intent);
                break;
            case R.id.audioMergeBtn:
                intent = new Intent(this, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.AUDIO_MERGER);
                startActivity(intent);
                break;
            // The ad label gets no navigation, only an attribution dialog whose single OK button
            // dismisses it.
            case R.id.ad_label:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                builder.setTitle((getString(R.string.ad_attribution_1)));
                builder.setMessage((getString(R.string.ad_attribution_2)));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getScreenId() {
        return R.id.drawer_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        setToolbar();
        KPAdIDRetriever.getInstance().initFirebaseConfig(this);
        checkSubscriptionAndShowAd();
        mAudioCutterBtn.setOnClickListener(this);
        mAudioConverterBtn.setOnClickListener(this);
        mVideoConverterBtn.setOnClickListener(this);
        mDenoiseAudioBtn.setOnClickListener(this);
        mOutputBtn.setOnClickListener(this);
        mVideoToAudioBtn.setOnClickListener(this);
        mMoreFromUsBtn.setOnClickListener(this);
        mVideoCutterBtn.setOnClickListener(this);
        mAudioMergeBtn.setOnClickListener(this);
        findViewById(R.id.ad_label).setOnClickListener(this);
        // permission codes
        checkPermission();
        removeAllNotifications();
        Utilities.updateCounterFromPref(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Assigned here because onStart, which runs after onCreate, reads navigationView to hide
        // the rate-us item.
        navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the toolbar's drawer icon with the current open or closed state of the drawer.
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Cancels the notifications with the fixed ids 111 and 222; any exception is swallowed so that
     * a failure here cannot abort onCreate.
     */
    private void removeAllNotifications() {
        try {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(111);
            notificationManager.cancel(222);
        } catch (Exception e) {

        }
    }

    /**
     * Writes the shared User.type that canShowPurchaseScreen later reads; only the FREE branch
     * schedules a banner, so the ad holder stays hidden for subscribers.
     */
    private void checkSubscriptionAndShowAd() {
        if (isSubscribedUser()) {
            User.type = User.Type.SUBSCRIBED;
        } else {
            User.type = User.Type.FREE;
            initAdLoader();
        }
    }

    private void initAdLoader() {
        // Created on the UI thread in onCreate, so the posted runnable runs on the main thread and
        // may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen already destroyed gets no banner.
                if (isDestroyed()) return;
                // The holder becomes visible only for free users, just before its content is
                // chosen.
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                boolean isAdDisabled = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(OptionSelectorActivity.this);
                loadBannerAd(isAdDisabled);
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
    }

    private void loadBannerAd(boolean isAdDisabled) {
        // A network banner needs all three conditions: a network, ads not disabled, and cross
        // promo not allowed; failing any one gives the cross-promo banner, so a device that is
        // offline gets cross promo.
        if (KPUtils.isNetworkPresent(this) && !isAdDisabled && !KPCrossUtils.canShowCrossPromo(OptionSelectorActivity.this)) {
            showKPBannerAd();
        } else {
            showKPCrossPromoAd();
        }
    }

    /**
     * Only touches the FullScreenAd singleton when ads are not disabled; nothing further is
     * requested here.
     */
    private void loadIntAd(boolean isAdDisabled) {
        if (!isAdDisabled) {
            FullScreenAd.getInstance(this);
        }
    }

    /**
     * Requests the processing native ad with two ids from Utilities.getNativeAdId, one for each
     * flag value; exceptions are only printed.
     */
    private void loadNatAd(boolean isAdDisabled) {
        try {
            ABNativeAdController.getInstance(this).loadProcessingNativeAd(this, Utilities.getNativeAdId(this, false), Utilities.getNativeAdId(this, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSubscribedUser() {
        return Utilities.isSubscribedUser(this);
    }


    private void showInterstitialAd() {
        // Asks the interstitial singleton to show an ad on its own event count, but only while the
        // monitor has not disabled ads.
        if (!KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this)) {
            FullScreenAd.getInstance(this).showAdmobIntOnEventCount(this);
        }
    }

    private void showKPCrossPromoAd() {
        // A new cross-promo controller fills the same ad holder that the network banner would use.
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }

    private void showKPBannerAd() {
        try {
            // The field is assigned only after build() returns, so if building throws it keeps its
            // previous value, and for a first load that is null.
            mKpBannerController =
                    new KPBannerController
                            .Builder(this)
                            .setAdmobBannerId(Utilities.getBannerId(OptionSelectorActivity.this, true))
                            .setFanBannerId(Utilities.getBannerId(OptionSelectorActivity.this, false))
                            .setFanNativeBannerId(Utilities.getNativeBannerId(OptionSelectorActivity.this, false))
                            .setAdPriorityPolicy(Utilities.getAdPriority(this))
                            .setBannerHolder(findViewById(R.id.ad_holder))
                            .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerPause();
        }
    }

    /**
     * Purchase status is checked only when the entry counter is exactly 3, not on later entries;
     * the banner is resumed before the ad-disable check can replace it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BillingHandler.getInstance(this);
        if (MetaData.MAIN_PAGE_ENTRY_COUNTER == 3) {
            checkPurchaseStatus();
        }
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        // Checked on every resume, so if ads were disabled while the screen was away, the banner
        // is swapped for cross promo.
        removeBannerOnAdDisable();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (MetaData.purchaseStatusUpdated) {
            // The flag is cleared before the dialog appears so the restart prompt is shown only
            // once.
            MetaData.purchaseStatusUpdated = false;
            showRestartDialog();
        } else if (canShowPurchaseScreen()) {
            SharedPref.updateSessionCountMode(this);
            // Widens the modulus for later checks: with a limit of 2 and a session count of 4, the
            // screen opens because 4 % 2 == 0, and the next check then needs a count that is a
            // multiple of 4.
            MetaData.MAX_SESSION_FOR_PURCHASE_SCREEN += 2;
            // The automatic prompt passes 1, while the toolbar action and the drawer item pass 2.
            openPurchaseScreen(1);
        } else {
            if (isSubscribedUser()) {
            }
        }
    }


    /**
     * True only for FREE users who may still be offered the trial, on sessions whose count is an
     * exact multiple of the current MAX_SESSION_FOR_PURCHASE_SCREEN.
     */
    private boolean canShowPurchaseScreen() {
        return User.type == User.Type.FREE && Utilities.canShowTrialOption(this)
                && (SharedPref.getSessionCount(this)
                % MetaData.MAX_SESSION_FOR_PURCHASE_SCREEN == 0);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the first back press; only a press with the drawer closed can lead
        // to the rate-us dialog or leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (canShowRateUsDialog()) {
                showRateUsDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    private boolean canShowRateUsDialog() {
        // Has a side effect when true: the current counter is stored, so the dialog needs at least
        // 5 more counts to appear again. For example, with a current counter of 12 and a stored
        // value of 6, 12 - 6 = 6 >= 5, so it returns true, stores 12, and the next prompt needs
        // 17.
        if (MetaData.CURRENT_COUNTER - SharedPref.getRateUsCounter(this) >= 5 &&
                !SharedPref.getRateUsStatus(this)) {
            SharedPref.updateRateUsCounter(this, MetaData.CURRENT_COUNTER);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.in_app_purchase_menu, menu);
        // Subscribers do not see the buy-subscription action.
        if (isSubscribedUser()) {
            MenuItem menuItem = menu.findItem(R.id.action_buy_subscription);
            menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onStart() {
        // The rate-us drawer item is checked on each start, after onCreate has set navigationView.
        super.onStart();
        checkAndHideRateUsMenu();
    }

    private void checkAndHideRateUsMenu() {
        // Until the stored counter reaches 5, the rate-us drawer item stays hidden; this code only
        // hides the item and never shows it again.
        if (SharedPref.getCounter(this) < 5) {
            Menu navigationMenu = navigationView.getMenu();
            MenuItem menuItem = navigationMenu.findItem(R.id.action_rate_us);
            menuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_buy_subscription) {
            openPurchaseScreen(2);
        }
        // Always passes the item on to the superclass, even after opening the purchase screen.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed before any action runs, and the handler returns true for every
        // item, including unknown ids.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        // A wait dialog is created for every item but shown only for feedback, where it covers the
        // time until FeedbackActivity appears.
        waitDialog = Utilities.getWaitDialog(this);
        if (id == R.id.action_feedback) {
            waitDialog.show();
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_open_purchase) {
            openPurchaseScreen(2);
        } else if (id == R.id.action_release_note) {
            showWhatsNewGuide();
        } else if (id == R.id.action_rate_us) {
            Utilities.takeUserToTheStore(this);
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }


    private void setToolbar() {
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        // The title is cleared so the toolbar shows no text next to the drawer icon.
        getSupportActionBar().setTitle("");
    }

    private void initView() {
        mAudioCutterBtn = findViewById(R.id.audioCutterBtn);
        mAudioConverterBtn = findViewById(R.id.audioConverterBtn);
        mVideoConverterBtn = findViewById(R.id.videoConverterBtn);
        mDenoiseAudioBtn = findViewById(R.id.denoiseAudioBtn);
        mOutputBtn = findViewById(R.id.outputsBtn);
        mVideoToAudioBtn = findViewById(R.id.videoToAudio);
        mMoreFromUsBtn = findViewById(R.id.moreFromUs);
        mVideoCutterBtn = findViewById(R.id.videoCutterBtn);
        mAudioMergeBtn = findViewById(R.id.audioMergeBtn);
    }

    /**
     * Called by the base class once permission is granted, so the app directories are made and the
     * guide is shown only after that.
     */
    @Override
    public void permissionGrunted() {
        Utils.makeAllDirs();
        checkAndShowWhatNewGuide();
    }

    @Override
    public void permissionNotGrunted() {

    }

    private void checkPurchaseStatus() {
    }

    /**
     * Applies to free users only: when the monitor has disabled ads, it destroys any banner,
     * empties the holder and then shows cross promo there. Any exception, such as a missing
     * holder, is ignored.
     */
    public void removeBannerOnAdDisable() {
        try {
            boolean isAdDisabled = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
            if (!isSubscribedUser() && isAdDisabled) {
                if (mKpBannerController != null) {
                    mKpBannerController.onBannerDestroy();
                }
                LinearLayout linearLayout = findViewById(R.id.ad_holder);
                linearLayout.removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose a button. Choosing to rate records
     * the status, so canShowRateUsDialog never returns true again.
     */
    public void showRateUsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.app_title));
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.rate_us_note)).setPositiveButton(getResources().getString(R.string.rate_us_5), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPref.updateRateUsStatus(OptionSelectorActivity.this);
                Utilities.takeUserToTheStore(OptionSelectorActivity.this);
            }
        }).setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Calling onBackPressed again leaves the screen, because canShowRateUsDialog has
                // just stored the current counter and now returns false.
                onBackPressed();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // The message view exists only after show(), which is why centering happens afterwards.
        TextView message = alert.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
    }

    private void getFirebaseCloudMessagingToken() {
        // Fetches the instance ID token asynchronously and only logs it; on failure it logs a
        // warning and returns without a token.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("MessagingService", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        String msg = ("token: " + token);
                        Log.d("MessagingService", msg);
                    }
                });
    }


    /* popup window listing other apps */
    private void showPopup(View anchorView) {
        // The three arrays are parallel: the tapped grid position indexes packageNames, so all
        // three must list the apps in the same order and have the same length.
        final String[] appNames = getResources().getStringArray(R.array.appNames);
        final String[] packageNames = getResources().getStringArray(R.array.packageNames);
        TypedArray appIcons = getResources().obtainTypedArray(R.array.appIcons);
        PopupWindow popup = PopupHelper.newBasicPopupWindow(getApplicationContext());

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.custom_grid_menu, null);
        GridView menuGridView = layout.findViewById(R.id.grid_layout);
        CustomGridMenuAdapter customGridMenuAdapter = new CustomGridMenuAdapter(getApplicationContext(), appNames, appIcons);
        menuGridView.setAdapter(customGridMenuAdapter);

        popup.setContentView(layout);
        // Set content width and height
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(R.style.Animations_GrowFromTop);
        // The popup is shown centred over the anchor's window before the item listener is
        // attached; taps are handled because both run on the UI thread.
        popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utilities.takeUserToTheAppOrStroe(OptionSelectorActivity.this, packageNames[position]);
            }
        });
    }

    private void checkAndShowWhatNewGuide() {
        // The guide appears only while Utilities reports that it may still be shown.
        if (Utilities.canShowWhatsNewGuide(this)) {
            showWhatsNewGuide();
        }
    }

    private void showWhatsNewGuide() {
        Utilities.showNormalDialog(this, new DialogActionListener() {
            @Override
            public void onPosBtnClicked() {
                // Only the positive button marks the guide as seen; the negative button leaves it
                // to be shown again next time.
                Utilities.hideWhatsNewGuide(OptionSelectorActivity.this);
            }

            @Override
            public void onNegBtnClicked() {

            }
        });
    }

    private void showProductListDialog() {
        FragmentManager manager = getSupportFragmentManager();
        customProductListDialog = new InAppPurchaseProductListDialog();
        // Shows the product list as a dialog fragment under the tag "ProductList".
        customProductListDialog.show(manager, "ProductList");
    }
}
