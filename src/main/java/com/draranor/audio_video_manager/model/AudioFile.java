package com.draranor.audio_video_manager.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

/**
 * An audio file. The cursor constructor accepts any MediaStore files row, video rows included.
 */
public class AudioFile extends MediaFile {

    static final int TYPE = 1;

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };

    public AudioFile(Cursor cursor) {
        super(cursor, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * size is the byte count as text; duration is in milliseconds.
     */
    public AudioFile(String filePath, String fileName, String size, Uri fileUri, int duration) {
        super(filePath, fileName, Long.parseLong(size), fileUri, duration);
    }

    private AudioFile(Parcel in) {
        super(in);
    }

    @Override
    public int getFileType() {
        return TYPE;
    }
}
