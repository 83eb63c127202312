/*
 * Hosts an audio editor that copies one picked file into a private folder, probes it to draw a
 * waveform, and then either removes the selected range or exports it under a chosen name and
 * format. Clicks set currentState and then open the format dialog or start FFmpeg jobs. Each job
 * reports back through onProcessSuccess, which dispatches on currentState to chain the next step.
 * filePath is the working copy, outputFilePath is the target of the running job, and undoStack
 * holds earlier working copies. A delayed watchdog retries the wave probe, and free users may get
 * an interstitial before a job starts.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.model.NamedUri;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.AudioCutterModule;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.MergeProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import app.pritedor.AudioControllerDialog;
import app.notification.MediaInfoLoader;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

import com.brarazo.mediapicker.domain.model.FilterOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

/**
 * Receives clicks from its own views, progress and status callbacks from the processors, and the
 * name, format and range chosen in the format dialog.
 */
public class AudioCutterActivity extends AudioCutterModule
        implements View.OnClickListener,
        MediaProcessor.ProcessingListener, AudioControllerDialog.SaveRequestListener {

    private ImageButton saveButton;
    private Button cutButton;
    private Button trimButton;
    private Toolbar toolbar;

    /**
     * Shown only in cut mode; setTrimMode toggles it together with the button styles.
     */
    private Group trimControllerGroup;
    private ImageButton cutIcon;
    private TextView cutText;
    private ImageButton undoIcon;
    private TextView undoText;

    private AudioControllerDialog controllerDialog;
    /**
     * Set from the ProcessingInfo in startProcessing, or from the document created in saveCutFile.
     */
    private Uri outputUri;

    /**
     * Milliseconds of audio that the edit keeps. It is computed in startCutOrTrim and checked
     * against a 5 ms minimum.
     */
    private long trimDuration;
    /**
     * Decides what onProcessSuccess, onSaveRequested, updateProgress, onProcessStart and
     * finishProcessing do with the next callback. It starts at IDEAL and returns there after a
     * save or a finished merge.
     */
    private ProcessingState.State currentState = ProcessingState.State.IDEAL;
    /**
     * Mirrors the enabled state of the undo controls. undoEdit only restores a path while this is
     * true.
     */
    private boolean undoEnabled;

    /**
     * Set once a save completes. onDestroy then increments the shared counter before storing it.
     */
    private boolean fileSaved = false;
    /**
     * The copy made by loadSelectedFile. onDestroy deletes it.
     */
    private String originalPath;
    /**
     * When true, a failed job shows the file-format message. startTrimProcessing clears it before
     * every export.
     */
    private boolean formatIssueWarning;

    /**
     * The path handed to every probe attempt, including watchdog retries. scheduleWaveUpdate does
     * nothing while it is null.
     */
    private String waveSourcePath;
    /**
     * Counts finished split parts. The merge starts once this equals partFiles.size().
     */
    private int completedPartCount;
    private ArrayList<String> partFiles;
    /**
     * Combined with mergeCount to name each temporary merge result, so successive edits write
     * output_0, output_1 and so on.
     */
    private String outputBaseName = "output";
    private int mergeCount;
    /**
     * The job that onCancelRequested stops. It is replaced by the cutter and then by the merge
     * processor as a cut moves through its stages.
     */
    private Processor activeProcessor;
    ProcessorsFactory processorsFactory;
    /**
     * After a reset it holds only the current base file. Each finished merge pushes the previous
     * working path, so a size above 1 means at least one unsaved edit exists.
     */
    private Stack<String> undoStack;
    private String outputPath;
    private String inputFileName;
    /**
     * progressBase is the start of the current 33-point progress band. maxProgress is the highest
     * value shown so far, which keeps the bar from moving backwards between stages.
     */
    private int progressBase;
    private float maxProgress;
    /**
     * Makes onProcessFailed end quietly instead of showing an error after the user cancels.
     */
    private boolean processingCancelled = false;
    private AdLoader adLoader;
    /**
     * Besides drawing the wave, the probe supplies the codec used for temp-file suffixes and the
     * sample rate passed to the dialog.
     */
    private MediaProbeProcessor waveProcessor;
    /**
     * Set by the dialog's unlock callback and passed back to later dialogs, so an unlocked format
     * stays unlocked for this activity.
     */
    private boolean rewardedForFormat = false;
    /**
     * Gives anonymous callbacks the activity as a Context, since this inside them refers to the
     * inner object.
     */
    private Context asContext() {
        return this;
    }
    /**
     * Wires the editor controls once the file is ready. It also builds the processor factory and
     * seeds the undo stack with the current filePath. cutSelection and startProcessing call it
     * again if the factory is still null.
     */
    private void setupViews() {
        bindViews();

        saveButton = (ImageButton) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        cutButton = (Button) findViewById(R.id.btn_cut);
        cutButton.setOnClickListener(this);

        trimButton = (Button) findViewById(R.id.btn_trim);
        trimButton.setOnClickListener(this);

        cutText = (TextView) findViewById(R.id.tv_cut);
        cutText.setOnClickListener(this);
        cutIcon = (ImageButton) findViewById(R.id.ib_cut);
        cutIcon.setOnClickListener(this);

        undoText = (TextView) findViewById(R.id.tv_undo);
        undoText.setOnClickListener(this);
        undoIcon = (ImageButton) findViewById(R.id.ib_undo);
        undoIcon.setOnClickListener(this);

        trimControllerGroup = (Group) findViewById(R.id.grp_trim_controller);

        // Every processor created by this factory reports through the shared
        // ffmpegResponseHandler, which routes callbacks back to this activity.
        processorsFactory = new ProcessorsFactory(this, ffmpegResponseHandler);

        undoStack = new Stack<>();
        resetUndoStack();

        // Lets onResume and onStart get past their early return, which skips work before the views
        // exist.
        isInitialized = true;
    }

    /**
     * Treats aac as m4a before a case-insensitive comparison. For example, ("AAC", "m4a") gives
     * true, and a null argument gives false.
     */
    private boolean isSameFormat(String fileType, String extension) {
        if (fileType == null || extension == null) return false;
        if (fileType.equalsIgnoreCase("aac")) fileType = "m4a";
        return fileType.equalsIgnoreCase(extension);
    }

    /**
     * Rejects a range shorter than 0.009 s or any text that does not parse. For example, ("1.0",
     * "1.005") is rejected because the difference is 0.005, and ("1.0", "1.01") is accepted.
     */
    private boolean isDurationValid(String start, String end) {
        try {
            double s = Double.parseDouble(start);
            double e = Double.parseDouble(end);
            return !(e - s < 0.009);
        } catch (NumberFormatException exc) {
            return false;
        }
    }

    /**
     * Switches between cut mode (true) and trim mode only after the waveform is ready and only
     * when the mode actually changes. The active button gets the white rounded background and dark
     * text, and the trim controller group is visible only in cut mode.
     */
    private void setTrimMode(boolean cutMode) {
        if (waveform.isInitiated()) {
            if (cutMode != this.cutMode) {
                if (cutMode) {
                    cutButton.setTextColor(getResources().getColor(R.color.wave_background_color));
                    cutButton.setBackground(getResources().getDrawable(R.drawable.rounded_border_white_32));
                    trimButton.setTextColor(getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
                    trimButton.setBackground(getResources().getDrawable(R.drawable.rounded_border_transparent_32));
                    trimControllerGroup.setVisibility(View.VISIBLE);
                } else {
                    trimButton.setTextColor(getResources().getColor(R.color.wave_background_color));
                    trimButton.setBackground(getResources().getDrawable(R.drawable.rounded_border_white_32));
                    cutButton.setTextColor(getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
                    cutButton.setBackground(getResources().getDrawable(R.drawable.rounded_border_transparent_32));
                    trimControllerGroup.setVisibility(View.GONE);
                }

                // Icons take the same colours as their text: black on the active button and white
                // on the other. Any failure while tinting is ignored.
                try {
                    Drawable[] drawables = cutButton.getCompoundDrawables();
                    for (Drawable drawable : drawables) {
                        if (drawable != null) {
                            int color = cutMode ? com.arthenica.ffmpegkit.R.color.black : com.arthenica.ffmpegkit.R.color.white;
                            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_IN));
                        }
                    }

                    drawables = trimButton.getCompoundDrawables();
                    for (Drawable drawable : drawables) {
                        if (drawable != null) {
                            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, !cutMode ? com.arthenica.ffmpegkit.R.color.black : com.arthenica.ffmpegkit.R.color.white), PorterDuff.Mode.SRC_IN));
                        }
                    }
                } catch (Exception exception) {
                    // tinting is cosmetic; leave the icons as they are
                }

                stopPlayback();
                setCutMode(cutMode);
            }
        } else {
            // Mode switches before the waveform finishes loading are refused with a toast.
            showMessage(getResources().getString(R.string.wait_till_the_file_loaded));
        }
    }

    /**
     * Finishes a successful export. It shares the output, resets undo history to the current file,
     * marks ads as pending and returns to IDEAL.
     */
    private void onFileSaved() {
        shareFile(outputFilePath);
        showMessage(getString(R.string.file_saved));
        fileSaved = true;
        resetUndoStack();
        AppConstants.lastErrorCode = AppConstants.lastErrorCode + 1;
        markRewardedPending();
        markInterstitialPending();
        disableUndo();
        currentState = ProcessingState.State.IDEAL;
        // The visible task count also decides REWARDED_FOR_FORMAT in showControllerDialog, so this
        // decrement can change what the next dialog unlocks.
        AppConstants.setVisibleTaskCount(AppConstants.getVisibleTaskCount() - 1, true, this);
    }

    /**
     * Called once for each finished split part while in TRIMMING_FILE.
     */
    private void onPartCompleted() {
        completedPartCount++;
        // Each stage owns a 33-point band. With two parts, the merge progress starts at 66.
        progressBase += 33;
        if (completedPartCount == partFiles.size()) {
            currentState = ProcessingState.State.MERGING_FILES;
            // Joins the parts in list order, before-selection then after-selection, into the temp
            // outputFilePath set by cutSelection.
            activeProcessor = new MergeProcessor(this, ffmpegResponseHandler);
            ProcessingInfo processingInfo = new ProcessingInfo(partFiles, outputFilePath);
            activeProcessor.start(processingInfo);
        }
    }

    /**
     * Steps back one edit. The current working file is remembered, the path on top of the stack
     * becomes both filePath and outputFilePath, and the remembered file is deleted before the
     * player reloads.
     */
    private void undoEdit() {
        stopPlayback();
        FirebaseAnalytics.getInstance(this).logEvent("AUDIO_CUTTER_UNDO_CLICK", new Bundle());
        // A missing stack is rebuilt holding only the current path.
        if (undoStack == null) {
            undoStack = new Stack<>();
            undoStack.add(filePath);
        }
        if (undoEnabled && !undoStack.empty()) {
            String last = filePath;
            filePath = undoStack.peek();
            outputFilePath = filePath;
            undoStack.pop();
            FileHelper.deleteFileAndEntry(asContext(), last, true);
            refreshPlayer();
        }
        // Undo is one step. It stays off after each use until the next merge enables it again.
        disableUndo();
    }

    /**
     * Must run before a new cut so the progress bands and part count start from zero.
     */
    private void resetProgress() {
        progressBase = 0;
        maxProgress = 0;
        completedPartCount = 0;
    }

    /**
     * After a support conversion, the converted output becomes the working file and is probed
     * again. onProcessSuccess then resets the stack, so the converted file becomes the single base
     * entry.
     */
    private void pushStateForSupportConversion() {
        undoStack.push(filePath);
        filePath = outputFilePath;
        refreshPlayer();
        startProcessingInfo(filePath);
    }

    private void refreshPlayer() {
        loadAudio();
    }

    /**
     * Loads media info for the picked item and continues with its first entry. On error, it
     * records the exception and shows a dialog whose confirm button closes the activity.
     */
    private void extractFileInfo() {
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        MediaInfoLoader loader = new MediaInfoLoader();
        loader.setCallback(new MediaInfoLoader.MediaInfoCallback() {
            @Override
            public void onLoaded(ArrayList<FilterOption> extractedMedias) {
                selectedFile = extractedMedias.get(0);
                loadSelectedFile();
            }

            @Override
            public void onError(Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                hideLoading();
                AppHelper.showMessageDialog(
                        AudioCutterActivity.this,
                        getString(R.string.attention),
                        getString(R.string.no_file_selected_error_msg),
                        false,
                        new DialogCallback() {
                            @Override
                            public void onPositive() {
                                finish();
                            }

                            @Override
                            public void onNegative() {

                            }
                        }
                );
            }
        });
        loader.load(this);
    }

    /**
     * Exports the dialog's choice from the save path. The output name comes from FileHelper and,
     * without persisted URI access, is placed under the music folder, or the movies folder for
     * MP4.
     */
    private void saveCutFile(String name, String extension, String start, String end) {
        outputPath = FileHelper.buildOutputPath(ProcessorsFactory.ProcessorType.AUDIO_CUTTER, name, "." + extension);
        if (!FileHelper.hasPersistedUriAccess(asContext())) {
            outputPath = !extension.equalsIgnoreCase(FileFormat.MP4.name()) ? AppConstants.musicDir + outputPath : AppConstants.moviesDir + outputPath;
        }

        try {
            // When isCachedOutput holds, the current working file is written to a new document on
            // a background thread and no FFmpeg run happens. Otherwise the cutter re-encodes from
            // filePath.
            if (isCachedOutput(start, end, extension)) {
                showLoading(getString(R.string.please_wait), getString(R.string.procesing_file));
                Thread saveThread = new Thread(new Runnable() {
                    private void startCutting(String start, String end, String extension) {
                        hideLoading();
                        currentState = ProcessingState.State.CUTTING_FILE;
                        outputFilePath = outputPath;
                        startProcessing(filePath, outputPath, null, null, start, end, extension);
                    }

                    @Override
                    public void run() {
                        // Strips the extension before creating the document. For example, a path
                        // ending in clip.mp3 becomes one ending in clip.
                        int indexOfDot = outputPath.lastIndexOf('.');
                        String name = outputPath.substring(0, indexOfDot);
                        // outputFilePath here is still the result of the earlier edits, which is
                        // what gets written to the new document URI.
                        final File file = new File(outputFilePath);

                        NamedUri outputFile = AppHelper.createOutputFile(asContext(), name, extension, ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                        if (outputFile != null && outputFile.getUri() != null) {
                            outputUri = outputFile.getUri();
                            try {
                                FileHelper.saveToDocument(asContext(), file, outputUri, new FileHelper.ResultCallback() {

                                    @Override
                                    public void onResult(boolean success, Throwable error) {
                                        hideLoading();
                                        if (success) {
                                            onProcessSuccess();
                                        } else {
                                            showErrorMessage(getString(R.string.try_again_msg_on_fail));
                                            if (error != null) FirebaseCrashlytics.getInstance().recordException(error);
                                        }

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // If no document could be created, the FFmpeg path runs instead. It is
                            // posted to the UI handler because it touches views.
                            getUiHandler().post(() -> {
                                startCutting(start, end, extension);
                            });
                        }
                    }
                });
                saveThread.setName("ACutSave");
                saveThread.start();
            } else {
                if (filePath == null) {
                    showMessage(getString(R.string.please_select_file));
                    return;
                }
                currentState = ProcessingState.State.CUTTING_FILE;
                outputFilePath = outputPath;
                startProcessing(filePath, outputFilePath, null, null, start, end, extension);
            }
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError exception) {
            exception.printStackTrace();
            if (!isFinishing())
                showErrorMessage(getString(R.string.try_again_msg_on_fail));
        }
    }

    private void reloadWave() {
        loadAudio();
    }

    private void loadAd() {
        try {
            adLoader.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null message falls back to the generic retry text. Confirming closes the activity, and the
     * negative action does nothing.
     */
    private void showFileError(String message) {
        AppHelper.showMessageDialog(this,
                getString(R.string.attention),
                message != null ? message : getString(R.string.try_again_msg_on_fail),
                false, new DialogCallback() {
                    @Override
                    public void onPositive() {
                        finish();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * Removes the selection from the working file. The parts before and after it are written to
     * temp files and then merged. The extension argument is not read here.
     */
    private void cutSelection(String extension) {
        if (filePath == null) {
            showMessage(getString(R.string.please_select_file));
            return;
        }

        // Selection bounds are in milliseconds and become seconds as text. For example, 2500
        // becomes "2.5".
        String start = String.valueOf((double) selectionStart / 1000.0),
                end = String.valueOf((double) selectionEnd / 1000.0);

        if (isDurationValid(start, end) == false) {
            showMessage(getResources().getString(R.string.check_start_and_end_time));
            return;
        }

        if (start.equals("0.00") || start.equals("0")) start = "0.01";

        try {
            if (processorsFactory == null) {
                setupViews();
            }
            activeProcessor = processorsFactory.create(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);

            // The merge target lives in the temp folder with the probed codec as its suffix, so
            // the edit keeps the input's codec.
            outputFilePath = FileHelper.buildOutputPath(
                    ProcessorsFactory.ProcessorType.TEMP,
                    outputBaseName + "_" + mergeCount,
                    getExtensionSuffix()
            );

            resetProgress();
            partFiles = new ArrayList<>();
            // The local filePath parameter of splitAndProcess shadows the field, so the parts are
            // always cut from the working copy passed here.
            splitAndProcess(filePath, start, end);
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError exception) {
            exception.printStackTrace();
            if (!isFinishing())
                showErrorMessage(getString(R.string.try_again_msg_on_fail));
        }
    }

    /**
     * Builds one cutter job and either runs it now or parks it behind an interstitial. fromTime
     * and toTime are the selection in seconds, and start and end are passed through from the
     * dialog.
     */
    private void startProcessing(String inputPath, String outputPath, String fromTime, String toTime, String start, String end, String extension) {
        showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));

        try {
            if (processorsFactory == null) {
                setupViews();
            }
            activeProcessor = processorsFactory.create(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            ProcessingInfo processingInfo = new ProcessingInfo(
                    inputPath,
                    outputPath,
                    fromTime,
                    toTime,
                    start,
                    end,
                    getOutputSuffix(),
                    extension);
            // The job receives the total duration, which the processor can use for percentage
            // progress.
            processingInfo.setDuration(durationMs);
            processingInfo.setProcessorType(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            outputUri = processingInfo.getOutputFileUri();

            // A process already left pending from an earlier attempt means its ad was shown, so
            // the interstitial is not offered again.
            boolean processingPendingAtStart = AppPrefs.isProcessPendingToStart(asContext());
            // The interstitial gate opens only when all of these hold: the user is on the free
            // tier, the ad interval has elapsed, nothing is pending, remote config allows an ad
            // before processing, and this is not a first launch where remote config lets a
            // rewarded ad replace the interstitial.
            boolean b = (User.instance.getType() == User.Type.FREE)
                    && isAdIntervalElapsed()
                    && !processingPendingAtStart
                    && !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext())
                    && AppConstants.isFirstLaunch)
                    && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(asContext());

            if (b) {
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Queued");
                FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                // The pending flag is stored. The start is kept in pendingAction instead of being run
                // here, and tryShowInterstitial is called.
                AppPrefs.setProcessPendingToStart(asContext(), true);
                processingStarted = false;
                // The closure captures processingInfo, so the job that runs after the ad is
                // exactly the one built above.
                pendingAction = () -> {
                    processingStarted = true;
                    startSingleProcessing(
                            ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
                            getSelectedMedia(),
                            processingInfo);
                };
                // The showing flag is cleared first, so tryShowInterstitial is not blocked by an
                // earlier state.
                setInterstitialShowing(false);
                tryShowInterstitial();
            } else {
                processingStarted = true;
                pendingAction = null;
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Started");
                // When both flags are set, the first-launch status overwrites the earlier one,
                // because both use the AD_STATUS key.
                if (processingPendingAtStart)
                    bundle.putString("AD_STATUS", "Shown Earlier");
                if (AppConstants.isFirstLaunch)
                    bundle.putString("AD_STATUS", "Watched Rewarded");
                if (processingPendingAtStart || AppConstants.isFirstLaunch) {
                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                }
                // Cleared after the first started job, so the first-launch exemption applies once.
                AppConstants.isFirstLaunch = false;

                startSingleProcessing(ProcessorsFactory.ProcessorType.AUDIO_CUTTER, getSelectedMedia(), processingInfo);
            }
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError exception) {
            if (!isFinishing()) {
                hideLoading();
                showErrorMessage(getResources().getString(R.string.try_again_msg_on_fail));
            }
        }
    }

    /**
     * Exports the selection in trim mode. The output path follows the same music or movies rule as
     * saveCutFile, and the selection is checked before the job is handed to startProcessing.
     */
    private void startTrimProcessing(String name, String extension, String from, String to) {
        BugReportManager.getInstance().setProcessType(ProcessorsFactory.ProcessorType.AUDIO_CUTTER.name());
        formatIssueWarning = false;

        if (filePath == null) {
            showMessage(getString(R.string.please_select_file));
            return;
        }

        outputFilePath = FileHelper.buildOutputPath(ProcessorsFactory.ProcessorType.AUDIO_CUTTER, name, "." + extension);
        if (!FileHelper.hasPersistedUriAccess(asContext())) {
            outputFilePath = !extension.equalsIgnoreCase(FileFormat.MP4.name()) ? AppConstants.musicDir + outputFilePath : AppConstants.moviesDir + outputFilePath;
        }
        String start, end;

        // For example, a selection of 1500 to 4200 ms becomes "1.5" and "4.2".
        start = String.valueOf((double) selectionStart / 1000.0);
        end = String.valueOf((double) selectionEnd / 1000.0);

        if (isDurationValid(start, end) == false) {
            showMessage(getResources().getString(R.string.check_start_and_end_time));
            return;
        }
        startProcessing(filePath, outputFilePath, start, end, from, to, extension);
    }

    /**
     * Runs after a merge. The old working path is pushed so undo can restore it, then the merged
     * output becomes the working file and is probed again to redraw the wave.
     */
    private void pushUndoAndUpdate() {
        undoStack.push(filePath);
        syncCurrentPath();
        startWaveProcessor(filePath);
    }

    private void syncCurrentPath() {
        filePath = outputFilePath;
    }

    /**
     * Called when a probe run ends in failure. It applies whatever duration and bitrate text the
     * probe gathered to the view.
     */
    private void releaseWaveProcessor() {
        if (waveProcessor == null) return;
        setMediaDuration(waveProcessor.getDuration());
        setOutputName(waveProcessor.getAudioBitrateText());
        refreshView();
    }

    /**
     * True only when the dialog's start and end texts are equal ignoring case, the chosen
     * extension matches the current format, and persisted URI access exists. In that case
     * saveCutFile writes the existing file to a document instead of re-encoding it.
     */
    private boolean isCachedOutput(String start, String end, String extension) {
        return start != null && start.equalsIgnoreCase(end)
                && isSameFormat(getSelectedFormat(), extension)
                && FileHelper.hasPersistedUriAccess(asContext());
    }

    /**
     * Leaves exactly one entry, the current filePath. saveTrimmedFile reads a size of 1 as nothing
     * edited yet.
     */
    private void resetUndoStack() {
        if (undoStack != null) {
            undoStack.clear();
            undoStack.add(filePath);
        }

    }

    /**
     * The picked URI is copied into baseDir under the media name. filePath and originalPath are
     * set only after the copy succeeds. backExitEnabled lets onResume show the loader again while the
     * copy is still running.
     */
    private void loadSelectedFile() {
        // The copy target is named after the media item inside the hidden folder.
        final String folderPath = AppConstants.hiddenDir + "/" + getSelectedMedia().getName();
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        try {
            backExitEnabled = true;
            FileHelper.copyUriToFile(
                    asContext(),
                    Uri.parse(getSelectedMedia().getUriString()),
                    folderPath,
                    new FileHelper.ResultCallback() {
                        @Override
                        public void onResult(boolean success, Throwable error) {
                            hideLoading();
                            backExitEnabled = false;
                            if (success) {
                                filePath = folderPath;
                                originalPath = filePath;
                                // The copy may finish after the user has left, so the next step
                                // runs only while the activity is alive.
                                if (!isFinishing() && !isDestroyed()) onFileReady();
                            } else {
                                showFileError(null);
                                if (error != null) FirebaseCrashlytics.getInstance().recordException(error);
                            }
                        }
                    });
        } catch (Exception e) {
            hideLoading();
            showFileError(null);
        }
    }

    /**
     * Starts one cutter run for each side of the selection that is not empty. For example, with a
     * 10000 ms file and the selection "2.0"–"5.0", part_1 covers 0.01–2.0 and part_2 covers
     * 5.0–10.0. A selection touching the file start ("0.01") or the exact duration text skips that
     * side.
     */
    private void splitAndProcess(String filePath, String start, String end) {
        // A fresh id ties bug reports to this run.
        logFilePath = UUID.randomUUID().toString();
        BugReportManager.getInstance().setProcessType(ProcessorsFactory.ProcessorType.AUDIO_TRIMMER.name());
        BugReportManager.getInstance().setProcessId(logFilePath);
        boolean splitted = false;
        if (!start.equals("0.01")) {
            splitted = true;
            partFiles.add(AppConstants.tempDir + "part_1" + getExtensionSuffix());
            activeProcessor.start(new ProcessingInfo(filePath, AppConstants.tempDir + "part_1" + getExtensionSuffix(), "0.01", start));
        }
        String durationInSecond = String.valueOf((double) durationMs / 1000.0);
        if (!end.equals(durationInSecond)) {
            splitted = true;
            partFiles.add(AppConstants.tempDir + "part_2" + getExtensionSuffix());
            activeProcessor.start(new ProcessingInfo(filePath, AppConstants.tempDir + "part_2" + getExtensionSuffix(), end, durationInSecond));
        }
        // The base start hook fires once here. The per-part starts in TRIMMING_FILE are swallowed
        // by onProcessStart.
        if (splitted)
            super.onProcessStart();
    }

    /**
     * Greys out both undo controls and clears undoEnabled, which undoEdit checks.
     */
    private void disableUndo() {
        undoIcon.setEnabled(false);
        undoText.setEnabled(false);
        undoIcon.setImageResource(R.drawable.avm_undo_disabled);
        undoText.setTextColor(getResources().getColor(R.color.gray));
        undoEnabled = false;
    }

    private boolean isAdFree() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    /**
     * Called after each successful merge, so only the most recent edit can be undone.
     */
    private void enableUndo() {
        undoIcon.setEnabled(true);
        undoText.setEnabled(true);
        undoIcon.setImageResource(R.drawable.avm_undo_normal);
        undoText.setTextColor(getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
        undoEnabled = true;
    }

    /**
     * The retry runnable is posted before the probe starts, as a watchdog. If the probe has not
     * failed within adInterval, the runnable stops it and schedules another try.
     */
    private void scheduleWaveUpdate() {
        if (waveSourcePath != null) {
            getUiHandler().postDelayed(progressCallback, adInterval);
            waveProcessor.start(new ProcessingInfo(waveSourcePath, 0L));
        }
    }

    /**
     * Returns the probed codec with a leading dot, for example ".mp3", or null before any probe
     * exists.
     */
    private String getExtensionSuffix() {
        if (waveProcessor != null)
            return "." + waveProcessor.getCodec();
        else
            return null;
    }

    private boolean isSubscribed() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    /**
     * Creates a new probe for the given path and starts it with the watchdog. The retry count is
     * reset and the watchdog is re-armed by clearing isBatchMode.
     */
    private void startWaveProcessor(String filePath) {
        completedCount = 0;
        isBatchMode = false;
        waveProcessor = new MediaProbeProcessor(AudioCutterActivity.this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                // Setting isBatchMode stops any further watchdog retries, and the pending watchdog
                // callback is removed.
                isBatchMode = true;
                getUiHandler().removeCallbacks(progressCallback);
                releaseWaveProcessor();
                // Files under 550 ms are refused with a dialog. Longer ones log the path, codec
                // and duration, then reload the wave.
                if (durationMs < 550) {
                    showFileError(getString(R.string.file_duration_is_too_low));
                } else {
                    FirebaseCrashlytics.getInstance().log("FilePathForWave: " + filePath);
                    FirebaseCrashlytics.getInstance().log("FileCodecForWave: " + waveProcessor.getCodec());
                    FirebaseCrashlytics.getInstance().log("FileDurationForWave: " + durationMs + "ms");
                    reloadWave();
                }
                // A probe that found no audio stream is also reported, whichever branch ran above.
                if (!waveProcessor.hasAudio()) {
                    FileExtractionReporter
                            .getInstance()
                            .reportNoStreamError(AudioCutterActivity.this,
                                    ProcessorsFactory.ProcessorType.AUDIO_CUTTER.toString(),
                                    s);
                }
            }
        });
        // Stored before scheduling, because scheduleWaveUpdate and the retries read this field.
        waveSourcePath = filePath;
        scheduleWaveUpdate();
    }

    /**
     * Drops the first character of the output extension. For example, ".mp3" becomes "mp3".
     */
    private String getSelectedFormat() {
        String x = getOutputExtension(AppConstants.unknownFormatName);
        return (new StringBuilder(x)).deleteCharAt(0).toString();
    }

    /**
     * Gives the probed codec without its leading dot. For example, ".m4a" becomes "m4a".
     */
    private String getOutputSuffix() {
        String extension = getExtensionSuffix();
        if (extension == null) extension = "null";
        return (new StringBuilder(extension)).deleteCharAt(0).toString();
    }

    private FilterOption getSelectedMedia() {
        return selectedFile;
    }

    /**
     * The ad view is created only after AppConstants.progressThrottleMillis, on the UI handler.
     */
    private void loadAdsDelayed() {
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoader = new AdLoader(asContext(), adHolderLayout, AudioCutterActivity.this);
                adHolderLayout.setVisibility(View.VISIBLE);
                removeAdButton.setVisibility(View.VISIBLE);
                loadAd();
            }
        }, AppConstants.progressThrottleMillis);
    }

    /**
     * Runs after the copy succeeds. It starts the info and wave probes on the copy, titles the
     * toolbar, binds the controls, and sets up ads for users who are neither subscribed nor
     * ad-free.
     */
    private void onFileReady() {
        inputFileName = getSelectedMedia().getName();
        // The duration is cleared so values from an earlier file are not used until the new probe
        // reports.
        durationMs = 0L;

        startProcessingInfo(filePath);
        startWaveProcessor(filePath);

        getSupportActionBar().setTitle(inputFileName);
        setupViews();

        if (!isSubscribed() && !isAdFree()) {
            adHolderLayout = showAdHolder();
            loadAdsDelayed();
        }
    }


    /**
     * Each retry records the count, the latest FFmpeg log line and the FFmpeg running and queue
     * status before stopping the probe. Retries stop after batchSize.
     */
    private void createProgressRunnable() {
        // retries the wave extraction while it has not failed and retries remain
        progressCallback = new Runnable() {
            @Override
            public void run() {
                // Retries happen only while the probe has not reported failure, a probe exists,
                // and completedCount is below batchSize.
                if (!isBatchMode) {
                    if (completedCount < batchSize && waveProcessor != null) {
                        completedCount++;
                        FileExtractionReporter.getInstance().setRetryCount(completedCount);
                        FileExtractionReporter.getInstance().appendErrorLog(FFmpegKitUseCase.getInstance().getCurrentLogMessage());
                        FileExtractionReporter.getInstance().appendFFmpegStatus(FFmpegKitUseCase.getInstance().isFFmpegRunning(), FFmpegKitUseCase.getInstance().getQueueSize());
                        waveProcessor.stop();
                        scheduleWaveUpdate();
                    }
                }
            }
        };
    }

    /**
     * Receives the dialog's choice and routes it by currentState: CUTTING_FILE exports the
     * selection, SAVING_FILE saves the edited file, and any other state does nothing. The input
     * and output formats are logged first. For example, "song.mp3" with "MP3" logs INPUT "MP3" and
     * OUTPUT "mp3".
     */
    @Override
    public void onSaveRequested(String fileName, String format, String from, String to) {
        String inputFormat;

        int index = inputFileName.lastIndexOf('.');
        if (index != -1) {
            inputFormat = inputFileName.substring(index + 1).toUpperCase(Locale.US);
        } else {
            // Names without a dot are logged as UNKNOWN.
            inputFormat = "UNKNOWN";
        }

        String outputFormat = format.toLowerCase(Locale.US);

        Bundle bundle = new Bundle();
        bundle.putString("INPUT", inputFormat);
        bundle.putString("OUTPUT", outputFormat);

        switch (currentState) {
            case CUTTING_FILE:
                FirebaseAnalytics.getInstance(this).logEvent("FORMAT_STAT_AUDIO_TRIMMER", bundle);
                startTrimProcessing(fileName, format, from, to);
                break;
            case SAVING_FILE:
                FirebaseAnalytics.getInstance(this).logEvent("FORMAT_STAT_AUDIO_CUTTER", bundle);
                saveCutFile(fileName, format, from, to);
                break;
        }
    }

    /**
     * Processor completion closes the progress UI and then runs the normal success dispatch.
     */
    @Override
    public void onAllDone() {
        super.finishProcessing(true);
        onProcessSuccess();
    }

    /**
     * Moving to SAVING_FILE makes the dialog's answer go to saveCutFile.
     */
    @Override
    public void onSave() {
        currentState = ProcessingState.State.SAVING_FILE;
        saveTrimmedFile();
    }

    /**
     * Validates the selection and starts the right flow. Cut mode removes the selection directly.
     * Trim mode opens the format dialog, whose answer arrives in onSaveRequested.
     */
    public void startCutOrTrim() {
        stopPlayback();
        enableNativeAd(false);
        processingCancelled = false;
        if (!waveform.isInitiated()) {
            showMessage(getResources().getString(R.string.wait_till_the_file_loaded));
            return;
        }
        if (cutMode) {
            FirebaseAnalytics.getInstance(this).logEvent("AUDIO_CUTTER_CUT_PROCESS", new Bundle());
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("AUDIO_CUTTER_TRIM_PROCESS", new Bundle());
        }
        // An empty selection, or one covering the whole file, has nothing to cut or trim.
        if (selectionEnd - selectionStart <= 0 || (selectionStart == 0 && selectionEnd == durationMs)) {
            showMessage(getResources().getString(R.string.make_select_to_trim));
        } else {
            if (cutMode) {
                // Cut mode keeps both sides, and each side and their total must be at least 5 ms.
                // For example, with a 10000 ms file and a 2000–5000 selection, 7000 ms are kept.
                trimDuration = selectionStart + (durationMs - selectionEnd);
                if (trimDuration < 5 || selectionStart < 5 || (durationMs - selectionEnd) < 5) {
                    showMessage(getResources().getString(R.string.check_start_and_end_time));
                } else {
                    cutSelection(null);
                }
            } else {
                trimDuration = selectionEnd - selectionStart;
                if (trimDuration < 5) {
                    showMessage(getResources().getString(R.string.check_start_and_end_time));
                } else {
                    try {
                        // The name without extension is offered. A name without a dot makes
                        // substring throw, and the catch then offers the full name.
                        showControllerDialog(
                                inputFileName.substring(0, inputFileName.lastIndexOf('.')),
                                getSelectedFormat(),
                                ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
                                outputName
                        );
                    } catch (Exception exception) {
                        showControllerDialog(inputFileName, getSelectedFormat(), ProcessorsFactory.ProcessorType.AUDIO_CUTTER, outputName);
                    }
                }
            }
        }
    }

    /**
     * Saving requires at least one edit on the stack, then opens the same format dialog. The
     * dot-less fallback works as in startCutOrTrim.
     */
    public void saveTrimmedFile() {
        if (undoStack.size() <= 1 || filePath == null) {
            showMessage(getString(R.string.cut_first_before_save));
            return;
        }
        try {
            showControllerDialog(
                    inputFileName.substring(0, inputFileName.lastIndexOf('.')),
                    getSelectedFormat(),
                    ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
                    outputName
            );
        } catch (Exception exception) {
            showControllerDialog(inputFileName, getSelectedFormat(), ProcessorsFactory.ProcessorType.AUDIO_CUTTER, outputName);
        }
    }

    /**
     * Stores the latest status for the base class to read.
     */
    @Override
    public void onStatusChanged(ProcessingStatus status) {
        processingStatus = status;
    }

    /**
     * TRIMMING_FILE, MERGING_FILES and SAVING_FILE skip the base start hook, so a multi-stage job
     * does not restart the progress UI at each stage.
     */
    @Override
    public void onProcessStart() {
        switch (currentState) {
            case TRIMMING_FILE:
            case MERGING_FILES:
            case SAVING_FILE:
                break;
            default:
                super.onProcessStart();
                break;
        }
    }

    /**
     * On API level 25 the helper toast is used. Elsewhere the message is centred when the toast's
     * text view is reachable. If getView returns null, the exception is caught and the toast shows
     * unchanged.
     */
    @Override
    public void showMessage(String message) {
        if (Build.VERSION.SDK_INT != 25) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            try {
                TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                }
            } catch (Exception exception) {
                // keep the default toast layout
            }
            toast.show();
        } else {
            AppHelper.showToast(this, message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the name, format and range dialog with the current file's name, bitrate text, sample
     * rate and processor type. The sample rate is null if no probe exists yet.
     */
    public void showControllerDialog(String fileName, String format, ProcessorsFactory.ProcessorType processorType, String bitrateText) {
        FragmentManager fm = getSupportFragmentManager();
        controllerDialog = new AudioControllerDialog();
        Bundle arguments = new Bundle();
        arguments.putString("ORIGINAL_FILE_NAME", fileName);
        arguments.putString("CURRENT_AUDIO_BIT_RATE", bitrateText);
        arguments.putSerializable("PROCESSOR_TYPE", processorType);
        arguments.putString("SELECTED_FORMAT", format);
        arguments.putString("SAMPLE_RATE", waveProcessor != null ? waveProcessor.getSampleRateText() : null);
        // Formats start unlocked if a reward was earned here or if a visible task is still
        // counted.
        arguments.putBoolean("REWARDED_FOR_FORMAT", rewardedForFormat || AppConstants.getVisibleTaskCount() > 0);
        controllerDialog.setArguments(arguments);
        controllerDialog.setListener(new AudioControllerDialog.FormatUnlockListener() {
            @Override
            public void onUnlocked() {
                rewardedForFormat = true;
            }
        });
        controllerDialog.show(fm, "controllerDialog");
    }

    @Override
    public void updateProgress(float progress, String fileName, String stage) {
        switch (currentState) {
            case MERGING_FILES:
            case TRIMMING_FILE:
                progress = progressBase + ((progress / 100.0f) * 33.0f);
                progress = progress < maxProgress ? maxProgress : progress;
                maxProgress = progress;
                break;
        }
        super.updateProgress(progress, fileName, stage);
    }

    /**
     * Stops the running job, deletes its partial output and resets the status. The flag makes the
     * failure callback close quietly.
     */
    @Override
    public void onCancelRequested() {
        processingCancelled = true;
        activeProcessor.stop();
        FileHelper.deleteFileAndEntry(this, outputFilePath, true);
        processingStatus = ProcessingStatus.IDEAL;
    }

    /**
     * A failed result first cleans up through onProcessFailed, then the base class handles the
     * message.
     */
    @Override
    public void onResult(boolean result, String message) {
        onProcessFailed();
        super.handleProcessFailure(result, message);
    }

    /**
     * A retry probes the current working file again from scratch.
     */
    @Override
    protected void retryExtraction() {
        startWaveProcessor(filePath);
    }

    /**
     * Second-stage start notices go straight to the base hook, bypassing the state filter in
     * onProcessStart.
     */
    @Override
    public void onStart2() {
        super.onProcessStart();
    }

    /**
     * A completed finish is ignored while a multi-stage job is mid-way, meaning any state other
     * than IDEAL. Failed finishes always pass through. A null state counts as IDEAL.
     */
    @Override
    public void finishProcessing(boolean finished) {
        if (currentState == null) {
            currentState = ProcessingState.State.IDEAL;
        }
        if (finished && currentState != ProcessingState.State.IDEAL) return;
        super.finishProcessing(finished);
    }

    @Override
    public void onStageReady() {
    }

    /**
     * Second-stage progress skips the band mapping in updateProgress.
     */
    @Override
    public void onProgress2(float progress, String fileName, String stage) {
        super.updateProgress(progress, fileName, stage);
    }

    @Override
    public void onBeforeFinish() {
        super.finishProcessing(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps controls to state. The cut button enters cut mode with TRIMMING_FILE. The trim button
     * enters trim mode with CUTTING_FILE. Save either saves the edited file (cut mode) or exports
     * the selection. The cut icon or text removes the selection, and undo steps back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cut:
                currentState = ProcessingState.State.TRIMMING_FILE;
                setTrimMode(true);
                break;
            case R.id.btn_trim:
                setInterstitialShowing(true);
                currentState = ProcessingState.State.CUTTING_FILE;
                setTrimMode(false);
                break;
            case R.id.btn_save:
                if (cutMode) {
                    onSave();
                    break;
                }
                currentState = ProcessingState.State.CUTTING_FILE;
                startCutOrTrim();
                break;
            case R.id.tv_cut:
            case R.id.ib_cut:
                currentState = ProcessingState.State.TRIMMING_FILE;
                startCutOrTrim();
                break;
            case R.id.tv_undo:
            case R.id.ib_undo:
                undoEdit();
                break;
        }
    }

    /**
     * Sets up crash keys, the toolbar and the purchase prompt, clears earlier report data, then
     * starts loading the picked file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "AudioCutterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "AudioCutterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());
        setContentView(R.layout.activity_audio_cutter);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // This must run before extractFileInfo, because the wave probe posts progressCallback.
        createProgressRunnable();
        bindPurchasePrompt();
        BugReportManager.getInstance().clearFields();
        FileExtractionReporter.getInstance().reset();
        extractFileInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_faq_screen_menu, menu);
        return true;
    }

    /**
     * Stops any running probe, stores the counter (incremented once more if a file was saved), and
     * deletes the copied original and all temp files.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waveProcessor != null) {
            waveProcessor.stop();
        }
        int errorCode = AppConstants.lastErrorCode;
        if (fileSaved) {
            AppConstants.lastErrorCode++;
            errorCode = AppConstants.lastErrorCode;
        }

        AppPrefs.setCounter(asContext(), errorCode);
        FileHelper.deleteFileAndEntry(asContext(), originalPath, true);
        FileHelper.clearTempFiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_open_faq) {
            AppHelper.showFaqPage(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Re-shows the loader if the file copy is still running after the app returns to the
     * foreground, and refreshes the crash keys.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(this, "AudioCutterActivity");
        if (!isInitialized) return;
        if (backExitEnabled)
            showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "AudioCutterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isInitialized) return;
    }

    /**
     * Chains each finished job by state. CUTTING_FILE finishes an export.
     * MAKING_SUPPORT_CONVERSION adopts the converted file. SAVING_FILE adopts the output, retitles
     * the toolbar and finishes. TRIMMING_FILE counts a part. MERGING_FILES advances the temp name,
     * enables undo and adopts the merged file.
     */
    @Override
    public void onProcessSuccess() {
        switch (currentState) {
            case CUTTING_FILE:
                onFileSaved();
                break;
            case MAKING_SUPPORT_CONVERSION:
                pushStateForSupportConversion();
                resetUndoStack();
                break;
            case SAVING_FILE:
                syncCurrentPath();
                // The toolbar shows only the file name after the last slash of the save path.
                getSupportActionBar().setTitle(outputPath.substring(outputPath.lastIndexOf('/') + 1));
                onFileSaved();
                supportInvalidateOptionsMenu();
                break;
            case TRIMMING_FILE:
                onPartCompleted();
                break;
            case MERGING_FILES:
                mergeCount++;
                enableUndo();
                pushUndoAndUpdate();
                currentState = ProcessingState.State.IDEAL;
                break;
        }
    }

    /**
     * Deletes the failed job's output. A cancelled job just closes the progress UI. Otherwise the
     * format message appears only when formatIssueWarning is set.
     */
    @Override
    public void onProcessFailed() {
        FileHelper.deleteFileAndEntry(asContext(), outputFilePath, true);
        if (processingCancelled) {
            super.onProcessFinished(false, "");
            return;
        }
        if (formatIssueWarning && !isFinishing())
            showErrorMessage(getResources().getString(R.string.file_format_issue));
    }
}
