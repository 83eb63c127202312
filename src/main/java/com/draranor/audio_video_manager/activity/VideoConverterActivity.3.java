package com.draranor.audio_video_manager.activity;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.b;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;

import app.pritedor.ConversionOptionsDialog;
import app.about.ProfileEditFragment;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.video.converter.dialogutils.codec.CodecCatalog;
import app.video.converter.media.loader.MediaDataLoader;
import app.notification.MediaInfoLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener,
        ConversionOptionsDialog.ConversionListener,
        ProfileEditFragment.ProfileEditListener {

    ArrayList<StreamItem> audioStreams, subtitleStreams, attachmentStreams;
    TextView formatText,
            codecButton, removeButtonText, bitrateLabel;
    TextView sampleRateLabel,
            audioBitrateLabel,
            sizeLabel, crfLabel, presetValueLabel, extraInfoView, codecTextView,
            codecLabel, sizeText, bitDepthLabel;

    private TextView audioBitrateValue, statusValue, infoView, durationValue, qualityLabel, advancedToggle;
    TextView premiumBadge, aspectRatioLabel, audioSettingsView, channelLabel;
    private TextView bitrateText, bitrateValueText, estimatedSizeText, estimatedSizeView;
    TextView channelsText, fpsLabel, codecText;

    RelativeLayout qualityLayout;
    private RelativeLayout webmLayout;

    Group advancedGroup;
    ArrayList<ConversionSettings> profiles;

    private ConversionSettings currentProfile = null;
    private SeekBar qualityBar, bitrateSeekBar, crfSeekBar, volumeSeekBar;
    private RadioGroup optionsGroup;
    private RadioButton qualityRadioFirst, qualityRadioSecond;
    private boolean hideAudioSettings = false;
    private boolean hideVideoSettings = false;
    private boolean isChapterCopyEnabled = false;
    private boolean isTrimEnabled = false;

    public String album;
    private String selectedPreset;
    LinearLayout audioSettingsLayout, audioOptionsLayout;
    LinearLayout advancedContainer;
    private CheckBox highQualityCheck;
    private SwitchCompat compressSwitch;
    b<String[]> filePickerLauncher;
    private boolean hasAdvancedOptionsChanged;

    private Codec videoCodec;
    private Codec audioCodec;

    private boolean hasRewardedCustomOption = false;
    private boolean rewardedForResolution = false;
    private boolean codecUnlocked = false;
    private boolean rewardedForHardwareEncoding = false;

    /**
     * Set to true only when more than one file is selected.
     */
    private boolean isRemuxOnly = false;

    /**
     * Acts only while the audio codec is FAST. Multiple files, or a single file with more than one
     * audio stream, show the generic recommendation. Otherwise the display name of
     * getDefaultVideoCodec() is shown. A null audioStreams counts as a single stream.
     */
    private void updateAudioCodecHint(boolean manualSelection) {
        if (audioCodec == Codec.FAST) {
            String label;
            if (hasMultipleFiles()) {
                label = getString(R.string.codec_recommendation);
            } else if (audioStreams == null || audioStreams.size() <= 1) {
                label = codecToDisplayName(getDefaultVideoCodec());
            } else {
                label = getString(R.string.codec_recommendation);
            }
            setAudioCodec(label, 2, manualSelection);
        }
    }

    /**
     * Enabled selectors are drawn white and disabled ones gray. SRC_IN recolors each compound
     * drawable but keeps its alpha, so only the icon shape takes the color.
     */
    private void tintCodecSelectors(boolean enabled) {
        codecLabel.setTextColor(getResources().getColor(enabled ? com.arthenica.ffmpegkit.R.color.white : R.color.gray));
        statusValue.setTextColor(getResources().getColor(enabled ? com.arthenica.ffmpegkit.R.color.white : R.color.gray));

        try {
            // getCompoundDrawables() returns one slot per side, and sides without an icon are
            // null.
            for (Drawable drawable : statusValue.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(new PorterDuffColorFilter(
                            ContextCompat.getColor(this, enabled ? com.arthenica.ffmpegkit.R.color.white : R.color.gray),
                            PorterDuff.Mode.SRC_IN));
                }
            }
            for (Drawable drawable : codecLabel.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(new PorterDuffColorFilter(
                            ContextCompat.getColor(this, enabled ? com.arthenica.ffmpegkit.R.color.white : R.color.gray),
                            PorterDuff.Mode.SRC_IN));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When there is no processing task, a null probe output is passed and the codec is looked up
     * from the selected format alone.
     */
    private Codec resolveVideoCodec() {
        String probeOutput = null;
        if (processingTask3 != null) {
            probeOutput = processingTask3.getProbeOutput();
        }
        return CodecCatalog.getInstance().findVideoCodec(probeOutput, BaseProcessor.parseVideoFormat(selectedFormat));
    }

    private void updateVideoCodecHint(boolean manualSelection) {
        if (videoCodec == Codec.FAST) {
            String label;
            if (hasMultipleFiles()) {
                label = getString(R.string.codec_recommendation);
            } else {
                label = codecToDisplayName(getDefaultAudioCodec());
            }
            setVideoCodec(label, 2, manualSelection);
        }
    }

    private Codec resolveAudioCodec() {
        String probeOutput = null;
        if (processingTask3 != null) {
            probeOutput = processingTask3.getProbeOutput();
        }
        return CodecCatalog.getInstance().findAudioCodec(probeOutput, BaseProcessor.parseVideoFormat(selectedFormat));
    }

    /**
     * Sets setPro(false) on every attachment stream. A null list is skipped.
     */
    private void clearTrackSelections() {
        if (attachmentStreams != null) {
            for (int i = 0; i < attachmentStreams.size(); i++) {
                attachmentStreams.get(i).setPro(false);
            }
        }
    }

    private String getOutputFormat() {
        String format = AppPrefs.getLastSelectedFormat(this);
        // "original" is matched case-insensitively. With several files there is no single source
        // format, so null is returned.
        if (format.equalsIgnoreCase("original") && hasMultipleFiles()) {
            return null;
        }
        // For one file, "original" is replaced by the format detected from fileName. If neither
        // file-count check holds, "original" is returned unchanged.
        if (format.equalsIgnoreCase("original") && hasSingleFile()) {
            format = detectOriginalFormat(fileName);
        }
        return format;
    }

    private void restoreRewardState(Bundle savedInstanceState) {
        // The Bundle keys are the saved-state names and differ from the field names, so they must
        // match exactly whatever writes this state. A key that is absent reads as false, so every
        // option starts locked.
        hideAudioSettings = savedInstanceState.getBoolean("rewardedForRotation");
        hideVideoSettings = savedInstanceState.getBoolean("rewardedForFlip");
        isChapterCopyEnabled = savedInstanceState.getBoolean("rewardedForSubtitle");
        isTrimEnabled = savedInstanceState.getBoolean("rewardedForAudio");
        hasRewardedCustomOption = savedInstanceState.getBoolean("rewardedForFps");
        rewardedForResolution = savedInstanceState.getBoolean("rewardedForResolution");
        codecUnlocked = savedInstanceState.getBoolean("rewardedForCodec");
        rewardedForHardwareEncoding = savedInstanceState.getBoolean("rewardedForHardwareEncoding");
    }

    /**
     * Maps preset seek bar positions to encoder speed preset names: 1 gives veryslow, 2 slow, 4
     * veryfast and 5 ultrafast. Any other value, including 3, gives "fast". getSpeedLabel() must
     * accept the same names.
     */
    private String presetForProgress(int progress) {
        switch (progress) {
            case 1:
                return "veryslow";
            case 2:
                return "slow";
            case 4:
                return "veryfast";
            case 5:
                return "ultrafast";
            default:
                return "fast";
        }
    }

    private void loadFileDetails() {
        MediaDataLoader loader = new MediaDataLoader();
        loader.setLoadCallback(new MediaDataLoader.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<ConversionSettings> settings) {
                // Profiles are stored first, then the selected stream is resolved, then selections
                // and the list are refreshed, in that order.
                profiles = settings;
                currentProfile = getSelectedStream();
                updateSelectedStreams();
                refreshStreams();
            }

            @Override
            public void onError(Throwable error) {
                // A null error and a missing file are not reported to Crashlytics. Every other
                // error is.
                if (error != null && !(error instanceof FileNotFoundException)) {
                    FirebaseCrashlytics.getInstance().recordException(error);
                }
                // The stream list is refreshed on both success and failure, so the screen never
                // waits on a load that failed.
                refreshStreams();
            }
        });
        asContext();
        loader.load(this);
    }

    private SeekBar.OnSeekBarChangeListener createPresetSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position 0 has no preset of its own. The bar is pushed back to 1, which calls
                // this listener again with 1, so the lowest reachable preset is "veryslow".
                if (progress < 1) {
                    volumeSeekBar.setProgress(1);
                    progress = 1;
                }
                setInfoText(presetForProgress(progress));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private void extractMediaInfo() {
        showProgressDialog(getString(R.string.please_wait), getString(R.string.extracting_info));
        MediaInfoLoader infoLoader = new MediaInfoLoader();
        infoLoader.setCallback(new MediaInfoLoader.MediaInfoCallback() {
            @Override
            public void onInfoLoaded(ArrayList<FilterOption> mediaFiles) {
                // The list must hold at least one file. The first one becomes the selected file
                // and the whole list becomes the selection.
                selectedFile = mediaFiles.get(0);
                selectedFiles = mediaFiles;
                loadFileDetails();
            }

            @Override
            public void onInfoError(Throwable error) {
                FirebaseCrashlytics.getInstance().recordException(error);
                // The progress dialog is closed before the message is shown. Confirming ends the
                // activity and cancelling keeps it open.
                hideProgressDialog();
                AppHelper.showMessageDialog(VideoConverterActivity.this,
                        getString(R.string.attention),
                        getString(R.string.no_file_selected_error_msg),
                        false,
                        new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                finish();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });
        infoLoader.load(this);
    }

    // --- init ---

    private void initViews() {
        // Starts out equal to the subscription state.
        hasAdvancedOptionsChanged = isSubscribed();
        bitrateValueText = findViewById(R.id.video_bitrate_holder);
        bitrateText = findViewById(R.id.audio_bitrate_holder);
        infoView = findViewById(R.id.crf_value_holder);
        estimatedSizeView = findViewById(R.id.preset_value_holder);
        audioBitrateValue = findViewById(R.id.output_file_size);
        encodingType = EncodingType.CONVERT;
        compressSwitch = findViewById(R.id.compress_switch);
        advancedToggle = findViewById(R.id.advance_switch);
        statusValue = findViewById(R.id.video_codec_hint);
        TextView audioCodecHint = findViewById(R.id.audio_codec_hint);
        durationValue = findViewById(R.id.video_quality_hint);
        TextView rotationHint = findViewById(R.id.video_rotation_hint);
        sizeLabel = findViewById(R.id.conversion_profile_hint);
        crfLabel = findViewById(R.id.conversion_profile_selector);
        extraInfoView = findViewById(R.id.format_selector2);
        codecLabel = findViewById(R.id.video_codec_selector);
        sizeText = findViewById(R.id.audio_codec_selector);
        formatText = findViewById(R.id.video_quality_selector);
        channelLabel = findViewById(R.id.video_rotation_selector);
        bitDepthLabel = findViewById(R.id.video_flip_selector);
        codecText = findViewById(R.id.high_quality_textview);
        fpsLabel = findViewById(R.id.conversion_profile_pro);
        channelsText = findViewById(R.id.high_quality_pro);
        premiumBadge = findViewById(R.id.audio_pro);
        aspectRatioLabel = findViewById(R.id.subtitle_pro);
        audioSettingsView = findViewById(R.id.rotation_pro);
        presetValueLabel = findViewById(R.id.flip_pro);
        qualityLayout = findViewById(R.id.rl_high_quality);
        RelativeLayout videoBitrateLayout = findViewById(R.id.rl_video_bitrate);
        RelativeLayout audioBitrateLayout = findViewById(R.id.rl_audio_bitrate);
        RelativeLayout crfLayout = findViewById(R.id.rl_crf);
        RelativeLayout presetLayout = findViewById(R.id.rl_preset);
        audioSettingsLayout = findViewById(R.id.bitrate_container);
        audioOptionsLayout = findViewById(R.id.crf_preset_container);
        advancedGroup = findViewById(R.id.advanced_group);
        advancedContainer = findViewById(R.id.output_size_holder);
        AppCompatSpinner resolutionSelector = findViewById(R.id.resolution_selector);
        removeButtonText = findViewById(R.id.subtitleSelector);
        codecButton = findViewById(R.id.audio_selector_hint);
        bitrateLabel = findViewById(R.id.audioSelector);
        codecTextView = findViewById(R.id.subtitle_selector_hint);
        highQualityCheck = findViewById(R.id.high_quality_checkbox);
        audioBitrateLabel = findViewById(R.id.resolution_selector2);
        sampleRateLabel = findViewById(R.id.fps_selectior);
        qualityLabel = findViewById(R.id.video_bitrate_percentage);
        estimatedSizeText = findViewById(R.id.audio_bitrate_percentage);
        qualityBar = findViewById(R.id.video_bitrate_seekbar);
        bitrateSeekBar = findViewById(R.id.audio_bitrate_seekbar);
        crfSeekBar = findViewById(R.id.crf_seekbar);
        volumeSeekBar = findViewById(R.id.preset_seekbar);
        webmLayout = findViewById(R.id.rl_encoding_type);
        optionsGroup = findViewById(R.id.rg_encoding_type);
        qualityRadioFirst = findViewById(R.id.rb_x264);
        qualityRadioSecond = findViewById(R.id.rb_x265);
        compressSwitch.setVisibility(View.VISIBLE);
        advancedToggle.setVisibility(View.VISIBLE);
        asContext();
        // Advanced options open as they were last left, read from preferences.
        setAdvancedVisible(AppPrefs.isAdvanceGroupVisible(this));
        compressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCompressionEnabled(isChecked);
            }
        });
        advancedToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the advanced section: it opens when currently GONE and closes otherwise.
                setAdvancedVisible(advancedGroup.getVisibility() == View.GONE);
            }
        });
        optionsGroup.setOnCheckedChangeListener((group, checkedId) -> onCodecRadioChecked(group, checkedId));
        // Stream lists are never left null after init, so later code can iterate them without
        // checks.
        if (audioStreams == null) audioStreams = new ArrayList<>();
        if (subtitleStreams == null) subtitleStreams = new ArrayList<>();
        qualityLabel.setOnClickListener(createToggleClickListener());
        estimatedSizeText.setOnClickListener(createBarToggleListener());
        qualityBar.setOnSeekBarChangeListener(createQualityChangeListener());
        bitrateSeekBar.setOnSeekBarChangeListener(createQualityListener());
        crfSeekBar.setOnSeekBarChangeListener(createQualitySeekBarListener());
        volumeSeekBar.setOnSeekBarChangeListener(createPresetSeekListener());
        sizeLabel.setOnClickListener(createProfileClickListener());
        crfLabel.setOnClickListener(createProfileClickListener());
        extraInfoView.setOnClickListener(formatOptionClickListener());
        audioBitrateLabel.setOnClickListener(createResolutionClickListener());
        sampleRateLabel.setOnClickListener(createFpsClickListener());
        codecLabel.setOnClickListener(createCodecClickListener());
        sizeText.setOnClickListener(createAudioCodecClickListener());
        formatText.setOnClickListener(createQualityClickListener());
        channelLabel.setOnClickListener(createRotationClickListener());
        bitDepthLabel.setOnClickListener(flipOptionClickListener());
        highQualityCheck.setOnCheckedChangeListener(highQualityCheckedListener());
        updateSectionVisibility(compressSwitch.isChecked());
        setHintText(getString(R.string.convert));
        selectFromList(getVideoFormats(), getOutputFormat());
        setSubtitleClickListeners();
        setCodecClickListeners();
        // These defaults must agree with each other: preset position 3 maps to "fast", which is
        // also the info text set here.
        setSelectedValue("3", false);
        setOutputLabelText("25");
        setInfoText("fast");
        setFlip(VideoFlip.NO_FLIP);
        updateViewVisibilities();
        // With several files, per-file info extraction is skipped and the activity goes straight
        // to remux-only mode with the original streams. A stored profile is reapplied only for
        // subscribers.
        if (getSelectedFiles().size() > 1) {
            isRemuxOnly = true;
            resetLabels(AppHelper.isPurchaseOrTrialActive(this), true);
            setupOriginalStreams();
            hideProgressDialog();
            if (currentProfile != null && isSubscribed()) {
                applyProfile(currentProfile);
            }
        } else {
            showRecyclerView();
            actionBar().v(getString(R.string.video_converter));
            // A single file runs info extraction, which later fills the selected file and loads
            // its details.
            startInfoExtraction();
        }
        // Set last, after every view, listener and default above is in place.
        initialized = true;
    }

    private String getSpeedLabel(String speed) {
        int resId;
        // A null or unknown speed shows the "fast" label, the same fallback presetForProgress()
        // uses.
        if (speed == null) {
            resId = R.string.conv_speed_fast;
            return getResources().getString(resId);
        }
        switch (speed) {
            case "veryfast":
                resId = R.string.conv_speed_veryfast;
                break;
            case "ultrafast":
                resId = R.string.conv_speed_ultrafast;
                break;
            case "slow":
                resId = R.string.conv_speed_slow;
                break;
            case "veryslow":
                resId = R.string.conv_speed_veryslow;
                break;
            default:
                resId = R.string.conv_speed_fast;
                break;
        }
        return getResources().getString(resId);
    }

    private void prepareMediaFiles() {
        showProgressDialog(getString(R.string.please_wait), getString(R.string.preparing_file));
        MediaDataLoader loader = new MediaDataLoader();
        loader.setPrepareCallback(new MediaDataLoader.PrepareCallback() {
            @Override
            public void onSuccess() {
                // The progress dialog is closed on both outcomes. Only failures are reported to
                // Crashlytics.
                hideProgressDialog();
            }

            @Override
            public void onFailure(Throwable error) {
                hideProgressDialog();
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        });
        asContext();
        loader.prepare(this, profiles);
    }

// --- hint text ---

    private String buildQualityDisabledMessage() {
        Codec audioCodecType = resolveAudioCodec();
        String codecName = codecToDisplayName(audioCodecType);
        // A codec without a display name falls back to the generic fast-codec label, so the
        // message never shows "null".
        if (codecName == null) {
            codecName = getString(R.string.fast_codec);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.quality_selection_unavailable)).append("\n");
        // Each bullet starts with a blank line and two tabs, followed by a bullet character.
        sb.append("\n\t\t\u2022 ").append(getString(R.string.quality_disable_h264_codec)).append("\n");
        // The FAST-codec bullet is left out when the resolved codec name contains "h264", ignoring
        // case.
        if (!codecName.toLowerCase().contains(Codec.h264.toString().toLowerCase())) {
            sb.append("\n\t\t\u2022 ").append(getString(R.string.quality_disable_fast_codec))
                    .append(hasMultipleFiles() ? "" : " (" + codecName.toUpperCase(Locale.US) + ")")
                    .append("\n");
        }
        sb.append("\n\t\t\u2022 ").append(getString(R.string.quality_disable_h265_codec)).append("\n");
        sb.append("\n\t\t\u2022 ").append(getString(R.string.quality_disable_av1_codec)).append("\n");
        sb.append("\n\t\t\u2022 ").append(getString(R.string.quality_disable_res_change)).append("\n");
        sb.append("\n\t\t\u2022 ").append(getString(R.string.quality_disable_compress)).append("\n");
        return sb.toString();
    }
}
