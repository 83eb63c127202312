/*
 * Runs a multi-stage FFmpeg media job as a state machine whose stage lives in the static fields
 * ProcessingState.currentState and nextState. start() stores the job, sets nextState to
 * EXTRACTING_INFO, builds one shared ExecuteBinaryResponseHandler and launches a thread that polls
 * every 100 ms and calls dispatchState when nextState has moved. dispatchState makes nextState
 * current, sets a progress window and starts a sub-Processor (probe, split, convert, merge, copy,
 * extract or direct conversion) that reports back through the shared handler. A success calls
 * advanceState to choose the next stage; a failure retries once with a flag set, finishes the
 * probe, or ends the job through handleFailure. Results reach the Context, which must implement
 * ProcessingListener.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import app.config.AppConfig;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.FileHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements Processor itself, so the whole pipeline is started and stopped like a single stage.
 */
public class MediaProcessor implements Processor {

    private ProcessingListener listener;
    private Context context;
    /**
     * Sub-processor of the stage now running; stop(), updateProgress2 and getOutputPath all act on
     * it.
     */
    private Processor currentProcessor;
    private ProcessingInfo processingInfo;
    /**
     * Counts successful segment conversions; advanceState compares it with AppConfig.threadCount
     * to decide when to merge.
     */
    private int completedSegments = 0;
    /**
     * Input length in whole seconds, set in start() and again after probing, and passed to
     * calculateSegmentCount.
     */
    private long elapsedSeconds;
    /**
     * Highest percentage reported from "time=" lines, so that reported progress only rises and
     * stays at or below 100.
     */
    private float lastProgress;
    /**
     * Set by start() and cleared by stop(); the monitor loop runs only while it is true.
     */
    private boolean running;
    /**
     * Passed to onResult and then reset; handleFailure sets it only when running was already
     * false.
     */
    private boolean failed;
    /**
     * Lets only the first handleFailure call report a result.
     */
    private boolean finished;
    /**
     * Starts as the job's type; after audio extraction it becomes AUDIO_CONVERTER, which sends the
     * second EXTRACTING_INFO pass to the default branch.
     */
    private ProcessorsFactory.ProcessorType currentType;
    /**
     * Created by probeMedia; its codec drives canCopyAudio and getTempExtension, and its duration
     * is read by captureProbeDuration.
     */
    private MediaProbeProcessor infoProber;
    private String tempPath;
    private long durationMillis;
    /**
     * Denominator for progress fractions, replaced by setProgressRange at each stage.
     */
    private long totalDuration;
    private Handler handler2;
    /**
     * Length of one segment in ms, used as the progress denominator while segments convert, so
     * each segment is measured against its own length.
     */
    private long segmentTimeout;
    /**
     * Progress window start in percent; progressScale is the width of the window, e.g. 5 and 90
     * while converting segments.
     */
    private int baseProgress;
    private double progressScale;
    /**
     * The job's original type, never changed after start(); it picks the converter class and the
     * temp extension.
     */
    private ProcessorsFactory.ProcessorType processorType;
    private ExecuteBinaryResponseHandler responseHandler;

    /**
     * Keeps only the context; the handler used by the stages is built by createResponseHandler
     * inside start().
     */
    public MediaProcessor(Context context, ExecuteBinaryResponseHandler responseHandler) {
        this.context = context;
    }

    // Picks the number of segments and returns the length of each segment in seconds
    private int calculateSegmentCount(int durationSeconds) {
        int segment;
        // Short input: the segment length is the whole duration. Longer input: the duration is
        // split by AppConfig.pageSize. For example, 600 s with 4 threads gives 600 / 4 = 150 and a
        // segmentTimeout of (150 + 1) * 1000 = 151000 ms. AppConfig.threadCount is also read by
        // buildPaths and advanceState, so this must run before them.
        if (durationSeconds <= AppConfig.maxCacheDays) {
            AppConfig.threadCount = AppConfig.schemaVersion;
            segmentTimeout = durationMillis;
            segment =  durationSeconds;
        } else {
            AppConfig.threadCount = AppConfig.pageSize;
            segmentTimeout = TimeUnit.SECONDS.toMillis(durationSeconds / AppConfig.threadCount + 1);
            segment =  durationSeconds / AppConfig.threadCount;
        }
        // Adding 1 rounds the length up so the segments cover the input: 601 s / 4 = 150, and 151
        // * 4 = 604 covers all 601 seconds.
        return segment + 1;
    }

    private void startSplitting() {
        // Splitting takes the 0–5% window of overall progress.
        setProgressRange(0, 5, durationMillis);
        startSplitting(processingInfo.getInputFilePath(), AppConstants.tempDir, calculateSegmentCount((int) elapsedSeconds));
    }

    /**
     * One path per AppConfig.threadCount: tempDir + "splitted000", "splitted001", … with the temp
     * extension.
     */
    private ArrayList<String> getSplitPaths() {
        return buildPaths("splitted", getTempExtension());
    }

    /**
     * Pairs each split input with the output path at the same index; both lists come from
     * buildPaths, so they have the same length. One converter instance is started once per pair,
     * and every success bumps completedSegments.
     */
    private void convertSegments() {
        currentProcessor = createConverter();
        ArrayList<String> inputs = getSplitPaths();
        ArrayList<String> outputs = getOutputPaths();
        for (int i = 0; i < inputs.size(); i++) {
            String input = inputs.get(i);
            String output = outputs.get(i);
            ProcessingInfo info = new ProcessingInfo(input,
                    output,
                    processingInfo.getBitrate(),
                    processingInfo.getQuality(),
                    processingInfo.getVideoScale(),
                    processingInfo.getEncodingType(),
                    processingInfo.getSampleRate(),
                    processingInfo.getAudioChannel());
            info.setVolumePercentage(processingInfo.getVolumePercentage());
            info.setMetadata(processingInfo.getMetadata());
            info.setSelectedAudioTrack(processingInfo.getSelectedAudioTrack());
            info.setOutputFileUri(processingInfo.getOutputFileUri());
            info.setRetrying(processingInfo.isRetrying());
            info.setFailedToCopyAudioCodec(processingInfo.isFailedToCopyAudioCodec());
            info.setFailedToEncodeWithAvc(processingInfo.isFailedToEncodeWithAvc());
            currentProcessor.start(info);
            // Overwritten on each pass, so after the loop it holds the path reported for the last
            // segment.
            processingInfo.setExtraString(currentProcessor.getOutputPath());
        }
    }

    private void startAudioExtraction() {
        Processor processor = new DirectConverter(context, responseHandler);
        currentProcessor = processor;
        // Writes the audio to tempDir + "extracted" + temp extension, the same path advanceState
        // later sets as the job's input path.
        ProcessingInfo info = new ProcessingInfo(processingInfo.getInputFileUri(), AppConstants.tempDir + "extracted" + getTempExtension());
        info.setSampleRate(processingInfo.getSampleRate());
        info.setVolumePercentage(processingInfo.getVolumePercentage());
        info.setMetadata(processingInfo.getMetadata());
        info.setSelectedAudioTrack(processingInfo.getSelectedAudioTrack());
        info.setRetrying(processingInfo.isRetrying());
        info.setFailedToCopyAudioCodec(processingInfo.isFailedToCopyAudioCodec());
        info.setFailedToEncodeWithAvc(processingInfo.isFailedToEncodeWithAvc());
        currentProcessor.start(info);
        processingInfo.setExtraString(currentProcessor.getOutputPath());
    }

    private void startMerging() {
        ArrayList<String> outputs = getOutputPaths();
        Processor processor = new MergeProcessor(context, responseHandler);
        currentProcessor = processor;
        // Joins the converted segment files listed by getOutputPaths into the final output path.
        processor.start(new ProcessingInfo(outputs, processingInfo.getOutputFilePath()));
        String outputPath = currentProcessor.getOutputPath();
        processingInfo.setExtraString(outputPath);
    }

    private void startDirectConversion() {
        Log.d("DEV_FFMPEG", "--------------<< make direct conversion called >>--------------");
        // The factory picks the processor from the job's own type, and the conversion runs from
        // the input URI straight to the final output.
        currentProcessor = new ProcessorsFactory(context, responseHandler).create(processingInfo.getProcessorType());
        ProcessingInfo info = new ProcessingInfo(processingInfo.getInputFileUri(),
                processingInfo.getOutputFilePath(),
                processingInfo.getBitrate(),
                processingInfo.getQuality(),
                processingInfo.getVideoScale(),
                processingInfo.getEncodingType(),
                processingInfo.getSampleRate(),
                processingInfo.getAudioChannel());
        info.setVolumePercentage(processingInfo.getVolumePercentage());
        info.setMetadata(processingInfo.getMetadata());
        info.setSelectedAudioTrack(processingInfo.getSelectedAudioTrack());
        info.setOutputFileUri(processingInfo.getOutputFileUri());
        info.setRetrying(processingInfo.isRetrying());
        info.setFailedToCopyAudioCodec(processingInfo.isFailedToCopyAudioCodec());
        info.setFailedToEncodeWithAvc(processingInfo.isFailedToEncodeWithAvc());
        currentProcessor.start(info);
        processingInfo.setExtraString(currentProcessor.getOutputPath());
    }

    private void onReady() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is total minus free, in MiB; for example 64 MiB total with 16 MiB free gives
        // 48.
        long usedMemMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
        long maxHeapSizeMb = runtime.maxMemory() / (1024L * 1024L);
    }

    /**
     * Copying is allowed only for SIMPLE encoding with no sample rate and a volume of 100 (or a
     * non-numeric volume). The probed codec must also equal the output format, ignoring case, or
     * be "aac" with an "m4a" output. For example, codec "mp3" with format "MP3" copies.
     */
    private boolean canCopyAudio() {
        String codecName = infoProber.getCodec();
        String outputFormat = processingInfo.getOutputFormat();
        boolean fixedStreamSize = processingInfo.getEncodingType() == EncodingType.SIMPLE;
        boolean hasList = processingInfo.getSampleRate() != null;
        boolean hasCustomSpeed = isCustomSpeed();
        return fixedStreamSize && !hasList && !hasCustomSpeed && ((codecName != null && codecName.equalsIgnoreCase(outputFormat)) ||
                (codecName != null && codecName.equalsIgnoreCase("aac") && outputFormat.equalsIgnoreCase("m4a")));
    }

    private boolean canConvertDirectly() {
        // Returns true, so the default EXTRACTING_INFO branch of advanceState picks
        // DIRECT_CONVERSION.
        return true;
    }

    private boolean isCustomSpeed() {
        try {
            // "150" gives true and "100" gives false; null or non-numeric text throws inside the
            // try and yields false.
            return Integer.parseInt(processingInfo.getVolumePercentage()) != 100;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateStateUi(ProcessingState.State state) {
        // Only MERGING_FILES and DIRECT_CONVERSION notify the listener, and only when one is set;
        // every other state does nothing.
        switch (state) {
            case MERGING_FILES:
            case DIRECT_CONVERSION:
                if (listener != null) listener.onStageReady();
            case IDEAL:
            case FINISHING_PROCESS:
            case SPLITTING_FILE:
            case EXTRACTING_INFO:
            case CONVERTING_FILES:
            case EXTRACTING_AUDIO_FROM_VIDEO:
            case COPYING_AUDIO_FROM_VIDEO:
                break;
        }
    }

    private void notifyComplete() {

        // Posted through handler2 so onAllDone runs on the thread that called start().
        runOnUiThread(() -> listener.onAllDone());

    }

    private void notifyFinished(String result) {
        // Runs on the handler thread; failed is cleared after reporting, ready for a later job.
        listener.onBeforeFinish();
        listener.onResult(failed, result);
        failed = false;
    }

    /**
     * Synchronized with the finished flag, so concurrent failure callbacks report at most once. It
     * stops the pipeline, posts the result and then clears temp files on this thread.
     */
    private synchronized void handleFailure(String msg) {
        if (finished) {
            return;
        }

        try {
            if (!running) {
                failed = true;
            }
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }


        notifyStatus(ProcessingStatus.IDEAL);

        if (!finished) {
            finished = true;
            runOnUiThread(() -> notifyFinished(msg));
        }
        FileHelper.clearTempFiles();

    }

    private void startMonitorThread() {

        // The listener gets onStart2 and PROCESSING on the caller's thread, before the polling
        // thread exists.
        listener.onStart2();
        notifyStatus(ProcessingStatus.PROCESSING);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each poll dispatches when nextState differs from currentState and isn't
                    // IDEAL. For example, start() leaves IDEAL/EXTRACTING_INFO, so the first poll
                    // starts the probe. The loop ends when nextState becomes IDEAL or running is
                    // cleared.
                    while (running) {
                        if (ProcessingState.currentState != ProcessingState.nextState && ProcessingState.nextState != ProcessingState.State.IDEAL) {
                            dispatchState();
                        } else if (ProcessingState.nextState == ProcessingState.State.IDEAL) {
                            break;
                        }
                        sleepQuietly(100);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setName("MProcessor");
        thread.start();

    }

    private void runOnUiThread(Runnable runnable) {
        // handler2 is created in start(), so this needs start() to have run first.
        handler2.post(runnable);
    }

    private void createResponseHandler() {
        responseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                // On the first failure with this message, the retry and flag fields are set and
                // dispatchState reruns the same stage, because nextState still equals
                // currentState. The new ProcessingInfo copies the flags, and isRetrying stops a
                // second retry.
                if (processingInfo != null && !processingInfo.isRetrying() && ProcessingState.currentState == ProcessingState.State.EXTRACTING_AUDIO_FROM_VIDEO
                        && s.contains("codec not currently supported in container")) {
                    processingInfo.setRetrying(true);
                    processingInfo.setFailedToCopyAudioCodec(true);
                    dispatchState();
                }  else if (processingInfo != null && !processingInfo.isRetrying() && ProcessingState.currentState == ProcessingState.State.DIRECT_CONVERSION
                        && s.contains("Could not find tag for codec h264")) {
                    processingInfo.setRetrying(true);
                    processingInfo.setFailedToEncodeWithAvc(true);
                    dispatchState();
                } else if (ProcessingState.currentState == ProcessingState.State.EXTRACTING_INFO) {
                    captureProbeDuration();
                    advanceState();
                } else {
                    // Setting IDEAL first lets the monitor loop exit before the failure is
                    // reported.
                    ProcessingState.nextState = ProcessingState.State.IDEAL;
                    handleFailure(s);
                }
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onProgress(String s) {
                super.onProgress(s);
                parseProgress(s);

            }


            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                // Every sub-processor success moves the machine forward; the monitor thread then
                // runs the chosen stage.
                advanceState();
            }
        };
    }

    private void sleepQuietly(int i) {
        try {
            // An interruption is printed and the polling loop keeps going.
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void notifyStatus(ProcessingStatus status) {
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    private void captureProbeDuration() {
        // Replaces the job duration with the probed one; seconds are truncated, so 125999 ms
        // becomes 125 s.
        durationMillis = infoProber.getDuration();
        elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);
        totalDuration = durationMillis;
    }

    private void advanceState() {
        // Only chooses nextState; the monitor thread then starts that stage. FINISHING_PROCESS
        // chooses IDEAL, which ends the loop.
        switch (ProcessingState.currentState) {
            case COPYING_AUDIO_FROM_VIDEO:
            case MERGING_FILES:
            case DIRECT_CONVERSION:
                ProcessingState.nextState = ProcessingState.State.FINISHING_PROCESS;
                break;
            case CONVERTING_FILES:
                ++completedSegments;
                // With 4 threads, the first three successes return with nextState unchanged, so
                // nothing is redispatched; the fourth moves to merging.
                if (completedSegments == AppConfig.threadCount) {
                    ProcessingState.nextState = ProcessingState.State.MERGING_FILES;
                } else {
                    updateStateUi(ProcessingState.nextState);
                    return;
                }
                break;
            case EXTRACTING_INFO:
                // VIDEO_TO_AUDIO jobs copy or re-extract the audio; every other type goes through
                // canConvertDirectly.
                switch (currentType) {
                    case VIDEO_TO_AUDIO:
                        if (canCopyAudio()) {
                            ProcessingState.nextState = ProcessingState.State.COPYING_AUDIO_FROM_VIDEO;
                        } else {
                            ProcessingState.nextState = ProcessingState.State.EXTRACTING_AUDIO_FROM_VIDEO;
                        }
                        break;
                    default:
                        if (canConvertDirectly()) {
                            ProcessingState.nextState = ProcessingState.State.DIRECT_CONVERSION;
                        } else {
                            ProcessingState.nextState = ProcessingState.State.SPLITTING_FILE;
                        }
                        break;
                }
                break;
            case SPLITTING_FILE:
                ProcessingState.nextState = ProcessingState.State.CONVERTING_FILES;
                break;
            case FINISHING_PROCESS:
                ProcessingState.nextState = ProcessingState.State.IDEAL;
                notifyStatus(ProcessingStatus.IDEAL);
                break;
            case EXTRACTING_AUDIO_FROM_VIDEO:
                // Points the job's input path at the extracted file and returns to
                // EXTRACTING_INFO. Because the type is now AUDIO_CONVERTER, the second pass falls
                // to the default branch.
                currentType = ProcessorsFactory.ProcessorType.AUDIO_CONVERTER;
                tempPath = AppConstants.tempDir + "extracted" + getTempExtension();
                processingInfo.setInputFilePath(tempPath);
                ProcessingState.nextState = ProcessingState.State.EXTRACTING_INFO;
                break;
            // Counts segment completions the same way as CONVERTING_FILES.
            case CUT_AND_CONVERT_VIDEO:
                ++completedSegments;
                if (completedSegments == AppConfig.threadCount) {
                    ProcessingState.nextState = ProcessingState.State.MERGING_FILES;
                } else {
                    updateStateUi(ProcessingState.nextState);
                    return;
                }
                break;
            default:
                // Any other state leaves nextState unchanged.
                updateStateUi(ProcessingState.nextState);
                return;
        }
        updateStateUi(ProcessingState.nextState);
    }

    /**
     * Overall percent = base + fraction of duration × scale.
     */
    private void setProgressRange(int base, double scale, long duration) {
        baseProgress = base;
        progressScale = scale;
        totalDuration = duration;
    }

    private void parseProgress(String progress) {
        if (progress.toLowerCase(Locale.US).contains("time=")) {
            try {
                long startIdx = progress.indexOf("time=");
                // Takes the text after the first "time=" up to the first space after the last
                // "time=". For example, "time=00:00:30.00 bitrate=…" yields "00:00:30.00".
                long estimated = AppHelper.parseDurationMillis(progress.substring((int) startIdx + 5, progress.indexOf(' ', progress.lastIndexOf("time=") + 1)));
                // The fraction is capped at 100.0. For example, base 5, scale 95 and 30000 of
                // 60000 ms gives 5 + 0.5 × 95 = 52.5.
                float percent = (float) (baseProgress + (100 * Math.min(estimated / (float) totalDuration, 100.0) / 100 * progressScale));
                lastProgress = Math.max(lastProgress, percent);
                lastProgress = Math.min(100, lastProgress);
                updateProgress2(lastProgress, "", "");
                onReady();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Other lines are read as "<number> <size>": the first token is compared directly with
            // totalDuration, and the second is a byte count. This branch isn't in the try, so a
            // non-numeric token throws out of onProgress.
            int num = 0;
            String[] arr = progress.split(" ");
            num = Integer.parseInt(arr[0]);
            float percent = (float) (baseProgress + (100 * Math.min(num / (float) totalDuration, 100.0) / 100 * progressScale));
            // Unlike the "time=" branch, this value is only clamped to 0–100 and can fall below an
            // earlier report.
            percent = Math.max(0F, Math.min(100, percent));
            updateProgress2(percent, AppHelper.formatTime(num), AppHelper.formatFileSize(Long.parseLong(arr[1])));
            onReady();
        }
    }

    private void copyAudioStream() {
        // Goes from the input URI straight to the final output with no bitrate, quality or scale,
        // since the stream is copied.
        currentProcessor = new DirectConverter(context, responseHandler);
        ProcessingInfo info = new ProcessingInfo(processingInfo.getInputFileUri(),
                processingInfo.getOutputFilePath());
        info.setVolumePercentage(processingInfo.getVolumePercentage());
        info.setMetadata(processingInfo.getMetadata());
        info.setSelectedAudioTrack(processingInfo.getSelectedAudioTrack());
        info.setOutputFileUri(processingInfo.getOutputFileUri());
        info.setRetrying(processingInfo.isRetrying());
        info.setFailedToCopyAudioCodec(processingInfo.isFailedToCopyAudioCodec());
        info.setFailedToEncodeWithAvc(processingInfo.isFailedToEncodeWithAvc());
        currentProcessor.start(info);
        processingInfo.setExtraString(currentProcessor.getOutputPath());
    }

    private void dispatchState() {
        // currentState is updated first, so response-handler callbacks see the stage being
        // started.
        ProcessingState.currentState = ProcessingState.nextState;
        switch (ProcessingState.nextState) {
            case COPYING_AUDIO_FROM_VIDEO:
                setProgressRange(0, 100, durationMillis);
                copyAudioStream();
                break;
            case SPLITTING_FILE:
                startSplitting();
                break;
            case CONVERTING_FILES:
                // The extracted temp audio is no longer needed once segments are converted.
                AppHelper.deleteFile(tempPath);
                setProgressRange(5, 90, segmentTimeout);
                convertSegments();
                break;
            case MERGING_FILES:
                // Merging takes the last 95–100% window; the split inputs are deleted
                // asynchronously because only the converted outputs are merged.
                setProgressRange(95, 5, durationMillis);

                ArrayList<String> oldfiles = getSplitPaths();
                AppHelper.deleteFilesAsync(oldfiles);
                startMerging();
                break;
            case FINISHING_PROCESS:
                // Deletes the segment outputs and AppConfig.filePath, then reports completion.
                // advanceState runs at once because no sub-processor runs in this stage.
                oldfiles = getOutputPaths();
                AppHelper.deleteFilesAsync(oldfiles);

                AppHelper.deleteFile(AppConfig.filePath);
                notifyComplete();
                advanceState();
                break;
            case DIRECT_CONVERSION:
                Log.d("DEV_FFMPEG", "--------------< DIRECT_CONVERSION >--------------");
                setProgressRange(5, 95, durationMillis);
                startDirectConversion();
                break;
            case EXTRACTING_INFO:
                // The probe gets a 0–1% window.
                setProgressRange(0, 1, durationMillis);
                startProbe();
                break;
            case EXTRACTING_AUDIO_FROM_VIDEO:
                startAudioExtraction();
                break;
            default:
                break;
        }
    }

    private void startProbe() {

        probeMedia(processingInfo.getInputFileUri());

    }

    private Processor createConverter() {
        // Chosen by processorType, not currentType, so a type switch after extraction doesn't
        // change the converter.
        switch (processorType) {
            case VIDEO_CONVERTER:
                return new VideoConverter(context, responseHandler);
            default:
                return new FfmpegCommandProcessor(context, responseHandler);
        }
    }

    private ArrayList<String> buildPaths(String prefix, String extension) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < AppConfig.threadCount; ++i) {
            // "%03d" pads the index: prefix "output", extension ".mp4" and i = 2 give tempDir +
            // "output002.mp4".
            paths.add(AppConstants.tempDir + prefix + String.format("%03d", i) + extension);
        }
        return paths;
    }

    private ArrayList<String> getOutputPaths() {
        return buildPaths("output", getOutputExtension());
    }

    public String getOutputExtension() {
        String path = processingInfo.getOutputFilePath();
        // Returns the extension with its dot, e.g. ".mp3" for "/x/song.mp3"; a path with no dot
        // makes substring(-1) throw.
        return path.substring(path.lastIndexOf('.'), path.length());
    }

    public void startSplitting(String videoPath, String outDir, int maxDuration) {
        Processor processor = new SplitProcessor(context, responseHandler);
        currentProcessor = processor;
        // SplitProcessor gets the input path, output directory, temp extension, segment length in
        // seconds and the job type.
        processor.start(new ProcessingInfo(videoPath, outDir, getTempExtension(), maxDuration, processorType));
        processingInfo.setExtraString(currentProcessor.getOutputPath());

    }

    public void updateProgress2(float percent, String currentDuration, String currentSize) {
        // Once stop() has cleared running, the next progress line stops the active sub-processor
        // instead of reporting.
        if (running)
            listener.onProgress2(percent, currentDuration, currentSize);
        else {
            if (currentProcessor != null) {
                currentProcessor.stop();
            }
        }

    }

    @Override
    public void stop() {
        // Clearing running ends the monitor loop at its next poll.
        running = false;
        if (currentProcessor != null) {
            currentProcessor.stop();
        }
        notifyStatus(ProcessingStatus.IDEAL);
    }

    @Override
    public void start(ProcessingInfo processingInfo) {
        this.processingInfo = processingInfo;
        this.processorType = this.currentType = processingInfo.getProcessorType();
        elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(processingInfo.getDuration());
        durationMillis = processingInfo.getDuration();
        listener = (ProcessingListener) context;
        handler2 = new Handler();
        running = true;
        lastProgress = 0;
        ProcessingState.nextState = ProcessingState.State.EXTRACTING_INFO;
        ProcessingState.currentState = ProcessingState.State.IDEAL;

        createResponseHandler();
        startMonitorThread();
    }

    @Override
    public String getOutputPath() {
        // Reports the path of the active sub-processor; before the first stage there is none.
        return currentProcessor.getOutputPath();
    }

    public void probeMedia(Uri fileUri) {

        // Kept in a field so later steps can read the probed codec and duration.
        infoProber = new MediaProbeProcessor(context, responseHandler);
        infoProber.start(new ProcessingInfo(fileUri, processingInfo.getDuration()));

    }

    public String getTempExtension() {
        String path = processingInfo.getInputFilePath();
        String extension = null;
        // Non-video jobs use the probed codec as the extension, so "mp3" gives ".mp3". Video jobs,
        // or a null codec, fall back to the input file's extension. For non-video jobs this must
        // run after probeMedia.
        if (processorType != ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            extension = infoProber.getCodec();
        }

        String m4a = "aac";

        if (extension != null && extension.equals("aac")) {
            extension = m4a;
        }
        return extension == null ? path.substring(path.lastIndexOf('.'), path.length()) : "." + extension;
    }


    /**
     * onAllDone and onResult arrive through handler2; onStart2, onProgress2, onStatusChanged,
     * onStageReady and onBeforeFinish are called on whatever thread triggers them.
     */
    public interface ProcessingListener {
        void onAllDone();

        void onResult(boolean failed, String message);

        void onStart2();

        void onProgress2(float p, String currentDuration, String currentSize);

        void onStatusChanged(ProcessingStatus status);

        void onStageReady();

        void onBeforeFinish();
    }
}
