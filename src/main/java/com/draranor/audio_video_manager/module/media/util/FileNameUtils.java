package com.draranor.audio_video_manager.module.media.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * File name and path helpers for media picked by the user.
 */
public class FileNameUtils {

    /**
     * The last path segment: "/a/b/song.mp3" gives "song.mp3".
     */
    public static String getFileName(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * The file system path behind a picked Uri, or null when it has none: file:// Uris give their
     * path, external-storage documents ("primary:dir/name") resolve against the storage root, and
     * other content Uris are asked for their data column.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            if (DocumentsContract.isDocumentUri(context, uri)
                    && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
                }
            }
        } catch (Exception ignored) {
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
