package com.draranor.audio_video_manager.activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import app.pritedor.ConversionOptionsDialog;
import app.about.ProfileEditFragment;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.media.core.util.codec.CodecCatalog;
import java.util.ArrayList;
import java.util.Objects;

public class VideoConverterActivity
    extends AbstractProcessingActivity
    implements MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {

    TextView audioBitrateLabel;
    TextView sampleRateLabel;
    TextView channelLabel;
    TextView bitDepthLabel;
    TextView codecLabel;
    TextView sizeText;
    TextView extraInfoView;
    private TextView durationValue;
    TextView formatText;
    private SwitchCompat compressSwitch;

    private boolean hasCustomSettings, isCompressionEnabled;
    private boolean codecUnlocked = false;
    ArrayList<ConversionSettings> profiles;
    private ConversionSettings editingProfile = null;
    private int selectedQualityIndex;

    private Resolution originalFormat, targetResolution;
    private String flipMode, outputName, languageCode, selectedFrameRate, selectedAudioCodecName, selectedSampleRateName, audioQualityKey;
    private int trimMode = 0;
    private boolean autoRotate = true, deinterlace = false, flipEnabled = false;
    private Codec videoCodec, audioCodec;

    ArrayList<StreamItem> embeddedStreams, attachmentStreams, externalSubtitleStreams, codecOptions, audioCodecOptions, flipOptions, languageList;
    private SeekBar bitrateSeekBar;
    private boolean rewardedForHardwareEncoding = false;

    @Override
    public void onConfirm(String outputName, String extraMsg, String newName, boolean deleteOriginal, boolean rewriteOriginal,
                          boolean useParallelProcessing, boolean highQualityDownscale) {
        this.outputName = outputName;
        // The original is rewritten directly only when the selected files plus queued batch
        // processes total at most one. Every other case goes through the general processing path.
        if (rewriteOriginal && ((getSelectedFiles().size() + BatchProcessManager.getInstance().getProcessCount() <= 1)))
            startConversion(newName, useParallelProcessing, highQualityDownscale);
        else {
            startProcessing(outputName, extraMsg, newName, deleteOriginal, rewriteOriginal, useParallelProcessing,
                highQualityDownscale);
        }
    }

    @Override
    public void initFormatSpinner() {
    }

    @Override
    public void onNameSelected(String outputName) {
        // A name picked here always starts without parallel processing or high-quality
        // downscaling.
        startConversion(outputName, false, false);
    }

    @Override
    public void onStageReady() {

    }

    void refreshEncodeState() {
        // Each check below is ORed in, so once any one of them sets compression, later checks
        // cannot clear it; the result then dims or undims the options.
        isCompressionEnabled = (videoCodec == Codec.h264baseline || videoCodec == Codec.h264high || videoCodec == Codec.h264main ||
            videoCodec == Codec.h264high_l4 || (videoCodec == Codec.RECOMMENDED && getDefaultAudioCodec() == Codec.h264baseline));
        isCompressionEnabled |= (videoCodec == Codec.h265 || videoCodec == Codec.libx265 || videoCodec == Codec.hevc);
        isCompressionEnabled |= videoCodec == Codec.av1;
        isCompressionEnabled |= compressSwitch.isChecked();
        isCompressionEnabled |= videoCodec == Codec.FAST;

        // For a single file, this is true when no sample-rate name is selected or the target is
        // smaller than the source. For several files, it is true when the original resolution is
        // known and differs from the target.
        boolean disableForResolution = hasSingleFile() ? (selectedSampleRateName == null || isTargetSmallerThanSource())
            : originalFormat != null && !originalFormat.isSameAs(targetResolution);
        isCompressionEnabled |= disableForResolution;

        setOptionsDimmed(isCompressionEnabled);
    }

    void setOptionsDimmed(boolean dimmed) {
       // hasCustomSettings is always the inverse of the dimmed state.
       hasCustomSettings = !dimmed;
        
        durationValue.setTextColor(dimmed ? getResources().getColor(R.color.gray) : getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
        formatText.setTextColor(dimmed ? getResources().getColor(R.color.gray) : getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
        
        // Any exception while tinting the drawables is ignored, so the selected value below is
        // still updated.
        try {
            Drawable[] durationDrawables = durationValue.getCompoundDrawables();
            for(Drawable drawable : durationDrawables){
                // getCompoundDrawables returns one slot per side, and a slot is null where no
                // drawable is set.
                if(drawable != null)
                    drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, dimmed ? R.color.gray : com.arthenica.ffmpegkit.R.color.white), PorterDuff.Mode.SRC_IN));
            }
            Drawable[] formatDrawables = formatText.getCompoundDrawables();
            for(Drawable drawable : formatDrawables){
                if(drawable != null)
                    drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, dimmed ? R.color.gray : com.arthenica.ffmpegkit.R.color.white), PorterDuff.Mode.SRC_IN));
            }
        }catch (Exception e){
            
        }
        // When undimmed, the quality selection resets to "3", the medium entry built by
        // buildQualityOptions.
        setSelectedValue(dimmed ? selectedAudioCodecName : "3", false);
    }

    public void setAudioCodec(String codecName, int codecType, boolean resetLocalOption) {
        // Once the audio codec is NONE, this method leaves it unchanged.
        if (audioCodec == Codec.NONE) return;
        // codecType 0 parses the name, 1 selects FAST, and any other value selects RECOMMENDED.
        audioCodec = codecType == 0 ?
            BaseProcessor.parseAudioCodec(codecName) :
            codecType == 1 ? Codec.FAST : Codec.RECOMMENDED;
        if (bitrateSeekBar != null) {
            // The bitrate bar is disabled for mp2 and reset to full progress on every codec
            // change.
            bitrateSeekBar.setEnabled(audioCodec != Codec.mp2);
            bitrateSeekBar.setProgress(100);
        }
        sizeText.setText(codecName);
        applyStreamFilter(audioCodecOptions, codecName);

        // The applied profile is cleared when there is none, or when the new selection no longer
        // matches the profile's codec, including a switch away from the recommended or fast
        // choice.
        if (resetLocalOption) {
            // if prev codec was recommendation, and codec type is not recommendation (ie user selected a custom name)
            if (this.editingProfile == null || this.editingProfile.getAudioCodec() == null ||
                ((this.editingProfile.getAudioCodec().equalsIgnoreCase(getString(R.string.codec_recommendation)) && !(codecType == 2)) ||
                    (this.editingProfile.getAudioCodec().equalsIgnoreCase(getString(R.string.fast_codec)) &&
                        !(codecType == 1)) ||
                    (codecType == 0 && !this.editingProfile.getAudioCodec().equalsIgnoreCase(codecName)))) {
                applyProfile(null);
            }
        }
    }

    @Override
    public void startEncoding() {
        // This flag is reused as a scratch value; only disableCodecSpinner keeps the combined
        // result.
        boolean multipleFilesForIphoneFix = this.encodingType == EncodingType.CONVERT && (videoCodec == Codec.h264baseline || videoCodec ==
            Codec.h264high || videoCodec == Codec.h264main || videoCodec == Codec.h264high_l4 || videoCodec == Codec.libx265);
        boolean disableCodecSpinner = multipleFilesForIphoneFix;

        multipleFilesForIphoneFix = this.encodingType == EncodingType.CONVERT && videoCodec == Codec.RECOMMENDED && getDefaultAudioCodec() == Codec.h264baseline;
        disableCodecSpinner |= multipleFilesForIphoneFix;
        multipleFilesForIphoneFix = hasMultipleFiles() && equalsIgnoreCaseNullable(selectedFormat, "Original") && videoCodec == Codec.RECOMMENDED
            && this.encodingType == EncodingType.CONVERT;
        disableCodecSpinner |= multipleFilesForIphoneFix;

        multipleFilesForIphoneFix = this.encodingType == EncodingType.COMPRESS && (videoCodec == Codec.h264baseline || videoCodec == Codec.h264main
            || videoCodec == Codec.h264high
            || videoCodec == Codec.h264high_l4 || videoCodec == Codec.libx265 || (hasMultipleFiles() && equalsIgnoreCaseNullable(selectedFormat, "Original")
            && videoCodec == Codec.RECOMMENDED) || (videoCodec == Codec.RECOMMENDED && getDefaultAudioCodec() == Codec.h264baseline));
        disableCodecSpinner |= multipleFilesForIphoneFix;

        boolean formatInCatalog = CodecCatalog.getInstance().hasFormat(selectedFormat);
        // This needs at least one selected file; index 0 supplies the base name.
        String dialogInputName = getSelectedFiles().get(0).getFileName();

        // The base name drops the last extension, so "clip.final.mp4" becomes "clip.final". A name
        // without a dot is kept whole.
        String mediaName = fileBaseName != null ? fileBaseName :
            getSelectedFiles().get(0).getFileName().substring(0, dialogInputName.lastIndexOf('.') == -1 ? dialogInputName.length() : dialogInputName.lastIndexOf('.'));
        String outputExtension = "." + selectedFormat;
        // Falls back to an audio bitrate of 320 when processingTask3 is null. Hardware encoding is
        // unlocked by a subscription or a reward.
        showControllerDialog(mediaName, outputExtension, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
            processingTask3 != null ? processingTask3.getAudioBitrate() : 320, disableCodecSpinner,
            getSelectedFiles().size(), formatInCatalog, false, canShowHardwareEncoding(),
            isSubscribed() || rewardedForHardwareEncoding);
    }

    @Override
    public void onBeforeFinish() {
        super.setProcessingActive(false);
    }

    @Override
    public void onProcessingFinished() {
        if (this.encodingType == EncodingType.COMPRESS || this.encodingType == EncodingType.HIGH_QUALITY_COMPRESS) {
            long originalSize = AppHelper.getFileSize(sourceUri.getPath());
            long compressedSize = AppHelper.getFileSize(outputPath);
            // The message appears only when the output is smaller. For example, a 10 MB source
            // compressed to 4 MB reports 6 MB saved. An equal or larger output shows nothing.
            if (compressedSize < originalSize) {
                long savedSize = originalSize - compressedSize;
                super.showSpaceSavedMessage(AppHelper.formatFileSize(savedSize));
            }
        }
    }

    public void setFrameRate(String frameRate) {
        try {
            // Rates below 23 fps are refused for mpeg1video: a warning is shown and nothing is
            // applied. Non-numeric text such as "Original" fails to parse and falls through to be
            // applied.
            if (videoCodec == Codec.mpeg1video && Double.parseDouble(frameRate) < 23) {
                getActivityContext();
                String attention = getResources().getString(R.string.attention);
                getActivityContext();
                AppHelper.showMessageDialog(this, attention,
                    getResources()
                        .getString(R.string.warning_lower_fps_for_mpeg1), false, null);
                return;
            }
        } catch (Exception ignored) {
        }

        audioQualityKey = frameRate;
        sampleRateLabel.setText(frameRate);
        applyStreamFilter(embeddedStreams, audioQualityKey);
        // The profile is kept when its frame rate equals the new one. When the profile says
        // "Original", it is cleared only if languageCode is set and differs.
        if (this.editingProfile != null && this.editingProfile.getFrameRate() != null) {
            if (this.editingProfile.getFrameRate().equalsIgnoreCase("Original") || this.editingProfile.getFrameRate().equalsIgnoreCase(frameRate)) {
                if (!this.editingProfile.getFrameRate().equalsIgnoreCase("Original")) return;
                if (languageCode != null && !languageCode.equalsIgnoreCase(frameRate)) {
                    applyProfile(null);
                }
                return;
            }
        }
        applyProfile(null);
    }

    public void setFormat(String newFormat) {
        // A null format is ignored and leaves the current selection unchanged.
        if (newFormat == null) return;

        this.selectedFormat = newFormat;
        extraInfoView.setText(newFormat);
        updateCodecForMp4();
        AppPrefs.setLastSelectedFormat(this, newFormat);
        applyStreamFilter(attachmentStreams, selectedFormat);

        if (this.editingProfile != null && this.editingProfile.getFormat() != null) {
            // An "Original" profile is cleared for a single file when the format differs from the
            // output name, and for several files when the format is no longer "Original".
            if (this.editingProfile.getFormat().equalsIgnoreCase("Original") || newFormat.equalsIgnoreCase(this.editingProfile.getFormat())) {
                if ((this.editingProfile.getFormat().equalsIgnoreCase("Original") && !newFormat.equalsIgnoreCase(getOutputName()) && hasSingleFile()) ||
                    ((this.editingProfile.getFormat().equalsIgnoreCase("Original") && !newFormat.equalsIgnoreCase("Original") && hasMultipleFiles()))) {
                    applyProfile(null);
                }
                return;
            }
        }
        applyProfile(null);
    }

    public void setResolution(Resolution targetResolution) {
        if (targetResolution == null) return;

        // The non-short-circuit OR always queries remote config, even when the resolution already
        // maintains its ratio.
        autoRotate = targetResolution.isMaintainRatio() | RemoteConfigManager.getInstance().isVconForceMaintainRatio(this);

        String size = targetResolution.getLabel();
        if (!equalsIgnoreCaseNullable(targetResolution.getLabel(), "Original"))
            size += "P";

        // A "-1" side labels by the other one, so width "-1" with height "720" shows "720P".
        if (!targetResolution.getWidth().isEmpty() && !targetResolution.getHeight().isEmpty()) {
            if (equalsIgnoreCaseNullable(targetResolution.getWidth(), "-1"))
                size = targetResolution.getHeight() + "P";
            else if (equalsIgnoreCaseNullable(targetResolution.getHeight(), "-1"))
                size = targetResolution.getWidth() + "P";
        }

        audioBitrateLabel.setText(size);
        this.targetResolution = targetResolution;
        refreshEncodeState();

        if (this.editingProfile != null && this.editingProfile.getResolution() != null) {
            // The profile is kept on an exact resolution match. An "Original" profile is cleared
            // only when the target differs from the known original resolution.
            if (this.editingProfile.getResolution().getLabel().equalsIgnoreCase("Original") || this.editingProfile.getResolution().isSameAs(targetResolution)) {
                if (!this.editingProfile.getResolution().getLabel().equalsIgnoreCase("Original")) return;
                if (originalFormat != null && !originalFormat.isSameAs(targetResolution)) {
                    applyProfile(null);
                }
                return;
            }
        }
        applyProfile(null);
    }

    public String getStringRes(int resID) {
        return getResources().getString(resID);
    }

    // derives rotation angle from text
    public void setRotation(String rotationText) {
        int rotationAngle = 0;
        try {
            // Everything except digits, '-', '+' and '.' is stripped, so "90°" gives 90. Text that
            // still fails to parse, such as an empty result or one containing '.', leaves the
            // angle at 0.
            rotationAngle = Integer.parseInt(rotationText.replaceAll("[^\\d-+.]", ""));
        } catch (NumberFormatException e) {
        }
        // deinterlace is set for any non-zero angle.
        this.deinterlace = rotationAngle != 0;
        this.selectedFrameRate = rotationText;
        this.trimMode = rotationAngle;
        channelLabel.setText(rotationText);
        applyStreamFilter(externalSubtitleStreams, selectedFrameRate);

        if (this.editingProfile != null && this.editingProfile.getRotation() != null) {
            if (this.editingProfile.getRotation().equalsIgnoreCase(rotationText)) return;
        }
        applyProfile(null);
    }

    public void setVideoCodec(String videoCodecName, int type, boolean resetLocalOption) {
        this.videoCodec = type == 0 ? BaseProcessor.parseVideoCodec(videoCodecName) : type == 1 ?
            Codec.FAST :
            Codec.RECOMMENDED;
        codecLabel.setText(videoCodecName);
        // The target size is clamped for every codec except FAST.
        if (this.videoCodec != Codec.FAST)
            clampTargetSize();

        updateEstimatedSize();
        refreshEncodeState();
        // Runs after the codec is stored, so the frame-rate check sees the new codec.
        fixMpeg1FrameRate();
        applyStreamFilter(codecOptions, videoCodecName);
        if (resetLocalOption) {
            // if previous codec (editing profile) was recommendation, but codec type is not
            // recommendation (ie user selected a custom name)
            if (this.editingProfile == null || this.editingProfile.getVideoCodec() == null ||
                ((this.editingProfile.getVideoCodec().equalsIgnoreCase(getString(R.string.codec_recommendation)) && !(type == 2)) ||
                    (this.editingProfile.getVideoCodec().equalsIgnoreCase(getString(R.string.fast_codec)) &&
                        !(type == 1)) ||
                    (type == 0 && !this.editingProfile.getVideoCodec().equalsIgnoreCase(videoCodecName)))) {
                applyProfile(null);
            }
        }
    }

    public ArrayList<StreamItem> buildQualityOptions() {
        String hint;
        // The list is built only once, as five entries "1" to "5" with hints on 1, 3 and 5. Later
        // calls only refresh the selection.
        if (languageList == null) {
            languageList = new ArrayList<>();

            for (int i = 1; i <= 5; i++) {
                hint = i == 1 ? getString(R.string.high_quality_hint) : i == 3 ? getString(R.string.medium_quality_hint) : i == 5 ?
                    getString(R.string.low_quality_hint) :
                    "";

                if (hint.isEmpty()) {
                    languageList.add(new StreamItem(String.valueOf(i), "", "", false));
                } else {
                    languageList.add(new StreamItem(String.valueOf(i), "", "", false, " ( " + hint + " )"));
                }
            }
        }
        applyStreamFilter(languageList, selectedAudioCodecName);
        return languageList;
    }

    public void selectFromList(ArrayList<String> options, String selectedValue) {
        int formatIndex = 0;
        // Lookup uses the lowercased value, so the options must be lowercase to match. Values that
        // are missing or null fall back to index 0.
        int selectedIndex = selectedValue != null ? options.indexOf(selectedValue.toLowerCase()) : 0;

        if (selectedIndex >= options.size() || selectedIndex < 0) selectedIndex = 0;
        // setFormat can run twice here: once to seed an empty selection, then again with the final
        // choice.
        if (selectedFormat == null) setFormat(options.get(selectedIndex));

        // Without a subscription, a selection that matches a known frame rate falls back to the
        // first option.
        if (isKnownFrameRate(selectedFormat) && !isSubscribed())
            selectedFormat = options.get(0);
        else {
            formatIndex = selectedIndex;
        }
        setFormat(options.get(formatIndex));
    }

    public ArrayList<StreamItem> buildRotationOptions() {
        if (this.externalSubtitleStreams == null) {
            this.externalSubtitleStreams = new ArrayList<>();

            // These three arrays are parallel and must keep the same order and length as the
            // loop's count of 4.
            int[] rotationValues = {0, 90, -90, 180};

            int[] imageRefs = {
                R.drawable.lone_tree_0,
                R.drawable.lone_tree_90,
                R.drawable.lone_tree_n90,
                R.drawable.lone_tree_180
            };
            String[] codeNames = {
                getString(R.string.clockwise_rotation),
                getString(R.string.clockwise_rotation),
                getString(R.string.anti_clockwise_rotation),
                getString(R.string.clockwise_rotation)
            };

            for (int i = 0; i < 4; i++) {

                StreamItem codecItem =
                    new StreamItem(String.valueOf(rotationValues[i]), "", "", false, codeNames[i]);
                codecItem.setHasImageIcon(true);
                codecItem.setImageIconId(imageRefs[i]);
                this.externalSubtitleStreams.add(codecItem);
            }
        }

        applyStreamFilter(this.externalSubtitleStreams, selectedFrameRate);
        return this.externalSubtitleStreams;
    }

    @Override
    protected void onSetupOptions(){

        startInfoExtraction();
    }

    @Override
    public void showRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        // The view stays in the layout but is hidden and shrunk to 5 px.
        recyclerView.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = 5;
        recyclerView.setLayoutParams(layoutParams);
    }

    public void setFormatOptions(ArrayList<StreamItem> formatOptions) {
        // Null is ignored and the previous list is kept.
        if (formatOptions != null)
            this.attachmentStreams = formatOptions;
    }

    public void setFlip(VideoFlip flip) {
        this.flipEnabled = flip != VideoFlip.NO_FLIP;
        this.flipMode = flip.getFlipType();
        bitDepthLabel.setText(flipMode.replaceAll("_", " "));
        applyStreamFilter(flipOptions, flipMode.replaceAll("_", " "));

        if (this.editingProfile != null && this.editingProfile.getFlip() != null) {
            // The profile's flip is compared against the enum name, ignoring case.
            if (flip.name().equalsIgnoreCase(this.editingProfile.getFlip())) return;
        }
        applyProfile(null);
    }

    @Override
    public void onProgress2(float progress, String text, String speed) {
        super.reportProgress(progress, text, speed);
    }

    @Override
    public void addProfile(ConversionSettings profile) {
        Bundle bundle = new Bundle();
        bundle.putString("FORMAT",profile.getFormat());
        // Fields that are absent are logged as the literal string "null".
        bundle.putString("RESOLUTION",profile.getResolution()!=null?profile.getResolution().getLabel():"null");
        bundle.putString("FPS",profile.getFrameRate()!=null?profile.getFrameRate():"null");
        bundle.putString("VIDEO_CODEC",profile.getVideoCodec()!=null?profile.getVideoCodec():"null");
        bundle.putString("AUDIO_CODEC",profile.getAudioCodec()!=null?profile.getAudioCodec():"null");
        bundle.putString("VIDEO_QUALITY",profile.getVideoQuality()!=null?profile.getVideoQuality():"null");
        bundle.putString("ROTATION",profile.getRotation()!=null?profile.getRotation():"null");
        bundle.putString("FLIP",profile.getFlip()!=null?profile.getFlip().toString():"null");
        getActivityContext();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE_CREATE",bundle);
        Bundle bundle1 = new Bundle();
        bundle1.putString("EVENT_STATE","CREATED");
        getActivityContext();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE",bundle1);
        getProfileManager().refresh();
        // The profile is added to the list before it becomes the default and is applied.
        profiles.add(profile);
        if (profile.isDefault()) applyDefaultProfile(profile);
        prepareMediaFiles();
        applyProfile(profile);
    }

    public ArrayList<StreamItem> buildCodecOptions2(String defaultFormat) {
        // The list is rebuilt from scratch on every call.
        this.codecOptions = new ArrayList<>();
        this.codecOptions.clear();
        String extraInfo = "";
        String fastText;
        // a fast option is offered only when a single file can skip re-encoding
        boolean preferredIsTranscoding = false;
        if (hasSingleFile()) {
            preferredIsTranscoding = canSkipVideoEncode();
        }
        if (preferredIsTranscoding) {
            fastText = codecToDisplayName(resolveAudioCodec());
        } else {
            fastText = "";
        }
        String recommendedCodecName = codecToDisplayName(getDefaultAudioCodec());

        // For several files, Recommended comes first. Fast is added only for a conversion that
        // keeps the original resolution and audio quality with no deinterlace or flip.
        if (hasMultipleFiles()) {
            this.codecOptions.add(new StreamItem(getString(R.string.codec_recommendation), "", "",
                false, "", buildCodecDescription("recommended", 2)));

            if (encodingType == EncodingType.CONVERT && originalFormat != null &&
                originalFormat.isSameAs(targetResolution) && equalsIgnoreCaseNullable(audioQualityKey, "original") && !deinterlace && !flipEnabled) {
                this.codecOptions.add(new StreamItem(getString(R.string.fast_codec), "", "", false,
                    "", buildCodecDescription("fast", 1)));
            }
        }
        if (hasSingleFile() || !equalsIgnoreCaseNullable(defaultFormat, "original")) {
            this.codecOptions.add(new StreamItem(recommendedCodecName, "", "", false,
                hasSingleFile() ? " ( " + getString(R.string.codec_recommendation) + " )" : extraInfo,
                buildCodecDescription(recommendedCodecName, 0)));
            //add fast here if available
            if (preferredIsTranscoding && fastText != null) {
                this.codecOptions.add(
                    new StreamItem(fastText, "", "", false,
                        " ( " + getString(R.string.fast_codec) + " )",
                        buildCodecDescription("fast", 1)));
            }
            String[] codecs = getCodecOptions(defaultFormat);
            // Codecs are skipped by substring match: a name is dropped if it appears anywhere in
            // the recommended name, the fast name or "h264", or in the catalog's excluded names.
            String compareString = recommendedCodecName + " " + fastText + " " + "h264";
            String catalogCodecNames = CodecCatalog.getInstance().getExcludedCodecNames();
            if (codecs != null) {
                for (int i = 0; i < codecs.length; i++) {
                    if (!compareString.contains(codecs[i]) && !catalogCodecNames.contains(codecs[i])) {
                        this.codecOptions.add(
                            new StreamItem(codecs[i], "", "", false, "",
                                buildCodecDescription(codecs[i], 0)));

                        // x265 (hevc) and xvid are marked pro unless codecs are unlocked, the user
                        // is subscribed, or more files can be added.
                        if (Objects.equals(codecs[i], "x265 (hevc)") || Objects.equals(codecs[i], "xvid")) {
                            this.codecOptions.get(this.codecOptions.size() - 1)
                                .setPro(!codecUnlocked && !isSubscribed() && !canAddMoreFiles());
                        }

                    }
                }
            }
        }
        // The default is chosen only after the list is complete.
        selectDefaultVideoCodec();
        return this.codecOptions;
    }

    @Override
    public void onStart2() {
        super.initLayout();
    }

}
