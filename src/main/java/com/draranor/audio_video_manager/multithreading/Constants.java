package com.draranor.audio_video_manager.multithreading;

import com.draranor.audio_video_manager.utilities.MetaData;

/**
 * Settings of the split-and-convert path of MProcessor.
 */
public class Constants {

    public static final int minNumberOfThreads = 1;
    public static final int maxNumberOfThreads = 4;
    // in seconds: files up to this long are processed as one chunk
    public static final int splitingThreshold = 300;

    public static int numberOfThreads = minNumberOfThreads;

    // scratch file of the merge step, deleted after every run
    public static final String tempFilePath = MetaData.TEMP_DIR + "file_list.txt";
}
