/*
 * Moves a list of FilterOption between two screens through one JSON file: the list overload
 * encodes and writes it, and the one-argument overload reads and decodes it. Each call spawns its
 * own thread and posts the outcome to the main thread, where the Listener or MediaInfoCallback set
 * at that moment receives it. Both directions build the same Gson through createGson, so an
 * element written as an AudioItem or VideoItem comes back as that subclass.
 */
package app.notification;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brarazo.mediapicker.domain.adapter.MediaModelAdapter;
import com.brarazo.mediapicker.domain.adapter.UriAdapter;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.dialogutils.AppConstants;

/**
 * Hands the files picked in the media picker to the tool screen it opens: the picker saves the
 * list as JSON in AppConstants.mediaInfoPath (load(Context, list) → Listener), the tool screen
 * reads it back (load(Context) → MediaInfoCallback). File work runs on a worker thread; callbacks
 * come back on the main thread.
 */
public class MediaInfoLoader {

    public interface Listener {
        void onLoaded();

        void onError(Throwable error);
    }

    public interface MediaInfoCallback {
        void onLoaded(ArrayList<FilterOption> mediaFiles);

        void onError(Throwable error);
    }

    /**
     * Listener and callback are read inside the posted runnables, so whichever is set when the
     * post runs on the main thread gets the result. Setting one after calling load still works if
     * it happens before delivery, and a null one drops the result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private MediaInfoCallback callback;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCallback(MediaInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds a new Gson per call. MediaModelAdapter wraps each element as a type tag plus its
     * fields, so the read side rebuilds the same subclass, and UriAdapter is registered for Uri
     * values.
     */
    private static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(FilterOption.class, new MediaModelAdapter())
                .registerTypeAdapter(Uri.class, new UriAdapter())
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .create();
    }

    /**
     * Saves the picked files for the next screen.
     */
    public void load(Context context, final ArrayList<FilterOption> mediaFiles) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The TypeToken gives Gson the element type FilterOption, which routes every
                    // element through MediaModelAdapter; a null list is written as the JSON
                    // literal null.
                    String json = createGson().toJson(mediaFiles,
                            new TypeToken<ArrayList<FilterOption>>() {
                            }.getType());
                    File file = new File(AppConstants.mediaInfoPath);
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    handler.post(() -> {
                        if (listener != null) listener.onLoaded();
                    });
                } catch (final Throwable e) {
                    handler.post(() -> {
                        if (listener != null) listener.onError(e);
                    });
                }
            }
        }, "MediaInfoSave").start();
    }

    /**
     * Reads back the files the picker saved.
     */
    public void load(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(AppConstants.mediaInfoPath);
                    // A missing file means nothing was saved. The FileNotFoundException reaches
                    // onError like any read or parse failure, including a JsonParseException from
                    // an unknown type tag.
                    if (!file.exists()) throw new FileNotFoundException(file.getPath());
                    byte[] data = new byte[(int) file.length()];
                    try (InputStream in = new FileInputStream(file)) {
                        int read = 0;
                        while (read < data.length) {
                            int n = in.read(data, read, data.length - read);
                            if (n < 0) break;
                            read += n;
                        }
                    }
                    ArrayList<FilterOption> list = createGson().fromJson(
                            new String(data, StandardCharsets.UTF_8),
                            new TypeToken<ArrayList<FilterOption>>() {
                            }.getType());
                    // Gson returns null for an empty file or the literal null, so a file holding
                    // "null" yields an empty list rather than null.
                    final ArrayList<FilterOption> result = list != null ? list : new ArrayList<>();
                    handler.post(() -> {
                        if (callback != null) callback.onLoaded(result);
                    });
                } catch (final Throwable e) {
                    handler.post(() -> {
                        if (callback != null) callback.onError(e);
                    });
                }
            }
        }, "MediaInfoLoad").start();
    }
}
