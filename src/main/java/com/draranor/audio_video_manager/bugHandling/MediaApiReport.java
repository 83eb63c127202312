/*
 * Data holder for a failure in the media API conversion path, combining process state, device and
 * codec details, and the exception text, written to the database as a value. @Keep stops shrinking
 * from removing or renaming it, and @SerializedName fixes each JSON key used by Gson. All fields
 * but id start null and are filled through setters; toString renders every field for logging.
 */
package com.draranor.audio_video_manager.bugHandling;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

@Keep
public class MediaApiReport implements Serializable {

    /**
     * Random UUID string set at construction; it is final with no setter, so it never changes
     * after the object is built.
     */
    @SerializedName("id")
    private final String id = UUID.randomUUID().toString();

    /**
     * Process id taken from BugReportManager at report time; null if none was set there.
     */
    @SerializedName("processId")
    private String processId = null;

    @SerializedName("deviceModel")
    private String deviceModel = null;

    @SerializedName("deviceBrand")
    private String deviceBrand = null;

    @SerializedName("apiVersion")
    private String apiVersion = null;

    @SerializedName("timeStamp")
    private String timeStamp = null;

    /**
     * As filled by BugReportManager, this is the input file path, an underscore and the process
     * type, not the bare type.
     */
    @SerializedName("processType")
    private String processType = null;

    /**
     * fileSize and fileInfo are stored as text, copied from the collected process state.
     */
    @SerializedName("fileSize")
    private String fileSize = null;

    @SerializedName("fileInfo")
    private String fileInfo = null;

    /**
     * Holds the converter's toString() text, not the converter itself, so the report stays plain
     * data.
     */
    @SerializedName("mediaApiConverter")
    private String mediaApiConverter = null;

    /**
     * A header line from the throwable followed by one stack frame per line; stays null when no
     * throwable was given.
     */
    @SerializedName("exception")
    private String exception = null;

    /**
     * This and the codec fields below are filled from DeviceInfo helpers when a media API report
     * is built.
     */
    @SerializedName("deviceInfo")
    private String deviceInfo = null;

    /**
     * Codec list text as returned by DeviceInfo.getCodecList().
     */
    @SerializedName("codecList")
    private String codecList = null;

    @SerializedName("avcDecoderCapabilities")
    private String avcDecoderCapabilities = null;

    @SerializedName("avcEncoderCapabilities")
    private String avcEncoderCapabilities = null;

    /**
     * Copied from BugReportManager's state as it stands, so it is null when that state holds no
     * value.
     */
    @SerializedName("email")
    private String email = null;

    @SerializedName("userMessage")
    private String userMessage = null;

    public String getApiVersion() {
        return apiVersion;
    }

    public String getAvcDecoderCapabilities() {
        return avcDecoderCapabilities;
    }

    public String getAvcEncoderCapabilities() {
        return avcEncoderCapabilities;
    }

    public String getCodecList() {
        return codecList;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getEmail() {
        return email;
    }

    public String getException() {
        return exception;
    }

    public String getFileInfo() {
        return fileInfo;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getId() {
        return id;
    }

    public String getMediaApiConverter() {
        return mediaApiConverter;
    }

    public String getProcessId() {
        return processId;
    }

    public String getProcessType() {
        return processType;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setAvcDecoderCapabilities(String avcDecoderCapabilities) {
        this.avcDecoderCapabilities = avcDecoderCapabilities;
    }

    public void setAvcEncoderCapabilities(String avcEncoderCapabilities) {
        this.avcEncoderCapabilities = avcEncoderCapabilities;
    }

    public void setCodecList(String codecList) {
        this.codecList = codecList;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setMediaApiConverter(String mediaApiConverter) {
        this.mediaApiConverter = mediaApiConverter;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    /**
     * Lists every field in declaration order as "name: value" pairs joined by "; ", with no
     * separator after the last; null fields print as "null", e.g. "id: …; processId: null; …;
     * userMessage: null".
     */
    @Override
    public String toString() {
        return "id: " + id + "; " +
                "processId: " + processId + "; " +
                "deviceModel: " + deviceModel + "; " +
                "deviceBrand: " + deviceBrand + "; " +
                "apiVersion: " + apiVersion + "; " +
                "timeStamp: " + timeStamp + "; " +
                "processType: " + processType + "; " +
                "fileSize: " + fileSize + "; " +
                "fileInfo: " + fileInfo + "; " +
                "mediaApiConverter: " + mediaApiConverter + "; " +
                "exception: " + exception + "; " +
                "deviceInfo: " + deviceInfo + "; " +
                "codecList: " + codecList + "; " +
                "avcDecoderCapabilities: " + avcDecoderCapabilities + "; " +
                "avcEncoderCapabilities: " + avcEncoderCapabilities + "; " +
                "email: " + email + "; " +
                "userMessage: " + userMessage ;
    }
}
