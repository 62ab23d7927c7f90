package com.cyvirex.promolab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static helpers of the cross promotion: which apps to promote, how to show them and where a tap
 * leads. Not final, so other packages can offer the same helpers under their own name.
 */
public class KPCrossUtils {
    /**
     * No store ratings are known here, so every promoted app shows this one.
     */
    private static final float DEFAULT_RATING = 4.5f;
    private static List<String> installedPackages;

    protected KPCrossUtils() {
    }

    /**
     * True for about CROSS_PROMO_FREQ percent of the calls, and never when every promoted app is
     * installed already.
     */
    public static boolean canShowCrossPromo(Context context) {
        return !getLocalPromoList(context).isEmpty() && new Random().nextInt(100) < ItemList.CROSS_PROMO_FREQ;
    }

    /**
     * The first LOCAL_PROMO_COUNT promoted apps that are not installed.
     */
    public static List<KPPromoItem> getLocalPromoList(Context context) {
        List<KPPromoItem> products = ItemList.getProducts(context);
        if (products.size() > ItemList.LOCAL_PROMO_COUNT) {
            return new ArrayList<>(products.subList(0, ItemList.LOCAL_PROMO_COUNT));
        }
        return products;
    }

    public static List<KPPromoItem> getPubGPromoAllList(Context context) {
        return ItemList.getProducts(context);
    }

    /**
     * The weight of an item in the banner's random pick: every store link weighs the same.
     */
    public static int getPriority(String itemvalue) {
        return (itemvalue != null && itemvalue.startsWith("market://")) ? 1 : 0;
    }

    public static float getRatingFor(String itemvalue) {
        return DEFAULT_RATING;
    }

    /**
     * The drawable named imglink, or the promo launcher icon when there is none.
     */
    public static int getDrawableFor(String imglink) {
        try {
            return R.drawable.class.getField(imglink).getInt(null);
        } catch (Exception e) {
            return R.mipmap.ic_cp_launcher;
        }
    }

    public static boolean isNetworkPresent(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the market: link, or its Play Store web page when no store app is installed.
     */
    public static void takeUserToTheStore(Context context, String itemvalue) {
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(itemvalue)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(itemvalue.replace("market://", "https://play.google.com/store/apps/"))));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Asks the user to turn the internet on to reach the item in the store; the listener, if any,
     * hears true when the settings were opened and false otherwise.
     */
    public static void showAskForInternetActivationDialog(final Context context, KPPromoItem item, final KPRequestCompletionListener<Boolean> listener) {
        new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle(R.string.cp_no_internet_title)
                .setMessage(context.getString(R.string.cp_no_internet_msg, item.getTitledialog()))
                .setPositiveButton(R.string.cp_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(context, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        if (listener != null) {
                            listener.requestComplete(true);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.requestComplete(false);
                        }
                    }
                })
                .show();
    }

    /**
     * Package names of the installed apps. The list is read once and kept; refresh reads it
     * again.
     */
    public static synchronized List<String> getPkgAppsList(Context context, boolean refresh) {
        if (installedPackages == null || refresh) {
            List<String> packages = new ArrayList<>();
            for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
                packages.add(packageInfo.packageName);
            }
            installedPackages = packages;
        }
        return installedPackages;
    }
}
