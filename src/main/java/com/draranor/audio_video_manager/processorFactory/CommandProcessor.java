/*
 * Lazily creates one CommandProcessor, whose executor is shared by every caller of getInstance.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.FFmpegExecutor;

/**
 * Holds the single ffmpeg executor that every processor runs its commands through.
 */
public class CommandProcessor {
    private static CommandProcessor instance;
    private final FFmpegExecutor ffmpeg = new FFmpegExecutor();

    private CommandProcessor() {
    }

    /**
     * Synchronized so that two threads calling it first at the same moment still get the same
     * instance and executor.
     */
    public static synchronized CommandProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new CommandProcessor();
        }
        return instance;
    }

    public FFmpegExecutor getFFmpeg() {
        return ffmpeg;
    }
}
