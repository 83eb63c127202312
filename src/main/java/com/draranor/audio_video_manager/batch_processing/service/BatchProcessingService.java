/*
 * Runs a queue of media jobs (conversions, cuts, merges) one at a time as a foreground service,
 * taking each queued BatchProcess from the BatchProcessManager singleton. processNext picks the
 * next queued job and dispatchProcess routes it by type; video conversions first run a probe that
 * fills in resolution, bitrate and stream details. A NextUriTask then resolves the output location
 * in the background, and its onPostExecute creates the Processor and starts it. Results come back
 * through the shared responseHandler, the encoder listener or this class's ProcessingListener
 * methods, and all of them end in onAllDone (then OutputModelTask marks success) or onResult and
 * handleFailure (one retry, or a recorded failure), after which scheduleNextProcess loops back.
 * Batch state is saved as JSON at job start, first progress and batch end, local broadcasts carry
 * progress out and cancel requests in, and the running, stopped and cancelRequested flags
 * coordinate cancellation across these callbacks.
 */
package com.draranor.audio_video_manager.batch_processing.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draranor.audio_video_manager._enum.FfmpegErrors;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.model.NamedUri;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.converter.MediaApiTaskQueue;
import com.draranor.audio_video_manager.processorFactory.AudioCutterProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.MergeProcessor;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.processorFactory.VideoConverter;
import com.draranor.audio_video_manager.processorFactory.VideoCutter;
import com.draranor.video_converter_compressor.R;
import com.linkedin.android.litr.TransformationListener;
import com.linkedin.android.litr.analytics.TrackTransformationInfo;
import com.brarazo.mediapicker.output.OutputMediaRepository;
import com.brarazo.mediapicker.domain.adapter.MediaModelAdapter;
import com.brarazo.mediapicker.domain.adapter.UriAdapter;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.MediaQuery;
import com.brarazo.mediapicker.domain.model.VideoItem;
import com.brarazo.mediapicker.domain.result.FetchResult;
import com.brarazo.mediapicker.domain.usecase.fetch.AudioFetcher;
import com.brarazo.mediapicker.domain.usecase.fetch.VideoFetcher;
import app.progress.ProgressDefaults;
import app.notification.BatchCallbackHolder;
import app.notification.BatchLoadCallback;
import app.notification.ProgressNotification;
import app.notification.SaveCallback;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.FileHelper;
import app.media.common.utils.codec.CodecCatalog;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener of the MediaProcessor instances it creates, so audio conversions report
 * through onStart2, onProgress2, onAllDone and onResult, while the other processors report through
 * responseHandler; both routes lead into the same private handlers.
 */
public class BatchProcessingService extends Service implements MediaProcessor.ProcessingListener {
    /**
     * Listens for local cancel, counter and ad-timer broadcasts; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver actionReceiver;
    /**
     * Saves and loads the serialized batch; persistBatch writes through it and prepareBatch reads
     * from it.
     */
    private BatchCallbackHolder fileStore;
    private ProgressNotification notifier;
    /**
     * Processor of the job now running, assigned in NextUriTask.onPostExecute when a job starts;
     * both cancel paths require it to be non-null before they stop anything.
     */
    private Processor processor;
    /**
     * Single handler built once in onCreate and passed to every cutter, merger and video converter
     * that createProcessor makes, so its callbacks always act on whatever currentProcess holds at
     * that moment.
     */
    private ExecuteBinaryResponseHandler responseHandler;
    /**
     * Hardware encoding callbacks for the current video conversion; assigned in
     * startVideoConversion just before startDefaultProcess, and attached to the VideoConverter in
     * createProcessor.
     */
    private TransformationListener encodingListener;
    private BatchWakeLock wakeLock;
    /**
     * Input duration of the current job; it is the denominator in parseProgress for every type
     * except VIDEO_CUTTER.
     */
    private long processDuration;
    /**
     * Cleared only by cancelConversion and never set back; after that, processNext, delayed
     * next-job runnables, progress broadcasts and NextUriTask results do nothing.
     */
    private boolean running = true;
    /**
     * Set when a cancel arrives while no job is running; handleCancelledProcess acts on it at the
     * next progress callback, but only once running is also false.
     */
    private boolean cancelRequested;
    /**
     * True while the current job is being stopped by the user; responseHandler.onFailure passes it
     * to onResult and then resets it, and reportFailure skips failure analytics while it is set.
     */
    private boolean stopped = false;
    /**
     * Makes the stored batch load at most once: only the first processNext that sees an empty
     * queue triggers prepareBatch.
     */
    private boolean queueChecked;

    /**
     * Main-looper handler, created lazily; it runs delayed next-job starts, the output task and
     * file-cleanup callbacks, and cancelConversion clears everything queued on it.
     */
    private Handler mainHandler;

    /**
     * Job that nearly every callback reads and changes; startDefaultProcess and
     * startAudioMergerProcess assign it, so callbacks arriving later always refer to the newest
     * job.
     */
    private BatchProcess currentProcess;
    /**
     * Set when a job starts and cleared by the first progress callback, which is the moment the
     * file is switched from CORRUPTED to VALID.
     */
    private boolean fileCheckPending;

    /**
     * Probe processor, reused for the pre-conversion probe in startVideoConversion and for the
     * bitrate and audio probe in NextUriTask.onPostExecute; the anonymous handlers read results
     * back through this field.
     */
    private MediaProbeProcessor analyzer;
    /**
     * Kept so the cancel paths can cancel the pending output-location and output-model tasks.
     */
    NextUriTask uriTask;
    OutputModelTask outputModelTask;
    /**
     * Posts adTimerRunnable after the remote-configured delay; onDestroy clears it so no ad
     * broadcast is sent after the service is gone.
     */
    Handler adHandler;
    Runnable adTimerRunnable;

    /**
     * Only started, never bound: returning null refuses binding, and all communication goes
     * through local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered before anything else so cancel and counter broadcasts are
        // heard from the start.
        registerActionReceiver();
        // The shared response handler must exist before createProcessor hands it to any processor.
        createResponseHandler();
        fileStore = new BatchCallbackHolder();
        notifier = new ProgressNotification(this);
        wakeLock = new BatchWakeLock(this);

        adTimerRunnable = new Runnable() {
            @Override
            public void run() {
                showFullScreenAd();
            }
        };
        // Created without a looper argument, so it binds to the thread running onCreate, which for
        // a service is the main thread.
        adHandler = new Handler();
        checkRewardEligibility();
        // Enters the foreground with id 111; onStartCommand posts the same id again, which
        // replaces this notification instead of adding a second one.
        startForeground(111, notifier.buildNotification(getString(R.string.batch_processing), getString(R.string.preparing_file)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterActionReceiver();
        // Pending ad timers are dropped so the ad broadcast cannot fire after destruction.
        if (adHandler != null) {
            adHandler.removeCallbacksAndMessages(null);
        }
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-enters the foreground, takes the wake lock and calls processNext;
        // the wake lock is released again in finishService or onDestroy.
        startForeground(111, notifier.buildNotification(getString(R.string.batch_processing), getString(R.string.preparing_file)));
        try {
            acquireWakeLock();
            // With an empty queue this loads the stored batch once; otherwise it starts the next
            // queued job.
            processNext();
            startAdTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so a restart with a null intent takes the same path.
        return START_STICKY;
    }

    /**
     * Broadcasts DATASET_CHANGE, serializes the whole BatchProcessManager singleton to JSON and
     * saves it. The save callback calls onBatchDone on success and on error alike, so whichever
     * save completes after markComplete ends the service.
     */
    private void persistBatch() {
        notifyDatasetChanged();
        GsonBuilder builder = new GsonBuilder();
        // Custom adapters control how the FilterOption and Uri values inside the manager are
        // written.
        builder.registerTypeAdapter(FilterOption.class, new MediaModelAdapter());
        builder.registerTypeAdapter(Uri.class, new UriAdapter());

        // Passing only TRANSIENT replaces Gson's default exclusion of transient and static fields,
        // so static fields are serialized while transient ones are still skipped.
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
        Gson gsonObj = builder.create();
        String processes = gsonObj.toJson(BatchProcessManager.getInstance());
        SaveCallback callback = new SaveCallback() {
            @Override
            public void onSaved() {
                onBatchDone();
            }

            @Override
            public void onError(Throwable e) {
                onBatchDone();
            }
        };
        fileStore.save(this, processes, callback);
        // Stored bug reports are cleared on every save, right after the save call returns.
        BugReportManager.getInstance().clearAllBugReports(getApplicationContext());

    }

    /**
     * Only sends SHOW_FULL_SCREEN_AD locally; showing the ad is left to whichever receiver is
     * registered for it.
     */
    private void showFullScreenAd() {
        Intent intent = new Intent("SHOW_FULL_SCREEN_AD");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent by finishBatch after the batch is marked complete.
     */
    private void notifyProcessComplete() {
        Intent intent = new Intent("PROCESS_COMPLETE");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Sent before every save and before every scheduled next job, so list views can reload the
     * manager state.
     */
    private void notifyDatasetChanged() {
        Intent intent = new Intent("DATASET_CHANGE");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Announces the start of a job with its input path and its zero-based index.
     */
    private void broadcastNewConversion(String filePath) {
        Intent intent = new Intent("NEW_CONVERSION");
        intent.putExtra("message", filePath);
        intent.putExtra(ProgressDefaults.CURRENT_INDEX_KEY, getBatchManager().getCurrentProcessIndex());
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Marks the manager running on every update and publishes progress; current is one-based, so
     * index 2 in a batch of 5 is reported as current 3, total 5.
     */
    private void broadcastProgress(float progress, String elapsedTime, String outSize) {
        getBatchManager().markRunning();
        Intent intent = new Intent("UPDATE_PROGRESS");
        intent.putExtra("progress", progress);
        intent.putExtra("current_processing_time", elapsedTime);
        intent.putExtra("output_file_size", outSize);
        intent.putExtra("current", BatchProcessManager.getInstance().getCurrentProcessIndex() + 1);
        intent.putExtra("total", getBatchManager().getProcessCount());
        intent.putExtra("input_file_name", getInputFileNames());
        intent.putExtra("input_file_path", currentProcess.getProcessingInfo().getInputFilePath());
        getLocalBroadcastManager().sendBroadcast(intent);
        // The foreground notification shows the same value as the broadcast.
        notifier.updateProgress(progress);
    }

    /**
     * Shared start for every type except AUDIO_MERGER; VIDEO_CONVERTER reaches it only after its
     * probe. The output location is resolved in NextUriTask, whose onPostExecute creates and
     * starts the processor.
     */
    private void startDefaultProcess(BatchProcess process) {
        currentProcess = process;
        ProcessingInfo info = process.getProcessingInfo();
        processDuration = info.getDuration();
        // Format analytics are logged only when getTriedProcessing() returns 1 and only for
        // converter types; any exception in logging is swallowed so it cannot stop the job.
        if (currentProcess.getTriedProcessing() == 1) {
            try {
                if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.AUDIO_CONVERTER || currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER || currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO) {
                    Bundle bundle = new Bundle();
                    bundle.putString("INPUT", AppHelper.getFileExtension(currentProcess.getProcessingInfo().getInputFilePath()));
                    // Locale.US keeps the upper-casing independent of the device language.
                    bundle.putString("OUTPUT", currentProcess.getProcessingInfo().getOutputFormat().toUpperCase(Locale.US));
                    FirebaseAnalytics.getInstance(this).logEvent("FORMAT_STAT_" + currentProcess.getProcessorType(), bundle);
                }
            } catch (Exception ignored) {
            }
        }

        uriTask = new NextUriTask(getApplicationContext(), info);
        uriTask.execute();
    }

    /**
     * Merge jobs record every input extension in one event and the output extension in a second
     * event under the same name, then resolve the output like other jobs.
     */
    private void startAudioMergerProcess(BatchProcess process) {
        currentProcess = process;
        ProcessingInfo info = process.getProcessingInfo();
        processDuration = info.getDuration();
        // currentProcess is set even when running is false, so later callbacks still see this job.
        if (!running) {
            return;
        }
        if (currentProcess.getTriedProcessing() == 1) {
            ArrayList<Bundle> bundles = new ArrayList<>();
            for (String model : currentProcess.getProcessingInfo().getInputFilePaths()) {
                Bundle itemBundle = new Bundle();
                itemBundle.putString("INPUT", AppHelper.getFileExtension(model));
                bundles.add(itemBundle);
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("items", bundles);
            FirebaseAnalytics.getInstance(this).logEvent("FORMAT_STAT_AUDIO_MERGER", bundle);
            bundle = new Bundle();
            bundle.putString("OUTPUT", AppHelper.getFileExtension(currentProcess.getProcessingInfo().getOutputFilePath()));
            FirebaseAnalytics.getInstance(this).logEvent("FORMAT_STAT_AUDIO_MERGER", bundle);
        }

        uriTask = new NextUriTask(getApplicationContext(), info);
        uriTask.execute();
    }

    /**
     * Video conversion probes the first selected file first. Everything else happens in the probe
     * handler's onFailure, the only callback overridden, so startDefaultProcess runs only from
     * there, after the probe values are copied into the ProcessingInfo.
     */
    private void startVideoConversion(BatchProcess process) {
        FilterOption filterOption = process.getSelectedMediaFiles().get(0);
        analyzer = new MediaProbeProcessor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                process.getProcessingInfo().setCodecName(analyzer.getCodecName());
                process.getProcessingInfo().applyAudioBitratePercent(analyzer.getAudioBitrate());
                process.getProcessingInfo().setAudioDetails(analyzer.getAudioDetails());
                // getResolution gives width and height as strings; for any rotation other than 0
                // or 180 they are swapped so they describe the displayed frame, e.g. 1920x1080
                // with rotation 90 becomes 1080x1920.
                String[] res = analyzer.getResolution();
                int width = Integer.valueOf(res[0]);
                int height = Integer.valueOf(res[1]);
                int rotate = analyzer.getRotation();
                if (rotate == 0 || rotate == 180) {
                } else {
                    int temp = width;
                    width = height;
                    height = temp;
                }
                // The input resolution stores width, height and the smaller side; 1080x1920 gives
                // a third value of 1080.
                process.getProcessingInfo().setIRes(new Resolution(String.valueOf(width), String.valueOf(height), String.valueOf(Math.min(width, height))));
                try {
                    // A width of -1 means derive it from the requested height, keeping the aspect
                    // ratio: a 1920x1080 source with height 720 gives 1920*720/1080 = 1280.
                    // Non-numeric sizes throw in this block and are swallowed, leaving ORes as it
                    // was.
                    if (process.getProcessingInfo().getORes().getWidth().equalsIgnoreCase("-1")) {
                        int prevHeight = Integer.parseInt(process.getProcessingInfo().getORes().getHeight());
                        int newWidth = computeResolution(width, prevHeight, height);
                        int minRes = Math.min(prevHeight, newWidth);
                        process.getProcessingInfo().setORes(new Resolution(String.valueOf(newWidth), String.valueOf(prevHeight), String.valueOf(minRes)));
                    }
                    // A height of -1 is derived the same way from the requested width: a 1080x1920
                    // source with width 720 gives 1920*720/1080 = 1280.
                    if (process.getProcessingInfo().getORes().getHeight().equalsIgnoreCase("-1")) {
                        int prevWidth = Integer.parseInt(process.getProcessingInfo().getORes().getWidth());
                        int newHeight = computeResolution(height, prevWidth, width);
                        int minRes = Math.min(newHeight, prevWidth);
                        process.getProcessingInfo().setORes(new Resolution(String.valueOf(prevWidth), String.valueOf(newHeight), String.valueOf(minRes)));
                    }
                } catch (Exception ignored) {

                }

                // Original size, frame rate, bitrate, rotation and pixel format are recorded after
                // the target resolution is applied.
                process.getProcessingInfo().applyTargetResolution();
                process.getProcessingInfo().setOriginalWidth(String.valueOf(width));
                process.getProcessingInfo().setOriginalHeight(String.valueOf(height));
                process.getProcessingInfo().setOriginalFps(analyzer.getFrameRate());
                process.getProcessingInfo().setOriginalVideoBitrate(analyzer.getVideoBitrate());
                process.getProcessingInfo().setOriginalRotationAngle(rotate);
                process.getProcessingInfo().setPixelFormat(analyzer.getPixelFormat());
                try {
                    // Without map-all, the probe's audio and subtitle streams become the selected
                    // lists; with it, both stream kinds are mapped as they are. Errors here are
                    // ignored and the conversion goes on.
                    if (!process.getProcessingInfo().isMapAllStreams()) {
                        process.getProcessingInfo().setSelectedAudioList(analyzer.getAudioStreams());
                        process.getProcessingInfo().setSelectedSubList(analyzer.getSubtitleStreams());
                    } else {
                        process.getProcessingInfo().setAudioEncodeType(ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM);
                        process.getProcessingInfo().setSubTitleEncodeType(ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM);
                    }
                } catch (Exception ignored) {

                }
                // Rotation and flip choices are logged with the angle or flip type in the event
                // name.
                if (process.getProcessingInfo().isChangeRotation()) {
                    FirebaseAnalytics.getInstance(BatchProcessingService.this).logEvent("VCON_APPLY_ROTATION_" + process.getProcessingInfo().getOutputRotationAngle(), new Bundle());
                }
                if (process.getProcessingInfo().isNeedToFlip()) {
                    FirebaseAnalytics.getInstance(BatchProcessingService.this).logEvent("VCON_APPLY_FLIP_" + process.getProcessingInfo().getFlipType(), new Bundle());
                }
                // A file without a usable video stream fails before any output is prepared;
                // currentProcess is assigned first because reportFailure reads it.
                if (!analyzer.isVideoReady()) {
                    currentProcess = process;
                    reportFailure(getString(R.string.stream_not_found_error));
                } else {
                    // Compression needs the source video bitrate; the probe reports -1 when it
                    // found none, so such files fail with a specific message.
                    if (process.getProcessingInfo().getEncodingType() == EncodingType.COMPRESS && analyzer.getVideoBitrate() == -1) {
                        currentProcess = process;
                        reportFailure(getString(R.string.video_bitrate_not_found_msg));
                    } else {
                        // Callbacks from the hardware encoding path; they feed the same start,
                        // progress, completion and cancel handlers as the ffmpeg path.
                        encodingListener = new TransformationListener() {
                            @Override
                            public void onError(String s, Throwable throwable, List<TrackTransformationInfo> list) {
                                Bundle bundle = new Bundle();
                                bundle.putString("FAILED", "VIDEO_CONVERTER");
                                FirebaseAnalytics.getInstance(getContext()).logEvent("HARDWARE_ENCODING_STATS", bundle);
                                // On an encoder error the job is rerun through the whole
                                // probe-and-convert path with useMediaApi off and
                                // triedAndFailedMediaApi set, so later analytics can tell the
                                // fallback apart.
                                if (currentProcess == null) {
                                    handleFailure(false, "MediaApi conversion failed!");
                                } else {
                                    String processMode = "SINGLE";
                                    // More than one job in the manager marks the error report as
                                    // batch mode.
                                    if (BatchProcessManager.getInstance().getProcessCount() > 1) {
                                        processMode = "BATCH";
                                    }
                                    BugReportManager.getInstance().reportMediaApiError(BatchProcessingService.this, processMode, currentProcess.getProcessingInfo().getMediaApiVideoConverter(), throwable);
                                    currentProcess.getProcessingInfo().setUseMediaApi(false);
                                    currentProcess.getProcessingInfo().setTriedAndFailedMediaApi(true);
                                    dispatchProcess(currentProcess, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
                                }

                            }

                            @Override
                            public void onProgress(String s, float v) {
                                handleCancelledProcess();
                                // The encoder reports a fraction; (int) (v * 100) truncates it to
                                // a whole percent, e.g. 0.457 becomes 45.
                                broadcastProgress((int) (v * 100), "", "");
                                markFileValid();
                            }

                            @Override
                            public void onCompleted(String s, List<TrackTransformationInfo> list) {
                                Bundle bundle = new Bundle();
                                bundle.putString("SUCCEED", "VIDEO_CONVERTER");
                                FirebaseAnalytics.getInstance(getContext()).logEvent("HARDWARE_ENCODING_STATS", bundle);
                                // Completion is handled exactly like a successful ffmpeg run.
                                onAllDone();
                            }

                            @Override
                            public void onCancelled(String s, List<TrackTransformationInfo> list) {
                                Bundle bundle = new Bundle();
                                bundle.putString("CANCELED", "VIDEO_CONVERTER");
                                FirebaseAnalytics.getInstance(getContext()).logEvent("HARDWARE_ENCODING_STATS", bundle);
                                // A cancel is passed on as a user stop, so handleFailure returns
                                // without recording anything.
                                onResult(true, "MediaApi conversion cancelled.");
                            }

                            @Override
                            public void onStarted(String s) {
                                Bundle bundle = new Bundle();
                                bundle.putString("STARTED", "VIDEO_CONVERTER");
                                FirebaseAnalytics.getInstance(getContext()).logEvent("HARDWARE_ENCODING_STATS", bundle);
                                onProcessStarted();
                            }
                        };
                        // Reached only when the probe found a video stream and, for compression, a
                        // bitrate.
                        startDefaultProcess(process);
                    }

                }

            }
        });
        // The probe input is built from the item's uri string and duration; which branch runs
        // depends on whether the item is an AudioItem or a VideoItem.
        if (filterOption instanceof AudioItem) {
            analyzer.start(new ProcessingInfo(Uri.parse(filterOption.getUriString()), ((AudioItem) filterOption).getDuration()));
        }

        if (filterOption instanceof VideoItem) {
            analyzer.start(new ProcessingInfo(Uri.parse(filterOption.getUriString()), ((VideoItem) filterOption).getDuration()));
        }
    }


    /**
     * Schedules the ad broadcast for free users when remote config allows an interstitial or a
     * cross promo for long processes; the delay also comes from remote config.
     */
    private void startAdTimer() {
        long adDelayResolved = RemoteConfigManager.getInstance().
                getVcon1MsThresholdForInterstitialAd(this);
        if (User.instance.getType() != User.Type.FREE || adHandler == null || adTimerRunnable == null) {
            return;
        }
        // skip when neither the interstitial nor the cross promo may show for long processes
        if (!RemoteConfigManager.getInstance().isVcon1CanShowInterstitialForLongProcess(this)
                && !RemoteConfigManager.getInstance().isVcon1CanShowCrossPromoOnlyForLongProcess(this)) {
            return;
        }
        // Removing all callbacks first restarts the countdown rather than stacking a second one,
        // so only the latest call counts.
        adHandler.removeCallbacksAndMessages(null);
        adHandler.postDelayed(adTimerRunnable, adDelayResolved);
    }

    /**
     * Routes a job by the given type rather than the job's own, which lets the retry and
     * encoder-fallback paths send a job down the VIDEO_CONVERTER path; types not listed start
     * nothing.
     */
    private void dispatchProcess(BatchProcess process, ProcessorsFactory.ProcessorType type) {
        switch (type) {
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case VIDEO_CUTTER:
            case FILE_MERGER:
                startDefaultProcess(process);
                break;
            case VIDEO_CONVERTER:
                startVideoConversion(process);
                break;
            case AUDIO_MERGER:
                startAudioMergerProcess(process);
                break;
        }
    }

    /**
     * Ends the service. With showResult it posts a summary: in single-job mode the title reads
     * success only when successes outnumber failures (counts 1 and 0 succeed, 0 and 1 fail), and
     * batch mode shows both counts. It then releases the wake lock, stops itself and stops the
     * notifier.
     */
    private void finishService(boolean showResult) {
        if (showResult) {
            // counters[0] is the success count and counters[1] the failure count, as their order
            // in the batch_result arguments shows.
            int[] counters = getBatchManager().getSuccessAndFailCounts();
            String title, content = null;

            if (AppConstants.isSingleProcess) {
                title = getString(counters[0] > counters[1] ? R.string.processing_successful : R.string.processing_failed);
            } else {
                title = getString(R.string.batch_process_complete);
                content = getString(R.string.batch_result, counters[0], counters[1]);
            }

            notifier.showResult(title, content);
        }
        releaseWakeLock();
        stopSelf();
        notifier.stop();
    }

    /**
     * Starts the next job after NEXT_PROCESS_DELAY_MS on the main looper; running is checked again
     * when the delay ends, so a cancel during the wait prevents the start.
     */
    private void scheduleNextProcess() {
        notifyDatasetChanged();
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                processNext();
            }
        }, ProgressDefaults.NEXT_PROCESS_DELAY_MS);
    }

    private void unregisterActionReceiver() {
        getLocalBroadcastManager().unregisterReceiver(actionReceiver);
    }

    private BatchProcessManager getBatchManager() {
        return BatchProcessManager.getInstance();
    }

    private void acquireWakeLock() {
        wakeLock.acquire2();
    }

    private LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loads the stored JSON into the manager, resets the trimmed part counter whatever the restore
     * outcome, and re-enters processNext. Since queueChecked is already true, an empty queue now
     * leads to finishBatch instead of another load.
     */
    private void handleSelectedFile(String jsonString) {
        getBatchManager().restoreState(this, jsonString, new BatchProcessManager.RestoreCallback() {

            @Override
            public void onRestored(boolean restored) {
                getBatchManager().setTrimmedFileCount(0);
                processNext();
            }
        });
    }

    /**
     * Joins the input names with a space after each, so a.mp3 and b.mp3 give "a.mp3 b.mp3 " with a
     * trailing space; a null list gives an empty string.
     */
    private String getInputFileNames() {
        List<FilterOption> filterOptions = currentProcess.getSelectedMediaFiles();
        if (filterOptions == null)
            return "";

        String inputFileName = "";
        for (FilterOption filterOption : currentProcess.getSelectedMediaFiles()) {
            inputFileName += filterOption.getFileName();
            inputFileName += " ";
        }
        return inputFileName;
    }

    /**
     * The progress event holds two space-separated numbers: elapsed time, read as an int, then
     * output size in bytes, read as a long. Fewer than two parts, or non-numeric ones, throw.
     */
    private void parseProgress(String event) {
        String[] parts = event.split(" ");
        int elapsedTime = Integer.parseInt(parts[0]);
        float elapsed;
        long duration;
        // Cuts measure progress against the cut length, and everything else against the full input
        // duration.
        if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            elapsed = elapsedTime;
            duration = currentProcess.getProcessingInfo().getCutDurationInMs();
        } else {
            elapsed = elapsedTime;
            duration = processDuration;
        }
        // elapsed is a float, so the division is floating point: 30000 of 120000 gives 25.0, and
        // the result is then clamped to 0..100.
        float progress = (float) (elapsed / duration * 100.0);
        progress = Math.max(0, Math.min(100, progress));
        String currentProcessingTime = AppHelper.formatTime(elapsedTime);
        String outSize = AppHelper.formatFileSize(Long.parseLong(parts[1]));
        // While a video cut is trimming or merging, each stage fills 33 points on top of
        // totalProgress, which onAllDone raises by 33 per finished part. With one part done and
        // the stage at 50%, the bar reads 33 + 16.5 = 49.5; maxProgress keeps the bar from moving
        // backwards between stages.
        if ((currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) && (currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.TRIMMING_FILE || currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.MERGING_FILES)) {
            float trueProgress = getBatchManager().getTotalProgress() + (progress / 100) * 33;
            trueProgress = Math.max(getBatchManager().getMaxProgress(), trueProgress);
            getBatchManager().setMaxProgress(trueProgress);
            progress = trueProgress;
        }
        // Goes through the listener method so that its running check applies to both progress
        // routes.
        onProgress2(progress, currentProcessingTime, outSize);
    }

    /**
     * Refreshes the notification title with the current counter; nothing happens before the first
     * job starts.
     */
    private void updateNotificationCounter() {
        if (currentProcess != null) {
            notifier.updateTitle(buildNotificationTitle(currentProcess.getProcessingInfo()));
        }
    }

    /**
     * Fills the counter title with the one-based index, the total and the input file name; any
     * exception falls back to the app_name string.
     */
    private String buildNotificationTitle(ProcessingInfo model) {
        try {
            int index = BatchProcessManager.getInstance().getCurrentProcessIndex() + 1;
            int total = getBatchManager().getProcessCount();
            return getString(R.string.title_with_file_name_and_counter, index, total, model.getInputFileName());
        } catch (Exception e) {
            return getString(com.arthenica.ffmpegkit.R.string.app_name);
        }
    }

    /**
     * Scales anotherRes by prevResLess/prevResMore in integer arithmetic, then clears the lowest
     * bit with & -2 so the result is even: 1080*720/1920 = 405 becomes 404. A zero prevResMore
     * throws ArithmeticException, which is caught and yields -1.
     */
    private int computeResolution(int anotherRes, int prevResLess, int prevResMore) {
        try {
            int res = ((anotherRes * prevResLess) / prevResMore);
            res = res & -2;
            String param = anotherRes + " " + prevResLess + " " + prevResMore + " " + res;
            Log.d("RESOLUTION_PARAMS", param);
            return res;
        } catch (Exception e) {

        }
        return -1;
    }

    /**
     * For users who are not subscribed, lowers the active task count by the number of jobs beyond
     * the remote-config maximum, and the visible count by the whole batch size. For example, 5
     * jobs with a maximum of 3 and an active count of 4 leave 2, and a visible count of 10 drops
     * to 5.
     */
    private void updateRewardBatchCount() {

        Log.d("REWARD_CNT", "updateRewardBatchCount: before updates rewardedBatch=" + AppConstants.getActiveTaskCount() + " rewardedConversion=" + AppConstants.getVisibleTaskCount());
        if (User.instance.getType() != User.Type.SUBSCRIBED) {
            long rewardedBatchCount = AppConstants.getActiveTaskCount();
            long futureRewardCount = getBatchManager().getProcessCount();
            long allowedBatchCount = RemoteConfigManager.getInstance().getMaxAllowedBatchProcess(this);

            long extraCount = Math.max(0L, futureRewardCount - allowedBatchCount);
            rewardedBatchCount -= extraCount;
            // The long result is cast back to int when stored.
            AppConstants.setActiveTaskCount((int) rewardedBatchCount);

            int rewardConversionCount = AppConstants.getVisibleTaskCount() - getBatchManager().getProcessCount();
            AppConstants.setVisibleTaskCount(rewardConversionCount, true, this);
        }

        Log.d("REWARD_CNT", "updateRewardBatchCount: after updates rewardedBatch=" + AppConstants.getActiveTaskCount() + " rewardedConversion=" + AppConstants.getVisibleTaskCount());
    }

    // Adjusts the current process for a known ffmpeg error so that it can be run once more.
    private boolean tryAutoRetry(String message) {
        // Only one retry per job: isRetrying is set before any pattern is checked, so even a
        // failure that matches nothing cannot be retried later.
        if (currentProcess.getProcessingInfo().isRetrying())
            return false;

        // Only video conversions and the cutting stage of video cuts are retried; trimming and all
        // other types fail directly.
        if (currentProcess.getProcessorType() != ProcessorsFactory.ProcessorType.VIDEO_CONVERTER && currentProcess.getProcessorType() != ProcessorsFactory.ProcessorType.VIDEO_CUTTER)
            return false;

        if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER && currentProcess.getProcessingInfo().getProcessingState() != ProcessingState.State.CUTTING_FILE)
            return false;

        currentProcess.getProcessingInfo().setRetrying(true);
        // Lower-casing makes every match below case-insensitive; the first matching branch wins.
        message = message.toLowerCase();

        // Each branch adds standard ffmpeg options for the next run; here -ac 2 downmixes to two
        // channels, which needs the audio re-encoded rather than copied.
        if (message.contains("too many channel")) {
            currentProcess.getProcessingInfo().addExtraCommand("-ac 2");
            currentProcess.getProcessingInfo().setForceReencodeAudio(true);
            return true;
        } else if (message.contains("invalid sample rate")) {
            // -ar 48000 resamples audio to 48 kHz, which again forces audio re-encoding.
            currentProcess.getProcessingInfo().addExtraCommand("-ar 48000");
            currentProcess.getProcessingInfo().setForceReencodeAudio(true);
            return true;
        } else if (message.contains("too many packets") || message.contains("frames left in the queue")) {
            // -max_muxing_queue_size enlarges the muxer's packet queue; no stream needs
            // re-encoding for this.
            currentProcess.getProcessingInfo().addExtraCommand("-max_muxing_queue_size 9999");
            return true;
        } else if (message.contains("timestamps are not set") || message.contains("timestamps are unset")) {
            // For missing timestamps, the video is re-encoded and the wall clock is used as the
            // timestamp source.
            currentProcess.getProcessingInfo().setForceReencodeVideo(true);
            currentProcess.getProcessingInfo().addExtraCommand("-use_wallclock_as_timestamps 1");
            return true;
        } else if (message.contains("frame rate very high")) {
            // -vsync 2 passes frames through with a variable frame rate, dropping frames that
            // would share a timestamp.
            currentProcess.getProcessingInfo().setForceReencodeVideo(true);
            currentProcess.getProcessingInfo().addExtraCommand("-vsync 2");
            return true;
        } else if (message.contains("error parsing aac extradata")) {
            // aac_adtstoasc rewrites ADTS AAC headers into the form that MP4-style containers
            // expect.
            currentProcess.getProcessingInfo().addExtraCommand("-bsf:a aac_adtstoasc");
            currentProcess.getProcessingInfo().setForceReencodeAudio(true);
            return true;
        } else if (message.contains("implement a avparser for it")) {
            // The AVParser flag is left to the command builder, together with audio re-encoding.
            currentProcess.getProcessingInfo().setNeedAvParser(true);
            currentProcess.getProcessingInfo().setForceReencodeAudio(true);
            return true;
        } else if (message.contains("height not divisible by 2") || message.contains("width not divisible by 2")) {
            // The catalog derives an even resolution from the error text; when it finds none, the
            // method falls through to false with isRetrying already set.
            Resolution resolution = CodecCatalog.getInstance().findDivisibleResolution(message);
            if (resolution != null) {
                currentProcess.getProcessingInfo().setORes(resolution);
                return true;
            }
        } else if (message.contains("cannot determine format of input stream 0:0 after eof") || message.contains("could not find codec parameters for stream")) {
            // 2147483647 is Integer.MAX_VALUE, which lets ffmpeg read as much input as it needs
            // before settling stream parameters.
            currentProcess.getProcessingInfo().addExtraCommand("-analyzeduration 2147483647 -probesize 2147483647");
            return true;
        } else if (message.contains("muxer does not support non seekable output")) {
            // A fragmented MP4 with an empty moov can be written without seeking back in the
            // output.
            currentProcess.getProcessingInfo().addExtraCommand("-movflags frag_keyframe+empty_moov");
            return true;
        } else if (message.contains("bad file descriptor")) {
            // Retried with no change to the command.
            return true;
        }

        return false;
    }

    /**
     * Stops the whole batch. running is cleared first so queued runnables and late callbacks do
     * nothing; then pending main-thread work is dropped, the current and queued jobs are
     * cancelled, and the service ends without a result notification.
     */
    private void cancelConversion() {
        running = false;
        updateRewardBatchCount();
        // This also drops a posted startOutputTask or cleanup callback, not only the next-job
        // timer.
        getMainHandler().removeCallbacksAndMessages(null);

        cancelCurrentProcess();

        BatchProcessManager.getInstance().cancelQueuedProcesses(this);

        finishService(false);
    }

    /**
     * Acts at once only on a RUNNING job with a processor: it marks the stop, halts the engine in
     * use, records the failure, deletes the job's output and cancels both tasks. reportFailure
     * then schedules the next job, so the rest of the batch goes on. In any other state only
     * cancelRequested is set.
     */
    private void cancelCurrentProcess() {
        if (currentProcess != null && currentProcess.getStatusCode() == BatchProcess.StatusCode.RUNNING && processor != null) {
            stopped = true;
            if (currentProcess.getProcessingInfo().isUseMediaApi()) {
                MediaApiTaskQueue.getInstance().cancelTask();
            } else {
                processor.stop();
            }

            // stopped is already true here, so reportFailure skips failure analytics and passes
            // true to recordProcessFinished.
            reportFailure(getString(R.string.canceled_by_user));
            AppHelper.deleteBatchProcessAsync(this, currentProcess, true, null);
            if (uriTask != null) {
                uriTask.cancel(true);
            }
            if (outputModelTask != null) {
                outputModelTask.cancel(true);
            }

        } else {
            cancelRequested = true;
        }
    }

    /**
     * Copies the stored single-process preference into the static flag; it can only switch the
     * flag on, never off.
     */
    private void checkRewardEligibility() {
        if (!AppConstants.isSingleProcess && AppPrefs.isSingleProcess(this)) {
            AppConstants.isSingleProcess = true;
        }
    }

    /**
     * Main loop step; each finished, failed or skipped job comes back here through
     * scheduleNextProcess.
     */
    private void processNext() {
        if (!running) {
            BugReportManager.getInstance().clearFields();
            return;
        }

        // The first empty queue triggers one load of the stored batch, and the load callbacks call
        // processNext again.
        if (!queueChecked && getBatchManager().getProcessCount() == 0) {
            queueChecked = true;
            prepareBatch();
            return;
        }

        BatchProcess process = getBatchManager().findNextQueued();
        if (process != null) {
            // Bug report fields are reset for each job, except that a FILE_MERGER keeps the fields
            // already set.
            if (process.getProcessorType() != ProcessorsFactory.ProcessorType.FILE_MERGER) {
                BugReportManager.getInstance().clearFields();
                BugReportManager.getInstance().setProcessType(process.getProcessorType().toString());
                BugReportManager.getInstance().setProcessId(process.getProcessId());
            }
            dispatchProcess(process, process.getProcessorType());

        } else {
            BugReportManager.getInstance().clearFields();
            // With no job left, failed outputs are deleted, the batch is marked complete and then
            // saved; that save's callback calls onBatchDone, which finishes the service with a
            // summary.
            finishBatch(() -> persistBatch());
        }
    }

    /**
     * Runs on every progress callback, so a cancel that arrived while no job was running takes
     * effect once a job reports progress; it needs cancelRequested set and running cleared. The
     * job is marked FAILED directly and the batch ends through finishBatch without a save
     * callback.
     */
    private void handleCancelledProcess() {
        if (cancelRequested && !running && processor != null) {
            stopped = true;
            currentProcess.setStatus(BatchProcess.StatusCode.FAILED,
                    getString(R.string.processing_failed)
                            + "\n" + getString(R.string.canceled_by_user));

            processor.stop();
            if (uriTask != null) {
                uriTask.cancel(true);
            }
            if (outputModelTask != null) {
                outputModelTask.cancel(true);
            }
            finishBatch(null);
        }
    }

    private Context getContext() {
        return this;
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Temporary paths take the current job's output format as their extension.
     */
    private String buildTempPath(ProcessorsFactory.ProcessorType type, String fileName) {
        return FileHelper.buildOutputPath(type, fileName, "." + currentProcess.getProcessingInfo().getOutputFormat());
    }

    /**
     * Audio converter and video-to-audio jobs get a MediaProcessor with this service as listener
     * and no response handler. Cutters, mergers and the video converter share responseHandler, and
     * the converter also gets encodingListener. Other types yield null.
     */
    private Processor createProcessor(ProcessorsFactory.ProcessorType type) {
        switch (type) {
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return new MediaProcessor(this, null);
            case AUDIO_CUTTER:
                return new AudioCutterProcessor(this, responseHandler);
            case VIDEO_CUTTER:
                return new VideoCutter(this, responseHandler);
            case FILE_MERGER:
            case AUDIO_MERGER:
                return new MergeProcessor(this, responseHandler);
            case VIDEO_CONVERTER:
                VideoConverter converter = new VideoConverter(this, responseHandler);
                converter.setStatsTracker(encodingListener);
                return converter;
            default:
                return null;
        }
    }

    /**
     * Derives the two trimmed part paths from the trimmed save path: /x/clip.mp4 gives TEMP paths
     * for clip_1 and clip_2 with the output format extension. The merge job and its later cleanup
     * both call this, so they get the same names as long as the save path and format match. A path
     * with no dot after its last slash throws here.
     */
    private ArrayList<String> buildTempFileNames() {
        ArrayList<String> fileNames = new ArrayList<>();
        String fileName = currentProcess.getProcessingInfo().getTrimmedFileSavePath();
        int slashIndex = fileName.lastIndexOf('/');
        int dotIndex = fileName.lastIndexOf('.');
        fileName = fileName.substring(slashIndex + 1, dotIndex);
        fileNames.add(buildTempPath(ProcessorsFactory.ProcessorType.TEMP, fileName + "_1"));
        fileNames.add(buildTempPath(ProcessorsFactory.ProcessorType.TEMP, fileName + "_2"));
        return fileNames;
    }

    /**
     * One handler serves every ffmpeg-style processor, so each callback is applied to whatever job
     * currentProcess holds.
     */
    private void createResponseHandler() {
        responseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                // The stop flag is consumed here and reset, so the next job's failures count as
                // real failures.
                onResult(stopped, s);
                stopped = false;
            }

            @Override
            public void onProgress(String s) {
                super.onProgress(s);
                // The cancel check runs before parsing, so a pending batch cancel stops the job at
                // its first progress report.
                handleCancelledProcess();
                parseProgress(s);
                markFileValid();
            }

            @Override
            public void onStart() {
                super.onStart();
                onProcessStarted();
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                onAllDone();
            }
        };
    }

    /**
     * CANCEL_CONVERSION stops the whole batch, CANCEL_CURRENT_PROCESS only the running job,
     * UPDATE_NOTIFICATION_COUNTER refreshes the title, and START_TIMER_FOR_AD restarts the ad
     * countdown.
     */
    private void registerActionFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CANCEL_CONVERSION");
        filter.addAction("CANCEL_CURRENT_PROCESS");
        filter.addAction("UPDATE_NOTIFICATION_COUNTER");
        filter.addAction("START_TIMER_FOR_AD");
        getLocalBroadcastManager().registerReceiver(actionReceiver, filter);
    }

    private void registerActionReceiver() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored.
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                switch (intent.getAction()) {
                    case "CANCEL_CONVERSION":
                        cancelConversion();
                        break;
                    case "CANCEL_CURRENT_PROCESS":
                        cancelCurrentProcess();
                        break;
                    case "UPDATE_NOTIFICATION_COUNTER":
                        updateNotificationCounter();
                        break;
                    case "START_TIMER_FOR_AD":
                        startAdTimer();
                        break;
                }
            }
        };

        // Registration needs actionReceiver to be assigned already, so it comes last.
        registerActionFilters();
    }

    private void releaseWakeLock() {
        wakeLock.release2();
    }

    /**
     * Runs after a successful job to look up the saved output and then mark the job successful.
     */
    private void startOutputTask() {
        outputModelTask = new OutputModelTask(getApplicationContext(), currentProcess.getProcessingInfo());
        outputModelTask.execute();
    }

    /**
     * Adds a FILE_MERGER job that joins the two trimmed parts into the trimmed save path, carrying
     * over the output file name. Any error is only printed, and in that case no merge job exists.
     */
    private void queueFileMergeProcess() {
        BatchProcess.Builder builder;
        try {
            ProcessingInfo mergerProcessModel = new ProcessingInfo(buildTempFileNames(), currentProcess.getProcessingInfo().getTrimmedFileSavePath());
            mergerProcessModel.setProcessorType(ProcessorsFactory.ProcessorType.FILE_MERGER);
            mergerProcessModel.setOFileName(currentProcess.getProcessingInfo().getOFileName());
            mergerProcessModel.setTrimmedFileSavePath(currentProcess.getProcessingInfo().getTrimmedFileSavePath());

            builder = new BatchProcess.Builder();

            builder.setProcessorType(ProcessorsFactory.ProcessorType.FILE_MERGER);
            builder.setProcessingInfo(mergerProcessModel);
            BatchProcess mergerProcess = builder.build(this);
            getBatchManager().addProcess(mergerProcess);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Ends a batch in order: reward counters, deletion of failed outputs off the main thread,
     * then, on the main thread, markComplete, the PROCESS_COMPLETE broadcast and the optional
     * callback. markComplete must come before the callback's save, or onBatchDone would not finish
     * the service.
     */
    private void finishBatch(OnCompleteCallback callback) {
        updateRewardBatchCount();
        cleanUpTemporaryFiles(new FileHelper.CompletionCallback() {
            @Override
            public void onComplete(boolean result, Throwable error) {
                getBatchManager().markComplete();
                notifyProcessComplete();
                if (callback != null) {
                    callback.onComplete();
                }

            }
        });
    }

    /**
     * Turns an engine failure message into user text. A true result means a user stop, and nothing
     * is done. Known messages are matched as lower-case substrings in order, so the first match
     * wins; for example, a stream-not-found message from VIDEO_TO_AUDIO gets the no-audio text
     * before the general stream text.
     */
    private void handleFailure(boolean result, String msg) {
        String errorDetails = "";
        if (result) {
            return;
        }

        if (msg.toLowerCase(Locale.US).contains(FfmpegErrors.LOW_SPACE_MSG.getErrorMessage())) {
            errorDetails = getResources().getString(R.string.low_memory_error);
        } else if (msg.toLowerCase(Locale.US).contains(FfmpegErrors.CORRUPTED_FILE_MSG.getErrorMessage())) {
            errorDetails = getResources().getString(R.string.corrupted_file_error);
        } else if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO && msg.toLowerCase(Locale.US).contains(FfmpegErrors.STREAM_NOT_FOUND_MSG.getErrorMessage())) {
            errorDetails = getString(R.string.file_does_not_contain_audio);
        } else if (msg.toLowerCase(Locale.US).contains(FfmpegErrors.STREAM_NOT_FOUND_MSG.getErrorMessage())) {
            errorDetails = getResources().getString(R.string.stream_not_found_error);
        } else if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER && msg.toLowerCase(Locale.US).contains(FfmpegErrors.DECODER_NOT_FOUND_MSG.getErrorMessage()) && msg.toLowerCase(Locale.US).contains(FfmpegErrors.VIDEO_NONE.getErrorMessage())) {
            errorDetails = getString(R.string.decoder_not_found_error_video_conversion);
        } else if (msg.toLowerCase(Locale.US).contains(FfmpegErrors.DECODER_NOT_FOUND_MSG.getErrorMessage())) {
            errorDetails = getString(R.string.decoder_not_found_error);
        } else if (msg.toLowerCase(Locale.US).contains(".srt: invalid data found") || msg.toLowerCase(Locale.US).contains(".vtt: invalid data found")) {
            errorDetails = getString(R.string.invalide_subtitle_file);
        } else if (msg.toLowerCase(Locale.US).contains(FfmpegErrors.FFMPEG_INVALID_FILE_MSG.getErrorMessage())) {
            errorDetails = getString(R.string.corrupted_file_invalid_data);
        } else if (msg.toLowerCase(Locale.US).contains(FfmpegErrors.FILE_NAME_TOO_LONG.getErrorMessage())) {
            errorDetails = getString(R.string.file_name_too_long);
        } else {
            // Logged only when the job was already retrying, so this records the failure of the
            // retry itself.
            if (currentProcess.getProcessingInfo().isRetrying()) {
                try {
                    if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
                        FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_CONVERSION_RETRYING_FAILED", new Bundle());
                    } else if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER && currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.CUTTING_FILE) {
                        FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_CUTTING_RETRYING_FAILED", new Bundle());
                    } else if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER && currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.TRIMMING_FILE) {
                        FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_TRIMMING_RETRYING_FAILED", new Bundle());
                    }
                } catch (Exception exception) {

                }
            }
            // A retry rebuilds the job through the VIDEO_CONVERTER path and returns before any
            // failure is recorded.
            if (tryAutoRetry(msg)) {
                try {
                    if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
                        FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_CONVERSION_RETRYING", new Bundle());
                    } else if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER && currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.CUTTING_FILE) {
                        FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_CUTTING_RETRYING", new Bundle());
                    } else if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER && currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.TRIMMING_FILE) {
                        FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_TRIMMING_RETRYING", new Bundle());
                    }
                } catch (Exception exception) {

                }
                Log.d("COMMON_METHODS", "Auto Retrying current conversion");
                dispatchProcess(currentProcess, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
                return;
            } else {
                // Unrecognized failures that cannot be retried are sent as a bug report;
                // errorDetails stays empty, so the status shows only the generic failure text.
                BugReportManager.getInstance().appendErrorMessage(msg);
                BugReportManager.getInstance().submitBugReport();
            }
        }

        reportFailure(errorDetails);
    }

    /**
     * Every save ends here, and only saves made after markComplete finish the service.
     */
    private void onBatchDone() {
        if (!getBatchManager().isComplete()) {
            return;
        }

        finishService(true);
    }

    /**
     * Marks the current job FAILED, appending details on a new line when present, counts it with
     * the stopped flag and schedules the next job. Analytics run only for real failures, not user
     * stops; currentProcess must be non-null.
     */
    private void reportFailure(String details) {
        if (currentProcess != null && !stopped) {
            Bundle bundle = new Bundle();
            bundle.putString("FAILED", currentProcess.getProcessorType().name());
            FirebaseAnalytics.getInstance(this).logEvent("PROCESS_ANALYTICS", bundle);

            if (currentProcess.getProcessingInfo().isAutoRetryingInDefaultLocation()) {
                bundle = new Bundle();
                bundle.putString("FAILED", currentProcess.getProcessorType().name());
                FirebaseAnalytics.getInstance(this).logEvent("AUTO_RETRY_DEFAULT_LOCATION", bundle);
            }

            if (currentProcess.getProcessingInfo().isTriedAndFailedMediaApi()) {
                bundle = new Bundle();
                bundle.putString("FAILED", currentProcess.getProcessorType().name());
                FirebaseAnalytics.getInstance(this).logEvent("RETRY_AFTER_MEDIA_API", bundle);
            }
        }
        getBatchManager().recordProcessFinished(stopped);
        currentProcess.setStatus(BatchProcess.StatusCode.FAILED,
                getString(R.string.processing_failed) +
                        ((details != null && details.length() > 0) ? "\n" + details : ""));
        // In the trimming stage of a video cut, the processor is also stopped.
        if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER && currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.TRIMMING_FILE && processor != null) {
            processor.stop();
        }
        scheduleNextProcess();
    }

    /**
     * Deletes the outputs of all FAILED jobs on a named background thread and reports back on the
     * main thread. An Exception gives onComplete(false, e); any other Throwable posts
     * onComplete(true, null) and is rethrown, ending the thread.
     */
    private void cleanUpTemporaryFiles(final FileHelper.CompletionCallback callback) {
        Thread deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (BatchProcess process : getBatchManager().getAllProcesses()) {
                        if (process.getStatusCode() == BatchProcess.StatusCode.FAILED) {
                            AppHelper.deleteBatchProcessAsync(BatchProcessingService.this, process, false, null);
                        }
                    }
                } catch (final Exception e) {
                    getMainHandler().post(() -> {
                        if (callback != null) callback.onComplete(false, e);
                    });
                    return;
                } catch (Throwable t) {
                    getMainHandler().post(() -> {
                        if (callback != null) callback.onComplete(true, null);
                    });
                    throw t;
                }
                getMainHandler().post(() -> {
                    if (callback != null) callback.onComplete(true, null);
                });
            }
        });
        deleteThread.setName("BatchSDelete");
        deleteThread.start();
    }

    /**
     * Start callback from MediaProcessor; it is handled the same way as the ffmpeg onStart.
     */
    @Override
    public void onStart2() {
        onProcessStarted();
    }

    /**
     * Shared success handler for all routes. The trimming stage of a video cut only counts the
     * finished part and adds 33 to the total progress. Other jobs get a media scan when written on
     * primary storage, then the output lookup two seconds later.
     */
    @Override
    public void onAllDone() {

        if (currentProcess != null) {
            Bundle bundle = new Bundle();
            bundle.putString("SUCCEED", currentProcess.getProcessorType().name());
            FirebaseAnalytics.getInstance(this).logEvent("PROCESS_ANALYTICS", bundle);

            if (currentProcess.getProcessingInfo().isAutoRetryingInDefaultLocation()) {
                bundle = new Bundle();
                bundle.putString("SUCCEED", currentProcess.getProcessorType().name());
                FirebaseAnalytics.getInstance(this).logEvent("AUTO_RETRY_DEFAULT_LOCATION", bundle);
            }
            if (currentProcess.getProcessingInfo().isTriedAndFailedMediaApi()) {
                bundle = new Bundle();
                bundle.putString("SUCCEED", currentProcess.getProcessorType().name());
                FirebaseAnalytics.getInstance(this).logEvent("RETRY_AFTER_MEDIA_API", bundle);
            }
        }
        // Trimmed parts never go through OutputModelTask, and after the first part nothing is
        // scheduled here.
        if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CUTTER
                && currentProcess.getProcessingInfo().getProcessingState() == ProcessingState.State.TRIMMING_FILE) {
            getBatchManager().setTrimmedFileCount(getBatchManager().getTrimmedFileCount() + 1);
            getBatchManager().setTotalProgress(getBatchManager().getTotalProgress() + 33);
            persistBatch();

            // both trimmed parts are ready: queue the merge of them
            if (getBatchManager().getTrimmedFileCount() == 2) {
                currentProcess.getProcessingInfo().setProcessingState(ProcessingState.State.MERGING_FILES);
                queueFileMergeProcess();
                persistBatch();
                scheduleNextProcess();
            }
            return;
        }

        if (currentProcess.getProcessingInfo().getOutputFilePath().contains("/storage/emulated/0")) {
            AppHelper.scanMediaFile(getApplicationContext(), currentProcess.getProcessingInfo().getOutputFilePath());
        }
        // The output task runs on the main handler after 2000 ms, so removeCallbacksAndMessages in
        // cancelConversion also drops it.
        getMainHandler().postDelayed(() -> startOutputTask(), 2000);

    }

    @Override
    public void onStageReady() {

    }

    /**
     * After a batch cancel, progress is neither broadcast nor used to mark the file valid.
     */
    @Override
    public void onProgress2(float v, String elapsedTime, String outSize) {
        if (running) {
            broadcastProgress(v, elapsedTime, outSize);
            markFileValid();
        }
    }

    /**
     * The parameter shadows the stopped field and is true for user stops; cancel analytics are
     * logged, then handleFailure decides what happens.
     */
    @Override
    public void onResult(boolean stopped, String errorMessage) {

        if (currentProcess != null && stopped) {
            Bundle bundle = new Bundle();
            bundle.putString("CANCELED", currentProcess.getProcessorType().name());
            FirebaseAnalytics.getInstance(this).logEvent("PROCESS_ANALYTICS", bundle);


            if (currentProcess.getProcessingInfo().isAutoRetryingInDefaultLocation()) {
                bundle = new Bundle();
                bundle.putString("CANCELED", currentProcess.getProcessorType().name());
                FirebaseAnalytics.getInstance(this).logEvent("AUTO_RETRY_DEFAULT_LOCATION", bundle);
            }
            if (currentProcess.getProcessingInfo().isTriedAndFailedMediaApi()) {
                bundle = new Bundle();
                bundle.putString("CANCELED", currentProcess.getProcessorType().name());
                FirebaseAnalytics.getInstance(this).logEvent("RETRY_AFTER_MEDIA_API", bundle);
            }
        }
        handleFailure(stopped, errorMessage);
    }

    @Override
    public void onStatusChanged(ProcessingStatus processingStatus) {

    }

    @Override
    public void onBeforeFinish() {

    }

    /**
     * The file is marked CORRUPTED and saved at start, and only the first progress report marks it
     * VALID, so a stored batch shows CORRUPTED for a job that never produced progress. Start
     * analytics are skipped for retries.
     */
    private void onProcessStarted() {
        fileCheckPending = true;
        if (currentProcess != null) {
            currentProcess.setFileType(BatchProcess.FileType.CORRUPTED);
            if (!currentProcess.getProcessingInfo().isRetrying()) {
                Bundle bundle = new Bundle();
                bundle.putString("STARTED", currentProcess.getProcessorType().name());
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("PROCESS_ANALYTICS", bundle);

                if (currentProcess.getProcessingInfo().isAutoRetryingInDefaultLocation()) {
                    bundle = new Bundle();
                    bundle.putString("STARTED", currentProcess.getProcessorType().name());
                    FirebaseAnalytics.getInstance(this).logEvent("AUTO_RETRY_DEFAULT_LOCATION", bundle);
                }
                if (currentProcess.getProcessingInfo().isTriedAndFailedMediaApi()) {
                    bundle = new Bundle();
                    bundle.putString("STARTED", currentProcess.getProcessorType().name());
                    FirebaseAnalytics.getInstance(this).logEvent("RETRY_AFTER_MEDIA_API", bundle);
                }
            }

        }

        persistBatch();
    }

    /**
     * Runs at most once per start because it clears fileCheckPending.
     */
    private void markFileValid() {
        if (currentProcess != null && fileCheckPending) {
            fileCheckPending = false;
            currentProcess.setFileType(BatchProcess.FileType.VALID);
            persistBatch();
        }
    }

    /**
     * Reads the stored batch. A load error goes straight back to processNext, which now has
     * queueChecked true and ends the batch; a successful load is restored through
     * handleSelectedFile. Pending bug reports are sent once load has been called.
     */
    private void prepareBatch() {

        fileStore.load(this, new BatchLoadCallback() {
            @Override
            public void onError(Throwable e) {
                processNext();
            }

            @Override
            public void onLoaded(String data) {
                handleSelectedFile(data);
            }
        });

        BugReportManager.getInstance().sendPendingReports(getApplicationContext());
    }

    /**
     * Run by finishBatch after cleanup; processNext passes persistBatch.
     */
    private interface OnCompleteCallback {
        void onComplete();
    }

    /**
     * Looks up the saved output in the device's media collection on a background thread to build a
     * FilterOption, recording the output file size along the way. On the main thread it then marks
     * the job successful and schedules the next one.
     */
    private class OutputModelTask extends AsyncTask<Void, Void, FilterOption> {
        private Context context;
        private ProcessingInfo processingInfo;
        private boolean cancelled = false;

        OutputModelTask(Context context, ProcessingInfo processingInfo) {
            this.context = context;
            this.processingInfo = processingInfo;
        }

        @Override
        protected FilterOption doInBackground(Void... voids) {
            Thread.currentThread().setName("BPSOutputModel");
            try {
                if (cancelled) {
                    return null;
                }
                String folder = null, name = null;

                FetchResult fetchResult;
                // Audio processors look up audio items and all others look up video items; both
                // branches follow the same steps.
                if (AppHelper.isAudioProcessor(currentProcess.getProcessorType())) {
                    OutputMediaRepository repository = new OutputMediaRepository(BatchProcessingService.this.getContext());
                    AudioFetcher fetcher = new AudioFetcher(repository);
                    String outPath = currentProcess.getProcessingInfo().getOutputFilePath();

                    // For a primary storage path, the size comes from the file, the name is the
                    // last segment, and the folder runs from the segment before /Video_Converter
                    // to the last slash: /storage/emulated/0/Music/Video_Converter/Audio/a.mp3
                    // gives folder Music/Video_Converter/Audio and name a.mp3. A path without
                    // /Video_Converter throws, and the task returns null.
                    if (outPath != null && outPath.contains("/storage/emulated/0/")) {
                        File file = new File(currentProcess.getProcessingInfo().getOutputFilePath());
                        long fileLength = file.length();
                        currentProcess.getProcessingInfo().setOutputFileSize(fileLength);
                        int lastIndexOfSlash = outPath.lastIndexOf("/");
                        int lastIndexOfVideoConverter = outPath.lastIndexOf("/Video_Converter");
                        int indexOfSecondLastSlash = outPath.substring(0, lastIndexOfVideoConverter).lastIndexOf("/");
                        name = outPath.substring(lastIndexOfSlash + 1);
                        folder = outPath.substring(indexOfSecondLastSlash + 1, lastIndexOfSlash);

                    } else {
                        // Other locations are document files: size and name come from the
                        // document, and the folder is the saved location plus the processor's
                        // output folder, without its leading slash.
                        String type = AppHelper.getProcessorName(currentProcess.getProcessorType());
                        androidx.documentfile.provider.DocumentFile document = AppHelper.getOutputDocumentFile(BatchProcessingService.this, currentProcess.getProcessingInfo().getOFileName(), type);
                        long fileLength = document.length();
                        currentProcess.getProcessingInfo().setOutputFileSize(fileLength);
                        folder = AppHelper.getSavedLocationPath(BatchProcessingService.this) + AppHelper.getOutputFolder(currentProcess.getProcessorType());
                        if (folder.charAt(0) == '/') {
                            folder = folder.substring(1);
                        }
                        name = document.getName();
                    }

                    fetchResult = fetcher.fetch(new MediaQuery(null, folder, name, null,
                            null));
                    // A failed lookup is only logged; the task yields null, and onPostExecute
                    // still completes the job with a null output model.
                    if (fetchResult instanceof FetchResult.FetchSuccess) {
                        FetchResult.FetchSuccess fetchSuccess = (FetchResult.FetchSuccess) fetchResult;
                        FilterOption mediaModel = (FilterOption) fetchSuccess.getData();
                        return mediaModel;
                    } else if (fetchResult instanceof FetchResult.Error) {
                        FetchResult.Error error = (FetchResult.Error) fetchResult;
                        String msg = "setOutputMediaModel: folder=" + folder + " name=" + name + " fetch error=" + error.getError();
                        Log.d("BATCH_PROCESSING", msg);
                    }
                } else {
                    OutputMediaRepository repository = new OutputMediaRepository(BatchProcessingService.this.getContext());
                    VideoFetcher fetcher = new VideoFetcher(repository);
                    String outPath = currentProcess.getProcessingInfo().getOutputFilePath();

                    if (outPath != null && outPath.contains("/storage/emulated/0/")) {
                        File file = new File(currentProcess.getProcessingInfo().getOutputFilePath());
                        long fileLength = file.length();
                        currentProcess.getProcessingInfo().setOutputFileSize(fileLength);
                        int lastIndexOfSlash = outPath.lastIndexOf("/");
                        int lastIndexOfVideoConverter = outPath.lastIndexOf("/Video_Converter");
                        int indexOfSecondLastSlash = outPath.substring(0, lastIndexOfVideoConverter).lastIndexOf("/");
                        name = outPath.substring(lastIndexOfSlash + 1);
                        folder = outPath.substring(indexOfSecondLastSlash + 1, lastIndexOfSlash);

                    } else {
                        String type = AppHelper.getProcessorName(currentProcess.getProcessorType());
                        // Outputs inside the video cutter folder are looked up there with the
                        // VideoCutter type, which covers merged cut parts.
                        if (currentProcess.getProcessingInfo().getOutputFilePath().contains(AppConstants.videoCutterDir)) {
                            type = "VideoCutter";
                            folder = AppHelper.getSavedLocationPath(BatchProcessingService.this) + AppConstants.videoCutterDir;
                        } else {
                            folder = AppHelper.getSavedLocationPath(BatchProcessingService.this) + AppHelper.getOutputFolder(currentProcess.getProcessorType());
                        }
                        if (folder.charAt(0) == '/') {
                            folder = folder.substring(1);
                        }

                        androidx.documentfile.provider.DocumentFile document = AppHelper.getOutputDocumentFile(BatchProcessingService.this, currentProcess.getProcessingInfo().getOFileName(), type);
                        long fileLength = document.length();
                        name = document.getName();
                        currentProcess.getProcessingInfo().setOutputFileSize(fileLength);
                    }

                    fetchResult = fetcher.fetch(new MediaQuery(null, folder, name, null, null));
                    if (fetchResult instanceof FetchResult.FetchSuccess) {
                        FetchResult.FetchSuccess fetchSuccess = (FetchResult.FetchSuccess) fetchResult;
                        FilterOption mediaModel = (FilterOption) fetchSuccess.getData();
                        return mediaModel;
                    } else if (fetchResult instanceof FetchResult.Error) {
                        FetchResult.Error error = (FetchResult.Error) fetchResult;
                        String msg = "setOutputMediaModel: folder=" + folder + " name=" + name + " fetch error=" + error.getError();
                        Log.d("BATCH_PROCESSING", msg);
                    }
                }


            } catch (Exception e) {
                Log.e("BATCH_PROCESSING", "setOutputMediaModel: exception: ", e);
            }
            return null;
        }

        /**
         * Both onCancelled overloads set the flag, so onPostExecute skips the job.
         */
        @Override
        protected void onCancelled(FilterOption filterOption) {
            super.onCancelled(filterOption);
            cancelled = true;
        }

        @Override
        protected void onPostExecute(FilterOption filterOption) {
            if (cancelled) {
                return;
            }
            Log.d("BATCH_PROCESSING", "setOutputMediaModel: " + filterOption);
            processingInfo.setOutputMediaModel(filterOption);
            getBatchManager().incrementSuccessCounter();
            currentProcess.setStatus(BatchProcess.StatusCode.SUCCESSFUL,
                    getString(R.string.successful));
            AppHelper.scanMediaFile(context, currentProcess.getProcessingInfo().getOutputFilePath());
            scheduleNextProcess();
            AppPrefs.recordSuccessfulProcess(context, currentProcess.getProcessorType());
            // A finished merge deletes its two trimmed parts, naming them through
            // buildTempFileNames, and counts as a video cut when written into the cutter folder.
            if (currentProcess.getProcessorType() == ProcessorsFactory.ProcessorType.FILE_MERGER) {
                AppHelper.deleteFilesAsync(buildTempFileNames());
                if (currentProcess.getProcessingInfo().getOutputFilePath().contains(AppConstants.videoCutterDir)) {
                    AppPrefs.recordSuccessfulProcess(context, ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelled = true;
        }
    }

    /**
     * Resolves where the current job writes before it starts. doInBackground returns a content Uri
     * when one is created, or null after adjusting the output path in processingInfo;
     * onPostExecute stores the result and creates and starts the processor.
     */
    private class NextUriTask extends AsyncTask<Void, Void, Uri> {
        private Context context;
        private ProcessingInfo processingInfo;
        private boolean cancelled = false;

        public NextUriTask(Context context, ProcessingInfo processingInfo) {
            this.context = context;
            this.processingInfo = processingInfo;
        }


        @Override
        protected Uri doInBackground(Void... voids) {
            Thread.currentThread().setName("BPSNextUri");
            // After the first retry, the earlier output uri is reused without creating a new file.
            if (processingInfo.getRetryCount() > 1) {
                return processingInfo.getOutputFileUri();
            }

            // The extension is stripped, so /a/out.mp4 gives /a/out, and a path without a dot
            // stays as it is; ext has no leading dot until one is added below.
            String outputFileName = processingInfo.getOutputFilePath();
            String ext = processingInfo.getOutputFormat();
            int lastIdxOfDot = outputFileName.lastIndexOf('.');
            if (lastIdxOfDot != -1) {
                outputFileName = outputFileName.substring(0, lastIdxOfDot);
            }

            // output inside a temp or cache folder keeps its path
            if (outputFileName.contains(AppConstants.tempDir) || outputFileName.contains(AppConstants.cacheDir) || outputFileName.contains(AppConstants.tempCacheDir)) {
                return null;
            }

            // output already inside a shared media folder: only pick a free file name there
            if (outputFileName.contains(AppConstants.musicDir) || outputFileName.contains(AppConstants.moviesDir) || outputFileName.contains(AppConstants.downloadsDir)) {
                ext = "." + ext;
                int videoConverterIdx = processingInfo.getOutputFilePath().lastIndexOf("/Video_Converter");
                // The name is taken from /Video_Converter up to the extension and is replaced by a
                // FileHelper name only when the planned file already exists; the folder is created
                // first.
                String name = processingInfo.getOutputFilePath().substring(videoConverterIdx, lastIdxOfDot);
                String folder = outputFileName.substring(0, outputFileName.lastIndexOf("/") + 1);
                new File(folder).mkdirs();
                if (new File(processingInfo.getOutputFilePath()).exists()) {
                    name = FileHelper.buildAvailableFileName(name, ext, processingInfo.getProcessorType());
                    processingInfo.setOFileName(name);
                    processingInfo.setOutputFilePath(folder + processingInfo.getOFileName() + ext);
                }
                return null;
            }

            // The normal route asks AppHelper for a new output entry; its name becomes the output
            // file name and its uri becomes the result.
            NamedUri namedUri = AppHelper.createOutputFile(context, outputFileName, ext, processingInfo.getProcessorType());
            if (namedUri != null) {
                processingInfo.setOFileName(namedUri.getName());
                return namedUri.getUri();
            }
            // no uri available: fall back to a path in a shared media folder
            processingInfo.setAutoRetryingInDefaultLocation(true);
            // Audio output goes to the music folder unless its format is MP4; VOB goes to
            // downloads on Android 11 (API level R) and later; everything else goes to movies.
            if (AppHelper.isAudioProcessor(processingInfo.getProcessorType()) && !ext.equalsIgnoreCase(FileFormat.MP4.name())) {
                outputFileName = AppConstants.musicDir + outputFileName;
            } else if (ext.equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                outputFileName = AppConstants.downloadsDir + outputFileName;
            } else {
                outputFileName = AppConstants.moviesDir + outputFileName;
            }

            ext = "." + ext;
            outputFileName += ext;
            processingInfo.setOutputFilePath(outputFileName);
            int videoConverterIdx = processingInfo.getOutputFilePath().lastIndexOf("/Video_Converter");
            int lastIndexOfDot = processingInfo.getOutputFilePath().lastIndexOf('.');
            String name = processingInfo.getOutputFilePath().substring(videoConverterIdx, lastIndexOfDot);
            String folder = outputFileName.substring(0, outputFileName.lastIndexOf("/") + 1);
            new File(folder).mkdirs();
            // If the file already exists, a free name is built and the output path is rebuilt from
            // it; the result stays null, so the processor writes to that path.
            if (new File(processingInfo.getOutputFilePath()).exists()) {
                name = FileHelper.buildAvailableFileName(name, ext, processingInfo.getProcessorType());
                processingInfo.setOFileName(name);
                processingInfo.setOutputFilePath(folder + processingInfo.getOFileName() + ext);
            }
            return null;
        }

        @Override
        protected void onCancelled(Uri uri) {
            super.onCancelled(uri);
            cancelled = true;
        }

        /**
         * Runs on the main thread once the output is resolved; a cancelled task, a batch cancel or
         * a job cancelled from the list stops the start.
         */
        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            if (cancelled) {
                return;
            }
            if (!running) {
                return;
            }
            // A job cancelled from the list while its output was being prepared is not started.
            if (currentProcess.getStatusCode() == BatchProcess.StatusCode.FAILED) {
                scheduleNextProcess();
                return;
            }
            processingInfo.setOutputFileUri(uri);
            ProcessorsFactory.ProcessorType type = currentProcess.getProcessorType();

            // Merges start directly from the input uris; the job is announced and marked RUNNING
            // after startMerge is called.
            if (type == ProcessorsFactory.ProcessorType.AUDIO_MERGER) {
                notifier.notifyProgress(buildNotificationTitle(processingInfo), processingInfo.getInputFilePath());
                processor = createProcessor(type);
                ((MergeProcessor) processor).startMerge(processingInfo.getInputFileUris(), processingInfo.getOutputFilePath(), processingInfo.getProcessorType(), processingInfo);
                broadcastNewConversion(currentProcess.getProcessingInfo().getInputFilePath());
                currentProcess.setStatus(BatchProcess.StatusCode.RUNNING, getString(R.string.running));

            } else {
                notifier.notifyProgress(buildNotificationTitle(processingInfo), processingInfo.getInputFilePath());
                processor = createProcessor(type);

                // This probe only fills gaps: the bitrate of an audio conversion that has none,
                // and the audio details; its results arrive in onFailure, the one callback
                // overridden.
                analyzer = new MediaProbeProcessor(context, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String message) {
                        if (type == ProcessorsFactory.ProcessorType.AUDIO_CONVERTER && processingInfo.getBitrate() == null) {
                            processingInfo.setBitrate(String.valueOf(analyzer.getAudioBitrate()));
                        }
                        processingInfo.setAudioDetails(analyzer.getAudioDetails());
                    }
                });

                // Merges and audio cuts are not probed.
                if (type != ProcessorsFactory.ProcessorType.FILE_MERGER && type != ProcessorsFactory.ProcessorType.AUDIO_CUTTER) {
                    analyzer.start(new ProcessingInfo(processingInfo.getInputFileUri(), processingInfo.getDuration()));
                }

                // A job removed from the manager while its output was being prepared is skipped in
                // favour of the next one.
                if (BatchProcessManager.getInstance().getAllProcesses().indexOf(currentProcess) == -1) {
                    scheduleNextProcess();
                } else {
                    broadcastNewConversion(currentProcess.getProcessingInfo().getInputFilePath());
                    currentProcess.setStatus(BatchProcess.StatusCode.RUNNING, getString(R.string.running));
                    processor.start(currentProcess.getProcessingInfo());
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelled = true;
        }
    }
}
