package com.draranor.audio_video_manager.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.b;
import androidx.appcompat.widget.SwitchCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.video_converter_compressor.R;
import app.dialogutils.codec.CodecCatalog;

import app.pritedor.ConversionOptionsDialog;
import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.dialogutils.AppHelper;
import app.listener.OptionPickerListener;
import java.util.ArrayList;
import java.util.Locale;

public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener,
        ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {

    private TextView infoView;
    private TextView estimatedSizeView;

    private Codec videoCodec;
    private Codec audioCodec;
    private String selectedAudioCodecName;

    private boolean isCompressionEnabled;

    private boolean rewardedFeatureUnlocked = false;
    private Resolution originalFormat;
    private Resolution targetResolution;
    private int videoRotation;

    ArrayList<StreamItem> audioStreams;
    ArrayList<StreamItem> subtitleStreams;
    ArrayList<StreamItem> embeddedStreams;
    ArrayList<StreamItem> languageList;

    TextView formatText;
    TextView codecText;
    TextView codecTextView;
    TextView premiumBadge;

    boolean allSelected;
    TextView extraInfoView;

    private boolean isAdvanceOptionsChanged;

    private SwitchCompat compressSwitch;

    private String audioQualityKey;
    TextView codecLabel;

    private String languageCode;
    b<String[]> filePickerLauncher;
    public String artist;
    private String comment;

    private SeekBar qualityBar;
    private SeekBar bitrateSeekBar;
    private TextView qualityLabel;
    private int targetVideoBitrate;

    private ConversionSettings editingProfile = null;
    private int trimMode = 0;
    private boolean deinterlace = false;
    private boolean flipEnabled = false;

    private ProcessingInfo.StreamOperationType audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM;
    private ProcessingInfo.StreamOperationType subtitleStreamMode = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;


    private void showAudioSelector(View lastView) {
        BottomListDialog dialog = new BottomListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", getActivityContext().getResources().getString(R.string.select_audio));
        bundle.putBoolean("deletebutton", true);
        bundle.putString("deletetext", getActivityContext().getResources().getString(R.string.remove_txt));
        bundle.putBoolean("divider", true);

        if (audioStreams == null)
            audioStreams = new ArrayList<>();

        if (hasMultipleFiles()) {
            bundle.putBoolean("ismultiple", true);
            bundle.putBoolean("multiple", true);
            bundle.putBoolean("radiobutton", true);
            bundle.putBoolean("deletestatus", allSelected);

            audioStreams.clear();

            // For multiple files the list is rebuilt every time with two fixed entries, index 0
            // for default and index 1 for add-all. The checks below rely on that order.
            audioStreams.add(new StreamItem(getActivityContext().getResources().getString(R.string.default_txt), "", false, ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM));
            audioStreams.get(audioStreams.size() - 1).setItemHint(getString(R.string.default_stream_hint));
            audioStreams.add(new StreamItem(getActivityContext().getResources().getString(R.string.add_all_audio), "", false, ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM));
            audioStreams.get(audioStreams.size() - 1).setItemHint(getString(R.string.all_stream_hint));

            if (audioStreamMode == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM) {
                audioStreams.get(1).setChecked(true);
            } else if (audioStreamMode == ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM) {
                audioStreams.get(0).setChecked(true);
            }
        } else {
            bundle.putBoolean("ismultiple", false);
            bundle.putBoolean("originalname", false);
            bundle.putBoolean("showTitleAndLanguage", true);
            bundle.putBoolean("deletestatus", allSelected);
            bundle.putString("emptymessage", getActivityContext().getResources().getString(R.string.no_audio_available));
            bundle.putBoolean("custom_event", true);
            bundle.putString("custom_event_title", getActivityContext().getResources().getString(R.string.add_audio));
            // The custom add-audio entry is marked as unlocked when the reward was earned or more
            // files are allowed.
            bundle.putBoolean("is_rewarded_for_custom_option", (rewardedFeatureUnlocked || canAddMoreFiles()));
            bundle.putInt("custom_event_icon", R.drawable.ic_outline_create_new_folder_24);
            dialog.setCustomEventListener(new OptionPickerListener.CustomEventListener() {
                @Override
                public void onCustomEvent() {
                    dialog.dismiss();
                    // Subscribers, users allowed extra files and users who already earned the
                    // reward add audio directly. Everyone else goes through the rewarded gate
                    // first.
                    if (isSubscribed() || canAddMoreFiles() || rewardedFeatureUnlocked) {
                        // add external audio instantly
                        addExternalAudio();
                    } else {
                        String externalAudioPremium = getActivityContext().getResources().getString(R.string.external_audio_premium);
                        showRewardedAdGate(externalAudioPremium, "external_audio_track",
                                RemoteConfigManager.getInstance().isCanRewardedFeature(getActivityContext()),
                                true,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // when user watches the ad
                                        rewardedFeatureUnlocked = true;
                                        premiumBadge.setVisibility(View.GONE);
                                        addExternalAudio();
                                    }
                                }, null);
                    }
                }
            });
        }
        dialog.setItemClickListener(new EditMetadataListener(this, dialog));
        bundle.putSerializable("data", audioStreams);
        dialog.setArguments(bundle);

        dialog.setListener(new OptionPickerListener() {
            @Override
            public void onTypeSelected(ProcessingInfo.StreamOperationType type) {
                Log.d("debugging", "result there " + type.toString());
                updateStreamLabel(type, allSelected);
            }

            @Override
            public int validateSelection(ArrayList<StreamItem> streamItems) {

                int audioItem = countSelectedItems(streamItems);

                if (!CodecCatalog.getInstance().isStreamCountSupported(selectedFormat,
                        audioItem) && audioItem > 1) {
                    dialog.showToast(getActivityContext().getResources().getString(R.string.format_not_support_multiple_audio));
                    // More than one audio stream is refused for containers that cannot hold that
                    // many. A single stream always passes this check.
                    return -1;
                }

                if (isSubscribed() || canAddMoreFiles() || audioItem <= 1 || rewardedFeatureUnlocked) {
                    return 1;
                }

                // show premium option here
                ArrayList<StreamItem> itemsToSend = new ArrayList<>();
                for(StreamItem item:streamItems){
                    // The items are cloned because the dialog is dismissed before the ad finishes.
                    // The reward callback then applies this snapshot through onItemsSelected.
                    itemsToSend.add(item.clone());
                }

                String premiumInfo = getActivityContext().getResources().getString(R.string.audio_premium_txt);
                showRewardedAdGate(premiumInfo,
                        "audio_track",
                        RemoteConfigManager.getInstance().isCanRewardedFeature(getActivityContext()),
                        true,
                        new Runnable() {
                            @Override
                            public void run() {
                                // when user watches the ad
                                rewardedFeatureUnlocked = true;
                                premiumBadge.setVisibility(View.GONE);
                                onItemsSelected(itemsToSend);
                            }
                        },
                        null);
                dialog.dismiss();


                // Returning -1 rejects the selection in the dialog. The selection is only applied
                // later if the reward callback runs.
                return -1;
            }

            @Override
            public void onItemsSelected(ArrayList<StreamItem> streamItems) {
                Log.d("debugging", "result here" );
                audioStreams = streamItems;
                allSelected = (countSelectedItems(audioStreams) == 0);
                updateStreamText(audioStreams, allSelected);
                refreshCodecOptions(true);
            }


            @Override
            public int validateType(ProcessingInfo.StreamOperationType option) {

                if (option == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM && !isSubscribed() && !canAddMoreFiles() && !rewardedFeatureUnlocked) {
                    // show premium option here
                    String premiumInfo = getActivityContext().getResources().getString(R.string.audio_all_premium);
                    showRewardedAdGate(premiumInfo,
                            "audio_track",
                            RemoteConfigManager.getInstance().isCanRewardedFeature(getActivityContext()),
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // when user watches the ad
                                    rewardedFeatureUnlocked = true;
                                    premiumBadge.setVisibility(View.GONE);
                                    onTypeSelected(option);
                                }
                            },
                            null);
                    dialog.dismiss();
                    // Returning 0 keeps the add-all option unselected while the rewarded gate is
                    // shown. On reward the type is applied through onTypeSelected.
                    return 0;
                } else {
                    if (option == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM) {
                        // 100 is used as an upper bound on the stream count when probing whether
                        // the format accepts "add all". Returning 0 blocks the option.
                        if (!CodecCatalog.getInstance().isStreamCountSupported(selectedFormat, 100)) { // for max 100 audio stream
                            checkMultipleStreamSupport();
                            return 0;
                        }
                    }
                }
                return 1;
            }

            @Override
            public boolean onSelectAllChanged(boolean isAllSelected) {
                allSelected = isAllSelected;
                updateStreamText(audioStreams, allSelected);
                // Toggling select-all switches the audio mode to no-stream and refreshes the codec
                // choices to match.
                audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
                refreshCodecOptions(true);

                return true;
            }
        });

        // The dialog is not shown once the context is no longer alive.
        if (!AppHelper.isContextAlive(getActivityContext(), null)) return;
        dialog.show(U0(), "tag2");
    }


    private View.OnClickListener createToggleClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the shared busy flag is set. The flag is set here and
                // not cleared in this listener.
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                int state;
                // Both seek bars are always shown or hidden together, based on the quality bar's
                // current visibility.
                if (qualityBar.getVisibility() != View.VISIBLE) {
                    state = View.VISIBLE;
                } else {
                    state = View.GONE;
                }
                qualityBar.setVisibility(state);
                bitrateSeekBar.setVisibility(state);
            }
        };
    }

    private void updateEstimatedSize() {
        if (mediaProbe == null) return;
        if (hasMultipleFiles()) return;
        int audioRatio = bitrateSeekBar.getProgress();
        // allSelected is true when no audio item is checked (see onItemsSelected), so the output
        // carries no audio and none is counted.
        if (allSelected || !mediaProbe.hasAudio()) {
            audioRatio = 0;
        }

        targetVideoBitrate = mediaProbe.getVideoBitrate();
        double scale = 1.0;
        try {
            if (originalFormat != null && !originalFormat.isSameAs(targetResolution)) {
                // The scale is capped at 1.0, so choosing a larger resolution never raises the
                // estimate above the source bitrate.
                scale = Math.min(1.0,
                        (Integer.parseInt(targetResolution
                                .getValue()
                                .trim()) /
                                (double) Integer.parseInt(originalFormat
                                        .getValue()
                                        .trim())));
            }
        } catch (NumberFormatException ignored) {

        }

        // The probed bitrate is scaled by the resolution ratio and the quality percent, and the
        // result is stored back into targetVideoBitrate. For example, 4000 × (720/1080) × (50/100)
        // rounds up to 1334.
        showVideoBitrate(targetVideoBitrate = (int) Math.ceil(targetVideoBitrate * scale * (qualityBar.getProgress() / 100.0)));
        if (mediaDuration == null) {
            estimatedSizeView.setTextSize(13);
            estimatedSizeView.setText(getString(R.string.error_calculating_osize));
            return;
        }

        int audioBitrate = (int) (mediaProbe.getAudioBitrate() * (audioRatio / 100.0));

        // Bitrates are taken as kbps and duration as milliseconds: kbps × 60 s / 8 / 1000 gives MB
        // per minute, which is 0.0075. For example, (1334 + 128) kbps over 120000 ms is 1462 × 2 ×
        // 0.0075 ≈ 21.9 MB.
        double totalSizeMB = (targetVideoBitrate + audioBitrate) * (mediaDuration / 60000.0) * 0.0075;
        updateSizeText(totalSizeMB);
        showAudioBitrate(audioBitrate);
    }

    private SeekBar.OnSeekBarChangeListener createQualityChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Progress below 5 is forced back to 5. Because setProgress fires this listener
                // again, the label and estimate are updated with 5.
                if (value < 5) {
                    value = 5;
                    qualityBar.setProgress(value);
                }
                qualityLabel.setText(String.format(Locale.US, "%d%%", value));
                updateEstimatedSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }

    private void updateCodecRecommendation(boolean update) {
        String codec;
        if (hasSingleFile()) {
            if (canSkipVideoEncode()) {
                codecToDisplayName(resolveVideoCodec());
            }
            codec = codecToDisplayName(getDefaultVideoCodec());
        } else {
            codec = getString(R.string.codec_recommendation);
        }
        setVideoCodec(codec, 2, update);
    }

    private boolean isPremiumUnlocked() {
        // Counts as unlocked when advanced options changed or more files may be added.
        return isAdvanceOptionsChanged || canAddMoreFiles();
    }

    private String[] getCodecOptions(String category) {
        return CodecCatalog
                .getInstance().getCodecList(BaseProcessor.parseVideoFormat(category));
    }


    /**
     * Determines when the hardware encoding option is visible
     *
     * @return true when the selected codecs, streams and options allow hardware encoding
     */
    private boolean canShowHardwareEncoding() {
        // Codec keys are checked with String.contains, so this is a substring match against the
        // whole list and not an exact token match. AV1 is only accepted from API 29 upward.
        String encordingList = "h263 h264 (baseline) h264 (high) h264 (main) x265 (hevc) mpeg2 mpeg4 vp8 vp9";
        if (Build.VERSION.SDK_INT >= 29) {
            encordingList += " av1";
        }

        Codec codec = videoCodec;
        Codec aCodec = audioCodec;
        // RECOMMENDED must be resolved to the concrete default codecs before the key lookups
        // below. Otherwise the key of the placeholder would be tested.
        if (videoCodec == Codec.RECOMMENDED) {
            codec = getDefaultVideoCodec();
        }
        if (audioCodec == Codec.RECOMMENDED) {
            aCodec = getDefaultAudioCodec();
        }

        String videoCodecName = CodecCatalog.getInstance().getCodecKey(codec);
        String audioCodecName = CodecCatalog.getInstance().getCodecKey(aCodec);

        // special handling for fast mode with single input for audio
        if (aCodec == Codec.FAST && countSelectedItems(audioStreams) == 1) {
            audioCodecName = findSingleSelectedName(audioStreams);
        }

        Log.d("VideoConverterActivity", "canShowHardwareEncoding: " + videoCodecName + " " + audioCodecName);
        if (!RemoteConfigManager.getInstance().isCanUseMediaApi(getActivityContext())) return false;
        if (selectedFormat != null && !selectedFormat.equalsIgnoreCase(FileFormat.MP4.toString()) &&
                !selectedFormat.equalsIgnoreCase(FileFormat.WEBM.toString()))
            return false;

        if (!encordingList.contains(videoCodecName)) return false;

        // A single input needs a re-encodable audio codec from this list. Multiple inputs may also
        // pass with FAST.
        if (!hasMultipleFiles() && !"aac ac3 opus vorbis".contains(audioCodecName)) return false;
        if (hasMultipleFiles() && aCodec != Codec.FAST && !"aac ac3 opus vorbis".contains(audioCodecName)) return false;
        if (!hasMultipleFiles() && countSelectedItems(audioStreams) != 1) return false;
        if (hasSelectedStream(audioStreams)) return false;
        if (hasMultipleFiles() && audioStreamMode != ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM)
            return false;
        if (!hasMultipleFiles() && countSelectedItems(subtitleStreams) > 0) return false;
        if (hasMultipleFiles() && subtitleStreamMode != ProcessingInfo.StreamOperationType.TYPE_NO_STREAM)
            return false;
        // Hardware encoding stays hidden unless these two values match, with null equal to null.
        if (!equalsIgnoreCaseNullable(languageCode, audioQualityKey))
            return false;
        if (deinterlace) return false;
        if (flipEnabled) return false;
        if (encodingType == EncodingType.HIGH_QUALITY_COMPRESS) return false;
        // When FAST video would skip re-encoding anyway, there is nothing for the hardware encoder
        // to do.
        if (videoCodec == Codec.FAST && canSkipVideoEncode()) return false;
        return true;
    }

    private String[] getSupportedCodecs(String format, int quality) {
        return CodecCatalog
                .getInstance().loadCodecDescriptions(this, format, quality);
    }

    private void setInfoText(String text) {
        // The text is stored even when it is null or the view is not yet bound. Only the display
        // is skipped in those cases.
        comment = text;
        if (infoView != null && text != null)
            infoView.setText(getSpeedLabel(text));
    }

    private void updateSeekBarState() {
        MediaProbeProcessor probe = this.mediaProbe;
        if (probe == null) return;
        boolean hasAudioStream = probe.hasAudio();
        // The bar is only ever disabled here, never re-enabled.
        if (!hasAudioStream)
            bitrateSeekBar.setEnabled(false);
    }

    private String buildCodecDescription(String format, int quality) {
        String description = "";
        String[] descriptions = getSupportedCodecs(format, quality);
        // The descriptions array is read at index 0 and index 1, so at least two entries are
        // expected.
        if (descriptions[0] != "")
            description += "+\t" + descriptions[0];
        if (descriptions[1] != "")
            description += "\n\n-\t" + descriptions[1];
        return description;
    }

    private void setSelectedValue(String value, boolean loadProfileCodec) {
        this.selectedAudioCodecName = value;
        formatText.setText(selectedAudioCodecName);
        applyStreamFilter(languageList, selectedAudioCodecName);
        if (loadProfileCodec) {
            if (editingProfile == null || editingProfile.getVideoQuality() == null
                    || (!isCompressionEnabled && !editingProfile.getVideoQuality().equalsIgnoreCase(value))) {
                applyProfile(null);
            }
        }

    }

    private void updateAudioStreamState() {

        boolean isSupported = CodecCatalog.getInstance().isStreamCountSupported(selectedFormat, 1);

        if (hasMultipleFiles()) {
            // With multiple files the mode switches to default only if the format supports one
            // stream. Otherwise the previous mode is kept.
            audioStreamMode = isSupported ? ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM : audioStreamMode;
        } else {
            if (getSelectedFiles().size() == 1) {
                audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM;
            }
            if (audioStreams != null) {
                for (int i = 0; i < audioStreams.size(); i++) {
                    // For a single input only the first audio stream stays checked.
                    audioStreams.get(i).setChecked(i == 0);
                }
                updateStreamText(audioStreams, allSelected);
            }
        }

    }

    private void startRotationDetection() {
        // trimMode is reset to 0 each time detection starts.
        trimMode = 0;
        // Rotation is only detected here when the remote priority equals 2. The work runs on a
        // background thread, so videoRotation keeps its previous value until that thread finishes.
        if (RemoteConfigManager.getInstance().getVideoRotationParsePriority(getActivityContext()) == 2) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    videoRotation = BaseProcessor.getVideoRotation(getActivityContext(), inputFileUri);
                }
            });
            thread.setName("VCONRotation");
            thread.start();
        }
    }

    private void updateSubtitleStreamState() {
        boolean isSupported = CodecCatalog.getInstance().isSubtitleCountSupported(selectedFormat, 1);

        if (hasMultipleFiles()) {
            subtitleStreamMode = isSupported ? ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM : subtitleStreamMode;
        } else {
            if (getSelectedFiles().size() == 1) {
                subtitleStreamMode = ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM;
            }
            if (subtitleStreams != null) {

                boolean hasOne = false;
                for (StreamItem item : subtitleStreams) {
                    // A subtitle with no codec counts as unsupported. Codec names are lowercased
                    // with Locale.US before the lookup.
                    boolean codecSupported = (item.getCodec() != null) &&
                            CodecCatalog.getInstance().isCodecSupported(selectedFormat, item.getCodec().toLowerCase(Locale.US));
                    // At most one subtitle is checked: the first one whose codec the format
                    // supports, and only if the format accepts a subtitle at all.
                    if (!hasOne && isSupported && codecSupported) {
                        item.setChecked(true);
                        hasOne = true;
                    } else {
                        item.setChecked(false);
                    }

                    // An analytics event is logged for every unsupported subtitle codec, whether
                    // or not a subtitle was already checked.
                    if (!codecSupported) {
                        Bundle bundle = new Bundle();
                        bundle.putString("format_and_codec", selectedFormat + "_:_" + item.getCodec());
                        FirebaseAnalytics.getInstance(this).logEvent("SUBTITLE_CODEC_UNSUPPORTED", bundle);
                    }
                }
                updateSubtitleLabel(subtitleStreams);
            }
        }
    }

}
