/*
 * Stateless helpers that create the output and temp folders, request storage write permission, and
 * format a millisecond count as an hours, minutes, seconds and milliseconds string.
 */
package com.draranor.audio_video_manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.draranor.audio_video_manager.utilities.MetaData;

import java.io.File;
import java.util.Locale;

public class Utils {
    /**
     * Passed with the permission request so the activity's result callback can match the answer to
     * it.
     */
    private static final int WRITE_PERMISSION_REQUEST_CODE = 101;

    /**
     * Creates every output folder and the temp folder.
     */
    public static void makeAllDirs() {
        String[] dirs = {
                MetaData.AUDIO_CUTTER_DIR,
                MetaData.AUDIO_CONVERTER_DIR,
                MetaData.AUDIO_MERGER_DIR,
                MetaData.VIDEO_TO_AUDIO_DIR,
                MetaData.VIDEO_CONVERTER_DIR,
                MetaData.VIDEO_CUTTER_DIR,
                MetaData.TEMP_DIR
        };
        for (String dir : dirs) {
            // mkdirs also creates missing parents. It returns false, ignored here, when the folder
            // already exists or cannot be made.
            new File(dir).mkdirs();
        }
    }

    public static void getWritePermission(Activity activity, Context context) {
        // The request is made only when the permission is not held. The answer arrives later in
        // the activity's result callback, so the folders may still be unwritable when this method
        // returns.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * An ffmpeg time, HH:mm:ss.SSS: 3723045 gives "01:02:03.045". Hours go past 23 rather than
     * wrapping.
     */
    public static String getTimeFormatStringFromMiliseconds(long milliseconds) {
        long hours = milliseconds / 3600000;
        // The modulo keeps minutes and seconds in 0 to 59. For 3723045, (3723045 / 60000) % 60 is
        // 62 % 60, which gives 2.
        long minutes = (milliseconds / 60000) % 60;
        long seconds = (milliseconds / 1000) % 60;
        long millis = milliseconds % 1000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }
}
