/*
 * Keeps the app-wide queue of BatchProcess jobs in a lazily created singleton, together with the
 * counters and flags that track a batch. findNextQueued selects the first IN_QUEUE job and moves
 * currentProcessIndex to it. The setCurrent... methods then write into that job's ProcessingInfo.
 * Results are tallied through incrementSuccessCounter and recordProcessFinished, and queued jobs
 * can be cancelled one by one or all at once. restoreState rebuilds the queue from a Gson JSON
 * string, and reset clears everything for a new batch.
 */
package com.draranor.audio_video_manager.batch_processing.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.adapter.MediaModelAdapter;
import com.brarazo.mediapicker.domain.adapter.UriAdapter;
import com.brarazo.mediapicker.domain.model.FilterOption;
import app.progress.ProgressDefaults;

import java.util.ArrayList;
import java.util.List;

public class BatchProcessManager {

    /**
     * restoreState reads these serialized fields back. trimmedFileCount, the progress values and
     * isBugReportSent are saved too, but restoreState does not copy them into the live instance.
     */
    @SerializedName("allProcess")
    private List<BatchProcess> allProcesses;

    @SerializedName("currentProcessIndex")
    private int currentProcessIndex = 0;

    @SerializedName("isRunning")
    private boolean isRunning = false;

    @SerializedName("isComplete")
    private boolean isComplete = false;

    @SerializedName("successCounter")
    private int successCounter = 0;

    @SerializedName("failCounter")
    private int failCounter = 0;

    @SerializedName("cancelCounter")
    private int cancelCounter = 0;

    @SerializedName("trimmedFileCnt")
    private int trimmedFileCount = 0;

    @SerializedName("maxProgress")
    private float maxProgress = 0;

    @SerializedName("totalProgress")
    private float totalProgress = 0;

    @SerializedName("isBugReportSent")
    private boolean isBugReportSent = false;

    private BatchProcessManager() {
    }

    @SerializedName("batchProcessor")
    private static BatchProcessManager instance = null;

    /**
     * Creates the instance on the first call. restoreState copies parsed state into the instance
     * it is called on rather than replacing it.
     */
    public static BatchProcessManager getInstance() {
        if (instance == null) {
            instance = new BatchProcessManager();
        }
        return instance;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process see
     * the PROCESS_COMPLETE action.
     */
    private void sendProcessCompleteBroadcast(Context context) {
        Intent broadcastIntent = new Intent("PROCESS_COMPLETE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    private void clearProcesses() {
        getAllProcesses().clear();
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setTotalProgress(float totalProgress) {
        this.totalProgress = totalProgress;
    }

    public void setTrimmedFileCount(int trimmedFileCount) {
        this.trimmedFileCount = trimmedFileCount;
    }

    /**
     * The flags are set on the calling thread straight away; isComplete ends true only when at
     * least one process exists, so an empty queue leaves it false. A new thread named
     * BatchProcessor then fails each IN_QUEUE job, adding 1 to both failCounter and cancelCounter
     * per job, and broadcasts completion afterwards. RUNNING jobs are left alone. For example,
     * with one SUCCESSFUL and two IN_QUEUE jobs, both counters grow by 2.
     */
    public void cancelQueuedProcesses(Context context) {
        isRunning = false;
        isComplete = true;
        if(BatchProcessManager.getInstance().getProcessCount() == 0){
            isComplete = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getProcessCount is reread on each pass, so the loop follows the list size as it
                // stands at that moment.
                for (int i = 0; i < getProcessCount(); ++i) {
                    BatchProcess process = getProcess(i);
                    if (null == process) { continue;
                    }
                    if (process.getStatusCode() == BatchProcess.StatusCode.IN_QUEUE) {
                        ++failCounter;
                        ++cancelCounter;
                        getAllProcesses().get(i).setStatus(BatchProcess.StatusCode.FAILED,
                                        context.getString(R.string.failed_canceled_by_user));
                    }
                }
                sendProcessCompleteBroadcast(context);
            }
        }, "BatchProcessor").start();
    }

    /**
     * Cancels one process that has not started. Like cancelQueuedProcesses, only an IN_QUEUE
     * process is marked failed, adding one to both failCounter and cancelCounter.
     */
    public void cancelProcess(BatchProcess process, Context context) {
        if (null == process || process.getStatusCode() != BatchProcess.StatusCode.IN_QUEUE) {
            return;
        }
        ++failCounter;
        ++cancelCounter;
        process.setStatus(BatchProcess.StatusCode.FAILED,
                context.getString(R.string.failed_canceled_by_user));
    }

    public interface RestoreCallback {
        void onRestored(boolean isRunning);
    }

    /**
     * Stores the argument as the audio codec name of the job at currentProcessIndex. The call is
     * ignored when the list is null or the index is out of range.
     */
    public void setCurrentOutputPath(String audioCodecName) {
        if ( null != allProcesses
                && 0 <= currentProcessIndex
                && currentProcessIndex < allProcesses.size() ) {
            allProcesses
                    .get(currentProcessIndex)
                    .getProcessingInfo()
                    .setAudioCodecName(audioCodecName);
        }
    }

    public void markComplete() {
        isComplete = true;
    }

    /**
     * Each call counts as a failure, and also as a cancel when isCanceled is true. Nothing is
     * counted while the list is null or empty.
     */
    public void recordProcessFinished(boolean isCanceled) {
        if (null != allProcesses && !allProcesses.isEmpty()) {
            ++failCounter;
            if (isCanceled) {
                ++cancelCounter;
            }
        }
    }

    public void markRunning() {
        isRunning = true;
    }

    public void incrementSuccessCounter() {
        ++successCounter;
    }


    /**
     * Stores the argument as the video bitrate info of the current job, with the same bounds
     * checks as setCurrentOutputPath.
     */
    public void setCurrentProcessOption(String terminalOutput) {
        if ( null != allProcesses
                && 0 <= currentProcessIndex
                && currentProcessIndex < allProcesses.size() ) {
            allProcesses
                    .get(currentProcessIndex)
                    .getProcessingInfo()
                    .setVideoBitrateInfo(terminalOutput);
        }
    }

    public void setCurrentVideoCodec(String terminalOutput) {
        if ( null != allProcesses
                && 0 <= currentProcessIndex
                && currentProcessIndex < allProcesses.size() ) {
            allProcesses
                    .get(currentProcessIndex)
                    .getProcessingInfo()
                    .setVideoCodecName(terminalOutput);
            Log.d("debugging","video codec updated");
        }
    }

    public void addProcess(BatchProcess process) {
        if (null == process) { return;
        }
        getAllProcesses().add(process);
    }

    public void removeProcess(BatchProcess process) {
        getAllProcesses().remove(process);
    }

    public List<BatchProcess> getAllProcesses() {
        if (null == allProcesses) {
            allProcesses = new ArrayList<>();
        }
        return allProcesses;
    }

    public int getProcessCount() {
        return (null != allProcesses) ? allProcesses.size() : 0;
    }

    public int getCancelCounter() {
        return cancelCounter;
    }

    public BatchProcess getCurrentProcess() {
        return getProcess(currentProcessIndex);
    }

    public int getCurrentProcessIndex() {
        return currentProcessIndex;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    /**
     * Scans from index 0 every time, so the earliest IN_QUEUE job in the list is picked first.
     * When no job is IN_QUEUE it returns null and leaves currentProcessIndex unchanged.
     */
    public BatchProcess findNextQueued() {
        for (int i = 0; i < getProcessCount(); ++i) {
            BatchProcess process = getProcess(i);
            if (null == process) { continue;
            }
            if (process.getStatusCode() == BatchProcess.StatusCode.IN_QUEUE) {
                currentProcessIndex = i;
                return process;
            }
        }
        return null;
    }

    /**
     * Only the upper bound is checked, so callers must pass a non-negative index. An index at or
     * past the count, or any index while the list is null, gives null.
     */
    public BatchProcess getProcess(int index) {
        if (index >= getProcessCount()) {
            return null;
        }
        return getAllProcesses().get(index);
    }

    public int[] getSuccessAndFailCounts() {
        return new int[] {   successCounter, failCounter  };
    }

    public float getTotalProgress() {
        return totalProgress;
    }

    public int getTrimmedFileCount() {
        return trimmedFileCount;
    }

    public boolean isBugReportSent() {
        return isBugReportSent;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Parses the JSON with adapters for FilterOption and Uri and updates each parsed process. It
     * then copies the list, index, flags and counters into this instance and calls back on the
     * same thread, reporting whether any job was queued again.
     */
    public void restoreState(Context context, String processManagerString, RestoreCallback callback) {
        boolean isRunning = false;
        int queuedProcess = 0;

        GsonBuilder builderHelper = new GsonBuilder();
        builderHelper.registerTypeAdapter(FilterOption.class, new MediaModelAdapter());
        builderHelper.registerTypeAdapter(Uri.class, new UriAdapter());

        Gson managerGson = builderHelper.create();

        BatchProcessManager processManager = managerGson.fromJson(processManagerString, BatchProcessManager.class);
        for (BatchProcess process : processManager.getAllProcesses()) {
            // Counts this restore as one more attempt before the status checks below.
            process.setTriedProcessing(process.getTriedProcessing() + 1);
            // a process that was interrupted while running more than once is treated as corrupted
            if (process.getStatusCode() == BatchProcess.StatusCode.RUNNING && process.getTriedProcessing() > 2) {
                process.setFileType(BatchProcess.FileType.CORRUPTED);
            }
            // Finished jobs keep their status, although their attempt count was still raised
            // above.
            if (process.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL
                    || process.getStatusCode() == BatchProcess.StatusCode.FAILED) {
                continue;
            }
            // A RUNNING job marked corrupted becomes RETRYABLE and counts as a failure. For
            // example, a job saved as RUNNING with triedProcessing 2 becomes 3, is marked
            // CORRUPTED above and lands here.
            if (process.getStatusCode() == BatchProcess.StatusCode.RUNNING && process.getFileType() == BatchProcess.FileType.CORRUPTED) {
                process.setStatus(BatchProcess.StatusCode.RETRYABLE,
                        context.getString(R.string.processing_failed_due_to_interrupt));
                ++processManager.failCounter;
            } else {
               // Every other unfinished job, including IN_QUEUE, RETRYABLE and RUNNING jobs still
               // within their attempts, goes back into the queue with fresh queue text.
               ++queuedProcess;
               process.setStatus( BatchProcess.StatusCode.IN_QUEUE, context.getString(R.string.in_queue));
            }
        }
        // isRunning is true exactly when at least one job was queued again; with none, the batch
        // counts as complete.
        if (queuedProcess > 0) {
            processManager.isRunning = true;
            processManager.isComplete = false;
            isRunning = true;
        } else {
            processManager.isRunning = false;
            processManager.isComplete = true;
        }

        // Only these fields are copied; trimmedFileCount, maxProgress, totalProgress and
        // isBugReportSent keep this instance's current values.
        allProcesses = processManager.allProcesses;
        currentProcessIndex = processManager.currentProcessIndex;
        this.isRunning = processManager.isRunning;
        isComplete = processManager.isComplete;
        successCounter = processManager.successCounter;
        failCounter = processManager.failCounter;
        cancelCounter = processManager.cancelCounter;
        // The callback receives the local flag, which always matches processManager.isRunning at
        // this point.
        callback.onRestored(isRunning);
    }

    /**
     * The index moves back whenever the removed process is not IN_QUEUE, wherever that process
     * sits in the list, but it never drops below 0.
     */
    public void removeProcessAdjustingIndex(BatchProcess process) {
        if (process.getStatusCode() != BatchProcess.StatusCode.IN_QUEUE && currentProcessIndex > 0) {
            --currentProcessIndex;
        }
        // BatchProcess does not override equals, so removal matches the same object reference.
        getAllProcesses().remove(process);
    }

    /**
     * Returns the singleton's fields to their freshly created values and sets
     * ProgressDefaults.resetPending. The instance itself is kept, so existing references to it
     * stay in use.
     */
    public void reset() {
        clearProcesses();
        currentProcessIndex = 0;
        isRunning = false;
        isComplete = false;
        successCounter = 0;
        failCounter = 0;
        cancelCounter = 0;
        trimmedFileCount = 0;
        maxProgress = 0;
        totalProgress = 0;
        isBugReportSent = false;
        ProgressDefaults.resetPending = true;
    }


    public void setBugReportSent(boolean bugReportSent) {
        isBugReportSent = bugReportSent;
    }
}
