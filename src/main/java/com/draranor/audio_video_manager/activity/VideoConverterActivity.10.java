package com.draranor.audio_video_manager.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.b;
import androidx.appcompat.widget.SwitchCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.video_converter_compressor.R;

import app.pritedor.ConversionOptionsDialog;
import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;
import app.feature.shared.dialogutils.codec.CodecCatalog;
import app.feature.shared.listeners.OptionPickerListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Screen that builds the format, codec, resolution and subtitle choices for a conversion. Its
 * rewarded unlock flags are kept across recreation through the saved instance state.
 */
public class VideoConverterActivity extends AbstractProcessingActivity
        implements MediaProcessor.ProcessingListener,
        ConversionOptionsDialog.ConversionListener,
        ProfileEditFragment.ProfileEditListener {

    LinearLayout advancedContainer;
    LinearLayout audioSettingsLayout;

    TextView removeButtonText, codecText,
            codecLabel, fpsText, fpsLabel,
            aspectRatioLabel;

    private TextView bitrateText, bitrateValueText;
    private RadioGroup optionsGroup;
    private CheckBox highQualityCheck;
    private SwitchCompat toggleSwitch;
    private SeekBar bitrateSeekBar;

    public String inputPath;
    public String outputPath;

    ArrayList<ConversionSettings> profiles;
    // User Selected Audio streams for conversion .. Set according to muxer support ..
    ArrayList<StreamItem> audioStreams, subtitleStreams, attachmentStreams, formatItems,
            audioCodecOptions;
    b<String[]> filePickerLauncher;
    private int selectedFormatIndex = 0;


    private ConversionSettings editingProfile = null;
    private boolean hideAudioSettings = false, hideVideoSettings = false,
            isChapterCopyEnabled = false;
    private boolean isTrimEnabled = false, hasRewardedCustomOption = false,
            rewardedForResolution = false, codecUnlocked = false, rewardedForHardwareEncoding = false;
    private ProcessingInfo.StreamOperationType audioStreamOperation =
            ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
    private Uri inputUri2;

    /**
     * Built once and cached in attachmentStreams. Later changes to selectedFormat or subscription
     * are not reflected until the list is set to null. Sort order puts selectedFormatLabel first,
     * then the rest by case-sensitive name, with nulls last.
     */
    public ArrayList<StreamItem> getAudioTracks() {
        if (attachmentStreams == null) {
            attachmentStreams = new ArrayList<>();
            boolean hasTickedAudio = false;
            ArrayList<String> audioFormats = getVideoFormats();
            StreamItem streamItem;
            for (int i = 0; i < audioFormats.size(); i++) {
                String audioItem = audioFormats.get(i);
                streamItem = new StreamItem(audioItem);
                if (equalsIgnoreCaseNullable(selectedFormatLabel, audioItem)) {
                    streamItem.setExtraText(getString(R.string.original));
                }
                // A match with selectedFormat is checked unless it is a pro format and the user is
                // not subscribed. If several names match, the last one decides hasTickedAudio.
                if (equalsIgnoreCaseNullable(audioItem, selectedFormat)) {
                    if (isProFormat(audioItem) && !isSubscribed()) {
                        // Invalid
                        hasTickedAudio = false;
                    } else {
                        // Valid
                        hasTickedAudio = true;
                    }
                    streamItem.setChecked(hasTickedAudio);
                }
                if (isProFormat(audioItem)) {
                    // Pro items are flagged only for users who are neither subscribed nor allowed
                    // more files.
                    streamItem.setPro(!isSubscribed() && !canAddMoreFiles());
                }
                attachmentStreams.add(streamItem);
            }
            // With no valid match, the first item in getVideoFormats order is checked. This
            // happens before sorting, so that item need not stay first. On an empty list nothing
            // is checked.
            if (!hasTickedAudio) {
                if (attachmentStreams.size() > 0) {
                    attachmentStreams.get(0).setChecked(true);
                }
            }
            Collections.sort(attachmentStreams, new Comparator<StreamItem>() {
                @Override
                public int compare(StreamItem streamItem, StreamItem t1) {
                    if (streamItem == null || t1 == null) {
                        return streamItem == null ? 1 : -1;
                    } else if (selectedFormatLabel != null) {
                        if (streamItem.getName().equalsIgnoreCase(selectedFormatLabel)) {
                            return -1;
                        } else if (t1.getName().equalsIgnoreCase(selectedFormatLabel)) {
                            return 1;
                        } else {
                            return streamItem.getName().compareTo(t1.getName());
                        }
                    } else {
                        return streamItem.getName().compareTo(t1.getName());
                    }

                }
            });
        }
        return attachmentStreams;
    }

    @Override
    public void onProfileSaved(ConversionSettings profile) {
        Bundle bundle = new Bundle();

        // Null fields are logged as the string "null", so every key is present in the event.
        bundle.putString("FORMAT",
                profile.getFormat() != null ? profile.getFormat() : "null");
        bundle.putString("RESOLUTION",
                profile.getResolution() != null ? profile.getResolution().getLabel() : "null");
        bundle.putString("FPS",
                profile.getFps() != null ? profile.getFps() : "null");
        bundle.putString("VIDEO_CODEC",
                profile.getVideoCodec() != null ? profile.getVideoCodec() : "null");
        bundle.putString("AUDIO_CODEC",
                profile.getAudioCodec() != null ? profile.getAudioCodec() : "null");
        bundle.putString("VIDEO_QUALITY",
                profile.getVideoQuality() != null ? profile.getVideoQuality() : "null");
        bundle.putString("ROTATION",
                profile.getRotation() != null ? profile.getRotation() : "null");
        bundle.putString("FLIP",
                profile.getFlip() != null ? profile.getFlip() : "null");
        FirebaseAnalytics.getInstance(asContext())
                .logEvent("VIDEO_CONVERSION_PROFILE_CREATE", bundle);
        Bundle bundle2 = new Bundle();
        bundle2.putString("EVENT_STATE", "EDITED");
        FirebaseAnalytics.getInstance(asContext())
                .logEvent("VIDEO_CONVERSION_PROFILE", bundle2);
        getSupportFragmentManager().
                Y0();
        // Replaces the stored profile with a matching id, first match only. If none matches, the
        // list is left unchanged. getId() must not return null here.
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(profile.getId())) {
                profiles.set(i, profile);
                break;
            }
        }


        // If user selects 'set as default' profile selector state then this profile is being
        // selected as the default profile
        if (profile.isDefault()) {
            setAsDefaultProfile(profile);
        }
        updateViewVisibilities();
        // This is a reference comparison: the profile is applied only if it is the same instance
        // being edited, not another object with the same id.
        if (editingProfile == profile) {
            applyProfile(profile);
        }
    }

    private Resolution originalFormat;

    /**
     * Every item whose resolution matches is checked and all others are unchecked, so more than
     * one item can end up checked. The original tag is only ever added, never removed. A missing
     * list yields an empty one.
     */
    public ArrayList<StreamItem> getItemsForFormat(Resolution resolution) {
        if (formatItems == null) {
            formatItems = new ArrayList<>();
        }
        for (int i = 0; i < formatItems.size(); i++) {
            if (formatItems.get(i).getResolution().matches(resolution)) {
                formatItems.get(i).setChecked(true);
            } else {
                formatItems.get(i).setChecked(false);
            }
            if (formatItems.get(i).getResolution().matches(originalFormat)) {
                formatItems.get(i).setExtraText(getString(R.string.original));
            }
        }
        return formatItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "VideoConverterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "VideoConverterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());
        setContentView(R.layout.activity_video_converter);

        // Reward flags are restored before initViews, so the views built there see the unlocked
        // state.
        if (savedInstanceState != null) {
            restoreRewardState(savedInstanceState);
        }

        // profiles starts empty on every creation; only the reward flags come back from the saved
        // state.
        profiles = new ArrayList<>();
        initViews();
        registerUserTypeListener();
        registerFilePickers();
        BugReportManager.getInstance().clearFields();
        FileExtractionReporter.getInstance().reset();
        extractMediaInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_faq_screen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_open_faq) {
            AppHelper.showFaqPage(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(asContext(), "VideoConverterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "VideoConverterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());
        // Crash keys are set again on every resume, but the view refresh runs only when
        // shouldRefreshOnResume is set.
        if (!shouldRefreshOnResume) {
            return;
        }
        refreshViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key names differ from field names: hideAudioSettings is saved as "rewardedForRotation",
        // hideVideoSettings as "rewardedForFlip", isChapterCopyEnabled as "rewardedForSubtitle",
        // isTrimEnabled as "rewardedForAudio", hasRewardedCustomOption as "rewardedForFps" and
        // codecUnlocked as "rewardedForCodec". restoreRewardState must read the same keys.
        outState.putBoolean("rewardedForRotation", hideAudioSettings);
        outState.putBoolean("rewardedForFlip", hideVideoSettings);
        outState.putBoolean("rewardedForSubtitle", isChapterCopyEnabled);
        outState.putBoolean("rewardedForAudio", isTrimEnabled);
        outState.putBoolean("rewardedForFps", hasRewardedCustomOption);
        outState.putBoolean("rewardedForResolution", rewardedForResolution);
        outState.putBoolean("rewardedForCodec", codecUnlocked);
        outState.putBoolean("rewardedForHardwareEncoding", rewardedForHardwareEncoding);
    }

    /**
     * Rebuilds audioCodecOptions from scratch on every call, then calls selectDefaultAudioCodec on
     * the new list. Entries come in this order: group entries, the default codec, the copied
     * stream codec, then the other supported codecs.
     */
    public ArrayList<StreamItem> buildCodecOptions(String selectedContainer) {
        audioCodecOptions = new ArrayList<>();
        audioCodecOptions.clear();
        int selectedStreamCount = countSelectedItems(audioStreams);
        boolean hasSingleStream = hasSingleFile() && canCopyStreams();
        String singleStreamOption = null;
        if (hasSingleStream) {
            singleStreamOption = findSingleSelectedName(audioStreams);
        }

        boolean mayGroupChanged = false;
        String actualSelectedCodecLabel = codecToDisplayName(getDefaultVideoCodec());

        // The recommended and fast group entries appear only for several files, or for one file
        // with copyable streams and more than one of them selected.
        if (hasMultipleFiles() || (hasSingleStream && selectedStreamCount > 1)) {

            audioCodecOptions.add(new StreamItem(getString(R.string.codec_recommendation)
                    , "", "", false, "",
                    formatStreamInfo("recommended", 2)
            ));

            // add fast speed only for full speed
            if (bitrateSeekBar == null || bitrateSeekBar.getProgress() == 100) {
                audioCodecOptions.add(new StreamItem(getString(R.string.fast_codec)
                        , "", "", false, "",
                        formatStreamInfo("fast", 1)
                ));
            }
        }
        if (hasSingleFile() || !selectedContainer.equalsIgnoreCase("original")) {

            // mayGroupChanged is set when the one selected stream already uses the default codec.
            // The default entry then passes 1 to formatStreamInfo, as the fast entry does, instead
            // of 0.
            if (hasSingleStream && selectedStreamCount <= 1 && singleStreamOption != null
                    && equalsIgnoreCaseNullable(singleStreamOption, actualSelectedCodecLabel)) {
                mayGroupChanged = true;
            }
            // The recommended suffix appears only for a single file that has at most one selected
            // stream or no copyable stream.
            audioCodecOptions.add(new StreamItem(actualSelectedCodecLabel, "", "", false,
                    (hasSingleFile() && (!hasSingleStream || selectedStreamCount <= 1) ?
                            " ( " + getString(R.string.codec_recommendation) + " )" : ""),
                    formatStreamInfo(actualSelectedCodecLabel, mayGroupChanged ? 1 : 0)
            ));
            // The selected stream's own codec is offered as the fast choice only when exactly one
            // stream is selected.
            if (hasSingleStream && selectedStreamCount == 1 && singleStreamOption != null) {
                audioCodecOptions.add(new StreamItem(singleStreamOption, "", "", false,
                        (" ( " + getString(R.string.fast_codec) + " )"),
                        formatStreamInfo(singleStreamOption, 1)
                ));
            }

            // When no single stream name was found, this string ends in "null", e.g. "H264 null".
            String selectedCodecConcatString = actualSelectedCodecLabel + " " + singleStreamOption;
            String blackListCodecString = CodecCatalog.getInstance().getExcludedCodecs();
            String[] supportedCodecList = getSupportedCodecs(selectedContainer);
            if (supportedCodecList != null) {
                for (int i = 0; i < supportedCodecList.length; i++) {
                    // Filtering is by substring. A supported codec is skipped if its name appears
                    // anywhere inside the chosen labels or the excluded-codec string, not only on
                    // an exact match. A null supportedCodecList adds nothing.
                    if (!selectedCodecConcatString.contains(supportedCodecList[i]) &&
                            !blackListCodecString.contains(supportedCodecList[i])) {
                        audioCodecOptions.add(new StreamItem(supportedCodecList[i],
                                "", "", false, "",
                                formatStreamInfo(supportedCodecList[i], 0)
                        ));
                    }
                }
            }
        }
        selectDefaultAudioCodec();

        return audioCodecOptions;
    }

    /**
     * With several files the picker lists two operations instead of streams. With one file it
     * lists subtitleStreams and offers adding an external subtitle.
     */
    public void subtitleSelectorClicked(View view) {
        BottomListDialog newFragment = new BottomListDialog();
        Bundle bundle = new Bundle();

        bundle.putString("title", asContext().getResources().getString(R.string.select_subtitle));
        if (subtitleStreams == null) {
            subtitleStreams = new ArrayList<>();
        }

        if (hasMultipleFiles()) {
            bundle.putBoolean("ismultiple", true);
            bundle.putBoolean("multiple", true);
            bundle.putBoolean("divider", true);
            bundle.putBoolean("deletebutton", true);
            bundle.putString("deletetext", asContext().getResources().getString(R.string.remove_txt));
            bundle.putBoolean("deletestatus",
                    audioStreamOperation == ProcessingInfo.StreamOperationType.TYPE_NO_STREAM);
            bundle.putBoolean("radiobutton", true);
            // The two operation entries are rebuilt on every open: index 0 is default and index 1
            // is add-all. audioStreamOperation decides which one is checked, and TYPE_NO_STREAM
            // checks neither.
            subtitleStreams.clear();
            StreamItem defaultStream = new StreamItem(asContext().getResources().getString(R.string.default_txt),
                    "", false, ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM);
            defaultStream.setItemHint(getString(R.string.default_stream_hint));
            subtitleStreams.add(defaultStream);
            StreamItem removeStream = new StreamItem(asContext().getResources().getString(R.string.add_all_subtitle),
                    "", false, ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM);
            removeStream.setItemHint(getString(R.string.all_stream_hint));
            subtitleStreams.add(removeStream);
            if (audioStreamOperation == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM) {
                defaultStream = subtitleStreams.get(1);
                defaultStream.setChecked(true);
            } else if (audioStreamOperation == ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM) {
                defaultStream = subtitleStreams.get(0);
                defaultStream.setChecked(true);
            }
        } else {
            bundle.putBoolean("ismultiple", false);
            bundle.putBoolean("deletebutton", true);
            bundle.putBoolean("originalname", false);
            bundle.putBoolean("showTitleAndLanguage", true);
            bundle.putBoolean("deletestatus",
                    audioStreamOperation == ProcessingInfo.StreamOperationType.TYPE_NO_STREAM);
            bundle.putString("deletetext", asContext().getResources().getString(R.string.remove_txt));
            bundle.putString("emptymessage", asContext().getResources().getString(R.string.no_subtitle));

            bundle.putBoolean("custom_event", true);
            bundle.putString("custom_event_title", asContext().getResources().getString(R.string.add_subtitle));
            bundle.putBoolean("is_rewarded_for_custom_option",
                    isChapterCopyEnabled || canAddMoreFiles());
            bundle.putInt("custom_event_icon", R.drawable.ic_outline_create_new_folder_24);

            newFragment.setCustomEventListener(new OptionPickerListener.CustomEventListener() {
                @Override
                public void onCustomEvent() {
                    newFragment.dismiss();
                    // The external subtitle picker opens at once for subscribers, users allowed
                    // more files, or after an earlier reward. Otherwise it goes through the
                    // rewarded gate, whose success also sets isChapterCopyEnabled for later picks.
                    if ((isSubscribed() || canAddMoreFiles()) || isChapterCopyEnabled) {
                        pickExternalSubtitle();
                        return;
                    }
                    showRewardedAdGate(
                            asContext().getResources().getString(R.string.external_sub_premium),
                            "external_subtitle_track",
                            RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                            true,
                            () -> {
                                isChapterCopyEnabled = true;
                                aspectRatioLabel.setVisibility(View.GONE);
                                pickExternalSubtitle();
                            },
                            null
                    );

                }
            });
            newFragment.setItemClickListener(new EditSubtitleMetadataListener(this, newFragment));

        }
        bundle.putSerializable("data", subtitleStreams);
        newFragment.setArguments(bundle);
        newFragment.setListener(new OptionPickerListener() {
            @Override
            public void onOperationSelected(ProcessingInfo.StreamOperationType operationType) {
                audioStreamOperation = operationType;
                updateStreamOperationText(operationType);
            }

            @Override
            public int validateSelection(ArrayList<StreamItem> items) {
                int currentSelectedCount = countSelectedItems(items);
                boolean subSupported = CodecCatalog.getInstance().supportsStreamCount(selectedFormat,
                        currentSelectedCount);
                boolean aSubSupported =
                        CodecCatalog.getInstance().supportsStreamCount(selectedFormat, 1);

                // Covers a format that takes one subtitle but not the current count.
                if (!subSupported && aSubSupported) {
                    newFragment.showToast(asContext().getResources().getString(R.string.format_not_support_multiple_subtitle));
                    return -1;
                }

                if (!subSupported) {
                    validateSubtitleStreams(false);
                    newFragment.showToast(
                            asContext().getResources().getString(R.string.format_not_support_subtitle)
                    );
                } else {
                    // One selected stream is always allowed. More than one needs a subscription,
                    // extra-file rights or an earlier reward. Every checked stream that has a
                    // codec must be supported by selectedFormat, compared in lower case.
                    if ((isSubscribed() || canAddMoreFiles())
                            || isChapterCopyEnabled || currentSelectedCount <= 1) {
                        for (StreamItem item : items) {
                            if (item.isChecked() && item.getCodec() != null &&
                                    !CodecCatalog.getInstance().isCodecSupported(selectedFormat,
                                            item.getCodec().toLowerCase(Locale.US))) {
                                newFragment.showToast(
                                        asContext().getResources().getString(R.string.cannot_copy_subtitle_txt)
                                );
                                return 0;
                            }
                        }
                        return 1;
                    } else {
                        // Copies of the items are taken before the dialog is dismissed, and the
                        // reward callback applies those copies.
                        ArrayList<StreamItem> newSelectedStreams = new ArrayList<>();
                        for (StreamItem item : items) {
                            newSelectedStreams.add(item.clone());
                        }
                        showRewardedAdGate(
                                asContext().getResources().getString(R.string.subtitle_premium),
                                "subtitle_track",
                                RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                                true,
                                () -> {
                                    isChapterCopyEnabled = true;
                                    aspectRatioLabel.setVisibility(View.GONE);
                                    onItemsSelected(newSelectedStreams);
                                },
                                null
                        );
                        newFragment.dismiss();
                        return -1;
                    }
                }
                return 0;
            }

            @Override
            public void onItemsSelected(ArrayList<StreamItem> selectedStreams) {
                subtitleStreams = selectedStreams;
                updateSubtitleLabel(subtitleStreams);
            }

            @Override
            public int checkOperation(ProcessingInfo.StreamOperationType operationType) {
                if (operationType == ProcessingInfo.StreamOperationType.TYPE_NO_STREAM) {
                    return 1;
                } else if ((operationType == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM) &&
                        (!isSubscribed() && !(canAddMoreFiles()) && !isChapterCopyEnabled)) {
                    showRewardedAdGate(
                            asContext().getResources().getString(R.string.subtitle_all_premium),
                            "subtitle_track",
                            RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                            true,
                            () -> {
                                isChapterCopyEnabled = true;
                                aspectRatioLabel.setVisibility(View.GONE);
                                onOperationSelected(operationType);
                            },
                            null
                    );
                    newFragment.dismiss();
                    return 0;
                } else {
                    // The default operation is checked against 1 stream and add-all against 100.
                    int count = operationType ==
                            ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM ? 1 : 100;
                    boolean supported = CodecCatalog.getInstance().supportsStreamCount(
                            selectedFormat, count
                    );
                    if (!supported) {
                        validateSubtitleStreams(true);
                        return 0;
                    }
                }
                return 1;
            }

            @Override
            public boolean onClearSelected(boolean actualRemoval) {
                if (actualRemoval) {
                    removeButtonText.setText(asContext().getResources().getString(R.string.remove_txt));
                }
                updateStreamOperationText(ProcessingInfo.StreamOperationType.TYPE_NO_STREAM);
                return true;
            }

        });
        // The dialog is shown only while the context is alive.
        if (AppHelper.isContextAlive(asContext(), null))
            newFragment.show(getSupportFragmentManager(), "tag3");
    }

    @Override
    public void onFastestSpeedUnlocked() {
        // Saved under "rewardedForHardwareEncoding", so the unlock survives recreation.
        rewardedForHardwareEncoding = true;
    }

    @Override
    protected void onAdditionalSetup() {
    }

    public ArrayList<String> getResolutionOptions(int resolution) {

        int[] resolutionInt = {144, 240, 320, 360, 480, 640, 720, 960, 1080};
        ArrayList<String> options = new ArrayList<>();

        if (getSelectedFiles().size() > 1) {
            options.add("Original");
        }
        int selectedResolution = resolution;
        boolean selected = false;
        int selectedIndex = 0;
        // Odd heights are rounded down to the even value below. For example, 1081 becomes 1080 and
        // selects the 1080 preset. Even heights pass through unchanged.
        if (resolution % 2 != 0) {
            selectedResolution = resolution - 1; // if resolution is odd
        }
        // Walk from the largest preset down; a non-preset resolution is inserted before the first smaller preset
        for (int i = 8; i >= 0; i--) {
            // The loop index i runs from 8 down to 0 and must match the nine entries of
            // resolutionInt. selectedIndex counts only presets, so it always equals the list
            // position where the next preset goes. For 500 the list becomes 1080, 960, 720, 640,
            // 500, 480, and so on, and selectedFormatIndex is 4.
            if (selectedResolution == resolutionInt[i]) {
                selected = true;
                selectedFormatIndex = selectedIndex;
            } else if (!selected && resolutionInt[i] < selectedResolution && selectedResolution != 1900) {
                selected = true;
                selectedFormatIndex = selectedIndex;
                options.add(String.valueOf(selectedResolution));
            }
            options.add(String.valueOf(resolutionInt[i]));
            selectedIndex++;
        }

        // A height under 144, such as 100, never meets a smaller preset, so it is added last at
        // position 9. If nothing was selected and the height is 1900, selectedFormatIndex keeps
        // its earlier value.
        if (!selected && selectedResolution != 1900) {
            selectedFormatIndex = selectedIndex;
            options.add(String.valueOf(selectedResolution));
        }
        return options;
    }

    /**
     * showSection is a request that the checks below can only turn off, never on.
     */
    void updateSectionVisibility(boolean showSection) {
        if (showSection) {
            if (highQualityCheck.isChecked()) {
                showSection = false;
            }
        }
        // With a probe bitrate of -1 the section is hidden whether or not highQualityCheck is set:
        // checked hides it above, unchecked hides it here.
        if (probeProcessor != null) {
            if (probeProcessor.getVideoBitrate() == -1) {
                if (!highQualityCheck.isChecked()) {
                    showSection = false;
                }
            }
        }
        // audioSettingsLayout gets its visibility before the file-count and probe checks below, so
        // those checks hide only the bitrate views and advancedContainer.
        audioSettingsLayout.setVisibility(showSection ? View.VISIBLE : View.GONE);
        if (getSelectedFiles().size() > 1 || probeProcessor == null) {
            showSection = false;
        }
        bitrateValueText.setVisibility(showSection ? View.VISIBLE : View.GONE);
        bitrateText.setVisibility(showSection ? View.VISIBLE : View.GONE);
        advancedContainer.setVisibility(showSection ? View.VISIBLE : View.GONE);
    }
}
