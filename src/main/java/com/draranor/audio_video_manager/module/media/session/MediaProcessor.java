package com.draranor.audio_video_manager.module.media.session;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.module.media.info.AudioInfo;
import com.draranor.audio_video_manager.module.media.info.FFmpegRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Works through inputs one at a time: each runner result comes back through onResult, which starts
 * the next input, so only one run is in flight.
 */
public class MediaProcessor implements FFmpegRunner.RunnerCallback {
    List<AudioInfo> results;
    List<InputItem> inputs;
    private ProgressListener listener;
    FFmpegKitUseCase ffmpegKit;
    FFmpegRunner runner;
    boolean cancelled = false;
    int currentIndex = 0;
    private boolean running = false;


    public MediaProcessor(Context context, FFmpegKitUseCase ffmpegKit) {
        this.ffmpegKit = ffmpegKit;

        // runner is always null during construction, so each processor builds its own runner.
        if (runner == null) {
            runner = new FFmpegRunner(ffmpegKit, context, this);
        }

        results = new ArrayList<>();
        inputs = new ArrayList<>();

        if (ffmpegKit == null) {
            throw new IllegalArgumentException("Mobile ffmpeg supplied in constructor must not be null");
        }
    }

    private void processNext() {
        // cancelled is never cleared, so after a cancel neither start() nor a late result does any
        // more work on this instance.
        if (cancelled) {
            return;
        }
        // Progress is reported before the end check, so onProgress(size, size) arrives just before
        // onComplete.
        listener.onProgress(currentIndex, inputs.size());

        if (currentIndex >= inputs.size()) {
            // Full processing complete
            listener.onComplete(results);
            return;
        }

        // Input iterations remaining. Firing task.
        setRunning(true);
        // Only the path goes to the runner; onResult links the result back to the input through
        // currentIndex.
        runner.setInputPath(inputs.get(currentIndex).getFilePath());
        runner.execute();
    }


    @Override
    public void onResult(AudioInfo result) {
        // A null result or any exception skips that input, so results can be shorter than inputs.
        setRunning(false);
        try {
            if (result == null) {
                currentIndex++;
                setRunning(false);
                processNext();
                return;
            }
            // If cancel has already cleared inputs, get throws; the catch advances and processNext
            // returns because cancelled is set.
            result.setFilePath(inputs.get(currentIndex).getFilePath());
            result.setUri(inputs.get(currentIndex).getUri());
            results.add(result);
            currentIndex++;
            processNext();
        } catch (Exception e) {
            currentIndex++; // skipping current one


            processNext();
        }
    }

    /**
     * Attempts to cancel ongoing process.
     */
    public void cancel() {
        // No need to cancel if not running
        if (!isRunning()) return;

        // Set cancel flag in case this is called instantly right after starting
        cancelled = true;

        try {
            listener.onStart();
            // Cancel each and every task
            ffmpegKit.cancelTask();

            // The list given to setInputs is stored as is, so inputs.clear() empties the caller's
            // own list.
            currentIndex = 0;
            results.clear();
            inputs.clear();

            listener.onCanceled();
            setRunning(false);
        } catch (Exception e) {
            setRunning(false);
            listener.onCanceled();
        }
    }

    /**
     * Is running ?
     *
     * @return true if process is running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * To set the current input list for processing
     *
     * @param inputs input list
     */
    public void setInputs(List<InputItem> inputs) {
        this.inputs = inputs;
    }

    /**
     * Register progress listener
     *
     * @param listener listener for progress and result callbacks
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /*
     *
     * boolean value refers whether the process is running or not.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Start execution
     */
    public void start() {
        // The listener is required because processNext and cancel call it without a null check.
        if (listener == null) {
            throw new IllegalStateException("You must provide a listener for result callback ");
        }

        processNext();
    }

    public interface ProgressListener {
        void onProgress(int index, int total);

        void onStart();

        void onComplete(List<AudioInfo> results);

        void onCanceled();
    }

}
