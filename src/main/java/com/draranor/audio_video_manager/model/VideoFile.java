package com.draranor.audio_video_manager.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

/**
 * A video file. Its MediaStore video uri lets Picasso load a thumbnail.
 */
public class VideoFile extends MediaFile {

    static final int TYPE = 2;

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };

    public VideoFile(Cursor cursor) {
        super(cursor, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * size is the byte count as text; duration is in milliseconds.
     */
    public VideoFile(String filePath, String fileName, String size, Uri fileUri, int duration) {
        super(filePath, fileName, Long.parseLong(size), fileUri, duration);
    }

    private VideoFile(Parcel in) {
        super(in);
    }

    @Override
    public int getFileType() {
        return TYPE;
    }
}
