package com.draranor.audio_video_manager.batch_processing.usecase;

/**
 * Told when the user confirms a warning dialog; cancelling only dismisses it.
 */
public interface DialogListener {
    void onPosBtnClicked();
}
