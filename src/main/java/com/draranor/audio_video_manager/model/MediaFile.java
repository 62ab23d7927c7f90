package com.draranor.audio_video_manager.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.Locale;

/**
 * A selected audio or video file. It is Parcelable so a list of them can travel in an Intent, and
 * its Uri field is declared as Uri so the batch queue's Gson (with UriInterfaceAdapter) keeps it.
 */
public abstract class MediaFile implements Parcelable {

    private String filePath;
    private String fileNameWithExtension;
    private String title;
    private long size;
    private int duration;
    private Uri fileUri;

    /**
     * Reads a MediaStore row; the uri is contentUri with the row's _id appended.
     */
    protected MediaFile(Cursor cursor, Uri contentUri) {
        this(getString(cursor, MediaStore.MediaColumns.DATA), null,
                getLong(cursor, MediaStore.MediaColumns.SIZE),
                ContentUris.withAppendedId(contentUri, getLong(cursor, MediaStore.MediaColumns._ID)),
                (int) getLong(cursor, MediaStore.MediaColumns.DURATION));
        title = getString(cursor, MediaStore.MediaColumns.TITLE);
    }

    /**
     * fileName includes the extension; null takes it from the path. size is in bytes.
     */
    protected MediaFile(String filePath, String fileName, long size, Uri fileUri, int duration) {
        this.filePath = filePath;
        this.fileNameWithExtension = fileName != null || filePath == null ? fileName
                : filePath.substring(filePath.lastIndexOf('/') + 1);
        this.size = size;
        this.fileUri = fileUri;
        this.duration = duration;
        this.title = getFileName();
    }

    protected MediaFile(Parcel in) {
        filePath = in.readString();
        fileNameWithExtension = in.readString();
        title = in.readString();
        size = in.readLong();
        duration = in.readInt();
        fileUri = Uri.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(fileNameWithExtension);
        dest.writeString(title);
        dest.writeLong(size);
        dest.writeInt(duration);
        Uri.writeToParcel(dest, fileUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 1 for audio; any other value loads a thumbnail from the uri.
     */
    public abstract int getFileType();

    public String getFilePath() {
        return filePath;
    }

    /**
     * The name without its extension, e.g. "song" for "song.mp3".
     */
    public String getFileName() {
        if (fileNameWithExtension == null || fileNameWithExtension.lastIndexOf('.') <= 0)
            return fileNameWithExtension;
        return fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf('.'));
    }

    public String getFileNameWithExtension() {
        return fileNameWithExtension;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For example "03:25", or "1:02:05" from an hour on.
     */
    public String getDuration() {
        return formatDuration(duration);
    }

    public int getDurationInMillis() {
        return duration;
    }

    public String getSize() {
        return Utilities.getFileSize(size);
    }

    public Uri getFileUri() {
        return fileUri;
    }

    static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // A column the cursor lacks reads as null or 0.
    static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }
}
