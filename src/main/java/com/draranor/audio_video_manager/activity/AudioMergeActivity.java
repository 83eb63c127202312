/*
 * Screen for merging several chosen audio files into one output file in a user-picked format.
 * onCreate arms a watchdog runnable and loads the selection asynchronously. The loader callback
 * builds the views, starts a MediaProcessor probe of every file and fills the format spinner. When
 * probing finishes, files with no streams are reported and dropped, and the rest appear in a
 * drag-to-reorder list. The merge button checks the quota, then either queues the merge into the
 * batch list or runs a single merge via onFileNamed and prepareMergeOutput, which may be deferred
 * behind an interstitial through the inherited pendingAction. selectedFiles, outputFormat,
 * totalSize and outputFilePath are shared across these steps.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.ProcessingActivity;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.module.media.session.MediaProcessor;
import com.draranor.audio_video_manager.module.media.info.AudioInfo;
import com.draranor.audio_video_manager.processorFactory.MergeProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;

import app.media.adapters.RearrangeableListAdapter;
import app.media.adapters.ItemMoveCallback;
import app.listeners.RewardCallback;
import app.notification.MediaInfoLoader;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.List;

import static com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType.AUDIO_MERGER;

/**
 * Implements ReorderMarker and hands itself to the list adapter through setMarker, so the adapter
 * can call back into this screen.
 */
public class AudioMergeActivity extends ProcessingActivity implements RearrangeableListAdapter.ReorderMarker {
    private RecyclerView recyclerView;
    private ImageButton mergeButton;
    private Toolbar toolbar;
    /**
     * Set only by the format spinner listener, and null until the spinner reports a selection. It
     * is used as the file extension both for single merges and for batch entry names.
     */
    private String outputFormat;
    private AppCompatSpinner formatSelector;
    private ItemTouchHelper touchHelper;
    private LinearLayoutManager layoutManager;
    /**
     * Filled by the MediaInfoLoader callback. After probing, entries found to have no streams are
     * removed from it by index.
     */
    private ArrayList<FilterOption> selectedFiles;
    private MediaProcessor mergeProcessor;
    private Processor processingHandler;
    private boolean extractingInfo = false;
    /**
     * Holds the summed AudioItem durations of the inputs, not byte sizes; byte sizes are summed
     * separately into a local inputFileSize.
     */
    private long totalSize;
    /**
     * Reset to true on every merge click and set false when startProcessing queues into an
     * existing batch, so onPendingResult refreshes the batch guide only for a lone merge.
     */
    private boolean singleMerge = true;
    private AdLoader adLoader4;


    /**
     * Gives anonymous inner classes a plain reference to this activity as a Context.
     */
    private Context asContext() {
        return this;
    }

    /**
     * Posts the watchdog first and only then starts the probe, so the timeout covers the whole
     * run. With no processor, neither happens.
     */
    private void scheduleProgressUpdates() {
        if (mergeProcessor != null) {
            this.getUiHandler().postDelayed(this.progressCallback, this.adInterval);
            mergeProcessor.start();
        }
    }

    /**
     * Resets completedCount to 0 and isBatchMode to false, which arms the watchdog in
     * createProgressUpdater; a retry therefore starts a fresh attempt count. A new MediaProcessor
     * is built on every call.
     */
    private void extractMediaInfo() {
        this.completedCount = 0;
        this.isBatchMode = false;
        showLoading(getString(R.string.please_wait),
                getString(R.string.extracting_info));
        this.scheduleRetry(true, this.adTimeoutMs);
        this.mergeProcessor = new MediaProcessor(this.getApplicationContext(), FFmpegKitUseCase.getInstance());
        List<InputItem> items = new ArrayList<>();
        // Inputs are built in selectedFiles order; the index-based removal in onPositive relies on
        // the results coming back in this same order.
        for (FilterOption f : selectedFiles) {
            items.add(new InputItem(getFullPath(f), f.getUriString(), 0L));
        }

        mergeProcessor.setInputs(items);
        mergeProcessor.setListener(new MediaProcessor.ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int done, int total) {
                showLoading(getString(R.string.extracting_info), getString(R.string.processing_counter,
                        done, total));
            }

            @Override
            public void onComplete(List<AudioInfo> list) {
                // Setting isBatchMode to true makes the watchdog's first condition true, so a
                // pending timeout no longer cancels or restarts the probe.
                extractingInfo = false;
                isBatchMode = true;
                onProcessingSucceeded();
                hideLoading();
                //check if info is valid, if invalid then exclude from merge options.
                if (list == null) {
                    AppHelper.showToast(AudioMergeActivity.this, getString(R.string.no_valid_data_found),
                            Toast.LENGTH_SHORT);
                    return;
                }
                List<Integer> corruptedFileIndices = new ArrayList<>();
                StringBuilder corruptedFiles = new StringBuilder();
                StringBuilder logMsg = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    // A file counts as corrupted when the probe found zero streams. Its name is
                    // added as a bullet line, and its raw output joins the report log only while
                    // the combined length stays at or under 1,000,000 characters. For example,
                    // with 999,000 logged, a 2,000-character output is skipped, but a later
                    // 500-character one is still added.
                    if (list.get(i).getStreams().size() == 0) {
                        corruptedFiles.append("\n\t\t").append("•").append("\t\t").append(list.get(i).getFileName());
                        corruptedFileIndices.add(i);
                        if (logMsg.toString().length() + (list.get(i).getRawOutput().length()) <= 1000000)
                            logMsg.append(list.get(i).getRawOutput());
                    } else {
                        // Truncates the probed duration to an int before storing it back.
                        list.get(i).setDuration((int) list.get(i).getDuration());

                        // Rotations of 0 or 180 keep the dimensions. Any other value, such as 90
                        // or 270, swaps width and height so they describe the displayed
                        // orientation.
                        if (list.get(i).getRotation() == 0 || list.get(i).getRotation() == 180) {
                            //do nothing
                        } else {
                            // rotated media: swap width and height
                            int temp = list.get(i).getHeight();
                            list.get(i).setHeight(list.get(i).getWidth());
                            list.get(i).setWidth(temp);
                        }
                    }
                }
                // Captured before any removal so onPositive can tell whether every file was
                // corrupted.
                int selectedFilesSize = list.size();
                if (!corruptedFileIndices.isEmpty()) {
                    String msg;
                    // If every file failed, a generic message is shown; otherwise the bullet list
                    // is formatted into the message.
                    if (corruptedFileIndices.size() == list.size()) {
                        msg = getString(R.string.all_selected_files_corrupted);
                    } else {
                        msg = String.format(getString(R.string.following_files_are_corrupted), corruptedFiles.toString());
                    }
                    //Bug report
                    FileExtractionReporter.getInstance().reportNoStreamError(AudioMergeActivity.this, ProcessorsFactory.ProcessorType.AUDIO_MERGER.toString(),
                            logMsg.toString());
                    AppHelper.showMessageDialog(AudioMergeActivity.this, getString(R.string.attention), msg, false, new DialogCallback() {
                        @Override
                        public void onPositive() {
                            // Indices were collected in ascending order, and each earlier removal
                            // shifts later items down by one, hence the minus i. For indices [1,
                            // 3], item 1 is removed first, then 3 - 1 = 2, which was originally
                            // item 3. The Integer minus int unboxes to int, so remove(int) removes
                            // by position, not by value.
                            if (corruptedFileIndices.size() > 0 && corruptedFileIndices.size() != selectedFilesSize) {
                                for (int i = 0; i < corruptedFileIndices.size(); i++) {
                                    list.remove(corruptedFileIndices.get(i) - i);
                                    selectedFiles.remove(corruptedFileIndices.get(i) - i);
                                }
                                if (!selectedFiles.isEmpty())
                                    setupRecyclerView();
                            } else {
                                // Reached when every file was corrupted; the screen closes because
                                // nothing is left to merge.
                                finish();
                            }
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                } else {
                    // With no corrupted files, an empty selection still gets an error dialog that
                    // closes the screen.
                    if (!selectedFiles.isEmpty()) {
                        setupRecyclerView();
                    } else {
                        AppHelper.showMessageDialog(AudioMergeActivity.this, getString(R.string.attention), getString(R.string.selection_less_then_two_error), false, new DialogCallback() {

                            @Override
                            public void onPositive() {
                                finish();
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCanceled() {
                // Cancellation only hides the overlay. When the watchdog cancelled the probe, it
                // has already started a new run.
                hideLoading();
            }
        });
        scheduleProgressUpdates();
    }

    /**
     * Thin wrapper that passes its arguments straight to the ProcessingInfo constructor.
     */
    private ProcessingInfo createProcessingInfo(ArrayList<Uri> selectedFiles, ArrayList<String> paths, String first, ProcessorsFactory.ProcessorType audioMerger, long totalSize) {
        return new ProcessingInfo(selectedFiles, paths, first, audioMerger, totalSize);
    }


    /**
     * Delays ad creation by progressThrottleMillis, then builds the AdLoader on the holder layout,
     * shows the holder and the remove-ad button, and loads the ad.
     */
    private void initAdLoader() {
        this.getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoader4 = new AdLoader(AudioMergeActivity.this.asContext(), AudioMergeActivity.this.adHolderLayout, AudioMergeActivity.this);
                adHolderLayout.setVisibility(View.VISIBLE);
                removeAdButton.setVisibility(View.VISIBLE);
                showAd();
            }
        }, AppConstants.progressThrottleMillis);
    }


    /**
     * Must run before setupFormatSpinner, which uses formatSelector. Ads are set up only for users
     * who are neither subscribed nor ad-free.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        mergeButton = findViewById(R.id.merge_btn);
        toolbar = findViewById(R.id.toolBar);
        if(!isSubscribed() && !isAdFree())
        {
            adHolderLayout = showAdHolder();
            initAdLoader();
        }
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onMergeClicked();
            }
        });

        formatSelector = findViewById(R.id.format_selector);
        // The spinner popup is 200dp tall and shifted up by the same amount, so it opens above the
        // selector.
        int dpHeight = AppHelper.dpToPx(200);
        super.customizeSpinnerPopup(formatSelector, formatSelector, dpHeight, dpHeight * -1);

        this.isInitialized = true;
    }

    /**
     * Watchdog for the probe. It acts only while not in batch mode, while completedCount is below
     * batchSize, and while a processor exists. Each firing records the attempt number and FFmpeg
     * log and queue state in the reporter, cancels the probe and restarts it, which posts the
     * watchdog again. With a batchSize of 3, it restarts at counts 0, 1 and 2, then stops once the
     * count reaches 3.
     */
    private void createProgressUpdater() {
        this.progressCallback = new Runnable() {
            @Override
            public void run() {
                if (!(AudioMergeActivity.this.isBatchMode || AudioMergeActivity.this.completedCount >= AudioMergeActivity.this.batchSize || AudioMergeActivity.this.mergeProcessor == null)) {
                    AudioMergeActivity audioMergeActivity = AudioMergeActivity.this;
                    audioMergeActivity.completedCount++;
                    FileExtractionReporter.getInstance().setRetryCount(AudioMergeActivity.this.completedCount);
                    FileExtractionReporter.getInstance().appendErrorLog(FFmpegKitUseCase.getInstance().getCurrentLogMessage());
                    FileExtractionReporter.getInstance().appendFFmpegStatus(FFmpegKitUseCase.getInstance().isFFmpegRunning(),
                            FFmpegKitUseCase.getInstance().getQueueSize());
                    AudioMergeActivity.this.mergeProcessor.cancel();
                    AudioMergeActivity.this.scheduleProgressUpdates();
                }
            }
        };
    }

    /**
     * Single-merge path. It builds the output path, creates the MergeProcessor and collects inputs
     * from the adapter, so the user's drag order decides the merge order.
     */
    private void prepareMergeOutput(String filename) {
        enableNativeAd(false);
        ArrayList<Uri> paths = new ArrayList<>();
        ArrayList<String> realPaths = new ArrayList<>();
        showLoading(getString(R.string.please_wait),
                getString(R.string.preparing_file));
        outputFilePath = FileHelper.buildOutputPath(AUDIO_MERGER, filename, "." + outputFormat);
        // Without persisted URI access, the path is prefixed with the music directory.
        if (!FileHelper.hasPersistedUriAccess(asContext()))
            outputFilePath = AppConstants.musicDir + outputFilePath;

        processingHandler = new MergeProcessor(AudioMergeActivity.this, ffmpegResponseHandler);
        ArrayList<FilterOption> list = ((RearrangeableListAdapter) recyclerView.getAdapter()).getItems();
        totalSize = (long) 0;
        long inputFileSize = 0;
        for (FilterOption f : list) {
            paths.add(Uri.parse(f.getUriString()));
            realPaths.add(getFullPath(f));
            totalSize += ((AudioItem) f).getDuration();
            inputFileSize += f.getSize();
        }
        // Must follow the loop so durationMs receives the finished total.
        syncTotalSize();

        Log.d("MERGE_REWARD_CNT", "mergeAudio: before update : " + AppConstants.getPendingTaskCount());
        long maxFreeMerge = RemoteConfigManager.getInstance().getMaxAllowedFreeMerge(asContext());
        // Only files beyond the remote free-merge limit reduce the pending task count; Math.max
        // keeps the reduction from going negative. With a limit of 5 and 7 files, the excess is 2,
        // so a count of 10 becomes 8; 3 files change nothing.
        long excess = Math.max(0L, list.size() - maxFreeMerge);
        AppConstants.setPendingTaskCount((int) (AppConstants.getPendingTaskCount() - excess));
        Log.d("MERGE_REWARD_CNT", "mergeAudio: after update : " + AppConstants.getPendingTaskCount());

        ProcessingInfo info = createProcessingInfo(paths, realPaths, outputFilePath, AUDIO_MERGER, totalSize);
        info.setInputFileSize(inputFileSize);

        boolean processPendingToStart = AppPrefs.isProcessPendingToStart(asContext());
        // Interstitial gate. All of these must hold: the user is FREE, the ad interval has
        // elapsed, no process is already pending, the skip-for-reward flag is not combined with a
        // first launch, and remote config allows an interstitial before processing. When they do,
        // the start is stored in pendingAction and the pending flag is saved, so
        // startBatchProcessing runs only when that action is executed.
        if(User.instance.getType() == User.Type.FREE && isAdIntervalElapsed() && !processPendingToStart &&
                !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext()) &&
                AppConstants.isFirstLaunch) && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(asContext())){
            Bundle b = new Bundle();
            b.putString("EVENT_STATE", "Queued");
            FirebaseAnalytics.getInstance(this.asContext()).logEvent("PENDING_PROCESS_EVENT", b);
            AppPrefs.setProcessPendingToStart(asContext(), true);
            processingStarted = false;
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    processingStarted = true;
                    startBatchProcessing(AUDIO_MERGER, list, info);
                }
            };
            setInterstitialShowing(false);
            tryShowInterstitial();
        }
        else {
            // Immediate start. The event is logged only if an ad was shown earlier or this is a
            // first launch. When both are true, the second putString overwrites AD_STATUS with
            // "Watched Rewarded".
            processingStarted = true;
            pendingAction = null;
            //log event
            Bundle b = new Bundle();
            b.putString("EVENT_STATE", "Started");
            if (processPendingToStart) {
                b.putString("AD_STATUS", "Shown Earlier");
            }
            if (AppConstants.isFirstLaunch) b.putString("AD_STATUS", "Watched Rewarded");
            if (processPendingToStart || AppConstants.isFirstLaunch) {
                FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", b);
            }
            AppConstants.isFirstLaunch = false;

            startBatchProcessing(AUDIO_MERGER, list, info);
        }
    }

    /**
     * Each click checks whether one more process fits the quota. When it does not, the purchase
     * prompt offers a reward only if both remote flags are true; the non-short-circuit & evaluates
     * both calls.
     */
    private void onMergeClicked() {
        singleMerge = true;

        if (selectedFiles != null) {
            if (!AppHelper.canProcessWithinQuota(this, 1)) { //if over quota then show dialog
                boolean canRewardProcess = RemoteConfigManager.getInstance().isCanRewardedFeature(asContext())
                        & RemoteConfigManager.getInstance().isCanRewardBatchProcess(asContext());
                showPurchasePrompt(canRewardProcess, true, false,
                        getString(R.string.limit_crossed_msg,
                                BatchProcessManager.getInstance().getProcessCount()), "", "batch_merging",
                        new RewardCallback() {
                            @Override
                            public void onWatchAd() {
                                FirebaseAnalytics.getInstance(AudioMergeActivity.this).logEvent("BATCH_PROCESS_REWARD_REQUESTED", new Bundle());
                                rewardedAdManager.setRewardAction(new Runnable() {
                                    @Override
                                    public void run() {

                                        AppConstants.isProcessing = true;
                                        FirebaseAnalytics.getInstance(AudioMergeActivity.this).logEvent("BATCH_PROCESS_REWARDED", new Bundle());
                                        // A watched reward raises the active task count by the
                                        // remotely configured batch increase factor.
                                        AppConstants.setActiveTaskCount(AppConstants.getActiveTaskCount() + RemoteConfigManager.getInstance().getBatchLimitIncreaseFactor(asContext()));
                                    }
                                });
                                rewardedAdManager.showAd(asContext());
                            }

                            @Override
                            public void onCancel() {

                            }
                        }
                );
            } else {
                // If batch processes are already pending, even a single file goes through
                // processSelectedFile; otherwise at least two files are needed.
                if (hasPendingBatchProcesses(AudioMergeActivity.this)) {
                    processSelectedFile(AUDIO_MERGER.name().toLowerCase());
                } else if(selectedFiles != null && selectedFiles.size() > 1){
                    processSelectedFile(AUDIO_MERGER.name().toLowerCase());
                } else if(selectedFiles.size() > 1) {
                    showSaveAsDialog("merged_audio", "." + outputFormat, AUDIO_MERGER);
                } else {
                    // Fewer than two files and no pending batch: show a toast instead of merging.
                    showMessage(getString(R.string.selection_less_then_two_error));
                }

            }
        } else {
            showMessage(getString(R.string.selection_less_then_two_error));
        }

    }

    /**
     * Loads the selection asynchronously. The callback order matters: the file fields are set
     * before the views are built, and initViews runs before setupFormatSpinner, which needs
     * formatSelector. t.get(0) assumes the loaded list has at least one item.
     */
    private void loadSelectedFiles() {

        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));

        MediaInfoLoader loader = new MediaInfoLoader();

        loader.setCallback(new MediaInfoLoader.MediaInfoCallback() {
            @Override
            public void onLoaded(ArrayList<FilterOption> t) {
                selectedFile = t.get(0);
                selectedFiles = t;
                initViews();
                bindBatchViews();
                extractMediaInfo();
                setupFormatSpinner();
            }

            @Override
            public void onError(Throwable throwable) {
                // A load failure is recorded in Crashlytics, and the dialog closes the screen when
                // confirmed.
                FirebaseCrashlytics.getInstance().recordException(throwable);
                hideLoading();
                AppHelper.showMessageDialog(AudioMergeActivity.this, getString(R.string.attention), getString(R.string.no_file_selected_error_msg), false, new DialogCallback() {

                    @Override
                    public void onPositive() {
                        finish();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
            }
        });
        loader.load(this);
    }

    /**
     * Runs after every probe, building a new adapter over selectedFiles each time.
     * ItemMoveCallback with ItemTouchHelper enables drag reordering, and the resulting adapter
     * order is what prepareMergeOutput reads.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RearrangeableListAdapter adapter = new RearrangeableListAdapter(this);
        adapter.setItems(selectedFiles);
        adapter.setMarker(this);
        recyclerView.setAdapter(adapter);
        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Offers five fixed formats. onNothingSelected falls back to the first one, mp3.
     */
    private void setupFormatSpinner() {
        //Setup format spinner
        final ArrayList<String> formats = new ArrayList<>();
        formats.add("mp3");
        formats.add("wav");
        formats.add("aac");
        formats.add("ogg");
        formats.add("ac3");

        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(dataAdapter);
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                outputFormat = formats.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                outputFormat = formats.get(0);
            }
        });
    }

    /**
     * Ad loading failures are caught and printed so they cannot end the activity.
     */
    private void showAd(){
        try{
            adLoader4.loadAd();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean isAdFree() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    private boolean isSubscribed() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    /**
     * Adds the current selection to the batch queue as one merge entry. It iterates selectedFiles
     * rather than the adapter and applies the same free-merge deduction as prepareMergeOutput.
     */
    @Override
    protected void onPendingResult(String filename, boolean normalRequest) {
        Log.d("MERGE_REWARD_CNT", "mergeAudio: before update : " + AppConstants.getPendingTaskCount());
        long maxFreeMerge = RemoteConfigManager.getInstance().getMaxAllowedFreeMerge(this);
        long excess = Math.max(0L, selectedFiles.size() - maxFreeMerge);
        AppConstants.setPendingTaskCount((int) (AppConstants.getPendingTaskCount() - excess));
        Log.d("MERGE_REWARD_CNT", "mergeAudio: after update : " + AppConstants.getPendingTaskCount());
        ArrayList<Uri> paths = new ArrayList<>();
        ArrayList<String> realPaths = new ArrayList<>();
        totalSize = (long) 0;
        BatchProcess.Builder builder = new BatchProcess.Builder();
        long inputFileSize = 0;
        for (FilterOption f : selectedFiles) {
            paths.add(Uri.parse(f.getUriString()));
            realPaths.add(getFullPath(f));
            totalSize += ((AudioItem) f).getDuration();
            builder.addMediaFile(f);
            inputFileSize += f.getSize();
        }
        // The entry name comes from a string resource combining the merged-audio directory, the
        // user's file name and outputFormat.
        String name = getString(R.string.batch_output_file_name, AppConstants.mergedAudioDir, filename, outputFormat);

        if (!FileHelper.hasPersistedUriAccess(this))
            name = AppConstants.musicDir + name;

        ProcessingInfo info = createProcessingInfo(paths, realPaths, name, AUDIO_MERGER, totalSize);
        info.setInputFileSize(inputFileSize);

        // If building the batch process throws, the error is printed and nothing is queued, but
        // the pending task count has already been reduced.
        try {
            builder.setProcessingInfo(info);
            builder.setProcessorType(AUDIO_MERGER);
            addBatchProcess(builder.build(asContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (singleMerge) refreshBatchGuide();
    }

    @Override
    public void showMessage(String s) {
        AppHelper.showToast(this, s, Toast.LENGTH_SHORT);
    }

    /**
     * If the batch manager already holds processes, this merge is queued with the guide refresh
     * suppressed, and the batch list opens either at once or after the same interstitial gate as
     * prepareMergeOutput. Otherwise it becomes a single merge through onFileNamed.
     */
    @Override
    protected void startProcessing(String filename, boolean normal) {
        showLoading(getString(R.string.please_wait),
                getString(R.string.preparing_file));
        if (BatchProcessManager.getInstance().getProcessCount() > 0) {
            singleMerge = false;
            onPendingResult(filename, normal);
            boolean processPendingToStart = AppPrefs.isProcessPendingToStart(asContext());
            if (User.instance.getType() == User.Type.FREE && isAdIntervalElapsed() &&
                    !processPendingToStart &&
                    !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext()) &&
                    AppConstants.isFirstLaunch) && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(asContext())){
                Bundle b = new Bundle();
                b.putString("EVENT_STATE", "Queued");
                FirebaseAnalytics.getInstance(this.asContext()).logEvent("PENDING_PROCESS_EVENT", b);
                AppPrefs.setProcessPendingToStart(asContext(), true);
                processingStarted = false;
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        processingStarted = true;
                        openBatchList(true);
                    }
                };
                setInterstitialShowing(false);
                tryShowInterstitial();
            } else {
                processingStarted = true;
                pendingAction = null;
                //log event
                Bundle b = new Bundle();
                b.putString("EVENT_STATE", "Started");
                if (processPendingToStart) {
                    b.putString("AD_STATUS", "Shown Earlier");
                }
                if (AppConstants.isFirstLaunch) b.putString("AD_STATUS", "Watched Rewarded");
                if (processPendingToStart || AppConstants.isFirstLaunch) {
                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", b);
                }
                AppConstants.isFirstLaunch = false;

                openBatchList(true);
            }
        } else {
            onFileNamed(filename);
        }
    }

    /**
     * Copies the summed durations into the inherited durationMs. Only prepareMergeOutput calls it;
     * onPendingResult computes totalSize but does not sync it.
     */
    public void syncTotalSize() {
        this.durationMs = totalSize;
    }

    /**
     * A null name is ignored, so cancelling the naming step starts nothing.
     */
    @Override
    public void onFileNamed(String filename) {
        //this title is used as file name
        if (filename != null) {
            prepareMergeOutput(filename);
        }
    }


    public void setToolbarTitle(String title) {
        try {
            getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the merge, deletes the partial output and resets the status. It assumes
     * prepareMergeOutput has run, since that is the only place processingHandler is assigned.
     */
    @Override
    public void onCancelRequested() {
        processingHandler.stop();
        FileHelper.deleteFileAndEntry(this, outputFilePath, true);
        processingStatus = ProcessingStatus.IDEAL;
    }


    /**
     * Reruns the whole probe; extractMediaInfo resets the attempt counter and creates a new
     * processor.
     */
    @Override
    protected void retryExtraction() {
        this.extractMediaInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenNavStats.logScreenNavigation(this, "AudioMergeActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "AudioMergerActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());

        setContentView(R.layout.activity_audio_merge);

        // getting the toolbar and title of the app
        try {
            this.toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(this.toolbar);
            setToolbarTitle(getResources().getString(R.string.selected_files_txt));
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Must run before loadSelectedFiles, because extractMediaInfo posts progressCallback and
        // would otherwise post null.
        createProgressUpdater();
        bindPurchasePrompt();
        BugReportManager.getInstance().clearFields();
        // Both reporters are cleared here so the logs collected during this screen's probe are not
        // mixed with earlier data.
        FileExtractionReporter.getInstance().reset();
        loadSelectedFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.open_faq_screen_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running probe so it does not keep working for a destroyed screen.
        if (mergeProcessor != null) {
            mergeProcessor.cancel();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_open_faq) {
            AppHelper.showFaqPage(AudioMergeActivity.this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ScreenNavStats.logScreenNavigation(this, "AudioMergeActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "AudioMergerActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());

        // Shows the extraction overlay again on resume while extractingInfo is set.
        if (extractingInfo == true) {
            showLoading(getString(R.string.please_wait),
                    getString(R.string.extracting_info));
        }

        if (this.isInitialized) {
        }
    }

    /**
     * On success, the output is shared, AppConstants.lastErrorCode is incremented, a toast is
     * shown, rewarded and interstitial ads are marked pending, and the merge-complete preference
     * is set.
     */
    @Override
    public void onProcessSuccess() {
        super.shareFile(outputFilePath);
        AppConstants.lastErrorCode++;
        showMessage(getString(R.string.file_saved));

        markRewardedPending();
        markInterstitialPending();

        AppPrefs.setMergeComplete(this, true);
    }

    @Override
    public void onProcessFailed() {
        // A failed merge deletes the partial output file and its entry.
        FileHelper.deleteFileAndEntry(asContext(), outputFilePath, true);
    }
}
