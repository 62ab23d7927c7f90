package com.draranor.audio_video_manager.adController;

import android.app.ProgressDialog;
import android.content.Context;

import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.draranor.audio_video_manager.R;

/**
 * Static helpers shared by the ad controllers and the screens.
 */
public class KPUtils {

    public static boolean isNetworkPresent(Context context) {
        return KPCrossUtils.isNetworkPresent(context);
    }

    /**
     * Every ad click is reported here, so KpAdActivityMonitor can block ads after a burst of
     * clicks.
     */
    public static void validateClick(Context context) {
        KpAdActivityMonitor.getInstance().validateAdClick(context);
    }

    /**
     * A ready but not yet shown wait dialog; the caller shows it.
     */
    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.ad_loading_wait_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
