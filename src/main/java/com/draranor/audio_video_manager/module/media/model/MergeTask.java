/*
 * Holds the settings, progress and result of one video merge, with derived views over its inputs.
 * getStatus falls back to the first stage of the merge type, so a fresh task reports
 * CONVERTING_VIDEOS or MERGING_VIDEOS before any status is set. currentIndex drives the stepwise
 * path: hasMoreToConvert, getVideoPath and hasAudio all read the item at that index, so the caller
 * must advance it from -1 before using the per-item getters, which would otherwise ask the list
 * for index -1. Total and output duration are recomputed from the inputs on every call.
 */
package com.draranor.audio_video_manager.module.media.model;

import com.brarazo.mediapicker.domain.model.FilterOption;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.audio_video_manager.module.media.DurationCalculator;
import com.draranor.audio_video_manager.module.videoMergerModule.processorFactory.ProcessStatus;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One video merge job, saved as JSON on every status change so a restarted service can go on.
 * A SEQUENTIAL merge runs stepwise (each input converted to the output size, then joined, then
 * the audio laid over it), starting at CONVERTING_VIDEOS with no input done (currentIndex -1);
 * side-by-side and top-bottom run as one ffmpeg pass, starting at MERGING_VIDEOS.
 */
public class MergeTask {
    /**
     * Set once when the task is built; getTaskId and getProcessId both return this value.
     */
    private final String taskId = UUID.randomUUID().toString();
    /**
     * Kept as the list the caller passed, so later changes to that list show up in this task.
     */
    private final List<InputItem> inputFiles;
    private MergeType mergeType = MergeType.SEQUENTIAL;
    private FileFormat outputFormat = FileFormat.MP4;
    private String extraAudioPath;
    /**
     * Target output size, read by getVideoFilter, which rounds it down to even numbers.
     */
    private int width;
    private int height;
    private int minWidth;
    private int minHeight;
    private String preset;
    private int crf;
    /**
     * fps, both codecs, the pixel format and the audio bitrate have no setter in this class, so a
     * task built here keeps these defaults.
     */
    private String fps = "30";
    private Codec videoCodec = Codec.libx264;
    private Codec audioCodec = Codec.aac;
    private String pixelFormat = "yuv420p";
    private String audioBitrate = "128k";
    private String extraOptions;
    private String outputFileName;
    private String outputPath;
    private boolean useSaf;
    /**
     * Null until the first setStatus; getStatus then answers with the merge type's first stage.
     */
    private ProcessStatus status;
    private String message;
    /**
     * -1 means no input has been converted yet; the first item is index 0.
     */
    private int currentIndex = -1;
    private long processedDuration;
    private long outputFileSize;
    private FilterOption outputMediaModel;
    /**
     * Compared against 3 in isAllowRetry.
     */
    private int retryCount;
    private boolean reported;

    public MergeTask(List<InputItem> inputFiles) {
        this.inputFiles = inputFiles;
    }

    public List<InputItem> getInputFiles() {
        return inputFiles;
    }

    public InputItem getItem(int index) {
        return inputFiles.get(index);
    }

    public MergeType getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = mergeType;
    }

    /**
     * Any merge type other than SEQUENTIAL counts as direct, so a new type added to the enum would
     * take the one-pass path.
     */
    public boolean isDirectMerge() {
        return mergeType != MergeType.SEQUENTIAL;
    }

    /**
     * A stepwise merge goes on from its saved stage; a one-pass merge starts over.
     */
    public boolean isResumable() {
        return !isDirectMerge();
    }

    public boolean hasMoreToConvert() {
        // With 3 inputs this is true for index -1, 0 and 1 and false at 2, the last item; with no
        // inputs it is false at once, since -1 < -1 fails.
        return currentIndex < inputFiles.size() - 1;
    }

    public FileFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(FileFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getExtraAudioPath() {
        return extraAudioPath;
    }

    public void setExtraAudioPath(String extraAudioPath) {
        this.extraAudioPath = extraAudioPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public int getCrf() {
        return crf;
    }

    public void setCrf(int crf) {
        this.crf = crf;
    }

    public String getFps() {
        return fps;
    }

    public Codec getVideoCodec() {
        return videoCodec;
    }

    public Codec getAudioCodec() {
        return audioCodec;
    }

    public String getPixelFormat() {
        return pixelFormat;
    }

    public String getAudioBitrate() {
        return audioBitrate;
    }

    public String getExtraOptions() {
        return extraOptions;
    }

    public void setExtraOptions(String extraOptions) {
        this.extraOptions = extraOptions;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public boolean isUseSaf() {
        return useSaf;
    }

    public void setUseSaf(boolean useSaf) {
        this.useSaf = useSaf;
    }

    public ProcessStatus getStatus() {
        // Null status is read as the starting stage, so callers never see null here.
        if (status == null)
            return isDirectMerge() ? ProcessStatus.MERGING_VIDEOS : ProcessStatus.CONVERTING_VIDEOS;
        return status;
    }

    public void setStatus(ProcessStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Index of the input being converted.
     */
    public int getId() {
        // Same value as getCurrentIndex.
        return currentIndex;
    }

    public String getVideoPath() {
        // Works only once currentIndex points at an item, that is from 0 up to size - 1.
        return getItem(currentIndex).getPath();
    }

    public boolean hasAudio() {
        return getItem(currentIndex).hasAudio();
    }

    /**
     * Scales the input being converted into the output size, keeping its shape and padding the
     * rest, so that all converted parts can be joined without re-encoding.
     */
    public String getVideoFilter() {
        // Odd sizes are rounded down to even, because yuv420p output needs even width and height,
        // e.g. 1081 becomes 1080.
        int w = width - width % 2;
        int h = height - height % 2;
        // A width or height of 0 or 1 rounds down to 0, so no filter is returned.
        if (w <= 0 || h <= 0)
            return null;
        // Locale.US keeps the numbers in ASCII digits. With 1280x720, a 720x1280 input is scaled
        // to about 405x720, then padded with bars left and right; setsar=1 gives every part square
        // pixels so they match when joined.
        return String.format(Locale.US,
                "-vf scale=%d:%d:force_original_aspect_ratio=decrease,pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1",
                w, h, w, h);
    }

    public long getProcessedDuration() {
        return processedDuration;
    }

    public void setProcessedDuration(long processedDuration) {
        this.processedDuration = processedDuration;
    }

    public long getTotalDuration() {
        // A new calculator is built on each call, so changed trim ranges or merge type show up at
        // once.
        return new DurationCalculator(inputFiles).getTotalDuration(mergeType);
    }

    public long getOutputDuration() {
        // The output is taken to be as long as the whole timeline.
        return getTotalDuration();
    }

    public long getOutputFileSize() {
        return outputFileSize;
    }

    public void setOutputFileSize(long outputFileSize) {
        this.outputFileSize = outputFileSize;
    }

    public FilterOption getOutputMedia() {
        return outputMediaModel;
    }

    public void setOutputMediaModel(FilterOption outputMediaModel) {
        this.outputMediaModel = outputMediaModel;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isAllowRetry() {
        // Allows retries while the count is 0, 1 or 2; at 3 no further retry is allowed.
        return retryCount < 3;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getProcessId() {
        // Same id as getTaskId.
        return taskId;
    }
}
