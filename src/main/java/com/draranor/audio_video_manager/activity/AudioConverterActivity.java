/*
 * Screen that collects audio output settings (format, channels, sample rate, volume, CBR bitrate
 * or VBR quality, metadata) for one or more picked media files and turns them into conversion
 * jobs. onCreate prepares the retry runnable and toolbar and then calls loadSelectedFiles; once
 * the loader returns, bindViews wires each selector to a bottom-list dialog, and initDefaults
 * either probes the single file with MediaProbeProcessor or fills batch defaults. Every dialog
 * writes its choice into the shared output* strings and the cached option lists, and changing the
 * format rebuilds the sample-rate, bitrate and channel lists. The convert button checks the quota,
 * after which startProcessing either converts one file through startConversion or queues one job
 * per file in onPendingResult. Free users outside the batch limit must unlock some options through
 * a purchase or reward prompt.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.arthenica.ffmpegkit.util.Pair;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.module.BasePlayerActivity;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;

import app.media.adapters.RearrangeableListAdapter;
import app.about.BottomListDialog;
import app.metadata.edit.MetadataEditFragment;
import app.media.adapters.ItemMoveCallback;
import app.listeners.OptionPickerListener;
import app.listeners.RewardCallback;
import app.notification.MediaInfoLoader;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own radio-group, click, processing and reorder listener, so the encoding radios, the
 * convert button, the processor callbacks and the file-list adapter all report straight into this
 * activity's fields.
 */
public class AudioConverterActivity
        extends BasePlayerActivity
        implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener,
        MediaProcessor.ProcessingListener,
        RearrangeableListAdapter.ReorderMarker {

    private Toolbar toolbar;
    private LinearLayout cutterLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;
    private SwitchCompat compressSwitch;
    /**
     * Created only in loadAdDelayed, and only for users who are neither subscribed nor ad-free, so
     * it stays null for everyone else.
     */
    private AdLoader adLoader2;

    /**
     * Filled from the probe, or as an empty Metadata2 for batches, and replaced by the editor's
     * onSave; it is passed to processing only when useOriginalMetadata is false.
     */
    Metadata2 metadata;
    /**
     * The cached option lists below are rebuilt when null (sample rate and bitrate also when
     * empty), and each apply* method replaces them with the list the dialog confirmed, so
     * reopening a dialog shows the previous checks.
     */
    ArrayList<StreamItem> formatOptions;
    ArrayList<StreamItem> channelOptions;
    ArrayList<StreamItem> sampleRateOptions;
    ArrayList<StreamItem> bitrateOptions;
    ArrayList<StreamItem> qualityOptions;
    private TextView formatSelector;
    private TextView audioChannelSelector;
    private TextView sampleRateSelector;
    private TextView volumeSelector;
    private TextView bitrateSelector;
    private TextView qualitySelector;
    private RadioGroup encodingTypeGroup;
    private ImageButton convertButton;
    private TextView sampleRatePro;
    private TextView audioChannelPro;
    private TextView editMetadataPro;
    private RadioButton cbrButton;
    private SeekBar volumeSeekBar;
    private Group compressGroup;
    private Group bitrateGroup;
    private Group qualityGroup;
    private ProcessorsFactory processorsFactory;
    /**
     * Created again for each single-file conversion in startConversion; onCancelRequested stops
     * it, so cancel is only expected after a conversion has started.
     */
    private Processor multiThreadedProcessor;
    /**
     * The probe for a single input file; its bitrate, channels, sample rate, metadata and raw
     * probe output feed the defaults and every ProcessingInfo, and each read is null-guarded
     * because batches never create it.
     */
    private MediaProbeProcessor conversionTask;
    /**
     * SIMPLE means compression is off and outputBitrate and outputQuality are null; CBR shows the
     * bitrate list and VBR shows the quality list.
     */
    private EncodingType encodingType;
    private ArrayList<FilterOption> selectedFiles;
    private String inputFileName;
    /**
     * The output strings hold the dialog display names as they are, including the sentinel
     * "Original" and the label "aac (.m4a)", which are mapped to real values only when
     * ProcessingInfo and paths are built.
     */
    private String outputFormat;
    private String outputChannels;
    private String outputSampleRate;
    private TextView metadataSelector;
    private String volumeLevel;
    private String outputQuality;
    private String outputBitrate;
    private String originalChannels;
    private String originalSampleRate;
    /**
     * Display names shown in the format dialog; "aac (.m4a)" is mapped to the m4a extension in
     * startConversion and onPendingResult, and only "m4b" is gated by isPremiumFormat.
     */
    private final List<String> supportedOutputFormats = Arrays.asList(
            "mp3",
            "aac (.m4a)",
            "ac3",
            "wav",
            "ogg",
            "opus",
            "flac",
            "mp4",
            "m4b");
    /**
     * Matched by allFilesAreAudio against each file's lowercased extension; a file whose extension
     * is missing from this list makes the selection count as not all audio.
     */
    private final List<String> supportedInputFormats = Arrays.asList(
            "mp3",
            "aac",
            "m4a",
            "ac3",
            "wav",
            "ogg",
            "opus",
            "flac",
            "mp4",
            "m4b");
    /**
     * True means the source tags are kept and ProcessingInfo gets null metadata; the metadata
     * editor's save flag overrides it.
     */
    boolean useOriginalMetadata = true;
    /**
     * The unlock flags are set only by the reward or purchase runnables and last for this
     * activity's lifetime, lifting that option's gate and keeping its pro badge hidden in onResume
     * and onUserTypeChanged2.
     */
    private boolean formatUnlocked = false;
    private boolean channelUnlocked = false;
    private boolean sampleRateUnlocked = false;
    private boolean metadataUnlocked = false;

    /**
     * Set back to true on each convert press and cleared by the batch path of startProcessing, so
     * onPendingResult refreshes the batch guide only when it was not reached through
     * startProcessing.
     */
    private boolean autoStart = true;

    private Context asContext() {
        return this;
    }

    /**
     * Returns an index into bitrateOptions, not a bitrate. The list runs from highest to lowest,
     * so the first entry at or below the suggested value is the best allowed one, and if none
     * qualifies the last (lowest) entry is used. The suggestion is held one below the probed
     * source bitrate so the output never asks for more than the input has. Example: MP3 at 44100
     * suggests 128; if the probe reports 128 the target becomes 127, and in
     * 320,256,224,192,160,128,112… the first match is 112 at index 6.
     */
    private int getBitrate() {
        int suggestedBitrate = computeBitrate();
        if (conversionTask != null && suggestedBitrate >= conversionTask.getAudioBitrate()) {
            suggestedBitrate = conversionTask.getAudioBitrate() - 1;
        }
        int maxAllowed = bitrateOptions.size() - 1;
        for (int i = 0; i < bitrateOptions.size(); i++) {
            int value = Integer.parseInt(bitrateOptions.get(i).getName());
            if (value <= suggestedBitrate) {
                maxAllowed = i;
                break;
            }
        }
        return maxAllowed;
    }

    /**
     * The navigation arrow is routed through onBackPressed, so back-button and toolbar exits take
     * the same path.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Each selector listener checks AppHelper.isBusy and then calls markBusy, which keeps rapid
     * taps from opening two dialogs. Editing metadata is gated for users who are not subscribed,
     * are over the batch limit and have not unlocked it; the unlock runnable hides the pro badge
     * and opens the editor in one step, and passing null for cancel makes dismissing the prompt do
     * nothing.
     */
    private View.OnClickListener createMetadataClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                if (!isSubscribed() && !isWithinBatchLimit() && !metadataUnlocked) {
                    showPremiumDialog(getString(R.string.pre_purchase_dialog_pro_metadata), "edit_metadata", RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()), new Runnable() {
                        @Override
                        public void run() {
                            metadataUnlocked = true;
                            editMetadataPro.setVisibility(View.GONE);
                            openMetadataEditor();
                        }
                    }, null);
                } else {
                    openMetadataEditor();
                }
            }
        };
    }

    /**
     * Ad loading errors are printed and swallowed so a failing ad never stops the converter screen
     * from building.
     */
    private void showAd() {
        try {
            adLoader2.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts probing the single input file and arms the timed retry loop. completedCount and
     * isBatchMode are reset first because progressCallback retries only while isBatchMode is false
     * and completedCount is below batchSize. retryExtraction calls this again, which replaces
     * conversionTask with a fresh probe.
     */
    private void initProcessor() {
        completedCount = 0;
        isBatchMode = false;
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        scheduleRetry(true, adTimeoutMs);
        conversionTask = new MediaProbeProcessor(this, new ExecuteBinaryResponseHandler() {

            // All post-probe setup runs in this handler callback. Setting isBatchMode to true
            // makes any pending progressCallback a no-op, so no further retries fire. It then
            // reads metadata, sample rate and channels from the probe, builds the quality list,
            // and writes all four selector labels. When the probe found no audio stream, the
            // response is reported together with the converter type.
            @Override
            public void onFailure(String response) {
                super.onFailure(response);
                isBatchMode = true;
                onProcessingSucceeded();
                hideLoading();
                initMetadata();
                initSampleRate();
                initChannels();
                getQualityOptions();
                setAudioChannelText(outputChannels);
                setSampleRateText(outputSampleRate);
                setBitrateText(outputBitrate);
                setQualityText(outputQuality);
                if (!conversionTask.hasAudio()) {
                    FileExtractionReporter.getInstance()
                            .reportNoStreamError(AudioConverterActivity.this,
                                    ProcessorsFactory.ProcessorType.AUDIO_CONVERTER.toString(),
                                    response);
                }
            }
        });
        // Must follow the assignment above, because startProgressTracking calls
        // conversionTask.start and would otherwise start the previous probe or hit null.
        startProgressTracking();
    }

    /**
     * Single-file layout: only the cutter/player area is shown; multi-file selections use
     * showFileList instead.
     */
    private void showCutterUi() {
        cutterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * On confirm, a premium format (only m4b for gated users) that differs from the value
     * getFileNameFor gives for the input name first resets the checks back to the current
     * outputFormat, so a cancelled prompt leaves the list as it was. The reward runnable then
     * clears every pro flag in that list, checks the chosen entry again by its captured index, and
     * applies it. All other choices apply at once.
     */
    private View.OnClickListener createFormatClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog dialog = new BottomListDialog();
                Bundle args = createOptionsBundle(getResources().getString(R.string.format_txt), false, "");
                args.putSerializable("data", getFormatOptions());
                dialog.setArguments(args);
                dialog.setListener(new OptionPickerListener() {

                    // The picker interface also has single-value and delete-mode callbacks, which
                    // this radio-style list does not use; they return fixed values here and in the
                    // other selector dialogs.
                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 0;
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean isAll) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {

                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selected) {
                        Pair<String, Integer> selectedPair = findSelectedOption(selected);
                        String value = selectedPair.getFirst();
                        int index = selectedPair.getSecond();
                        String inputExt = getFileNameFor(inputFileName);
                        if (isPremiumFormat(value) && !value.equals(inputExt)) {
                            markSelected(selected, outputFormat, null);
                            showPremiumDialog(getString(R.string.pre_purchase_dialog_pro_format), "output_format", RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()), new Runnable() {
                                @Override
                                public void run() {
                                    formatUnlocked = true;
                                    for (StreamItem item : selected) item.setPro(false);
                                    markSelected(selected, selected.get(index).getName(), null);
                                    applyFormatSelection(selected, value);
                                }
                            }, null);
                            return;
                        }
                        applyFormatSelection(selected, value);
                    }
                });
                if (AppHelper.isContextAlive(asContext(), null))
                    dialog.show(getSupportFragmentManager(), "FORMAT_FRAGMENT");
            }
        };
    }

    /**
     * message is the prompt text, s the feature key passed to the purchase prompt, and b whether a
     * rewarded ad may be offered. Watching the ad hands action to rewardedAdManager before the ad
     * is shown. Cancel posts runnable to a new Handler rather than running it inline, so it runs
     * after the prompt callback returns; every caller in this class passes null, so cancel
     * currently does nothing.
     */
    private void showPremiumDialog(String message, String s, boolean b,
                                   Runnable action, Runnable runnable) {
        showPurchasePrompt(b, false, true, message, "",  s, new RewardCallback() {
            @Override
            public void onWatchAd() {
                rewardedAdManager.setRewardAction(action);
                rewardedAdManager.showAd(asContext());
            }

            @Override
            public void onCancel() {
                if (runnable != null)
                    new Handler().post(runnable);
            }
        });
    }

    /**
     * Suggests a default CBR bitrate for the current format. A sample rate that is not numeric
     * (for example "Original" or null) counts as 48000. MP3 follows the sample-rate table in
     * getMp3Bitrate, AC3 is fixed at 192 and every other format gets 128. Example: mp3 at "22050"
     * gives 64; mp3 at "Original" gives 128.
     */
    private int computeBitrate() {
        int sampleRate;
        try {
            sampleRate = Integer.parseInt(outputSampleRate);
        } catch (Exception e) {
            sampleRate = 48000;
        }
        FileFormat format = BaseProcessor.parseAudioFormat(outputFormat);

        switch (format) {
            case MP3:
                return getMp3Bitrate(sampleRate);
            case AC3:
                return 192;
            default:
                return 128;
        }
    }

    /**
     * Multi-file layout: the reorderable list replaces the cutter area; setupRecyclerView builds a
     * new adapter on each call.
     */
    private void showFileList() {
        recyclerView.setVisibility(View.VISIBLE);
        setupRecyclerView();
    }

    /**
     * Gives the lowest sample rate allowed for AC3 output: 32000 with VBR or no encoding type yet,
     * 24000 with CBR. Any other format returns -1, which lets every rate through the filter in
     * updateSampleRateOptions. Example: ac3 with CBR keeps 48000, 44100, 32000 and 24000 and drops
     * 22050 and below.
     */
    private int getAc3Bitrate() {
        if (outputFormat != null && outputFormat.equals("ac3"))
            return
                    (encodingType == null || encodingType == EncodingType.VBR) ? 32000 : 24000;
        return -1;
    }

    /**
     * Builds the output path and ProcessingInfo for a single file and either starts it now or
     * parks it behind an interstitial ad. The output extension is the lowercased format, with the
     * "aac (.m4a)" label turned into m4a.
     */
    private void startConversion(String name) {
        showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));
        try {
            // If mediaUri was never set, the first selected file's URI is used; parse errors are
            // ignored and the null check below then reports that no file is selected.
            if (mediaUri == null && selectedFiles != null &&
                    selectedFiles.size() >= 1) {
                mediaUri = Uri.parse(selectedFiles.get(0).getUriString());

            }
        } catch (Exception e) {
        }
        if (mediaUri != null) {
            String format = outputFormat.toLowerCase(Locale.US);
            if (isSameOption(format, "aac (.m4a)")) {
                format = FileFormat.M4A.name().toLowerCase(Locale.US);
            }
            outputFilePath = FileHelper.buildOutputPath(
                    ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                    name,
                    "." + format
            );
            // Without persisted URI access the path is prefixed with a fixed directory: moviesDir
            // when the extension contains "mp4", musicDir for everything else, including m4b.
            if (!FileHelper.hasPersistedUriAccess(asContext())) {
                if (!format.toLowerCase(Locale.US).contains(FileFormat.MP4.name().toLowerCase(Locale.US)))
                    outputFilePath = AppConstants.musicDir + outputFilePath;
                else
                    outputFilePath = AppConstants.moviesDir + outputFilePath;
            }

            try {
                if (processorsFactory == null) {
                    processorsFactory = new ProcessorsFactory(this, ffmpegResponseHandler);
                }
                multiThreadedProcessor = processorsFactory.create(ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
                Uri inputUri = mediaUri;
                String inputPath = selectedFiles.get(0).getFolderPath() == null ? selectedFiles.get(0).getFileName() :
                        selectedFiles.get(0).getFolderPath() + selectedFiles.get(0).getFileName();
                String outputPath = outputFilePath;
                // In SIMPLE mode outputBitrate is null, so the probed source bitrate is used, and
                // "128" when there was no probe.
                String audioBitrate = outputBitrate == null ?
                        (conversionTask != null
                                ? String.valueOf(conversionTask.getAudioBitrate())
                                : "128") :
                        outputBitrate;
                String quality = outputQuality;
                EncodingType encodingType = this.encodingType;
                long duration = getIntent().getLongExtra("duration", 0);
                // getCustomSampleRate is null when the rate is unchanged, and getChannelCount is 0
                // for "Original" or unknown text; both tell the processor to keep the source
                // value.
                String sampleRate = getCustomSampleRate();
                int channels = getChannelCount(outputChannels);
                String probeInfo = conversionTask == null ? null : conversionTask.getProbeOutput();
                ProcessingInfo processingInfo = new ProcessingInfo(inputUri, inputPath, outputPath,
                        name, audioBitrate, quality, encodingType,
                        ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, duration, sampleRate,
                        channels, probeInfo);
                processingInfo.setInputFileSize(selectedFiles.get(0).getSize());
                processingInfo.setVolumePercentage(volumeLevel);
                processingInfo.setMetadata(useOriginalMetadata ? null : metadata);

                // A pending-start flag saved by an earlier run counts as an ad already shown, so
                // it skips the interstitial and is logged as "Shown Earlier".
                boolean isRewarded = AppPrefs.isProcessPendingToStart(asContext());
                boolean isFree = User.instance.getType() == User.Type.FREE;
                boolean adReady = isAdIntervalElapsed();


                // The interstitial comes first only for FREE users whose ad interval has elapsed,
                // with no pending flag, when remote config allows it before processing, and not on
                // a first launch where config lets a reward skip it. The job is stored in
                // pendingAction with processingStarted false, and the pending flag is saved so it
                // starts only after the ad step.
                if (isFree && adReady && !isRewarded &&
                        !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext()) && AppConstants.isFirstLaunch)
                        && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(asContext())) {

                    // Send event node
                    Bundle bundle = new Bundle();
                    bundle.putString("EVENT_STATE", "Queued");
                    FirebaseAnalytics
                            .getInstance(asContext())
                            .logEvent("PENDING_PROCESS_EVENT", bundle);

                    AppPrefs.setProcessPendingToStart(asContext(), true);

                    processingStarted = false;
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            processingStarted = true;
                            startSingleProcessing(
                                    ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                                    selectedFiles.get(0),
                                    processingInfo
                            );
                        }
                    };

                    setInterstitialShowing(false);
                    tryShowInterstitial();
                } else {
                    processingStarted = true;
                    pendingAction = null;

                    boolean adShownAlready = isRewarded;
                    Bundle b = new Bundle();
                    b.putString("EVENT_STATE", "Started");
                    if (adShownAlready)
                        b.putString("AD_STATUS", "Shown Earlier");
                    if (AppConstants.isFirstLaunch)
                        b.putString("AD_STATUS", "Watched Rewarded");
                    if (adShownAlready || AppConstants.isFirstLaunch)
                        FirebaseAnalytics.getInstance(asContext())
                                .logEvent("PENDING_PROCESS_EVENT", b);
                    AppConstants.isFirstLaunch = false;

                    startSingleProcessing(
                            ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                            selectedFiles.get(0),
                            processingInfo
                    );
                }

            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                if (!isFinishing()) {
                    hideLoading();
                    showErrorMessage(getString(R.string.try_again_msg_on_fail));
                }
            }
        } else {
            hideLoading();
            showMessage(getString(R.string.please_select_file));
        }
    }

    /**
     * Builds the channel list once per format. An "Original" entry comes first for multi-file
     * selections or when no probe supplied the layout, and it counts as the original choice. Each
     * layout for the format is marked pro for gated users unless it equals the source layout,
     * which instead gets the "original" tag. The first entry matching outputChannels is checked;
     * with no match only subscribers get the first entry checked, otherwise nothing is checked.
     */
    private ArrayList<StreamItem> getChannelOptions() {
        if (channelOptions == null) {
            channelOptions = new ArrayList<>();
            boolean originalSelected = false;
            if (selectedFiles != null && selectedFiles.size() > 1 || isSameOption(originalChannels, "Original")) {
                // The third argument is left blank when the localized "original" string already
                // reads "Original", so the label does not appear twice.
                channelOptions.add(new StreamItem("Original",
                        "",
                        isSameOption("Original", getString(R.string.original)) ? "" : getString(R.string.original),
                        true,
                        ""));
                originalSelected = true;
            }
            for (String option : getChannelLayouts(outputFormat)) {
                StreamItem item = new StreamItem(option, !isSubscribed()
                        && !isWithinBatchLimit() && !isSameOption(option, originalChannels));
                if (!originalSelected && isSameOption(option, originalChannels)) {
                    item.setExtraText(getString(R.string.original));
                }
                channelOptions.add(item);
            }

            boolean channelSet = false;

            for (StreamItem option : channelOptions) {
                if (!channelSet && isSameOption(outputChannels, option.getName())) {
                    option.setChecked(true);
                    channelSet = true;
                }
            }
            if (!channelSet && isSubscribed()) {
                channelOptions.get(0).setChecked(true);
            }
        }
        return channelOptions;
    }

    private void setAudioChannelText(String s) {
        audioChannelSelector.setText(s);
    }

    /**
     * Built on demand for the bitrate dialog; updateBitrateOptions also resets outputBitrate to
     * its suggested default when it runs here.
     */
    private ArrayList<StreamItem> getBitrateOptions() {
        if (bitrateOptions == null || bitrateOptions.isEmpty()) {
            updateBitrateOptions();
        }
        return bitrateOptions;
    }

    private void setBitrateText(String s) {
        bitrateSelector.setText(s);
    }

    /**
     * The "Original" format appears only for several files that are all audio, so each keeps its
     * own format. Each listed format is pro-flagged when the list is first built, so a later
     * unlock must clear those flags itself, as the format reward runnable does. The entry matching
     * outputFormat is checked, or the first entry when none matches.
     */
    private ArrayList<StreamItem> getFormatOptions() {
        if (formatOptions == null) {
            formatOptions = new ArrayList<>();
            if (getSelectedFileCount() > 1 && allFilesAreAudio()) {
                formatOptions.add(new StreamItem("Original",
                        "",
                        isSameOption("Original",
                                getString(R.string.original)) ? "" : getString(R.string.original),
                        true,
                        ""));
            }
            for (String option : supportedOutputFormats)
                formatOptions.add(new StreamItem(option, isPremiumFormat(option)));


            boolean isSame = false;
            for (StreamItem option : formatOptions) {
                if (!isSame && isSameOption(outputFormat, option.getName())) {
                    option.setChecked(true);
                    isSame = true;
                }
            }

            if (!isSame)
                formatOptions.get(0).setChecked(true);
        }
        return formatOptions;
    }

    /**
     * Dropping the cache forces a rebuild for the new format. If nothing ends up checked,
     * outputChannels becomes null, and getChannelCount later turns that into 0.
     */
    private void resetChannels() {
        channelOptions = null;
        Pair<String, Integer> selectedOption = findSelectedOption(getChannelOptions());
        outputChannels = selectedOption.getFirst();
        setAudioChannelText(outputChannels);
    }

    /**
     * Quality levels 0 to 9, with hints at 0 (high), 5 (medium) and 9 (low); level 0 is the
     * default and is built as the checked entry. outputQuality is reset to "0" only when the list
     * is first built; later VBR picks go through selectVbr or applyQualitySelection.
     */
    private ArrayList<StreamItem> getQualityOptions() {
        if (qualityOptions == null) {
            qualityOptions = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                switch (i) {
                    case 0:
                        qualityOptions.add(new StreamItem(String.valueOf(i),
                                "",
                                "",
                                true,
                                " ( " + getString(R.string.high_quality_hint) + " )"));
                        break;
                    case 5:
                        qualityOptions.add(new StreamItem(String.valueOf(i),
                                "",
                                "",
                                false,
                                " ( " + getString(R.string.medium_quality_hint) + " )"));
                        break;
                    case 9:
                        qualityOptions.add(new StreamItem(String.valueOf(i),
                                "",
                                "",
                                false,
                                " ( " + getString(R.string.low_quality_hint) + " )"));
                        break;
                    default:
                        qualityOptions.add(new StreamItem(String.valueOf(i)));
                }
            }
            outputQuality = qualityOptions.get(0).getName();
        }
        return qualityOptions;
    }

    /**
     * Showing the compression group also decides whether the bitrate or the quality row is visible
     * for the current encoding type.
     */
    private void setCompressVisible(boolean b) {
        compressGroup.setVisibility(b ? View.VISIBLE : View.GONE);
        if (b) {
            updateEncodingGroups();
        }
    }

    private ArrayList<StreamItem> getSampleRateOptions() {
        if (sampleRateOptions == null || sampleRateOptions.isEmpty()) {
            updateSampleRateOptions();
        }
        return sampleRateOptions;
    }

    private void setFormatText(String s) {
        formatSelector.setText(s);
    }

    /**
     * Per-file ProcessingInfo for batch jobs, using the same settings fields as startConversion.
     * outputBitrate is passed as is, so in SIMPLE mode it is null here and there is no probe-based
     * fallback.
     */
    private ProcessingInfo createProcessingInfo(Uri inputUri,
                                                String inputPath,
                                                String outputPath,
                                                String name, long duration) {
        ProcessingInfo processingInfo = new ProcessingInfo(inputUri, inputPath, outputPath,
                name, outputBitrate, outputQuality, encodingType,
                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, duration,
                getCustomSampleRate(), getChannelCount(outputChannels),
                conversionTask == null ? null : conversionTask.getProbeOutput());
        processingInfo.setVolumePercentage(volumeLevel);
        processingInfo.setMetadata(useOriginalMetadata ? null : metadata);
        return processingInfo;
    }

    /**
     * SIMPLE matches neither branch, so both rows keep their current visibility; the compress
     * group that holds them is hidden in that mode anyway.
     */
    private void updateEncodingGroups() {
        if (encodingType == EncodingType.CBR) {
            bitrateGroup.setVisibility(View.VISIBLE);
            qualityGroup.setVisibility(View.GONE);
        } else if (encodingType == EncodingType.VBR) {
            bitrateGroup.setVisibility(View.GONE);
            qualityGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quality choices are never gated, so a confirm applies straight away.
     */
    private View.OnClickListener createQualityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog dialog = new BottomListDialog();
                Bundle args = createOptionsBundle(getResources().getString(R.string.quality), false, "");
                args.putSerializable("data", getQualityOptions());
                dialog.setArguments(args);
                dialog.setListener(new OptionPickerListener() {

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 0;
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean isAll) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {

                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selected) {
                        String value = findSelectedOption(selected).getFirst();
                        applyQualitySelection(selected, value);
                    }
                });
                if (AppHelper.isContextAlive(asContext(), null))
                    dialog.show(getSupportFragmentManager(), "QUALITY_FRAGMENT");
            }
        };
    }

    private void setQualityText(String s) {
        qualitySelector.setText(s);
    }

    /**
     * Returns null, meaning keep the source rate, when the choice is "Original" or equals the
     * probed rate. Example: source 44100 with 44100 chosen gives null; 22050 chosen gives "22050".
     */
    private String getCustomSampleRate() {
        if (!isSameOption(outputSampleRate, "Original")
                && !isSameOption(outputSampleRate, originalSampleRate)) {
            return outputSampleRate;
        }
        return null;
    }

    private void setSampleRateText(String s) {
        sampleRateSelector.setText(s);
    }

    /**
     * A gated user choosing a rate other than "Original" or the source rate first sees the checks
     * reset to the current rate, then the prompt; unlocking hides the badge, sets
     * sampleRateUnlocked, checks the chosen entry again by its captured index and applies it.
     */
    private View.OnClickListener createSampleRateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog dialog = new BottomListDialog();
                Bundle args = createOptionsBundle(getResources().getString(R.string.sample_rate), false, "");
                args.putSerializable("data", getSampleRateOptions());
                dialog.setArguments(args);
                dialog.setListener(new OptionPickerListener() {

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 0;
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean isAll) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {

                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selected) {
                        Pair<String, Integer> selectedPair = findSelectedOption(selected);
                        String value = selectedPair.getFirst();
                        int index = selectedPair.getSecond();
                        if (!isSubscribed()
                                && !isWithinBatchLimit() && !sampleRateUnlocked &&
                                !isSameOption(value, "Original") &&
                                !isSameOption(value, originalSampleRate)) {
                            markSelected(selected, outputSampleRate, null);
                            showPremiumDialog(getString(R.string.premium_sample_rate_selection), "audio_sample_rate", RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()), new Runnable() {
                                @Override
                                public void run() {
                                    sampleRatePro.setVisibility(View.GONE);
                                    sampleRateUnlocked = true;
                                    markSelected(selected, selected.get(index).getName(), null);
                                    applySampleRateSelection(selected, value);
                                }
                            }, null);
                            return;
                        }

                        applySampleRateSelection(selected, value);
                    }
                });
                if (AppHelper.isContextAlive(asContext(), null))
                    dialog.show(getSupportFragmentManager(), "SAMPLE_RATE_FRAGMENT");
            }
        };
    }

    /**
     * Checks each item whose name matches selectedText case-insensitively and unchecks the rest,
     * tagging any item that matches strikeThroughText as "original". A null selectedText leaves
     * the list untouched. The gated listeners use this to put the check back on the current value
     * before showing a prompt.
     */
    private ArrayList<StreamItem> markSelected(ArrayList<StreamItem> items,
                                               String selectedText,
                                               String strikeThroughText) {
        if (items == null) return null;
        if (selectedText == null) return items;
        for (int i = 0; i < items.size(); i++) {
            String name = items.get(i) != null ? items.get(i).getName() : "";
            items.get(i).setChecked(isSameOption(name, selectedText));
            if (isSameOption(name, strikeThroughText))
                items.get(i).setExtraText(
                        getResources().getString(R.string.original));
        }
        return items;
    }

    private int getSelectedFileCount() {
        if (selectedFiles != null) {
            return selectedFiles.size();
        }
        return 0;
    }

    /**
     * Shown as a percentage; the seek bar's progress is used as the percent value, and 100 is the
     * reset default.
     */
    private void setVolumeText(String s) {
        volumeSelector.setText(String.format(Locale.US, "%s%%", s));
    }

    /**
     * Returns the first checked item's name and index, or (null, 0) when nothing is checked, so
     * callers then get a null value and index 0.
     */
    private Pair<String, Integer> findSelectedOption(ArrayList<StreamItem> items) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isChecked())
                    return new Pair<>(items.get(i).getName(), i);
            }
        }
        return new Pair<>(null, 0);
    }

    /**
     * Channel layouts each format offers: ogg, m4b, wav, m4a (including the "aac (.m4a)" label),
     * opus and flac up to 7.1; ac3 up to 5.1; everything else, and "Original", only mono and
     * stereo. A name that is not a FileFormat constant, or null, yields an empty list.
     */
    private ArrayList<String> getChannelLayouts(String format) {
        if (isSameOption(format, "Original"))
            return new ArrayList<>(Arrays.asList("Mono", "Stereo"));
        FileFormat f = null;
        try {
            if (isSameOption(format, "aac (.m4a)")) {
                f = FileFormat.M4A;
            } else {
                f = FileFormat.valueOf(format.toUpperCase(Locale.US));
            }
        } catch (Exception e) {
        }
        if (f == null) {
            return new ArrayList<String>() {
            };
        } else {
            switch (f) {
                case OGG:
                case M4B:
                case WAV:
                case M4A:
                case OPUS:
                case FLAC:
                    return new ArrayList<>(Arrays.asList("Mono", "Stereo", "5.1", "7.1"));
                case AC3:
                    return new ArrayList<>(Arrays.asList("Mono", "Stereo", "5.1"));
                default:
                    return new ArrayList<>(Arrays.asList("Mono", "Stereo"));
            }
        }
    }

    /**
     * Tapping the volume label shows or hides the seek bar; the value itself changes only through
     * the bar.
     */
    private View.OnClickListener createVolumeToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                volumeSeekBar.setVisibility(volumeSeekBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        };
    }

    /**
     * Every progress change, from the user or from code, writes the new level straight into
     * volumeLevel.
     */
    private SeekBar.OnSeekBarChangeListener createVolumeSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setVolume(String.valueOf(i));
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }

    /**
     * True while queued processes plus this selection fit within AppConstants.getVisibleTaskCount;
     * while it holds, the premium gates are lifted for free users. Example: 1 queued plus 2
     * selected against a limit of 3 gives true; a third selected file makes it false.
     */
    private boolean isWithinBatchLimit() {
        return BatchProcessManager.getInstance().getProcessCount() + getSelectedFileCount() <= AppConstants.getVisibleTaskCount();
    }

    private void hideFileList() {
        cutterLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * The ad view is built 250 ms later on the UI handler, after bindViews has returned, and the
     * remove-ad button is shown with it.
     */
    private void loadAdDelayed() {
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoader2 = new AdLoader(asContext(), adHolderLayout, AudioConverterActivity.this);
                adHolderLayout.setVisibility(View.VISIBLE);
                removeAdButton.setVisibility(View.VISIBLE);
                showAd();
            }
        }, 250);
    }

    /**
     * Uses this activity as lifecycle owner, so badge updates run only while it is active; they
     * take effect only after isInitialized is set.
     */
    private void observeUserType2() {
        User.instance.observe(this, userType -> onUserTypeChanged2(userType));
    }

    /**
     * Several files that are all audio keep their own formats ("Original"); several files, or any
     * non-audio file, default to mp3; a single audio file keeps the value getFileNameFor gives for
     * it, with aac and m4a shown as "aac (.m4a)". An empty selection counts as all audio.
     */
    private void initOutputFormat() {
        if (getSelectedFileCount() > 1 && allFilesAreAudio()) {
            outputFormat = "Original";
        } else if (getSelectedFileCount() > 1 || !allFilesAreAudio()) {
            outputFormat = FileFormat.MP3.name().toLowerCase(Locale.US);
        } else {
            outputFormat = getFileNameFor(inputFileName);
            if (isSameOption(outputFormat, "aac") || isSameOption(outputFormat, "m4a")) {
                outputFormat = "aac (.m4a)";
            }
        }
        setFormatText(outputFormat);
    }

    /**
     * Runs once per load from the loader callback. Pro badges start hidden for subscribers or
     * selections within the batch limit, and every selector gets its dialog listener.
     * isInitialized is set last, so onResume and the user-type observer leave the badges alone
     * until these views exist.
     */
    private void bindViews() {
        cutterLayout = findViewById(R.id.cutterUi);
        recyclerView = findViewById(R.id.recyclerView);
        formatSelector = findViewById(R.id.tv_format_selector);
        audioChannelSelector = findViewById(R.id.tv_audio_channel_selector);
        sampleRateSelector = findViewById(R.id.tv_sample_rate_selector);
        volumeSelector = findViewById(R.id.tv_volume_selector);
        volumeSeekBar = findViewById(R.id.volume_seekbar);
        bitrateSelector = findViewById(R.id.tv_bitrate_selector);
        qualitySelector = findViewById(R.id.tv_quality_selector);
        metadataSelector = findViewById(R.id.tv_metadata_selector);
        sampleRatePro = findViewById(R.id.sample_rate_pro);
        audioChannelPro = findViewById(R.id.audio_channel_pro);
        editMetadataPro = findViewById(R.id.edit_metadata_pro);
        sampleRatePro.setVisibility(isSubscribed()
                || isWithinBatchLimit() ? View.GONE : View.VISIBLE);
        audioChannelPro.setVisibility(isSubscribed() || isWithinBatchLimit() ? View.GONE : View.VISIBLE);


        editMetadataPro.setVisibility(isSubscribed() || isWithinBatchLimit() ? View.GONE : View.VISIBLE);
        encodingTypeGroup = findViewById(R.id.rg_encoding_type);
        convertButton = findViewById(R.id.convert_btn);
        cbrButton = findViewById(R.id.rb_cbr);
        RadioButton vbrButton = findViewById(R.id.rb_vbr);
        compressGroup = findViewById(R.id.compress_group);
        bitrateGroup = findViewById(R.id.bitrate_group);
        qualityGroup = findViewById(R.id.quality_group);
        compressSwitch = findViewById(R.id.compress_switch);

        formatSelector.setOnClickListener(createFormatClickListener());
        audioChannelSelector.setOnClickListener(createChannelClickListener());
        sampleRateSelector.setOnClickListener(createSampleRateClickListener());
        volumeSelector.setOnClickListener(createVolumeToggleListener());
        volumeSeekBar.setOnSeekBarChangeListener(createVolumeSeekListener());
        bitrateSelector.setOnClickListener(createBitrateClickListener());
        qualitySelector.setOnClickListener(createQualityClickListener());
        metadataSelector.setOnClickListener(createMetadataClickListener());
        compressSwitch.setOnCheckedChangeListener(createEncodingSwitchListener());
        encodingTypeGroup.setOnCheckedChangeListener(this);
        convertButton.setOnClickListener(this);
        try {
            getSupportActionBar().setTitle(inputFileName);
        } catch (Exception e) {
        }
        if (!isSubscribed() && !isAdFree()) {
            adHolderLayout = showAdHolder();
            loadAdDelayed();
        }
        isInitialized = true;
    }

    private void resetVolume() {
        volumeLevel = "100";
        setVolumeText("100");
    }

    /**
     * Keeps the latest status reported by the processor; onCancelRequested sets it back to IDEAL.
     */
    @Override
    public void onStatusChanged(ProcessingStatus status) {
        processingStatus = status;
    }

    /**
     * Retry step for the probe: while no result has arrived and fewer than batchSize attempts were
     * made, it counts the attempt, adds the current log message and queue state to the extraction
     * reporter, stops the probe and starts it again, which schedules this runnable once more. It
     * must exist before initProcessor runs, which is why onCreate builds it first.
     */
    private void createProgressRunnable() {
        progressCallback = new Runnable() {
            @Override
            public void run() {
                if (!isBatchMode && completedCount < batchSize && conversionTask != null) {
                    completedCount++;
                    FileExtractionReporter.getInstance().setRetryCount(completedCount);
                    FileExtractionReporter.getInstance().appendErrorLog(
                            FFmpegKitUseCase.getInstance().getCurrentLogMessage());
                    FileExtractionReporter.getInstance().appendFFmpegStatus(
                            FFmpegKitUseCase.getInstance().isFFmpegRunning(),
                            FFmpegKitUseCase.getInstance().getQueueSize()
                    );
                    conversionTask.stop();
                    startProgressTracking();
                }
            }
        };
    }

    /**
     * FLAC and WAV output cannot be compressed; a null format, "Original" and every other format
     * can.
     */
    private boolean supportsCompression() {
        return outputFormat == null ||
                (!outputFormat.equalsIgnoreCase("flac")
                        && !outputFormat.equalsIgnoreCase("wav"));
    }

    /**
     * Only m4b is premium, and only for users who are not subscribed, are over the batch limit and
     * have not unlocked formats.
     */
    private boolean isPremiumFormat(String format) {
        return
                !isSubscribed() && !isWithinBatchLimit() &&
                        !formatUnlocked && format.equalsIgnoreCase("m4b");
    }

    private boolean isPremiumOption(StreamItem option) {
        return option.isPro();
    }

    /**
     * Null-safe, case-insensitive match; two nulls count as equal, and null never equals a
     * non-null value.
     */
    private boolean isSameOption(String value, String compare) {
        if (value == null)
            return compare == null;
        else
            return value.equalsIgnoreCase(compare);
    }

    /**
     * Only hides badges, never shows them again; the same checks run in onResume. Does nothing
     * before bindViews has finished.
     */
    private void onUserTypeChanged2(User.Type type) {
        if (!isInitialized) return;
        if (isSubscribed() || channelUnlocked || isWithinBatchLimit()) {
            if (audioChannelPro != null)
                audioChannelPro.setVisibility(View.GONE);
        }

        if (isSubscribed()
                || sampleRateUnlocked || isWithinBatchLimit()) {
            if (sampleRatePro != null)
                sampleRatePro.setVisibility(View.GONE);
        }

        if (isSubscribed() || metadataUnlocked || isWithinBatchLimit()) {
            if (editMetadataPro != null)
                editMetadataPro.setVisibility(View.GONE);
        }

    }

    /**
     * The apply* methods keep the confirmed list as the new cache and the chosen name as the
     * output value, then update the label.
     */
    private void applyChannelSelection(ArrayList<StreamItem> selected, String value) {
        channelOptions = selected;
        outputChannels = value;
        setAudioChannelText(value);
    }

    private void applyBitrateSelection(ArrayList<StreamItem> selected, String value) {
        bitrateOptions = selected;
        outputBitrate = value;
        setBitrateText(outputBitrate);
    }

    /**
     * Rebuilding the bitrate list also resets outputBitrate to the suggested default for the
     * current format and rate.
     */
    private void selectCbr() {
        encodingType = EncodingType.CBR;
        updateBitrateOptions();
        updateEncodingGroups();
    }

    /**
     * Pauses playback first so preview audio stops. When the quota for this many files is used up,
     * the purchase prompt may offer a reward only if both config flags allow it; the & evaluates
     * both calls. The reward raises the active task count by the configured factor but does not
     * start the conversion, so the user presses convert again.
     */
    private void startConvert() {
        super.pausePlayback();
        autoStart = true;
        if (!AppHelper.canProcessWithinQuota(this, selectedFiles.size())) {
            showPurchasePrompt(RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()) &
                            RemoteConfigManager.getInstance().isCanRewardBatchProcess(asContext()),
                    true, false,
                    getString(R.string.limit_crossed_msg,
                            BatchProcessManager.getInstance().getProcessCount()), "",
                    "batch_processing", new RewardCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onWatchAd() {
                            FirebaseAnalytics.getInstance(asContext())
                                    .logEvent("BATCH_PROCESS_REWARD_REQUESTED", new Bundle());
                            rewardedAdManager.setRewardAction(new Runnable() {
                                @Override
                                public void run() {
                                    AppConstants.isProcessing = true;
                                    AppConstants.setActiveTaskCount(AppConstants.getActiveTaskCount() +
                                            RemoteConfigManager.getInstance().getBatchLimitIncreaseFactor(asContext()));
                                    FirebaseAnalytics.getInstance(asContext())
                                            .logEvent("BATCH_PROCESS_REWARDED", new Bundle());
                                }
                            });
                            rewardedAdManager.showAd(asContext());
                        }
                    });
        } else {
            // Passes the converter type's lowercase name as the key, then records the current
            // duration in durationMs.
            processSelectedFile(
                    ProcessorsFactory.ProcessorType.AUDIO_CONVERTER.name().toLowerCase(Locale.US));
            durationMs = getDuration();
        }

    }

    /**
     * The editor's second flag is true only when original tags are kept and the selection is not
     * exactly one file; the third marks multi-file editing. onSave replaces both the metadata and
     * the keep-original choice. The dialog is skipped once instance state is saved, since a
     * fragment transaction at that point would throw.
     */
    private void openMetadataEditor() {
        FirebaseAnalytics.getInstance(asContext())
                .logEvent("AUDIO_CONVERT_EDIT_METADATA", new Bundle());
        MetadataEditFragment fragment = MetadataEditFragment.newInstance(
                metadata, useOriginalMetadata && getSelectedFileCount() != 1,
                getSelectedFileCount() > 1);
        fragment.setListener(new MetadataEditFragment.MetadataEditListener() {
            @Override
            public void onSave(Metadata2 newMetadata, boolean saveAsOriginalValue) {
                useOriginalMetadata = saveAsOriginalValue;
                metadata = newMetadata;
                fragment.dismiss();
            }

            @Override
            public void onCancel() {
                fragment.dismiss();
            }
        });
        if (AppHelper.isContextAlive(asContext(), null) && !getSupportFragmentManager().isStateSaved())
            fragment.show(getSupportFragmentManager(), "METADATA_FRAGMENT");
    }


    /**
     * Applies a new format and cascades: when compression is on but the format cannot be
     * compressed, a notice is shown and the group hidden while encodingType is left as it is. The
     * sample-rate list is rebuilt next, which may also rebuild bitrates, and the channel list
     * last, because both depend on the format.
     */
    private void applyFormatSelection(ArrayList<StreamItem> selected, String value) {
        formatOptions = selected;
        outputFormat = value;
        setFormatText(outputFormat);
        if (encodingType != EncodingType.SIMPLE
                && !supportsCompression()) {
            AppHelper.showMessageDialog(asContext(), getString(R.string.attention),
                    getString(R.string.compression_unavailable_acon), false, null);
            setCompressVisible(false);
        } else if (encodingType != EncodingType.SIMPLE) {
            setCompressVisible(true);
        }
        updateSampleRateOptions();
        resetChannels();
    }

    private void applyQualitySelection(ArrayList<StreamItem> selected, String value) {
        qualityOptions = selected;
        outputQuality = value;
        setQualityText(outputQuality);
    }

    /**
     * The extension is the text after the last dot, lowercased; a name without a dot is checked as
     * a whole, since lastIndexOf gives -1 and the substring starts at 0. Example: "song.FLAC"
     * passes; "clip.mkv" does not. No files at all counts as true.
     */
    private boolean allFilesAreAudio() {
        if (selectedFiles != null) {
            for (FilterOption file : selectedFiles) {
                int index = file
                        .getFileName()
                        .lastIndexOf(".") + 1;
                String ext = file
                        .getFileName()
                        .substring(index);
                if (!supportedInputFormats.contains(ext.toLowerCase(Locale.US)))
                    return false;
            }
        }
        return true;
    }

    private void applySampleRateSelection(ArrayList<StreamItem> selected, String value) {
        sampleRateOptions = selected;
        outputSampleRate = value;
        setSampleRateText(outputSampleRate);
        // Bitrates are rebuilt in CBR or VBR mode, which also overwrites outputBitrate. SIMPLE
        // mode keeps outputBitrate null so the source bitrate is used.
        if (encodingType != EncodingType.SIMPLE)
            updateBitrateOptions();
    }

    private boolean isAdFree() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    /**
     * Posts the retry runnable adInterval later and then starts the probe on the current URI and
     * duration; without a URI neither happens and no retry is scheduled.
     */
    private void startProgressTracking() {
        if (mediaUri != null) {
            getUiHandler().postDelayed(progressCallback, adInterval);
            conversionTask.start(new ProcessingInfo(mediaUri, getDuration()));
        }
    }

    /**
     * VBR always restarts at quality 0, the highest, taken from the quality list.
     */
    private void selectVbr() {
        encodingType = EncodingType.VBR;
        ArrayList<StreamItem> q = getQualityOptions();
        outputQuality = q.get(0).getName();
        updateEncodingGroups();
    }

    /**
     * The gate uses the pro flag stored on the cached channel list at the confirmed index, and
     * skips the source layout, subscribers and an earlier unlock. A gated pick resets the checks
     * to the current channels and shows the prompt; unlocking clears every pro flag, checks the
     * chosen entry again and applies it.
     */
    private View.OnClickListener createChannelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog dialog = new BottomListDialog();
                Bundle args = createOptionsBundle(getResources().getString(R.string.audio_channel), false, "");
                args.putSerializable("data", getChannelOptions());
                dialog.setArguments(args);
                dialog.setListener(new OptionPickerListener() {

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 0;
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean isAll) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {

                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selected) {
                        Pair<String, Integer> selectedPair = findSelectedOption(selected);
                        String value = selectedPair.getFirst();
                        int index = selectedPair.getSecond();
                        if (!isSameOption(value, originalChannels)
                                && isPremiumOption(getChannelOptions().get(index))
                                && !isSubscribed()
                                && !channelUnlocked) {
                            markSelected(selected, outputChannels, null);
                            showPremiumDialog(getString(R.string.premium_audio_channel_selection), "audio_channel", RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()), new Runnable() {
                                @Override
                                public void run() {
                                    channelUnlocked = true;
                                    audioChannelPro.setVisibility(View.GONE);
                                    for (StreamItem item : selected) item.setPro(false);
                                    markSelected(selected, selected.get(index).getName(), null);
                                    applyChannelSelection(selected, value);
                                }
                            }, null);
                            return;
                        }

                        applyChannelSelection(selected, value);
                    }
                });
                if (AppHelper.isContextAlive(asContext(), null))
                    dialog.show(getSupportFragmentManager(), "AUDIO_CHANNEL_FRAGMENT");
            }
        };
    }

    private void setVolume(String level) {
        volumeLevel = level;
        setVolumeText(level);
    }

    /**
     * Maps the layout label to a channel count: mono 1, stereo 2, 5.1 gives 6, 7.1 gives 8. Any
     * other label, including "Original", returns 0, and a null label throws on toLowerCase and
     * also ends up as 0.
     */
    private int getChannelCount(String channelText) {
        try {
            switch (channelText.toLowerCase()) {
                case "mono":
                    return 1;
                case "stereo":
                    return 2;
                case "5.1":
                    return 6;
                case "7.1":
                    return 8;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // channelText is not defined
        }
        return 0;
    }

    /**
     * Turning compression off returns to SIMPLE, so startConversion falls back to the source
     * bitrate.
     */
    private void resetEncoding() {
        outputBitrate = null;
        outputQuality = null;
        encodingType = EncodingType.SIMPLE;
    }

    private boolean isSubscribed() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    /**
     * Bitrate picks are not gated; getBitrateOptions rebuilds the list only when it is empty or
     * null.
     */
    private View.OnClickListener createBitrateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog dialog = new BottomListDialog();
                Bundle args = createOptionsBundle(getResources().getString(R.string.bitrate), false, "");
                args.putSerializable("data", getBitrateOptions());
                dialog.setArguments(args);
                dialog.setListener(new OptionPickerListener() {

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 0;
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean isAll) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {

                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selected) {
                        String value = findSelectedOption(selected).getFirst();
                        applyBitrateSelection(selected, value);
                    }
                });
                if (AppHelper.isContextAlive(asContext(), null))
                    dialog.show(getSupportFragmentManager(), "BITRATE_FRAGMENT");
            }
        };
    }

    /**
     * Loads the picked files in the background, and everything else depends on the result.
     * onLoaded uses the first file as the preview and probe target, starts in SIMPLE mode, binds
     * the views, then applies the defaults. Remote config can hide the player area entirely;
     * otherwise one file shows the cutter and several show the reorderable list. A load error
     * offers a dialog whose positive button closes the screen.
     */
    private void loadSelectedFiles() {
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        MediaInfoLoader loader = new MediaInfoLoader();
        loader.setCallback(new MediaInfoLoader.MediaInfoCallback() {

            @Override
            public void onLoaded(ArrayList<FilterOption> data) {
                selectedFile = data.get(0);
                mediaUri = Uri.parse(data.get(0).getUriString());
                selectedFiles = data;
                inputFileName = selectedFile.getFileName();
                processorsFactory = new ProcessorsFactory(asContext(), ffmpegResponseHandler);
                encodingType = EncodingType.SIMPLE;
                bindViews();
                bindBatchViews();
                initDefaults();
                if (!RemoteConfigManager.getInstance().isCanShowPlayerInAudioConverter(asContext()))
                    hideFileList();
                else if (getSelectedFileCount() == 1)
                    showCutterUi();
                else
                    showFileList();
            }

            @Override
            public void onError(Throwable error) {
                FirebaseCrashlytics.getInstance().recordException(error);
                hideLoading();
                AppHelper.showMessageDialog(asContext(), getString(R.string.attention),
                        getString(R.string.no_file_selected_error_msg), false,
                        new DialogCallback() {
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
        loader.load(asContext());
    }

    /**
     * Ogg bitrates allowed for each sample rate. A non-numeric rate such as "Original" parses to 0
     * and falls to the full default list. Example: 16000 Hz allows 32 to 96 kbps, and 44100 or
     * 48000 allows 48 to 224.
     */
    private int[] getOggBitrates() {
        int sampleRate = 0;
        try {
            sampleRate = Integer.parseInt(outputSampleRate);
        } catch (Exception e) {
        }
        switch (sampleRate) {
            case 8000:
                return new int[]{32};
            case 11025:
            case 12000:
                return new int[]{32, 48};
            case 16000:
                return new int[]{32, 48, 56, 64, 80, 96};
            case 22050:
            case 24000:
                return new int[]{32, 48, 56, 64, 80};
            case 32000:
                return new int[]{48, 56, 64, 80, 96, 112, 128, 160};
            case 44100:
            case 48000:
                return new int[]{48, 56, 64, 80, 96, 112, 128, 160, 192, 224};
            default:
                return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192,
                        224, 256, 320};
        }
    }

    /**
     * Without a probe (batch mode) both the source and output layout become "Original".
     */
    private void initChannels() {
        originalChannels = conversionTask == null ? "Original" : conversionTask.getAudioChannels();
        outputChannels = originalChannels;
    }

    /**
     * Ascending bitrate choices for the current format; updateBitrateOptions reverses them so the
     * highest comes first. AC3 reaches 640, Opus 510, Ogg depends on the sample rate, and the rest
     * stop at 320.
     */
    private int[] getBitrateChoices() {
        FileFormat format = BaseProcessor.parseAudioFormat(outputFormat);
        switch (format) {
            case AC3:
                return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224,
                        256, 320, 448, 640};
            case OPUS:
                return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224,
                        256, 320, 448, 510};
            case OGG:
                return getOggBitrates();
            default:
                return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224,
                        256, 320};
        }
    }

    /**
     * Without a probe the sample rate is "Original", which getCustomSampleRate turns into null so
     * each source keeps its own rate.
     */
    private void initSampleRate() {
        originalSampleRate =
                conversionTask == null ?
                        "Original" : conversionTask.getSampleRateText();
        outputSampleRate = originalSampleRate;
    }

    /**
     * Options for BottomListDialog: a titled radio list with dividers; every caller here passes no
     * delete button and empty delete text.
     */
    private Bundle createOptionsBundle(String title, boolean showDeleteButton, String deleteText) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("ismultiple", true);
        args.putBoolean("divider", true);
        args.putBoolean("endline", false);
        args.putBoolean("radiobutton", true);
        args.putBoolean("deletebutton", showDeleteButton);
        args.putString("deletetext", deleteText);
        return args;
    }

    private void initMetadata() {
        metadata = conversionTask == null ? new Metadata2() : conversionTask.getMediaInfo();
    }

    /**
     * Switching on goes to CBR: if the CBR radio is already checked, checking it again would not
     * fire the group listener, so selectCbr is called directly; otherwise checking it triggers
     * onCheckedChanged, which calls it. Formats that cannot be compressed get a notice and the
     * group stays hidden. Switching off hides the group and returns to SIMPLE with no bitrate or
     * quality.
     */
    private CompoundButton.OnCheckedChangeListener createEncodingSwitchListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (cbrButton.isChecked()) selectCbr();
                    else cbrButton.setChecked(true);

                    if (!supportsCompression()) {
                        AppHelper.showMessageDialog(asContext(), getString(R.string.attention),
                                getString(R.string.compression_unavailable_acon), false, null);
                        setCompressVisible(false);
                    } else {
                        setCompressVisible(true);
                    }
                } else {
                    setCompressVisible(false);
                    resetEncoding();
                }
            }
        };
    }

    /**
     * The adapter shows the same selectedFiles list, reports reorder events to this activity as
     * marker, and the touch helper enables drag-to-reorder.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(asContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        RearrangeableListAdapter adapter =
                new RearrangeableListAdapter(asContext());
        adapter.setItems(selectedFiles);
        adapter.setMarker(this);
        recyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback =
                new ItemMoveCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * A single file (or an empty selection) gets the player and the probe, which fills the
     * settings when it finishes; several files skip probing and fill the labels at once with
     * "Original" placeholders and a null bitrate.
     */
    private void initDefaults() {
        initOutputFormat();
        resetVolume();
        if (selectedFiles == null || selectedFiles.size() <= 1) {
            initPlayer();
            initProcessor();
        } else {
            hideLoading();
            getSupportActionBar().setTitle(getString(R.string.audio_converter));
            initMetadata();
            initSampleRate();
            initChannels();
            getQualityOptions();
            setAudioChannelText(outputChannels);
            setSampleRateText(outputSampleRate);
            setBitrateText(outputBitrate);
            setQualityText(outputQuality);
        }
    }

    /**
     * Default MP3 bitrate by sample rate: 32 kbps up to 12000 Hz, 48 at 16000, 64 at 22050 and
     * 24000, 96 at 32000, and 128 for everything else, including 44100 and 48000.
     */
    private int getMp3Bitrate(int sampleRate) {
        switch (sampleRate) {
            case 8000:
            case 11025:
            case 12000:
                return 32;
            case 16000:
                return 48;
            case 22050:
            case 24000:
                return 64;
            case 32000:
                return 96;
            default:
                return 128;
        }
    }

    /**
     * Rebuilds the sample-rate list for the current format. AAC, FLAC and WAV offer up to 96000,
     * Opus only its five native rates, and the rest up to 48000. Multi-file selections get
     * "Original" first, already chosen. Otherwise the source rate is chosen and tagged when it is
     * offered; if not, the first and highest rate is chosen. Example: a 44100 source converted to
     * opus falls back to 48000.
     */
    private void updateSampleRateOptions() {
        final int[] sampleRates;
        int ac3BitrateMin = getAc3Bitrate();
        if (outputFormat != null && (outputFormat.equalsIgnoreCase("m4a")
                || outputFormat.equalsIgnoreCase("aac (.m4a)")
                || outputFormat.equalsIgnoreCase("aac") || outputFormat.equalsIgnoreCase("flac")
                || outputFormat.equalsIgnoreCase("wav")))
            sampleRates = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                    11025, 12000, 8000}; // AAC, FLAC, WAV
        else if (outputFormat != null && outputFormat.equalsIgnoreCase("opus"))
            sampleRates = new int[]{48000, 24000, 16000, 12000, 8000}; // Opus
        else
            sampleRates = new int[]{48000, 44100, 32000, 24000, 22050, 16000, 11025,
                    12000, 8000};  // MP3, Vorbis and the rest
        sampleRateOptions = new ArrayList<>();
        boolean selectionDone = false;
        if (getSelectedFileCount() > 1) {
            sampleRateOptions.add(new StreamItem("Original",
                    "",
                    isSameOption("Original",
                            getString(R.string.original)) ? "" : getString(R.string.original),
                    true, ""));
            selectionDone = true;
        }
        for (int rate : sampleRates) {
            // Drops rates below the AC3 minimum from getAc3Bitrate; for other formats the minimum
            // is -1 and every rate passes.
            if (rate < ac3BitrateMin) {
                continue;
            }
            if (rate > 500000) {
                continue;
            }

            StreamItem item = new StreamItem(String.valueOf(rate));
            if (!selectionDone && isSameOption(originalSampleRate, String.valueOf(rate))) {
                outputSampleRate = String.valueOf(rate);
                item.setChecked(true);
                item.setExtraText(getString(R.string.original));
                selectionDone = true;
            }
            sampleRateOptions.add(item);
        }
        if (!selectionDone) {
            outputSampleRate = sampleRateOptions.get(0).getName();
            sampleRateOptions.get(0).setChecked(true);
        }
        setSampleRateText(outputSampleRate);
        // The bitrate list depends on format and rate, so CBR output rebuilds it, which also
        // resets outputBitrate.
        if (supportsCompression() && encodingType == EncodingType.CBR) {
            updateBitrateOptions();
        }
    }

    /**
     * Rebuilds the list from highest to lowest and checks the index from getBitrate, so any
     * earlier manual bitrate pick is replaced by the suggested default.
     */
    private void updateBitrateOptions() {
        bitrateOptions = new ArrayList<>();
        int[] bitrateChoices = getBitrateChoices();
        for (int i = bitrateChoices.length - 1; i >= 0; i--) {
            bitrateOptions.add(new StreamItem(String.valueOf(bitrateChoices[i])));
        }

        int selectedOptionIndex = getBitrate();
        bitrateOptions.get(selectedOptionIndex).setChecked(true);
        outputBitrate = bitrateOptions.get(selectedOptionIndex).getName();
        setBitrateText(outputBitrate);
    }

    /**
     * Called when all processing is done: closes the progress state as finished and then shares
     * the output and marks the pending ads.
     */
    @Override
    public void onAllDone() {
        super.finishProcessing(true);
        onProcessSuccess();
    }

    /**
     * Queues one batch job per selected file. Each output name drops the extension, and the output
     * extension is the input's own (mp3 when there is none) for "Original", m4a for the "aac
     * (.m4a)" label, and otherwise the chosen format. With generateAutoName each file keeps its
     * own sanitized base name; otherwise the typed name is used. A file whose job fails to build
     * is skipped after printing the error, so the rest still queue.
     */
    @Override
    protected void onPendingResult(String fileName, boolean generateAutoName) {

        for (FilterOption option : selectedFiles) {
            String inputExt = FileFormat.MP3.name().toLowerCase(Locale.US);
            String inputFileName;
            String outputExtension;
            int fileNameDotExtensionIndex = option.getFileName().lastIndexOf('.');
            if (fileNameDotExtensionIndex != -1) {
                inputFileName = option.getFileName().substring(0, fileNameDotExtensionIndex);
                inputExt = option.getFileName().substring(fileNameDotExtensionIndex + 1);
            } else {
                inputFileName = option.getFileName();
            }
            if (!isSameOption(outputFormat, "Original")
                    && isSameOption(outputFormat, "aac (.m4a)")) {
                outputExtension = FileFormat.M4A.name();
                inputExt = outputExtension.toLowerCase(Locale.US);
            } else if (!isSameOption(outputFormat, "Original")) {
                outputExtension = outputFormat;
                inputExt = outputExtension.toLowerCase(Locale.US);
            }

            inputFileName = AppHelper.sanitizeFileName(inputFileName);
            fileName = AppHelper.sanitizeFileName(fileName);
            fileName = generateAutoName ? inputFileName : fileName;
            // The path comes from a string resource combining the converter directory, the name
            // and the extension; the music/movies prefix follows the same mp4 rule as
            // startConversion.
            String outputPath = getString(R.string.batch_output_file_name,
                    AppConstants.audioConverterDir,
                    fileName,
                    inputExt);
            if (!FileHelper.hasPersistedUriAccess(asContext())) {
                if (!inputExt.toLowerCase(Locale.US).contains(FileFormat.MP4.name().toLowerCase(Locale.US)))
                    outputPath = AppConstants.musicDir + outputPath;
                else
                    outputPath = AppConstants.moviesDir + outputPath;
            }
            ProcessingInfo processingInfo =
                    createProcessingInfo(Uri.parse(option.getUriString()), option.getFolderPath() == null ? option.getFileName() : option.getFolderPath() + option.getFileName(),
                            outputPath, fileName,
                            ((AudioItem) option).getDuration());
            processingInfo.setInputFileSize(option.getSize());
            try {
                BatchProcess.Builder builder = new BatchProcess.Builder();
                builder.addMediaFile(option);
                builder.setProcessingInfo(processingInfo);
                builder.setProcessorType(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
                addBatchProcess(builder.build(asContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (autoStart)
            refreshBatchGuide();
    }

    /**
     * API 25 uses AppHelper.showToast; other versions center the text in the standard toast view,
     * and if that view or its message text cannot be found the toast is shown unchanged.
     */
    @Override
    public void showMessage(String message) {
        if (Build.VERSION.SDK_INT != 25) {
            Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            try {
                TextView v = t.getView().findViewById(android.R.id.message);
                if (v != null) v.setGravity(Gravity.CENTER);
            } catch (Exception e) {
            }
            t.show();
        } else {
            AppHelper.showToast(this, message,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * One file with nothing already queued is converted directly: the name is the sanitized base
     * name of the input, or the sanitized typed name, and it goes through onFileNamed into
     * startConversion. Anything else queues every file, with autoStart cleared first so
     * onPendingResult does not refresh the guide, and opens the batch list after the same
     * interstitial rules used in startConversion.
     */
    @Override
    protected void startProcessing(String fileName, boolean generateAutoName) {
        showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));
        // a single file with nothing queued is converted directly
        if (BatchProcessManager.getInstance().getProcessCount() <= 0 && selectedFiles.size() <= 1) {
            String inputFileName = selectedFiles.get(0).getFileName();
            int index = inputFileName.lastIndexOf('.');
            if (index != -1)
                inputFileName = inputFileName.substring(0, index);
            inputFileName = AppHelper.sanitizeFileName(inputFileName);
            fileName = AppHelper.sanitizeFileName(fileName);
            if (generateAutoName) {
                onFileNamed(inputFileName);
            } else {
                onFileNamed(fileName);
            }
        } else {
            autoStart = false;
            onPendingResult(fileName, generateAutoName);

            boolean isRewarded = AppPrefs.isProcessPendingToStart(asContext());
            boolean isFree = User.instance.getType() == User.Type.FREE;
            boolean adReady = super.isAdIntervalElapsed();
            if (isFree && adReady && !isRewarded &&
                    !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext()) && AppConstants.isFirstLaunch)
                    && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(asContext())) {

                // Send event node
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Queued");
                FirebaseAnalytics
                        .getInstance(this)
                        .logEvent("PENDING_PROCESS_EVENT", bundle);


                // Saving the pending flag means the next start counts as having shown an ad;
                // pendingAction opens the batch list once the ad step finishes.
                AppPrefs.setProcessPendingToStart(this, true);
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

                boolean adShownAlready = isRewarded;
                Bundle b = new Bundle();
                b.putString("EVENT_STATE", "Started");
                if (adShownAlready)
                    b.putString("AD_STATUS", "Shown Earlier");
                if (AppConstants.isFirstLaunch)
                    b.putString("AD_STATUS", "Watched Rewarded");
                if (adShownAlready || AppConstants.isFirstLaunch)
                    FirebaseAnalytics.getInstance(asContext())
                            .logEvent("PENDING_PROCESS_EVENT", b);
                AppConstants.isFirstLaunch = false;

                openBatchList(true);
            }
        }
    }

    @Override
    public void onFileNamed(String fileName) {
        startConversion(fileName);
    }

    /**
     * Stops the running conversion, deletes the partial output and its entry, and returns the
     * status to IDEAL.
     */
    @Override
    public void onCancelRequested() {
        multiThreadedProcessor.stop();
        FileHelper.deleteFileAndEntry(asContext(), outputFilePath, true);
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    public void onResult(boolean success, String message) {
        onProcessFailed();
        super.handleProcessFailure(success, message);
    }

    /**
     * Called for a new extraction attempt; re-runs the whole probe setup, including the loading
     * dialog and the retry timer.
     */
    @Override
    protected void retryExtraction() {
        initProcessor();
    }

    @Override
    public void onStart2() {
        super.onProcessStart();
    }

    @Override
    public void onStageReady() {
        super.enableNativeAd(true);
    }


    @Override
    public void onProgress2(float progress, String extraText, String msg) {
        super.updateProgress(progress, extraText, msg);

    }

    @Override
    public void onBeforeFinish() {
        super.finishProcessing(false);
    }


    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("GOING_BACK", 1);
        super.onBackPressed();
    }


    /**
     * Radio ids other than CBR and VBR are ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        switch (id) {
            case R.id.rb_cbr:
                selectCbr();
                break;
            case R.id.rb_vbr:
                selectVbr();
                break;
            default:

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.convert_btn:
                startConvert();
                break;
        }
    }

    /**
     * Crash-report keys record the screen and the user type before anything else runs. The retry
     * runnable is built before loadSelectedFiles because the probe started from the loader
     * callback posts it. The reporters are cleared so logs from an earlier screen do not mix with
     * this one.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScreenNavStats.logScreenNavigation(
                this, "AudioConverterActivity"
        );
        FirebaseCrashlytics.getInstance().setCustomKey(
                "CURRENT_ACTIVITY", "AudioConverterActivity"
        );
        FirebaseCrashlytics.getInstance().setCustomKey(
                "IS_SUBSCRIBED_USER", isSubscribed()
        );
        FirebaseCrashlytics.getInstance().setCustomKey(
                "IS_AD_FREE_USER", isAdFree()
        );
        FirebaseCrashlytics.getInstance().log(
                "AudioConverterActivity onCreate(): savedInstanceState isNull? "+(b==null)
        );
        setContentView(R.layout.activity_audio_converter);
        createProgressRunnable();
        setupToolbar();
        bindPurchasePrompt();
        observeUserType2();
        BugReportManager.getInstance().clearFields();
        FileExtractionReporter.getInstance().reset();
        loadSelectedFiles();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_faq_screen_menu, menu);
        return true;
    }

    /**
     * Stops any running probe so it does not outlive the screen, then saves the current
     * lastErrorCode as the stored counter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (conversionTask != null) {
            conversionTask.stop();
        }
        FirebaseCrashlytics.getInstance().log(
                "AudioConverterActivity onDestroy()"
        );
        AppPrefs.setCounter(asContext(), AppConstants.lastErrorCode);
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
        FirebaseCrashlytics.getInstance().log(
                "AudioConverterActivity onPause()"
        );
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (!isInitialized) return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (!isInitialized) return;
    }

    /**
     * Crash keys are refreshed on every return to the screen. Badges are hidden again for users
     * who have become subscribed, unlocked an option or fit within the batch limit, which covers
     * changes made while another screen was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ScreenNavStats.logScreenNavigation(
                asContext(), "AudioConverterActivity"
        );
        FirebaseCrashlytics.getInstance().setCustomKey(
                "CURRENT_ACTIVITY", "AudioConverterActivity"
        );
        FirebaseCrashlytics.getInstance().setCustomKey(
                "IS_SUBSCRIBED_USER", isSubscribed()
        );
        FirebaseCrashlytics.getInstance().setCustomKey(
                "IS_AD_FREE_USER", isAdFree()
        );
        if (!isInitialized) return;

        if (isSubscribed() || channelUnlocked || isWithinBatchLimit()) {
            if (audioChannelPro != null)
                audioChannelPro.setVisibility(View.GONE);
        }

        if (isSubscribed()
                || sampleRateUnlocked || isWithinBatchLimit()) {
            if (sampleRatePro != null)
                sampleRatePro.setVisibility(View.GONE);
        }

        if (isSubscribed() || metadataUnlocked || isWithinBatchLimit()) {
            if (editMetadataPro != null)
                editMetadataPro.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isInitialized) return;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseCrashlytics.getInstance().log(
                "AudioConverterActivity onStop():"
        );
    }


    /**
     * Shares the finished file, increments lastErrorCode, which onDestroy saves as the counter,
     * and marks both the rewarded and the interstitial ad as pending.
     */
    @Override
    public void onProcessSuccess() {
        super.shareFile(outputFilePath);
        AppConstants.lastErrorCode++;
        showMessage("File Saved");
        markRewardedPending();
        markInterstitialPending();
    }

    /**
     * Deletes the output file and its entry so a failed run leaves nothing behind.
     */
    @Override
    public void onProcessFailed() {
        FileHelper.deleteFileAndEntry(asContext(), outputFilePath, true);
    }
}
