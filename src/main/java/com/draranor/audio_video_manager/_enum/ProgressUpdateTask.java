/*
 * Names the kinds of update a worker posts for the progress dialog to apply, from text and
 * progress changes to finishing, errors and closing.
 */
package com.draranor.audio_video_manager._enum;

/**
 * Updates posted to the progress dialog.
 */
public enum ProgressUpdateTask {
    ON_PROCESS_FINISHED,
    UPDATE_TITLE,
    UPDATE_MESSAGE,
    UPDATE_PROGRESS,
    SHOW_ERROR_MESSAGE,
    PUBLISH_COMPRESSION_RESULT,
    HIDE_AD_HOLDER,
    FORCE_COLSE_DIALOG,
    SHOW_VIDEO_SEEK_MESSAGE
}
