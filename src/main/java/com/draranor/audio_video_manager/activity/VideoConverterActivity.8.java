package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.video_converter_compressor.R;

import app.pritedor.ConversionOptionsDialog;
import app.about.ProfileEditFragment;
import app.conversion.profile.ProfileSelectorFragment;
import app.dialogutils.AppHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class VideoConverterActivity extends AbstractProcessingActivity implements
        MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {


    TextView summaryText;
    TextView detailText;
    TextView statusText;
    private Codec videoCodec, audioCodec;
    boolean allSelected;
    private Resolution originalFormat;
    ArrayList<ConversionSettings> profiles;
    ArrayList<StreamItem> attachmentStreams, embeddedStreams, codecOptions, audioCodecOptions;
    private SwitchCompat compressSwitch;
    private RadioButton qualityRadioFirst;
    private String audioQualityKey;
    private String languageCode;
    public String selectedOption;
    private int bitrateProgress;
    private SeekBar qualityBar;
    private SeekBar bitrateSeekBar;
    private SeekBar crfSeekBar;
    TextView bitrateLabel;
    TextView infoText;
    private TextView bitrateValueText;
    /**
     * Null means no profile is applied.
     */
    private ConversionSettings editingProfile = null;
    private ProcessingInfo.StreamOperationType audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM;

    private void updateStreamLabel(ProcessingInfo.StreamOperationType type, boolean checked) {
        audioStreamMode = type;
        MediaProbeProcessor processor = processingTask3;
        // Without audio in the probed file the label always shows the remove text, whatever mode
        // was requested.
        if (processor != null && !processor.hasAudio()) {
            bitrateLabel.setText(this.getResources().getString(R.string.remove_txt));
        } else if (audioStreamMode != ProcessingInfo.StreamOperationType.TYPE_NO_STREAM) {
            if (type == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM)
                bitrateLabel.setText(this.getResources().getString(R.string.add_all_audio));
            else
                bitrateLabel.setText(this.getResources().getString(R.string.default_txt));
            allSelected = false;
        } else {
            // Only the no-stream mode marks all as selected; the other modes reset it.
            allSelected = true;
            bitrateLabel.setText(this.getResources().getString(R.string.delete_audio));
        }
    }

    private View.OnClickListener createBarToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while AppHelper reports busy is ignored. The busy mark is set before
                // acting, so repeated taps do not toggle twice.
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                // Both bars follow bitrateSeekBar's visibility; INVISIBLE counts as hidden and
                // becomes VISIBLE.
                if (bitrateSeekBar.getVisibility() != View.VISIBLE) {
                    qualityBar.setVisibility(View.VISIBLE);
                    bitrateSeekBar.setVisibility(View.VISIBLE);
                } else {
                    qualityBar.setVisibility(View.GONE);
                    bitrateSeekBar.setVisibility(View.GONE);
                }
            }
        };
    }

    private boolean isStreamSelected(int position) {
        return attachmentStreams.get(position).isPro();
    }

    final void updateStreamText(ArrayList<StreamItem> streams, boolean isAllSelected) {
        String str;
        if (isAllSelected) {
            // Selecting all clears every item's checked flag; allSelected is only ever set to true
            // on this path.
            bitrateLabel.setText(this.getResources().getString(R.string.remove_txt));
            allSelected = isAllSelected;
            for (StreamItem item : streams) {
                item.setChecked(false);
            }
            return;
        }
        // One or zero counted items shows a single stream's name, and more shows a count, for
        // example "3 Streams".
        int count = countSelectedItems(streams);

        if (count <= 1) {
            for (int j = 0; j < streams.size(); j++) {
                if (streams.get(j).isChecked()) {
                    // Positions are 1-based. With one file, the third stream reads "Audio 3", or
                    // "Audio 3(eng)" with a language; with several files only "3" is shown.
                    str = (getSelectedFiles().size() <= 1) ?
                            "Audio " + (j + 1) : (j + 1) + "";
                    if (streams.get(j).getLanguage() != null && !streams.get(j).getLanguage().isEmpty())
                        str = str + "(" + streams.get(j).getLanguage() + ")";
                    bitrateLabel.setText(str);
                    return;
                }
            }
            // No checked item was found, so the label falls back to the remove text.
            bitrateLabel.setText(this.getResources().getString(R.string.remove_txt));
            return;
        }
        str = count + " Streams";
        bitrateLabel.setText(str);
    }

    private boolean isKnownFrameRate(String frameRate) {
        // A null rate counts as known. Other values are lowercased before the lookup, so
        // restrictedFormats must hold lowercase entries to match.
        if (frameRate == null) return true;

        String rate = frameRate.toLowerCase();
        return restrictedFormats.contains(rate);
    }

    /**
     * Locale.US keeps the digits ASCII on any device, for example 128 gives "128 kb/s".
     */
    private void showBitrate(int progress) {
        bitrateValueText.setText(String.format(Locale.US, "%d kb/s",
            Integer.valueOf(progress)));
    }

    private Bundle createDialogBundle(String title, boolean showDelete, String deleteText) {
        // Every dialog built here is multi-choice with radio buttons and a divider and no end
        // line; only the title and delete button vary.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean("ismultiple", true);
        bundle.putBoolean("divider", true);
        bundle.putBoolean("endline", false);
        bundle.putBoolean("radiobutton", true);
        bundle.putBoolean("deletebutton", showDelete);
        bundle.putString("deletetext", deleteText);
        return bundle;
    }

    private boolean equalsIgnoreCaseNullable(String str1, String str2) {
        // Two nulls are equal; null against any text is not.
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    private void selectDefaultAudioCodec() {
        if (audioCodec == Codec.RECOMMENDED) {
            // Positions 0 and 1 are reserved for the recommended and fast entries, so the list
            // needs at least two items. Other codecs are matched by display name, and every
            // matching entry is checked. Nothing is unchecked here.
            audioCodecOptions.get(0).setChecked(true);
        } else if (audioCodec == Codec.FAST) {
            audioCodecOptions.get(1).setChecked(true);
        } else {
            for (int i = 0; i < audioCodecOptions.size(); i++) {
                if (audioCodecOptions.get(i).getName().equalsIgnoreCase(codecToDisplayName(audioCodec))) {
                    audioCodecOptions.get(i).setChecked(true);
                }
            }
        }
    }

    private String getCodecName(Codec codec) {
        // codec must be non-null, since a switch on a null enum throws NullPointerException.
        switch (codec) {
            case RECOMMENDED:
                return this.getString(R.string.codec_recommendation);
            case FAST:
                return this.getString(R.string.fast_codec);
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
            case h264high:
                return "h264 (high)";
            case h264main:
                return "h264 (main)";
            case h264high_l4:
                return "h264 (high) level 4.2";
            case libx265:
                return "x265 (hevc)";
            default:
                return codec == null ? null : codec.toString();
        }
    }

    private void onUserTypeChanged(User.Type type) {
        // Events that arrive before the views exist are dropped.
        if (!viewsReady) return;
        updateViewVisibilities();
    }


    private void selectDefaultVideoCodec() {
        // Same position rule as the audio list: 0 is recommended and 1 is fast.
        if (videoCodec == Codec.RECOMMENDED) {
            codecOptions.get(0).setChecked(true);
        } else if (videoCodec == Codec.FAST) {
            codecOptions.get(1).setChecked(true);
        } else {
            for (int i = 0; i < codecOptions.size(); i++) {
                if (codecOptions.get(i).getName().equalsIgnoreCase(codecToDisplayName(videoCodec))) {
                    codecOptions.get(i).setChecked(true);
                }
            }
        }
    }

    /**
     * Returns 0 for more than one item, 2 for none, and 1 or 0 for exactly one. With exactly one,
     * several files always give 1. A negative n also gives 0.
     */
    private int getStreamOperationMode(int n, boolean isAudio) {
        if (n > 1) return 0;
        if (n == 0) return 2;

        if (n == 1) {
            if (hasMultipleFiles()) return 1;
            if (isAudio) {
                return (hasSingleFile() && canSkipVideoEncode() && resolveAudioCodec() != null) ? 1 : 0;
            } else {
                return (hasSingleFile() && canCopyStreams() && resolveVideoCodec() != null) ? 1 : 0;
            }
        }
        return 0;
    }

    private View.OnClickListener createProfileClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                Bundle bundle = new Bundle();
                // The event is logged before the subscription gate, so taps by non-subscribers are
                // counted too.
                bundle.putString("USER_STATE", isSubscribed() ? "Subscribed" : "Not Subscribed");
                FirebaseAnalytics.getInstance(asContext()).logEvent(
                    "VIDEO_CONVERSION_PROFILE",
                    bundle);

                // Non-subscribers only get the rewarded-ad gate; the selector never opens for
                // them.
                if (!isSubscribed()) {
                    showRewardedAdGate(getString(R.string.conversion_profile_pro_msg), "conversion_profile", false, false, (Runnable) null, (Runnable) null);
                    return;
                }
                ProfileSelectorFragment dialog = ProfileSelectorFragment.newInstance(profiles, editingProfile);
                dialog.setListener(new ProfileSelectorFragment.ProfileSelectionListener() {
                    @Override
                    public void onDeleted(ConversionSettings profile) {
                        Bundle bundle = new Bundle();
                        bundle.putString("EVENT_STATE", "DELETED");
                        FirebaseAnalytics.getInstance(asContext()).logEvent(
                            "VIDEO_CONVERSION_PROFILE",
                            bundle);
                        // Removal happens before the active-profile check. The profiles are
                        // compared by id, so a deleted copy of the active profile still clears it.
                        profiles.remove(profile);
                        prepareMediaFiles();
                        if (profile != null && editingProfile != null && editingProfile.getId().equals(profile.getId())) {
                            applyProfile(null);
                        }
                    }

                    @Override
                    public void onCreateRequested() {
                        Bundle bundle = new Bundle();
                        bundle.putString("EVENT_STATE", "CREATE");
                        FirebaseAnalytics.getInstance(asContext()).logEvent(
                            "VIDEO_CONVERSION_PROFILE",
                            bundle);
                        showProfileEditor(new ConversionSettings(), true);
                    }

                    @Override
                    public void onEdit(ConversionSettings profile) {
                        Bundle bundle = new Bundle();
                        bundle.putString("EVENT_STATE", "EDIT");
                        FirebaseAnalytics.getInstance(asContext()).logEvent(
                            "VIDEO_CONVERSION_PROFILE",
                            bundle);
                        showProfileEditor(profile, false);
                    }

                    @Override
                    public void onSelect(ConversionSettings profile) {
                        // Tapping the already selected profile toggles it off instead of
                        // re-applying it.
                        if (profile.isSelected()) {
                            profile.setSelected(false);
                            applyProfile(null);
                        } else {
                            applyProfile(profile);
                        }
                    }

                    @Override
                    public void onNoneSelected() {
                        // The old profile's selected flag is cleared before the reference is
                        // dropped, so no stale flag survives in profiles.
                        if (editingProfile != null) {
                            editingProfile.setSelected(false);
                        }
                        editingProfile = null;
                        applyProfile(null);
                    }
                });
                // Showing a DialogFragment after the state is saved throws IllegalStateException,
                // so the dialog is silently skipped then.
                if (AppHelper.isContextAlive(asContext(), null) &&
                    !getSupportFragmentManager().isStateSaved()) {
                    dialog.show(getSupportFragmentManager(), "conversion_profile");
                }
            }
        };
    }

    private void onCodecRadioChecked(RadioGroup group, int checkedId) {
        String title, message;
        switch (checkedId) {
            case R.id.rb_x264:
                videoCodec = Codec.libx264;
                // Each codec sets its own default label and CRF slider position: 25 and 7 for
                // x264, 30 and 10 for x265.
                setOutputLabelText("25");
                if (crfSeekBar != null) crfSeekBar.setProgress(7);
                break;
            case R.id.rb_x265:
                // This local list shadows the codecOptions field. Support is detected by the same
                // "x265 (hevc)" text getCodecName returns for libx265.
                String[] codecOptions = getCodecOptions(selectedFormat);
                if (codecOptions == null ||
                    !Arrays.asList(codecOptions).contains("x265 (hevc)")) {
                    // On an unsupported format the first quality radio is re-checked and
                    // videoCodec keeps its previous value.
                    if (qualityRadioFirst != null) qualityRadioFirst.setChecked(true);
                    title = getString(R.string.attention);
                    message = getString(R.string.x265_not_supported);
                    AppHelper.showMessageDialog(asContext(), title, message, false, null);
                } else {
                    videoCodec = Codec.libx265;
                    setOutputLabelText("30");
                    if (crfSeekBar != null) crfSeekBar.setProgress(10);
                }
                break;
        }
    }

    /**
     * Applies every setting of the selected conversion profile, telling the user
     * when a setting cannot be taken from it.
     */
    private void applyProfileSettings() {
        // A profile format of "Original" only means the source's own format for a single file;
        // with several files the literal profile value is passed on.
        setFormat(hasSingleFile() && equalsIgnoreCaseNullable(
            editingProfile.getFormat(),
            "Original")
            ? getOutputName() : editingProfile.getFormat());
        // editingProfile is checked again after each setter. When it is null, the dialog names the
        // setting just applied and every later step is skipped.
        if (editingProfile == null) {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.format_txt)
                ),
                false,
                null
            );
            return;
        }

        setResolution(hasSingleFile() && equalsIgnoreCaseNullable(
            editingProfile.getResolution().getLabel(),
            "Original")
            ? originalFormat : editingProfile.getResolution());
        if (editingProfile == null) {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.resolution)
                ),
                false,
                null
            );
            return;
        }

        setFrameRate(hasSingleFile() && equalsIgnoreCaseNullable(
            editingProfile.getFps(),
            "Original")
            ? languageCode : editingProfile.getFps());
        if (editingProfile == null) {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.frame_rate)
                ),
                false,
                null
            );
            return;
        }
        setRotation(editingProfile.getRotation());
        if (editingProfile == null) {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.video_rotation_text)
                ),
                false,
                null
            );
            return;
        }
        // getFlip must name a VideoFlip constant exactly, since valueOf throws
        // IllegalArgumentException for any other text.
        setFlip(VideoFlip.valueOf(editingProfile.getFlip()));
        if (editingProfile == null) {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.video_flip_text)
                ),
                false,
                null
            );
            return;
        }

        Codec vCodec = editingProfile.getVideoCodec() != null ? BaseProcessor.parseVideoCodec(editingProfile.getVideoCodec()) : null;
        Codec aCodec = editingProfile.getAudioCodec() != null ? BaseProcessor.parseAudioCodec(editingProfile.getAudioCodec()) : null;
        boolean skipVideoEncode = canSkipVideoEncode();
        boolean sameFormatNoChanges = isSameFormatNoChanges();
        boolean copyStreams = canCopyStreams();

        // Order matters: FAST and RECOMMENDED are split by single or multiple files before the
        // generic branch. The middle argument is 1 for the fast path, 2 for a recommended or
        // default codec and 0 for an explicit codec. If neither file check holds, FAST or
        // RECOMMENDED falls to the last branch and is passed by display name.
        if (vCodec == Codec.FAST && skipVideoEncode && hasSingleFile()) {
            setVideoCodec(codecToDisplayName(resolveAudioCodec()), 1, true);
        } else if (vCodec == Codec.FAST && sameFormatNoChanges && hasMultipleFiles()) {
            setVideoCodec(getString(R.string.fast_codec), 1, true);
        } else if (vCodec == Codec.FAST && !skipVideoEncode && hasSingleFile()) {
            setVideoCodec(codecToDisplayName(getDefaultAudioCodec()), 2, true);
        } else if (vCodec == Codec.FAST && !sameFormatNoChanges && hasMultipleFiles()) {
            setVideoCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (vCodec == Codec.RECOMMENDED && hasMultipleFiles()) {
            setVideoCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (vCodec == Codec.RECOMMENDED && hasSingleFile()) {
            setVideoCodec(codecToDisplayName(getDefaultAudioCodec()), 2, true);
        } else if (vCodec != null) {
            setVideoCodec(codecToDisplayName(vCodec), 0, true);
        }
        if (editingProfile == null) {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.video_codec_text)
                ),
                false,
                null
            );
            return;
        }

        // For a single file, FAST needs a resolved codec to keep the fast path (1). Without one it
        // drops to the default codec with 2.
        if (aCodec == Codec.FAST && copyStreams && hasSingleFile()) {
            if (resolveVideoCodec() == null) {
                setAudioCodec(codecToDisplayName(getDefaultVideoCodec()), 2, true);
            } else {
                setAudioCodec(codecToDisplayName(resolveVideoCodec()), 1, true);
            }
        } else if (aCodec == Codec.FAST && copyStreams && hasMultipleFiles()) {
            setAudioCodec(getString(R.string.fast_codec), 1, true);
        } else if (aCodec == Codec.FAST && !copyStreams && hasSingleFile()) {
            setAudioCodec(codecToDisplayName(getDefaultVideoCodec()), 2, true);
        } else if (aCodec == Codec.FAST && !copyStreams && hasMultipleFiles()) {
            setAudioCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (aCodec == Codec.RECOMMENDED && hasMultipleFiles()) {
            setAudioCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (aCodec == Codec.RECOMMENDED && hasSingleFile()) {
            setAudioCodec(codecToDisplayName(getDefaultVideoCodec()), 2, true);
        } else if (aCodec != null) {
            setAudioCodec(codecToDisplayName(aCodec), 0, true);
        }

        if (editingProfile != null) {
            setSelectedValue(editingProfile.getName(), true);
        } else {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.audio_codec_text)
                ),
                false,
                null
            );
            return;
        }

        if (editingProfile == null) {
            AppHelper.showMessageDialog(
                asContext(),
                getString(R.string.attention),
                getString(
                    R.string.conversion_profile_selection_unavailable_for,
                    getString(R.string.video_quality_text)
                ),
                false,
                null
            );
        }
    }

    @Override
    public void onAllDone() {
        // The finished flag is set before the refresh so the refresh sees the finished state.
        super.setProcessingFinished(true);
        refreshProcessingState();
    }

    /**
     * Built once and cached in embeddedStreams; later calls skip the build and pass the previous
     * result through applyStreamFilter again, so the filter is applied on top of whatever the last
     * call returned.
     */
    public ArrayList<StreamItem> getFrameRates(String originalFrameRate) {
        if (embeddedStreams == null) {
            embeddedStreams = new ArrayList<>();

            if (originalFrameRate == null) {
                originalFrameRate = "Original";
            }

            // A null or non-numeric original rate falls back to 24.0 for ordering. A null rate is
            // first replaced by the text "Original", which then fails to parse and also lands on
            // 24.0.
            Double parsedOriginal = 24.0d;
            try {
                parsedOriginal = Double.parseDouble(originalFrameRate);
            } catch (Exception ignored) {
            }

            double[] rates = {23.98, 24.0, 25.0, 29.97, 30.0, 50.0, 60.0, 72.0, 120.0, 240.0, 300.0};
            if (hasMultipleFiles()) {
                // With several files there is no single rate to place, so a leading entry carries
                // the raw originalFrameRate text under the original label instead.
                embeddedStreams.add(new StreamItem(originalFrameRate, "", asContext().getString(R.string.original), false));
            }
            boolean originalAdded = false;

            // For a single file, the original rate goes into the sorted list. If it equals a
            // standard rate, it takes that entry's place with the original label: 30.0 yields ...,
            // 29.97, 30.0 (original), 50.0, .... Otherwise it goes before the first larger rate:
            // 27.5 yields 25.0, 27.5 (original), 29.97.
            for (int i = 0; i < rates.length; i++) {
                if (parsedOriginal.doubleValue() == rates[i] && hasSingleFile()) {
                    embeddedStreams.add(new StreamItem(String.valueOf(parsedOriginal), "", asContext().getString(R.string.original), false));
                    originalAdded = true;
                } else {
                    // the original rate goes in before the first larger standard rate
                    if (parsedOriginal < rates[i] && !originalAdded && hasSingleFile()) {
                        embeddedStreams.add(new StreamItem(String.valueOf(parsedOriginal), "", asContext().getString(R.string.original), false));
                        originalAdded = true;
                    }
                    embeddedStreams.add(new StreamItem(String.valueOf(rates[i]), "", false));
                }
            }

            // An original rate above 300 is never inserted in the loop, so it is appended last,
            // without the original label.
            if (!originalAdded && hasSingleFile()) {
                String.valueOf(parsedOriginal);
                embeddedStreams.add(new StreamItem(String.valueOf(parsedOriginal), "", false));
            }
        }

        return embeddedStreams = applyStreamFilter(this.embeddedStreams, audioQualityKey);
    }

    @Override
    public void onStatusChanged(ProcessingStatus newStatus) {
        // Only the latest status is kept; earlier ones are overwritten.
        processingStatus = newStatus;
    }
}
