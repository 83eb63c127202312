// Stand-in for com.arthenica.ffmpegkit.FFmpegKitConfig (ffmpeg-kit's native SAF bridge, not available on the JVM):
// turns a Uri into a real file path that Debian's ffmpeg can open. A file Uri gives its path, a content Uri
// with a "_data" column gives that path; any other content Uri is copied to a cache file (read), or is written
// through a cache file that FFmpegKitUseCase copies to the Uri once ffmpeg has finished with success (write).
package com.arthenica.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FFmpegKitConfig {

    private static final String CACHE_FOLDER = "ffmpegkit_saf";

    /** Cache files given out for writing, each with the Uri it is copied to and the resolver to use. */
    private static final Map<String, PendingWrite> pendingWrites = new HashMap<>();
    private static int writeCounter = 0;

    private FFmpegKitConfig() {
    }

    public static String getSafParameterForRead(Context context, Uri uri) {
        String path = localPath(context, uri);
        if (path != null && new File(path).exists()) {
            return path;
        }
        ContentResolver resolver = context.getContentResolver();
        File copy = new File(cacheFolder(context), "in_" + Integer.toHexString(uri.toString().hashCode()) + extensionOf(context, uri));
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                throw new FileNotFoundException("No content for " + uri);
            }
            copy(in, out);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + uri, e);
        }
        return copy.getAbsolutePath();
    }

    public static String getSafParameterForWrite(Context context, Uri uri) {
        String path = localPath(context, uri);
        if (path != null) {
            File parent = new File(path).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            return path;
        }
        File target;
        synchronized (pendingWrites) {
            writeCounter++;
            target = new File(cacheFolder(context), "out_" + writeCounter + extensionOf(context, uri));
            pendingWrites.put(target.getAbsolutePath(), new PendingWrite(context.getApplicationContext().getContentResolver(), uri));
        }
        target.delete();
        return target.getAbsolutePath();
    }

    /**
     * Called by FFmpegKitUseCase when a command has finished: each write cache file named in its arguments is
     * copied to its Uri when ffmpeg succeeded, and deleted in any case.
     */
    public static void completeWrites(String[] arguments, boolean success) {
        Map<String, PendingWrite> done = new HashMap<>();
        synchronized (pendingWrites) {
            Iterator<Map.Entry<String, PendingWrite>> it = pendingWrites.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PendingWrite> entry = it.next();
                for (String argument : arguments) {
                    if (argument != null && argument.contains(entry.getKey())) {
                        done.put(entry.getKey(), entry.getValue());
                        it.remove();
                        break;
                    }
                }
            }
        }
        for (Map.Entry<String, PendingWrite> entry : done.entrySet()) {
            File file = new File(entry.getKey());
            if (success && file.exists()) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = entry.getValue().resolver.openOutputStream(entry.getValue().uri, "wt")) {
                    if (out != null) {
                        copy(in, out);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            file.delete();
        }
    }

    /** The file behind a file Uri, a plain path or a content Uri that names its "_data" path; else null. */
    private static String localPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0 && !cursor.isNull(index)) {
                    String data = cursor.getString(index);
                    if (data != null && !data.isEmpty()) {
                        return data;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** ".ext" from the Uri's display name, its MIME type or its last path segment (ffmpeg picks formats by it). */
    private static String extensionOf(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        if (name != null && name.lastIndexOf('.') > 0) {
            return name.substring(name.lastIndexOf('.'));
        }
        try {
            String type = context.getContentResolver().getType(uri);
            String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension != null) {
                return "." + extension;
            }
        } catch (Exception ignored) {
        }
        String segment = uri.getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') > 0) {
            return segment.substring(segment.lastIndexOf('.'));
        }
        return "";
    }

    private static File cacheFolder(Context context) {
        File folder = new File(context.getCacheDir(), CACHE_FOLDER);
        folder.mkdirs();
        return folder;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static final class PendingWrite {
        final ContentResolver resolver;
        final Uri uri;

        PendingWrite(ContentResolver resolver, Uri uri) {
            this.resolver = resolver;
            this.uri = uri;
        }
    }
}
