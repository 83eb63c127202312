package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;

/**
 * Creates the processor for a job type; every processor reports to the handler given here.
 */
public class ProcessorsFactory {
    private final Context context;
    private final ExecuteBinaryResponseHandler handler;

    public ProcessorsFactory(Context context, ExecuteBinaryResponseHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * MULTI_THREADED_PROCESSOR is the staged audio job (probe, copy or convert, split and merge);
     * AUDIO_CONVERTER and VIDEO_TO_AUDIO are its direct ffmpeg conversion. Types without a
     * processor of their own (TEMP, VIDEO_MERGER) give null.
     */
    public Processor create(ProcessorType type) {
        switch (type) {
            case MULTI_THREADED_PROCESSOR:
                return new MediaProcessor(context, handler);
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return new FfmpegCommandProcessor(context, handler);
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
                return new AudioCutterProcessor(context, handler);
            case VIDEO_CUTTER:
                return new VideoCutter(context, handler);
            case VIDEO_CONVERTER:
                return new VideoConverter(context, handler);
            case FILE_MERGER:
            case AUDIO_MERGER:
                return new MergeProcessor(context, handler);
            default:
                return null;
        }
    }

    public enum ProcessorType {
        AUDIO_CONVERTER, AUDIO_CUTTER, AUDIO_MERGER, AUDIO_TRIMMER, FILE_MERGER,
        MULTI_THREADED_PROCESSOR, TEMP, VIDEO_CONVERTER, VIDEO_CUTTER, VIDEO_MERGER, VIDEO_TO_AUDIO
    }
}
