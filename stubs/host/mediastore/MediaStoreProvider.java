// Stand-in for Android's media store (the system's MediaProvider, authority "media"): under Robolectric nothing
// answers MediaStore queries. This provider lists the files on the device's external storage
// (Environment.getExternalStorageDirectory(), with the public folders such as Music and Movies, where the app's
// output folders are, inside it as the host lays it out), walking the folders at each call, in the tables
// content://media/<volume>/audio/media, .../video/media, .../images/media and .../file (one item: the same with /<id>). The type comes from the file
// name's extension; duration, width and height are read with Debian's ffmpeg. Selections and sort orders are
// evaluated by Selection. delete() removes the files, openFile() opens them. call() answers MediaStore.createDeleteRequest
// as the system does: with a PendingIntent for the host's confirmation screen (ACTION_CONFIRM_DELETE, the items in its
// ClipData); answerDeleteRequest() is that screen's answer. Registered by install(), which the application class calls.
package host.mediastore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    /** The action of the host's screen that asks the user to allow deleting the items of its ClipData. */
    public static final String ACTION_CONFIRM_DELETE = "host.mediastore.action.CONFIRM_DELETE";

    /** The columns of every table, in the order a null projection returns them. */
    static final String[] COLUMNS = {
            "_id", "_data", "_display_name", "title", "mime_type", "media_type", "_size", "date_added",
            "date_modified", "duration", "width", "height", "bucket_id", "bucket_display_name", "relative_path",
            "volume_name"
    };

    private static final int MEDIA_TYPE_NONE = 0, MEDIA_TYPE_IMAGE = 1, MEDIA_TYPE_AUDIO = 2, MEDIA_TYPE_VIDEO = 3;

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern VIDEO_SIZE = Pattern.compile("Stream #.*Video: .*?, (\\d+)x(\\d+)");

    /** Ids given to paths as they are first seen; an id is never given to another file. */
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;
    /** ffmpeg's answers by path, size and time, so a file is read once. */
    private static final Map<String, long[]> probes = new HashMap<>();

    /**
     * Makes this provider answer the authority "media" in the app's process, where Robolectric (from API 29)
     * registers its own empty media store under "media" unless the system property
     * robolectric.installFakeMediaProvider is false. Robolectric's resolver keeps its
     * providers in ShadowContentResolver, reached by name so the app carries no test library on its class path.
     * Returns whether this provider answers now.
     */
    public static boolean install(Context context) {
        if (answers(context)) return true;
        MediaStoreProvider provider = new MediaStoreProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = MediaStoreProvider.class.getName();
        info.packageName = context.getPackageName();
        provider.attachInfo(context, info);
        try {
            Class.forName("org.robolectric.shadows.ShadowContentResolver")
                    .getMethod("registerProviderInternal", String.class, ContentProvider.class)
                    .invoke(null, AUTHORITY, provider);
        } catch (ReflectiveOperationException e) {
            return false;
        }
        return answers(context);
    }

    private static boolean answers(Context context) {
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY)) {
            return client != null && client.getLocalContentProvider() instanceof MediaStoreProvider;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // ---- tables ----

    /** The table a Uri names: its media type (-1 for the files table) and, for one item, its id (else -1). */
    private static final class Table {
        final int mediaType;
        final long id;

        Table(int mediaType, long id) {
            this.mediaType = mediaType;
            this.id = id;
        }
    }

    private static Table table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (AUTHORITY.equals(uri.getAuthority()) && s.size() >= 2) {
            int type = -2;
            int idAt;
            if (s.get(1).equals("file")) {
                type = -1;
                idAt = 2;
            } else {
                idAt = 3;
                if (s.size() >= 3 && s.get(2).equals("media")) {
                    switch (s.get(1)) {
                        case "audio":
                            type = MEDIA_TYPE_AUDIO;
                            break;
                        case "video":
                            type = MEDIA_TYPE_VIDEO;
                            break;
                        case "images":
                            type = MEDIA_TYPE_IMAGE;
                            break;
                    }
                }
            }
            if (type != -2 && (s.size() == idAt || (s.size() == idAt + 1 && s.get(idAt).matches("\\d+")))) {
                return new Table(type, s.size() == idAt ? -1 : Long.parseLong(s.get(idAt)));
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean inside(File file, File dir) {
        return (file.getAbsolutePath() + "/").startsWith(dir.getAbsolutePath() + "/");
    }

    /** The rows of a table, each a file on the storage, in id order. */
    private synchronized List<Map<String, Object>> rows(Uri uri) {
        Table table = table(uri);
        List<Map<String, Object>> rows = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        List<File> files = new ArrayList<>();
        walk(root, files);
        for (File file : files) {
            String path = file.getAbsolutePath();
            Long id = ids.get(path);
            if (id == null) {
                id = nextId++;
                ids.put(path, id);
            }
            if (table.id != -1 && table.id != id) continue;
            String mime = mimeType(file.getName());
            int mediaType = hidden(root, file) ? MEDIA_TYPE_NONE : mediaType(mime);
            if (table.mediaType != -1 && table.mediaType != mediaType) continue;
            rows.add(row(root, file, id, mime, mediaType));
        }
        rows.sort((a, b) -> Long.compare((Long) a.get("_id"), (Long) b.get("_id")));
        return rows;
    }

    /** Collects the files under a folder; like the media store, it skips the apps' private Android/data and obb. */
    private static void walk(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                String path = child.getAbsolutePath();
                if (!path.endsWith("/Android/data") && !path.endsWith("/Android/obb")) walk(child, out);
            } else if (child.isFile()) {
                out.add(child);
            }
        }
    }

    /** A file in a folder whose name starts with a dot or that holds a .nomedia file is no media (files table only). */
    private static boolean hidden(File root, File file) {
        for (File dir = file.getParentFile(); dir != null && !dir.equals(root); dir = dir.getParentFile()) {
            if (dir.getName().startsWith(".") || new File(dir, ".nomedia").exists()) return true;
        }
        return file.getName().startsWith(".");
    }

    private Map<String, Object> row(File root, File file, long id, String mime, int mediaType) {
        Map<String, Object> row = new HashMap<>();
        String name = file.getName();
        File parent = file.getParentFile();
        String rootPath = root.getAbsolutePath();
        String parentPath = parent.getAbsolutePath();
        row.put("_id", id);
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("mime_type", mime);
        row.put("media_type", (long) mediaType);
        row.put("_size", file.length());
        row.put("date_added", file.lastModified() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("bucket_id", (long) parentPath.toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", parentPath.equals(rootPath) ? null : parent.getName());
        row.put("relative_path", parentPath.equals(rootPath) ? "/" : parentPath.substring(rootPath.length() + 1) + "/");
        row.put("volume_name", "external_primary");
        // duration, width and height are read from the file only when asked for (see value())
        return row;
    }

    /** A row's value for a column; an unknown column fails as in SQLite. */
    private static Object value(Map<String, Object> row, String column) {
        switch (column) {
            case "duration": {
                long type = (Long) row.get("media_type");
                if (type != MEDIA_TYPE_AUDIO && type != MEDIA_TYPE_VIDEO) return null;
                long ms = probe((String) row.get("_data"))[0];
                return ms < 0 ? null : ms;
            }
            case "width":
            case "height": {
                long type = (Long) row.get("media_type");
                if (type != MEDIA_TYPE_VIDEO && type != MEDIA_TYPE_IMAGE) return null;
                long size = probe((String) row.get("_data"))[column.equals("width") ? 1 : 2];
                return size < 0 ? null : size;
            }
        }
        if (!row.containsKey(column) && !Arrays.asList(COLUMNS).contains(column)) {
            throw new IllegalArgumentException("no such column: " + column);
        }
        return row.get(column);
    }

    public static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    private static int mediaType(String mime) {
        if (mime.startsWith("audio/")) return MEDIA_TYPE_AUDIO;
        if (mime.startsWith("video/")) return MEDIA_TYPE_VIDEO;
        if (mime.startsWith("image/")) return MEDIA_TYPE_IMAGE;
        return MEDIA_TYPE_NONE;
    }

    /** {duration ms, width, height} from "ffmpeg -i", -1 where ffmpeg tells nothing. */
    private static long[] probe(String path) {
        File file = new File(path);
        String key = path + "|" + file.length() + "|" + file.lastModified();
        synchronized (probes) {
            long[] known = probes.get(key);
            if (known != null) return known;
        }
        long[] result = {-1, -1, -1};
        try {
            Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-hide_banner", "-i", path)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher d = DURATION.matcher(line);
                    if (result[0] < 0 && d.find()) {
                        result[0] = Math.round((Long.parseLong(d.group(1)) * 3600 + Long.parseLong(d.group(2)) * 60
                                + Double.parseDouble(d.group(3))) * 1000);
                    }
                    Matcher v = VIDEO_SIZE.matcher(line);
                    if (result[1] < 0 && v.find()) {
                        result[1] = Long.parseLong(v.group(1));
                        result[2] = Long.parseLong(v.group(2));
                    }
                }
            }
            process.waitFor();
        } catch (IOException e) {
            return result; // no ffmpeg: nothing known, and asked again next time
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return result;
        }
        synchronized (probes) {
            probes.put(key, result);
        }
        return result;
    }

    /** The rows of a Uri that the selection keeps, in the sort order. */
    private List<Function<String, Object>> select(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        Selection.Expr where = Selection.parse(selection, selectionArgs);
        Selection.Order order = Selection.parseOrder(sortOrder);
        List<Function<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows(uri)) {
            Function<String, Object> values = column -> value(row, column);
            if (Selection.isTrue(where.eval(values))) kept.add(values);
        }
        if (order.comparator != null) kept.sort(order.comparator);
        int from = Math.min(order.offset, kept.size());
        int to = order.limit < 0 ? kept.size() : Math.min(kept.size(), from + order.limit);
        return kept.subList(from, to);
    }

    // ---- ContentProvider ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Function<String, Object> row : select(uri, selection, selectionArgs, sortOrder)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.apply(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Table table = table(uri);
        if (table.id == -1) {
            String kind = table.mediaType == MEDIA_TYPE_AUDIO ? "audio" : table.mediaType == MEDIA_TYPE_VIDEO
                    ? "video" : table.mediaType == MEDIA_TYPE_IMAGE ? "image" : "file";
            return "vnd.android.cursor.dir/" + kind;
        }
        List<Map<String, Object>> rows = rows(uri);
        return rows.isEmpty() ? null : (String) rows.get(0).get("mime_type");
    }

    /** Adds the file at "_data" (a file on the storage, as the app inserts) to a table; returns the item's Uri. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).id != -1) throw new IllegalArgumentException("Cannot insert into " + uri);
        String path = values == null ? null : values.getAsString("_data");
        if (path == null) throw new IllegalArgumentException("No _data given for " + uri);
        File file = new File(path).getAbsoluteFile();
        if (!inside(file, Environment.getExternalStorageDirectory()) || !file.isFile()) return null;
        synchronized (this) {
            if (!ids.containsKey(file.getAbsolutePath())) ids.put(file.getAbsolutePath(), nextId++);
            return ContentUris.withAppendedId(uri, ids.get(file.getAbsolutePath()));
        }
    }

    /** Deletes the files of the rows the Uri and selection name; returns how many were deleted. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Function<String, Object> row : select(uri, selection, selectionArgs, null)) {
            if (new File((String) row.apply("_data")).delete()) count++;
        }
        return count;
    }

    /** The app changes no media store rows; nothing here to update. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported by the media store stand-in: " + uri);
    }

    /**
     * MediaStore.createDeleteRequest calls "create_delete_request" with the items in the ClipData "clip_data" and reads
     * the PendingIntent under "result". Nothing is deleted here; the host's screen asks the user first.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        ClipData items = extras.getParcelable("clip_data");
        Intent confirm = new Intent(ACTION_CONFIRM_DELETE);
        confirm.setClipData(items);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * The host's confirmation screen answered for a delete request's Intent: on Allow the items it names are deleted
     * through the media store, as the system does; on Deny nothing changes. Returns the activity result it gives.
     */
    public static int answerDeleteRequest(Context context, Intent request, boolean allow) {
        if (!allow) return Activity.RESULT_CANCELED;
        ClipData items = request.getClipData();
        for (int i = 0; i < items.getItemCount(); i++) {
            context.getContentResolver().delete(items.getItemAt(i).getUri(), null, null);
        }
        return Activity.RESULT_OK;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (table(uri).id == -1) throw new FileNotFoundException("Not a single item: " + uri);
        List<Map<String, Object>> rows = rows(uri);
        if (rows.isEmpty()) throw new FileNotFoundException("No item " + uri);
        return ParcelFileDescriptor.open(new File((String) rows.get(0).get("_data")),
                ParcelFileDescriptor.parseMode(mode));
    }
}
