/*
 * Converts a video with either the platform media API or FFmpeg, chosen per job. start runs on the
 * worker from startThread: it builds and logs the FFmpeg argument array through getCommand, stores
 * its text on the ProcessingInfo, notifies the listener, then asks canUseHardwareEncoding whether
 * the job qualifies. A qualifying job gets a configured Builder, which is stored on the
 * ProcessingInfo and queued on MediaApiTaskQueue; any other job runs the FFmpeg command through
 * execute2. The job's media-API flag is set to record which path was taken.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.converter.MediaApiTaskQueue;
import com.draranor.audio_video_manager.module.converter.VideoConverter.Builder;
import app.dialogutils.AppHelper;
import app.dialogutils.SafUris;
import app.media.common.utils.codec.CodecCatalog;
import com.linkedin.android.litr.TransformationListener;

public class VideoConverter extends BaseProcessor implements Processor {


    /**
     * Notified once per start, before either engine is dispatched; start skips the call when this
     * is null.
     */
    ConversionListener listener;
    /**
     * Passed to the media API builder as its listener; only the hardware path uses it.
     */
    private TransformationListener statsTracker;

    public VideoConverter(Context context, ExecuteBinaryResponseHandler handler) {
        super(context, handler);
    }

    /**
     * Checks run in order and the first failing one returns false: the remote switch, an earlier
     * media API failure, the job's own opt-in, the container, the codec names, a single plain
     * audio track with no subtitle or audio mapping, no rotation change or flip, and not
     * high-quality compress. Only after all of these is CodecCatalog consulted.
     */
    private boolean canUseHardwareEncoding(ProcessingInfo processingInfo){
        // Matched with String.contains, so a name qualifies if it is any substring of this list,
        // e.g. "hevc" passes through "x265 (hevc)" while "h265" fails.
        String availableHardwareEncodingPresets = "h263 h264 (baseline) h264 (high) h264 (main) x265 (hevc) mpeg2 mpeg4 vp8 vp9";
        // AV1 is accepted only on Android 10 (API 29) and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            availableHardwareEncodingPresets += " av1";
        }
        if(!RemoteConfigManager.getInstance().isCanUseMediaApi(context)){
            return false;
        }

        if(processingInfo.isTriedAndFailedMediaApi()){
            return false;
        }

        if(!processingInfo.isUseMediaApi()){
            return false;
        }

        // A null output format passes; otherwise only MP4 or WEBM, compared case-insensitively
        // with the enums' string forms.
        if(processingInfo.getOutputFormat() != null && (!processingInfo.getOutputFormat().equalsIgnoreCase(FileFormat.MP4.toString()) && !processingInfo.getOutputFormat().equalsIgnoreCase(FileFormat.WEBM.toString()))){
            return false;
        }
        if(!availableHardwareEncodingPresets.contains(processingInfo.getVideoCodecName())){
            return false;
        }
        // Also a substring test, so e.g. "ac3" and "aac" pass but "mp3" fails.
        if(!"aac ac3 opus vorbis".contains(processingInfo.getAudioCodecName())){
            return false;
        }
        // Requires exactly one selected audio stream and no audio mapping, deleted audio or
        // subtitles.
        if(processingInfo.isDeleteAudio() ||
                processingInfo.isNeedAudioMap() ||
                processingInfo.getSelectedAudioList().size()>1 ||
                processingInfo.getSelectedAudioCnt() != 1 ||
                processingInfo.isNeedSubtitleMap() ||
                processingInfo.getSelectedSubtitleCnt()>0){
            return false;
        }

        if(processingInfo.isChangeRotation()){
            return false;
        }
        if(processingInfo.isNeedToFlip()){
            return false;
        }
        if (processingInfo.getEncodingType() == EncodingType.HIGH_QUALITY_COMPRESS) {
            return false;
        }
        // The compress flag is true for both COMPRESS and HIGH_QUALITY_COMPRESS, and a missing
        // input codec name is passed as the literal string "null".
        boolean forceReencode = CodecCatalog.getInstance().shouldForceReencodeVideo(processingInfo.isForceReencodeVideo(),
                processingInfo.getInputVideoCodecName()==null?"null":processingInfo.getInputVideoCodecName(),
                BaseProcessor.parseVideoFormat(processingInfo.getOutputFormat()),
                processingInfo.isNeedToFlip(),
                processingInfo.isChangeRotation(),
                processingInfo.getOutputRotationAngle(),
                processingInfo.getOriginalRotationAngle(),
                processingInfo.getEncodingType()==EncodingType.COMPRESS?true:processingInfo.getEncodingType()==EncodingType.HIGH_QUALITY_COMPRESS?true:false,
                processingInfo.getIRes(),
                processingInfo.getORes(),
                processingInfo.getVideoCodec()==null?Codec.RECOMMENDED:processingInfo.getVideoCodec(),
                processingInfo.getOriginalFps(),
                processingInfo.getOutputFps());
        Codec vCodec = CodecCatalog.getInstance().getInputVideoCodec(processingInfo.getInputVideoCodecName(), BaseProcessor.parseVideoFormat(processingInfo.getOutputFormat()));
        // When the second value of the selection pair is true, the job is refused for hardware
        // encoding and start falls back to FFmpeg.
        if(CodecCatalog.getInstance().getVideoCodecSelection(processingInfo,
                BaseProcessor.parseVideoFormat(processingInfo.getOutputFormat()),
                processingInfo.getVideoCodec()==null?Codec.RECOMMENDED:processingInfo.getVideoCodec(),
                forceReencode,
                vCodec).getSecond()){
            return false;
        }

        return true;
    }

    /**
     * Relies on start having stored the built Builder on the ProcessingInfo first.
     */
    private void enqueue(ProcessingInfo processingInfo){
        MediaApiTaskQueue.getInstance().addTask(processingInfo.getMediaApiVideoConverter());
    }

    /**
     * Derives the input and output containers from the file extensions and asks CodecCatalog for
     * the middle arguments; the compress modes request re-encoding.
     */
    private String[] buildInputArgs(ProcessingInfo processingInfo){
        String inputPath = processingInfo.getInputFilePath();
        String outputPath = processingInfo.getOutputFilePath();

        String inputExtension = AppHelper.getFileExtension(inputPath);
        // Takes the text after the last dot, e.g. "/x/out.mkv" gives "mkv"; a path with no dot
        // yields the whole path, which parses as UNKNOWN.
        String outputExtension = outputPath.substring(outputPath.lastIndexOf('.') + 1, outputPath.length());

        FileFormat inputFileFormat = BaseProcessor.parseVideoFormat(inputExtension);
        FileFormat outputFileFormat = BaseProcessor.parseVideoFormat(outputExtension);
        int originalRotation = processingInfo.getOriginalRotationAngle();
        boolean shouldEncode = processingInfo.getEncodingType()==EncodingType.COMPRESS ||
                processingInfo.getEncodingType()==EncodingType.HIGH_QUALITY_COMPRESS;
        return CodecCatalog.getInstance().buildConversionArgs(context,
                processingInfo,
                inputFileFormat,
                outputFileFormat,
                originalRotation,
                shouldEncode);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void start(final ProcessingInfo processingInfo) {

        startThread(new Runnable() {
            @Override
            public void run() {
                // Built even when the media API will be used, so the command text is logged and
                // kept on the job for either path.
                String[] command = VideoConverter.this.getCommand(processingInfo);
                StringBuilder commandStr = new StringBuilder();
                for(String str: command){
                    commandStr.append(str).append(" ");
                }
                processingInfo.setExtraString(commandStr.toString());
                if(listener!=null)
                    listener.onStart3();
                FirebaseAnalytics.getInstance(context).logEvent("PROCESS_VIDEO_CONVERT", new Bundle());

                if (VideoConverter.this.canUseHardwareEncoding(processingInfo)) {
                    int originalRotation = processingInfo.getOriginalRotationAngle();
                    // Records on the job which engine was chosen; the else branch sets it to
                    // false.
                    processingInfo.setUseMediaApi(true);
                    Builder converter = new Builder();
                    converter.setContext(context);
                    converter.setInputFileUri(processingInfo.getInputFileUri().toString());
                    converter.setVideoCodec(processingInfo.getVideoCodecName());
                    converter.setOutputAudioMimeType(processingInfo.getAudioCodecName());
                    converter.setDuration(processingInfo.getDuration());
                    converter.setOutputVideoBitRate(processingInfo.getOutputVideoBitrate());
                    converter.setOriginalFps(Double.parseDouble(processingInfo.getOriginalFps()));
                    converter.setOutputFps(Double.parseDouble(processingInfo.getOutputFps()));
                    converter.setOutputFormat(processingInfo.getOutputFormat());
                    converter.setListener(statsTracker);
                    // For 90 or 270 degree sources the requested output width and height are
                    // swapped, e.g. ORes 1920x1080 with rotation 90 gives width 1080 and height
                    // 1920.
                    if (originalRotation != 90 && originalRotation != 270) {
                        converter.setWidth(Integer.parseInt(processingInfo.getORes().getWidth()));
                        converter.setHeight(Integer.parseInt(processingInfo.getORes().getHeight()));

                    } else {
                        converter.setHeight(Integer.parseInt(processingInfo.getORes().getWidth()));
                        converter.setWidth(Integer.parseInt(processingInfo.getORes().getHeight()));
                    }
                    // An audio bitrate that is missing or not an integer is ignored, leaving the
                    // builder's own default.
                    try {
                        converter.setOutputAudioBitRate(Integer.parseInt(processingInfo.getBitrate()));
                    } catch (Exception ignored) {
                    }
                    // An output URI takes precedence over a file path; if both are null, no output
                    // is set.
                    if (processingInfo.getOutputFileUri() != null) {
                        converter.setOutputFileUri(processingInfo.getOutputFileUri().toString());
                    } else if (processingInfo.getOutputFilePath() != null) {
                        converter.setOutputFilePath(processingInfo.getOutputFilePath());
                    }

                    // build runs before the builder is stored and queued, so the queued object is
                    // already configured.
                    converter.build();
                    processingInfo.setMediaApiVideoConverter(converter);
                    Bundle bundle = new Bundle();
                    bundle.putString("QUEUED", "VIDEO_CONVERTER");
                    FirebaseAnalytics.getInstance(context).logEvent("HARDWARE_ENCODING_STATS", bundle);

                    enqueue(processingInfo);
                } else {
                    processingInfo.setUseMediaApi(false);
                    VideoConverter.this.execute2(command);
                }
            }
        });
    }

    public String[] buildCommand(ProcessingInfo processingInfo) {
        String[] commandPrefix = buildInputArgs(processingInfo);
        // Four fixed leading arguments plus the output path at the end make five extra slots, e.g.
        // a 3-element prefix gives length 8, with the prefix in slots 4 to 6 and the output in
        // slot 7.
        String[] command = new String[commandPrefix.length + 5];
        command[0] = "-y";
        command[1] = "-hide_banner";
        command[2] = "-i";
        command[3] = SafUris.readSafParameter(context, processingInfo.getInputFileUri());
        for (int i = 4; i < command.length - 1; i++) {
            // The marker is turned back into a space in each element, so a value with spaces stays
            // one argument.
            command[i] = commandPrefix[i - 4].replaceAll("#_@#_", " ");
        }
        // A SAF output URI is used when present; otherwise a writable form of the output file path
        // is used.
        command[command.length - 1] = (processingInfo.getOutputFileUri() != null) ? SafUris.writeSafParameter(context, processingInfo.getOutputFileUri()) : SafUris.getWritableSafPath(context, processingInfo.getOutputFilePath());
        logCommand("VIDEO_CONVERSION_COMMAND", command);
        return command;
    }

    /**
     * The entry point used by start; through buildCommand it also triggers logCommand.
     */
    public String[] getCommand(ProcessingInfo processingInfo) {
        return buildCommand(processingInfo);
    }

    public void setStatsTracker(TransformationListener statsTracker) {
        this.statsTracker = statsTracker;
    }

    /**
     * Callback fired from the worker thread at the start of each conversion.
     */
    public interface ConversionListener {
        void onStart3();
    }
}
