package com.draranor.audio_video_manager.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.b;
import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.pritedor.ConversionOptionsDialog;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.FileHelper;
import app.dialogutils.codec.CodecCatalog;
import app.listener.OptionPickerListener;
import com.arthenica.ffmpegkit.util.Pair;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.entity.FilterOption;

import java.util.ArrayList;

public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {

    TextView formatText;
    ArrayList<StreamItem> formatItems;
    private String selectedAudioCodecName;
    ArrayList<StreamItem> audioStreams;
    ArrayList<StreamItem> subtitleStreams;
    private Resolution originalFormat;
    private Resolution targetResolution;
    private int frameRate;
    private int trimMode = 0;
    private boolean deinterlace = false;
    private boolean flipEnabled = false;
    ArrayList<StreamItem> flipOptions;
    private String flipMode;
    private boolean isTrimEnabled = false;


    boolean allSelected;
    private String outputName;

    private Codec videoCodec;
    private Codec audioCodec;
    private String languageCode;
    private String audioQualityKey;

    public String artist;
    public String album;
    private String encoderPreset;

    private String comment;
    private SeekBar volumeSeekBar;

    private boolean rewardedForResolution = false;
    private ProcessingInfo.StreamOperationType audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM;
    private ProcessingInfo.StreamOperationType audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
    private int selectedCrfValue;
    TextView codecText;
    TextView codecLabel;
    TextView codecTextView;
    TextView extraInfoView;
    private boolean bitrateCapped;
    private SeekBar qualityBar;

    private TextView audioBitrateValue;
    private SeekBar bitrateSeekBar;
    TextView crfLabel;
    b<String[]> permissionLauncher;
    private ConversionSettings editingProfile = null;


    private RadioButton qualityRadioSecond;
    private CheckBox highQualityCheck;
    private boolean autoRotate = true;


    private View.OnClickListener createResolutionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps are ignored while another action is in progress, and the busy mark
                // is set before the dialog is built, so only one resolution dialog can be opened.
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();

                BottomListDialog optionDialog = new BottomListDialog();
                ctx();
                Bundle bundle = createDialogBundle(
                        getResources().getString(R.string.resolution), false, "");
                bundle.putSerializable("data", getItemsForFormat(targetResolution));
                bundle.putBoolean("canAddCustomValue", true);
                bundle.putBoolean("requestForResolution", true);
                bundle.putSerializable("original_resolution", originalFormat);
                bundle.putBoolean("is_batch_process", hasMultipleFiles());
                // The custom resolution option is unlocked if a custom value was entered earlier
                // in this activity or if canAddMoreFiles() is true.
                bundle.putBoolean("is_rewarded_for_custom_option", rewardedForResolution || canAddMoreFiles());
                optionDialog.setArguments(bundle);
                optionDialog.setCustomValueListener(new OptionPickerListener.CustomValueListener() {
                    @Override
                    public void onValueChanged() {
                        // Once set, this stays true for the life of this activity, so later
                        // openings of the dialog keep the custom option unlocked.
                        rewardedForResolution = true;
                    }
                });
                optionDialog.setListener(new OptionPickerListener() {
                    @Override
                    public int getSelectionLimit(ArrayList<StreamItem> items) {
                        // Exactly one resolution must be chosen: the limit and the minimum are
                        // both 1.
                        return 1;
                    }

                    @Override
                    public int getMinimumSelection(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onDismissRequested(boolean hasSelection) {
                        return false;
                    }

                    @Override
                    public void onItemsSelected(ArrayList<StreamItem> selectedItems) {
                        Resolution selectedResolution = getSelectedResolution(selectedItems);
                        formatItems = selectedItems;
                        setResolution(selectedResolution);
                        // The offline warning appears only when the target is larger than the
                        // source and offline mode is on.
                        if (isTargetLargerThanSource() && AppHelper.isOfflineMode(VideoConverterActivity.this)) {
                            AppHelper.showResolutionWarning(VideoConverterActivity.this);
                        }
                        // Any target that differs from the source sets bitrateCapped. Nothing here
                        // clears it again, and a null source resolution skips this step.
                        if (originalFormat != null && !originalFormat.isSameAs(targetResolution)) {
                            bitrateCapped = true;
                            updateVideoCodecHint(true);
                        }
                        updateEstimatedSize();
                    }

                    @Override
                    public void onStreamTypeChanged(ProcessingInfo.StreamOperationType newType) {
                    }
                });
                ctx();
                // The dialog is shown only while this activity's context is still alive.
                if (AppHelper.isContextAlive(VideoConverterActivity.this, null)) {
                    optionDialog.show(getSupportFragmentManager(), "tagtoutput");
                }

            }
        };
    }

    /**
     * The first checked item wins. With a null list or nothing checked the result is (null, 0), so
     * index 0 alone cannot tell "first item checked" from "none".
     */
    private Pair<String, Integer> findSelectedItemPath(ArrayList<StreamItem> items) {
        if (items != null)
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).isChecked()) return new Pair<>(items.get(i).getName(), i);
        return new Pair<>(null, 0);
    }

    /**
     * The h264 baseline codec is forced only for a single file whose output name is "mts" or "ts"
     * (case-insensitive) with mp4 selected. Every other case falls back to the recommendation. The
     * audio codec is refreshed afterwards in all cases.
     */
    private void updateCodecForMp4() {

        if (hasSingleFile()) {
            if (equalsIgnoreCaseNullable(getOutputName(), "mts")
                    || equalsIgnoreCaseNullable(getOutputName(), "ts")) {

                if (equalsIgnoreCaseNullable(selectedFormat, "mp4")) {
                    setVideoCodec(
                            hasSingleFile()
                                    ? codecToDisplayName(Codec.h264baseline)
                                    : getString(R.string.codec_recommendation),
                            2,
                            false
                    );
                } else {
                    updateCodecRecommendation(false);
                }
            } else {
                updateCodecRecommendation(false);
            }
        } else {
            updateCodecRecommendation(false);
        }
        updateCodecRecommendation2(false);
    }

    /**
     * Returns the codec of the single checked item. The result is null for a null list, for more
     * than one checked item, or for none checked.
     */
    private String findSingleSelectedName(ArrayList<StreamItem> items) {
        if (items == null || countSelectedItems(items) > 1) return null;
        for (StreamItem item : items) if (item.isChecked()) return item.getCodec();
        return null;
    }

    // Falls back to the first item when nothing is checked.
    private Resolution getSelectedResolution(ArrayList<StreamItem> items) {
        // Callers must pass a non-empty list, because the fallback below reads index 0.
        try {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isChecked()) {
                    return items.get(i).getResolution();
                }
            }
        } catch (Exception ignored) {
        }
        return items.get(0).getResolution();
    }

    // Returns -1 when there is no list.
    private int countSelectedItems(ArrayList<StreamItem> items) {
        // -1 keeps a missing list distinct from a list with zero checked items.
        if (items == null) {
            return -1;
        }
        int count = 0;
        for (StreamItem item : items) {
            if (item.isChecked()) {
                count++;
            }
        }
        return count;
    }

    private void updateCodecRecommendation2(boolean notifyChanged) {
        String name;

        if (hasSingleFile()) {
            countSelectedItems(audioStreams);
            canCopyStreams();
            findSingleSelectedName(audioStreams);
            name = codecToDisplayName(getDefaultVideoCodec());
        } else {
            // With several files, the generic recommendation text is shown instead of a codec
            // name.
            name = getString(R.string.codec_recommendation);
        }

        setAudioCodec(name, 2, notifyChanged);
    }

    /**
     * The default depends only on selectedFormat, so it changes whenever the output format
     * changes.
     */
    private Codec getDefaultVideoCodec() {
        return CodecCatalog.getInstance().defaultVideoCodecFor(BaseProcessor.parseVideoFormat(selectedFormat));
    }

    private Codec getDefaultAudioCodec() {
        return CodecCatalog.getInstance().defaultAudioCodecFor(BaseProcessor.parseVideoFormat(selectedFormat));
    }

    /**
     * Every subtitle and audio stream is made editable, while checked state is left as it was.
     */
    private void selectAllItems() {
        if (subtitleStreams != null) {
            for (StreamItem s : subtitleStreams) {
                s.setCanEdit(true);
            }
        }
        if (audioStreams != null)
            for (StreamItem s : audioStreams) s.setCanEdit(true);
    }

    private void setOutputLabelText(String text) {
        // The value is stored even when the label view is null, so it still reaches
        // ProcessingInfo.
        encoderPreset = text;
        if (audioBitrateValue != null) audioBitrateValue.setText(text);
    }

    private String codecToDisplayName(Codec codec) {
        // A null codec gives a null name. Codecs not listed below show their enum name.
        if (codec == null) {
            return null;
        }
        switch (codec) {
            case mpeg1video:
                return "mpeg1";
            case mpeg2video:
                return "mpeg2";
            case libxvid:
                return "xvid";
            case libdivx:
                return "divx";
            case h264baseline:
                return "h264 (baseline)";
            case h264main:
                return "h264 (main)";
            case h264high:
                return "h264 (high)";
            case h264high_l4:
                return "h264 (high) level 4.2";
            case libx265:
                return "x265 (hevc)";
            default:
                return codec.toString();
        }
    }

    private void applyProfile(ConversionSettings conversionProfile) {

        editingProfile = conversionProfile;
        // A null profile resets the label to "none" and skips both the analytics and
        // onProfileApplied().
        if (conversionProfile == null) {
            crfLabel.setText(getString(R.string.none));
            updateSelectedStreams();
            return;
        }

        Bundle bundle = new Bundle();
        // Missing profile fields are logged as the literal text "null", so every key is always
        // present in the event.
        bundle.putString("FORMAT", conversionProfile.getFormat() != null ? conversionProfile.getFormat() : "null");
        bundle.putString("RESOLUTION", conversionProfile.getResolution() != null ? conversionProfile.getResolution().getLabel() : "null");
        bundle.putString("FPS", conversionProfile.getFps() != null ? conversionProfile.getFps() : "null");
        bundle.putString("VIDEO_CODEC", conversionProfile.getVideoCodec() != null ? conversionProfile.getVideoCodec() : "null");
        bundle.putString("AUDIO_CODEC", conversionProfile.getAudioCodec() != null ? conversionProfile.getAudioCodec() : "null");
        bundle.putString("VIDEO_QUALITY", conversionProfile.getVideoQuality() != null ? conversionProfile.getVideoQuality() : "null");
        bundle.putString("ROTATION", conversionProfile.getRotation() != null ? conversionProfile.getRotation() : "null");
        bundle.putString("FLIP", conversionProfile.getFlip() != null ? conversionProfile.getFlip() : "null");
        ctx();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE_SELECT", bundle);
        FirebaseCrashlytics.getInstance().log("KEY_VIDEO_CONVERSION_PROFILE_SELECT_EVENT: " + conversionProfile);
        Bundle stateBundle = new Bundle();
        stateBundle.putString("EVENT_STATE", "SELECTED");
        ctx();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE", stateBundle);

        crfLabel.setText(conversionProfile.getName());

        updateSelectedStreams();
        onProfileApplied();
    }

    private void startProcessing(String mediaUri, String originalFileSize,
                                 String customFileName, boolean useOriginalName,
                                 boolean startNow, boolean skipFileSizeCheck,
                                 boolean useMediaApi) {
        // Every selected file is queued first. Whether and when processing starts is decided
        // afterwards.
        for (FilterOption media : getSelectedFiles()) {
            processSingleFile(media, mediaUri, originalFileSize, customFileName, useOriginalName,
                    startNow, skipFileSizeCheck, useMediaApi);
        }

        if (!startNow) {
            hidePreparingDialog();
        }

        if (startNow) {
            showPreparingDialog(getString(R.string.please_wait),
                    getString(R.string.preparing_file));
            ctx();
            boolean canShowAd = AppPrefs.isProcessPendingToStart(this);
            // The start may be deferred only for free users who have no pending start recorded
            // yet. With the current remote config and first-launch state, the start is then held
            // back behind an interstitial.
            if (User.instance.getType() == User.Type.FREE && !canShowAd) {
                RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();
                ctx();
                if (!remoteConfig.isVcon1CanSkipInterstitialAdForReward(this) || !AppConstants.isFirstLaunch) {
                    RemoteConfigManager interstitialConfig = RemoteConfigManager.getInstance();
                    ctx();
                    if (interstitialConfig.isVcon1CanShowInterstitialBeforeProcessStarts(this)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("EVENT_STATE", "Queued");
                        ctx();
                        FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                        ctx();
                        // The pending flag is persisted and the start is stored in
                        // pendingStartTask, to run later with processStarted set to true.
                        AppPrefs.setProcessPendingToStart(this, true);
                        processStarted = false;
                        pendingStartTask = () -> {
                            processStarted = true;
                            startProcessingNow(true);
                        };
                        setPreparingVisible(false);
                        showPendingNotice();
                        // Returning here leaves isFirstLaunch unchanged, so a deferred start does
                        // not consume the first-launch state.
                        return;
                    }
                }
            }

            processStarted = true;
            pendingStartTask = null;


            Bundle bundle = new Bundle();
            bundle.putString("EVENT_STATE", "Started");
            if (canShowAd) {
                bundle.putString("AD_STATUS", "Shown Earlier");
            }
            // On first launch this overwrites "Shown Earlier". The event is logged only if at
            // least one of the two applies.
            if (AppConstants.isFirstLaunch) {
                bundle.putString("AD_STATUS", "Watched Rewarded");
            }
            if (canShowAd || AppConstants.isFirstLaunch) {
                ctx();
                FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
            }
            // Later starts in this process no longer count as a first launch.
            AppConstants.isFirstLaunch = false;
            startProcessingNow(true);
        }


    }



    private void processSingleFile(FilterOption media, String mediaUri, String originalFileSize,
                                   String customFileName, boolean useOriginalName,
                                   boolean startNow, boolean skipFileSizeCheck,
                                   boolean useMediaApi) {
        // An explicit format wins. With a null format or "Original", the extension is taken from
        // the input file name.
        String currentFileName = selectedFormat != null && !selectedFormat.equals("Original")
                ? selectedFormat
                : getFormatFromName(media.getFileName());
        // Only the last extension is removed: "clip.v1.mp4" gives "clip.v1", and a name without a
        // dot is used whole.
        int dotIndex = media.getFileName().lastIndexOf('.');
        String baseName = dotIndex == -1 ? media.getFileName() : media.getFileName().substring(0, dotIndex);
        String sanitized = AppHelper.sanitizeFileName(baseName);
        String newName = (useOriginalName ? sanitized : customFileName);
        outputFilePath = getString(R.string.batch_output_file_name, AppConstants.videoConverterDir, newName, currentFileName);

        ctx();
        boolean hasSafAccess = FileHelper.hasPersistedUriAccess(this);

        // Without a persisted output folder the file goes to a public directory.
        if (!hasSafAccess) {
            // VOB output on Android 11 (API 30) and later goes to the downloads directory. All
            // other output goes to the movies directory.
            boolean needsDownloads = currentFileName.equalsIgnoreCase(FileFormat.VOB.name())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            if (needsDownloads) {
                outputFilePath = AppConstants.downloadsDir + outputFilePath;
            } else {
                outputFilePath = AppConstants.moviesDir + outputFilePath;
            }
        }

        // A missing checkbox counts as unchecked.
        boolean highQuality = highQualityCheck == null ? false : highQualityCheck.isChecked();

        Uri mediaUriUri = Uri.parse(media.getUriString());
        RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();
        ctx();
        boolean canUseYuvj420PixFmt = remoteConfig.isCanUseYuvj420PixFmt(this);
        ProcessingInfo processingInfo = new ProcessingInfo(
                mediaUriUri,
                outputFilePath,
                newName,
                null,
                originalFileSize,
                null,
                originalFormat,
                targetResolution,
                encodingType,
                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                totalDurationInMs,
                null,
                this.outputName,
                qualityBar.getProgress(),
                bitrateSeekBar.getProgress(),
                allSelected,
                highQuality,
                videoCodec,
                audioCodec,
                getEncoderId(selectedAudioCodecName),
                languageCode,
                audioQualityKey,
                artist,
                album,
                encoderPreset,
                comment,
                skipFileSizeCheck,
                canUseYuvj420PixFmt
        );

        // An exception in any step below is swallowed. The job is still enqueued with the fields
        // set up to that point.
        try {
            processingInfo.setInputFilePath(resolveInputPath(media));
            processingInfo.setInputFileSize(media.getSize());
            // Per-stream info is enabled only when exactly one file is selected.
            processingInfo.setStreamInfoEnabled(getSelectedFiles().size() == 1);

            processingInfo.setSubTitleEncodeType(audioStreamOperation);
            processingInfo.setAudioEncodeType(audioStreamMode);

            ArrayList<StreamItem> selectedAudioList = new ArrayList<>();
            ArrayList<StreamItem> externalAudioList = new ArrayList<>();
            // External streams are kept apart from those inside the input file. Each list receives
            // clone() results rather than the items themselves.
            for (StreamItem item : audioStreams) {
                if (item.isExternal()) {
                    externalAudioList.add(item.clone());
                } else {
                    selectedAudioList.add(item.clone());
                }
            }
            processingInfo.setExternalAudioList(externalAudioList);
            processingInfo.setSelectedAudioList(selectedAudioList);

            ArrayList<StreamItem> selectedSubList = new ArrayList<>();
            ArrayList<StreamItem> externalSubList = new ArrayList<>();
            for (StreamItem item : subtitleStreams) {
                if (item.isExternal()) {
                    externalSubList.add(item.clone());
                } else {
                    selectedSubList.add(item.clone());
                }
            }
            processingInfo.setExternalSubtitles(externalSubList);
            processingInfo.setSelectedSubList(selectedSubList);

            processingInfo.setAudioCodecName(getCodecName(audioCodec));
            processingInfo.setVideoCodecName(getCodecName(videoCodec));
            processingInfo.setAudioCodecSubscript(getCodecName(audioCodec));
            processingInfo.setVideoCodecSubscript(getCodecName(videoCodec));

            // CONVERT and HIGH_QUALITY_COMPRESS report "original". COMPRESS reports the quality
            // bar as a percentage for several files (60 becomes "60%") and the CRF value for one
            // file (23 becomes "23"). Other types leave the field unset.
            EncodingType encodingType = this.encodingType;
            if (encodingType == EncodingType.CONVERT
                    || encodingType == EncodingType.HIGH_QUALITY_COMPRESS) {
                processingInfo.setVideoBitrateInfo(
                        getResources().getString(R.string.original));

            } else if (encodingType == EncodingType.COMPRESS) {
                String crf;
                if (hasMultipleFiles()) {
                    crf = qualityBar.getProgress() + "%";
                } else {
                    crf = String.valueOf(selectedCrfValue);
                }

                processingInfo.setVideoBitrateInfo(crf);
            }

            processingInfo.setChangeRotation(deinterlace);
            processingInfo.setOriginalRotationAngle(frameRate);
            processingInfo.setOutputRotationAngle(trimMode);
            processingInfo.setNeedToFlip(flipEnabled);
            // valueOf throws for a null or unknown flipMode, which lands in the catch below after
            // the earlier fields are already set.
            processingInfo.setFlipType(VideoFlip.valueOf(flipMode).getCommand());

            processingInfo.setUseMediaApi(useMediaApi);
            processingInfo.setMaintainAspectRatio(autoRotate);
        } catch (Exception ignored) {

        }

        // Each file gets its own batch. A failure to enqueue one is only printed, and the caller
        // continues with the next file.
        BatchProcess.Builder batchBuilder = new BatchProcess.Builder();
        batchBuilder.addMediaFile(media);
        batchBuilder.setProcessingInfo(processingInfo);
        batchBuilder.setProcessorType(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
        try {
            enqueueBatch(batchBuilder.build(this));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
