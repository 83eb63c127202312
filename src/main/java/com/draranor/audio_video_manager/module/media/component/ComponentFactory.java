/*
 * Queues merge-task saves to MergerOutput and loads from MergerInput, then moves each result back
 * to the main looper. submit and updateInfo take the same save path, so a new task and its later
 * changes are written one at a time, in the order they were handed in. Each save or load ends in
 * exactly one listener call on the main thread. A missing file and a failed read are reported the
 * same way, through onInfoFailed.
 */
package com.draranor.audio_video_manager.module.media.component;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.draranor.audio_video_manager.module.media.model.MergeTask;

/**
 * Keeps the current video merge task on storage: submit saves a new task, updateInfo saves every
 * change, requestInfo loads it back (also after the service was restarted). The file work runs on
 * a background thread; the listeners are called on the main thread.
 */
public class ComponentFactory {
    private final MergerInput input;
    private final MergerOutput output;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs the saves one after another in submission order. Two quick updates
     * therefore never write the file at the same time, and the task handed in last is the one left
     * on disk.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    public ComponentFactory(MergerInput input, MergerOutput output) {
        this.input = input;
        this.output = output;
    }

    public void submit(final MergeTask task, final MergeActionListener listener) {
        save(task, listener);
    }

    public void updateInfo(final MergeTask task, final MergeActionListener listener) {
        save(task, listener);
    }

    private void save(final MergeTask task, final MergeActionListener listener) {
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean saved;
                try {
                    output.write(task);
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    saved = false;
                }
                // The result is copied into a final local so the posted runnable can capture it.
                final boolean success = saved;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener still lets the save happen; only the report is skipped.
                        if (listener == null)
                            return;
                        if (success)
                            listener.onInfoSaved();
                        else
                            listener.onInfoSaveFailed();
                    }
                });
            }
        });
    }

    public void requestInfo(final MergeInfoListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MergeTask loaded;
                try {
                    // read returns null when no task is saved, which falls into the same failure
                    // branch as an exception.
                    loaded = input.read();
                } catch (Exception e) {
                    e.printStackTrace();
                    loaded = null;
                }
                final MergeTask task = loaded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task != null)
                            listener.onTaskUpdated(task);
                        else
                            listener.onInfoFailed();
                    }
                });
            }
        });
        thread.setName("MergeInfoLoad");
        thread.start();
    }

    public interface MergeActionListener {
        void onInfoSaved();

        void onInfoSaveFailed();
    }

    public interface MergeInfoListener {
        void onTaskUpdated(MergeTask task);

        void onInfoFailed();
    }
}
