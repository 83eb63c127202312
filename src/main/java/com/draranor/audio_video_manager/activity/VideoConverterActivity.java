package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.b;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;

import app.pritedor.ConversionOptionsDialog;
import app.media.core.listeners.OptionPickerListener;
import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.dialogutils.AppHelper;
import app.media.core.utils.codec.CodecCatalog;

import com.brarazo.mediapicker.data.local.OutputStorage;
import com.brarazo.mediapicker.domain.common.FetchResult;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.usecase.media.MediaInfoFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {
    TextView codecTextView;
    private TextView audioBitrateLabel;
    TextView formatText;
    private TextView bitrateLabel;
    TextView codecButton;
    private TextView sampleRateLabel;
    TextView statusValue;
    private TextView estimatedSizeView;
    TextView sizeText;
    private TextView bitDepthLabel;
    TextView durationValue;
    private TextView crfLabel;
    TextView codecText;
    private Codec videoCodec;
    TextView fpsLabel;
    private Codec audioCodec;
    TextView channelsText;
    private String selectedAudioCodecName;
    TextView premiumBadge;
    private String selectedFrameRate;
    TextView aspectRatioLabel;
    private String comment;
    TextView audioSettingsView;
    private boolean bitrateCapped;
    TextView presetValueLabel;
    boolean allSelected;
    TextView sizeLabel;
    private boolean audioCodecChanged;
    TextView codecLabel;
    private boolean videoCodecChanged;
    Group advancedGroup;
    private Resolution originalFormat;
    RelativeLayout qualityLayout;
    private Resolution targetResolution;
    LinearLayout audioSettingsLayout;
    private int selectedQualityIndex;
    LinearLayout audioOptionsLayout;
    LinearLayout advancedContainer;
    ArrayList<ConversionSettings> profiles;
    ArrayList<StreamItem> audioStreams;
    ArrayList<StreamItem> subtitleStreams;
    ArrayList<StreamItem> attachmentStreams;
    ArrayList<StreamItem> formatItems;
    ArrayList<StreamItem> embeddedStreams;
    ArrayList<StreamItem> videoCodecOptions;
    ArrayList<StreamItem> audioCodecOptions;
    ArrayList<StreamItem> flipOptions;
    ArrayList<StreamItem> languageList;
    private TextView extraInfoView;
    ArrayList<StreamItem> externalStreams;
    b<String[]> pickAudioLauncher;
    b<String[]> filePickerLauncher;
    private CheckBox highQualityCheck;
    private RelativeLayout webmLayout;
    private SwitchCompat compressSwitch;
    private RadioGroup optionsGroup;
    private TextView advancedToggle;
    private RadioButton qualityRadioFirst;
    private RadioButton qualityRadioSecond;
    private String audioQualityKey;
    private boolean hasAdvancedOptionsChanged;
    private String bitrateText2;
    private String outputName;
    private String selectedSampleRateName;
    private MediaProbeProcessor videoProcessor;
    private String languageCode;
    private Uri coverUri;
    private String outputExtension;
    private Uri outputPath;
    public String artist;
    private String encoderPreset;
    public String album;
    private int frameRate;
    public String title;
    private SeekBar qualityBar;
    TextView qualityLabel;
    private SeekBar bitrateSeekBar;
    TextView bitrateValueText;
    private SeekBar crfSeekBar;
    TextView audioBitrateValue;
    private SeekBar volumeSeekBar;
    TextView infoView;
    private int selectedCrfValue;
    TextView estimatedSizeText;
    private TextView maxLabel;
    TextView removeButtonText;
    private TextView minLabel;
    private int selectedFormatIndex = 0;
    private ConversionSettings currentProfile = null;
    private int rotationDegrees = 0;
    private boolean rotated = false;
    private boolean hideVideoSettings = false;
    private boolean flipEnabled = false;
    private boolean isRemuxOnly = false;
    private boolean isChapterCopyEnabled = false;
    private boolean isTrimEnabled = false;
    private boolean hasRewardedCustomOption = false;
    private boolean rewardedForResolution = false;
    private boolean codecUnlocked = false;
    private boolean rewardedForHardwareEncoding = false;
    private ProcessingInfo.StreamOperationType audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM;
    private ProcessingInfo.StreamOperationType audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
    private boolean copyModeSelected = false;
    private boolean autoRotate = true;
    private boolean isCompressionEnabled = false;

    /**
     * Gives the activity as a Context inside anonymous classes, where this would refer to the
     * inner object.
     */
    private Context asContext() {
        return this;
    }

    private SeekBar.OnSeekBarChangeListener createQualitySeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // CRF scale starts at 20 for x265 and at 18 for the other codecs
                if (videoCodec == Codec.libx265) {
                    // The label is the CRF value, not the raw progress. For x265, progress 0 shows
                    // 20 and the top of the range (max 20) shows 40. For other codecs, progress 0
                    // shows 18 and the top (max 14) shows 32. The new max is set on crfSeekBar
                    // after the label is written.
                    setOutputLabelText(String.valueOf(18 + progress + 2));
                    crfSeekBar.setMax(20);
                } else {
                    setOutputLabelText(String.valueOf(18 + progress));
                    crfSeekBar.setMax(14);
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

    /**
     * Filters against whatever selectedFormat holds at call time.
     */
    private ArrayList<StreamItem> filterByFormat(ArrayList<StreamItem> items) {
        return applyStreamFilter(items, selectedFormat);
    }

    private void setupOriginalStreams() {
        // Runs only for a multi-file selection. With one file this method changes nothing.
        if (getSelectedFiles().size() > 1) {
            hideCutterUi();
            showRecyclerView();
            getSupportActionBar().setTitle(getString(com.draranor.video_converter_compressor.R.string.video_converter));
            selectedSampleRateName = "Original";
            audioQualityKey = "Original";
            languageCode = "Original";
            // originalFormat and targetResolution are the same instance, so a change to one shows
            // in the other.
            originalFormat = targetResolution = new Resolution("", "", "Original");
            // selectedFrameRate is taken from rotationDegrees (0 unless changed) and is later
            // passed to setRotation.
            selectedFrameRate = String.valueOf(rotationDegrees);
            setResolution(originalFormat);
            if (formatItems == null) {
                formatItems = new ArrayList<>();
            }
            // Cleared first so repeated calls do not append a second copy of the options.
            formatItems.clear();
            ArrayList<String> allResolutionOptions = getResolutionOptions(1900);
            for (int i = 0; i < allResolutionOptions.size(); i++) {
                // The list keeps the length of the resolution options. The entry at
                // selectedFormatIndex is replaced by the checked "Original" item, and every other
                // entry is unchecked.
                if (i == selectedFormatIndex) {
                    formatItems.add(new StreamItem(originalFormat, "", true));
                } else {
                    Resolution r = new Resolution("", "", allResolutionOptions.get(i));
                    formatItems.add(new StreamItem(r, "", false));
                }
            }
            updateCodecForMp4();
            setFrameRate(audioQualityKey);
            setRotation(selectedFrameRate);
        }
    }

    private void loadMediaInfoFromUri(Uri sourceUri) {
        // The cover is cleared even when the uri is null and nothing else happens.
        coverUri = null;
        if (sourceUri == null) return;
        final Uri uri = sourceUri;
        showProgress(getString(com.draranor.video_converter_compressor.R.string.please_wait),
                getString(com.draranor.video_converter_compressor.R.string.extracting_info));

        // Fetching runs off the main thread. Every UI change from here is posted back through
        // getMainHandler.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failure to persist the permission is ignored, so loading goes on with
                    // whatever access is already granted.
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
                try {
                    OutputStorage outputStorage = new OutputStorage(asContext());
                    MediaInfoFetcher mediaInfoFetcher = new MediaInfoFetcher(outputStorage);
                    FetchResult<AudioItem> result = mediaInfoFetcher.fetch(uri);
                    AudioItem tempAudioItem;
                    if (result instanceof FetchResult.FetchSuccess<?>) {
                        tempAudioItem = ((FetchResult.FetchSuccess<AudioItem>) result).getData();
                    } else {
                        // Any result that is not FetchSuccess is cast to Error and its exception
                        // rethrown. Both that exception and a failed cast end in the Throwable
                        // handler below, which records the error and shows a generic toast.
                        throw ((FetchResult.Error<?>) result).getException();
                    }
                    // The item is rebuilt with the original uri string rather than keeping the
                    // fetched item as is.
                    final AudioItem item = new AudioItem(tempAudioItem.getName(),
                            uri.toString(), tempAudioItem.getSize(), tempAudioItem.getMimeType(),
                            tempAudioItem.getDuration());
                    // The name is split on its last dot below, so a name with no dot is rejected
                    // before substring would fail.
                    if (!item.getName().contains(".")) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                showToast(getString(com.draranor.video_converter_compressor.R.string.unsupported_file_selected));
                            }
                        });
                        return;
                    }

                    // Example: "clip.v2.mkv" gives base "clip.v2" and extension "mkv".
                    final String baseName = item.getName().substring(0, item.getName().lastIndexOf('.'));
                    final String extension = item.getName().substring(item.getName().lastIndexOf('.') + 1);
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The extension is lowercased with Locale.US before lookup, so "MKV"
                            // matches "mkv" on any device locale.
                            if (ArrayUtils.contains(CodecCatalog.getInstance().getSupportedExtensions(), extension.toLowerCase(Locale.US))) {
                                setControlsEnabled(false, processingMessage);
                                // All stream handling for the probe lives in onFailure. No success
                                // override is given here.
                                videoProcessor = new MediaProbeProcessor(asContext(),
                                        new ExecuteBinaryResponseHandler() {
                                            @Override
                                            public void onFailure(String s) {
                                                resetProcessingState();
                                                hideProgress();
                                                ArrayList<StreamItem> embeddedAudioStreams =
                                                        videoProcessor.getAudioStreams();
                                                if (embeddedAudioStreams != null) {
                                                    for (StreamItem embeddedStream : embeddedAudioStreams) {
                                                        StreamItem externalStream = new StreamItem(baseName);
                                                        externalStream.setExternal(true);
                                                        externalStream.setExternalInputPath(item.getUri());
                                                        externalStream.setType("Audio");
                                                        externalStream.setAppendText(String.format("%s%s%s", "(", baseName, ")"));
                                                        externalStream.setCodec(embeddedStream.getCodec());
                                                        externalStream.setTitle(baseName);
                                                        externalStream.setLanguage(embeddedStream.getLanguage());
                                                        externalStream.setCanEdit(true);
                                                        // A new external stream starts checked only if the
                                                        // format accepts one more audio stream than are
                                                        // checked now.
                                                        if (CodecCatalog.getInstance().canAddAudioStream(selectedFormat, countSelectedItems(audioStreams) + 1)) {
                                                            externalStream.setChecked(true);
                                                            allSelected = false;
                                                        }
                                                        // Duplicates are decided by StreamItem equality. An
                                                        // item already in the list is neither re-added nor
                                                        // re-counted.
                                                        if (!audioStreams.contains(externalStream)) {
                                                            // For non-subscribers, every existing stream is
                                                            // unchecked before the new one is added. That leaves
                                                            // the new stream as the only one that can be
                                                            // checked.
                                                            if (!AppHelper.isSubscribed(asContext())) {
                                                                for (StreamItem existingStream : audioStreams) {
                                                                    existingStream.setChecked(false);
                                                                }
                                                            }
                                                            audioStreams.add(externalStream);
                                                            updateStreamText(audioStreams, allSelected);
                                                        }
                                                    }
                                                }
                                                showAudioSelector(sizeText);
                                                updateCodecRecommendation2(true);
                                            }
                                        });
                                // The probe starts from offset 0.
                                videoProcessor.start(new ProcessingInfo(uri, 0L));
                            } else {
                                hideProgress();
                                showToast(getString(com.draranor.video_converter_compressor.R.string.unsupported_file_selected));
                            }
                        }
                    });
                } catch (Throwable e) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            showToast(getString(com.draranor.video_converter_compressor.R.string.something_went_wrong_try_again_later));
                        }
                    });
                }
            }
        });
        t.setName("VCAudioModel");
        t.start();
    }

    private void setQualityLayoutVisible(boolean show) {
        if (show) {
            qualityLayout.setVisibility(View.VISIBLE);
            codecText.setVisibility(View.VISIBLE);
            // channelsText appears only while premium is not unlocked. Hiding the layout leaves
            // codecText visible.
            if (!isPremiumUnlocked()) {
                channelsText.setVisibility(View.VISIBLE);
            }
        } else {
            qualityLayout.setVisibility(View.GONE);
            channelsText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first profile marked default. Returns null if the list is null or none is
     * marked.
     */
    private ConversionSettings getSelectedStream() {
        if (profiles == null) return null;
        for (ConversionSettings p : profiles) {
            if (p.isDefault()) return p;
        }
        return null;
    }

    private void resetToDefaults() {
        bitrateSeekBar.setEnabled(true);
        qualityBar.setProgress(100);
        bitrateSeekBar.setProgress(100);
        bitrateText2 = "Original";
        highQualityCheck.setChecked(false);
        encodingType = EncodingType.CONVERT;
        audioOptionsLayout.setVisibility(View.GONE);
        audioSettingsLayout.setVisibility(View.GONE);
        advancedContainer.setVisibility(View.GONE);
        // The codec recommendation is refreshed only when nothing is rotated, flipped or in copy
        // mode, and the codec is still RECOMMENDED.
        if (!rotated && !flipEnabled && !copyModeSelected) {
            if (videoCodec == Codec.RECOMMENDED) {
                updateCodecRecommendation(true);
            }
        }
        tintCodecSelectors(true);
    }

    private void updateSizeText(double sizeMB) {
        // A size estimate is shown only for the H.264 variants, or for RECOMMENDED when
        // getDefaultAudioCodec returns h264baseline. If neither holds and selectedFormat is null,
        // the text is left as it was.
        if (videoCodec == Codec.h264baseline || videoCodec == Codec.h264high || videoCodec == Codec.h264main || videoCodec == Codec.h264high_l4 ||
                (videoCodec == Codec.RECOMMENDED && getDefaultAudioCodec() == Codec.h264baseline)) {
            estimatedSizeView.setTextSize(24f);
            // Locale.US keeps a dot as the decimal separator. For example, 12.3456 shows as "12.35
            // MB".
            estimatedSizeView.setText(String.format(Locale.US, "%.2f MB", sizeMB));
        } else if (selectedFormat != null) {
            estimatedSizeView.setTextSize(16f);
            estimatedSizeView.setText(getString(com.draranor.video_converter_compressor.R.string.unavailable));
        }
    }

    /**
     * setFormat must run first because filterByFormat reads selectedFormat.
     */
    private void onFormatChanged(ArrayList<StreamItem> resolutions, String format) {
        setFormat(format);
        ArrayList<StreamItem> filteredResolutions = filterByFormat(resolutions);
        setFormatOptions(filteredResolutions);

        updateEstimatedSize();
        if (isHighQualityChecked()) {
            applyCompressPreset();
        }
        // Checked stream counts are tested against the new format's limits. Streams are
        // revalidated only when the current selection no longer fits.
        if (!CodecCatalog.getInstance().canAddAudioStream(format, countSelectedItems(audioStreams))) {
            checkMultipleStreamSupport();
        }
        if (!CodecCatalog.getInstance().canAddSubtitleStream(format, countSelectedItems(subtitleStreams))) {
            validateSubtitleStreams(true);
        }
        removeUncopyableSubtitles();
    }

    private void updateViewVisibilities() {
        if (isSubscribed() && fpsLabel != null) {
            fpsLabel.setVisibility(View.GONE);
        } else {
            if (fpsLabel != null) fpsLabel.setVisibility(View.VISIBLE);
        }

        if (!isSubscribed() && !isTrimEnabled && !canAddMoreFiles()) {
            if (premiumBadge != null) premiumBadge.setVisibility(View.VISIBLE);
        } else {
            if (premiumBadge != null) premiumBadge.setVisibility(View.GONE);
        }

        if (!isSubscribed() && !isChapterCopyEnabled && !canAddMoreFiles()) {
            if (aspectRatioLabel != null) aspectRatioLabel.setVisibility(View.VISIBLE);
        } else {
            if (aspectRatioLabel != null) aspectRatioLabel.setVisibility(View.GONE);
        }

        // Only ever set to true here, never reset.
        if (isSubscribed()) {
            hasAdvancedOptionsChanged = true;
        }
        if (isSubscribed() || canAddMoreFiles()) {
            if (channelsText != null) channelsText.setVisibility(View.GONE);
            clearTrackSelections();
        } else if (compressSwitch != null && compressSwitch.isChecked()) {
            if (!isPremiumUnlocked() && channelsText != null) {
                channelsText.setVisibility(View.VISIBLE);
            }
        }

        // Subscribers, and users who can add more files, get both labels hidden and return early.
        // The hideVideoSettings and isRemuxOnly rules apply only to everyone else.
        if (advancedGroup != null && advancedGroup.getVisibility() == View.VISIBLE) {
            if (isSubscribed() || canAddMoreFiles()) {
                if (audioSettingsView != null) audioSettingsView.setVisibility(View.GONE);
                if (presetValueLabel != null) presetValueLabel.setVisibility(View.GONE);
                return;
            }
            if (audioSettingsView != null) {
                audioSettingsView.setVisibility(hideVideoSettings ? View.GONE : View.VISIBLE);
            }
            if (presetValueLabel != null) {
                presetValueLabel.setVisibility(isRemuxOnly ? View.GONE : View.VISIBLE);
            }
        } else {
            if (audioSettingsView != null) audioSettingsView.setVisibility(View.GONE);
            if (presetValueLabel != null) presetValueLabel.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener createFpsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The busy flag stops a double tap from opening two dialogs. It is set here and
                // not cleared in this method.
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                final BottomListDialog bottomList = new BottomListDialog();
                Bundle bundle = createDialogBundle(getResources().getString(com.draranor.video_converter_compressor.R.string.fps), false, "");
                bundle.putSerializable("data", getFrameRates(languageCode));
                bundle.putBoolean("canAddCustomValue", true);
                bundle.putBoolean("requestForResolution", false);
                bundle.putBoolean("is_rewarded_for_custom_option", hasRewardedCustomOption || canAddMoreFiles());
                bottomList.setArguments(bundle);
                bottomList.setCustomValueListener(new OptionPickerListener.RewardListener() {
                    @Override
                    public void onRewarded() {
                        hasRewardedCustomOption = true;
                    }
                });
                bottomList.setListener(new OptionPickerListener() {
                    @Override
                    public void onStreamModeChanged(ProcessingInfo.StreamOperationType streamOperationType) {
                    }

                    @Override
                    public int getSelectionLimit(ArrayList<StreamItem> streamItems) {
                        // Allows a single selection, so the first selected item's value is the
                        // chosen frame rate.
                        return 1;
                    }

                    @Override
                    public void onItemsSelected(ArrayList<StreamItem> selectedItems) {
                        String languageCodeValue = (String) findSelectedItemPath(selectedItems).getFirst();
                        embeddedStreams = selectedItems;
                        setFrameRate(languageCodeValue);
                        // The codec hint is refreshed only when both values are set and differ,
                        // ignoring case.
                        if (languageCode != null && audioQualityKey != null && !languageCode.equalsIgnoreCase(audioQualityKey)) {
                            updateVideoCodecHint(true);
                        }
                    }

                    @Override
                    public int getDefaultIndex(ProcessingInfo.StreamOperationType streamOperationType) {
                        return 1;
                    }

                    @Override
                    public boolean isSelectionEnabled(boolean predicate) {
                        return false;
                    }
                });
                // The dialog is shown only while the context is alive, so it is not attached to a
                // finishing activity.
                if (AppHelper.isContextAlive(asContext(), null)) {
                    bottomList.show(getSupportFragmentManager(), "tagtoutput");
                }
            }
        };
    }

    private void applyCompressPreset() {
        // Switches the encoding type before the UI is adjusted. resetToDefaults sets it back to
        // CONVERT.
        encodingType = EncodingType.HIGH_QUALITY_COMPRESS;
        updateSectionVisibility(false);
        channelsText.setVisibility(View.GONE);
        tintCodecSelectors(false);

        if (selectedFormat != null && selectedFormat.equals(FileFormat.WEBM.name().toLowerCase(Locale.US))) {
            if (webmLayout != null) webmLayout.setVisibility(View.GONE);
        } else {
            if (webmLayout != null) webmLayout.setVisibility(View.VISIBLE);
        }

        String[] codecOptions = getCodecOptions(selectedFormat);
        // x265 is kept only if the selected format's codec options list "x265 (hevc)". Otherwise
        // the branch below overwrites videoCodec with libx264, discarding any earlier choice.
        if (videoCodec == Codec.libx265 && codecOptions != null && Arrays.asList(codecOptions).contains("x265 (hevc)")) {
            if (videoCodec == Codec.libx265) {
                // These two must agree with the listener's formula. For x265, progress 10 gives 18
                // + 10 + 2 = 30.
                setOutputLabelText("30");
                if (crfSeekBar != null) crfSeekBar.setProgress(10);
                if (qualityRadioSecond != null) qualityRadioSecond.setChecked(true);
            }
        } else {
            videoCodec = Codec.libx264;
            setOutputLabelText("25");
            // For the other codecs, progress 7 gives 18 + 7 = 25, matching the "25" label.
            if (crfSeekBar != null) crfSeekBar.setProgress(7);
            if (qualityRadioFirst != null) qualityRadioFirst.setChecked(true);
        }
        audioOptionsLayout.setVisibility(View.VISIBLE);
    }

    private void updateSelectedStreams() {
        if (profiles != null) {
            for (ConversionSettings p : profiles) {
                // Compared by reference. Exactly the currentProfile instance ends up selected, or
                // none if it is null or not in the list.
                p.setSelected(p == currentProfile);
            }
        }
    }
}
