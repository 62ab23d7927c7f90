package com.draranor.audio_video_manager.utilities;

/**
 * Button callbacks of the two-button dialogs that Utilities shows.
 */
public interface DialogActionListener {
    void onPosBtnClicked();

    void onNegBtnClicked();
}
