/*
 * Static helpers that the screens call directly; the only mutable static field is the in-memory
 * file-name counter. Flags and counters are kept in the default SharedPreferences obtained through
 * SharedPref.getPref, so they outlive the process. The conversion counter is written under
 * SharedPref.COUNTER_KEY, the key SharedPref.getCounter reads. Subscription state combines a
 * stored purchase flag with a time-limited reward. The purchase screen is a single tagged fragment
 * added and removed through the activity's fragment manager. The store, share and play helpers
 * catch launch or provider errors and end in a toast.
 */
package com.draranor.audio_video_manager.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.usecase.DialogListener;
import com.draranor.audio_video_manager.inAppPurchase.BillingHandler;
import com.draranor.audio_video_manager.inAppPurchase.BillingUtils;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.subscriptionModel.InAppPurchaseFragment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers shared by the screens: ad ids, subscription state, purchase screen, counters,
 * dialogs, store/share/view intents, upload quota and small conversions. State lives in the
 * default SharedPreferences; the conversion counter shares its key with SharedPref.
 */
public class Utilities {
    /**
     * FileProvider.getUriForFile resolves files only under the paths of the provider registered
     * with this authority; for any other file, or a different authority, it throws
     * IllegalArgumentException.
     */
    private static final String PROVIDER_AUTHORITY = "com.draranor.audio_video_manager.provider";
    /**
     * openPurchaseScreen checks for this tag to add at most one screen, and removePurchaseScreen
     * finds the screen by it.
     */
    private static final String PURCHASE_SCREEN_TAG = "purchase_screen";
    /**
     * Screen id handed to the purchase screen when the user asks for it.
     */
    private static final int PURCHASE_SCREEN_ON_REQUEST = 2;
    /**
     * A free user may have at most this many items in the batch, counting the ones being added.
     */
    private static final int MAX_FREE_BATCH_SIZE = 2;
    /**
     * How long ads stay off after an errored file was uploaded with a bug report.
     */
    private static final long REWARD_DURATION_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * These keys share one preferences file with SharedPref's keys, so their names must not
     * collide with those.
     */
    private static final String SUBSCRIPTION_KEY = "subscription_status";
    private static final String REWARD_EXPIRY_KEY = "reward_expiry_time";
    private static final String CAN_SHOW_TRIAL_KEY = "can_show_trial_option";
    private static final String SHOW_REORDER_GUIDE_KEY = "show_reorder_guide";
    private static final String SHOW_FAST_CUT_WARNING_KEY = "show_fast_cut_warning";
    private static final String WHATS_NEW_SEEN_VERSION_KEY = "whats_new_seen_version";
    private static final String UPLOADED_FILE_COUNT_KEY = "uploaded_file_count";
    private static final String UPLOADED_FILE_SIZE_KEY = "uploaded_file_size";

    /**
     * Held only in memory: it is 0 again after each process start unless a caller sets it through
     * updateFileNameCounter.
     */
    private static long fileNameCounter = 0;

    /**
     * Delegates so that this class and SharedPref read and write the same preferences file.
     */
    private static SharedPreferences getPref(Context context) {
        return SharedPref.getPref(context);
    }

    // ad ids

    public static String getBannerId(Context context, boolean isAdmob) {
        return KPAdIDRetriever.getInstance().getId(context,
                isAdmob ? KPAdConstant.ADMOB_BANNER_ID : KPAdConstant.FAN_BANNER_ID);
    }

    /**
     * Only the FAN network has native banners, so the flag does not change the id.
     */
    public static String getNativeBannerId(Context context, boolean isAdmob) {
        return KPAdIDRetriever.getInstance().getId(context, KPAdConstant.FAN_NATIVE_BANNER_ID);
    }

    public static String getNativeAdId(Context context, boolean isAdmob) {
        return KPAdIDRetriever.getInstance().getId(context,
                isAdmob ? KPAdConstant.ADMOB_NATIVE_ID : KPAdConstant.FAN_NATIVE_ID);
    }

    public static String getInterstitialId(Context context, boolean isAdmob) {
        return KPAdIDRetriever.getInstance().getId(context,
                isAdmob ? KPAdConstant.ADMOB_INTERSTITIAL_ID : KPAdConstant.FAN_INTERSTITIAL_ID);
    }

    /**
     * The retriever's boolean is mapped onto the native ad controller's policy: true puts AdMob
     * first, and false puts FAN first.
     */
    public static int getAdPriority(Context context) {
        return KPAdIDRetriever.getInstance().getAdPriority(context)
                ? ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST
                : ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST;
    }

    // subscription, reward and purchase

    /**
     * True when a verified purchase was stored by updateSubscriptionStatus, or while a bug-report
     * reward lasts.
     */
    public static boolean isSubscribedUser(Context context) {
        // The stored flag is checked first; hasReward is read only when the flag is false.
        return getPref(context).getBoolean(SUBSCRIPTION_KEY, false) || hasReward(context);
    }

    public static void updateSubscriptionStatus(Context context, boolean isSubscribed) {
        // Storing false clears only the purchase flag; an unexpired reward still makes
        // isSubscribedUser true.
        getPref(context).edit().putBoolean(SUBSCRIPTION_KEY, isSubscribed).apply();
    }

    public static boolean hasReward(Context context) {
        // The default 0 means no reward until updateReward has run. The expiry is compared with
        // the device's wall clock.
        return System.currentTimeMillis() < getPref(context).getLong(REWARD_EXPIRY_KEY, 0L);
    }

    public static void updateReward(Context context) {
        // Each call restarts the full period from now rather than adding to what remains. A call
        // on day 3 of a reward ends it 7 days later, not 11.
        getPref(context).edit()
                .putLong(REWARD_EXPIRY_KEY, System.currentTimeMillis() + REWARD_DURATION_MS).apply();
    }

    public static boolean canShowTrialOption(Context context) {
        // True until updateCanShowTrialOption stores false.
        return getPref(context).getBoolean(CAN_SHOW_TRIAL_KEY, true);
    }

    public static void updateCanShowTrialOption(Context context, boolean canShow) {
        getPref(context).edit().putBoolean(CAN_SHOW_TRIAL_KEY, canShow).apply();
    }

    /**
     * The monthly subscription, which carries the trial; only its id and type are used.
     */
    public static ProductInfo getTrialProduct() {
        // The remaining fields stay null; initPurchase reads only getProductId and getProductType,
        // so the object can be passed there.
        return new ProductInfo(BillingUtils.monthly_skuId, BillingClient.SkuType.SUBS,
                null, null, null, null, null);
    }

    public static void initPurchase(Activity activity, ProductInfo productInfo) {
        BillingHandler.getInstance(activity).initPurchase(productInfo.getProductId(), productInfo.getProductType());
    }

    /**
     * Subscribers have no limit; a free user may hold MAX_FREE_BATCH_SIZE items in the batch,
     * counting the new ones.
     */
    public static boolean canAddToBatchProcess(int newItems) {
        // This reads the in-memory User.type, not the stored flag or reward that isSubscribedUser
        // combines.
        if (User.type == User.Type.SUBSCRIBED) {
            return true;
        }
        // For example, with 1 item already in the batch, adding 1 gives 2 <= 2 and is allowed,
        // while adding 2 gives 3 and is refused.
        return BatchProcessor.getInstance().getBatchSize() + newItems <= MAX_FREE_BATCH_SIZE;
    }

    // purchase screen

    /**
     * Adds the purchase screen over the container; a screen without one (-1) uses the content
     * view.
     */
    public static void openPurchaseScreen(FragmentActivity activity, int containerId, int screenId) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // An existing screen is kept as it is, including its screen id, so repeated requests do
        // not stack screens.
        if (manager.findFragmentByTag(PURCHASE_SCREEN_TAG) != null) {
            return;
        }
        // commitAllowingStateLoss does not throw when called after the activity saved its state,
        // but such a transaction can be lost if that state is restored.
        manager.beginTransaction()
                .add(containerId == -1 ? android.R.id.content : containerId,
                        InAppPurchaseFragment.newInstance(screenId), PURCHASE_SCREEN_TAG)
                .commitAllowingStateLoss();
    }

    public static void removePurchaseScreen(FragmentActivity activity, int containerId) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The fragment is found by tag alone, whichever container it was added to.
        Fragment fragment = manager.findFragmentByTag(PURCHASE_SCREEN_TAG);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * The purchase button opens the purchase screen in the container.
     */
    public static void createAndShowPrePurchaseDialog(final FragmentActivity activity, final int containerId, String message) {
        createAndShowPrePurchaseDialog(activity, containerId, message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 2 is not the session-prompt id, so the opened screen labels its skip button
                // "close".
                openPurchaseScreen(activity, containerId, PURCHASE_SCREEN_ON_REQUEST);
            }
        });
    }

    /**
     * The purchase button closes this dialog and runs onPurchase.
     */
    public static void createAndShowPrePurchaseDialog(FragmentActivity activity, int containerId, String message,
                                                      final View.OnClickListener onPurchase) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.util_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's own positive button is handed over as the clicked view; the
                        // builder's button closes the dialog after this runs.
                        onPurchase.onClick(((AlertDialog) dialog).getButton(which));
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }

    // counters

    public static int getCounter(Context context) {
        return SharedPref.getCounter(context);
    }

    public static void updateCounter(Context context, int counter) {
        // Writes under SharedPref.COUNTER_KEY so that getCounter and SharedPref.getCounter return
        // this value.
        getPref(context).edit().putInt(SharedPref.COUNTER_KEY, counter).apply();
    }

    public static void updateCounterFromPref(Context context) {
        // Only the in-memory copy changes; updateRateUsCounter reads this field, so it uses
        // whatever value was last loaded or assigned.
        MetaData.CURRENT_COUNTER = getCounter(context);
    }

    /**
     * Moves the rate-us baseline to the current conversion counter.
     */
    public static void updateRateUsCounter(Context context) {
        SharedPref.updateRateUsCounter(context, MetaData.CURRENT_COUNTER);
    }

    public static long getFileNameCounter() {
        return fileNameCounter;
    }

    public static void updateFileNameCounter(long counter) {
        fileNameCounter = counter;
    }

    // dialogs

    public static ProgressDialog getWaitDialog(Context context) {
        // Not cancelable by back or an outside touch, so the caller must dismiss it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.util_please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public static boolean canShowGuideDialog(Context context) {
        return getPref(context).getBoolean(SHOW_REORDER_GUIDE_KEY, true);
    }

    /**
     * Shows the drag-to-reorder guide once.
     */
    public static void showGuideDialog(Activity activity) {
        // The flag is cleared before the dialog shows, so the guide counts as seen even if it is
        // dismissed without pressing OK.
        getPref(activity).edit().putBoolean(SHOW_REORDER_GUIDE_KEY, false).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.util_reorder_guide_title)
                .setMessage(R.string.util_reorder_guide_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static boolean getVideoFastModeDialogShowStatus(Context context) {
        return getPref(context).getBoolean(SHOW_FAST_CUT_WARNING_KEY, true);
    }

    public static void showVideoFastCutWarningDialog(final Activity activity) {
        // Pressing OK keeps the warning on; only the second button stores false, and
        // getVideoFastModeDialogShowStatus then returns false.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.util_fast_cut_title)
                .setMessage(R.string.util_fast_cut_msg)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.util_dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPref(activity).edit().putBoolean(SHOW_FAST_CUT_WARNING_KEY, false).apply();
                    }
                })
                .show();
    }

    /**
     * True until hideWhatsNewGuide runs in this version of the app.
     */
    public static boolean canShowWhatsNewGuide(Context context) {
        // The default -1 makes this true on first run; after an update the installed version code
        // differs from the stored one, so the guide shows again.
        return getPref(context).getInt(WHATS_NEW_SEEN_VERSION_KEY, -1) != getVersionCode(context);
    }

    public static void hideWhatsNewGuide(Context context) {
        getPref(context).edit().putInt(WHATS_NEW_SEEN_VERSION_KEY, getVersionCode(context)).apply();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, 0 is used for both storing and comparing, so hideWhatsNewGuide
            // still hides the guide consistently.
            return 0;
        }
    }

    /**
     * The release notes.
     */
    public static void showNormalDialog(Activity activity, final DialogActionListener listener) {
        // The dialog stays cancelable, so back or an outside touch closes it without calling
        // either listener method.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.util_whats_new_title)
                .setMessage(R.string.util_whats_new_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPosBtnClicked();
                    }
                })
                .setNegativeButton(R.string.util_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegBtnClicked();
                    }
                })
                .show();
    }

    /**
     * Not cancelable: the user answers with one of the two buttons.
     */
    public static void showRateUsDialog(Activity activity, String title, String message, String posText,
                                        String negText, final DialogActionListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(posText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPosBtnClicked();
                    }
                })
                .setNegativeButton(negText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegBtnClicked();
                    }
                })
                .show();
    }

    /**
     * Cancel only closes the dialog; the listener hears nothing unless OK is pressed.
     */
    public static void showWarningDialog(Activity activity, String title, String message, final DialogListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPosBtnClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // store, share and view

    /**
     * This app's store page, to rate it.
     */
    public static void takeUserToTheStore(Context context) {
        String packageName = context.getPackageName();
        // The market scheme targets an installed store app; openStore falls back to the web page
        // when no app handles it.
        openStore(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * "More from us": the store's list of the publisher's apps, found by the package prefix they
     * share.
     */
    public static void takeUserToMoreApps(Context context) {
        String packageName = context.getPackageName();
        // Drops the last package segment: "com.example.app" gives "com.example". The result is
        // URI-encoded because it goes into the query string.
        String publisher = Uri.encode(packageName.substring(0, packageName.lastIndexOf('.')));
        openStore(context, "market://search?q=" + publisher + "&c=apps",
                "https://play.google.com/store/search?q=" + publisher + "&c=apps");
    }

    /**
     * Starts the app if it is installed, otherwise opens its store page.
     */
    public static void takeUserToTheAppOrStroe(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity; the store page is
        // opened in that case.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
            return;
        }
        openStore(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * Tries the market URI, then the web URI, and shows a toast only when neither can be opened.
     */
    private static void openStore(Context context, String marketUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
            } catch (ActivityNotFoundException ignored) {
                showOpenError(context);
            }
        }
    }

    public static void shareFile(Context context, String path, boolean isAudio) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(isAudio ? "audio/*" : "video/*");
            // Throws IllegalArgumentException when the file is outside the provider's paths; the
            // catch below turns that into the open-error toast.
            intent.putExtra(Intent.EXTRA_STREAM, getUriFromProvider(context, new File(path)));
            // Without this grant the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.util_share_via)));
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            showOpenError(context);
        }
    }

    /**
     * Throws IllegalArgumentException for a file outside the provider's paths.
     */
    public static Uri getUriFromProvider(Context context, File file) {
        return FileProvider.getUriForFile(context, PROVIDER_AUTHORITY, file);
    }

    /**
     * The MIME type of the path's extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        // A path with no dot gives null. The text after the last dot is lowercased, so "Song.MP3"
        // is looked up as "mp3".
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    public static void playTheFile(Context context, String path, boolean isAudio) {
        Uri uri;
        try {
            uri = getUriFromProvider(context, new File(path));
        } catch (IllegalArgumentException e) {
            showOpenError(context);
            return;
        }
        // Converts the boolean into the "audio" or "video" kind that the Uri overload needs.
        playTheFile(context, uri, isAudio ? "audio" : "video");
    }

    /**
     * kind is "audio" or "video".
     */
    public static void playTheFile(Context context, Uri uri, String kind) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, kind + "/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showOpenError(context);
        }
    }

    public static void playTheFile(Context context, String path, ProcessorsFactory.ProcessorType type) {
        playTheFile(context, path, isAudioType(type));
    }

    private static boolean isAudioType(ProcessorsFactory.ProcessorType type) {
        // Only these five types open as audio; every other type, including FILE_MERGER,
        // MULTI_THREADED_PROCESSOR and TEMP, opens as video.
        switch (type) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case AUDIO_MERGER:
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return true;
            default:
                return false;
        }
    }

    private static void showOpenError(Context context) {
        Toast.makeText(context, R.string.error_opening_file, Toast.LENGTH_SHORT).show();
    }

    // MediaStore

    /**
     * Lets the media scanner add the new output, so the outputs screen lists it.
     */
    public static void addMediaEntry(Context context, String path) {
        // With null MIME types the scanner infers the type from the extension. No completion
        // callback is given, so the entry may appear later.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The MediaStore row of the path in the audio or video table, or null.
     */
    public static Uri getUriUsingCursor(Context context, String path, boolean isAudio) {
        Uri table = isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Matches the DATA column exactly, so the path must be the same absolute string that the
        // scanner recorded.
        Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // Only the first matching row is used.
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            return null;
        } finally {
            // Runs on every return path, so the cursor is always closed once the query succeeded.
            cursor.close();
        }
    }

    /**
     * MD5 hex of ANDROID_ID, the device key the bug reports use.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            // A null id becomes an empty string, so a hash is still returned rather than an
            // exception.
            androidId = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(androidId.getBytes())) {
                // Masking with 0xFF treats each byte as unsigned, and %02x writes two lowercase
                // hex digits per byte, so the 16 MD5 bytes give 32 characters.
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the raw id is returned instead of a hash.
            return androidId;
        }
    }

    // bug-report upload quota

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so a service of the same simple name in
            // another package does not match.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int getTotalFileUploadCount(Context context) {
        return getPref(context).getInt(UPLOADED_FILE_COUNT_KEY, 0);
    }

    public static void updateUploadFileCount(Context context) {
        getPref(context).edit().putInt(UPLOADED_FILE_COUNT_KEY, getTotalFileUploadCount(context) + 1).apply();
    }

    public static void updateUploadFileSize(Context context, long bytes) {
        // The total only grows; nothing in this class resets it.
        getPref(context).edit().putLong(UPLOADED_FILE_SIZE_KEY,
                getPref(context).getLong(UPLOADED_FILE_SIZE_KEY, 0L) + bytes).apply();
    }

    public static long getRemainingUploadSize(Context context) {
        // The result goes negative once the uploaded bytes pass the limit, so callers should
        // compare it with the size of the next file.
        return KPAdIDRetriever.getInstance().getMaxUploadLimit(context)
                - getPref(context).getLong(UPLOADED_FILE_SIZE_KEY, 0L);
    }

    // conversions and files

    public static int dpToPx(int dp) {
        // Uses the system display density instead of a context. For example, 16 dp at density 2.0
        // gives 32 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A readable size: 512 gives "512 B", 1536 gives "1.5 KB", 20971520 gives "20 MB".
     */
    public static String getFileSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        // Divides until the value is under 1024 or the unit is GB. For 1536, one step gives 1.5
        // and unit 1, so the result is "1.5 KB". Beyond that, 2^40 bytes stays at "1024 GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // "#.##" rounds to at most two decimals and drops trailing zeros: 20971520 becomes 20.0
        // and prints as "20 MB".
        return new DecimalFormat("#.##").format(size) + " " + units[unit];
    }

    /**
     * ffmpeg's time=HH:MM:SS.xx in milliseconds; the fraction is a decimal part of the second, so
     * "00:01:02.45" gives 62450. Text such as "N/A" throws NumberFormatException.
     */
    public static long getDuration(String time) {
        // Fewer than three fields throws ArrayIndexOutOfBoundsException. For example, "01:00:00.5"
        // gives 3600000 + 0 + 500 = 3600500.
        String[] parts = time.trim().split(":");
        long hours = Long.parseLong(parts[0]);
        long minutes = Long.parseLong(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        return hours * 3600000 + minutes * 60000 + Math.round(seconds * 1000);
    }

    /**
     * Escapes regular-expression metacharacters, so a folder path matches literally in a REGEXP
     * query.
     */
    public static String escapeSpecialChar(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each listed character gets a backslash: "/a.b(1)" becomes "/a\.b\(1\)". A null input
            // gives an empty string.
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    public static void deleteFile(String path) {
        // A null path is ignored, and a missing file is skipped.
        FileHandler.deleteFile(path);
    }

    public static void deleteFiles(ArrayList<String> paths) {
        // Deletes each path in order; null entries are skipped by deleteFile.
        for (String path : paths) {
            deleteFile(path);
        }
    }
}
