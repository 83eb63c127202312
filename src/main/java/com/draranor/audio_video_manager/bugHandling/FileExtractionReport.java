/*
 * Data holder for one file-extraction failure report, filled through setters and written to the
 * database as a value. @Keep stops code shrinking from removing or renaming it, and each
 * @SerializedName fixes the JSON key Gson uses for a field. Text fields start null and both
 * counters start at zero until set.
 */
package com.draranor.audio_video_manager.bugHandling;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

@Keep
public class FileExtractionReport implements Serializable {


    /**
     * A new random UUID string is assigned when the object is built; the field is final and has no
     * setter, so it stays fixed for the report's life.
     */
    @SerializedName("id")
    private final String id = UUID.randomUUID().toString();

    @SerializedName("deviceModel")
    private String deviceModel = null;

    @SerializedName("apiVersion")
    private String apiVersion = null;

    @SerializedName("timeStamp")
    private String timeStamp = null;

    @SerializedName("deviceInfo")
    private String deviceInfo = null;

    @SerializedName("processType")
    private String processType = null;

    /**
     * Holds either the caller's message for a missing stream or the whole accumulated error log
     * for a timeout.
     */
    @SerializedName("errorMessage")
    private String errorMessage = null;

    /**
     * Copied from FileExtractionReporter's counters when a timeout is reported; automatic and
     * manual retries are kept apart.
     */
    @SerializedName("retryCount")
    private int retryCount = 0;

    @SerializedName("manualRetryCount")
    private int manualRetryCount = 0;

    /**
     * Receives the accumulated FFmpeg status lines from a timeout report.
     */
    @SerializedName("fFmpegInformation")
    private String fFmpegInformation = null;

    public String getApiVersion() {
        return apiVersion;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFFmpegInformation() {
        return fFmpegInformation;
    }

    public String getId() {
        return id;
    }

    public int getManualRetryCount() {
        return manualRetryCount;
    }

    public String getProcessType() {
        return processType;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFFmpegInformation(String FFmpegInformation) {
        this.fFmpegInformation = FFmpegInformation;
    }

    public void setManualRetryCount(int manualRetryCount) {
        this.manualRetryCount = manualRetryCount;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
