/*
 * Carries the settings, probe results and run state of one media processing job, and Gson
 * serializes it under the key given in each @SerializedName. Callers pick a constructor by the
 * inputs they have (one URI, one path, a list of paths or URIs, start and end strings, a split
 * duration), and each constructor fills only its own subset of fields. The rest are set later
 * through setters or keep their declared defaults. A few methods derive values from other fields:
 * applyTargetResolution builds oRes from its label and iRes, applyAudioBitratePercent recomputes
 * bitrate, and getFileExtension, getOutputFormat and toString fall back on the output path. Retry
 * counters and failure flags live on the same object as the settings, and the list getters hand
 * back the stored lists themselves.
 */
package com.draranor.audio_video_manager.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.module.converter.VideoConverter;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.brarazo.mediapicker.domain.model.FilterOption;

import java.util.ArrayList;
import java.util.Locale;

public class ProcessingInfo {

    /**
     * Four ways of handling a group of streams. Audio and subtitle handling both start at
     * TYPE_DEFAULT_STREAM. Within this class only TYPE_MAPPING_STREAM is tested, by
     * isMapAllStreams, so the other values matter only to code that reads the getters.
     */
    public enum StreamOperationType{
        TYPE_DEFAULT_STREAM,
        TYPE_ADDALL_STREAM,
        TYPE_MAPPING_STREAM,
        TYPE_NO_STREAM;
    }

    /**
     * Several JSON keys differ from the field name, such as getstreaminfo here, outputFilePath for
     * oFilePath and String for extraString. Saved JSON is matched by key, so a field can be
     * renamed freely, but changing a key stops older JSON from filling that field.
     */
    @SerializedName("getstreaminfo")
    private boolean streamInfoEnabled=true;
    @SerializedName("isFastMode")
    private boolean isFastMode;
    @SerializedName("enableMapping")
    private boolean enableMapping=true;

    /**
     * Starts at 0 and only incrementRetryCount raises it. No method in this class lowers or resets
     * it, so it counts every retry made on this object.
     */
    @SerializedName("retryCount")
    private int retryCount=0;
    @SerializedName("forceReencodeVideo")
    private boolean forceReencodeVideo=false;

    @SerializedName("forceReencodeAudio")
    private boolean forceReencodeAudio=false;
    @SerializedName("needAvParser")
    private boolean needAvParser=false;

    /**
     * Written through setRetrying and read through isRetrying. It is independent of retryCount, so
     * a count above 0 does not by itself make this true.
     */
    @SerializedName("isRetrying")
    private boolean isRetrying=false;

    @SerializedName("totalDurationInMs")
    private long totalDurationInMs;
    /**
     * Millisecond times kept apart from the string startTime and endTime. Only the first long
     * constructor sets them and no setters exist, so nothing here keeps the string and millisecond
     * forms in step.
     */
    @SerializedName("startTimeInMs")
    private long startTimeInMs;

    @SerializedName("cutDurationInMs")
    private long cutDurationInMs;

    @SerializedName("endTimeInMs")
    private long endTimeInMs;

    /**
     * May stay null, because only the first long constructor and setProcessingState assign it.
     */
    @SerializedName("processingState")
    private ProcessingState.State processingState;
    @SerializedName("totalDuration")
    private String totalDuration;
    @SerializedName("fileInfoMsg")
    private String fileInfoMsg;
    @SerializedName("keepMetadata")
    private boolean keepMetadata=false;
    @SerializedName("changeRotation")
    private boolean changeRotation=false;

    @SerializedName("needToFlip")
    private boolean needToFlip=false;

    /**
     * No constructor changes the subtitle or audio handling, so only the setters or JSON move them
     * off TYPE_DEFAULT_STREAM.
     */
    @SerializedName("subTitleencodeType")
    private ProcessingInfo.StreamOperationType subTitleEncodeType = StreamOperationType.TYPE_DEFAULT_STREAM;

    @SerializedName("audioencodeType")
    private ProcessingInfo.StreamOperationType audioEncodeType = StreamOperationType.TYPE_DEFAULT_STREAM;
    /**
     * Read by getOutputFormat; while it is null, the output path's extension is reported instead.
     */
    @SerializedName("outputFormat")
    private String outputFormat;

    /**
     * Codec name of the source's video stream as probed ("h264", "hevc" ...).
     */
    @SerializedName("inputVideoCodecName")
    private String inputVideoCodecName;

    /**
     * Pixel format of the source's video stream as probed ("yuv420p" ...).
     */
    @SerializedName("pixelFormat")
    private String pixelFormat;

    /**
     * ffmpeg's description of the source's first audio stream.
     */
    @SerializedName("audioDetails")
    private String audioDetails;

    @SerializedName("videoStreams")
    private ArrayList<StreamItem> videoStreams;

    /**
     * Extra options as one space-separated string. addExtraCommand appends to it, while
     * setCommandExtra replaces it whole.
     */
    @SerializedName("commandExtra")
    private String commandExtra;
    @SerializedName("inputFilePath")
    private String inputFilePath;

    /**
     * The four stream lists are public, so callers can assign them without the setters. Only
     * getSelectedAudioList turns a null list into an empty one, and only when read through that
     * getter.
     */
    @SerializedName("SelectedAudiolist")
    public ArrayList<StreamItem> selectedAudioList;

    @SerializedName("SelectedSublist")
    public ArrayList<StreamItem> selectedSubList;

    @SerializedName("externalAudioList")
    public ArrayList<StreamItem> externalAudioList;

    @SerializedName("externalSubtitles")
    public ArrayList<StreamItem> externalSubtitles;

    /**
     * Stored apart from selectedAudioList, and nothing here keeps it equal to that list's size, so
     * a caller that changes one must update the other itself.
     */
    @SerializedName("selectedAudioCnt")
    private int selectedAudioCnt;

    /**
     * Both media API flags start false. setUseMediaApi and setTriedAndFailedMediaApi change them
     * independently, and no code here ties one to the other.
     */
    @SerializedName("useMediaApi")
    private boolean useMediaApi=false;
    @SerializedName("triedAndFailedMediaApi")
    private boolean triedAndFailedMediaApi=false;

    @SerializedName("selectedSubtitleCnt")
    private int selectedSubtitleCnt;

    @SerializedName("videoBitrateInfo")
    private String videoBitrateInfo;

    @SerializedName("outputFilePaths")
    private ArrayList<String> outputFilePaths;

    @SerializedName("needAudioMap")
    private boolean needAudioMap;
    @SerializedName("needSubtitleMap")
    private boolean needSubtitleMap;

    /**
     * Starts true, unlike the other flags here, so only setMaintainAspectRatio or JSON turns it
     * off.
     */
    @SerializedName("maintainAspectRatio")
    private boolean maintainAspectRatio = true;

    @SerializedName("outputMediaModel")
    public FilterOption outputMediaModel;

    @SerializedName("audioCodecName")
    private String audioCodecName;

    @SerializedName("videoCodecName")
    private String videoCodecName;
    @SerializedName("audioCodecSubscript")
    private String audioCodecSubscript;

    @SerializedName("videoCodecSubscript")
    private String videoCodecSubscript;

    /**
     * Video bitrates are ints, while the audio bitrates and the general bitrate field are strings,
     * so values cannot pass between the two kinds without conversion.
     */
    @SerializedName("outputVideoBitrate")
    private int outputVideoBitrate;

    @SerializedName("outputRotationAngle")
    private int outputRotationAngle;

    @SerializedName("originalRotationAngle")
    private int originalRotationAngle;

    @SerializedName("flipType")
    private String flipType;

    @SerializedName("autoRetryingInDefaultLocation")
    private boolean autoRetryingInDefaultLocation=false;
    /**
     * The failure flags start false and only their setters raise them. failedToEncodeWithAvc is
     * stored in JSON under failedToEncodeWithAVC.
     */
    @SerializedName("failedToCopyAudioCodec")
    private boolean failedToCopyAudioCodec = false;
    @SerializedName("failedToEncodeWithAVC")
    private boolean failedToEncodeWithAvc = false;
    @SerializedName("videoStreamIndex")
    private String videoStreamIndex;

    @SerializedName("highQualityEnable")
    private boolean highQualityEnable;

    @SerializedName("metadata")
    private Metadata2 metadata;

    @SerializedName("mediaApiVideoConverter")
    private transient VideoConverter mediaApiVideoConverter;
    @SerializedName("inputFileUri")
    private Uri inputFileUri;

    @SerializedName("duration")
    private long duration;

    /**
     * Output path, stored under the JSON key outputFilePath. getFileExtension and toString need it
     * non-null, while getOutputFormat checks it first.
     */
    @SerializedName("outputFilePath")
    private String oFilePath;

    @SerializedName("originalVideoBitrate")
    private int originalVideoBitrate;

    /**
     * General bitrate as text, which may hold the word "Original" rather than a number. Several
     * constructors fill it, and applyAudioBitratePercent overwrites it with a computed number.
     */
    @SerializedName("bitrate")
    private String bitrate;

    @SerializedName("conversionPreset")
    private String conversionPreset;

    /**
     * Source resolution. applyTargetResolution parses its width and height as integers to scale
     * oRes.
     */
    @SerializedName("iRes")
    private Resolution iRes;

    /**
     * Target resolution, whose label may carry only the shorter side with width and height empty
     * until applyTargetResolution swaps in a sized object.
     */
    @SerializedName("oRes")
    private Resolution oRes;

    /**
     * Set only through constructors and read by isCanUseYuvj420; there is no setter.
     */
    @SerializedName("canUseYuvj420")
    private boolean canUseYuvj420;

    @SerializedName("oFileName")
    private String oFileName;

    @SerializedName("selectedAudioTrack")
    private StreamItem selectedAudioTrack;
    @SerializedName("quality")
    private String quality;

    @SerializedName("encodingType")
    private EncodingType encodingType;
    @SerializedName("processorType")
    private ProcessorsFactory.ProcessorType processorType;
    @SerializedName("videoScale")
    private String videoScale;
    @SerializedName("originalScale")
    private String originalScale;
    @SerializedName("sampleRate")
    private String sampleRate;
    @SerializedName("audioChannel")
    private int audioChannel;
    @SerializedName("originalAudioBitrate")
    private String originalAudioBitrate;
    /**
     * Percentages of the original bitrates. Only the long conversion constructor sets the audio
     * percentage, and applyAudioBitratePercent reads it, so it is 0 there unless that constructor
     * or JSON supplied a value.
     */
    @SerializedName("oVideoBitratePercentage")
    private int oVideoBitratePercentage;
    @SerializedName("oAudioBitratePercentage")
    private int oAudioBitratePercentage;
    @SerializedName("deleteAudio")
    private boolean deleteAudio;
    @SerializedName("videoCodec")
    private Codec videoCodec;
    @SerializedName("audioCodec")
    private Codec audioCodec;
    @SerializedName("videoQuality")
    private int videoQuality;
    @SerializedName("originalFPS")
    private String originalFps;
    @SerializedName("outputFPS")
    private String outputFps;
    /**
     * Source height and width as strings. swapResolutionDimensions exchanges these two and leaves
     * iRes untouched.
     */
    @SerializedName("originalHeight")
    private String originalHeight;
    @SerializedName("originalWidth")
    private String originalWidth;

    @SerializedName("highQualityCrf")
    private String highQualityCrf;
    @SerializedName("highQualityPreset")
    private String highQualityPreset;
    @SerializedName("copyVideoStream")
    private boolean copyVideoStream;
    @SerializedName("volumePercentage")
    private String volumePercentage;
    @SerializedName("inputFormat")
    private String inputFormat;
    /**
     * Set only by the constructor that takes a split duration, and 0 on objects built any other
     * way.
     */
    @SerializedName("splitDuration")
    private int splitDuration;
    /**
     * Start and end as strings, separate from the millisecond fields. The constructor taking
     * cutDuration stores that value in endTime.
     */
    @SerializedName("startTime")
    private String startTime;

    @SerializedName("trimmedFileSavePath")
    private String trimmedFileSavePath;
    @SerializedName("endTime")
    private String endTime;
    @SerializedName("outputAudioBitrate")
    private String outputAudioBitrate;
    @SerializedName("outputAudioFormat")
    private String outputAudioFormat;
    /**
     * The list constructors store the caller's list itself, so later changes to that list show
     * through getInputFilePaths.
     */
    @SerializedName("inputFilePaths")
    private ArrayList<String> inputFilePaths;

    @SerializedName("inputFileSize")
    private long inputFileSize;
    @SerializedName("outputFileSize")
    private long outputFileSize;
    @SerializedName("inputFileUris")
    private ArrayList<Uri> inputFileUris;
    /**
     * Transient like the converter, so Gson skips it by default and the value is lost on a JSON
     * round trip.
     */
    @SerializedName("String")
    private transient String extraString;
    @SerializedName("outputFileUri")
    private Uri outputFileUri;

    public Uri getInputFileUri() {
        return inputFileUri;
    }


    public boolean isDeleteAudio() {
        return deleteAudio;
    }

    // Stores the source audio bitrate and derives the output bitrate from the audio bitrate percentage.
    public void applyAudioBitratePercent(int bitratePercent) {
        // The argument is kept as text and parsed back on the next line, so originalAudioBitrate
        // holds a plain integer after this call.
        originalAudioBitrate = String.valueOf(bitratePercent);
        if (bitrate != null)
            if (bitrate.equals("Original"))
                ;
        // Dividing by 100.0 applies the percentage in double arithmetic, because integer division
        // would turn 75/100 into 0. The cast truncates: 128 at 75 gives 96.0 and "96", and 125 at
        // 75 gives 93.75 and "93". Any earlier bitrate, including "Original", is replaced.
        bitrate = String.valueOf((int) (Integer.parseInt(originalAudioBitrate) * (getOAudioBitratePercentage() / 100.0)));
    }

    public ArrayList<Uri> getInputFileUris() {
        return inputFileUris;
    }

    public boolean isFailedToCopyAudioCodec() {
        return failedToCopyAudioCodec;
    }

    public void setOriginalFps(String originalFps) {
        this.originalFps = originalFps;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public boolean isFailedToEncodeWithAvc() {
        return failedToEncodeWithAvc;
    }

    public void setOriginalHeight(String originalHeight) {
        this.originalHeight = originalHeight;
    }

    public VideoConverter getMediaApiVideoConverter() {
        return mediaApiVideoConverter;
    }

    public boolean isFastMode() {
        return isFastMode;
    }

    public void setOriginalRotationAngle(int originalRotationAngle) {
        this.originalRotationAngle = originalRotationAngle;
    }

    public Metadata2 getMetadata() {
        return metadata;
    }

    public boolean isForceReencodeAudio() {
        return forceReencodeAudio;
    }

    public void setOriginalVideoBitrate(int originalVideoBitrate) {
        this.originalVideoBitrate = originalVideoBitrate;
    }

    public boolean isNeedAvParser() {
        return needAvParser;
    }

    public boolean isForceReencodeVideo() {
        return forceReencodeVideo;
    }

    public void setOriginalWidth(String originalWidth) {
        this.originalWidth = originalWidth;
    }

    public String getOriginalAudioBitrate() {
        return originalAudioBitrate;
    }

    public boolean isStreamInfoEnabled() {
        return streamInfoEnabled;
    }

    public void setOutputFps(String outputFps) {
        this.outputFps = outputFps;
    }

    public String getOriginalFps() {
        return originalFps;
    }

    public boolean isHighQualityEnable() {
        return highQualityEnable;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.oFilePath = outputFilePath;
    }

    public String getOriginalHeight() {
        return originalHeight;
    }

    public boolean isKeepMetadata() {
        return keepMetadata;
    }

    public void setOutputFileSize(long outputFileSize) {
        this.outputFileSize = outputFileSize;
    }

    public int getOriginalRotationAngle() {
        return originalRotationAngle;
    }

    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    public void setOutputFileUri(Uri outputFileUri) {
        this.outputFileUri = outputFileUri;
    }

    public int getOriginalVideoBitrate() {
        return originalVideoBitrate;
    }

    public boolean isNeedAudioMap() {
        return needAudioMap;
    }

    public void setOutputMediaModel(FilterOption outputMediaModel) {
        this.outputMediaModel = outputMediaModel;
    }

    public String getOriginalWidth() {
        return originalWidth;
    }

    public boolean isNeedSubtitleMap() {
        return needSubtitleMap;
    }

    public void setOutputRotationAngle(int outputRotationAngle) {
        this.outputRotationAngle = outputRotationAngle;
    }

    public String getOutputAudioBitrate() {
        return outputAudioBitrate;
    }

    public boolean isNeedToFlip() {
        return needToFlip;
    }

    public void setOutputVideoBitrate(int outputVideoBitrate) {
        this.outputVideoBitrate = outputVideoBitrate;
    }

    public String getOutputFps() {
        return outputFps;
    }

    public boolean isRetrying() {
        return isRetrying;
    }

    public void setProcessingState(ProcessingState.State processingState) {
        this.processingState = processingState;
    }

    public String getOutputFilePath() {
        return oFilePath;
    }

    public boolean isTriedAndFailedMediaApi() {
        return triedAndFailedMediaApi;
    }

    public void setProcessorType(ProcessorsFactory.ProcessorType processorType) {
        this.processorType = processorType;
    }

    public long getOutputFileSize() {
        return outputFileSize;
    }

    public boolean isUseMediaApi() {
        return useMediaApi;
    }

    public void setRetrying(boolean retrying) {
        isRetrying = retrying;
    }

    public Uri getOutputFileUri() {
        return outputFileUri;
    }

    public void setAudioCodec(Codec audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }


    /**
     * Returns the text after the last '.', so "/m/clip.mp4" gives "mp4". With no dot, lastIndexOf
     * gives -1, the start index becomes 0 and the whole path comes back. A null oFilePath throws
     * NullPointerException.
     */
    public String getFileExtension() {
        return oFilePath.substring(oFilePath.lastIndexOf('.') + 1, oFilePath.length());
    }

    public void setAudioCodecName(String audioCodecName) {
        this.audioCodecName = audioCodecName;
    }

    public void setSelectedAudioCnt(int selectedAudioCnt) {
        this.selectedAudioCnt = selectedAudioCnt;
    }

    public FilterOption getOutputMediaModel() {
        return outputMediaModel;
    }

    public void setAudioCodecSubscript(String audioCodecSubscript) {
        this.audioCodecSubscript = audioCodecSubscript;
    }

    public void setSelectedAudioTrack(StreamItem selectedAudioTrack) {
        this.selectedAudioTrack = selectedAudioTrack;
    }

    public int getOutputRotationAngle() {
        return outputRotationAngle;
    }

    public void setAudioEncodeType(StreamOperationType audioEncodeType) {
        this.audioEncodeType = audioEncodeType;
    }

    public void setSelectedAudioList(ArrayList<StreamItem> selectedAudioList) {
        this.selectedAudioList = selectedAudioList;
    }

    public int getOutputVideoBitrate() {
        return outputVideoBitrate;
    }

    public void setAutoRetryingInDefaultLocation(boolean autoRetryingInDefaultLocation) {
        this.autoRetryingInDefaultLocation = autoRetryingInDefaultLocation;
    }

    public boolean isAutoRetryingInDefaultLocation() {
        return autoRetryingInDefaultLocation;
    }

    public void setSelectedSubList(ArrayList<StreamItem> selectedSubList) {
        this.selectedSubList = selectedSubList;
    }

    public ProcessingState.State getProcessingState() {
        return processingState;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setSelectedSubtitleCnt(int selectedSubtitleCnt) {
        this.selectedSubtitleCnt = selectedSubtitleCnt;
    }

    public ProcessorsFactory.ProcessorType getProcessorType() {
        return processorType;
    }

    public void setChangeRotation(boolean changeRotation) {
        this.changeRotation = changeRotation;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getQuality() {
        return quality;
    }

    public void setCommandExtra(String commandExtra) {
        this.commandExtra = commandExtra;
    }

    public void setSubTitleEncodeType(StreamOperationType subTitleEncodeType) {
        this.subTitleEncodeType = subTitleEncodeType;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setConversionPreset(String conversionPreset) {
        this.conversionPreset = conversionPreset;
    }

    public void setTriedAndFailedMediaApi(boolean triedAndFailedMediaApi) {
        this.triedAndFailedMediaApi = triedAndFailedMediaApi;
    }

    public String getSampleRate() {
        return sampleRate;
    }

    public void setCopyVideoStream(boolean copyVideoStream) {
        this.copyVideoStream = copyVideoStream;
    }

    public void setTrimmedFileSavePath(String trimmedFileSavePath) {
        this.trimmedFileSavePath = trimmedFileSavePath;
    }

    public int getOAudioBitratePercentage() {
        return oAudioBitratePercentage;
    }

    public int getSelectedAudioCnt() {
        return selectedAudioCnt;
    }

    public void setDeleteAudio(boolean deleteAudio) {
        this.deleteAudio = deleteAudio;
    }

    public void setUseMediaApi(boolean useMediaApi) {
        this.useMediaApi = useMediaApi;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public StreamItem getSelectedAudioTrack() {
        return selectedAudioTrack;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setVideoBitrateInfo(String videoBitrateInfo) {
        this.videoBitrateInfo = videoBitrateInfo;
    }

    public Codec getAudioCodec() {
        return audioCodec;
    }

    /**
     * Creates and stores an empty list the first time a null field is read, so the result is never
     * null. The field's own list is returned, so items added to it stay on this object.
     */
    public ArrayList<StreamItem> getSelectedAudioList() {
        if (selectedAudioList == null)
            selectedAudioList = new ArrayList<>();
        return selectedAudioList;
    }

    public void setEnableMapping(boolean enableMapping) {
        this.enableMapping = enableMapping;
    }

    public void setVideoCodec(Codec videoCodec) {
        this.videoCodec = videoCodec;
    }

    public String getAudioCodecName() {
        return audioCodecName;
    }

    /**
     * Unlike getSelectedAudioList, this returns the field as it is, which may be null.
     */
    public ArrayList<StreamItem> getSelectedSubList() {
        return selectedSubList;
    }

    public void setEncodingType(EncodingType encodingType) {
        this.encodingType = encodingType;
    }

    public void setVideoCodecName(String videoCodecName) {
        this.videoCodecName = videoCodecName;
    }

    public String getAudioCodecSubscript() {
        return audioCodecSubscript;
    }

    public int getSelectedSubtitleCnt() {
        return selectedSubtitleCnt;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setVideoCodecSubscript(String videoCodecSubscript) {
        this.videoCodecSubscript = videoCodecSubscript;
    }

    public StreamOperationType getAudioEncodeType() {
        return audioEncodeType;
    }

    public int getSplitDuration() {
        return splitDuration;
    }

    public void setExtraString(String extraString) {
        this.extraString = extraString;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setExternalAudioList(ArrayList<StreamItem> externalAudioList) {
        this.externalAudioList = externalAudioList;
    }

    public void setVideoStreamIndex(String videoStreamIndex) {
        this.videoStreamIndex = videoStreamIndex;
    }

    public String getCommandExtra() {
        return commandExtra;
    }

    public long getStartTimeInMs() {
        return startTimeInMs;
    }

    public void setExternalSubtitles(ArrayList<StreamItem> externalSubtitles) {
        this.externalSubtitles = externalSubtitles;
    }

    public void setVolumePercentage(String volumePercentage) {
        this.volumePercentage = volumePercentage;
    }

    public String getConversionPreset() {
        return conversionPreset;
    }

    public StreamOperationType getSubTitleEncodeType() {
        return subTitleEncodeType;
    }

    public void setFailedToCopyAudioCodec(boolean failedToCopyAudioCodec) {
        this.failedToCopyAudioCodec = failedToCopyAudioCodec;
    }

    public void setIRes(Resolution iRes) {
        this.iRes = iRes;
    }

    public long getCutDurationInMs() {
        return cutDurationInMs;
    }

    public String
    getTrimmedFileSavePath() {
        return trimmedFileSavePath;
    }

    public void setFailedToEncodeWithAvc(boolean failedToEncodeWithAvc) {
        this.failedToEncodeWithAvc = failedToEncodeWithAvc;
    }

    public void setOFileName(String oFileName) {
        this.oFileName = oFileName;
    }

    public long getDuration() {
        return duration;
    }

    public String getVideoBitrateInfo() {
        return videoBitrateInfo;
    }

    public void setFastMode(boolean fastMode) {
        isFastMode = fastMode;
    }

    public void setORes(Resolution oRes) {
        this.oRes = oRes;
    }

    public EncodingType getEncodingType() {
        return encodingType;
    }

    public int getOVideoBitratePercentage() {
        return oVideoBitratePercentage;
    }

    public void setFileInfoMsg(String fileInfoMsg) {
        this.fileInfoMsg = fileInfoMsg;
    }

    public void setOVideoBitratePercentage(int oVideoBitratePercentage) {
        this.oVideoBitratePercentage = oVideoBitratePercentage;
    }

    public String getEndTime() {
        return endTime;
    }

    public Codec getVideoCodec() {
        return videoCodec;
    }

    public void setFlipType(String flipType) {
        this.flipType = flipType;
    }

    /**
     * Exchanges the two original dimension strings through a temporary, so calling it twice
     * restores the first order. Null values swap like any other.
     */
    public void swapResolutionDimensions() {
        String temp = originalHeight;
        originalHeight = originalWidth;
        originalWidth = temp;
    }

    public long getEndTimeInMs() {
        return endTimeInMs;
    }

    /**
     * The output container: the format set for the job, else the output file's extension.
     */
    public String getOutputFormat() {
        // The check on oFilePath makes the result null when neither value is set, instead of
        // letting getFileExtension throw. A set outputFormat always wins over the path.
        if (outputFormat != null || oFilePath == null)
            return outputFormat;
        return getFileExtension();
    }

    public void setPixelFormat(String pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void setVideoStreams(ArrayList<StreamItem> videoStreams) {
        this.videoStreams = videoStreams;
    }

    public void setAudioDetails(String audioDetails) {
        this.audioDetails = audioDetails;
    }

    /**
     * Appends options for a retry (space separated) to the extra options.
     */
    public void addExtraCommand(String command) {
        // A null or empty value is replaced by the command; otherwise a single space joins them,
        // so adding "-a" then "-b" gives "-a -b".
        commandExtra = commandExtra == null || commandExtra.isEmpty() ? command : commandExtra + " " + command;
    }

    /**
     * True when the audio streams to keep were picked one by one, so the picked lists stay.
     */
    public boolean isMapAllStreams() {
        // Only TYPE_MAPPING_STREAM yields true. The default, add-all and no-stream values all give
        // false.
        return audioEncodeType == StreamOperationType.TYPE_MAPPING_STREAM;
    }

    /**
     * Turns a target given only by its shorter side ("720") into width and height that follow
     * the source's shape (both even), once the source size is known.
     */
    public void applyTargetResolution() {
        // Without both resolutions there is nothing to scale from or to, so oRes is left as it is.
        if (oRes == null || iRes == null)
            return;
        // A target that already has both width and height non-empty is kept, so calling this again
        // after it has run changes nothing.
        boolean sized = oRes.getWidth() != null && !oRes.getWidth().isEmpty()
                && oRes.getHeight() != null && !oRes.getHeight().isEmpty();
        if (sized)
            return;
        try {
            // The trimmed label is taken as the length of the shorter output side. A null or
            // non-numeric label, or a non-numeric source size, throws and lands in the catch with
            // oRes unchanged.
            int side = Integer.parseInt(oRes.getLabel().trim());
            int sourceWidth = Integer.parseInt(iRes.getWidth());
            int sourceHeight = Integer.parseInt(iRes.getHeight());
            int width, height;
            // A landscape or square source fixes the height to the label and a portrait one fixes
            // the width, and the other side scales by the source's ratio. For 1920x1080 with
            // "720", that gives height 720 and width 1920*720/1080 = 1280.
            if (sourceWidth >= sourceHeight) {
                height = side;
                // The product is taken in long so large sizes cannot overflow int before the
                // division. The division truncates, and a zero source side throws
                // ArithmeticException, which the catch absorbs.
                width = (int) ((long) sourceWidth * side / sourceHeight);
            } else {
                width = side;
                // Portrait example: 1080x1920 with "480" gives width 480 and height 1920*480/1080
                // = 853 after truncation.
                height = (int) ((long) sourceHeight * side / sourceWidth);
            }
            // Subtracting the remainder rounds each positive side down to an even number, so 853
            // becomes 852 and 1280 stays 1280.
            width -= width % 2;
            height -= height % 2;
            // oRes is replaced by a new object that keeps the old label rather than being changed
            // in place. A reference taken earlier through getORes therefore still shows the old
            // empty sizes.
            oRes = new Resolution(String.valueOf(width), String.valueOf(height), oRes.getLabel());
        } catch (Exception ignored) {
            // "Original" or an unknown source size: nothing to apply.
        }
    }

    /**
     * The chosen shorter side of the output ("720"), or null.
     */
    public String getSelectedResolution() {
        // Reads only the label, which stays the same whether or not applyTargetResolution has
        // filled in width and height.
        return oRes == null ? null : oRes.getLabel();
    }

    public boolean isEnableMapping() {
        return enableMapping;
    }

    public String getInputVideoCodecName() {
        return inputVideoCodecName;
    }

    /**
     * Writes inputVideoCodecName, the value getInputVideoCodecName returns; videoCodecName is not
     * touched.
     */
    public void setCodecName(String inputVideoCodecName) {
        this.inputVideoCodecName = inputVideoCodecName;
    }

    public String getVideoCodecName() {
        return videoCodecName;
    }

    public void setForceReencodeAudio(boolean forceReencodeAudio) {
        this.forceReencodeAudio = forceReencodeAudio;
    }

    public String getExtraString() {
        return extraString;
    }

    public String getVideoCodecSubscript() {
        return videoCodecSubscript;
    }

    public void setForceReencodeVideo(boolean forceReencodeVideo) {
        this.forceReencodeVideo = forceReencodeVideo;
    }

    public ArrayList<StreamItem> getExternalAudioList() {
        return externalAudioList;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setStreamInfoEnabled(boolean streamInfoEnabled) {
        this.streamInfoEnabled = streamInfoEnabled;
    }

    public ArrayList<StreamItem> getExternalSubtitles() {
        return externalSubtitles;
    }

    public String getVideoScale() {
        return videoScale;
    }

    public void setHighQualityEnable(boolean highQualityEnable) {
        this.highQualityEnable = highQualityEnable;
    }

    public String getFileInfoMsg() {
        return fileInfoMsg;
    }

    public String getVideoStreamIndex() {
        return videoStreamIndex;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }


    public String getFlipType() {
        return flipType;
    }

    public String getVolumePercentage() {
        return volumePercentage;
    }

    public void setInputFileSize(long inputFileSize) {
        this.inputFileSize = inputFileSize;
    }

    public Resolution getIRes() {
        return iRes;
    }

    public void setMaintainAspectRatio(boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
    }

    public String getHighQualityCrf() {
        return highQualityCrf;
    }

    public String getOFileName() {
        return oFileName;
    }

    public void setMediaApiVideoConverter(VideoConverter mediaApiVideoConverter) {
        this.mediaApiVideoConverter = mediaApiVideoConverter;
    }

    public String getHighQualityPreset() {
        return highQualityPreset;
    }

    public Resolution getORes() {
        return oRes;
    }

    public void setMetadata(Metadata2 metadata) {
        this.metadata = metadata;
    }

    public String getInputFileName() {
        // Takes the part after the last '/'. "/sdcard/Movies/a.mp4" gives "a.mp4", a path without
        // '/' is returned whole, and a path ending in '/' gives an empty string. Constructors
        // built from a URI alone leave inputFilePath null, and then this throws
        // NullPointerException.
        int lastIndexValue = inputFilePath.lastIndexOf('/');
        return inputFilePath.substring(lastIndexValue >= 0 ? lastIndexValue + 1 : 0);
    }

    /**
     * The only way this class raises retryCount; it adds one per call with no upper limit.
     */
    public void incrementRetryCount() {
        retryCount++;
    }

    public void setNeedAudioMap(boolean needAudioMap) {
        this.needAudioMap = needAudioMap;
    }

    public void setNeedSubtitleMap(boolean needSubtitleMap) {
        this.needSubtitleMap = needSubtitleMap;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public ArrayList<String> getInputFilePaths() {
        return inputFilePaths;
    }

    /**
     * The total duration argument is stored in duration, which getDuration returns, and
     * oAudioBitrate goes into originalAudioBitrate. Audio and subtitle handling keep their
     * defaults.
     */
    public ProcessingInfo(Uri inputFileUri, String oFilePath, long startTimeInMs, long cutDurationInMs, long endTimeInMs, long totalDurationInMs, ProcessingState.State processingState, String fileInfoMsg, boolean isFastMode, String oAudioBitrate, String bitrate,
                          int originalVideoBitrate, String conversionPreset, Resolution iRes, Resolution oRes, boolean canUseYuvj420) {
        this.inputFileUri = inputFileUri;
        this.oFilePath = oFilePath;
        this.startTimeInMs = startTimeInMs;
        this.cutDurationInMs = cutDurationInMs;
        this.endTimeInMs = endTimeInMs;
        this.duration = totalDurationInMs;
        this.processingState = processingState;
        this.fileInfoMsg = fileInfoMsg;
        this.isFastMode = isFastMode;
        this.originalAudioBitrate = oAudioBitrate;
        this.bitrate = bitrate;
        this.originalVideoBitrate = originalVideoBitrate;
        this.conversionPreset = conversionPreset;
        this.iRes = iRes;
        this.oRes = oRes;
        this.canUseYuvj420 = canUseYuvj420;

    }

    public void setNeedAvParser(boolean needAvParser) {
        this.needAvParser = needAvParser;
    }

    public long getInputFileSize() {
        return inputFileSize;
    }

    public boolean isChangeRotation() {
        return changeRotation;
    }

    public void setNeedToFlip(boolean needToFlip) {
        this.needToFlip = needToFlip;
    }

    /**
     * Only the input URI and duration are set, and every other field keeps its declared default or
     * Java's zero, false or null.
     */
    public ProcessingInfo(Uri inputFileUri, long totalDurationInMs) {
        this.inputFileUri = inputFileUri;
        this.duration = totalDurationInMs;
    }

    public ProcessingInfo(Uri inputFileUri, String oFilePath) {
        this.inputFileUri = inputFileUri;
        this.oFilePath = oFilePath;
    }

    /**
     * Holds one selected audio track rather than the selected lists, which stay null until set.
     */
    public ProcessingInfo(Uri inputFileUri, String oFilePath, String oFileName, StreamItem selectedAudioTrack, String bitrate, String quality,
                          EncodingType encodingType, ProcessorsFactory.ProcessorType processorType, long duration, String fileInfoMsg) {
        this.inputFileUri = inputFileUri;
        this.oFilePath = oFilePath;
        this.oFileName = oFileName;
        this.selectedAudioTrack = selectedAudioTrack;
        this.bitrate = bitrate;
        this.quality = quality;
        this.encodingType = encodingType;
        this.processorType = processorType;
        this.duration = duration;
        this.fileInfoMsg = fileInfoMsg;
    }

    public ProcessingInfo(Uri inputFileUri, String oFilePath, String iAudioBitrate, String quality, String videoScale,
                          EncodingType encodingType, String sampleRate, int audioChannels) {
        this.inputFileUri = inputFileUri;
        this.oFilePath = oFilePath;
        // The iAudioBitrate argument is stored as bitrate, the same field other constructors fill
        // from a plain bitrate argument.
        this.bitrate = iAudioBitrate;
        this.quality = quality;
        this.videoScale = videoScale;
        this.encodingType = encodingType;
        this.sampleRate = sampleRate;
        this.audioChannel = audioChannels;
    }

    /**
     * The only constructor that sets the bitrate percentages, both codecs, the high quality
     * options and keepMetadata together.
     */
    public ProcessingInfo(Uri inputFileUri, String oFilePath, String oFileName, String oAudioBitrate, String bitrate, String quality,
                          Resolution iRes, Resolution oRes, EncodingType encodingType, ProcessorsFactory.ProcessorType processorType,
                          long duration, String fileInfoMsg, String conversionPreset, int oVideoBitratePercentage,
                          int oAudioBitratePercentage, boolean deleteAudio, boolean highQualityEnable,
                          Codec videoCodec, Codec audioCodec, int originalVideoQuality, String originalFPS, String oFPS,
                          String originalHeight, String originalWidth, String highQualityCrf, String highQualityPreset,
                          boolean keepMetadata, boolean canUseYuvj420) {
        this.inputFileUri = inputFileUri;
        this.oFilePath = oFilePath;
        this.oFileName = oFileName;
        this.bitrate = bitrate;
        this.originalAudioBitrate = oAudioBitrate;
        this.quality = quality;
        this.iRes = iRes;
        this.oRes = oRes;
        this.encodingType = encodingType;
        this.processorType = processorType;
        this.duration = duration;
        this.fileInfoMsg = fileInfoMsg;
        this.conversionPreset = conversionPreset;
        this.oVideoBitratePercentage = oVideoBitratePercentage;
        this.oAudioBitratePercentage = oAudioBitratePercentage;
        this.deleteAudio = deleteAudio;
        this.highQualityEnable = highQualityEnable;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        // originalVideoQuality is stored in videoQuality and read back through getVideoQuality.
        this.videoQuality = originalVideoQuality;
        this.originalFps = originalFPS;
        this.outputFps = oFPS;
        this.originalHeight = originalHeight;
        this.originalWidth = originalWidth;
        this.highQualityCrf = highQualityCrf;
        this.highQualityPreset = highQualityPreset;
        this.keepMetadata = keepMetadata;
        this.canUseYuvj420 = canUseYuvj420;
    }


    /**
     * The only URI-based constructor that also records the input path, so getInputFileName works
     * on these objects when that path is non-null.
     */
    public ProcessingInfo(Uri inputFileUri, String inputFilePath, String oFilePath, String oFileName, String bitrate, String quality,
                          EncodingType encodingType, ProcessorsFactory.ProcessorType processorType, long duration, String sampleRate,
                          int audioChannels, String fileMsg) {

        this.inputFileUri = inputFileUri;
        this.inputFilePath = inputFilePath;
        this.oFilePath = oFilePath;
        this.oFileName = oFileName;
        this.bitrate = bitrate;
        this.quality = quality;
        this.encodingType = encodingType;
        this.processorType = processorType;
        this.duration = duration;
        this.sampleRate = sampleRate;
        this.audioChannel = audioChannels;
        this.fileInfoMsg = fileMsg;
    }

    /**
     * The string argument is stored as inputFilePath, not as a URI, and inputFileUri stays null.
     */
    public ProcessingInfo(String inputFileUri, long totalDurationInMs) {
        this.inputFilePath = inputFileUri;
        this.duration = totalDurationInMs;
    }

    /**
     * cutDuration is stored in endTime and comes back from getEndTime. oAudioBitrate goes to
     * originalAudioBitrate and iAudioBitrate to outputAudioBitrate.
     */
    public ProcessingInfo(String filePath, String oFilePath, String startTime, String cutDuration, String oAudioBitrate, String iAudioBitrate, String inputFormat, String audioFormat) {
        inputFilePath = filePath;
        this.oFilePath = oFilePath;
        this.startTime = startTime;
        this.endTime = cutDuration;
        this.originalAudioBitrate = oAudioBitrate;
        this.outputAudioBitrate = iAudioBitrate;
        this.outputAudioFormat = audioFormat;
        this.inputFormat = inputFormat;

    }


    public ProcessingInfo(String inputFilePath, String oFilePath, String bitrate, String quality, String videoScale,
                          EncodingType encodingType, String sampleRate, int audioChannels) {
        this.inputFilePath = inputFilePath;
        this.oFilePath = oFilePath;
        this.bitrate = bitrate;
        this.quality = quality;
        this.videoScale = videoScale;
        this.encodingType = encodingType;
        this.sampleRate = sampleRate;
        this.audioChannel = audioChannels;
    }

    /**
     * splitDuration is set by this constructor and by no other.
     */
    public ProcessingInfo(String filePath, String oFilePath, String inputFormat, int splitDuration, ProcessorsFactory.ProcessorType processorType) {
        inputFilePath = filePath;
        this.oFilePath = oFilePath;
        this.inputFormat = inputFormat;
        this.splitDuration = splitDuration;
        this.processorType = processorType;
    }

    /**
     * The start and end strings are stored as given, without parsing or checking their order.
     */
    public ProcessingInfo(String inputFilePath, String oFilePath, String startTime, String endTime) {
        this.inputFilePath = inputFilePath;
        this.oFilePath = oFilePath;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Stores the caller's list without copying. inputFilePath stays null, so getInputFileName
     * throws for objects built here.
     */
    public ProcessingInfo(ArrayList<String> mInputFilePaths, String oFilePath) {
        this.inputFilePaths = mInputFilePaths;
        this.oFilePath = oFilePath;
    }

    public ProcessingInfo(ArrayList<Uri> mInputFileUris, ArrayList<String> mInputFilePaths, String oFilePath, ProcessorsFactory.ProcessorType processorType, long totalDurationInMs) {
        this.inputFileUris = mInputFileUris;
        // inputFilePath gets the list's toString form, such as "[/a/x.mp4, /a/y.mp4]", rather than
        // a single path. A null list throws NullPointerException here.
        this.inputFilePath = mInputFilePaths.toString();
        this.inputFilePaths = mInputFilePaths;
        this.oFilePath = oFilePath;
        this.processorType = processorType;
        this.duration = totalDurationInMs;
    }

    /**
     * Produces one "title: detail" line ending in a newline, such as "Bitrate: 128\n". A null
     * detail prints as "null".
     */
    private String formatLine(String title, String detail) {
        return String.format(Locale.US, "%s: %s\n", title, detail);
    }

    public boolean isCanUseYuvj420() {
        return canUseYuvj420;
    }


    /**
     * Prints the output format, then encoding, bitrate and quality when set, then the output
     * location. An mp4 job with bitrate "128" and no encoding or quality gives "Output Format:
     * mp4\nBitrate: 128\nOutput Loc: /m/clip.mp4\n".
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // getFileExtension runs on every call, so toString throws NullPointerException when
        // oFilePath is null.
        stringBuilder.append(formatLine("Output Format", getFileExtension()));
        if (encodingType != null)
            stringBuilder.append(formatLine("Encoding", getEncodingType().name()));
        if (bitrate != null)
            stringBuilder.append(formatLine("Bitrate", getBitrate()));
        if (quality != null)
            stringBuilder.append(formatLine("Quality", getQuality()));
        stringBuilder.append(formatLine("Output Loc", getOutputFilePath()));
        return stringBuilder.toString();
    }
}
