/*
 * Describes one queued media job and its status, in a form Gson can write and read back through
 * the @SerializedName keys. Builder collects the selected media files, processing info and
 * processor type. build then stamps a random UUID, the IN_QUEUE status with its localized text,
 * FileType.UNKNOWN and an attempt count of 1. BatchProcessManager moves the status between the
 * StatusCode values. When it restores saved state, it uses triedProcessing and fileType to decide
 * whether an interrupted job is queued again or marked RETRYABLE.
 */
package com.draranor.audio_video_manager.batch_processing.common;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BatchProcess {

    @SerializedName("processId")
    private String processId;

    @SerializedName("selectedMediaFiles")
    private List<FilterOption> selectedMediaFiles;

    @SerializedName("processingInfo")
    private ProcessingInfo processingInfo;

    @SerializedName("processorType")
    private ProcessorsFactory.ProcessorType processorType;

    @SerializedName("statusCode")
    private StatusCode statusCode;

    @SerializedName("statusDetails")
    private String statusDetails;

    @SerializedName("progress")
    private int progress = 0;

    @SerializedName("fileType")
    private FileType fileType;

    @SerializedName("errorMessage")
    private String errorMessage;

    /**
     * Starts at 1 from both the initializer and build, and BatchProcessManager.restoreState adds 1
     * on each restore. A job saved while RUNNING reaches 2 on its first restore and is queued
     * again; if it is saved while RUNNING again, the next restore makes it 3 and marks it
     * CORRUPTED.
     */
    @SerializedName("triedProcessing")
    private int triedProcessing = 1;

    @SerializedName("isDeleting")
    private boolean isDeleting = false;

    @SerializedName("isDeletingOriginal")
    private boolean isDeletingOriginal = false;

    /**
     * The JSON key is isOriginalDeleted even though the field is an int named originalDeleted.
     */
    @SerializedName("isOriginalDeleted")
    private int originalDeleted = 0;


    public FileType getFileType() {
        return fileType;
    }

    public String getProcessId() {
        return processId;
    }

    public ProcessingInfo getProcessingInfo() {
        return processingInfo;
    }

    public ProcessorsFactory.ProcessorType getProcessorType() {
        return processorType;
    }

    /**
     * Creates an empty list on demand, because the field stays null when the builder had no files
     * added or the saved JSON had none.
     */
    public List<FilterOption> getSelectedMediaFiles() {
        if (selectedMediaFiles == null) {
            selectedMediaFiles = new ArrayList<>();
        }
        return selectedMediaFiles;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public int getTriedProcessing() {
        return triedProcessing;
    }

    public boolean isDeleting() {
        return isDeleting;
    }

    public boolean isDeletingOriginal() {
        return isDeletingOriginal;
    }

    public int getOriginalDeleted() {
        return originalDeleted;
    }

    public void setDeleting(boolean deleting) {
        isDeleting = deleting;
    }

    public void setDeletingOriginal(boolean deletingOriginal) {
        isDeletingOriginal = deletingOriginal;
    }

    public void setOriginalDeleted(int originalDeleted) {
        this.originalDeleted = originalDeleted;
    }

    public void setTriedProcessing(int triedProcessing) {
        this.triedProcessing = triedProcessing;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Code and detail text are always set together, so the stored text matches the stored code.
     */
    public void setStatus(StatusCode statusCode, String statusDetail) {
        this.statusCode = statusCode;
        this.statusDetails = statusDetail;
    }

    /**
     * build does not call reset, so two processes built from one Builder share the same
     * selectedMediaFiles list.
     */
    public static class Builder {

        private List<FilterOption> selectedMediaFiles;
        ProcessingInfo processingInfo;
        ProcessorsFactory.ProcessorType processorType;

        public Builder() {
            reset();
        }

        private void reset() {
            this.selectedMediaFiles = null;
            this.processingInfo = null;
            this.processorType = null;
        }

        public Builder addMediaFile(FilterOption mediaModel) {
            if (null == this.selectedMediaFiles) {
                selectedMediaFiles = new ArrayList<>();
            }
            this.selectedMediaFiles.add(mediaModel);
            return this;
        }

        public Builder setProcessingInfo(ProcessingInfo processingInfo) {
            this.processingInfo = processingInfo;
            return this;
        }

        public Builder setProcessorType(ProcessorsFactory.ProcessorType processorType) {
            this.processorType = processorType;
            return this;
        }

        /**
         * All fields are filled before the processor type check, but a null type still throws and
         * no process is returned. The context is used only to read the in_queue string.
         */
        public BatchProcess build(Context context) throws Exception {
            BatchProcess result = new BatchProcess();
            result.processId = UUID.randomUUID().toString();
            result.selectedMediaFiles = this.selectedMediaFiles;
            result.processingInfo = this.processingInfo;
            result.processorType = this.processorType;
            result.statusCode = StatusCode.IN_QUEUE;
            result.statusDetails = context.getString(R.string.in_queue);
            result.fileType = FileType.UNKNOWN;
            result.triedProcessing = 1;

            if (processorType == null) {
                throw new Exception("Null processor type");
            }
            return result;
        }
    }

    /**
     * Gson stores enum constants by name, so renaming a constant stops saved processes that hold
     * that value from restoring it.
     */
    public enum StatusCode {
        SUCCESSFUL,
        FAILED,
        RUNNING,
        IN_QUEUE,
        RETRYABLE
    }

    public enum FileType {
        CORRUPTED,
        VALID,
        UNKNOWN,
    }
}
