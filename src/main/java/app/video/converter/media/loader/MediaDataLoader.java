/*
 * Reads and writes a list of ConversionSettings as JSON in one file under the app's internal files
 * directory, using a plain Gson with no type adapters. load and prepare each start a new thread,
 * so neither blocks the caller, and each reports on the main thread to the callback set at
 * delivery time. Two calls run independently, so a load started before a prepare finishes can see
 * the old file.
 */
package app.video.converter.media.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draranor.audio_video_manager.model.ConversionSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Store of the saved conversion profiles (a JSON list in the app's files dir). load reads it
 * (FileNotFoundException on first run), prepare writes it. File work runs on a worker thread;
 * callbacks come back on the main thread.
 */
public class MediaDataLoader {

    private static final String FILE_NAME = "conversion_profiles.json";

    public interface LoadCallback {
        void onLoaded(ArrayList<ConversionSettings> settings);

        void onError(Throwable error);
    }

    public interface PrepareCallback {
        void onSuccess();

        void onFailure(Throwable error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoadCallback loadCallback;
    private PrepareCallback prepareCallback;

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void setPrepareCallback(PrepareCallback prepareCallback) {
        this.prepareCallback = prepareCallback;
    }

    public void load(Context context) {
        // The path is resolved on the calling thread, so the worker never touches the Context.
        final File file = new File(context.getFilesDir(), FILE_NAME);
        new Thread(() -> {
            try {
                if (!file.exists()) throw new FileNotFoundException(file.getPath());
                // The buffer is sized from the file length and filled by the loop, which stops
                // early if the stream ends before that length.
                byte[] data = new byte[(int) file.length()];
                try (InputStream in = new FileInputStream(file)) {
                    int read = 0;
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n < 0) break;
                        read += n;
                    }
                }
                ArrayList<ConversionSettings> list = new Gson().fromJson(
                        new String(data, StandardCharsets.UTF_8),
                        new TypeToken<ArrayList<ConversionSettings>>() {
                        }.getType());
                // An empty file or the literal null parses to null and is delivered as an empty
                // list.
                final ArrayList<ConversionSettings> result = list != null ? list : new ArrayList<>();
                handler.post(() -> {
                    if (loadCallback != null) loadCallback.onLoaded(result);
                });
            } catch (final Throwable e) {
                handler.post(() -> {
                    if (loadCallback != null) loadCallback.onError(e);
                });
            }
        }, "ProfileLoad").start();
    }

    public void prepare(Context context, final ArrayList<ConversionSettings> settings) {
        final File file = new File(context.getFilesDir(), FILE_NAME);
        new Thread(() -> {
            try {
                // A null list is stored as [], so a later load returns an empty list rather than
                // null.
                String json = new Gson().toJson(settings != null ? settings : new ArrayList<ConversionSettings>());
                // No mkdirs is needed because the app's files directory already exists, and
                // opening the stream replaces any earlier content.
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                handler.post(() -> {
                    if (prepareCallback != null) prepareCallback.onSuccess();
                });
            } catch (final Throwable e) {
                handler.post(() -> {
                    if (prepareCallback != null) prepareCallback.onFailure(e);
                });
            }
        }, "ProfileSave").start();
    }
}
