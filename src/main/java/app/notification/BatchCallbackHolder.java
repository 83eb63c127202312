/*
 * Writes one JSON string to a single fixed file and reads it back, each call on its own new
 * thread, then reports through a Handler bound to the main looper. save and load return at once,
 * while clear and hasPendingBatch touch the file synchronously on the calling thread. Nothing
 * orders two calls, so a caller that loads right after saving should wait for onSaved first.
 */
package app.notification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.dialogutils.AppConstants;

/**
 * Keeps the batch queue (BatchProcessManager as JSON) in AppConstants.batchProcessorPath, so a
 * restarted service or screen can pick the batch up again. File work runs on a worker thread;
 * callbacks come back on the main thread.
 */
public class BatchCallbackHolder {

    /**
     * Bound to the main looper, so every callback this class posts runs on the UI thread whichever
     * worker posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static File getBatchFile() {
        return new File(AppConstants.batchProcessorPath);
    }

    public void save(Context context, final String json, final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getBatchFile();
                    File parent = file.getParentFile();
                    // Creates missing folders first, and opening the stream below truncates an
                    // existing file, so each save replaces the whole queue.
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    if (callback != null) handler.post(callback::onSaved);
                } catch (final Exception e) {
                    // Failures of opening or writing the file arrive here, and with a null
                    // callback both outcomes are dropped.
                    if (callback != null) handler.post(() -> callback.onError(e));
                }
            }
        }, "BatchSave").start();
    }

    public void load(Context context, final BatchLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getBatchFile();
                    if (!file.exists()) throw new FileNotFoundException(file.getPath());
                    // Sizes the buffer from the file length; the loop fills it in chunks because
                    // one read may return fewer bytes, and it stops early if the stream ends.
                    byte[] data = new byte[(int) file.length()];
                    try (InputStream in = new FileInputStream(file)) {
                        int read = 0;
                        while (read < data.length) {
                            int n = in.read(data, read, data.length - read);
                            if (n < 0) break;
                            read += n;
                        }
                    }
                    final String json = new String(data, StandardCharsets.UTF_8);
                    handler.post(() -> callback.onLoaded(json));
                } catch (final Exception e) {
                    handler.post(() -> callback.onError(e));
                }
            }
        }, "BatchLoad").start();
    }

    public void clear(Context context) {
        File file = getBatchFile();
        if (file.exists()) file.delete();
    }

    public boolean hasPendingBatch(Context context) {
        File file = getBatchFile();
        // A zero-length file counts as no batch: a file of length 0 gives false, while one holding
        // "[]" (length 2) gives true.
        return file.exists() && file.length() > 0;
    }
}
