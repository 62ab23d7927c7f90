package com.draranor.audio_video_manager.processorFactory;

/**
 * Status of a processor as shown by the progress dialog. IDEAL means idle.
 */
public enum ProcessingStatus {
    IDEAL, PROCESSING, SUCCESSFUL, FAILED, ERROR
}
