/*
 * Adapts FFmpegKit's execute-binary callbacks to the smaller FFmpegCallback interface. execute
 * records the joined command for bug reports, stores the callback and passes the command to the
 * shared use case, with this object as the handler. The use case's onProgress, onSuccess,
 * onFailure and onFinish calls are forwarded to the stored callback. cancel sets a flag before
 * stopping the use case task, so a failure reported afterwards reaches the callback marked as
 * cancelled.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.processorFactory;

import android.util.Log;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;

public class FFmpegCommandRunner extends ExecuteBinaryResponseHandler {

    FFmpegCallback callback;
    private FFmpegKitUseCase useCase;
    private boolean cancelled = false;

    public FFmpegCommandRunner(FFmpegKitUseCase useCase) {
        this.useCase = useCase;
    }

    /**
     * Puts a space after every element, including the last, so {"-i","a.mp4"} becomes "-i a.mp4 ".
     */
    private String joinCommand(String[] cm) {
        String com = "";
        for (int i = 0; i < cm.length; i++) {
            com = com + cm[i] + " ";
        }
        return com;
    }

    public void cancel() {
        this.cancelled = true;
        useCase.cancelTask();
    }

    public void execute(String[] command, FFmpegCallback callback) {
        Log.d("TEST_FF", "executeCommand: ");
        // Reset on each run so that cancelling an earlier command does not mark this run's failure
        // as cancelled.
        cancelled = false;
        this.callback = callback;
        BugReportManager.getInstance().appendCommand(joinCommand(command));
        this.useCase.execute(command, this);
    }

    @Override
    public void onFailure(String s) {
        callback.onCommandFailure(cancelled, s);

    }

    @Override
    public void onProgress(String s) {
        // Expects at least two space-separated integers, current time then total: "1500 60000"
        // gives 1500 and 60000. Fewer tokens or non-numeric text throws.
        String[] progressArr = s.split(" ");
        long calculatedDuration = Long.parseLong(progressArr[0]);
        long totalDuration = Long.parseLong(progressArr[1]);
        callback.onCommandProgress(calculatedDuration, totalDuration);
    }

    @Override
    public void onFinish() {
        callback.onFinish();
        Log.d("TEST_FF", "onFinish: 2");
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(String message) {
        callback.onCommandSuccess();
    }

    public void setCallback(FFmpegCallback callback) {

    }

    public interface FFmpegCallback {
        public void onCommandProgress(long calculatedDuration, long totalDuration);

        public void onCommandFailure(boolean cancelled, String s);

        public void onFinish();

        public void onCommandSuccess();
    }
}
