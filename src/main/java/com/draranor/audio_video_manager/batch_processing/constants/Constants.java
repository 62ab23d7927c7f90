package com.draranor.audio_video_manager.batch_processing.constants;

/**
 * Batch queue constants. The ffmpeg messages are lowercase because callers lowercase the ffmpeg
 * output before searching it.
 */
public class Constants {

    public static final String FFMPEG_LOW_SPACE_MSG = "no space left on device";
    public static final String FFMPEG_CORRUPTED_FILE_MSG = "invalid data found when processing input";
    // what ffmpeg prints for -vn when the input has no audio stream
    public static final String STREAM_NOT_FOUND_MSG = "does not contain any stream";

    public static final String currentProcessPosKey = "current_process_pos";
    public static final String startBatchProcessKey = "start_batch_process";

    public static final long DELAY_BETWEEN_TASKS = 1000;
    public static final int MAX_PROGRESS = 100;

    // a reset of the batch queue sets it back to true
    public static boolean canShowBatchBtnGuide = true;
}
