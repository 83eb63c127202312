package com.draranor.audio_video_manager.activity;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.arthenica.ffmpegkit.util.Pair;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;

import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.media.converter.listener.OptionPickerListener;
import app.media.converter.listener.RewardCallback;
import app.pritedor.ConversionOptionsDialog;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.media.converter.util.codec.CodecCatalog;
import app.media.converter.util.codec.CodecRules;
import java.util.ArrayList;

/**
 * This screen holds the video conversion settings: codec, resolution, rotation, flip, quality,
 * audio and subtitles. Paid options pass through a rewarded-ad gate before they are applied.
 */
public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {

    TextView videoCodecText;
    TextView resolutionText;
    TextView rotationText;
    TextView flipText;
    private Codec videoCodec;
    private String flipMode;
    TextView audioSettingsView;
    private boolean hasCustomSettings;
    /**
     * Set the first time the target resolution is clamped to MAX_RESOLUTION, and never cleared
     * here.
     */
    private boolean resolutionLimited;
    private Resolution originalFormat;
    private Resolution targetResolution;
    private int frameRate;
    ArrayList<StreamItem> audioStreams;
    ArrayList<StreamItem> subtitleStreams;
    ArrayList<StreamItem> formatItems;
    ArrayList<StreamItem> codecOptions;
    ArrayList<StreamItem> flipOptions;
    ActivityResultLauncher<String[]> filePickerLauncher;
    private SwitchCompat optionSwitch;
    private String audioQualityKey;
    private String bitrateText2;
    private String selectedSampleRateName;
    private String languageCode;
    public String artist;
    private String selectedSubtitleName;
    public String album;
    TextView audioLabelText;
    TextView audioValueText;
    TextView subtitleLabelText;
    TextView subtitleValueText;
    private int selectedFormatIndex = 0;
    private int trimMode = 0;
    private boolean deinterlace = false;
    private boolean hideAudioSettings = false;
    private boolean flipEnabled = false;
    private boolean codecUnlocked = false;
    private boolean copyModeSelected = false;

    private View.OnClickListener createCodecClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while AppHelper reports busy. Otherwise the flag is set before
                // any dialog opens, including the attention dialog below.
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity activity = VideoConverterActivity.this;
                // High-quality compression doesn't offer a codec choice. Only a message is shown.
                if (activity.encodingType == EncodingType.HIGH_QUALITY_COMPRESS) {
                    String message = activity.getString(com.draranor.video_converter_compressor.R.string.video_codec_unavailable);
                    AppCompatActivity dialogActivity = VideoConverterActivity.this;
                    AppHelper.showMessageDialog(dialogActivity,
                            dialogActivity.getResources().getString(com.draranor.video_converter_compressor.R.string.attention),
                            message, false, null);
                    return;
                }
                BottomListDialog dialog = new BottomListDialog();
                activity.asContext();
                Bundle bundle = activity.createDialogBundle(activity.getResources()
                        .getString(com.draranor.video_converter_compressor.R.string.select_video_codec), false, "");
                bundle.putSerializable("data", activity.buildCodecOptions2(activity.selectedFormat));
                dialog.setArguments(bundle);
                // The index is read before the dialog opens, so the decline path can re-check the
                // entry that was selected before this pick.
                final int previousIndex = activity.findSelectedItemPath(activity.codecOptions).getSecond();
                dialog.setListener(new OptionPickerListener() {
                    @Override
                    public void onStreamOperationChanged(ProcessingInfo.StreamOperationType type) {
                    }

                    @Override
                    public int getMinSelectionCount(ArrayList<StreamItem> list) {
                        return 1;
                    }

                    @Override
                    public void onItemsSelected(final ArrayList<StreamItem> list) {
                        final Pair<String, Integer> selected = VideoConverterActivity.this.findSelectedItemPath(list);
                        final int selectedIndex = selected.getSecond();
                        // A pro codec is applied only after the reward runnable fires. Until then
                        // the previous codec stays in effect.
                        if (list.get(selectedIndex).isPro()) {
                            VideoConverterActivity gateActivity = VideoConverterActivity.this;
                            String message = gateActivity.getResources()
                                    .getString(com.draranor.video_converter_compressor.R.string.pro_codec_msg);
                            RemoteConfigManager configManager = RemoteConfigManager.getInstance();
                            gateActivity.asContext();
                            gateActivity.showRewardedAdGate(message, "video_codec", configManager.isCanRewardedFeature(gateActivity), true, new Runnable() {
                                @Override
                                public void run() {
                                    codecUnlocked = true;
                                    int mode = getStreamOperationMode(selected.getSecond(), true);
                                    // copyModeSelected is true exactly when the operation mode is
                                    // 2. The same rule applies on the free path below.
                                    copyModeSelected = mode == 2;
                                    setVideoCodec(selected.getFirst(), mode, true);
                                }
                            }, new Runnable() {
                                // Runs only when the rewarded prompt is dismissed. It gets there
                                // through a Handler post, so it runs on a later pass of the
                                // looper, not inside the dismiss callback.
                                @Override
                                public void run() {
                                    // restore the previous selection when the reward is declined
                                    list.get(selectedIndex).setChecked(false);
                                    list.get(previousIndex).setChecked(true);
                                }
                            });
                            return;
                        }
                        int mode = getStreamOperationMode(selected.getSecond(), true);
                        copyModeSelected = mode == 2;
                        setVideoCodec(selected.getFirst(), mode, true);
                    }

                    @Override
                    public int getOperationCount(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onSelectAllToggled(boolean checked) {
                        return false;
                    }
                });
                VideoConverterActivity.this.asContext();
                // The dialog is shown only while the activity context is still alive. Otherwise
                // the busy flag set above is left as is.
                if (AppHelper.isContextAlive(VideoConverterActivity.this, null)) {
                    dialog.show(VideoConverterActivity.this.getSupportFragmentManager(), "tagtoutput");
                }
            }
        };
    }

    private void limitTargetResolution() {
        int targetSize = AppConstants.MAX_RESOLUTION;
        try {
            targetSize = Integer.parseInt(targetResolution.getSize());
        } catch (Exception ignored) {
        }
        // The clamp is applied at most once per activity, because resolutionLimited is never reset
        // here. A size that doesn't parse counts as MAX_RESOLUTION, so it is not clamped.
        if (!resolutionLimited) {
            int maxSize = AppConstants.MAX_RESOLUTION;
            if (targetSize > maxSize) {
                resolutionLimited = true;
                // The clamped resolution carries only a size. Width and height are empty strings.
                setResolution(new Resolution("", "", String.valueOf(maxSize)));
            }
        }
    }

    private ArrayList<StreamItem> getFlipOptions() {
        // The list is built once and reused. Only the checked state is reapplied on each call.
        if (this.flipOptions == null) {
            ArrayList<StreamItem> options = this.flipOptions = new ArrayList<>();
            VideoFlip[] flips = {VideoFlip.FLIP_HORIZONTAL, VideoFlip.FLIP_VERTICAL};
            int[] icons = {com.draranor.video_converter_compressor.R.drawable.flip_horizontal,
                    com.draranor.video_converter_compressor.R.drawable.flip_vertical};
            // The no-flip entry comes first and has no icon. The two flip entries that follow pair
            // up by index with the icons array.
            options.add(new StreamItem(VideoFlip.NO_FLIP.getFlipType().replaceAll("_", " "), "", "", false));
            for (int i = 0; i < 2; i++) {
                StreamItem item = new StreamItem(flips[i].getFlipType().replaceAll("_", " "), "", "", false);
                item.setHasImageIcon(true);
                item.setImageIconId(icons[i]);
                this.flipOptions.add(item);
            }
        }
        // Underscores become spaces here just as they did when the items were built, so flipMode
        // matches the item names. flipMode must be non-null.
        this.applyStreamFilter(this.flipOptions, this.flipMode.replaceAll("_", " "));
        return this.flipOptions;
    }

    /**
     * The value and label views share one handler, so tapping either opens the same audio
     * selector.
     */
    private void setupAudioClickListeners() {
        audioValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity.this.audioClicked(view);
            }
        });
        audioLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity.this.audioClicked(view);
            }
        });
    }

    private void uncheckUncopyableSubtitles() {
        if (!shouldSkipSubtitleCheck()) {
            ArrayList<StreamItem> streams = subtitleStreams;
            if (streams != null) {
                int uncheckedCount = 0;
                for (StreamItem item : streams) {
                    // Only checked subtitles that the catalog can't copy into the selected format
                    // are unchecked. Unchecked ones are left alone.
                    if (item.isChecked() && !CodecCatalog.getInstance().canCopySubtitle(selectedFormat, item.getCodecName())) {
                        item.setChecked(false);
                        uncheckedCount++;
                    }
                }
                // The label is refreshed even when nothing was unchecked. The caution dialog
                // appears only when at least one subtitle was dropped.
                updateSubtitleLabel(subtitleStreams);
                if (uncheckedCount > 0) {
                    asContext();
                    String title = getResources()
                            .getString(com.draranor.video_converter_compressor.R.string.caution_txt);
                    asContext();
                    AppHelper.showMessageDialog(this, title,
                            getResources()
                                    .getString(com.draranor.video_converter_compressor.R.string.can_not_copy_some_subtitle_txt),
                            false, null);
                }
            }
        }
    }

    private int getEncoderId(String value) {
        return BaseProcessor.parseThreadCount(value);
    }

    private boolean canCopyStreams() {
        FileFormat format = BaseProcessor.parseVideoFormat(this.selectedFormat);
        MediaProbeProcessor probe = this.processingTask3;
        String probeOutput = probe == null ? null : probe.getProbeOutput();
        MediaProbeProcessor bitrateProbe = this.processingTask3;
        // With no probe, the source bitrate is taken as 125.
        String sourceBitrate = String.valueOf(bitrateProbe == null ? 125 : bitrateProbe.getAudioBitrate());
        String bitrate = this.bitrateText2;
        // The requested bitrate is used only when it is set and is neither "original" nor "100".
        // For example, "192" is used as is, while null or "original" falls back to the source
        // bitrate.
        String targetBitrate = bitrate != null && !equalsIgnoreCaseNullable(bitrate, "original")
                && !equalsIgnoreCaseNullable(this.bitrateText2, "100") ? this.bitrateText2 : sourceBitrate;
        return CodecCatalog.getInstance().canCopyAudio(this.audioStreams, probeOutput, format, sourceBitrate, targetBitrate);
    }

    private void resetAudioSubtitleSelection(boolean resetAudio, boolean resetSubtitle) {
        audioValueText.setText(getString(com.draranor.video_converter_compressor.R.string.default_txt));
        this.subtitleValueText.setText(getString(com.draranor.video_converter_compressor.R.string.default_txt));
    }

    private boolean canSkipVideoEncode() {
        FileFormat format = BaseProcessor.parseVideoFormat(this.selectedFormat);
        MediaProbeProcessor probe = this.processingTask3;
        String probeOutput;
        if (probe == null) {
            probeOutput = null;
        } else {
            probeOutput = probe.getProbeOutput();
        }
        // the video stream description follows "Video:" up to the end of that line
        String videoInfo = "";
        try {
            videoInfo = probeOutput.substring(probeOutput.indexOf("Video:") + 6,
                    probeOutput.indexOf('\n', probeOutput.indexOf("Video:")));
        } catch (Exception ignored) {
        }
        CodecRules rules = CodecCatalog.getInstance();
        boolean flip = this.flipEnabled;
        boolean deinterlaceEnabled = this.deinterlace;
        int trim = this.trimMode;
        // The value passed as rotation here is the frameRate field. initSizeOptions also reads
        // that field as a rotation.
        int rotation = this.frameRate;
        EncodingType type = this.encodingType;
        return rules.canCopyVideo(videoInfo, format, flip, deinterlaceEnabled, trim, rotation,
                type == EncodingType.COMPRESS || type == EncodingType.HIGH_QUALITY_COMPRESS,
                this.originalFormat, this.targetResolution, this.languageCode, this.audioQualityKey);
    }

    private View.OnClickListener createQualityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                // Without custom settings, the quality picker is not shown. The user gets an
                // explanation dialog instead.
                if (!hasCustomSettings) {
                    String message = buildQualityDisabledMessage();
                    AppCompatActivity dialogActivity = VideoConverterActivity.this;
                    AppHelper.showMessageDialog(dialogActivity,
                            dialogActivity.getResources().getString(com.draranor.video_converter_compressor.R.string.attention),
                            message, false, null);
                    return;
                }
                BottomListDialog dialog = new BottomListDialog();
                Bundle args = new Bundle();
                VideoConverterActivity activity = VideoConverterActivity.this;
                activity.asContext();
                args.putString("title",
                        activity.getResources().getString(com.draranor.video_converter_compressor.R.string.select_video_quality));
                args.putBoolean("ismultiple", true);
                args.putBoolean("divider", true);
                args.putBoolean("endline", false);
                args.putBoolean("showWarningMessage", true);
                args.putString("warningMessage", VideoConverterActivity.this.getString(com.draranor.video_converter_compressor.R.string.quality_warning));
                args.putBoolean("radiobutton", true);
                args.putSerializable("data", VideoConverterActivity.this.buildQualityOptions());
                dialog.setArguments(args);
                dialog.setListener(new OptionPickerListener() {
                    @Override
                    public void onStreamOperationChanged(ProcessingInfo.StreamOperationType type) {
                    }

                    @Override
                    public int getMinSelectionCount(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public void onItemsSelected(ArrayList<StreamItem> items) {
                        String qualityKey = findSelectedItemPath(items).getFirst();
                        setSelectedValue(qualityKey, true);
                    }

                    @Override
                    public int getOperationCount(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onSelectAllToggled(boolean checked) {
                        return false;
                    }
                });
                VideoConverterActivity.this.asContext();
                if (AppHelper.isContextAlive(VideoConverterActivity.this, null)) {
                    dialog.show(VideoConverterActivity.this.getSupportFragmentManager(), "tagtoutput");
                }
            }
        };
    }

    /**
     * The value and label views share one handler, so tapping either opens the same subtitle
     * selector.
     */
    private void setupSubtitleClickListeners() {
        subtitleValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity.this.subtitleSelectorClicked(view);
            }
        });
        subtitleLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity.this.subtitleSelectorClicked(view);
            }
        });
    }

    private boolean isSameFormatNoChanges() {
        if (encodingType == EncodingType.CONVERT) {
            Resolution source = originalFormat;
            // This holds only for CONVERT, with the source resolution equal to the target, audio
            // quality "original", and neither deinterlace nor flip enabled.
            if (source != null && source.isSameAs(targetResolution) && equalsIgnoreCaseNullable(audioQualityKey, "original")
                    && !deinterlace && !flipEnabled) {
                return true;
            }
        }
        return false;
    }

    private void showRewardedAdGate(String message, String featureKey, boolean canReward, boolean showProOption,
                                    final Runnable onRewarded, final Runnable onDeclined) {
        showPremiumFeatureDialog(canReward, false, showProOption, message, "", featureKey, new RewardCallback() {
            @Override
            public void onWatchAd() {
                // The reward action is stored before the ad is shown, so the manager already holds
                // it when the ad finishes.
                VideoConverterActivity.this.rewardedAdManager.setRewardAction(onRewarded);
                RewardedAdManager manager = VideoConverterActivity.this.rewardedAdManager;
                VideoConverterActivity activity = VideoConverterActivity.this;
                activity.asContext();
                manager.showAd(activity);
            }

            @Override
            public void onDismiss() {
                // onDeclined is optional. Callers that pass null get nothing done on dismiss.
                if (onDeclined != null) {
                    new Handler().post(onDeclined);
                }
            }
        });
    }

    private void fixMpeg1FrameRate() {
        try {
            // This applies only to mpeg1video when audioQualityKey parses as a number below 23.
            // For example, "15" becomes "23.98". A null or non-numeric key is ignored.
            if (videoCodec == Codec.mpeg1video && Double.parseDouble(audioQualityKey) < 23.0) {
                setFrameRate("23.98");
            }
        } catch (Exception ignored) {
        }
    }

    private View.OnClickListener createRotationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                BottomListDialog dialog = new BottomListDialog();
                Bundle args = new Bundle();
                VideoConverterActivity activity = VideoConverterActivity.this;
                activity.asContext();
                args.putString("title", activity.getResources().getString(com.draranor.video_converter_compressor.R.string.video_rotation_text));
                args.putBoolean("ismultiple", true);
                args.putBoolean("divider", true);
                args.putBoolean("endline", false);
                args.putBoolean("radiobutton", true);
                args.putSerializable("data", VideoConverterActivity.this.buildRotationOptions());
                dialog.setArguments(args);
                dialog.setListener(new OptionPickerListener() {
                    @Override
                    public void onStreamOperationChanged(ProcessingInfo.StreamOperationType type) {
                    }

                    @Override
                    public int getMinSelectionCount(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public void onItemsSelected(ArrayList<StreamItem> items) {
                        // a selected "0" entry means no rotation, which is free
                        boolean noRotation = false;
                        for (StreamItem item : items) {
                            if (item.isChecked() && item.getName() != null && item.getName().equalsIgnoreCase("0")) {
                                noRotation = true;
                                continue;
                            }
                            if (item.isChecked()) {
                                break;
                            }
                        }
                        final String rotation = findSelectedItemPath(items).getFirst();
                        // The premium prompt appears only if all four hold: the gate hasn't been
                        // passed already, no more files can be added, there is no subscription,
                        // and the choice is not "0".
                        if (!hideAudioSettings && !canAddMoreFiles() && !isSubscribed() && !noRotation) {
                            String message = getString(com.draranor.video_converter_compressor.R.string.rotation_premium_msg);
                            VideoConverterActivity gateActivity = VideoConverterActivity.this;
                            RemoteConfigManager configManager = RemoteConfigManager.getInstance();
                            gateActivity.asContext();
                            gateActivity.showRewardedAdGate(message, "rotation", configManager.isCanRewardedFeature(gateActivity), true, new Runnable() {
                                @Override
                                public void run() {
                                    // After a reward, hideAudioSettings stays true. Later rotation
                                    // changes then skip the gate.
                                    hideAudioSettings = true;
                                    audioSettingsView.setVisibility(View.GONE);
                                    setRotation(rotation);
                                    if (deinterlace) {
                                        updateVideoCodecHint(true);
                                    }
                                }
                            }, null);
                            return;
                        }
                        setRotation(rotation);
                        if (deinterlace) {
                            updateVideoCodecHint(true);
                        }
                    }

                    @Override
                    public int getOperationCount(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onSelectAllToggled(boolean checked) {
                        return false;
                    }
                });
                VideoConverterActivity.this.asContext();
                if (AppHelper.isContextAlive(VideoConverterActivity.this, null)) {
                    dialog.show(VideoConverterActivity.this.getSupportFragmentManager(), "tagtoutput");
                }
            }
        };
    }

    private void initSizeOptions() {
        this.durationText = this.processingTask3.getDuration();
        String[] dimensions = this.processingTask3.getResolution();
        // Both entries must parse as integers, and processingTask3 must be non-null. Neither
        // failure is caught here.
        int width = Integer.valueOf(dimensions[0]);
        int height = Integer.valueOf(dimensions[1]);
        this.artist = String.valueOf(height);
        this.album = String.valueOf(width);
        int minSide = Math.min(width, height);
        int rotation = this.frameRate;
        if (rotation != 0 && rotation != 180) {
            String temp = this.artist;
            this.artist = this.album;
            this.album = temp;
        }
        // Width and height are swapped when the rotation value is anything other than 0 or 180.
        // For example, a 1920x1080 source gives artist "1080" and album "1920". With rotation 90
        // those swap, giving Resolution("1080", "1920", "1080"). The size is always the shorter
        // side.
        setResolution(this.originalFormat = new Resolution(this.album, this.artist, String.valueOf(minSide)));
        this.selectedSampleRateName = String.valueOf(minSide);
        if (this.formatItems == null) {
            this.formatItems = new ArrayList<>();
        }
        this.formatItems.clear();
        if (this.formatItems == null) {
            this.formatItems = new ArrayList<>();
        }
        this.formatItems.clear();
        ArrayList<String> options = this.getResolutionOptions(minSide);
        for (int i = 0; i < options.size(); i++) {
            // Only the entry at selectedFormatIndex carries the source resolution itself. Every
            // other entry carries just a size string, with empty width and height.
            if (i == this.selectedFormatIndex) {
                this.formatItems.add(new StreamItem(this.originalFormat, "", true));
            } else {
                this.formatItems.add(new StreamItem(new Resolution("", "", options.get(i)), "", false));
            }
        }
    }

    private boolean isTargetLargerThanSource() {
        boolean larger = false;
        try {
            // This returns false if either size is missing or doesn't parse, and also when the
            // sizes are equal.
            int sourceSize = Integer.parseInt(this.originalFormat.getSize());
            if (Integer.parseInt(this.targetResolution.getSize()) > sourceSize) {
                larger = true;
            }
        } catch (Exception ignored) {
        }
        return larger;
    }

    private void addExternalAudio() {
        try {
            // The analytics event is logged before the picker launches, so it is recorded even
            // when no app can handle the request.
            FirebaseAnalytics.getInstance(this).logEvent("VCON_ADD_EXT_AUDIO", new Bundle());
            // This accepts any MIME type. When no activity can handle the request, a toast is
            // shown instead of throwing.
            this.filePickerLauncher.launch(new String[]{"*/*"});
        } catch (ActivityNotFoundException e) {
            this.asContext();
            AppHelper.showToast(this,
                    this.getString(com.draranor.video_converter_compressor.R.string.no_application_found_to_handle_this_action),
                    0);
        }
    }

    private boolean isTargetSmallerThanSource() {
        boolean smaller = false;
        try {
            // Like the larger check, this returns false on parse failure, null resolutions or
            // equal sizes. Both checks can be false at once.
            int sourceSize = Integer.parseInt(this.originalFormat.getSize());
            if (Integer.parseInt(this.targetResolution.getSize()) < sourceSize) {
                smaller = true;
            }
        } catch (Exception ignored) {
        }
        return smaller;
    }
}
