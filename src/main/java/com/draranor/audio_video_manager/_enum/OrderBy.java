package com.draranor.audio_video_manager._enum;

/**
 * Sort keys of the file lists. Any value other than LAST_MODIFIED, SIZE and DURATION orders by title.
 */
public enum OrderBy {
    LAST_MODIFIED, SIZE, DURATION, TITLE
}
