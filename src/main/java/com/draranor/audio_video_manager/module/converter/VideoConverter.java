/*
 * Holds the settings for one transcode and turns them into a LiTr job. convert opens the input and
 * output, reads the input's tracks with a MediaExtractor, has PresetBuilder turn them into
 * ConversionTasks, and builds one TrackTransform per task whose target MediaFormat comes from
 * these fields. The nested Builder is itself the converter: its setters fill these fields, and
 * build adds the MediaTransformer that both convert and cancel need. Progress and failures,
 * including those raised during setup, reach the caller through the TransformationListener.
 */
package com.draranor.audio_video_manager.module.converter;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.draranor.audio_video_manager.module.preset.AudioPreset;
import com.draranor.audio_video_manager.module.preset.ConversionTask;
import com.draranor.audio_video_manager.module.preset.MediaSource;
import com.draranor.audio_video_manager.module.preset.MediaTask;
import com.draranor.audio_video_manager.module.preset.OtherTrack;
import com.draranor.audio_video_manager.module.preset.PresetBuilder;
import com.draranor.audio_video_manager.module.preset.VideoPreset;

import com.linkedin.android.litr.TransformationListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@TargetApi(18)
public class VideoConverter {
    @SerializedName("Tag")
    static final String TAG = "VideoConverterWithMedia";
    @SerializedName("context")
    Context context;

    @SerializedName("inputFileUri")
    String inputFileUri;
    @SerializedName("outputFileUri")
    String outputFileUri;
    @SerializedName("outputFilePath")
    String outputFilePath;
    @SerializedName("listener")
    TransformationListener listener;
    @SerializedName("requestId")
    String requestId;
    @SerializedName("transformer")
    com.linkedin.android.litr.MediaTransformer transformer;
    @SerializedName("outputFormat")
    String outputFormat;


    /**
     * The MIME type of output video.
     */
    @SerializedName("outputVideoMimeType")
    String outputVideoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * The encoder profile, should be one of {@link CodecProfileLevel
     * AVCProfileBaseline | AVCProfileHigh}
     * if outputVideo is AVC.
     */
    @SerializedName("outputVideoProfile")
    int outputVideoProfile = -1;

    /**
     * The encoder level, should be one of {@link CodecProfileLevel
     * AVCLevel3 | AVCLevel4}
     * if outputVideo is AVC.
     */
    @SerializedName("outputVideoLevel")
    int outputVideoLevel = -1;

    /**
     * Default of 2,097,152 bits per second; Builder.setOutputVideoBitRate replaces it with its
     * argument times 1024 unless the argument is 0.
     */
    @SerializedName("outputVideoBitRate")
    int outputVideoBitRate = 2 * 1024 * 1024;

    @SerializedName("outputVideoColorFormat")
    int outputVideoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;



    /**
     * The MIME type of output audio.
     */
    @SerializedName("outputAudioMimeType")
    String outputAudioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;

    /**
     * Default of 131,072 bits per second, written into every audio target format;
     * setOutputAudioBitRate scales its argument by 1024 the same way.
     */
    @SerializedName("outputAudioBitRate")
    int outputAudioBitRate = 128 * 1024;

    /**
     * The audio encoder profile, should be one of {@link
     * MediaCodecInfo.CodecProfileLevel
     * | AACObjectLC |
     * AACObjectHE |
     * AACObjectHE_PS |
     * AACObjectELD}
     * if outputAudio is aac.
     */
    @SerializedName("outputAudioAacProfile")
    int outputAudioAacProfile = 5;

    @SerializedName("outputAudioSampleRateHz")
    int outputAudioSampleRateHz = 44100;

    /**
     * Taken from the caller rather than the file: it goes into the duration key of every target
     * format and into the MediaSource built by loadSourceTracks.
     */
    @SerializedName("duration")
    long duration = 0;

    /**
     * Target frame size for every video track, 1280 by 720 unless the Builder sets it;
     * createVideoFormat does not use the size read from the source track.
     */
    @SerializedName("width")
    int width = 1280;
    @SerializedName("height")
    int height = 720;
    @SerializedName("originalFps")
    double originalFps;
    /**
     * Cast to int when written to the target format, so 29.97 becomes 29; stays 0 if the Builder
     * never sets it.
     */
    @SerializedName("outputFps")
    double outputFps;

    /**
     * Private, so instances come only through the nested Builder, which subclasses this class.
     */
    private VideoConverter() {
    }

    /**
     * The codec and bit rate come from this converter, while channel count and sample rate are
     * copied from the source track's preset. A key missing from the source was stored as -1 by
     * getIntValue and is passed on as -1.
     */
    private MediaFormat createAudioFormat(AudioPreset mediaTask) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, this.outputAudioMimeType);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mediaTask.channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mediaTask.sampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputAudioBitRate);
        mediaFormat.setLong(MediaFormat.KEY_DURATION, duration);
        return mediaFormat;
    }

    /**
     * Picks the format by the preset's MIME prefix and casts to match, so a preset whose MIME
     * starts with video must be a VideoPreset and one starting with audio must be an AudioPreset.
     * A null task, a null preset or any other MIME gives null, which convert passes on as the
     * track's target format.
     */
    private MediaFormat createMediaFormat(ConversionTask conversionTask) {
        MediaFormat mediaFormat = null;
        if (conversionTask != null
                && conversionTask.mediaTask != null) {
            if (conversionTask.mediaTask.mimeType.startsWith("video")) {
                mediaFormat = createVideoFormat((VideoPreset) conversionTask.mediaTask);
            } else if (conversionTask.mediaTask.mimeType.startsWith("audio")) {
                mediaFormat = createAudioFormat((AudioPreset) conversionTask.mediaTask);
            }
        }
        Log.d(TAG, "createMediaFormat: " + mediaFormat);
        return mediaFormat;
    }

    private MediaFormat createVideoFormat(VideoPreset mediaTask) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, this.outputVideoMimeType);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputVideoBitRate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) outputFps);
        mediaFormat.setLong(MediaFormat.KEY_DURATION, duration);
        // -1 means no spec matched, and the profile or level key is then left unset.
        if (outputVideoProfile != -1)
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, outputVideoProfile);
        if (outputVideoLevel != -1)
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, outputVideoLevel);
        return mediaFormat;
    }

    /**
     * Reads an integer key, using -1 to mark a key the format lacks.
     */
    private int getIntValue(MediaFormat mediaFormat, String formatKeyName) {
        return getIntOrDefault(mediaFormat, formatKeyName, -1);
    }

    private int getIntOrDefault(MediaFormat mediaFormat, String formatKeyName, int defaultValue) {
        int intValue;

        if (mediaFormat.containsKey(formatKeyName)) {
            intValue = mediaFormat.getInteger(formatKeyName);
        } else {
            intValue = defaultValue;
        }
        return intValue;
    }

    private long getLongValue(MediaFormat mediaFormat, String formatKeyName) {
        long longValue;

        if (mediaFormat.containsKey(formatKeyName)) {
            longValue = mediaFormat.getLong(formatKeyName);
        } else {
            longValue = -1;
        }
        return longValue;
    }

    /**
     * Case-insensitive, so WEBM and webm both select the WebM muxer; every other value, mp4
     * included, selects MPEG-4. A null format throws NullPointerException at toLowerCase, which
     * convert catches and reports through the listener.
     */
    private int getContainerType(String outputFormat) {

        switch (outputFormat.toLowerCase(Locale.US)) {
            case "webm":
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM;
            case "mp4":
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            default:
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        }
    }


    /**
     * Load sourceMedia tracks info into provided {@link MediaSource}.
     *
     * @param sourceMedia the media to load
     * @param mediaUri    uri of the sourceMedia
     */
    private void loadSourceTracks(MediaSource sourceMedia, Uri mediaUri) {

        sourceMedia.uri = mediaUri;
        // The size is asked of LiTr for the URI, while the duration is this converter's own field,
        // not a value read from the file.
        sourceMedia.size = com.linkedin.android.litr.utils.TranscoderUtils.getSize(context, mediaUri);
        sourceMedia.duration = duration;

        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, mediaUri, null);
            // The capacity is only a hint. Tracks with a null MIME get no entry, so list positions
            // can fall out of step with extractor indices; each preset is constructed with its own
            // extractor index.
            sourceMedia.tracks = new ArrayList(extractor.getTrackCount());

            for (int track = 0; track < extractor.getTrackCount(); track++) {
                MediaFormat format = extractor.getTrackFormat(track);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null) {
                    MediaTask mediaTask;
                    if (mime.startsWith("video")) {
                        VideoPreset videoTask = new VideoPreset(track, mime);
                        videoTask.width = getIntValue(format, MediaFormat.KEY_WIDTH);
                        videoTask.height = getIntValue(format, MediaFormat.KEY_HEIGHT);
                        videoTask.duration = getLongValue(format, MediaFormat.KEY_DURATION);
                        videoTask.bitRate = getIntValue(format, MediaFormat.KEY_BIT_RATE);
                        mediaTask = videoTask;
                        sourceMedia.tracks.add(mediaTask);
                    } else if (mime.startsWith("audio")) {
                        AudioPreset audioTask = new AudioPreset(track, mime);
                        audioTask.channelCount = getIntValue(format, MediaFormat.KEY_CHANNEL_COUNT);
                        audioTask.sampleRate = getIntValue(format, MediaFormat.KEY_SAMPLE_RATE);
                        audioTask.duration = getLongValue(format, MediaFormat.KEY_DURATION);
                        audioTask.bitRate = getIntValue(format, MediaFormat.KEY_BIT_RATE);
                        mediaTask = audioTask;
                        sourceMedia.tracks.add(mediaTask);
                    } else {
                        // Tracks that are neither audio nor video are still listed, as OtherTrack.
                        sourceMedia.tracks.add(new OtherTrack(track, mime));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to extract sourceMedia", e);
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Does nothing until build has made the transformer and convert has assigned a requestId;
     * after that it cancels the job under the id of the latest convert call.
     */
    public void cancel() {
        if (transformer != null && requestId != null) {
            transformer.cancel(requestId);
        }
    }

    public void convert() {
        // A fresh id on each call, so cancel and the listener callbacks refer to the most recent
        // job.
        requestId = UUID.randomUUID().toString();
        com.linkedin.android.litr.io.MediaMuxerMediaTarget mediaSinkInfo = null;
        com.linkedin.android.litr.io.MediaSource mediaSource = null;
        try {
            MediaSource videoMedia = null;
            mediaSource = new com.linkedin.android.litr.io.MediaExtractorMediaSource(context, Uri.parse(inputFileUri), new com.linkedin.android.litr.io.MediaRange(0, Long.MAX_VALUE));
            // An output URI takes precedence over a file path; either way the target is sized to
            // the source's track count and keeps its orientation hint.
            if (outputFileUri != null) {
                mediaSinkInfo = new com.linkedin.android.litr.io.MediaMuxerMediaTarget(context, Uri.parse(outputFileUri), mediaSource.getTrackCount(), mediaSource.getOrientationHint(), getContainerType(outputFormat));
            } else {
                mediaSinkInfo = new com.linkedin.android.litr.io.MediaMuxerMediaTarget(outputFilePath, mediaSource.getTrackCount(), mediaSource.getOrientationHint(), getContainerType(outputFormat));
            }

            // A second, separate MediaExtractor reads the same URI to fill the preset objects that
            // PresetBuilder works on.
            videoMedia = new MediaSource();
            loadSourceTracks(videoMedia, Uri.parse(inputFileUri));

            PresetBuilder presetBuilder = new PresetBuilder();
            presetBuilder.buildPresets(videoMedia.tracks);

            List<com.linkedin.android.litr.TrackTransform> requests = new ArrayList<>(presetBuilder.presets.size());

            for (ConversionTask conversionTask : presetBuilder.presets) {
                // Both flags are forced on for every task, so the ternary below always calls
                // createMediaFormat.
                conversionTask.shouldInclude = true;
                conversionTask.shouldTranscode = true;
                com.linkedin.android.litr.TrackTransform.Builder requestBuilder = new com.linkedin.android.litr.TrackTransform.Builder(mediaSource, conversionTask.sourceTrackIndex, mediaSinkInfo);
                // Output track numbers follow preset order: the first request gets 0, the second
                // 1, and so on.
                requestBuilder.setTargetTrack(requests.size());
                requestBuilder.setTargetFormat(conversionTask.shouldTranscode ? createMediaFormat(conversionTask) : null);
                requestBuilder.setEncoder(new com.linkedin.android.litr.codec.MediaCodecEncoder());
                requestBuilder.setDecoder(new com.linkedin.android.litr.codec.MediaCodecDecoder());
                // Only video tracks get an OpenGL renderer, created with a null filter list; other
                // tracks get no renderer.
                if (conversionTask.mediaTask instanceof VideoPreset) {
                    requestBuilder.setRenderer(new com.linkedin.android.litr.render.GlVideoRenderer( null));
                }
                requests.add(requestBuilder.build());
            }
            // Hands all requests to LiTr under requestId; progress and completion then arrive
            // through listener.
            transformer.transform(requestId, requests, listener, 100);
        } catch (Throwable e) {
            if (mediaSinkInfo != null) {
                mediaSinkInfo.release();
            }
            if (mediaSource != null) {
                mediaSource.release();
            }
            listener.onStarted(requestId);
            listener.onError(requestId, e, null);
        }
    }

    /**
     * Exact, case-sensitive match on the codec name; any other name yields AAC, and a null name
     * throws NullPointerException from the string switch.
     */
    protected String getAudioMimeType(String audioCodec) {
        switch (audioCodec) {
            case "aac":
                return MediaFormat.MIMETYPE_AUDIO_AAC;
            case "ac3":
                return MediaFormat.MIMETYPE_AUDIO_AC3;
            case "vorbis":
                return MediaFormat.MIMETYPE_AUDIO_VORBIS;
            case "opus":
                return MediaFormat.MIMETYPE_AUDIO_OPUS;
        }
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    /**
     * Substring test. A spec containing both high and 4.2 gets level 4.2; any other spec naming
     * baseline, main or high gets level 3; everything else, null included, gets -1. For example,
     * h264_high_4.2 gives AVCLevel42 and h264_main gives AVCLevel3.
     */
    protected int getVideoLevel(String spec) {
        if (spec == null)
            return -1;
        if (spec.contains("high") && spec.contains("4.2")) {
            return CodecProfileLevel.AVCLevel42;
        } else if ((spec.contains("baseline") || spec.contains("main") || spec.contains("high"))) {
            return CodecProfileLevel.AVCLevel3;
        }
        return -1;
    }

    /**
     * The first match wins, in the order main, baseline, high, so a spec naming both main and high
     * gives the Main profile; no match or null gives -1.
     */
    protected int getVideoProfile(String spec) {
        if (spec == null)
            return -1;
        if (spec.contains("main")) {
            return CodecProfileLevel.AVCProfileMain;
        } else if (spec.contains("baseline")) {
            return CodecProfileLevel.AVCProfileBaseline;
        } else if (spec.contains("high")) {
            return CodecProfileLevel.AVCProfileHigh;
        }
        return -1;
    }

    /**
     * Substring tests in a fixed order with AVC as the fallback, so h264 or any unrecognised name
     * maps to AVC, while x265 maps to HEVC. The test is case-sensitive, and a null name throws
     * NullPointerException.
     */
    protected String getVideoMimeType(String videoCodec) {
        if (videoCodec.contains("h263")) {
            return MediaFormat.MIMETYPE_VIDEO_H263;
        } else if (videoCodec.contains("mpeg2")) {
            return MediaFormat.MIMETYPE_VIDEO_MPEG2;
        } else if (videoCodec.contains("mpeg4")) {
            return MediaFormat.MIMETYPE_VIDEO_MPEG4;
        } else if (videoCodec.contains("vp8")) {
            return MediaFormat.MIMETYPE_VIDEO_VP8;
        } else if (videoCodec.contains("vp9")) {
            return MediaFormat.MIMETYPE_VIDEO_VP9;
        } else if (videoCodec.contains("av1")) {
            return MediaFormat.MIMETYPE_VIDEO_AV1;
        } else if (videoCodec.contains("h265") || videoCodec.contains("x265") || videoCodec.contains("hevc")) {
            return MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else {
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    @Override
    public String toString() {
        return "VideoConverterWithMediaApi: {" +
                "outputFormat=" + outputFormat +
                ", outputVideoMimeType=" + outputVideoMimeType +
                ", outputAudioMimeType=" + outputAudioMimeType +
                ", duration=" + duration +
                ", outputVideoBitRate=" + outputVideoBitRate +
                ", outputAudioBitRate=" + outputAudioBitRate +
                ", width=" + width +
                ", height=" + height +
                ", originalFps=" + originalFps +
                ", outputFps=" + outputFps +
                '}';
    }

    /**
     * Extending the converter makes the builder and the product the same object: setters write the
     * converter's fields directly, and build returns this same instance.
     */
    public static class Builder extends VideoConverter {

        public Builder() {
            super();
        }

        /**
         * Scales by 1024, so 1500 becomes 1,536,000; 0 keeps the current value.
         */
        public Builder setOutputVideoBitRate(int outputVideoBitRate) {
            if (outputVideoBitRate != 0)
                this.outputVideoBitRate = 1024 * outputVideoBitRate;
            return this;
        }

        /**
         * One codec string drives all three video settings. For example, h264_high_4.2 gives AVC
         * with the High profile and level 4.2, while vp9 gives VP9 with profile and level both -1.
         */
        public Builder setVideoCodec(String videoCodec) {
            outputVideoMimeType = getVideoMimeType(videoCodec);
            setOutputVideoProfile(videoCodec);
            setOutputVideoLevel(videoCodec);
            return this;
        }

        public Builder setOutputVideoLevel(String spec) {
            this.outputVideoLevel = getVideoLevel(spec);
            return this;
        }

        public Builder setOutputVideoProfile(String spec) {
            this.outputVideoProfile = getVideoProfile(spec);
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Scales by 1024 like the video setter, so 192 becomes 196,608; 0 keeps the current value.
         */
        public Builder setOutputAudioBitRate(int outputAudioBitRate) {
            if (outputAudioBitRate != 0)
                this.outputAudioBitRate = 1024 * outputAudioBitRate;
            return this;
        }

        /**
         * Takes a codec name such as opus, not a MIME type, and maps it through getAudioMimeType.
         */
        public Builder setOutputAudioMimeType(String audioCodec) {
            outputAudioMimeType = getAudioMimeType(audioCodec);
            return this;
        }

        /**
         * setContext must be called first, because the transformer is created from the context's
         * application context and a null context throws here. Calling build again replaces the
         * transformer.
         */
        public VideoConverter build() {
            transformer = new com.linkedin.android.litr.MediaTransformer(context.getApplicationContext());
            return this;
        }

        public Builder setListener(TransformationListener listener) {
            this.listener = listener;
            return this;
        }


        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }


        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }


        public Builder setInputFileUri(String intputFileUri) {
            this.inputFileUri = intputFileUri;
            return this;
        }

        public Builder setOriginalFps(double originalFps) {
            this.originalFps = originalFps;
            return this;
        }

        public Builder setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
            return this;
        }

        public Builder setOutputFileUri(String outputFileUri) {
            this.outputFileUri = outputFileUri;
            return this;
        }

        public Builder setOutputFormat(String outputFormat) {
            this.outputFormat = outputFormat;
            return this;
        }

        public Builder setOutputFps(double outputFps) {
            this.outputFps = outputFps;
            return this;
        }

    }

}
