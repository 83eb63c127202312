/*
 * Runs a video merge in a bound, foreground Android service that moves a MergeTask through a chain
 * of ffmpeg commands. The command builder creates each step's command, and FFmpegCommandRunner
 * runs it and reports back here. onCommandSuccess advances the task status (converting files,
 * merging, extracting audio, concatenating) and calls tryNextProcess to launch the next step.
 * Progress is summed across files using DurationCalculator and pushed to the notification and to
 * the registered MergeListeners. A failure can be retried once per file index with extra options
 * chosen from the ffmpeg log; otherwise it is classified and reported. Status is saved through the
 * component's updateInfo, so a sticky restart can recover the task through requestInfo.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.draranor.audio_video_manager._enum.FfmpegErrors;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.module.media.DurationCalculator;
import com.draranor.audio_video_manager.module.merge.MergeCommandBuilder;
import com.draranor.audio_video_manager.module.merge.MergeCommandBuilder2;
import com.draranor.audio_video_manager.module.media.component.ComponentFactory;
import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.draranor.audio_video_manager.module.media.session.MergeSessionManager;
import com.draranor.audio_video_manager.module.media.utils.MergeUtils;
import com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.ComponentProvider;
import com.draranor.audio_video_manager.module.videoMergerModule.processorFactory.CommandVisualizer;
import com.draranor.audio_video_manager.module.videoMergerModule.processorFactory.FFmpegCommandRunner;
import com.draranor.audio_video_manager.module.videoMergerModule.processorFactory.ProcessStatus;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.output.OutputMediaRepository;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.MediaQuery;
import com.brarazo.mediapicker.domain.result.FetchResult;
import com.brarazo.mediapicker.domain.usecase.media.FetchMediaUseCase;

import app.notification.ProgressNotification;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MergerService extends Service implements FFmpegCommandRunner.FFmpegCallback, ComponentFactory.MergeActionListener, ComponentFactory.MergeInfoListener {

    protected ProgressNotification notifier;
    /**
     * Total duration for the task's merge type and the denominator of the progress percentage; it
     * stays 0 until initDurations runs with a task.
     */
    Long totalDuration = 0l;

    /**
     * Gate for onFinish, which does nothing while this is false. It is set by startMerging, by the
     * concat step, by cancel and by notifyFailure.
     */
    boolean finished;
    private ComponentFactory mergeNotifier;
    private MergeTask task;
    private MergeCommandBuilder commandBuilder;
    private DurationCalculator progressCalculator;
    private FFmpegCommandRunner commandHandler;
    /**
     * True once a command has been handed to the runner. It makes startMerging and resumeMerging
     * return early and selects which path cancel takes.
     */
    private boolean running;
    /**
     * Time ffmpeg reports within the step that is running; tryNextProcess resets it to 0 before
     * each step.
     */
    private long currentProgress = 0l;
    /**
     * Highest file index already retried after a failure. The starting value of -1 lets index 0 be
     * retried once.
     */
    private int lastRetryIndex = -1;
    /**
     * Duration taken from getDurationAt for the previous index; progress adds currentProgress to
     * it.
     */
    private long completedDuration = 0l;
    private LocalBinder binder = new LocalBinder();
    Handler handler;
    Runnable showAdRunnable;
    /**
     * A set, so adding the same listener twice registers it only once.
     */
    private Set<MergeListener> listeners = new HashSet<>();


    /**
     * Cancellation takes precedence over the log text. Otherwise the first matching error in the
     * order below decides the code and message. Matching compares against the log lowercased with
     * Locale.US, so it can only succeed for FfmpegErrors messages written in lower case.
     */
    private void reportError(boolean cancelled, String message) {
        String displayMessage = message;
        int errorCode = FfmpegErrors.UNKNOWN_ERROR.getErrorCode();
        if (cancelled) {
            errorCode = FfmpegErrors.CANCELED_BY_USER.getErrorCode();
            displayMessage = this.getString(R.string.merging_cancelled);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.LOW_SPACE_MSG.getErrorMessage())) {
            errorCode = FfmpegErrors.LOW_SPACE_MSG.getErrorCode();
            displayMessage = this.getString(R.string.merge_failed_message) + "\n" + this.getString(R.string.low_memory_error);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.CORRUPTED_FILE_MSG.getErrorMessage())) {
            errorCode = FfmpegErrors.CORRUPTED_FILE_MSG.getErrorCode();
            displayMessage = this.getString(R.string.merge_failed_message) + "\n" + this.getString(R.string.corrupted_file_invalid_data);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.DECODER_NOT_FOUND_MSG.getErrorMessage())) {
            errorCode = FfmpegErrors.DECODER_NOT_FOUND_MSG.getErrorCode();
            displayMessage = this.getString(R.string.merge_failed_message) + "\n" + this.getString(R.string.unsupported_decoder_error_msg);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.VIDEO_NONE.getErrorMessage())) {
            errorCode = FfmpegErrors.VIDEO_NONE.getErrorCode();
            displayMessage = this.getString(R.string.merge_failed_message) + "\n" + this.getString(R.string.stream_not_found_error);
        } else if (message.toLowerCase(Locale.US).contains(FfmpegErrors.DURATION_NOT_FOUND.getErrorMessage())) {
            errorCode = FfmpegErrors.DURATION_NOT_FOUND.getErrorCode();
            displayMessage = this.getString(R.string.merge_failed_message) + "\n" + this.getString(R.string.video_duration_error_message);
        } else {
            displayMessage = this.getString(R.string.merge_failed_message);
        }

        notifyFailure(cancelled, errorCode, displayMessage, message);
    }

    /**
     * Without a task, this returns and leaves totalDuration unchanged.
     */
    private void initDurations() {
        if (task == null) {
            return;
        }
        progressCalculator = new DurationCalculator(task.getInputFiles());
        totalDuration = progressCalculator.getTotalDuration(task.getMergeType());

    }

    /**
     * Raises the global running flag only when prefs record a merger process, which onBind sets.
     */
    private void initFlags() {
        if (!AppConstants.isRunning && AppPrefs.isVideoMergerProcess(this)) {
            AppConstants.isRunning = true;
        }
    }

    /**
     * Requires a task; it is called only from onCommandFailure, after a step has run.
     */
    private void deleteOutputFile() {
        MergeSessionManager.deleteFile(task.getOutputPath());
    }

    // Maps a known ffmpeg failure log to extra options used when retrying the step
    private String getRetryOptions(String commandLog) {
        // Lowercasing lets the patterns be written in lower case. The first match wins, so a log
        // containing both "too many packets buffered" and "timestamps are unset" yields only the
        // muxing-queue option. A null result means no retry.
        String content = commandLog.toLowerCase(Locale.US);
        if (content.contains("too many packets buffered")) {
            return "-max_muxing_queue_size 9999";
        } else if (content.contains("timestamps are not set")
                || content.contains("timestamps are unset")) {
            return "-use_wallclock_as_timestamps 1";
        } else if (content.contains("frame rate very high")) {
            return "-vsync 2";
        } else if (content.contains("error parsing aac extradata")) {
            return "-bsf:a aac_adtstoasc";
        } else if (content.contains("cannot determine format of input stream 0:0 after eof") ||
                content.contains("could not find codec parameters for stream")) {
            return "-analyzeduration 2147483647 -probesize 2147483647";
        } else if (content.contains("muxer does not support non seekable output")) {
            return "-movflags frag_keyframe+empty_moov";
        }
        return null;
    }

    private void initComponents() {
        notifier = new ProgressNotification(this);
        commandHandler = new FFmpegCommandRunner(FFmpegKitUseCase.getInstance());
        commandBuilder = new MergeCommandBuilder();
        mergeNotifier = new ComponentProvider().getComponent();
        // The no-argument Handler binds to the looper of the calling thread, which is the
        // service's main thread when called from onCreate, so the ad runnable is posted there.
        handler = new Handler();
        showAdRunnable = () -> {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("SHOW_FULL_SCREEN_AD"));
        };
    }

    /**
     * The global flag is cleared and FAILED is saved with the raw ffmpeg log, while the
     * notification and listeners get the readable message. Setting finished lets a later onFinish
     * stop the service, and the session is cleared last.
     */
    private void notifyFailure(boolean cancelled, int errorCode, String displayMessage, String message) {
        AppConstants.isRunning = false;
        updateStatus(ProcessStatus.FAILED, message);
        finished = true;
        notifier.showResult(displayMessage, task == null ? "" : task.getOutputFileName());
        for (MergeListener listener : listeners) {
            listener.onMergeFailure(cancelled, errorCode, displayMessage);
        }
        MergeSessionManager.clearSession();

    }

    private void finishSuccessfully() {
        // Runs first so the output size and media model are set on the task before the status is
        // saved and listeners are notified.
        resolveOutputMedia();
        AppConstants.isRunning = false;
        notifier.showResult(this.getString(R.string.merge_success_message), task == null ? "" : task.getOutputFileName());
        updateStatus(ProcessStatus.SUCCESS, this.getString(R.string.merging_Success));
        // Exceptions from handleOutput are swallowed so listeners are still told about the
        // success.
        try {
            MergeUtils.handleOutput(this, this.task.getOutputPath());
        } catch (Exception ex) {
        }
        for (MergeListener listener : listeners) {
            listener.onMergeSuccess();
        }
        MergeSessionManager.clearSession();
    }

    /**
     * Output under the movies directory is sized directly from the File. Any other output is
     * located as a DocumentFile and looked up through a media query on its folder and name, and a
     * successful fetch is stored as the task's media model. Any exception leaves whatever was
     * already set.
     */
    private void resolveOutputMedia() {
        try {
            if (task.getOutputPath() != null && task.getOutputPath().contains(AppConstants.moviesDir)) {
                File file = new File(task.getOutputPath());
                task.setOutputFileSize(file.length());
                return;
            }
            FetchMediaUseCase dataSource = new FetchMediaUseCase(new OutputMediaRepository(this));
            androidx.documentfile.provider.DocumentFile doc = AppHelper.getOutputDocumentFile(this, task.getOutputFileName(), AppHelper.getProcessorName(ProcessorsFactory.ProcessorType.VIDEO_MERGER));
            task.setOutputFileSize(doc.length());
            String outputDir = AppHelper.getSavedLocationPath(this) + AppHelper.getOutputFolder(ProcessorsFactory.ProcessorType.VIDEO_MERGER);
            // The query folder is used without a leading slash, so "/a/b" becomes "a/b".
            outputDir = outputDir.charAt(0) == '/' ? outputDir.substring(1) : outputDir;
            MediaQuery query = new MediaQuery(
                    null,
                    outputDir,
                    doc.getName(),
                    null,
                    null
            );
            FetchResult result = dataSource.execute(query);
            if (result instanceof FetchResult.FetchSuccess) {
                task.setOutputMediaModel((FilterOption) ((FetchResult.FetchSuccess) result).getData());
            } else if (result instanceof FetchResult.Error) {
                Log.d("MERGER_SERVICE", "setOutputMediaModel: fetch error " + ((FetchResult.Error) result).getError());
            }

        } catch (Exception ex) {

        }
    }


    private void cancelPendingAd() {
        if (handler != null) {
            // A null token removes every callback and message on this handler, including a
            // scheduled ad.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Builds and starts the command for the task's current status. When finished is already set,
     * no command is built: the task is marked SUCCESS and completed through onCommandSuccess.
     */
    private void tryNextProcess(boolean success) {
        if (task == null) {
            return;
        }
        if (finished) {
            task.setStatus(ProcessStatus.SUCCESS);
            onCommandSuccess();
            return;
        }
        this.currentProgress = 0;
        // Only a successful previous step advances the index. A retry (false) keeps the index and
        // completedDuration, so the same step is rebuilt, now with any extra options.
        if (success) {
            task.setCurrentIndex(task.getCurrentIndex() + 1);
            if (task.getCurrentIndex() > 0) {
                // After file 0 completes, the index becomes 1 and completedDuration becomes
                // getDurationAt(mergeType, 0).
                completedDuration = progressCalculator.getDurationAt(task.getMergeType(), task.getCurrentIndex() - 1);
            }
        }
        if (listeners != null) {
            for (MergeListener listener : listeners) {
                // Listeners receive a 1-based file number.
                listener.onFileProgress(task.getCurrentIndex() + 1, task.getInputFiles().size());
            }
        }
        // Math.min caps the displayed number, so index 3 of 3 files shows "3/3" rather than "4/3".
        notifier.notifyProgress(this.getString(R.string.merging_videos), this.getString(R.string.merging_file) + " " + Math.min(task.getInputFiles().size(), task.getCurrentIndex() + 1) + "/" + task.getInputFiles().size());
        Log.d("MERGER_SERVICE", "tryNextProcess: " + this.task.getStatus().getStatusValue());
        // Audio extraction and concatenation are checked before isDirectMerge, so a direct-merge
        // task still reaches those steps once its status moves on. Any other status builds a
        // conversion command.
        if (task.getStatus() == ProcessStatus.EXTRACTING_AUDIO) {
            commandBuilder.create(this, task).buildExtractAudioCommand(new MergeCommandBuilder2.CommandCallback() {
                @Override
                public void onCommandReady(String[] command) {
                    // An empty command skips extraction by calling onCommandSuccess directly,
                    // which moves the status on to concatenation.
                    if (command.length == 0) {
                        onCommandSuccess();
                        return;
                    }
                    CommandVisualizer.startCommandThread("COMMAND_DEBUG", command);
                    running = true;
                    AppConstants.isRunning = true;
                    commandHandler.execute(command, MergerService.this);
                }
            });
        } else if (task.getStatus() == ProcessStatus.CONCATENATING_VIDEO) {
            commandBuilder.create(this, task).buildConcatCommand(new MergeCommandBuilder2.CommandCallback() {
                @Override
                public void onCommandReady(String[] command) {
                    // Set as the last step starts, so onFinish may stop the service when it ends.
                    finished = true;
                    CommandVisualizer.startCommandThread("COMMAND_DEBUG", command);
                    running = true;
                    AppConstants.isRunning = true;
                    commandHandler.execute(command, MergerService.this);
                }
            });
        } else if (task.isDirectMerge() || task.getStatus() == ProcessStatus.MERGING_VIDEOS) {
            commandBuilder.create(this, task).buildMergeCommand(new MergeCommandBuilder2.CommandCallback() {
                @Override
                public void onCommandReady(String[] command) {
                    CommandVisualizer.startCommandThread("COMMAND_DEBUG", command);
                    running = true;
                    AppConstants.isRunning = true;
                    commandHandler.execute(command, MergerService.this);
                }
            });
        } else {
            commandBuilder.create(this, task).buildConvertCommand(new MergeCommandBuilder2.CommandCallback() {
                @Override
                public void onCommandReady(String[] command) {
                    CommandVisualizer.startCommandThread("COMMAND_DEBUG", command);
                    running = true;
                    AppConstants.isRunning = true;
                    commandHandler.execute(command, MergerService.this);
                }
            });
        }
    }

    @Override
    public void onInfoSaveFailed() {

    }

    @Override
    public void onCommandSuccess() {
        Log.d("MERGER_SERVICE", "onSuccess: " + task.getStatus());
        // Retry options are cleared so they apply only to the step they were set for.
        task.setExtraOptions(null);
        switch (task.getStatus()) {
            case FAILED:
                reportError(false, "Unknown Error");
                break;
            case SUCCESS:
                finishSuccessfully();
                return;
            case CONVERTING_VIDEOS:
                Log.d("MERGER_SERVICE", "onSuccess: vc branch" + task.getStatus());
                Log.d("MERGER_SERVICE", "onSuccess: vc branch " + task.getCurrentIndex());
                // Appends the finished temp file to the concat list; for example, index 2 writes
                // "file <tempCacheDir>temp_2.mkv". The second argument is true only for index 0.
                MergeSessionManager.writeConcatEntry("file " + AppConstants.tempCacheDir + "temp_" + task.getCurrentIndex() + ".mkv\n", task.getCurrentIndex() == 0);
                task.setProcessedDuration(task.getProcessedDuration() + currentProgress);
                // Conversion continues while files remain and then switches to merging;
                // tryNextProcess(true) advances the index before the next command.
                updateStatus(task.hasMoreToConvert() ? ProcessStatus.CONVERTING_VIDEOS : ProcessStatus.MERGING_VIDEOS, null);
                tryNextProcess(true);
                break;

            case MERGING_VIDEOS:
                updateStatus(ProcessStatus.EXTRACTING_AUDIO, null);
                tryNextProcess(false);
                break;
            case EXTRACTING_AUDIO:
                updateStatus(ProcessStatus.CONCATENATING_VIDEO, null);
                tryNextProcess(false);
                break;
            case CONCATENATING_VIDEO:
                updateStatus(ProcessStatus.SUCCESS, null);
                finishSuccessfully();
                break;
            default:
                break;
        }
    }

    /**
     * The runner's totalDuration argument is ignored in favour of the service's total. For
     * example, completedDuration 30000 plus currentProgress 15000 over 90000 gives 50.0. A total
     * of 0 makes the double division give Infinity or NaN.
     */
    @Override
    public void onCommandProgress(long calculatedDuration, long totalDuration) {
        currentProgress = calculatedDuration;
        double progress = 1.0 * (completedDuration + currentProgress) * 1.0 / this.totalDuration * 1.0 * 100;
        notifier.updateProgress(progress);
        for (MergeListener listener : listeners) {
            listener.onMergeProgress(completedDuration + currentProgress, this.totalDuration);
        }
    }

    @Override
    public void onCommandFailure(boolean cancelled, String s) {
        // The bug report is submitted in finally even if reading task fields throws; in that case
        // the file size is recorded as "-404".
        try {
            BugReportManager.getInstance().setProcessId(task.getProcessId());
            BugReportManager.getInstance().setProcessType(ProcessorsFactory.ProcessorType.VIDEO_MERGER.name());
            BugReportManager.getInstance().appendErrorMessage(s);
            BugReportManager.getInstance().setFileSize(task.getInputFiles().size() + "");
        } catch (Exception e) {
            BugReportManager.getInstance().setFileSize(-404 + "");
        } finally {
            BugReportManager.getInstance().submitBugReport();
        }
        Log.d("COMMAND_DEBUG", "onFailure: " + s);
        String retryOption = getRetryOptions(s);
        // A step is retried only when the log maps to options and its index is above
        // lastRetryIndex. For example, a first failure at index 2 with lastRetryIndex -1 retries
        // and sets it to 2, and a second failure at index 2 is reported.
        if (retryOption != null && lastRetryIndex < task.getCurrentIndex()) {
            lastRetryIndex = task.getCurrentIndex();
            task.setExtraOptions(retryOption);
            tryNextProcess(false);
        } else {
            // The output is removed before the error reaches the notification and listeners.
            deleteOutputFile();
            reportError(cancelled, s);
        }
    }

    @Override
    public void onTaskUpdated(MergeTask task) {
        Log.d("MERGER_SERVICE", "infoRetrieved: ");
        startMerging(task, commandBuilder);
    }

    @Override
    public void onInfoFailed() {
        Log.d("MERGER_SERVICE", "infoRetrievingFailed: ");
        startMerging(null, commandBuilder);
    }

    public void cancel() {
        // Set first so the onFinish calls that follow are not skipped by its gate.
        finished = true;
        // With nothing running, the cancellation is reported here and onFinish stops the service.
        // Otherwise FAILED is saved and the runner is cancelled, so its failure callback arrives
        // with cancelled set to true.
        if (!isRunning()) {
            this.reportError(true, "Cancelled by User");
            onFinish();
            return;
        }
        if (task != null) {
            updateStatus(ProcessStatus.FAILED, this.getString(R.string.merging_cancelled));
        }
        commandHandler.cancel();

    }

    public MergeTask getTask() {
        return task;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind records in prefs that a merger process is active, which initFlags reads on a
        // later create, and returns the same binder.
        Log.d("MERGER_SERVICE", "onBind:");
        AppPrefs.setVideoMergerProcess(this, true);
        AppConstants.isRunning = true;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MERGER_SERVICE", "onCreate: ");
        running = false;
        // Components are created before any start command arrives, because onStartCommand uses the
        // notifier immediately.
        initComponents();
        initFlags();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MERGER_SERVICE", "onDestroy: ");
        cancelPendingAd();
        // setCallback has no body in the runner, so the stored callback still refers to this
        // service.
        commandHandler.setCallback(this);
    }

    @Override
    public void onFinish() {
        // Calls arriving while finished is false, such as the runner's onFinish after an ordinary
        // step, do nothing.
        if (!finished) {
            return;
        }
        running = false;
        if (task != null) {
            // Saves the current status and message again before listeners learn that the run has
            // ended.
            updateStatus(task.getStatus(), task.getMessage());
        }
        for (MergeListener listener : listeners) {
            listener.onFinish();
        }
        if (task != null && task.getStatus() == ProcessStatus.SUCCESS) {
            MergeSessionManager.clearSession();
            AppPrefs.setRecentProcessor(this, ProcessorsFactory.ProcessorType.VIDEO_MERGER);
        }

        // Passing false leaves the notification showing the result visible after the service
        // leaves the foreground.
        stopForeground(false);
        stopSelf();
        cancelPendingAd();
        notifier.stop();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes first in every start. A null intent means a START_STICKY restart,
        // which triggers requestInfo to recover the saved task.
        Notification notification = notifier.buildNotification(getString(com.arthenica.ffmpegkit.R.string.app_name), getString(R.string.merging_videos));
        // Id 111 is also used by startMerging and resumeMerging, so all three update the same
        // notification.
        startForeground(111, notification);
        if (intent == null) {
            if (mergeNotifier != null) {
                mergeNotifier.requestInfo(this);
            }
        }
        // Every start reschedules the ad.
        scheduleFullScreenAd();
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("MERGER_SERVICE", "onUnbind: ");
        // Returning true makes Android call onRebind when a client binds again.
        return true;
    }

    public void addListener(MergeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Does nothing without a task. Otherwise it saves the new status and message through the
     * component's updateInfo.
     */
    void updateStatus(ProcessStatus status, String message) {
        if (this.task == null) {
            return;
        }
        this.task.setStatus(status);
        this.task.setMessage(message);
        this.mergeNotifier.updateInfo(this.task, this);
    }

    /**
     * Applies only to free users, and only when remote config allows either an interstitial or a
     * cross-promo for long processes. Earlier callbacks are removed so at most one ad is pending,
     * using the delay from remote config.
     */
    public void scheduleFullScreenAd() {
        long delay = RemoteConfigManager.getInstance().getVcon1MsThresholdForInterstitialAd(this);
        if (User.instance.getType() == User.Type.FREE && showAdRunnable != null && handler != null) {
            if (RemoteConfigManager.getInstance().isVcon1CanShowInterstitialForLongProcess(this) ||
                    RemoteConfigManager.getInstance().isVcon1CanShowCrossPromoOnlyForLongProcess(this)) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(showAdRunnable, delay);
            }
        }
    }

    @Override
    public void onInfoSaved() {

    }

    /**
     * A task that is already SUCCESS or FAILED completes or reports without running ffmpeg.
     * Otherwise the task is stored, durations are computed and the start command is built; its
     * status becomes MERGING_VIDEOS only once the command is ready.
     */
    public void startMerging(MergeTask mergeInfo, MergeCommandBuilder commandBuilder) {
        if (running) {
            return;
        }
        // Set before the null check so the onFinish below is not skipped by its gate.
        finished = true;
        if (mergeInfo == null) {
            finished = true;
            onFinish();
            return;
        }
        Log.d("MERGER_SERVICE", "startMerging: merger service call ");
        if (mergeInfo.getStatus() == ProcessStatus.SUCCESS) {
            finishSuccessfully();
            return;
        }
        if (mergeInfo.getStatus() == ProcessStatus.FAILED) {
            reportError(false, mergeInfo.getMessage());
            return;
        }

        this.task = mergeInfo;
        this.commandBuilder = commandBuilder;
        progressCalculator = new DurationCalculator(task.getInputFiles());
        Notification notification = notifier.buildNotification(this.getString(com.arthenica.ffmpegkit.R.string.app_name), this.getString(R.string.merging_videos));
        startForeground(111, notification);
        initDurations();
        this.commandBuilder.create(this, task).buildStartCommand(new MergeCommandBuilder2.CommandCallback() {
            @Override
            public void onCommandReady(String[] command) {
                CommandVisualizer.startCommandThread("COMMAND_DEBUG", command);
                running = true;
                updateStatus(ProcessStatus.MERGING_VIDEOS, "SuccessMessage");
                commandHandler.execute(command, MergerService.this);
            }
        });
    }

    /**
     * Unlike startMerging, this makes sure the temp cache directory exists and continues through
     * tryNextProcess(true). That call advances currentIndex by one before building the command, so
     * the stored index is treated as a step that has already finished.
     */
    public void resumeMerging(MergeTask mergeInfo, MergeCommandBuilder commandBuilder) {
        if (running) {
            return;
        }

        if (mergeInfo == null) {
            finished = true;
            onFinish();
            return;
        }
        if (mergeInfo.getStatus() == ProcessStatus.SUCCESS) {
            finishSuccessfully();
            return;
        }
        if (mergeInfo.getStatus() == ProcessStatus.FAILED) {
            reportError(false, mergeInfo.getMessage());
            return;
        }
        Log.d("MERGER_SERVICE", "startMerging: ");
        File dir = new File(AppConstants.tempCacheDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.task = mergeInfo;
        this.commandBuilder = commandBuilder;
        progressCalculator = new DurationCalculator(task.getInputFiles());
        initDurations();
        Notification notification = notifier.buildNotification(this.getString(com.arthenica.ffmpegkit.R.string.app_name), this.getString(R.string.merging_videos));
        startForeground(111, notification);
        tryNextProcess(true);

    }

    public void removeListener(MergeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Lets in-process clients that bind to the service call it directly.
     */
    public class LocalBinder extends Binder {
        public MergerService getService() {
            return MergerService.this;
        }
    }

    /**
     * Progress is reported as completed plus current duration against the service's total, and
     * file progress as a 1-based index out of the input count.
     */
    public interface MergeListener {

        void onMergeSuccess();

        void onMergeProgress(long calculatedDuration, long totalDuration);

        void onMergeFailure(boolean cancelled, int errorCode, String errorMessage);

        void onFileProgress(int currentFile, int totalFiles);

        void onFinish();
    }
}
