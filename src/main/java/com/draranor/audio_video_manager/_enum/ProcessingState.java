package com.draranor.audio_video_manager._enum;

/**
 * The step a conversion is in. The static fields are shared, so only one MProcessor run is active
 * at a time; they are volatile because a worker thread polls them while ffmpeg callbacks set them.
 */
public class ProcessingState {

    public static volatile State currentState = State.IDEAL;
    public static volatile State nextState = State.IDEAL;

    public enum State {
        IDEAL,
        EXTRACTING_INFO,
        EXTRACTING_AUDIO_FROM_VIDEO,
        COPYING_AUDIO_FROM_VIDEO,
        SPLITTING_FILE,
        CONVERTING_FILES,
        MERGING_FILES,
        FINISHING_PROCESS,
        DIRECT_CONVERSION,
        CUT_AND_CONVERT_VIDEO,
        TRIMMING_FILE,
        CUTTING_FILE,
        SAVING_FILE,
        MAKING_SUPPORT_CONVERSION
    }
}
