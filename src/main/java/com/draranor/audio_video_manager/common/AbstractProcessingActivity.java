/*
 * Drives a screen that processes one or more selected media files: it keeps the selection, builds
 * the format lists offered for it, and gates the convert button behind a busy flag, a quota check
 * with a rewarded-ad path and a duration lookup before handing off to the subclass's
 * startEncoding. initUi sets up the toolbar, the player (only for zero or one file), the views and
 * the processor factory, and schedules ads for users who are neither subscribed nor ad-free. A
 * watchdog runnable made in onCreate is posted each time processNext starts the probe task, and
 * when it fires it logs FFmpeg state and restarts the probe. getSelectedFiles also refreshes
 * mediaUri, fileName and fileBaseName whenever exactly one file is selected.
 */
package com.draranor.audio_video_manager.common;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.BasePlayerActivity;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;

import app.media.adapters.RearrangeableListAdapter;
import app.media.adapters.ItemMoveCallback;
import app.pritedor.ConversionOptionsDialog;
import app.listeners.RewardCallback;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.FileHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base activity for screens that process one or more selected media files.
 * Subclasses implement {@link #startEncoding()}.
 */
public abstract class AbstractProcessingActivity extends BasePlayerActivity
        implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, RearrangeableListAdapter.ReorderMarker {
    private Toolbar toolbar;
    public ImageButton convertButton;
    private AppCompatSpinner formatSpinner;
    private String preferredAudioCodec;
    /**
     * Probe task started by processNext and stopped by the watchdog, by onDestroy and before each
     * retry; its duration takes part in the duration choice in startProcessing.
     */
    public MediaProbeProcessor processingTask3;
    public ProcessorsFactory processorsFactory;
    public Processor processor;
    public EncodingType encodingType;
    protected ArrayList<FilterOption> selectedFiles;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected ItemTouchHelper itemTouchHelper;
    public String selectedFormat = FileFormat.MP4.name();
    public String selectedFormatLabel;
    protected Uri inputUri;
    private final String[] videoExtensions = {"mp4", "3gp", "mov", "flv", "mkv", "avi", "mpg", "mpeg", "ts", "mts", "m4v", "vob", "f4v", "webm", "wmv"};
    private final String[] audioExtensions = {"m4a", "mp3", "aac", "ac3", "wav", "ogg","opus", "flac"};
    /**
     * These extensions count toward the "Original" option in getVideoFormats only for subscribed
     * users.
     */
    protected List<String> restrictedFormats = Arrays.asList("webm", "wmv", "f4v");
    /**
     * Set by getSelectedFiles only when exactly one file is selected, so with several files they
     * keep whatever value they last had.
     */
    public String fileName, fileBaseName;

// Ads
    private AdLoader adLoader5;

    /**
     * Fixed container list in this order; it does not depend on the selection or the user type.
     */
    public ArrayList<String> getOutputFormats() {
        ArrayList<String> outputFormatList = new ArrayList<>();
        outputFormatList.add(FileFormat.MP4.name());
        outputFormatList.add(FileFormat.MKV.name());
        outputFormatList.add(FileFormat.MOV.name());
        outputFormatList.add(FileFormat.AVI.name());
        return outputFormatList;
    }

    /**
     * Keeps the order of audioExtensions and tags a match with "\n(Fastest)": with
     * preferredAudioCodec "AAC" both "m4a" and "aac" are tagged, since the compare ignores case
     * and aac also marks m4a. While preferredAudioCodec is null no entry is tagged.
     */
    public ArrayList<String> getAudioFormats() {
        ArrayList<String> audioFormatList = new ArrayList<>();
        for (String audioExtension : audioExtensions) {
            String audioCodec = audioExtension;
            if (preferredAudioCodec != null) {
                if (audioCodec.equalsIgnoreCase(preferredAudioCodec) || (preferredAudioCodec.equalsIgnoreCase("aac") && audioCodec.equalsIgnoreCase("m4a")))
                    audioCodec += "\n(Fastest)";
            }
            audioFormatList.add(audioCodec);
        }
        return audioFormatList;
    }

    /**
     * Puts "Original" first, and sets selectedFormatLabel as a side effect, only when more than
     * one file is selected and every file's getFileNameFor result, lowercased, is in
     * videoExtensions and is not a restricted format for a non-subscriber. Files whose result is
     * null do not clear the flag. Example: "mp4" and "webm" for a non-subscriber gives no
     * "Original".
     */
    public ArrayList<String> getVideoFormats() {
        ArrayList<String> videoFormatList = new ArrayList<>(Arrays.asList(videoExtensions));
        boolean hasSameFormat = true;
        for (int i = 0; i < getSelectedFiles().size(); i++) {
            String fileName = getFileNameFor(selectedFiles.get(i).getName());
            if (fileName != null) {
                if (!videoFormatList.contains(fileName.toLowerCase(Locale.US)) || (restrictedFormats.contains(fileName.toLowerCase(Locale.US)) && !isSubscribed())) {
                    hasSameFormat = false;
                }
            }
        }

        if (getSelectedFiles().size() > 1 && hasSameFormat) {
            videoFormatList.add(0, "Original");
            selectedFormatLabel = "Original";
        }
        return videoFormatList;
    }

    public abstract void startEncoding();

    /**
     * Waits AppConstants.progressThrottleMillis on the UI handler, then builds the loader on
     * adHolderLayout, so initUi assigns adHolderLayout before calling this.
     */
    private void showAdsDelayed() {
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoader5 = new AdLoader(AbstractProcessingActivity.this, adHolderLayout, AbstractProcessingActivity.this);
                adHolderLayout.setVisibility(View.VISIBLE);
                removeAdButton.setVisibility(View.VISIBLE);
                loadAd();
            }
        }, AppConstants.progressThrottleMillis);
    }

    private void initViews() {
        initFormatSpinner();
        recyclerView = findViewById(R.id.recyclerView);
        convertButton = findViewById(R.id.convert_btn);
        initProcessorsFactory();

        // With several files fileName is not refreshed, so the title is set only for a single
        // selection.
        if (getSelectedFiles().size() <= 1) {
            getSupportActionBar().setTitle(fileName);
        }

    }

    /**
     * The watchdog acts only outside batch mode and only while completedCount is below batchSize,
     * so each firing uses up one retry; with batchSize 3, three stalls use them all. Each retry
     * records the count, the current FFmpeg log, running state and queue size, stops the probe,
     * and processNext posts the watchdog again.
     */
    private void createProcessingTask() {
        // Watchdog: if processing stalls, log diagnostics and retry the current file
        progressCallback = new Runnable() {
            @Override
            public void run() {
                if (!isBatchMode){

                if(completedCount < batchSize && processingTask3!=null) {
                    completedCount = completedCount + 1;
                    FileExtractionReporter.getInstance().setRetryCount(completedCount);
                    FileExtractionReporter.getInstance().appendErrorLog(FFmpegKitUseCase.getInstance().getCurrentLogMessage());
                    FileExtractionReporter.getInstance().appendFFmpegStatus(FFmpegKitUseCase.getInstance().isFFmpegRunning(),  FFmpegKitUseCase.getInstance().getQueueSize());
                    processingTask3.stop();
                    processNext();
                }
            }
        }
        };
    }

    private void startProcessing() {
        // The busy flag keeps repeated taps from starting a second run.
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        super.pausePlayback();
        if (getSelectedFiles().isEmpty()) {
            showMessage(getString(R.string.please_select_file));
            return;
        }

        // The rewarded option is offered only when both remote flags are true; the message shows
        // the current process count from BatchProcessManager.
        if (!AppHelper.canProcessWithinQuota(this, getSelectedFiles().size())) {
            showPurchasePrompt(
                    RemoteConfigManager.getInstance().isCanRewardedFeature(this)
                            & RemoteConfigManager.getInstance().isCanRewardBatchProcess(this),
                    true,
                    false,
                    getString(
                            R.string.limit_crossed_msg,
                            BatchProcessManager.getInstance().getProcessCount()
                    ),
                    "",
                    "batch_processing",
                    new RewardCallback() {
                @Override
                public void onWatchAd() {
                    // Logging the reward request
                    Bundle rewardReqEventParam = new Bundle();
                    FirebaseAnalytics.getInstance(AbstractProcessingActivity.this)
                            .logEvent("BATCH_PROCESS_REWARD_REQUESTED", rewardReqEventParam);
                    // After the reward the active task count grows by the remote factor, e.g. 5
                    // plus a factor of 3 gives 8; this runnable does not call startProcessing, so
                    // the run is not restarted here.
                    rewardedAdManager.setRewardAction(new Runnable() {
                        @Override
                        public void run() {
                            AppConstants.isProcessing = true;

                            // Raise the active task count by the configured increase factor
                            AppConstants.setActiveTaskCount(
                                    AppConstants.getActiveTaskCount() +
                                            RemoteConfigManager.getInstance().getBatchLimitIncreaseFactor(
                                                    AbstractProcessingActivity.this
                                            )
                            );

                            //Logging successful-reward
                            Bundle rewardEventParam = new Bundle();
                            FirebaseAnalytics.getInstance(AbstractProcessingActivity.this)
                                    .logEvent("BATCH_PROCESS_REWARDED", rewardEventParam);

                        }
                    });
                    rewardedAdManager.showAd(AbstractProcessingActivity.this);
                }
                @Override
                public void onCancel() {
                    // do nothing
                }
            });
            return;
        }
        // Uses the larger of the probe duration and the player duration, or the intent's
        // "duration" extra (0 when absent) if there is no player; e.g. a probe value of 125000 and
        // an extra of 120000 give 125000.
        long durationFetched = 0;
        if (processingTask3 != null) {
            durationFetched = processingTask3.getDuration();
        }
        Player player = this.player;
        durationMs  = player == null?Long.parseLong(""+getIntent().getIntExtra("duration",0)):player.getDuration();
        durationMs = Math.max(durationMs, durationFetched);

        startEncoding();
    }

    /**
     * lastErrorCode rises once per saved file and is stored to preferences in onDestroy.
     */
    @Override
    public void onProcessSuccess() {
        super.shareFile(outputFilePath);
        AppConstants.lastErrorCode++;
        showMessage(getString(R.string.file_saved));
        onProcessingFinished();
        Log.e("PROCESSING_START", "file saved shared");
        markRewardedPending();
        markInterstitialPending();
    }

    /**
     * Removes the partial output file together with its entry.
     */
    @Override
    public void onProcessFailed() {
        Log.d("debugging", "error  deleting file ");
        FileHelper.deleteFileAndEntry(this, outputFilePath, false); // deleting unwanted output file
    }


    /**
     * Hook run after a successful save; empty here so subclasses may override it.
     */
    public void onProcessingFinished() {
    }

    /**
     * The adapter receives the list from getSelectedFiles and the touch helper wraps it in
     * ItemMoveCallback for drag handling, with this activity as its marker.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        RearrangeableListAdapter adapter = new RearrangeableListAdapter(this);
        adapter.setItems(getSelectedFiles());
        adapter.setMarker(this);

        recyclerView.setAdapter(adapter);

        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }


    @Override
    public void onFileNamed(String fileName) {
    }

    /**
     * Ad loading errors are printed and swallowed so that a failed ad cannot stop the screen.
     */
    private void loadAd() {
        try {
            adLoader5.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Does nothing without an input URI. The watchdog is posted before the probe starts, so a
     * probe that does not finish within adInterval triggers a retry.
     */
    protected void processNext() {

        if(inputUri!=null) {
            getUiHandler().postDelayed(progressCallback, adInterval);
            processingTask3.start(new ProcessingInfo(inputUri, getDuration()));
        }
    }
    /**
     * Prefers the probe's duration once a probe task exists.
     */
    protected long getTotalDuration() {
        if (processingTask3 != null) {
           return processingTask3.getDuration();
        }
        return getDuration();
    }

    /**
     * Stops the processor, deletes the partial output and returns the status to IDEAL.
     */
    @Override
    public void onCancelRequested() {
        processor.stop();
        FileHelper.deleteFileAndEntry(this, outputFilePath, false); // deleting unwanted output file
        processingStatus = ProcessingStatus.IDEAL;
    }

    /**
     * Relies on fileName, which is only refreshed for a single selection.
     */
    protected String getOutputName() {
        return AppHelper.getFileExtension(fileName);
    }

    public void setInputUri(Uri inputUri) {
        this.inputUri = inputUri;
    }

    /**
     * Created once and reused on later calls.
     */
    public void initProcessorsFactory() {
        if (processorsFactory == null) {
            processorsFactory = new ProcessorsFactory(this, ffmpegResponseHandler);
        }
    }

    /**
     * The output file is deleted whatever the success flag is, before the base class handles the
     * result.
     */
    public void onResult(boolean success, String message) {
        Log.d("debugging", "error message "  + message);

        onProcessFailed();
        super.handleProcessFailure(success, message);
    }
    /**
     * Creates an empty list on first use. For a single file the base name cuts at the last dot:
     * "clip.final.mp4" gives "clip.final", and "clip" stays "clip".
     */
    protected ArrayList<FilterOption> getSelectedFiles() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        }

        if (selectedFiles.size() == 1) {
            mediaUri = Uri.parse(selectedFiles.get(0).getUri());
            fileName = selectedFiles.get(0).getName();
            int dot = fileName.lastIndexOf('.');
            if (dot == -1) {
                dot = fileName.length();
            }
            fileBaseName = fileName.substring(0,dot);
        }
        return selectedFiles;
    }

    /**
     * An empty selection counts as single.
     */
    protected boolean hasSingleFile() {
        return getSelectedFiles().size() <= 1;
    }

    protected boolean hasMultipleFiles() {
        return getSelectedFiles().size() > 1;
    }

    /**
     * Example: 3 processed plus 2 selected against a visible limit of 5 is allowed; 3 selected is
     * not.
     */
    protected boolean canAddMoreFiles() {
        return (BatchProcessManager.getInstance().getProcessCount() + getSelectedFiles().size()) <= AppConstants.getVisibleTaskCount();
    }

    protected void hideCutterUi() {
        findViewById(R.id.cutterUi).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The watchdog must exist before processNext posts it.
        createProcessingTask();

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }



    @Override
    public void onClick(View view) {
        // Only the convert button is handled; other clicks are ignored.
        if (view.getId() == R.id.convert_btn) {
            startProcessing();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the probe so it does not run on after the screen is gone.
        if(processingTask3!=null) {
            processingTask3.stop();
        }
        AppPrefs.setCounter(AbstractProcessingActivity.this, AppConstants.lastErrorCode);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isInitialized) {

        }
    }


    /**
     * Reads the selection, so the selected files should be set before this runs; the player is
     * created only for zero or one file.
     */
    public void initUi() {
        setupToolbar();
        if (getSelectedFiles().size() <= 1) {
            initPlayer();
        }
        initViews();
        if (!isSubscribed() && !isAdFree()) {
            adHolderLayout = showAdHolder();
            showAdsDelayed();
        }
        if (convertButton != null) {
            convertButton.setOnClickListener(this);
        }
    }

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Cleared here; initViews later sets the file name as title for a single file.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * The adapter is built each time the list is shown.
     */
    public void showRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
        setupRecyclerView();
    }

    @Override
    public void showMessage(String text) {
        // On API 25 the toast goes through AppHelper; elsewhere the text is centered when the
        // toast's view can be reached.
        if (Build.VERSION.SDK_INT == 25) {
            AppHelper.showToast(this, text, Toast.LENGTH_SHORT);
        } else {

            Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            try {
                // Text toasts can return a null view on newer Android versions, and the catch
                // keeps that from stopping the toast.
                TextView textView = ((TextView) toast.getView().findViewById(android.R.id.message));
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);

                }
            } catch (Exception e) {
            }
            toast.show();
        }
    }


    public void showControllerDialog(String originalFileName,
                                     String selectedFormat,
                                     ProcessorsFactory.ProcessorType processorType,
                                     int presentAudioBitRate,
                                     boolean canShowSpeedOption,
                                     int selectedFileCount,
                                     boolean canKeepMetadata,
                                     boolean canShowGeneratedFileName,
                                     boolean canShowHardwareEncoding,
                                     boolean isFastestSpeedUnlocked) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConversionOptionsDialog dialog = new ConversionOptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putString("AUTO_GENERATED_FILE_NAME", processorType.name().toLowerCase(Locale.US) + "_");
        bundle.putString("ORIGINAL_FILE_NAME", originalFileName);
        bundle.putInt("CURRENT_AUDIO_BIT_RATE", presentAudioBitRate);
        bundle.putInt("SELECTED_FILE_COUNT", selectedFileCount);
        bundle.putBoolean("CAN_SHOW_SPEED_OPTION", canShowSpeedOption);
        bundle.putBoolean("CAN_KEEP_METADATA", canKeepMetadata);
        bundle.putBoolean("CAN_SHOW_GENERATED_FILE_NAME", canShowGeneratedFileName);
        bundle.putBoolean("CAN_SHOW_HARDWARE_ENCODING", canShowHardwareEncoding);
        bundle.putSerializable("PROCESSOR_TYPE", processorType);
        bundle.putString("SELECTED_FORMAT", selectedFormat);
        bundle.putBoolean("IS_FASTEST_SPEED_UNLOCKED", isFastestSpeedUnlocked);

        dialog.setArguments(bundle);

        // Showing a dialog after the state is saved throws IllegalStateException, so the dialog is
        // only shown while the fragment manager's state is not saved.
        boolean isAlreadyShowing = fragmentManager.isStateSaved();

        if (!isAlreadyShowing) {
            dialog.show(fragmentManager, "controllerDialog");
        }
    }

    public void setHintText(String content) {
        ((TextView)findViewById(R.id.btnHint)).setText(content);
    }

    public void initFormatSpinner() {
        try {
            formatSpinner = findViewById(R.id.format_selector);
            formatSpinner.setVisibility(View.VISIBLE);
            // The 200 dp offset is converted to pixels and passed once as is and once negated.
            int offsetPixels = AppHelper.dpToPx(200);
            super.customizeSpinnerPopup(formatSpinner, formatSpinner, offsetPixels, -1 * offsetPixels);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Both checks read the shared User instance, so they change at once when its type changes.
     */
    public boolean isAdFree() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    public boolean isSubscribed() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

}
