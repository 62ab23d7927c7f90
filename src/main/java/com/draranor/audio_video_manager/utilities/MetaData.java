package com.draranor.audio_video_manager.utilities;

import android.os.Environment;

/**
 * App-wide folders, counters and flags. Every folder ends in "/" so that names can be appended
 * directly, and all of them sit on the same volume so a temp file can be renamed into place.
 */
public class MetaData {

    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/AudioVideoManager/";

    // hidden, so the media scanner skips it
    public static final String TEMP_DIR = ROOT_DIR + ".temp/";
    public static final String AUDIO_CUTTER_DIR = ROOT_DIR + "AudioCutter/";
    public static final String AUDIO_CONVERTER_DIR = ROOT_DIR + "AudioConverter/";
    public static final String AUDIO_MERGER_DIR = ROOT_DIR + "AudioMerger/";
    public static final String VIDEO_TO_AUDIO_DIR = ROOT_DIR + "VideoToAudio/";
    public static final String VIDEO_CONVERTER_DIR = ROOT_DIR + "VideoConverter/";
    public static final String VIDEO_CUTTER_DIR = ROOT_DIR + "VideoCutter/";

    // successful conversions, loaded from and saved to the preferences
    public static int CURRENT_COUNTER = 0;
    public static int MAIN_PAGE_ENTRY_COUNTER = 0;

    public static final long BANNER_AD_CALL_DELAY = 250;
    public static final long INTERSTITIAL_CALL_DELAY = 1000;

    public static boolean purchaseStatusUpdated = false;

    // the purchase screen shows every this many sessions; a divisor, so never 0
    public static int MAX_SESSION_FOR_PURCHASE_SCREEN = 4;

    // files a free user may merge at once
    public static final int MAX_ALLOWED_FREE_MERGE = 3;
}
