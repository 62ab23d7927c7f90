/*
 * Reads the title, duration, size, media type and id from the current row of a MediaStore files
 * cursor, then builds a content uri from the id. The uri's collection is chosen by media type:
 * video, audio, or the general external files collection for anything else. The getters turn the
 * stored duration and byte size into display text through MediaFile and Utilities.
 */
package com.draranor.audio_video_manager.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.draranor.audio_video_manager.utilities.Utilities;

/**
 * One row of the outputs list, read from a MediaStore files row.
 */
public class OutputFile {

    private String title;
    private long duration;
    private long size;
    private int type;
    private Uri fileUri;

    public OutputFile(Cursor cursor) {
        title = MediaFile.getString(cursor, MediaStore.MediaColumns.TITLE);
        duration = MediaFile.getLong(cursor, MediaStore.MediaColumns.DURATION);
        size = MediaFile.getLong(cursor, MediaStore.MediaColumns.SIZE);
        type = (int) MediaFile.getLong(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE);
        long id = MediaFile.getLong(cursor, MediaStore.MediaColumns._ID);
        // Any other media type falls back to the general files uri built from the same id.
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            fileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
            fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        else
            fileUri = MediaStore.Files.getContentUri("external", id);
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The text is formatted on every call from the stored raw value, so nothing formatted is
     * cached.
     */
    public String getDuration() {
        return MediaFile.formatDuration(duration);
    }

    public String getSize() {
        return Utilities.getFileSize(size);
    }

    /**
     * The MediaStore media_type: 2 audio, 3 video.
     */
    public int getType() {
        return type;
    }
}
