/*
 * Cuts or trims a video by running FFmpeg commands over time ranges. start reads the processing
 * state on a worker thread: CUTTING_FILE keeps one range, TRIMMING_FILE writes the part before the
 * removed range and the part after it to two sibling files with _1 and _2 suffixes, and any other
 * state copies the streams unchanged. Each range command comes from buildTrimArgs, which rewrites
 * several ProcessingInfo settings, gets codec arguments from CodecCatalog and fills placeholders
 * in a template. Because buildTrimArgs and start both change the same ProcessingInfo, the setters
 * in start must run before each buildSegmentCommand call.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import app.dialogutils.AppHelper;
import app.dialogutils.SafUris;
import app.media.common.utils.codec.CodecCatalog;

import java.util.Locale;

public class VideoCutter extends BaseProcessor implements Processor {
    public VideoCutter(Context context, ExecuteBinaryResponseHandler handler) {
        super(context, handler);
    }
    /**
     * Ranges of 10 s or less, in ms, switch to the re-encoding turbo preset.
     */
    private long getShortDurationLimit(){
        return 10*1000;
    }
    /**
     * Start offsets of 60 s or more, in ms, use the two-part seek.
     */
    private long getLongDurationLimit(){
        return 60*1000;
    }
    /**
     * Builds one range command from the start and end text already stored on the job;
     * currentStartTime, in ms, only decides how the seek is split.
     */
    private String[] buildTrimArgs(ProcessingInfo processingInfo, boolean isFastMode, long currentStartTime){
        String inputPath = processingInfo.getInputFilePath();
        String outputPath = processingInfo.getOutputFilePath();
        String inputExtension = AppHelper.getFileExtension(inputPath);
        String outputExtension = outputPath.substring(outputPath.lastIndexOf('.') + 1, outputPath.length());

        FileFormat inputFileFormat = BaseProcessor.parseVideoFormat(inputExtension);
        FileFormat outputFileFormat = BaseProcessor.parseVideoFormat(outputExtension);
        boolean shouldEncode = false, shouldEncodeFrom0To1 = false;
        String replacePart1 = "", replacePart2 = "";
        // a start of a minute or more is split into START_TIME_ONE before the input and START_TIME_TWO after it
        if(currentStartTime>=getLongDurationLimit()){
            // Example: a start of 150000 ms gives a 90 s seek before the input and a 60 s seek
            // after it, which together reach 150 s.
            long endTime = currentStartTime - getLongDurationLimit();
            replacePart1 = AppHelper.formatTimestamp(endTime, true);
            replacePart2 = AppHelper.formatTimestamp(getLongDurationLimit(), true);
            shouldEncodeFrom0To1 = true;
        }

        if(processingInfo.getConversionPreset()!=null){
            // A turbo or ultrafast preset re-encodes with a single seek before the input and
            // cancels the split.
            if(processingInfo.getConversionPreset().equalsIgnoreCase("turbo") || processingInfo.getConversionPreset().equalsIgnoreCase("ultrafast")){
                shouldEncodeFrom0To1 = false;
                shouldEncode = true;
            }
            // Normalises the stored preset: medium stays, default becomes medium, and anything
            // else becomes ultrafast. Turbo therefore becomes ultrafast, which still selects
            // re-encoding when the same job is built again for the second trim segment.
            if(!processingInfo.getConversionPreset().equalsIgnoreCase("medium")){
                if(processingInfo.getConversionPreset().equalsIgnoreCase("default")){
                    processingInfo.setConversionPreset("medium");
                }else {
                    processingInfo.setConversionPreset("ultrafast");
                }
            }
        }

        // Overwrites the job's quality, codec and mapping settings so the cut uses fixed values;
        // fast mode asks for FAST codecs and turns off forced audio re-encoding.
        processingInfo.setOVideoBitratePercentage(100);
        processingInfo.setHighQualityEnable(false);
        processingInfo.setDeleteAudio(false);
        processingInfo.setVideoQuality(4);
        processingInfo.setVideoCodec(isFastMode?Codec.FAST:Codec.RECOMMENDED);
        processingInfo.setAudioCodec(isFastMode?Codec.FAST:Codec.RECOMMENDED);
        processingInfo.setEnableMapping(false);
        processingInfo.setForceReencodeAudio(!isFastMode);
        processingInfo.setProcessorType(ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        processingInfo.setSubTitleEncodeType(ProcessingInfo.StreamOperationType.TYPE_NO_STREAM);
        processingInfo.setBitrate(null);
        String[] commandPrefix = CodecCatalog.getInstance().buildConversionArgs(context,
                processingInfo,
                inputFileFormat,
                outputFileFormat,
                processingInfo.getOriginalRotationAngle(),
                false);

        StringBuilder builder = new StringBuilder();
        for(int i=0; i<commandPrefix.length; i++){
            builder.append(commandPrefix[i] + " ");
        }
        // Three cases: with neither flag the seek comes after -i; with shouldEncode it comes
        // before -i; with the split, START_TIME_ONE goes before and START_TIME_TWO after. Extra
        // spaces are collapsed before the string is split on single spaces.
        String command = String.format(Locale.US, "-y -hide_banner%s-i INPUT_FILE_PATH%s-t END_TIME %s OUTPUT_FILE_PATH",
                (!shouldEncode && !shouldEncodeFrom0To1)?" ":(shouldEncode)?" -ss START_TIME ":" -ss START_TIME_ONE ",
                        (shouldEncode && !shouldEncodeFrom0To1)?" ":(shouldEncodeFrom0To1)?" -ss START_TIME_TWO ":" -ss START_TIME ",
                        builder.toString()).trim().replaceAll("\\s{2,}", " ");
        String[] data = command.split(" ");

        // In TRIMMING_FILE state the output URI is ignored and the path is used, because start
        // points the path at the _1 or _2 file for each segment.
        String outputFilePath = (processingInfo.getOutputFileUri() != null && processingInfo.getProcessingState() != ProcessingState.State.TRIMMING_FILE) ?
                SafUris.writeSafParameter(context, processingInfo.getOutputFileUri()) : SafUris.getWritableSafPath(context, processingInfo.getOutputFilePath());
        // Each placeholder occurs once in the template, so replaceArgument's first-match rule is
        // enough.
        replaceArgument(data, "INPUT_FILE_PATH", SafUris.readSafParameter(context, processingInfo.getInputFileUri()));
        replaceArgument(data, "OUTPUT_FILE_PATH", outputFilePath);
        replaceArgument(data, "END_TIME", processingInfo.getEndTime());
        // The split template has no plain START_TIME element, so only the ONE and TWO placeholders
        // are filled.
        if(shouldEncodeFrom0To1) {
            replaceArgument(data, "START_TIME_ONE", replacePart1);
            replaceArgument(data, "START_TIME_TWO", replacePart2);
        }else {
            replaceArgument(data, "START_TIME", processingInfo.getStartTime());
        }
        // Restores spaces hidden by the marker after splitting, keeping such values as single
        // arguments.
        for (int i=0; i<data.length; i++){
            data[i] = data[i].replaceAll("#_@#_", " ");
        }
        logCommand("VIDEO_CUTTER_COMMAND__", data);
        return data;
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
                // Times are in ms; the start and end strings stored on the job are formatted from
                // them for the command template.
                long startTime = processingInfo.getStartTimeInMs();
                long endTime = processingInfo.getEndTimeInMs();
                long duration = processingInfo.getCutDurationInMs();

                String sTime = AppHelper.formatTimestamp(startTime, true);
                String eTime = AppHelper.formatTimestamp(endTime, true);
                String dTime = AppHelper.formatTimestamp(duration, true);

                if(processingInfo.getProcessingState() == ProcessingState.State.CUTTING_FILE){
                    // Short cuts of 10 s or less turn off fast mode and use turbo, which
                    // re-encodes.
                    if(duration<=getShortDurationLimit()){
                        processingInfo.setFastMode(false);
                        processingInfo.setConversionPreset("turbo");
                    }
                    processingInfo.setStartTime(sTime);
                    // The end slot holds the cut length, because the template passes it to -t,
                    // which takes a duration.
                    processingInfo.setEndTime(dTime);
                    String[] cutCommand = VideoCutter.this.buildSegmentCommand(processingInfo, startTime);
                    VideoCutter.this.execute2(cutCommand);
                }else if(processingInfo.getProcessingState() == ProcessingState.State.TRIMMING_FILE){
                    // Turbo is used only when both kept parts, the head up to the start and the
                    // tail after the end, are 10 s or less.
                    if(startTime<=getShortDurationLimit() && (processingInfo.getDuration() - endTime)<=getShortDurationLimit()){
                        processingInfo.setFastMode(false);
                        processingInfo.setConversionPreset("turbo");
                    }
                    String trimmedFileSavePath = processingInfo.getTrimmedFileSavePath();
                    // The extension keeps its dot, and the name is taken between the last slash
                    // and the last dot, e.g. a save path "/a/clip.mp4" with output "/b/out.mp4"
                    // gives "/b/clip_1.mp4" and "/b/clip_2.mp4".
                    String extension = trimmedFileSavePath.substring(trimmedFileSavePath.lastIndexOf('.'));
                    String fileName = trimmedFileSavePath.substring(trimmedFileSavePath.lastIndexOf('/')+1, trimmedFileSavePath.lastIndexOf('.'));
                    String path = processingInfo.getOutputFilePath();
                    String basePath = path.substring(0, path.lastIndexOf('/')+1) + fileName;
                    String outputPath01 = basePath + "_1" + extension;
                    String outputPath02 = basePath + "_2" + extension;

                    // The first segment runs from 0 for sTime, so its duration equals the cut
                    // start.
                    processingInfo.setStartTime(AppHelper.formatTimestamp(0, true));
                    processingInfo.setEndTime(sTime);
                    processingInfo.setOutputFilePath(outputPath01);
                    String[] trimCommand1 = VideoCutter.this.buildSegmentCommand(processingInfo, 0);
                    VideoCutter.this.execute2(trimCommand1);

                    // The second segment starts at the end mark and lasts for the rest of the
                    // video; passing endTime lets a late end use the two-part seek.
                    processingInfo.setStartTime(eTime);
                    processingInfo.setEndTime(AppHelper.formatTimestamp(processingInfo.getDuration() - endTime, true));
                    processingInfo.setOutputFilePath(outputPath02);
                    String[] trimCommand2 = VideoCutter.this.buildSegmentCommand(processingInfo, endTime);
                    VideoCutter.this.execute2(trimCommand2);
                }else {
                    // Any other state copies the streams without re-encoding.
                    String[] commandCopy = buildCopyArgs(processingInfo);
                    VideoCutter.this.execute2(commandCopy);
                }
            }
        });
    }
    /**
     * Stream-copies audio and video to the output with no time range; an output URI is preferred
     * over the path.
     */
    public String[] buildCopyArgs(ProcessingInfo processingInfo) {
        String[] data = "-y -hide_banner -i INPUT_FILE_PATH -c:v copy -c:a copy OUTPUT_FILE_PATH".split(" ");
        String outputFilePath = (processingInfo.getOutputFileUri() != null) ?
                SafUris.writeSafParameter(context, processingInfo.getOutputFileUri()) : SafUris.getWritableSafPath(context, processingInfo.getOutputFilePath());
        replaceArgument(data, "INPUT_FILE_PATH", SafUris.readSafParameter(context, processingInfo.getInputFileUri()));
        replaceArgument(data, "OUTPUT_FILE_PATH", outputFilePath);
        logCommand("VIDEO_CUTTER_COMMAND__", data);
        return data;
    }
    /**
     * Passes the job's current fast-mode flag, which start may have just cleared for short ranges.
     */
    public String[] buildSegmentCommand(ProcessingInfo processingInfo, long currentStartTime) {
        return buildTrimArgs(processingInfo, processingInfo.isFastMode(), currentStartTime);
    }

}
