/*
 * Turns a picked or shared Uri into a file-system path. Document URIs are handled per provider:
 * external storage ids are rebuilt against the primary volume, download ids are either raw paths
 * or rows of the public downloads table, and media ids are looked up by _ID in the audio or video
 * table. Plain content URIs are queried for their _data column, and file URIs give their path
 * directly. Every query goes through getDataColumn, which turns a missing row, a missing column or
 * a provider error into null.
 */
package com.draranor.audio_video_manager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves content, document and file URIs to file-system paths.
 */
public class FileOperationHandler {

    /**
     * The absolute path behind the uri, or null when it can't be resolved.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Document URIs are tested before the content scheme because they also use that scheme but
        // need the provider-specific id handling below.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:Music/a.mp3"; other volumes have no path we can build.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0])) {
                    // "primary:Music/a.mp3" gives the external storage directory plus
                    // "/Music/a.mp3". An id of only "primary" gives the directory with a trailing
                    // slash.
                    return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (docId.startsWith("raw:")) {
                    // These ids carry the path itself: "raw:/storage/x.mp3" gives
                    // "/storage/x.mp3".
                    return docId.substring(4);
                }
                try {
                    // Other download ids are numeric row ids. A non-numeric id makes parseLong
                    // throw, and null is returned.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "audio:42" or "video:42"
                String[] split = docId.split(":", 2);
                Uri contentUri = null;
                if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null && split.length > 1) {
                    // The id goes in as a selection argument, so "audio:42" queries the audio
                    // table for _ID 42. Other media types, or an id with no colon, fall through to
                    // null.
                    return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
            // Reached for other providers and for volumes other than primary.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other scheme, or no scheme at all, gives null.
        return null;
    }

    /**
     * Returns the _data value of the first matching row. It returns null when there is no cursor
     * or no row, or when the query throws.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no _data column, and the
                // catch below turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // providers without a _data column
        } finally {
            if (cursor != null) {
                // The finally block releases the cursor on the early return as well as on errors.
                cursor.close();
            }
        }
        return null;
    }
}
