package com.draranor.audio_video_manager.activity;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import com.arthenica.ffmpegkit.util.Pair;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FormatUtils;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.entities.FilterOption;

import app.pritedor.ConversionOptionsDialog;
import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.FileHelper;
import app.dialogutils.codecs.CodecCatalog;
import app.listeners.OptionPickerListener;
import java.util.ArrayList;
import java.util.Locale;

public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {

    TextView extraInfoView;
    private TextView estimatedSizeText;
    private CheckBox highQualityCheck;
    private SwitchCompat compressSwitch;
    private TextView advancedToggle;
    private TextView bitrateText;
    private RadioButton qualityRadioSecond;
    private SeekBar qualityBar;
    private SeekBar bitrateSeekBar;
    private Codec audioCodec;
    private String selectedAudioCodecName;
    private String audioQualityKey;
    public String outputExtension;
    public String artist;

    public String album;
    private String encoderPreset;
    private Uri coverUri;

    Group advancedGroup;
    private String comment;
    private int selectedQualityIndex;
    private String bitrateText2;
    TextView codecTextView;
    TextView sizeText;
    TextView formatText;
    TextView presetValueLabel;
    private int trimMode = 0;
    private String flipMode;
    private boolean deinterlace = false;
    TextView audioSettingsView;
    TextView codecLabel;
    TextView channelsText;
    TextView bitrateValueText;
    TextView removeButtonText;
    private boolean hideAudioSettings = false;
    private boolean flipEnabled = false;
    private boolean hideVideoSettings = false;
    private boolean isTrimEnabled = false;
    private String outputName;
    private Codec videoCodec;
    private String languageCode;
    private ProcessingInfo.StreamOperationType audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM;
    private Resolution originalFormat;
    private Resolution targetResolution;
    private int frameRate;
    private ProcessingInfo.StreamOperationType audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
    private Uri inputUri2;
    boolean allSelected;
    private boolean autoRotate = true;
    private boolean isRemuxOnly = false;
    LinearLayout advancedContainer;
    ArrayList<ConversionSettings> profiles;
    ArrayList<StreamItem> subtitleStreams;
    ArrayList<StreamItem> audioStreams;
    ArrayList<StreamItem> externalSubtitleStreams;
    ArrayList<StreamItem> attachmentStreams;
    ArrayList<StreamItem> codecOptions;
    ArrayList<StreamItem> flipOptions;

    private void startConversion(
            String baseName,
            boolean isCompressionEnabled,
            boolean isUseMediaEnabled
    ) {
        super.setBusy(false);
        showProgress(
                getString(R.string.please_wait),
                getString(R.string.preparing_file)
        );

        try {
            // Falls back to the first selected file when no input URI was set. A name without a
            // dot makes substring throw after inputUri and fileName are already assigned, so only
            // fileBaseName keeps its old value.
            if (null == inputUri && (null != selectedFiles && selectedFiles.size() >= 1)) {
                inputUri = Uri.parse(selectedFiles.get(0).getUriString());
                fileName = selectedFiles.get(0).getName();
                fileBaseName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
        } catch (Exception ignored) {
        }
        // Hides the progress shown above before returning, because nothing was queued.
        if (inputUri == null) {
            hideProgress();
            showNotice(
                    getString(R.string.please_select_file)
            );
            return;
        }

        isSubscribed();
        // Null or "Original" keeps the input file's own extension.
        String effectiveExtension = (selectedFormat == null || selectedFormat.equals("Original"))
                ? super.extensionOf(fileName)
                : selectedFormat;

        ProcessorsFactory.ProcessorType processorType = ProcessorsFactory.ProcessorType.VIDEO_CONVERTER;

        outputFilePath = FileHelper.buildOutputPath(processorType, baseName, "." + effectiveExtension);

        // Without persisted URI access the output path is prefixed with a storage directory
        boolean hasPersistentUriPermission = FileHelper.hasPersistedUriAccess(this);
        // Order matters here: VOB on API 30 and above goes to the downloads dir, and every other
        // case without persisted access falls to the movies dir. With persisted access the built
        // path is used unchanged.
        if (!hasPersistentUriPermission && effectiveExtension.equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= 30) {
            outputFilePath = AppConstants.downloadsDir + outputFilePath;
        } else if (!hasPersistentUriPermission) {
            outputFilePath = AppConstants.moviesDir + outputFilePath;
        }

        initProcessorsFactory();
        processor = processorsFactory.getProcessor(processorType);
        // With no probed task the audio bitrate defaults to 125. bitrateText2 is filled only when
        // the slider has not set it yet, so a chosen percentage survives.
        selectedQualityIndex = (processingTask3 == null) ? 125 : processingTask3.getAudioBitrate();
        if (bitrateText2 == null) {
            bitrateText2 = String.valueOf(selectedQualityIndex);
        }
        String probeOutput = processingTask3 == null ? null : processingTask3.getProbeOutput();
        boolean useHighQualityMode;
        try {
            useHighQualityMode = highQualityCheck == null ? false : highQualityCheck.isChecked();
            // Built from the first entry of getSelectedFiles(), not from inputUri. An empty list
            // throws here and ends in the outer catch with the retry message.
            ProcessingInfo info = new ProcessingInfo(
                    Uri.parse(((FilterOption) getSelectedFiles().get(0)).getUriString()),
                    outputFilePath,
                    baseName,
                    String.valueOf(selectedQualityIndex),
                    bitrateText2,
                    null,
                    originalFormat,
                    targetResolution,
                    encodingType,
                    processorType,
                    totalDuration,
                    probeOutput,
                    outputName,
                    qualityBar.getProgress(),
                    bitrateSeekBar.getProgress(),
                    allSelected,
                    useHighQualityMode,
                    videoCodec,
                    audioCodec,
                    getEncoderId(selectedAudioCodecName),
                    languageCode,
                    audioQualityKey,
                    artist,
                    album,
                    encoderPreset,
                    comment,
                    isCompressionEnabled,
                    RemoteConfigManager.getInstance().isCanUseYuvj420PixFmt(this)
            );
            // Failures while mapping streams are swallowed, so processing still starts with
            // whatever was set before the failure. A null stream list ends this block early.
            try {
                info.setVideoStreamIndex(outputExtension);
                info.setAudioCodecName(getCodecName(audioCodec));
                info.setVideoCodecName(getCodecName(videoCodec));
                info.setInputFilePath(resolveFilePath((FilterOption) getSelectedFiles().get(0)));
                info.setInputFileSize(((FilterOption) getSelectedFiles().get(0)).getSize());
                info.setSubTitleEncodeType(ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM);
                info.setAudioEncodeType(ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM);

                // set audio streams
                ArrayList<StreamItem> mappedAudio = new ArrayList<>();
                ArrayList<StreamItem> externalAudio = new ArrayList<>();
                // Streams are split by isExternal, and clones are handed over instead of the items
                // the UI list holds.
                for (StreamItem item : audioStreams) {
                    if (item.isExternal())
                        externalAudio.add(item.clone());
                    else mappedAudio.add(item.clone());
                }
                info.setExternalAudioList(externalAudio);
                info.setSelectedAudioList(mappedAudio);

                // set Subtitles
                ArrayList<StreamItem> mappedSub = new ArrayList<>();
                ArrayList<StreamItem> externalSub = new ArrayList<>();
                for (StreamItem item : subtitleStreams) {
                    if (item.isExternal())
                        externalSub.add(item.clone());
                    else mappedSub.add(item.clone());
                }
                info.setExternalSubtitles(externalSub);
                info.setSelectedSubList(mappedSub);
            } catch (Exception ignored) {
            }


            if (processingTask3 != null) {
                info.setOriginalVideoBitrate(processingTask3.getVideoBitrate());
                // A negative probed video bitrate drops the job to plain CONVERT, unless
                // high-quality compression was chosen.
                if (processingTask3.getVideoBitrate() < 0 && info.getEncodingType() != EncodingType.HIGH_QUALITY_COMPRESS) {
                    info.setEncodingType(EncodingType.CONVERT);
                }
            } else {
                // With no probed task, 1000 is passed as the original video bitrate.
                info.setOriginalVideoBitrate(1000);
            }
            info.setChangeRotation(deinterlace);
            info.setOriginalRotationAngle(frameRate);
            info.setOutputRotationAngle(trimMode);
            info.setNeedToFlip(flipEnabled);
            // valueOf throws for a null flipMode or a name that is not a VideoFlip constant. The
            // outer catch then shows the retry message.
            info.setFlipType(VideoFlip.valueOf(flipMode).getCommand());
            info.setUseMediaApi(isUseMediaEnabled);
            info.setMaintainAspectRatio(autoRotate);

            boolean isProcessPending = AppPrefs.isProcessPendingToStart(this);
            // The interstitial path is taken only when all of these hold: the user is free, no
            // process is already pending, remote config allows the ad, and either reward-skipping
            // is disallowed or this is not the first launch.
            if (User.instance.getType() == User.Type.FREE && !(isProcessPending) && (!RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialAdForReward(this) ||
                    !AppConstants.isFirstLaunch) && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(this)) {
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Queued");
                FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                // Persisting the pending flag makes the next call skip this branch and start right
                // away.
                AppPrefs.setProcessPendingToStart(this, true);
                processRunning = false;
                // The job is only captured here and runs later through pendingRunnable. Until then
                // processRunning stays false.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        processRunning = true;
                        startProcessor(
                                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                                (FilterOption) getSelectedFiles().get(0),
                                info
                        );
                    }
                };
                activateMainProcessButton(false);
                showQueuedMessage();
            } else {
                processRunning = true;
                pendingRunnable = null;
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Started");
                if (isProcessPending) bundle.putString("AD_STATUS", "Shown Earlier");
                // When both conditions hold, this overwrites the earlier AD_STATUS, so "Watched
                // Rewarded" wins.
                if (AppConstants.isFirstLaunch) bundle.putString("AD_STATUS", "Watched Rewarded");
                if (isProcessPending || AppConstants.isFirstLaunch) {
                    FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                }
                // Cleared after the first start so that the first-launch reward exemption applies
                // only once.
                AppConstants.isFirstLaunch = false;
                startProcessor(
                        ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                        (FilterOption) getSelectedFiles().get(0),
                        info
                );
            }
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (!isFinishing()) {
                hideProgress();
                showErrorMessage(
                        getString(R.string.try_again_msg_on_fail)
                );
            }
        }
    }


    private SeekBar.OnSeekBarChangeListener createQualityListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Vorbis audio is kept at 45 kb/s or more
                if (hasSingleFile() && (audioCodec == Codec.vorbis || (audioCodec == Codec.RECOMMENDED && getDefaultVideoCodec() == Codec.vorbis)) && processingTask3 != null && (processingTask3.getAudioBitrate() * (progress / 100.0) < 45)) {
                    // Raises the percentage to the smallest whole value that keeps Vorbis at 45
                    // kb/s or more. For example, a 128 kb/s source gives ceil(4500 / 128) = 36,
                    // and 36% of 128 is about 46 kb/s.
                    progress = (int) Math.ceil(4500.0 / (float) processingTask3.getAudioBitrate());
                    // The cap of 200% means a source below 22.5 kb/s can still end up under 45
                    // kb/s.
                    progress = Math.min(progress, 200);
                    bitrateSeekBar.setProgress(progress);
                } else if (progress < 5) {
                    progress = 5;
                    bitrateSeekBar.setProgress(progress);
                }
                estimatedSizeText.setText(String.format(Locale.US, "%d%%", progress));
                updateEstimatedSize();
                // Stores the slider value as a percentage string. startConversion passes it on as
                // the audio bitrate setting.
                bitrateText2 = String.valueOf(progress);
                if (progress != 100) {
                    updateAudioCodecHint(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }


    private void setCompressionEnabled(boolean enabled) {
        updateSectionVisibility(enabled);
        if (enabled) {
            setQualityLayoutVisible(true);
            // Compression needs a target resolution. Without one the switch is turned back off,
            // encodingType is left as it was, and the slider defaults below are still applied.
            if (null != targetResolution) {
                if (highQualityCheck.isChecked())
                    encodingType = EncodingType.HIGH_QUALITY_COMPRESS;
                else encodingType = EncodingType.COMPRESS;
            } else {
                compressSwitch.setChecked(false);
                showNotice(getResources().getString(R.string.resolution_low_msg));
            }

            if (qualityBar != null) qualityBar.setProgress(70);
            if (bitrateSeekBar != null) {
                // The bitrate slider is disabled for mp2 audio.
                bitrateSeekBar.setEnabled(!(audioCodec == Codec.mp2));
                bitrateSeekBar.setProgress(100);
            }

            updateVideoCodecHint(true);
        } else {
            setQualityLayoutVisible(false);
            qualityBar.setVisibility(View.GONE);
            bitrateSeekBar.setVisibility(View.GONE);
            encodingType = EncodingType.CONVERT;
            resetToDefaults();
        }
        // Runs after both branches so the encode state matches the final encodingType.
        refreshEncodeState();
    }

    private void pickExternalSubtitle() {
        try {
            FirebaseAnalytics.getInstance(this).logEvent("VCON_ADD_EXT_SUBTITLE", new Bundle());

            // Uses the launcher whose result goes to addSubtitleFromUri. Any MIME type is
            // accepted.
            pickAudioLauncher.launch(new String[]{"*/*"});
        } catch (ActivityNotFoundException noActivity) {
            AppHelper.showToast(this, getString(R.string.no_application_found_to_handle_this_action), Toast.LENGTH_SHORT);
        }
    }

    private String[] getSupportedCodecs(String extension) {
        return CodecCatalog.getInstance().getCodecs(FormatUtils.toFileFormat(extension));
    }

    ActivityResultLauncher<String[]> filePickerLauncher;
    ActivityResultLauncher<String[]> pickAudioLauncher;

    /**
     * registerForActivityResult must run before the activity reaches STARTED. OpenDocument
     * delivers null when the picker is cancelled, and that null is still stored.
     */
    private void registerFilePickers() {
        filePickerLauncher = this.registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        coverUri = uri;
                        if (isRemuxOnly) {
                            loadMediaInfoFromUri(coverUri);
                        }
                    }
                });

        pickAudioLauncher = this.registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        inputUri2 = uri;
                        if (isRemuxOnly) {
                            addSubtitleFromUri(inputUri2);
                        }
                    }
                });
    }


    private void checkMultipleStreamSupport() {
        // multiple audio support check
        if (countSelectedItems(audioStreams) > 1 || (hasMultipleFiles() && audioStreamMode == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM)) {
            AppHelper.showMessageDialog(
                    this,
                    getResources().getString(R.string.caution_txt),
                    getResources().getString(R.string.format_not_support_multiple),
                    false,
                    null);
        }

        // With more than one file, add-all is shown as the default stream label.
        if (!hasSingleFile() && audioStreamMode == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM)
            updateStreamLabel(ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM, allSelected);
        if (hasSingleFile()) updateAudioStreamState();
    }

    private String[] getStreamOptions(String name, int index) {
        return CodecCatalog.getInstance().getProsAndCons(this, name, index);
    }

    private void refreshStreams() {
        super.initUi();
        initViews();
        refreshLayout();
        // Only with several files are the stream labels and the previously picked URIs applied
        // again.
        if (getSelectedFiles().size() > 1) {
            updateSubtitleStreamState();
            updateAudioStreamState();
            updateStreamOperationText(audioStreamOperation);
            updateStreamLabel(audioStreamMode, allSelected);
            loadMediaInfoFromUri(coverUri);
            addSubtitleFromUri(inputUri2);
        }
    }

    private void validateSubtitleStreams(boolean isMovText) {
        if (isMovText) {
            // && binds tighter than ||, so the warning shows for several files using add-all or
            // default streams, or whenever any subtitle is selected.
            if (hasMultipleFiles() && (audioStreamOperation == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM || audioStreamOperation == ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM) || countSelectedItems(subtitleStreams) > 0) {
                AppHelper.showMessageDialog(
                        this,
                        getResources().getString(R.string.caution_txt),
                        getResources().getString(R.string.format_not_support_multiple),
                        false,
                        null);
            }
        }

        if (hasSingleFile()) {
            updateSubtitleStreamState();
            // With a single file, every subtitle is unchecked before the label is refreshed.
            if (subtitleStreams.size() > 0) {
                for (StreamItem item : subtitleStreams) {
                    item.setChecked(false);
                }
            }
            updateSubtitleLabel(subtitleStreams);
        } else updateStreamOperationText(ProcessingInfo.StreamOperationType.TYPE_NO_STREAM);
    }

    private String formatStreamInfo(String mode, int selectedStream) {
        String[] options = getStreamOptions(mode, selectedStream);
        // Relies on at least two entries, with pros first and cons second.
        return "+\t" + options[0] + "\n\n-\t" + options[1];
    }


    private void registerUserTypeListener() {
        User.instance.observeType(this, this::onUserTypeChanged4);
    }

    private void setAdvancedVisible(boolean visible) {
        advancedToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                visible ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        advancedGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        AppPrefs.setAdvanceGroupVisible(this, visible);
        if (visible) {
            // The audio and preset rows stay visible only for non-subscribed users who cannot add
            // more files. Every other case hides them.
            if (!isSubscribed() && !canAddMoreFiles()) {
                audioSettingsView.setVisibility(hideAudioSettings ? View.GONE : View.VISIBLE);
                presetValueLabel.setVisibility(hideVideoSettings ? View.GONE : View.VISIBLE);
                return;
            }
            audioSettingsView.setVisibility(View.GONE);
            presetValueLabel.setVisibility(View.GONE);
        } else {
            audioSettingsView.setVisibility(View.GONE);
            presetValueLabel.setVisibility(View.GONE);
        }
    }


    /**
     * Counts only items that are both checked and external. A null list counts as none.
     */
    private boolean hasSelectedStream(ArrayList<StreamItem> streamItems) {
        if (streamItems == null) return false;
        int selectedAudioStream = 0;

        for (StreamItem item : streamItems) {
            if (item.isChecked() && item.isExternal()) selectedAudioStream++;
        }

        return selectedAudioStream != 0;
    }

    private void showBitrate(int selectedBitrate) {
        bitrateText.setText(String.format(Locale.US, "%d kb/s", selectedBitrate));
    }


    private View.OnClickListener createAudioCodecClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The busy flag drops repeated taps while a dialog is being opened.
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                if (!(audioCodec == Codec.NONE)) {
                    BottomListDialog dialog = new BottomListDialog();
                    Bundle args = new Bundle();
                    args.putString("title", getResources().getString(R.string.select_audio_codec));
                    args.putBoolean("ismultiple", true);
                    args.putBoolean("divider", true);
                    args.putBoolean("endline", false);
                    args.putBoolean("radiobutton", true);
                    args.putInt("default", 0);
                    args.putSerializable("data", buildCodecOptions(selectedFormat));
                    dialog.setArguments(args);
                    dialog.setListener(new OptionPickerListener() {
                        @Override
                        public void onStreamOperationSelected(ProcessingInfo.StreamOperationType streamOperationType) {
                        }

                        @Override
                        public int countSelectable(ArrayList<StreamItem> arrayList) {
                            // Returning 1 limits the codec picker to a single choice.
                            return 1;
                        }

                        @Override
                        public void onItemsSelected(ArrayList<StreamItem> audios) {
                            Pair<String, Integer> selected = findSelectedItemPath(audios);
                            int checkedCount = selected.getSecond();
                            int op = getStreamOperationMode(checkedCount, false);
                            setAudioCodec(selected.getFirst(), op, true);
                        }

                        @Override
                        public int getOperationCount(ProcessingInfo.StreamOperationType type) {
                            return 1;
                        }

                        @Override
                        public boolean onMultipleSelectionToggled(boolean enabled) {
                            return false;
                        }
                    });
                    // The dialog is shown only when canShowDialog allows it.
                    if (AppHelper.canShowDialog(VideoConverterActivity.this, null))
                        dialog.show(getSupportFragmentManager(), "tagtoutput");

                } else {
                    String msg = getString(R.string.no_audio_available);
                    AppHelper.showMessageDialog(
                            VideoConverterActivity.this,
                            getResources().getString(R.string.attention),
                            msg,
                            false,
                            null
                    );
                }
            }
        };
    }


    private boolean isHighQualityChecked() {
        // An uninflated checkbox counts as unchecked.
        return highQualityCheck != null && highQualityCheck.isChecked();

    }
}
