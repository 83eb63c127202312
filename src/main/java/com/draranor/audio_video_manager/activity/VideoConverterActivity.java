/*
 * Drives the video conversion settings screen: onCreate loads the picked files, then the saved
 * conversion profiles, then builds the views, and for a single file a MediaProbeProcessor probe
 * reads its duration, size, rotation, frame rate and its audio and subtitle streams.
 * BottomListDialog pickers change the format, resolution, frame rate, codecs, quality, rotation,
 * flip and streams. Each setter drops the applied profile through applyProfile(null) when the new
 * value no longer matches it. Premium choices go through showRewardedAdGate, whose reward
 * callbacks set flags that are saved and restored across recreation. When the conversion dialog
 * answers, startConversion builds one ProcessingInfo for a single file, or startProcessing queues
 * one BatchProcess per file, and a free user's start may be held in pendingAction behind an
 * interstitial.
 */
package com.draranor.audio_video_manager.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.arthenica.ffmpegkit.util.Pair;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import app.pritedor.ConversionOptionsDialog;
import app.listeners.OptionPickerListener;
import app.about.BottomListDialog;
import app.about.ProfileEditFragment;
import app.dialogutils.AppHelper;
import app.media.common.utils.codec.CodecCatalog;
import app.conversion.profile.ProfileSelectorFragment;
import app.dialogutils.AppConstants;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;
import app.listeners.RewardCallback;
import app.notification.MediaInfoLoader;
import app.video.converter.media.loader.MediaDataLoader;

import com.brarazo.mediapicker.domain.result.FetchResult;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.VideoItem;
import com.brarazo.mediapicker.domain.usecase.fetch.UriFileFetcher;
import com.brarazo.mediapicker.domain.usecase.media.MediaInfoFetcher;
import com.brarazo.mediapicker.output.FileSource;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

/**
 * Screen that probes the chosen video, then lets the user pick the format, flip, subtitles and
 * quality. Premium choices are gated behind a subscription or a rewarded ad, and saved conversion
 * profiles are edited in a fragment.
 *
 * This screen holds the video conversion settings: codec, resolution, rotation, flip, quality,
 * audio and subtitles. Paid options pass through a rewarded-ad gate before they are applied.
 *
 * Screen that builds the format, codec, resolution and subtitle choices for a conversion. Its
 * rewarded unlock flags are kept across recreation through the saved instance state.
 */
public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, ProfileEditFragment.ProfileEditListener {
    /**
     * Subtitle selector hint; a click on it opens the same subtitle picker as removeButtonText,
     * through setupSubtitleClickListeners.
     */
    TextView codecTextView;
    /**
     * Bound to the resolution selector; setResolution writes the target label here, such as
     * "720P", and a click opens the resolution picker.
     */
    private TextView audioBitrateLabel;
    /**
     * Bound to the video quality selector; it shows the quality value "1" to "5" held in
     * selectedAudioCodecName, and setOptionsDimmed greys it out.
     */
    TextView formatText;
    /**
     * Bound to the audio stream selector; updateStreamText and updateStreamLabel write the summary
     * here, such as "Audio 1(eng)", "2 Streams" or the remove text.
     */
    private TextView bitrateLabel;
    /**
     * Audio selector hint; clicks open showAudioSelector, like bitrateLabel.
     */
    TextView codecButton;
    /**
     * Bound to the frame rate selector; setFrameRate writes the chosen rate text here.
     */
    private TextView sampleRateLabel;
    /**
     * Video codec hint; tintCodecSelectors colours it together with codecLabel.
     */
    TextView statusValue;
    /**
     * Estimated output size text, written by updateEstimatedSize and updateSizeText in MB or as an
     * "unavailable" or error message.
     */
    private TextView estimatedSizeView;
    /**
     * Audio codec selector; setAudioCodec writes the codec name here and a click opens the audio
     * codec picker.
     */
    TextView sizeText;
    /**
     * Video flip selector; setFlip writes the flip type with underscores turned into spaces.
     */
    private TextView bitDepthLabel;
    /**
     * Video quality hint; setOptionsDimmed greys it together with formatText.
     */
    TextView durationValue;
    /**
     * Conversion profile selector; applyProfile writes the applied profile's name here, or the
     * "none" text.
     */
    private TextView crfLabel;
    TextView codecText;
    /**
     * Current video codec. FAST stands for copying the source stream and RECOMMENDED for the
     * format's default codec; setVideoCodec maps picker modes 1 and 2 to these two values.
     */
    private Codec videoCodec;
    /**
     * Pro badge on the conversion profile row, hidden for subscribers by updateViewVisibilities.
     */
    TextView fpsLabel;
    /**
     * Current audio codec, with FAST and RECOMMENDED used as for videoCodec. While it is
     * Codec.NONE, setAudioCodec returns at once and the audio codec picker shows the no-audio
     * message instead.
     */
    private Codec audioCodec;
    /**
     * Pro badge on the high quality row; shown only while isPremiumUnlocked() is false.
     */
    TextView channelsText;
    /**
     * Holds the video quality value shown in formatText, set by setSelectedValue ("3" at start);
     * getEncoderId turns it into the int passed to ProcessingInfo.
     */
    private String selectedAudioCodecName;
    /**
     * Pro badge on the audio row; the audio reward callbacks hide it.
     */
    TextView premiumBadge;
    /**
     * Holds the rotation text set by setRotation, such as "90" or "-90"; buildRotationOptions
     * checks the option whose name equals it.
     */
    private String selectedFrameRate;
    /**
     * Pro badge on the subtitle row; the subtitle reward callbacks hide it.
     */
    TextView aspectRatioLabel;
    /**
     * Encoder speed preset name, such as "fast", written by setInfoText and passed to
     * ProcessingInfo.
     */
    private String comment;
    /**
     * Pro badge on the rotation row; hidden once hideAudioSettings is set or for subscribers.
     */
    TextView audioSettingsView;
    /**
     * Set when a picked resolution differs from the source resolution.
     */
    private boolean bitrateCapped;
    /**
     * Pro badge on the flip row; hidden once hideVideoSettings is set or for subscribers.
     */
    TextView presetValueLabel;
    /**
     * True while audio is removed from the output. updateStreamText then unchecks every audio
     * stream, and updateEstimatedSize counts the audio bitrate as zero.
     */
    boolean allSelected;
    /**
     * Conversion profile hint; a click opens the profile picker, like crfLabel.
     */
    TextView sizeLabel;
    private boolean audioCodecChanged;
    TextView codecLabel;
    private boolean videoCodecChanged;
    /**
     * Group shown or hidden by advancedToggle; setAdvancedVisible stores its state in AppPrefs so
     * the next screen opens the same way.
     */
    Group advancedGroup;
    /**
     * Source resolution. initSizeOptions builds it from the probed width, height and shorter side;
     * for several files setupOriginalStreams sets it to an "Original" resolution.
     */
    private Resolution originalFormat;
    /**
     * High quality row, shown by setQualityLayoutVisible while compression is on.
     */
    RelativeLayout qualityLayout;
    /**
     * Output resolution; setResolution is the only place here that writes it after start, besides
     * the shared instance set in setupOriginalStreams.
     */
    private Resolution targetResolution;
    /**
     * Bitrate container, shown by updateSectionVisibility when the bitrate bars apply.
     */
    LinearLayout audioSettingsLayout;
    /**
     * Filled in startConversion with the probed audio bitrate, or 125 when there is no probe, and
     * passed to ProcessingInfo as text.
     */
    private int selectedQualityIndex;
    /**
     * CRF and preset container; only applyCompressPreset shows it, the other paths hide it.
     */
    LinearLayout audioOptionsLayout;
    /**
     * Output size holder, shown by updateSectionVisibility only for a probed single file.
     */
    LinearLayout advancedContainer;
    /**
     * Saved conversion profiles, loaded by MediaDataLoader in loadFileDetails and handed back to
     * it by prepareMediaFiles after each create, edit or delete.
     */
    ArrayList<ConversionSettings> profiles;
    // User Selected Audio streams for conversion .. Set according to muxer support ..
    ArrayList<StreamItem> audioStreams;
    /**
     * Subtitle streams: the probed ones plus external subtitles; for several files
     * subtitleSelectorClicked refills it with two entries, Default and Add all.
     */
    ArrayList<StreamItem> subtitleStreams;
    /**
     * Output format options built by getAudioTracks; setFormatOptions replaces it with the list a
     * format picker confirmed.
     */
    ArrayList<StreamItem> attachmentStreams;
    /**
     * Resolution options; the entry at selectedFormatIndex holds originalFormat, the rest hold
     * preset labels.
     */
    ArrayList<StreamItem> formatItems;
    /**
     * Frame rate options, built once by getFrameRates and replaced by the list the fps picker
     * confirmed.
     */
    ArrayList<StreamItem> embeddedStreams;
    ArrayList<StreamItem> videoCodecOptions;
    /**
     * Audio codec options, rebuilt by buildCodecOptions each time the audio codec picker opens.
     */
    ArrayList<StreamItem> audioCodecOptions;
    /**
     * Flip options, built once by getFlipOptions: no flip, horizontal and vertical.
     */
    ArrayList<StreamItem> flipOptions;
    /**
     * Video quality options "1" to "5", built once by buildQualityOptions.
     */
    ArrayList<StreamItem> languageList;
    /**
     * Format selector; setFormat writes the chosen format here and a click opens the format
     * picker.
     */
    private TextView extraInfoView;
    ArrayList<StreamItem> externalStreams;
    private CheckBox highQualityCheck;
    /**
     * Row holding the x264 and x265 choice; applyCompressPreset hides it for WebM output.
     */
    private RelativeLayout webmLayout;
    /**
     * Compression switch; its listener hands the new state to setCompressionEnabled.
     */
    private SwitchCompat compressSwitch;
    /**
     * x264 or x265 choice for high quality compression, handled by onCodecRadioChecked.
     */
    private RadioGroup optionsGroup;
    private TextView advancedToggle;
    private RadioButton qualityRadioFirst;
    private RadioButton qualityRadioSecond;
    /**
     * Output frame rate text set by setFrameRate; "Original" for several files.
     * canShowHardwareEncoding and canSkipVideoEncode compare it with the source rate in
     * languageCode.
     */
    private String audioQualityKey;
    /**
     * High quality unlock flag: true from the start for subscribers, or after the high quality
     * reward; isPremiumUnlocked reads it.
     */
    private boolean hasAdvancedOptionsChanged;
    /**
     * Audio bitrate percentage as text, written by the audio bitrate bar listener, or "Original"
     * after resetToDefaults; canCopyStreams and startConversion read it.
     */
    private String bitrateText2;
    /**
     * Output name handed over by onConversionOptionsSelected and passed to ProcessingInfo.
     */
    private String outputName;
    /**
     * Source shorter side as text, set by initSizeOptions, or "Original" for several files;
     * refreshEncodeState treats null as a resolution change for a single file.
     */
    private String selectedSampleRateName;
    /**
     * Probe run on an external audio file picked by the user, started in loadMediaInfoFromUri.
     */
    private MediaProbeProcessor videoProcessor;
    /**
     * Source frame rate reported by the probe, or "Original" for several files; the fps picker
     * marks it as the original rate.
     */
    private String languageCode;
    /**
     * Uri of an external audio file from filePickerLauncher; loadMediaInfoFromUri consumes it and
     * sets it back to null.
     */
    private Uri coverUri;
    /**
     * Video stream id reported by the probe; startConversion passes it to setVideoStreamIndex.
     */
    private String outputExtension;
    /**
     * Source height as text, swapped with album for a 90 or -90 degree source; passed to
     * ProcessingInfo.
     */
    public String artist;
    /**
     * CRF text written by setOutputLabelText and passed to ProcessingInfo.
     */
    private String encoderPreset;
    /**
     * Source width as text, swapped with artist for a 90 or -90 degree source.
     */
    public String album;
    /**
     * Source rotation angle in degrees, from the probe or from startRotationDetection; a 90 or -90
     * value swaps width and height in initSizeOptions.
     */
    private int frameRate;
    public String title;
    /**
     * Video bitrate percentage bar; its listener keeps it at 5 or more and updates the size
     * estimate.
     */
    private SeekBar qualityBar;
    TextView qualityLabel;
    /**
     * Audio bitrate percentage bar; its listener keeps it at 5 or more, or higher for Vorbis.
     */
    private SeekBar bitrateSeekBar;
    TextView bitrateValueText;
    /**
     * CRF bar; its listener turns progress into a CRF label whose range depends on the codec.
     */
    private SeekBar crfSeekBar;
    TextView audioBitrateValue;
    /**
     * Encoder speed bar; progress 1 to 5 picks a preset name through presetForProgress.
     */
    private SeekBar volumeSeekBar;
    TextView infoView;
    /**
     * Used as the video bitrate info text when a single file is compressed.
     */
    private int selectedCrfValue;
    TextView estimatedSizeText;
    private TextView maxLabel;
    TextView removeButtonText;
    private TextView minLabel;
    /**
     * Position in the resolution options of the entry that holds originalFormat, set by
     * getResolutionOptions.
     */
    private int selectedFormatIndex = 0;
    /**
     * Flip reward flag, saved under "rewardedForFlip"; once set, flipping no longer asks for an
     * ad.
     */
    private boolean hideVideoSettings = false;
    /**
     * True when any flip other than NO_FLIP is set; flipping rules out stream copy and hardware
     * encoding.
     */
    private boolean flipEnabled = false;
    /**
     * False until the probe finishes or the several-file setup ends. Before that, file picker
     * results are only stored and the probe completion loads them.
     */
    private boolean isRemuxOnly = false;
    /**
     * Subtitle reward flag, saved under "rewardedForSubtitle"; it lets free users keep several
     * subtitles or add external ones.
     */
    private boolean isChapterCopyEnabled = false;
    /**
     * Audio reward flag, saved under "rewardedForAudio"; it lets free users keep several audio
     * streams or add external audio.
     */
    private boolean isTrimEnabled = false;
    /**
     * Set when the custom fps value is unlocked by a reward; saved under "rewardedForFps".
     */
    private boolean hasRewardedCustomOption = false;
    /**
     * Set when the custom resolution value is unlocked by a reward; saved under
     * "rewardedForResolution".
     */
    private boolean rewardedForResolution = false;
    /**
     * Set after the pro video codec reward; buildCodecOptions2 then stops marking x265 and xvid as
     * pro.
     */
    private boolean codecUnlocked = false;
    /**
     * Set by onFastestSpeedUnlocked; startEncoding passes it so the hardware encoding option
     * counts as unlocked.
     */
    private boolean rewardedForHardwareEncoding = false;
    /**
     * Audio stream handling mode; several files pick Default, Add all or none in the audio picker,
     * and a single file uses mapping of the checked streams.
     */
    private ProcessingInfo.StreamOperationType audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM;
    /**
     * Subtitle stream handling mode, kept the same way as audioStreamMode but for subtitles.
     */
    private ProcessingInfo.StreamOperationType audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
    /**
     * True when the picked video codec entry maps to mode 2, which setVideoCodec turns into
     * RECOMMENDED; resetToDefaults reads it.
     */
    private boolean copyModeSelected = false;
    /**
     * Keep-aspect-ratio flag; setResolution sets it from the picked resolution or from the remote
     * override, and ProcessingInfo receives it.
     */
    private boolean autoRotate = true;
    /**
     * Recomputed by refreshEncodeState; when true the quality picker is dimmed and a differing
     * profile quality no longer drops the profile.
     */
    private boolean isCompressionEnabled = false;
    TextView resolutionText;
    TextView frameRateText;
    TextView bitrateText;
    Group advancedOptionsGroup;
    ArrayList<StreamItem> videoStreams;
    ActivityResultLauncher<String[]> documentPickerLauncher;
    /**
     * Uri of an external subtitle file from pickAudioLauncher; addSubtitleFromUri consumes it and
     * sets it back to null.
     */
    private Uri inputUri2;
    public String inputFilePath;
    private String selectedResolution;
    private int rotation;
    /**
     * Output rotation angle parsed by setRotation; passed to ProcessingInfo as the output rotation
     * angle.
     */
    private int trimMode = 0;
    TextView channelLabel;
    /**
     * Rotation reward flag, saved under "rewardedForRotation"; once set, rotating no longer asks
     * for an ad.
     */
    private boolean hideAudioSettings = false;
    private String selectedPreset;
    /**
     * True whenever the output rotation angle parsed by setRotation is not zero; passed to
     * ProcessingInfo as the change-rotation flag.
     */
    private boolean deinterlace = false;
    /**
     * Flip type text from VideoFlip.getFlipType; VideoFlip.valueOf turns it back into the flip
     * command for ProcessingInfo.
     */
    private String flipMode;
    ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Holds the estimated output video bitrate once updateEstimatedSize has run.
     */
    private int targetVideoBitrate;
    TextView videoCodecText;
    TextView rotationText;
    TextView flipText;
    /**
     * Set by setOptionsDimmed as the opposite of the dimmed state; when false the quality picker
     * shows an explanation instead.
     */
    private boolean hasCustomSettings;
    /**
     * Set the first time the target resolution is clamped to maxVideoHeight, and never cleared
     * here.
     */
    private boolean resolutionLimited;
    /**
     * Video codec options, rebuilt by buildCodecOptions2 each time the video codec picker opens.
     */
    ArrayList<StreamItem> codecOptions;
    private SwitchCompat optionSwitch;
    private String selectedSubtitleName;
    /**
     * Rotation options 0, 90, -90 and 180, built once by buildRotationOptions.
     */
    ArrayList<StreamItem> externalSubtitleStreams;
    TextView summaryText;
    TextView detailText;
    TextView statusText;
    public String selectedOption;
    private int bitrateProgress;
    TextView infoText;
    /**
     * Profile applied now, or null; applyProfile sets it and each setter clears it through
     * applyProfile(null) when the value no longer matches it.
     */
    private ConversionSettings editingProfile = null;
    /**
     * The default profile loaded with the profiles; the setters that run before the probe ends
     * drop editingProfile, so this one is applied once the file is read.
     */
    private ConversionSettings currentProfile = null;
    private SwitchCompat toggleSwitch;
    public String inputPath;
    TextView fpsText;
    /**
     * Source duration read by initSizeOptions; the size formula divides it by 60000, so it is
     * taken in milliseconds. While it is null the size shows an error text.
     */
    private Long totalDuration;
    /**
     * Set last in initViews; onResume and onUserTypeChanged do nothing until then, so they never
     * touch views that are not bound yet.
     */
    private boolean initialized = false;

    /**
     * Returns this activity as a Context; calls that drop the result have no effect.
     */
    private Context asContext() {
        return this;
    }

    /**
     * Progress starts at 18 for x264, or at 20 for x265. Progress 7 gives CRF 25 for x264, and
     * progress 10 gives 18 + 10 + 2 = 30 for x265, the values applyCompressPreset and
     * onCodecRadioChecked set.
     */
    private SeekBar.OnSeekBarChangeListener createQualitySeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // CRF scale starts at 20 for x265 and at 18 for the other codecs
                if (videoCodec == Codec.libx265) {
                    setOutputLabelText(String.valueOf(18 + progress + 2));
                    // With a max of 20 the x265 label runs from 20 to 40; with a max of 14 the
                    // other codecs run from 18 to 32.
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
     * Checks in place the items whose name equals selectedFormat and returns the same list.
     */
    private ArrayList<StreamItem> filterByFormat(ArrayList<StreamItem> items) {
        return applyStreamFilter(items, selectedFormat);
    }

    /**
     * Runs only for several files: there is no single probe, so the source-dependent values
     * (sample size, frame rate, resolution) are all set to "Original" and the lists are built
     * around that.
     */
    private void setupOriginalStreams() {
        if (getSelectedFiles().size() > 1) {
            hideCutterUi();
            showRecyclerView();
            getSupportActionBar().setTitle(getString(com.draranor.video_converter_compressor.R.string.video_converter));
            selectedSampleRateName = "Original";
            audioQualityKey = "Original";
            languageCode = "Original";
            // originalFormat and targetResolution share one instance, so isSameAs reports no
            // resolution change until the user picks another one.
            originalFormat = targetResolution = new Resolution("", "", "Original");
            // selectedFrameRate is taken from trimMode (0 unless changed) and is later
            // passed to setRotation.
            selectedFrameRate = String.valueOf(trimMode);
            setResolution(originalFormat);
            if (formatItems == null) {
                formatItems = new ArrayList<>();
            }
            formatItems.clear();
            // 1900 is never inserted by getResolutionOptions, so the list is "Original" plus the
            // nine presets from 1080 down to 144, ten entries in all.
            ArrayList<String> allResolutionOptions = getResolutionOptions(1900);
            for (int i = 0; i < allResolutionOptions.size(); i++) {
                // With selectedFormatIndex still 0 the "Original" entry is replaced by the checked
                // originalFormat item, so the picker opens on it.
                if (i == selectedFormatIndex) {
                    formatItems.add(new StreamItem(originalFormat, "", true));
                } else {
                    Resolution r = new Resolution("", "", allResolutionOptions.get(i));
                    formatItems.add(new StreamItem(r, "", false));
                }
            }
            // Codec labels are refreshed first; the frame rate and rotation setters then each drop
            // a profile that does not match "Original" and "0".
            updateCodecForMp4();
            setFrameRate(audioQualityKey);
            setRotation(selectedFrameRate);
        }
    }

    /**
     * Loads an external audio file: it fetches name, size and type off the main thread, checks the
     * extension, then probes the file and adds each of its audio streams to audioStreams as an
     * external stream.
     */
    private void loadMediaInfoFromUri(Uri sourceUri) {
        // Cleared first so the same pick is not loaded again by a later refreshStreams or probe
        // completion.
        coverUri = null;
        if (sourceUri == null) return;
        final Uri uri = sourceUri;
        showLoading(getString(com.draranor.video_converter_compressor.R.string.please_wait),
                getString(com.draranor.video_converter_compressor.R.string.extracting_info));

        // Fetching runs off the main thread. Every UI change from here is posted back through
        // getUiHandler.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Keeps read and write access to the picked document beyond this session; when
                    // the provider offers no persistable grant the SecurityException is ignored
                    // and the load goes on.
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
                try {
                    FileSource outputStorage = new FileSource(asContext());
                    MediaInfoFetcher mediaInfoFetcher = new MediaInfoFetcher(outputStorage);
                    FetchResult<AudioItem> result = mediaInfoFetcher.fetch(uri);
                    AudioItem tempAudioItem;
                    // A failed fetch is rethrown so the catch below shows the generic error and
                    // records it.
                    if (result instanceof FetchResult.FetchSuccess<?>) {
                        tempAudioItem = ((FetchResult.FetchSuccess<AudioItem>) result).getData();
                    } else {
                        throw ((FetchResult.Error<?>) result).getException();
                    }
                    final AudioItem item = new AudioItem(tempAudioItem.getName(),
                            uri.toString(), tempAudioItem.getSize(), tempAudioItem.getMimeType(),
                            tempAudioItem.getDuration());
                    // A name with no dot has no extension to check, so the file is refused.
                    if (!item.getName().contains(".")) {
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showMessage(getString(com.draranor.video_converter_compressor.R.string.unsupported_file_selected));
                            }
                        });
                        return;
                    }

                    // The name is split at its last dot: "clip.v2.aac" gives the base "clip.v2"
                    // and the extension "aac".
                    final String baseName = item.getName().substring(0, item.getName().lastIndexOf('.'));
                    final String extension = item.getName().substring(item.getName().lastIndexOf('.') + 1);
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Only extensions in the catalog's supported list are probed; others
                            // show the unsupported message.
                            if (ArrayUtils.contains(CodecCatalog.getInstance().getSupportedExtensions(), extension.toLowerCase(Locale.US))) {
                                scheduleRetry(false, adTimeoutMs);
                                videoProcessor = new MediaProbeProcessor(asContext(),
                                        new ExecuteBinaryResponseHandler() {
                                            // The probe's results are read in this callback, which
                                            // is the only one this handler overrides.
                                            @Override
                                            public void onFailure(String s) {
                                                onProcessingSucceeded();
                                                hideLoading();
                                                ArrayList<StreamItem> embeddedAudioStreams =
                                                        videoProcessor.getAudioStreams();
                                                if (embeddedAudioStreams != null) {
                                                    for (StreamItem embeddedStream : embeddedAudioStreams) {
                                                        // Each audio stream of the probed file becomes one
                                                        // external StreamItem titled with the file's base
                                                        // name and carrying the file's uri, the stream's
                                                        // codec and its language.
                                                        StreamItem externalStream = new StreamItem(baseName);
                                                        externalStream.setExternal(true);
                                                        externalStream.setExternalInputPath(item.getUri());
                                                        externalStream.setType("Audio");
                                                        externalStream.setAppendText(String.format("%s%s%s", "(", baseName, ")"));
                                                        externalStream.setCodec(embeddedStream.getCodec());
                                                        externalStream.setTitle(baseName);
                                                        externalStream.setLanguage(embeddedStream.getLanguage());
                                                        externalStream.setCanEdit(true);
                                                        // The new stream starts checked only if the format
                                                        // can take one more checked audio stream; that also
                                                        // clears allSelected so audio is no longer removed.
                                                        if (CodecCatalog.getInstance().canAddAudioStream(selectedFormat, countSelectedItems(audioStreams) + 1)) {
                                                            externalStream.setChecked(true);
                                                            allSelected = false;
                                                        }
                                                        // A stream equal to one already listed is not added
                                                        // again.
                                                        if (!audioStreams.contains(externalStream)) {
                                                            // Free users keep one audio stream, so every stream
                                                            // already in the list is unchecked before the new
                                                            // one is added.
                                                            if (!isSubscribed()) {
                                                                for (StreamItem existingStream : audioStreams) {
                                                                    existingStream.setChecked(false);
                                                                }
                                                            }
                                                            audioStreams.add(externalStream);
                                                            updateStreamText(audioStreams, allSelected);
                                                        }
                                                    }
                                                }
                                                // Reopens the audio picker so the user sees the
                                                // added streams.
                                                showAudioSelector(sizeText);
                                                // Selected streams changed, so the audio codec label
                                                // is worked out again.
                                                updateCodecRecommendation2(true);
                                            }
                                        });
                                // Starts the probe on the picked file; the callback above runs
                                // when it ends.
                                videoProcessor.start(new ProcessingInfo(uri, 0L));
                            } else {
                                hideLoading();
                                showMessage(getString(com.draranor.video_converter_compressor.R.string.unsupported_file_selected));
                            }
                        }
                    });
                } catch (Throwable e) {
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            showMessage(getString(com.draranor.video_converter_compressor.R.string.something_went_wrong_try_again_later));
                        }
                    });
                }
            }
        });
        t.setName("VCAudioModel");
        t.start();
    }

    /**
     * Shows the high quality row with its pro badge while the feature is locked, or hides the row
     * and the badge.
     */
    private void setQualityLayoutVisible(boolean show) {
        if (show) {
            qualityLayout.setVisibility(View.VISIBLE);
            codecText.setVisibility(View.VISIBLE);
            if (!isPremiumUnlocked()) {
                channelsText.setVisibility(View.VISIBLE);
            }
        } else {
            qualityLayout.setVisibility(View.GONE);
            channelsText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first profile marked as default, or null with no list or no default.
     */
    private ConversionSettings getSelectedStream() {
        if (profiles == null) return null;
        for (ConversionSettings p : profiles) {
            if (p.isDefault()) return p;
        }
        return null;
    }

    /**
     * Puts the compression controls back when compression is turned off: both bars at 100 percent,
     * audio bitrate "Original", CONVERT encoding and the compression panels hidden.
     */
    private void resetToDefaults() {
        bitrateSeekBar.setEnabled(true);
        qualityBar.setProgress(100);
        bitrateSeekBar.setProgress(100);
        bitrateText2 = "Original";
        highQualityCheck.setChecked(false);
        // Must follow the uncheck above: if the box was checked, its listener runs with false,
        // sets COMPRESS and shows the sections, and these lines undo that.
        encodingType = EncodingType.CONVERT;
        audioOptionsLayout.setVisibility(View.GONE);
        audioSettingsLayout.setVisibility(View.GONE);
        advancedContainer.setVisibility(View.GONE);
        // Only when no rotation, flip or mode-2 codec choice is in effect, and the codec is
        // RECOMMENDED, is the recommended codec label worked out again.
        if (!deinterlace && !flipEnabled && !copyModeSelected) {
            if (videoCodec == Codec.RECOMMENDED) {
                updateCodecRecommendation(true);
            }
        }
        tintCodecSelectors(true);
    }

    private void updateSizeText(double sizeMB) {
        // A size estimate is shown only for the H.264 variants, or for RECOMMENDED when
        // getDefaultVideoCodec returns h264baseline. If neither holds and selectedFormat is null,
        // the text is left as it was.
        if (videoCodec == Codec.h264baseline || videoCodec == Codec.h264high || videoCodec == Codec.h264main || videoCodec == Codec.h264high_l4 ||
                (videoCodec == Codec.RECOMMENDED && getDefaultVideoCodec() == Codec.h264baseline)) {
            estimatedSizeView.setTextSize(24f);
            // The size is printed with two decimals, so 15.934 becomes "15.93 MB".
            estimatedSizeView.setText(String.format(Locale.US, "%.2f MB", sizeMB));
        } else if (selectedFormat != null) {
            estimatedSizeView.setTextSize(16f);
            estimatedSizeView.setText(getString(com.draranor.video_converter_compressor.R.string.unavailable));
        }
    }

    /**
     * Applies a format picked in the format picker, then reapplies anything that depends on it:
     * format list, size estimate, high quality preset and the audio and subtitle selections the
     * new format can hold.
     */
    private void onFormatChanged(ArrayList<StreamItem> resolutions, String format) {
        setFormat(format);
        // Must follow setFormat, because filterByFormat checks the entry that matches the
        // selectedFormat just stored.
        ArrayList<StreamItem> filteredResolutions = filterByFormat(resolutions);
        setFormatOptions(filteredResolutions);

        updateEstimatedSize();
        if (isHighQualityChecked()) {
            // The preset checks the new format's codec list, so x265 may fall back to x264 here.
            applyCompressPreset();
        }
        // The format cannot hold the audio streams now checked, so the user is warned and the
        // selection is cut back.
        if (!CodecCatalog.getInstance().canAddAudioStream(format, countSelectedItems(audioStreams))) {
            checkMultipleStreamSupport();
        }
        if (!CodecCatalog.getInstance().canAddSubtitleStream(format, countSelectedItems(subtitleStreams))) {
            validateSubtitleStreams(true);
        }
        uncheckUncopyableSubtitles();
    }

    /**
     * Refreshes every pro badge from the subscription state and the reward flags; it runs on
     * resume, on user type changes and after profile edits.
     */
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

        if (isSubscribed()) {
            // Subscribing unlocks high quality compression for the rest of this screen's life.
            hasAdvancedOptionsChanged = true;
        }
        if (isSubscribed() || canAddMoreFiles()) {
            if (channelsText != null) channelsText.setVisibility(View.GONE);
            // Clears the pro mark on every format option, since nothing is locked for this user.
            clearTrackSelections();
        } else if (compressSwitch != null && compressSwitch.isChecked()) {
            if (!isPremiumUnlocked() && channelsText != null) {
                channelsText.setVisibility(View.VISIBLE);
            }
        }

        // Subscribers, and users who can add more files, get both labels hidden and return early.
        // The hideAudioSettings and hideVideoSettings rules apply only to everyone else.
        if (advancedGroup != null && advancedGroup.getVisibility() == View.VISIBLE) {
            if (isSubscribed() || canAddMoreFiles()) {
                if (audioSettingsView != null) audioSettingsView.setVisibility(View.GONE);
                if (presetValueLabel != null) presetValueLabel.setVisibility(View.GONE);
                return;
            }
            if (audioSettingsView != null) {
                audioSettingsView.setVisibility(hideAudioSettings ? View.GONE : View.VISIBLE);
            }
            if (presetValueLabel != null) {
                presetValueLabel.setVisibility(hideVideoSettings ? View.GONE : View.VISIBLE);
            }
        } else {
            if (audioSettingsView != null) audioSettingsView.setVisibility(View.GONE);
            if (presetValueLabel != null) presetValueLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the frame rate picker with the standard rates and the source rate, and a custom value
     * that is free after the fps reward or when more files can be added.
     */
    private View.OnClickListener createFpsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click is dropped while AppHelper reports busy, and the flag is set before the
                // dialog is built, so a fast second tap opens nothing.
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                final BottomListDialog bottomList = new BottomListDialog();
                Bundle bundle = createDialogBundle(getResources().getString(com.draranor.video_converter_compressor.R.string.fps), false, "");
                // The list is built once from the source frame rate; later opens reuse it with the
                // current rate checked.
                bundle.putSerializable("data", getFrameRates(languageCode));
                bundle.putBoolean("canAddCustomValue", true);
                bundle.putBoolean("requestForResolution", false);
                bundle.putBoolean("is_rewarded_for_custom_option", hasRewardedCustomOption || canAddMoreFiles());
                bottomList.setArguments(bundle);
                bottomList.setCustomValueListener(new OptionPickerListener.CustomValueListener() {
                    @Override
                    public void onCustomValueUnlocked() {
                        hasRewardedCustomOption = true;
                    }
                });
                bottomList.setListener(new OptionPickerListener() {
                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType streamOperationType) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> streamItems) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selectedItems) {
                        // The checked entry's name is the rate text, such as "29.97".
                        String languageCodeValue = (String) findSelectedItemPath(selectedItems).getFirst();
                        // The confirmed list becomes the option list, so a custom rate stays in it
                        // for the next open.
                        embeddedStreams = selectedItems;
                        setFrameRate(languageCodeValue);
                        // An output rate that differs from the source needs re-encoding, so a FAST
                        // video codec becomes the recommended one.
                        if (languageCode != null && audioQualityKey != null && !languageCode.equalsIgnoreCase(audioQualityKey)) {
                            updateVideoCodecHint(true);
                        }
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamOperationType) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean predicate) {
                        return false;
                    }
                });
                // The dialog is shown only while the activity can still host it.
                if (AppHelper.isContextAlive(asContext(), null)) {
                    bottomList.show(getSupportFragmentManager(), "tagtoutput");
                }
            }
        };
    }

    /**
     * Switches to high quality compression: bitrate panels hidden, codec selectors greyed, and
     * x265 kept at CRF 30 when the format offers it, otherwise x264 at CRF 25.
     */
    private void applyCompressPreset() {
        encodingType = EncodingType.HIGH_QUALITY_COMPRESS;
        updateSectionVisibility(false);
        channelsText.setVisibility(View.GONE);
        tintCodecSelectors(false);

        // WebM output offers no x264 or x265 choice, so the choice row is hidden.
        if (selectedFormat != null && selectedFormat.equals(FileFormat.WEBM.name().toLowerCase(Locale.US))) {
            if (webmLayout != null) webmLayout.setVisibility(View.GONE);
        } else {
            if (webmLayout != null) webmLayout.setVisibility(View.VISIBLE);
        }

        String[] codecOptions = getCodecOptions(selectedFormat);
        if (videoCodec == Codec.libx265 && codecOptions != null && Arrays.asList(codecOptions).contains("x265 (hevc)")) {
            if (videoCodec == Codec.libx265) {
                setOutputLabelText("30");
                // Progress 10 is CRF 30 on the x265 scale; the bar's listener writes the same
                // label again.
                if (crfSeekBar != null) crfSeekBar.setProgress(10);
                if (qualityRadioSecond != null) qualityRadioSecond.setChecked(true);
            }
        } else {
            // Any other codec, or a format without x265, falls back to libx264; progress 7 is CRF
            // 25 on the x264 scale.
            videoCodec = Codec.libx264;
            setOutputLabelText("25");
            if (crfSeekBar != null) crfSeekBar.setProgress(7);
            if (qualityRadioFirst != null) qualityRadioFirst.setChecked(true);
        }
        audioOptionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the profiles so the profile picker highlights the one applied now.
     */
    private void updateSelectedStreams() {
        if (profiles != null) {
            for (ConversionSettings p : profiles) {
                // Compared by reference. Exactly the editingProfile instance ends up selected, or
                // none if it is null or not in the list.
                p.setSelected(p == editingProfile);
            }
        }
    }

    /**
     * Probes the single picked file and, when the probe ends, fills every source-dependent value:
     * rotation, resolution options, size estimate, streams, source format, frame rate and video
     * stream id.
     */
    private void startInfoExtraction() {
        this.completedCount = 0;
        this.isBatchMode = false;
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));

        scheduleRetry(true, this.adTimeoutMs);
        // Resets trimMode to 0 first, so the rotation label set on the next line is "0".
        startRotationDetection();
        setRotation(selectedFrameRate=String.valueOf(trimMode));
        processingTask3 = new MediaProbeProcessor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                isBatchMode = true;
                onProcessingSucceeded();
                hideLoading();

                // The probe's rotation is read here before initSizeOptions, which swaps width and
                // height for 90 or -90 degrees.
                int rotation_degree = processingTask3.getRotation();
                Log.d("TAG___", "onFailure: "+frameRate+" "+rotation_degree);

                // keep the previous value when the probe reports no rotation
                frameRate = rotation_degree == 0 ? frameRate : rotation_degree;
                setRotation(selectedFrameRate);
                // Must run before the size estimate, since it fills totalDuration and
                // originalFormat.
                initSizeOptions();
                updateEstimatedSize();
                updateSeekBarState();
                // The probe's stream lists replace the empty ones made in initViews.
                audioStreams = processingTask3.getAudioStreams();
                subtitleStreams = processingTask3.getSubtitleStreams();

                // The source container's extension; the format list puts it first and tags it as
                // original.
                selectedFormatLabel = getFileNameFor(fileName);
                // Default selections: the first supported subtitle and the first audio stream.
                updateSubtitleStreamState();
                updateAudioStreamState();
                updateCodecForMp4();
                // The source frame rate becomes the output rate, so nothing is re-timed until the
                // user picks another.
                languageCode = processingTask3.getFrameRate();
                outputExtension=processingTask3.getVideoStreamId();
                setFrameRate(languageCode);
                // Every stream is marked editable.
                selectAllItems();
                // External audio or subtitles picked before the probe ended are loaded now, since
                // isRemuxOnly was still false when they were picked.
                loadMediaInfoFromUri(coverUri);

                addSubtitleFromUri(inputUri2);

                // A file with no video stream is reported, and the dialog closes the screen on its
                // positive button.
                if (!processingTask3.isVideoReady()) {
                    FileExtractionReporter.getInstance().reportNoStreamError(
                            VideoConverterActivity.this,
                            ProcessorsFactory.ProcessorType.VIDEO_CONVERTER.toString(),
                            s);
                    AppHelper.showMessageDialog(asContext(),
                            getString(R.string.attention),
                            getString(R.string.no_video_found_in_the_file),
                            false,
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
                // The default profile is applied only for subscribers, and only after the
                // streams and format above are set.
                if (currentProfile != null && isSubscribed()) {
                    applyProfile(currentProfile);
                }
                // From now on a file picker result is loaded at once.
                isRemuxOnly=true;
            }
        });

        // The first selected file is the probe's input.
        setInputUri(Uri.parse(((FilterOption)getSelectedFiles().get(0)).getPath()));
        processNext();

    }

    /**
     * Loads an external subtitle file: it fetches the file's details and its text charset off the
     * main thread, then adds one checked external subtitle stream when the format supports that
     * extension.
     */
    private void addSubtitleFromUri(final Uri subtitleUri) {
        // Cleared first so the same pick is not loaded again by a later refresh.
        inputUri2=null;
        if (subtitleUri == null) return;
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        Thread extractionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoConverterActivity.this.getContentResolver().takePersistableUriPermission(subtitleUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    // the URI may not offer a persistable permission
                }
                try {
                    FileSource fileSource=new FileSource(VideoConverterActivity.this.asContext());
                    FetchResult<FilterOption> result = new UriFileFetcher(fileSource)
                            .fetch(subtitleUri);
                    if (result instanceof FetchResult.FetchSuccess) {
                        FilterOption item = ((FetchResult.FetchSuccess<FilterOption>) result).getData();
                        String filename = item.getFileName();
                        String path = subtitleUri.toString();
                        long size = item.getSize();
                        String mimeType = item.getMimeType();
                        FilterOption filterOption = new FilterOption(filename, path, size, mimeType, false);
                        if (!filterOption.getFileName().contains(".")) {
                            getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    showMessage(getString(R.string.unsupported_file_selected));
                                }
                            });
                            return;
                        } else {
                            final String fileName, extension;
                            fileName = filterOption.getFileName().substring(0, filterOption.getFileName().lastIndexOf('.'));
                            // The lower-cased extension serves as the codec name, such as "srt",
                            // and the format must accept it.
                            extension = filterOption.getFileName().substring(filterOption.getFileName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
                            CodecCatalog codecCatalog = CodecCatalog.getInstance();
                            // Charset detection reads the file, so it runs here off the main
                            // thread and is stored on the stream for the encoder.
                            final String charset = codecCatalog.detectCharset(VideoConverterActivity.this.asContext(), subtitleUri);
                            getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    if (CodecCatalog.getInstance().isCodecSupported(selectedFormat, extension)) {
                                        StreamItem streamItem = new StreamItem(fileName);
                                        streamItem.setExternal(true);
                                        streamItem.setExternalInputPath(filterOption.getPath());
                                        streamItem.setSubCharEnc(charset);
                                        streamItem.setType("Subtitle");
                                        streamItem.setAppendText(String.format("%s%s%s", "(", fileName, ")"));
                                        streamItem.setCodec(extension);
                                        streamItem.setTitle(fileName);
                                        streamItem.setCanEdit(true);

                                        CodecCatalog subtitleCatalog = CodecCatalog.getInstance();
                                        int selectedCount = countSelectedItems(subtitleStreams);
                                        // Checked only if the format can take one more checked
                                        // subtitle stream.
                                        if (subtitleCatalog.canAddSubtitleStream(selectedFormat, selectedCount + 1)) {
                                            streamItem.setChecked(true);
                                        }
                                        if (!subtitleStreams.contains(streamItem)) {
                                            // without purchase only the newly added subtitle stays selected
                                            if (!isSubscribed() && !isChapterCopyEnabled) {
                                                for (StreamItem t : subtitleStreams) {
                                                    t.setChecked(false);
                                                }
                                            }
                                            subtitleStreams.add(streamItem);
                                            updateSubtitleStreamText(subtitleStreams);
                                        }
                                        // Reopens the subtitle picker so the user sees the new
                                        // entry.
                                        subtitleSelectorClicked(removeButtonText);
                                    } else {
                                        showMessage(getString(R.string.unsupported_file_selected));
                                    }
                                }
                            });
                        }
                    } else {
                        // A failed fetch is rethrown to the catch below, which shows the generic
                        // error.
                        throw ((FetchResult.Error<FilterOption>) result).getException();
                    }
                } catch (final Throwable e) {
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            showMessage(getString(R.string.something_went_wrong_try_again_later));
                        }
                    });
                }
            }
        });
        extractionThread.setName("VCSubttlModel");
        extractionThread.start();

    }



    // checks exactly the streams whose name matches targetCodec
    private ArrayList<StreamItem> applyStreamFilter(ArrayList<StreamItem> streams, String targetCodec) {
        // Names are compared ignoring case: names ["mp4", "mkv"] with target "MKV" leave only the
        // second checked. A null target leaves every check as it was.
        if (streams == null) return null;
        if (targetCodec == null) return streams;

        for (int i = 0; i < streams.size(); i++) {
            String codec = streams.get(i) != null ? streams.get(i).getName() : "";
            streams.get(i).setChecked(equalsIgnoreCaseNullable(codec, targetCodec));
        }
        return streams;
    }


    /**
     * Opens the flip picker; any flip other than no flip is premium for free users until rewarded.
     */
    private View.OnClickListener flipOptionClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;

                AppHelper.markBusy();

                BottomListDialog cutoutDialog = new BottomListDialog();
                Bundle cutoutBundle = new Bundle();
                cutoutBundle.putString("title", asContext().getResources().getString(R.string.video_flip_text));
                cutoutBundle.putBoolean("ismultiple", true);
                cutoutBundle.putBoolean("divider", true);

                cutoutBundle.putBoolean("endline", false);
                cutoutBundle.putBoolean("radiobutton", true);
                cutoutBundle.putSerializable("data", getFlipOptions());
                cutoutDialog.setArguments(cutoutBundle);
                OptionPickerListener cutOutListner = new OptionPickerListener() {
                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selectedItem) {
                        boolean noflip = false;
                        // Scans for the checked entry; noflip is set only when that entry is the
                        // "NO FLIP" label.
                        for (StreamItem item : selectedItem) {
                            if (item.isChecked()) {
                                if (item.getName() != null && item.getName().equalsIgnoreCase(VideoFlip.NO_FLIP.toString().replaceAll("_", " ")))
                                    noflip = true;
                                else break;
                            }
                        }
                        // The label is turned back into a constant by putting underscores back,
                        // which needs each label to be its getFlipType text and that text to name
                        // a VideoFlip constant.
                        final String filterName = findSelectedItemPath(selectedItem).getFirst();


                        // flipping is a premium feature unless "no flip" is chosen
                        if (!hideVideoSettings && !canAddMoreFiles() && !isSubscribed() && !noflip) {
                            showRewardedAdGate(getString(R.string.flipping_premium_msg),
                                    "flip",
                                    RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                                    true,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reward unlocks flipping for the rest of this
                                            // screen's life and hides the flip badge.
                                            hideVideoSettings = true;
                                            presetValueLabel.setVisibility(View.GONE);
                                            setFlip(VideoFlip.valueOf(filterName.replaceAll(" ", "_")));
                                            // Only an actual flip forces re-encoding, so only then
                                            // does a FAST codec become the recommended one.
                                            if (flipEnabled) {
                                                updateVideoCodecHint(true);
                                            }
                                        }
                                    }, null);

                        } else {
                            setFlip(VideoFlip.valueOf(filterName.replaceAll(" ", "_")));
                            if (flipEnabled) {
                                updateVideoCodecHint(true);
                            }


                        }

                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> options) {
                        return 1;
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamType) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean isMultiple) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType operation) {

                    }
                };
                cutoutDialog.setListener(cutOutListner);
                if (AppHelper.isContextAlive(asContext(), null))
                    cutoutDialog.show(getSupportFragmentManager(), "tagtoutput");
            }
        };
    }


    /**
     * Slides the profile editor in over the screen and adds it to the back stack, so
     * onProfileCreated and onProfileEdited can close it with popBackStack. Nothing is shown when
     * the activity is gone or its state is already saved, since a commit then is not allowed.
     */
    private void showProfileEditor(ConversionSettings existingProfile, boolean isEditing) {
        if (!AppHelper.isContextAlive(asContext(), null) || getSupportFragmentManager().isStateSaved()) return;
        ProfileEditFragment editorFragment = ProfileEditFragment.newInstance(existingProfile, isEditing);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_up_slow, R.anim.slide_down_slow,
                R.anim.slide_up_slow, R.anim.slide_down_slow
        );
        transaction.replace(R.id.fragment_container, editorFragment);
        transaction.addToBackStack("FRAGMENT_CONVERSION_PROFILE");
        transaction.commit();
    }

    /**
     * Stores the subtitle handling mode and shows its label: Add all, Default, or the remove text
     * for any other mode.
     */
    private void updateStreamOperationText(ProcessingInfo.StreamOperationType streamType) {
        audioStreamOperation = streamType;
        if (streamType == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM)
            removeButtonText.setText(asContext().getResources().getString(R.string.add_all_subtitle));
        else if (streamType == ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM)
            removeButtonText.setText(asContext().getResources().getString(R.string.default_txt));
        else
            removeButtonText.setText(asContext().getResources().getString(R.string.remove_txt));

    }

    /**
     * Opens the format picker; pro formats need a subscription or a rewarded ad before
     * onFormatChanged applies them.
     */
    private View.OnClickListener formatOptionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog formatDialog = new BottomListDialog();
                Bundle formatBundle = createDialogBundle(asContext().getResources().getString(R.string.format_txt), false, "");
                formatBundle.putSerializable("data", getAudioTracks());
                formatDialog.setArguments(formatBundle);
                OptionPickerListener formatListener = new OptionPickerListener() {
                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selectedItem) {
                        // The first checked entry gives both the format name and its position.
                        String selectedEntry = findSelectedItemPath(selectedItem).getFirst();
                        int index = findSelectedItemPath(selectedItem).getSecond();

                        // Reads the pro mark of the format at that position in attachmentStreams,
                        // which is the list the dialog shows.
                        boolean isAllowedFormat = isStreamSelected(index);
                        // a pro format other than the default needs a subscription or a rewarded ad
                        if (isAllowedFormat && selectedEntry != getFileNameFor(fileName) && User.instance.getType() != User.Type.SUBSCRIBED) {
                            // The list is kept so the reward callback can apply it after the
                            // dialog is gone.
                            final ArrayList<StreamItem> copyofselectedItem = filterByFormat(selectedItem);
                            showRewardedAdGate(getString(R.string.pre_purchase_dialog_pro_format),
                                    "output_format",
                                    RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                                    true,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            for (StreamItem entry : copyofselectedItem) {
                                                // Clearing the pro marks keeps the unlocked formats
                                                // free for the rest of this screen's life.
                                                entry.setPro(false);
                                            }
                                            onFormatChanged(copyofselectedItem, selectedEntry);
                                        }
                                    }, null);

                        } else {
                            onFormatChanged(selectedItem, selectedEntry);
                        }
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> options) {
                        return 1;
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamType) {
                        return 0;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean isMultiple) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType operation) {

                    }
                };
                formatDialog.setListener(formatListener);
                if (AppHelper.isContextAlive(asContext(), null))
                    formatDialog.show(getSupportFragmentManager(), "tagoutput");
            }
        };

    }


    /**
     * Clears the default mark on the first other default profile found, so at most one profile
     * stays default.
     */
    private void clearOtherDefaults(ConversionSettings current) {
        if (profiles == null) return;
        for (ConversionSettings other : profiles) {
            if (other.isDefault() && other != current) {
                other.setDefault(false);
                break;
            }
        }
    }

    /**
     * Shows the subtitle selection and sets the subtitle mode: none checked gives the remove text
     * and NO_STREAM, three checked give "3 streams", and only the second checked gives "Subtitle
     * 2", both with MAPPING.
     */
    final void updateSubtitleStreamText(ArrayList<StreamItem> streams) {
        if (streams == null) return;
        int selectedCount = countSelectedItems(streams);
        if (selectedCount == 0) {
            audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
            removeButtonText.setText(asContext().getResources().getString(R.string.remove_txt));
            return;
        }
        if (selectedCount > 1) {
            removeButtonText.setText(selectedCount + " streams");
        } else {
            // a single selection shows its 1-based position
            for (int i = 0; i < streams.size(); i++) {
                if (streams.get(i).isChecked()) {
                    removeButtonText.setText(new StringBuilder("Subtitle ").append(i + 1));
                    break;
                }
            }
        }
        audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM;
    }

    /**
     * Handles the high quality box: unlocked users get the preset at once, locked users see the ad
     * gate and the box unchecks itself, and unchecking goes back to plain compression.
     */
    private CompoundButton.OnCheckedChangeListener highQualityCheckedListener() {

        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b && isPremiumUnlocked()) {
                    applyCompressPreset();
                } else if (b && !isPremiumUnlocked()) {
                    showRewardedAdGate(getString(R.string.pre_purchase_dialog_high_quality_video),
                            "high_quality_compress",
                            RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    hasAdvancedOptionsChanged = true;
                                    // Rechecking runs this listener again with the unlock flag
                                    // set, which applies the preset.
                                    highQualityCheck.setChecked(true);
                                }
                            }, null);
                    // Unchecking runs this listener again with false, which sets COMPRESS; the
                    // lines below then hide the CRF panel.
                    highQualityCheck.setChecked(false);
                    channelsText.setVisibility(isPremiumUnlocked() ? View.GONE : View.VISIBLE);
                    audioOptionsLayout.setVisibility(View.GONE);
                } else if (!b) {
                    encodingType = EncodingType.COMPRESS;
                    updateSectionVisibility(true);
                    tintCodecSelectors(true);
                    audioOptionsLayout.setVisibility(View.GONE);
                    updateCodecRecommendation(true);
                }
                // Any change hides both bitrate bars; the percentage labels open them again.
                qualityBar.setVisibility(View.GONE);
                bitrateSeekBar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Acts only while the audio codec is FAST. Multiple files, or a single file with more than one
     * audio stream, show the generic recommendation. Otherwise the display name of
     * getDefaultAudioCodec() is shown. A null audioStreams counts as a single stream.
     */
    private void updateAudioCodecHint(boolean manualSelection) {
        if (audioCodec == Codec.FAST) {
            String label;
            if (hasMultipleFiles()) {
                label = getString(R.string.codec_recommendation);
            } else if (audioStreams == null || audioStreams.size() <= 1) {
                label = codecToDisplayName(getDefaultAudioCodec());
            } else {
                label = getString(R.string.codec_recommendation);
            }
            // Mode 2 turns the FAST audio codec into RECOMMENDED with this label, so copying is
            // given up once the audio must be re-encoded.
            setAudioCodec(label, 2, manualSelection);
        }
    }

    /**
     * Colours both codec labels and their icons white when enabled or gray when not; failures
     * while tinting are ignored.
     */
    private void tintCodecSelectors(boolean enabled) {
        codecLabel.setTextColor(getResources().getColor(enabled ? com.arthenica.ffmpegkit.R.color.white : R.color.gray));
        statusValue.setTextColor(getResources().getColor(enabled ? com.arthenica.ffmpegkit.R.color.white : R.color.gray));

        try {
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
     * Asks the catalog for the codec that can carry the source video stream into the selected
     * format, using the probe output (null when there is no probe).
     */
    private Codec resolveVideoCodec() {
        String probeOutput = null;
        if (processingTask3 != null) {
            probeOutput = processingTask3.getProbeOutput();
        }
        return CodecCatalog.getInstance().findVideoCodec(probeOutput, BaseProcessor.parseVideoFormat(selectedFormat));
    }

    /**
     * Like updateAudioCodecHint for video: a FAST codec becomes RECOMMENDED with the format's
     * default codec name, or the generic label for several files. Callers run it after a change
     * that forces re-encoding.
     */
    private void updateVideoCodecHint(boolean manualSelection) {
        if (videoCodec == Codec.FAST) {
            String label;
            if (hasMultipleFiles()) {
                label = getString(R.string.codec_recommendation);
            } else {
                label = codecToDisplayName(getDefaultVideoCodec());
            }
            setVideoCodec(label, 2, manualSelection);
        }
    }

    /**
     * Asks the catalog for the codec that can carry the source audio into the selected format,
     * using the probe output.
     */
    private Codec resolveAudioCodec() {
        String probeOutput = null;
        if (processingTask3 != null) {
            probeOutput = processingTask3.getProbeOutput();
        }
        return CodecCatalog.getInstance().findAudioCodec(probeOutput, BaseProcessor.parseVideoFormat(selectedFormat));
    }

    /**
     * Clears the pro mark on every format option.
     */
    private void clearTrackSelections() {
        if (attachmentStreams != null) {
            for (int i = 0; i < attachmentStreams.size(); i++) {
                attachmentStreams.get(i).setPro(false);
            }
        }
    }

    /**
     * Returns the last chosen format; "original" gives null for several files and the source
     * extension for a single file.
     */
    private String getOutputFormat() {
        String format = AppPrefs.getLastSelectedFormat(this);
        if (format.equalsIgnoreCase("original") && hasMultipleFiles()) {
            return null;
        }
        if (format.equalsIgnoreCase("original") && hasSingleFile()) {
            format = getFileNameFor(fileName);
        }
        return format;
    }

    /**
     * Reads the reward flags under the keys onSaveInstanceState writes; a missing key reads as
     * false.
     */
    private void restoreRewardState(Bundle savedInstanceState) {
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
     * Maps the speed bar to an encoder preset: 1 veryslow, 2 slow, 4 veryfast, 5 ultrafast, and 3
     * or any other value fast.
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

    /**
     * Loads the saved profiles, then builds the screen through refreshStreams whether loading
     * worked or not.
     */
    private void loadFileDetails() {
        MediaDataLoader loader = new MediaDataLoader();
        loader.setLoadCallback(new MediaDataLoader.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<ConversionSettings> settings) {
                profiles = settings;
                // The default profile seeds both fields; currentProfile survives the setters that
                // clear editingProfile, so it can be applied once the probe ends.
                editingProfile = currentProfile = getSelectedStream();
                updateSelectedStreams();
                refreshStreams();
            }

            @Override
            public void onError(Throwable error) {
                // A FileNotFoundException is not recorded, as no saved profile file is an expected
                // case.
                if (error != null && !(error instanceof FileNotFoundException)) {
                    FirebaseCrashlytics.getInstance().recordException(error);
                }
                refreshStreams();
            }
        });
        asContext();
        loader.load(this);
    }

    /**
     * Keeps the speed bar at 1 or more: dragging to 0 moves it back to 1, giving "veryslow".
     */
    private SeekBar.OnSeekBarChangeListener createPresetSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

    /**
     * First step after onCreate: loads the picked files, makes the first one the selected file,
     * then loads the profiles. A failure shows a dialog that closes the screen.
     */
    private void extractMediaInfo() {
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        MediaInfoLoader infoLoader = new MediaInfoLoader();
        infoLoader.setCallback(new MediaInfoLoader.MediaInfoCallback() {
            @Override
            public void onLoaded(ArrayList<FilterOption> mediaFiles) {
                selectedFile = mediaFiles.get(0);
                selectedFiles = mediaFiles;
                loadFileDetails();
            }

            @Override
            public void onError(Throwable error) {
                FirebaseCrashlytics.getInstance().recordException(error);
                hideLoading();
                AppHelper.showMessageDialog(VideoConverterActivity.this,
                        getString(R.string.attention),
                        getString(R.string.no_file_selected_error_msg),
                        false,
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
        infoLoader.load(this);
    }

    // --- init ---

    private void initViews() {
        // Binds the views and listeners, sets the first values through the setters, then either
        // sets up several files with "Original" values or starts the probe of the single file.
        hasAdvancedOptionsChanged = isSubscribed();
        bitrateValueText = findViewById(R.id.video_bitrate_holder);
        bitrateText = findViewById(R.id.audio_bitrate_holder);
        infoView = findViewById(R.id.preset_value_holder);
        estimatedSizeView = findViewById(R.id.output_file_size);
        audioBitrateValue = findViewById(R.id.crf_value_holder);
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
        // The advanced group opens as the user last left it.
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
                setAdvancedVisible(advancedGroup.getVisibility() == View.GONE);
            }
        });
        optionsGroup.setOnCheckedChangeListener((group, checkedId) -> onCodecRadioChecked(group, checkedId));
        // The stream lists exist before any picker or the probe callback touches them.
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
        // Shows the bitrate panels to match the switch.
        updateSectionVisibility(compressSwitch.isChecked());
        setHintText(getString(R.string.convert));
        // Restores the last chosen format, falling back to the first when it is a pro format and
        // the user is not subscribed.
        selectFromList(getVideoFormats(), getOutputFormat());
        setupSubtitleClickListeners();
        setupAudioClickListeners();
        // First values for quality, CRF, speed and flip; some of these setters drop
        // editingProfile, which is why currentProfile is applied again afterwards.
        setSelectedValue("3", false);
        setOutputLabelText("25");
        setInfoText("fast");
        setFlip(VideoFlip.NO_FLIP);
        updateViewVisibilities();
        // Several files skip the probe, so the default profile can be applied right here for
        // subscribers.
        if (getSelectedFiles().size() > 1) {
            isRemuxOnly = true;
            resetAudioSubtitleSelection(isSubscribed(), true);
            setupOriginalStreams();
            hideLoading();
            if (currentProfile != null && isSubscribed()) {
                applyProfile(currentProfile);
            }
        } else {
            showRecyclerView();
            getSupportActionBar().setTitle(getString(R.string.video_converter));
            startInfoExtraction();
        }
        // Set last so updates from onResume and user type changes wait until every view is bound.
        initialized = true;
    }

    /**
     * Maps a preset name to its localized label; null or an unknown name gives the fast label.
     */
    private String getSpeedLabel(String speed) {
        int resId;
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

    /**
     * Hands the current profile list to MediaDataLoader.prepare after each create, edit or delete,
     * with a loading message until it calls back.
     */
    private void prepareMediaFiles() {
        showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));
        MediaDataLoader loader = new MediaDataLoader();
        loader.setPrepareCallback(new MediaDataLoader.PrepareCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
            }

            @Override
            public void onFailure(Throwable error) {
                hideLoading();
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        });
        asContext();
        loader.prepare(this, profiles);
    }

// --- hint text ---

    private String buildQualityDisabledMessage() {
        // Builds the bullet list shown when quality cannot be picked; the fast-codec bullet
        // appears only when the source codec is not H.264 and, for a single file, names it in
        // upper case, such as " (X265 (HEVC))".
        Codec audioCodecType = resolveVideoCodec();
        String codecName = codecToDisplayName(audioCodecType);
        if (codecName == null) {
            codecName = getString(R.string.fast_codec);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.quality_selection_unavailable)).append("\n");
        sb.append("\n\t\t\u2022 ").append(getString(R.string.quality_disable_h264_codec)).append("\n");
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

    /**
     * Opens the resolution picker with the target checked and the source tagged as original; a
     * custom value is free after the resolution reward or when more files can be added.
     */
    private View.OnClickListener createResolutionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();

                BottomListDialog optionDialog = new BottomListDialog();
                asContext();
                Bundle bundle = createDialogBundle(
                        getResources().getString(R.string.resolution), false, "");
                // getItemsForFormat checks the current target and tags the source entry.
                bundle.putSerializable("data", getItemsForFormat(targetResolution));
                bundle.putBoolean("canAddCustomValue", true);
                bundle.putBoolean("requestForResolution", true);
                bundle.putSerializable("original_resolution", originalFormat);
                bundle.putBoolean("is_batch_process", hasMultipleFiles());
                bundle.putBoolean("is_rewarded_for_custom_option", rewardedForResolution || canAddMoreFiles());
                optionDialog.setArguments(bundle);
                optionDialog.setCustomValueListener(new OptionPickerListener.CustomValueListener() {
                    @Override
                    public void onCustomValueUnlocked() {
                        rewardedForResolution = true;
                    }
                });
                optionDialog.setListener(new OptionPickerListener() {
                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean hasSelection) {
                        return false;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> selectedItems) {
                        Resolution selectedResolution = getSelectedResolution(selectedItems);
                        // The confirmed list becomes the option list, so a custom resolution stays
                        // in it.
                        formatItems = selectedItems;
                        setResolution(selectedResolution);
                        // Upscaling in offline mode shows a warning, but the choice is kept.
                        if (isTargetLargerThanSource() && AppHelper.isOfflineMode(VideoConverterActivity.this)) {
                            AppHelper.showResolutionWarning(VideoConverterActivity.this);
                        }
                        // A resolution change forces re-encoding, so a FAST codec becomes the
                        // recommended one.
                        if (originalFormat != null && !originalFormat.isSameAs(targetResolution)) {
                            bitrateCapped = true;
                            updateVideoCodecHint(true);
                        }
                        updateEstimatedSize();
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType newType) {
                    }
                });
                asContext();
                if (AppHelper.isContextAlive(VideoConverterActivity.this, null)) {
                    optionDialog.show(getSupportFragmentManager(), "tagtoutput");
                }

            }
        };
    }

    /**
     * Returns the first checked item's name and position, or (null, 0) when nothing is checked, so
     * callers reading the position by index get the first item.
     */
    private Pair<String, Integer> findSelectedItemPath(ArrayList<StreamItem> items) {
        if (items != null)
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).isChecked()) return new Pair<>(items.get(i).getName(), i);
        return new Pair<>(null, 0);
    }

    /**
     * Sets the codec labels for the selected format: a single mts or ts source going to mp4 gets
     * H.264 baseline as its RECOMMENDED video codec, any other case gets the format's default, and
     * the audio label follows.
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
     * Returns the codec of the one checked stream; null for a null list, no checked stream, or
     * more than one.
     */
    private String findSingleSelectedName(ArrayList<StreamItem> items) {
        if (items == null || countSelectedItems(items) > 1) return null;
        for (StreamItem item : items) if (item.isChecked()) return item.getCodec();
        return null;
    }

    // Falls back to the first item when nothing is checked.
    private Resolution getSelectedResolution(ArrayList<StreamItem> items) {
        // An exception while scanning is ignored, leaving the first item's resolution.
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
        // A null list gives -1, so a check with count + 1 asks the catalog about zero streams.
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

    /**
     * Sets the audio codec to RECOMMENDED with a label: the format's default codec name for a
     * single file, or the generic recommendation for several.
     */
    private void updateCodecRecommendation2(boolean notifyChanged) {
        String name;

        if (hasSingleFile()) {
            countSelectedItems(audioStreams);
            canCopyStreams();
            findSingleSelectedName(audioStreams);
            name = codecToDisplayName(getDefaultAudioCodec());
        } else {
            name = getString(R.string.codec_recommendation);
        }

        setAudioCodec(name, 2, notifyChanged);
    }

    /**
     * Default video codec the catalog gives for the selected format.
     */
    private Codec getDefaultVideoCodec() {
        return CodecCatalog.getInstance().getDefaultVideoCodec(BaseProcessor.parseVideoFormat(selectedFormat));
    }

    /**
     * Default audio codec the catalog gives for the selected format.
     */
    private Codec getDefaultAudioCodec() {
        return CodecCatalog.getInstance().getDefaultAudioCodec(BaseProcessor.parseVideoFormat(selectedFormat));
    }

    /**
     * Marks every subtitle and audio stream as editable; checks are left as they are.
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

    /**
     * Stores the CRF text for ProcessingInfo and shows it.
     */
    private void setOutputLabelText(String text) {
        encoderPreset = text;
        if (audioBitrateValue != null) audioBitrateValue.setText(text);
    }

    /**
     * Names shown in the codec pickers; getCodecName uses the same strings, so applyStreamFilter
     * finds the current codec by name. Null gives null.
     */
    private String codecToDisplayName(Codec codec) {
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

    /**
     * Applies a profile: records it, logs the selection, shows its name and marks it in the list,
     * then applies each setting.
     */
    private void applyProfile(ConversionSettings conversionProfile) {

        editingProfile = conversionProfile;
        // A null profile resets the label to "none" and skips both the analytics and
        // applyProfileSettings().
        if (conversionProfile == null) {
            // A null profile only resets the label and the marks; no setting is changed.
            crfLabel.setText(getString(R.string.none));
            updateSelectedStreams();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("FORMAT", conversionProfile.getFormat() != null ? conversionProfile.getFormat() : "null");
        bundle.putString("RESOLUTION", conversionProfile.getResolution() != null ? conversionProfile.getResolution().getLabel() : "null");
        bundle.putString("FPS", conversionProfile.getFps() != null ? conversionProfile.getFps() : "null");
        bundle.putString("VIDEO_CODEC", conversionProfile.getVideoCodec() != null ? conversionProfile.getVideoCodec() : "null");
        bundle.putString("AUDIO_CODEC", conversionProfile.getAudioCodec() != null ? conversionProfile.getAudioCodec() : "null");
        bundle.putString("VIDEO_QUALITY", conversionProfile.getVideoQuality() != null ? conversionProfile.getVideoQuality() : "null");
        bundle.putString("ROTATION", conversionProfile.getRotation() != null ? conversionProfile.getRotation() : "null");
        bundle.putString("FLIP", conversionProfile.getFlip() != null ? conversionProfile.getFlip() : "null");
        asContext();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE_SELECT", bundle);
        FirebaseCrashlytics.getInstance().log("KEY_VIDEO_CONVERSION_PROFILE_SELECT_EVENT: " + conversionProfile);
        Bundle stateBundle = new Bundle();
        stateBundle.putString("EVENT_STATE", "SELECTED");
        asContext();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE", stateBundle);

        crfLabel.setText(conversionProfile.getName());

        updateSelectedStreams();
        applyProfileSettings();
    }

    /**
     * Queues one BatchProcess per selected file, then either leaves the queue or starts it.
     * onConversionOptionsSelected passes its values in order: output name, extra message, new
     * name, delete original, rewrite original, parallel processing and high quality downscale.
     */
    private void startProcessing(String mediaUri, String originalFileSize,
                                 String customFileName, boolean useOriginalName,
                                 boolean startNow, boolean skipFileSizeCheck,
                                 boolean useMediaApi) {
        for (FilterOption media : getSelectedFiles()) {
            processSingleFile(media, mediaUri, originalFileSize, customFileName, useOriginalName,
                    startNow, skipFileSizeCheck, useMediaApi);
        }

        // Only queuing; the loading message shown earlier is closed.
        if (!startNow) {
            hideLoading();
        }

        if (startNow) {
            showLoading(getString(R.string.please_wait),
                    getString(R.string.preparing_file));
            asContext();
            boolean canShowAd = AppPrefs.isProcessPendingToStart(this);
            // A free user with no start pending may be sent through an interstitial first; the
            // remote config decides whether first launch skips it and whether the ad is shown.
            if (User.instance.getType() == User.Type.FREE && !canShowAd) {
                RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();
                asContext();
                if (!remoteConfig.isVcon1CanSkipInterstitialForReward(this) || !AppConstants.isFirstLaunch) {
                    RemoteConfigManager interstitialConfig = RemoteConfigManager.getInstance();
                    asContext();
                    if (interstitialConfig.isVcon1CanShowInterstitialBeforeProcessStarts(this)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("EVENT_STATE", "Queued");
                        asContext();
                        FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                        asContext();
                        // The pending flag is persisted and the start is stored in
                        // pendingAction, to run later with processingStarted set to true.
                        AppPrefs.setProcessPendingToStart(this, true);
                        processingStarted = false;
                        pendingAction = () -> {
                            processingStarted = true;
                            openBatchList(true);
                        };
                        setInterstitialShowing(false);
                        tryShowInterstitial();
                        return;
                    }
                }
            }

            // Starting now: no pending action is left behind.
            processingStarted = true;
            pendingAction = null;


            Bundle bundle = new Bundle();
            bundle.putString("EVENT_STATE", "Started");
            // "Watched Rewarded" for a first launch overwrites "Shown Earlier" when both hold.
            if (canShowAd) {
                bundle.putString("AD_STATUS", "Shown Earlier");
            }
            if (AppConstants.isFirstLaunch) {
                bundle.putString("AD_STATUS", "Watched Rewarded");
            }
            if (canShowAd || AppConstants.isFirstLaunch) {
                asContext();
                FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
            }
            // Cleared so later starts go through the interstitial checks.
            AppConstants.isFirstLaunch = false;
            openBatchList(true);
        }


    }



    /**
     * Builds the output path and the ProcessingInfo for one file and queues it; errors while
     * filling the info are ignored and the job is still queued.
     */
    private void processSingleFile(FilterOption media, String mediaUri, String originalFileSize,
                                   String customFileName, boolean useOriginalName,
                                   boolean startNow, boolean skipFileSizeCheck,
                                   boolean useMediaApi) {
        // "Original" or no format keeps the source file's own extension.
        String currentFileName = selectedFormat != null && !selectedFormat.equals("Original")
                ? selectedFormat
                : getFileNameFor(media.getFileName());
        int dotIndex = media.getFileName().lastIndexOf('.');
        // The base name drops the last extension: "a.b.mp4" gives "a.b", and a name with no dot is
        // kept whole.
        String baseName = dotIndex == -1 ? media.getFileName() : media.getFileName().substring(0, dotIndex);
        String sanitized = AppHelper.sanitizeFileName(baseName);
        String newName = (useOriginalName ? sanitized : customFileName);
        outputFilePath = getString(R.string.batch_output_file_name, AppConstants.videoConverterDir, newName, currentFileName);

        asContext();
        boolean hasSafAccess = FileHelper.hasPersistedUriAccess(this);

        // Without a persisted output folder the file goes to a public directory.
        if (!hasSafAccess) {
            // Without a persisted output folder, VOB output on Android 11 and later goes to the
            // downloads folder; everything else goes to the movies folder.
            boolean needsDownloads = currentFileName.equalsIgnoreCase(FileFormat.VOB.name())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            if (needsDownloads) {
                outputFilePath = AppConstants.downloadsDir + outputFilePath;
            } else {
                outputFilePath = AppConstants.moviesDir + outputFilePath;
            }
        }

        boolean highQuality = highQualityCheck == null ? false : highQualityCheck.isChecked();

        Uri mediaUriUri = Uri.parse(media.getUriString());
        RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();
        asContext();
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
                // several files are not probed here: each takes the length the picker read
                totalDuration != null ? totalDuration : media instanceof VideoItem ? ((VideoItem) media).getDuration() : 0,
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

        try {
            processingInfo.setInputFilePath(getFullPath(media));
            processingInfo.setInputFileSize(media.getSize());
            processingInfo.setStreamInfoEnabled(getSelectedFiles().size() == 1);

            processingInfo.setSubTitleEncodeType(audioStreamOperation);
            processingInfo.setAudioEncodeType(audioStreamMode);

            // The streams are split into internal and external ones and cloned, so later edits on
            // this screen do not reach the queued job.
            ArrayList<StreamItem> selectedAudioList = new ArrayList<>();
            ArrayList<StreamItem> externalAudioList = new ArrayList<>();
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

            EncodingType encodingType = this.encodingType;
            // The bitrate info text: "original" for conversion and high quality, the percentage
            // such as "70%" for several compressed files, and the CRF value for one compressed
            // file.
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
            // flipMode must name a VideoFlip constant; otherwise valueOf throws and the catch
            // below skips the rest.
            processingInfo.setFlipType(VideoFlip.valueOf(flipMode).getCommand());

            processingInfo.setUseMediaApi(useMediaApi);
            processingInfo.setMaintainAspectRatio(autoRotate);
        } catch (Exception ignored) {

        }

        BatchProcess.Builder batchBuilder = new BatchProcess.Builder();
        batchBuilder.addMediaFile(media);
        batchBuilder.setProcessingInfo(processingInfo);
        batchBuilder.setProcessorType(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
        try {
            addBatchProcess(batchBuilder.build(this));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Opens the audio stream picker. For several files it offers only Default and Add all, checked
     * from audioStreamMode; for a single file it lists the probed and external streams with an
     * add-audio entry that needs the audio reward for free users.
     */
    private void showAudioSelector(View lastView) {
        BottomListDialog dialog = new BottomListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", asContext().getResources().getString(R.string.select_audio));
        bundle.putBoolean("deletebutton", true);
        bundle.putString("deletetext", asContext().getResources().getString(R.string.remove_txt));
        bundle.putBoolean("divider", true);

        if (audioStreams == null)
            audioStreams = new ArrayList<>();

        if (hasMultipleFiles()) {
            bundle.putBoolean("ismultiple", true);
            bundle.putBoolean("multiple", true);
            bundle.putBoolean("radiobutton", true);
            bundle.putBoolean("deletestatus", allSelected);

            // The list is rebuilt each time with the two entries, as there are no shared streams
            // to list for several files.
            audioStreams.clear();

            audioStreams.add(new StreamItem(asContext().getResources().getString(R.string.default_txt), "", false, ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM));
            audioStreams.get(audioStreams.size() - 1).setItemHint(getString(R.string.default_stream_hint));
            audioStreams.add(new StreamItem(asContext().getResources().getString(R.string.add_all_audio), "", false, ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM));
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
            bundle.putString("emptymessage", asContext().getResources().getString(R.string.no_audio_available));
            bundle.putBoolean("custom_event", true);
            bundle.putString("custom_event_title", asContext().getResources().getString(R.string.add_audio));
            bundle.putBoolean("is_rewarded_for_custom_option", (isTrimEnabled || canAddMoreFiles()));
            bundle.putInt("custom_event_icon", R.drawable.ic_outline_create_new_folder_24);
            dialog.setCustomEventListener(new OptionPickerListener.CustomEventListener() {
                @Override
                public void onCustomEvent() {
                    dialog.dismiss();
                    // The picker result arrives in filePickerLauncher's callback and is loaded by
                    // loadMediaInfoFromUri.
                    if (isSubscribed() || canAddMoreFiles() || isTrimEnabled) {
                        // add external audio instantly
                        addExternalAudio();
                    } else {
                        String externalAudioPremium = asContext().getResources().getString(R.string.external_audio_premium);
                        showRewardedAdGate(externalAudioPremium, "external_audio_track",
                                RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                                true,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // when user watches the ad
                                        isTrimEnabled = true;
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
            public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {
                Log.d("debugging", "result there " + type.toString());
                updateStreamLabel(type, allSelected);
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> streamItems) {

                // Number of checked streams after the user's tap.
                int audioItem = countSelectedItems(streamItems);

                // More than one stream in a format that cannot hold that many is refused with a
                // toast.
                if (!CodecCatalog.getInstance().canAddAudioStream(selectedFormat,
                        audioItem) && audioItem > 1) {
                    dialog.showToast(asContext().getResources().getString(R.string.format_not_support_multiple_audio));
                    return -1;
                }

                // Free users may keep one stream; subscribers and rewarded users may keep any
                // number.
                if (isSubscribed() || canAddMoreFiles() || audioItem <= 1 || isTrimEnabled) {
                    return 1;
                }

                // show premium option here
                ArrayList<StreamItem> itemsToSend = new ArrayList<>();
                for(StreamItem item:streamItems){
                    // The items are cloned because the dialog is dismissed before the ad finishes.
                    // The reward callback then applies this snapshot through onItemsConfirmed.
                    itemsToSend.add(item.clone());
                }

                String premiumInfo = asContext().getResources().getString(R.string.audio_premium_txt);
                showRewardedAdGate(premiumInfo,
                        "audio_track",
                        RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                        true,
                        new Runnable() {
                            @Override
                            public void run() {
                                // when user watches the ad
                                isTrimEnabled = true;
                                premiumBadge.setVisibility(View.GONE);
                                onItemsConfirmed(itemsToSend);
                            }
                        },
                        null);
                dialog.dismiss();


                return -1;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> streamItems) {
                Log.d("debugging", "result here" );
                audioStreams = streamItems;
                // No checked stream means the audio is removed.
                allSelected = (countSelectedItems(audioStreams) == 0);
                updateStreamText(audioStreams, allSelected);
                updateCodecRecommendation2(true);
            }


            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType option) {

                // Add all is premium for free users; the reward callback confirms the choice after
                // the ad.
                if (option == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM && !isSubscribed() && !canAddMoreFiles() && !isTrimEnabled) {
                    // show premium option here
                    String premiumInfo = asContext().getResources().getString(R.string.audio_all_premium);
                    showRewardedAdGate(premiumInfo,
                            "audio_track",
                            RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // when user watches the ad
                                    isTrimEnabled = true;
                                    premiumBadge.setVisibility(View.GONE);
                                    onValueConfirmed(option);
                                }
                            },
                            null);
                    dialog.dismiss();
                    return 0;
                } else {
                    if (option == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM) {
                        // 100 stands for "all streams"; a format that cannot hold that many gets
                        // the warning and the selection is cut back.
                        if (!CodecCatalog.getInstance().canAddAudioStream(selectedFormat, 100)) { // for max 100 audio stream
                            checkMultipleStreamSupport();
                            return 0;
                        }
                    }
                }
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAllSelected) {
                // Delete mode removes all audio, so the audio mode becomes NO_STREAM.
                allSelected = isAllSelected;
                updateStreamText(audioStreams, allSelected);
                audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
                updateCodecRecommendation2(true);

                return true;
            }
        });

        if (!AppHelper.isContextAlive(asContext(), null)) return;
        dialog.show(getSupportFragmentManager(), "tag2");
    }


    /**
     * Shows or hides both bitrate bars together, following the video bar's current visibility.
     */
    private View.OnClickListener createToggleClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                int state;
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

    /**
     * Estimates the output size for a single probed file. With 2000 kb/s source video, a 1080
     * source, a 720 target, 70% quality, 128 kb/s audio at 100% and 120000 ms: ceil(2000 × 0.6667
     * × 0.7) = 934, so (934 + 128) × 2 × 0.0075 = 15.93 MB.
     */
    private void updateEstimatedSize() {
        if (processingTask3 == null) return;
        if (hasMultipleFiles()) return;
        int audioRatio = bitrateSeekBar.getProgress();
        // Removed audio or a source with no audio adds nothing to the size.
        if (allSelected || !processingTask3.hasAudio()) {
            audioRatio = 0;
        }

        targetVideoBitrate = processingTask3.getVideoBitrate();
        double scale = 1.0;
        try {
            // The scale only shrinks the bitrate and never exceeds 1.0; labels that do not parse,
            // such as "Original", keep 1.0.
            if (originalFormat != null && !originalFormat.isSameAs(targetResolution)) {
                scale = Math.min(1.0,
                        (Integer.parseInt(targetResolution
                                .getLabel()
                                .trim()) /
                                (double) Integer.parseInt(originalFormat
                                        .getLabel()
                                        .trim())));
            }
        } catch (NumberFormatException ignored) {

        }

        // targetVideoBitrate now holds the estimate, not the source value.
        showVideoBitrate(targetVideoBitrate = (int) Math.ceil(targetVideoBitrate * scale * (qualityBar.getProgress() / 100.0)));
        if (totalDuration == null) {
            estimatedSizeView.setTextSize(13);
            estimatedSizeView.setText(getString(R.string.error_calculating_osize));
            return;
        }

        int audioBitrate = (int) (processingTask3.getAudioBitrate() * (audioRatio / 100.0));

        // 0.0075 turns kb/s times minutes into MB: 60 seconds per minute divided by 8 bits per
        // byte and 1000 kB per MB.
        double totalSizeMB = (targetVideoBitrate + audioBitrate) * (totalDuration / 60000.0) * 0.0075;
        updateSizeText(totalSizeMB);
        showAudioBitrate(audioBitrate);
    }

    /**
     * Keeps the video bitrate at 5 percent or more, shows it and updates the size estimate.
     */
    private SeekBar.OnSeekBarChangeListener createQualityChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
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

    /**
     * Sets the video codec to RECOMMENDED with a label: the format's default codec name for a
     * single file, or the generic recommendation for several.
     */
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

    /**
     * High quality compression is free once unlocked or when more files can be added.
     */
    private boolean isPremiumUnlocked() {
        return hasAdvancedOptionsChanged || canAddMoreFiles();
    }

    /**
     * Video codec names the catalog lists for the given format.
     */
    private String[] getCodecOptions(String category) {
        return CodecCatalog
                .getInstance().getVideoCodecs(BaseProcessor.parseVideoFormat(category));
    }


    /**
     * Determines when the hardware encoding option is visible
     *
     * @return true when the selected codecs, streams and options allow hardware encoding
     */
    private boolean canShowHardwareEncoding() {
        // Video codec names hardware encoding accepts; AV1 is added from Android 10 (API 29) on.
        String encordingList = "h263 h264 (baseline) h264 (high) h264 (main) x265 (hevc) mpeg2 mpeg4 vp8 vp9";
        if (Build.VERSION.SDK_INT >= 29) {
            encordingList += " av1";
        }

        // RECOMMENDED is replaced by the format's defaults before the names are looked up.
        Codec codec = videoCodec;
        Codec aCodec = audioCodec;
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
        if (!RemoteConfigManager.getInstance().isCanUseMediaApi(asContext())) return false;
        // Only MP4 and WebM output, or no chosen format, can use hardware encoding.
        if (selectedFormat != null && !selectedFormat.equalsIgnoreCase(FileFormat.MP4.toString()) &&
                !selectedFormat.equalsIgnoreCase(FileFormat.WEBM.toString()))
            return false;

        // contains works on the space-joined list, so a key such as "h264 (main)" matches.
        if (!encordingList.contains(videoCodecName)) return false;

        if (!hasMultipleFiles() && !"aac ac3 opus vorbis".contains(audioCodecName)) return false;
        if (hasMultipleFiles() && aCodec != Codec.FAST && !"aac ac3 opus vorbis".contains(audioCodecName)) return false;
        // A single file needs exactly one checked audio stream, and no external one may be
        // checked.
        if (!hasMultipleFiles() && countSelectedItems(audioStreams) != 1) return false;
        if (hasSelectedStream(audioStreams)) return false;
        if (hasMultipleFiles() && audioStreamMode != ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM)
            return false;
        // A single file may carry no subtitles; several files need the subtitle mode NO_STREAM.
        if (!hasMultipleFiles() && countSelectedItems(subtitleStreams) > 0) return false;
        if (hasMultipleFiles() && audioStreamOperation != ProcessingInfo.StreamOperationType.TYPE_NO_STREAM)
            return false;
        // Frame rate changes, rotation, flipping, high quality compression and a pure video copy
        // each rule hardware encoding out.
        if (!equalsIgnoreCaseNullable(languageCode, audioQualityKey))
            return false;
        if (deinterlace) return false;
        if (flipEnabled) return false;
        if (encodingType == EncodingType.HIGH_QUALITY_COMPRESS) return false;
        if (videoCodec == Codec.FAST && canSkipVideoEncode()) return false;
        return true;
    }

    /**
     * Pro and con text the catalog gives for a video codec at the given quality.
     */
    private String[] getSupportedCodecs(String format, int quality) {
        return CodecCatalog
                .getInstance().getVideoCodecDetails(this, format, quality);
    }

    /**
     * Stores the preset name for ProcessingInfo and shows its localized label.
     */
    private void setInfoText(String text) {
        comment = text;
        if (infoView != null && text != null)
            infoView.setText(getSpeedLabel(text));
    }

    /**
     * Disables the audio bitrate bar when the source has no audio; resetToDefaults and
     * setCompressionEnabled enable it again.
     */
    private void updateSeekBarState() {
        MediaProbeProcessor probe = this.processingTask3;
        if (probe == null) return;
        boolean hasAudioStream = probe.hasAudio();
        if (!hasAudioStream)
            bitrateSeekBar.setEnabled(false);
    }

    /**
     * Joins the catalog's pro and con lines as "+\t…" and "\n\n-\t…", leaving out an empty part.
     */
    private String buildCodecDescription(String format, int quality) {
        String description = "";
        String[] descriptions = getSupportedCodecs(format, quality);
        if (descriptions[0] != "")
            description += "+\t" + descriptions[0];
        if (descriptions[1] != "")
            description += "\n\n-\t" + descriptions[1];
        return description;
    }

    /**
     * Stores and shows the quality value. With loadProfileCodec true, the profile is dropped when
     * it has no quality, or when its quality differs and compression is off.
     */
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

    /**
     * Picks the first audio selection for the format: several files use Default when the format
     * takes one audio stream; a single file maps streams and checks only the first.
     */
    private void updateAudioStreamState() {

        boolean isSupported = CodecCatalog.getInstance().canAddAudioStream(selectedFormat, 1);

        if (hasMultipleFiles()) {
            audioStreamMode = isSupported ? ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM : audioStreamMode;
        } else {
            if (getSelectedFiles().size() == 1) {
                audioStreamMode = ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM;
            }
            if (audioStreams != null) {
                for (int i = 0; i < audioStreams.size(); i++) {
                    audioStreams.get(i).setChecked(i == 0);
                }
                updateStreamText(audioStreams, allSelected);
            }
        }

    }

    private void startRotationDetection() {
        // The output rotation goes back to none before each probe.
        trimMode = 0;
        // Rotation is only detected here when the remote priority equals 2. The work runs on a
        // background thread, so frameRate keeps its previous value until the result is posted to
        // the main thread.
        if (RemoteConfigManager.getInstance().getVideoRotationParsePriority(asContext()) == 2) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final int detectedRotation = BaseProcessor.getVideoRotation(asContext(), mediaUri);
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            frameRate = detectedRotation;
                        }
                    });
                }
            });
            thread.setName("VCONRotation");
            thread.start();
        }
    }

    /**
     * Picks the first subtitle selection for the format: several files use Default when the format
     * takes one subtitle; a single file checks only the first stream whose codec the format
     * supports and logs each unsupported codec to analytics.
     */
    private void updateSubtitleStreamState() {
        boolean isSupported = CodecCatalog.getInstance().canAddSubtitleStream(selectedFormat, 1);

        if (hasMultipleFiles()) {
            audioStreamOperation = isSupported ? ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM : audioStreamOperation;
        } else {
            if (getSelectedFiles().size() == 1) {
                audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM;
            }
            if (subtitleStreams != null) {

                boolean hasOne = false;
                for (StreamItem item : subtitleStreams) {
                    boolean codecSupported = (item.getCodec() != null) &&
                            CodecCatalog.getInstance().isCodecSupported(selectedFormat, item.getCodec().toLowerCase(Locale.US));
                    if (!hasOne && isSupported && codecSupported) {
                        item.setChecked(true);
                        hasOne = true;
                    } else {
                        item.setChecked(false);
                    }

                    if (!codecSupported) {
                        Bundle bundle = new Bundle();
                        bundle.putString("format_and_codec", selectedFormat + "_:_" + item.getCodec());
                        FirebaseAnalytics.getInstance(this).logEvent("SUBTITLE_CODEC_UNSUPPORTED", bundle);
                    }
                }
                updateSubtitleStreamText(subtitleStreams);
            }
        }
    }

    /**
     * Opens the video codec picker, unless high quality compression is on, where the codec is
     * fixed and a message explains it.
     */
    private View.OnClickListener createCodecClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity activity = VideoConverterActivity.this;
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
                // Read after buildCodecOptions2 has rebuilt and checked the list, so it is the
                // current codec's position, used to restore it if the reward is declined.
                final int previousIndex = activity.findSelectedItemPath(activity.codecOptions).getSecond();
                dialog.setListener(new OptionPickerListener() {
                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> list) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(final ArrayList<StreamItem> list) {
                        final Pair<String, Integer> selected = VideoConverterActivity.this.findSelectedItemPath(list);
                        final int selectedIndex = selected.getSecond();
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
                                    // Position 0 maps to mode 2 (RECOMMENDED), position 1 to mode
                                    // 1 (FAST) when copying is possible, and any other position to
                                    // mode 0, a named codec.
                                    int mode = getStreamOperationMode(selected.getSecond(), true);
                                    copyModeSelected = mode == 2;
                                    setVideoCodec(selected.getFirst(), mode, true);
                                }
                            }, new Runnable() {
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
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean checked) {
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
     * Runs for every non-FAST codec set, capping a target label above AppConstants.maxVideoHeight.
     */
    private void limitTargetResolution() {
        int targetSize = AppConstants.maxVideoHeight;
        try {
            targetSize = Integer.parseInt(targetResolution.getLabel());
        } catch (Exception ignored) {
        }
        // The clamp is applied at most once per activity, because resolutionLimited is never reset
        // here. A size that doesn't parse counts as maxVideoHeight, so it is not clamped.
        if (!resolutionLimited) {
            int maxSize = AppConstants.maxVideoHeight;
            if (targetSize > maxSize) {
                resolutionLimited = true;
                setResolution(new Resolution("", "", String.valueOf(maxSize)));
            }
        }
    }

    /**
     * Builds the flip options once: no flip, then horizontal and vertical with icons, named by
     * their flip type with spaces; each call checks the one matching flipMode.
     */
    private ArrayList<StreamItem> getFlipOptions() {
        if (this.flipOptions == null) {
            ArrayList<StreamItem> options = this.flipOptions = new ArrayList<>();
            VideoFlip[] flips = {VideoFlip.FLIP_HORIZONTAL, VideoFlip.FLIP_VERTICAL};
            int[] icons = {com.draranor.video_converter_compressor.R.drawable.flip_horizontal,
                    com.draranor.video_converter_compressor.R.drawable.flip_vertical};
            options.add(new StreamItem(VideoFlip.NO_FLIP.getFlipType().replaceAll("_", " "), "", "", false));
            for (int i = 0; i < 2; i++) {
                StreamItem item = new StreamItem(flips[i].getFlipType().replaceAll("_", " "), "", "", false);
                item.setHasImageIcon(true);
                item.setImageIconId(icons[i]);
                this.flipOptions.add(item);
            }
        }
        this.applyStreamFilter(this.flipOptions, this.flipMode.replaceAll("_", " "));
        return this.flipOptions;
    }

    /**
     * Both the audio selector and its hint open the audio picker.
     */
    private void setupAudioClickListeners() {
        bitrateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity.this.showAudioSelector(view);
            }
        });
        codecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity.this.showAudioSelector(view);
            }
        });
    }

    /**
     * For a single file, unchecks each checked subtitle whose codec the new format cannot copy,
     * refreshes the label, and warns when at least one was dropped.
     */
    private void uncheckUncopyableSubtitles() {
        if (!hasMultipleFiles()) {
            ArrayList<StreamItem> streams = subtitleStreams;
            if (streams != null) {
                int uncheckedCount = 0;
                for (StreamItem item : streams) {
                    if (item.isChecked() && !CodecCatalog.getInstance().isCodecSupported(selectedFormat, item.getCodec())) {
                        item.setChecked(false);
                        uncheckedCount++;
                    }
                }
                updateSubtitleStreamText(subtitleStreams);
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

    /**
     * Turns the quality value text into the int ProcessingInfo takes, through
     * BaseProcessor.parseThreadCount.
     */
    private int getEncoderId(String value) {
        return BaseProcessor.parseThreadCount(value);
    }

    /**
     * Asks the catalog whether the audio streams can be copied into the selected format. The
     * source bitrate is the probed one, or 125 without a probe; the target is bitrateText2 unless
     * it is null, "original" or "100". With "70" and a 128 kb/s source it passes "128" and "70".
     */
    private boolean canCopyStreams() {
        FileFormat format = BaseProcessor.parseVideoFormat(this.selectedFormat);
        MediaProbeProcessor probe = this.processingTask3;
        String probeOutput = probe == null ? null : probe.getProbeOutput();
        MediaProbeProcessor bitrateProbe = this.processingTask3;
        String sourceBitrate = String.valueOf(bitrateProbe == null ? 125 : bitrateProbe.getAudioBitrate());
        String bitrate = this.bitrateText2;
        String targetBitrate = bitrate != null && !equalsIgnoreCaseNullable(bitrate, "original")
                && !equalsIgnoreCaseNullable(this.bitrateText2, "100") ? this.bitrateText2 : sourceBitrate;
        return CodecCatalog.getInstance().canCopyAudio(this.audioStreams, probeOutput, format, sourceBitrate, targetBitrate);
    }

    /**
     * Both the audio and subtitle labels show the default text.
     */
    private void resetAudioSubtitleSelection(boolean resetAudio, boolean resetSubtitle) {
        bitrateLabel.setText(getString(com.draranor.video_converter_compressor.R.string.default_txt));
        this.removeButtonText.setText(getString(com.draranor.video_converter_compressor.R.string.default_txt));
    }

    /**
     * Asks the catalog whether the video stream can be copied, given the source codec line and
     * every edit that forces re-encoding: flip, rotation, compression, resolution and frame rate.
     */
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
        // Without a probe the substring call throws and videoInfo stays empty.
        try {
            videoInfo = probeOutput.substring(probeOutput.indexOf("Video:") + 6,
                    probeOutput.indexOf('\n', probeOutput.indexOf("Video:")));
        } catch (Exception ignored) {
        }
        CodecCatalog rules = CodecCatalog.getInstance();
        boolean flip = this.flipEnabled;
        boolean deinterlaceEnabled = this.deinterlace;
        int trim = this.trimMode;
        int rotation = this.frameRate;
        EncodingType type = this.encodingType;
        return rules.canCopyVideo(videoInfo, format, flip, deinterlaceEnabled, trim, rotation,
                type == EncodingType.COMPRESS || type == EncodingType.HIGH_QUALITY_COMPRESS,
                this.originalFormat, this.targetResolution, this.languageCode, this.audioQualityKey);
    }

    /**
     * Opens the quality picker, or, when the current settings leave quality fixed, a dialog
     * listing why.
     */
    private View.OnClickListener createQualityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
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
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> items) {
                        String qualityKey = findSelectedItemPath(items).getFirst();
                        setSelectedValue(qualityKey, true);
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean checked) {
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
     * Both the subtitle selector and its hint open the subtitle picker.
     */
    private void setupSubtitleClickListeners() {
        removeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                VideoConverterActivity.this.subtitleSelectorClicked(view);
            }
        });
        codecTextView.setOnClickListener(new View.OnClickListener() {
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

    /**
     * True when a plain conversion changes nothing but the container: same resolution, original
     * frame rate, no rotation and no flip. applyProfileSettings uses it to allow FAST for several
     * files.
     */
    private boolean isSameFormatNoChanges() {
        if (encodingType == EncodingType.CONVERT) {
            Resolution source = originalFormat;
            if (source != null && source.isSameAs(targetResolution) && equalsIgnoreCaseNullable(audioQualityKey, "original")
                    && !deinterlace && !flipEnabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the purchase prompt: watching the ad stores onRewarded as the reward action before
     * showing the ad, and cancelling posts onDeclined to this thread's looper when one is given.
     */
    private void showRewardedAdGate(String message, String featureKey, boolean canReward, boolean showProOption,
                                    final Runnable onRewarded, final Runnable onDeclined) {
        showPurchasePrompt(canReward, false, showProOption, message, "", featureKey, new RewardCallback() {
            @Override
            public void onWatchAd() {
                VideoConverterActivity.this.rewardedAdManager.setRewardAction(onRewarded);
                RewardedAdManager manager = VideoConverterActivity.this.rewardedAdManager;
                VideoConverterActivity activity = VideoConverterActivity.this;
                activity.asContext();
                manager.showAd(activity);
            }

            @Override
            public void onCancel() {
                if (onDeclined != null) {
                    new Handler().post(onDeclined);
                }
            }
        });
    }

    /**
     * MPEG-1 needs at least 23 fps, so a lower chosen rate is raised to 23.98; text that does not
     * parse, such as "Original", is left alone.
     */
    private void fixMpeg1FrameRate() {
        try {
            if (videoCodec == Codec.mpeg1video && Double.parseDouble(audioQualityKey) < 23.0) {
                setFrameRate("23.98");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the rotation picker; any angle other than 0 is premium for free users until rewarded.
     */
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
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType type) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> items) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> items) {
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
                        // The reward callback sets the rotation only after the ad, with the angle
                        // kept from this pick.
                        if (!hideAudioSettings && !canAddMoreFiles() && !isSubscribed() && !noRotation) {
                            String message = getString(com.draranor.video_converter_compressor.R.string.rotation_premium_msg);
                            VideoConverterActivity gateActivity = VideoConverterActivity.this;
                            RemoteConfigManager configManager = RemoteConfigManager.getInstance();
                            gateActivity.asContext();
                            gateActivity.showRewardedAdGate(message, "rotation", configManager.isCanRewardedFeature(gateActivity), true, new Runnable() {
                                @Override
                                public void run() {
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
                        // A non-zero angle forces re-encoding, so a FAST codec becomes the
                        // recommended one.
                        if (deinterlace) {
                            updateVideoCodecHint(true);
                        }
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                        return 1;
                    }

                    @Override
                    public boolean onDeleteModeChanged(boolean checked) {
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
     * Reads the probed duration and size. A 1920×1080 source at 90 degrees stores artist "1920"
     * and album "1080" after the swap, and the shorter side 1080 labels originalFormat and picks
     * the checked option.
     */
    private void initSizeOptions() {
        this.totalDuration = this.processingTask3.getDuration();
        String[] dimensions = this.processingTask3.getResolution();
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
        // The resolution options are built around the shorter side, which lands at
        // selectedFormatIndex.
        ArrayList<String> options = this.getResolutionOptions(minSide);
        for (int i = 0; i < options.size(); i++) {
            if (i == this.selectedFormatIndex) {
                this.formatItems.add(new StreamItem(this.originalFormat, "", true));
            } else {
                this.formatItems.add(new StreamItem(new Resolution("", "", options.get(i)), "", false));
            }
        }
    }

    /**
     * True when the target label is a larger number than the source label; labels that do not
     * parse, such as "Original", give false.
     */
    private boolean isTargetLargerThanSource() {
        boolean larger = false;
        try {
            int sourceSize = Integer.parseInt(this.originalFormat.getLabel());
            if (Integer.parseInt(this.targetResolution.getLabel()) > sourceSize) {
                larger = true;
            }
        } catch (Exception ignored) {
        }
        return larger;
    }

    /**
     * Opens the document picker for any file type; the result is loaded as external audio by the
     * filePickerLauncher callback.
     */
    private void addExternalAudio() {
        try {
            FirebaseAnalytics.getInstance(this).logEvent("VCON_ADD_EXT_AUDIO", new Bundle());
            this.filePickerLauncher.launch(new String[]{"*/*"});
        } catch (ActivityNotFoundException e) {
            this.asContext();
            AppHelper.showToast(this,
                    this.getString(com.draranor.video_converter_compressor.R.string.no_application_found_to_handle_this_action),
                    0);
        }
    }

    /**
     * True when the target label is a smaller number than the source label; labels that do not
     * parse give false.
     */
    private boolean isTargetSmallerThanSource() {
        boolean smaller = false;
        try {
            int sourceSize = Integer.parseInt(this.originalFormat.getLabel());
            if (Integer.parseInt(this.targetResolution.getLabel()) < sourceSize) {
                smaller = true;
            }
        } catch (Exception ignored) {
        }
        return smaller;
    }

    /**
     * Single-file start: builds the output path and one ProcessingInfo from the screen state, then
     * starts at once or after an interstitial for free users. Any failure, including a native
     * library that does not load, ends with a retry message.
     */
    private void startConversion(
            String baseName,
            boolean isCompressionEnabled,
            boolean isUseMediaEnabled
    ) {
        super.enableNativeAd(false);
        showLoading(
                getString(R.string.please_wait),
                getString(R.string.preparing_file)
        );

        try {
            // Without an input uri yet, the first selected file provides the uri, name and base
            // name; a name with no dot makes the base name fail, and the error is ignored.
            if (null == inputUri && (null != selectedFiles && selectedFiles.size() >= 1)) {
                inputUri = Uri.parse(selectedFiles.get(0).getUriString());
                fileName = selectedFiles.get(0).getName();
                fileBaseName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
        } catch (Exception ignored) {
        }
        if (inputUri == null) {
            hideLoading();
            showMessage(
                    getString(R.string.please_select_file)
            );
            return;
        }

        isSubscribed();
        // "Original" or no format keeps the source file's extension.
        String effectiveExtension = (selectedFormat == null || selectedFormat.equals("Original"))
                ? super.getFileNameFor(fileName)
                : selectedFormat;

        ProcessorsFactory.ProcessorType processorType = ProcessorsFactory.ProcessorType.VIDEO_CONVERTER;

        outputFilePath = FileHelper.buildOutputPath(processorType, baseName, "." + effectiveExtension);

        // Without persisted URI access the output path is prefixed with a storage directory
        boolean hasPersistentUriPermission = FileHelper.hasPersistedUriAccess(this);
        // Without a persisted output folder, VOB output on Android 11 and later goes to the
        // downloads folder; everything else goes to the movies folder.
        if (!hasPersistentUriPermission && effectiveExtension.equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= 30) {
            outputFilePath = AppConstants.downloadsDir + outputFilePath;
        } else if (!hasPersistentUriPermission) {
            outputFilePath = AppConstants.moviesDir + outputFilePath;
        }

        initProcessorsFactory();
        processor = processorsFactory.create(processorType);
        // Probed audio bitrate, or 125 without a probe; it also seeds bitrateText2 when nothing
        // set it.
        selectedQualityIndex = (processingTask3 == null) ? 125 : processingTask3.getAudioBitrate();
        if (bitrateText2 == null) {
            bitrateText2 = String.valueOf(selectedQualityIndex);
        }
        String probeOutput = processingTask3 == null ? null : processingTask3.getProbeOutput();
        boolean useHighQualityMode;
        try {
            useHighQualityMode = highQualityCheck == null ? false : highQualityCheck.isChecked();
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
            try {
                info.setVideoStreamIndex(outputExtension);
                info.setAudioCodecName(getCodecName(audioCodec));
                info.setVideoCodecName(getCodecName(videoCodec));
                info.setInputFilePath(getFullPath((FilterOption) getSelectedFiles().get(0)));
                info.setInputFileSize(((FilterOption) getSelectedFiles().get(0)).getSize());
                // A single file always maps its checked streams, whatever the several-file modes
                // hold.
                info.setSubTitleEncodeType(ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM);
                info.setAudioEncodeType(ProcessingInfo.StreamOperationType.TYPE_MAPPING_STREAM);

                // set audio streams
                ArrayList<StreamItem> mappedAudio = new ArrayList<>();
                ArrayList<StreamItem> externalAudio = new ArrayList<>();
                // External and internal streams are split and cloned, so later edits on this
                // screen do not reach the started job.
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
                // A negative probed video bitrate turns plain compression into CONVERT; high
                // quality compression is kept.
                if (processingTask3.getVideoBitrate() < 0 && info.getEncodingType() != EncodingType.HIGH_QUALITY_COMPRESS) {
                    info.setEncodingType(EncodingType.CONVERT);
                }
            } else {
                info.setOriginalVideoBitrate(1000);
            }
            info.setChangeRotation(deinterlace);
            info.setOriginalRotationAngle(frameRate);
            info.setOutputRotationAngle(trimMode);
            info.setNeedToFlip(flipEnabled);
            info.setFlipType(VideoFlip.valueOf(flipMode).getCommand());
            info.setUseMediaApi(isUseMediaEnabled);
            info.setMaintainAspectRatio(autoRotate);

            boolean isProcessPending = AppPrefs.isProcessPendingToStart(this);
            // Same interstitial gate as startProcessing: a free user with no start pending, the
            // first-launch skip not applying, and the remote config allowing an ad before
            // starting.
            if (User.instance.getType() == User.Type.FREE && !(isProcessPending) && (!RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(this) ||
                    !AppConstants.isFirstLaunch) && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(this)) {
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Queued");
                FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                AppPrefs.setProcessPendingToStart(this, true);
                processingStarted = false;
                // The job is only captured here and runs later through pendingAction. Until then
                // processingStarted stays false.
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        processingStarted = true;
                        startSingleProcessing(
                                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                                (FilterOption) getSelectedFiles().get(0),
                                info
                        );
                    }
                };
                setInterstitialShowing(false);
                tryShowInterstitial();
            } else {
                processingStarted = true;
                pendingAction = null;
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Started");
                if (isProcessPending) bundle.putString("AD_STATUS", "Shown Earlier");
                if (AppConstants.isFirstLaunch) bundle.putString("AD_STATUS", "Watched Rewarded");
                if (isProcessPending || AppConstants.isFirstLaunch) {
                    FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                }
                AppConstants.isFirstLaunch = false;
                startSingleProcessing(
                        ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                        (FilterOption) getSelectedFiles().get(0),
                        info
                );
            }
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (!isFinishing()) {
                hideLoading();
                showErrorMessage(
                        getString(R.string.try_again_msg_on_fail)
                );
            }
        }
    }


    /**
     * Keeps the audio bitrate at 5 percent or more and, for Vorbis on a single file, at 45 kb/s or
     * more. A 128 kb/s source at 30% gives 38.4 kb/s, so progress becomes ceil(4500 / 128) = 36,
     * about 46 kb/s; the result is capped at 200.
     */
    private SeekBar.OnSeekBarChangeListener createQualityListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Vorbis audio is kept at 45 kb/s or more
                if (hasSingleFile() && (audioCodec == Codec.vorbis || (audioCodec == Codec.RECOMMENDED && getDefaultAudioCodec() == Codec.vorbis)) && processingTask3 != null && (processingTask3.getAudioBitrate() * (progress / 100.0) < 45)) {
                    progress = (int) Math.ceil(4500.0 / (float) processingTask3.getAudioBitrate());
                    progress = Math.min(progress, 200);
                    bitrateSeekBar.setProgress(progress);
                } else if (progress < 5) {
                    progress = 5;
                    bitrateSeekBar.setProgress(progress);
                }
                estimatedSizeText.setText(String.format(Locale.US, "%d%%", progress));
                updateEstimatedSize();
                // The percentage text is what canCopyStreams and startConversion read as the
                // target audio bitrate.
                bitrateText2 = String.valueOf(progress);
                // Any percentage other than 100 re-encodes the audio, so a FAST audio codec
                // becomes the recommended one.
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


    /**
     * Turns compression on or off. On needs a target resolution, picks COMPRESS or
     * HIGH_QUALITY_COMPRESS from the box, and starts at 70% video and 100% audio; off hides
     * everything and resets through resetToDefaults. Either way the quality picker's state is
     * refreshed.
     */
    private void setCompressionEnabled(boolean enabled) {
        updateSectionVisibility(enabled);
        if (enabled) {
            setQualityLayoutVisible(true);
            if (null != targetResolution) {
                if (highQualityCheck.isChecked())
                    encodingType = EncodingType.HIGH_QUALITY_COMPRESS;
                else encodingType = EncodingType.COMPRESS;
            } else {
                // Unchecking runs the switch listener again with false, which resets the screen.
                compressSwitch.setChecked(false);
                showMessage(getResources().getString(R.string.resolution_low_msg));
            }

            if (qualityBar != null) qualityBar.setProgress(70);
            if (bitrateSeekBar != null) {
                // The audio bitrate cannot be set for MP2 audio.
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
        refreshEncodeState();
    }

    /**
     * Opens the document picker for any file type; the result is loaded as an external subtitle by
     * the pickAudioLauncher callback.
     */
    private void pickExternalSubtitle() {
        try {
            FirebaseAnalytics.getInstance(this).logEvent("VCON_ADD_EXT_SUBTITLE", new Bundle());

            pickAudioLauncher.launch(new String[]{"*/*"});
        } catch (ActivityNotFoundException noActivity) {
            AppHelper.showToast(this, getString(R.string.no_application_found_to_handle_this_action), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Audio codec names the catalog lists for the given format.
     */
    private String[] getSupportedCodecs(String extension) {
        return CodecCatalog.getInstance().getAudioCodecs(BaseProcessor.parseVideoFormat(extension));
    }

    /**
     * Result for picking external audio; registered in onCreate through registerFilePickers.
     */
    ActivityResultLauncher<String[]> filePickerLauncher;
    /**
     * Result for picking an external subtitle; registered in onCreate through registerFilePickers.
     */
    ActivityResultLauncher<String[]> pickAudioLauncher;

    /**
     * Registers both document pickers; registerForActivityResult must run before the activity is
     * started, which is why onCreate calls this. Results are loaded at once only after isRemuxOnly
     * is set, and otherwise wait for the probe completion.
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


    /**
     * Warns when the format cannot hold the current audio selection, then cuts it back: Add all
     * becomes Default for several files, and a single file keeps only its first stream.
     */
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

        if (!hasSingleFile() && audioStreamMode == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM)
            updateStreamLabel(ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM, allSelected);
        if (hasSingleFile()) updateAudioStreamState();
    }

    /**
     * Pro and con text the catalog gives for an audio codec option.
     */
    private String[] getStreamOptions(String name, int index) {
        return CodecCatalog.getInstance().getAudioCodecDetails(this, name, index);
    }

    /**
     * Builds the screen once the profiles are loaded: base UI, views and batch views. For several
     * files it also sets the Default modes and labels and loads any external track picked already.
     */
    private void refreshStreams() {
        super.initUi();
        initViews();
        bindBatchViews();
        if (getSelectedFiles().size() > 1) {
            updateSubtitleStreamState();
            updateAudioStreamState();
            updateStreamOperationText(audioStreamOperation);
            updateStreamLabel(audioStreamMode, allSelected);
            loadMediaInfoFromUri(coverUri);
            addSubtitleFromUri(inputUri2);
        }
    }

    /**
     * Clears the subtitle selection the format cannot hold, after an optional warning; a single
     * file ends with no subtitle checked, and several files end with NO_STREAM.
     */
    private void validateSubtitleStreams(boolean isMovText) {
        if (isMovText) {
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
            // Recomputing first and then unchecking every stream leaves the single file with no
            // subtitles, while the label and mode follow from that.
            updateSubtitleStreamState();
            if (subtitleStreams.size() > 0) {
                for (StreamItem item : subtitleStreams) {
                    item.setChecked(false);
                }
            }
            updateSubtitleStreamText(subtitleStreams);
        } else updateStreamOperationText(ProcessingInfo.StreamOperationType.TYPE_NO_STREAM);
    }

    /**
     * Joins the catalog's pro and con lines as "+\t…" and "\n\n-\t…".
     */
    private String formatStreamInfo(String mode, int selectedStream) {
        String[] options = getStreamOptions(mode, selectedStream);
        return "+\t" + options[0] + "\n\n-\t" + options[1];
    }


    /**
     * Watches the user type for as long as this activity lives, refreshing the badges on each
     * change.
     */
    private void registerUserTypeListener() {
        User.instance.observe(this, this::onUserTypeChanged);
    }

    /**
     * Shows or hides the advanced group, flips the arrow icon and stores the state; the rotation
     * and flip badges show only for free users who have not unlocked them.
     */
    private void setAdvancedVisible(boolean visible) {
        advancedToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                visible ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        advancedGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        AppPrefs.setAdvanceGroupVisible(this, visible);
        if (visible) {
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
     * True when at least one checked stream is external; hardware encoding is ruled out then.
     */
    private boolean hasSelectedStream(ArrayList<StreamItem> streamItems) {
        if (streamItems == null) return false;
        int selectedAudioStream = 0;

        for (StreamItem item : streamItems) {
            if (item.isChecked() && item.isExternal()) selectedAudioStream++;
        }

        return selectedAudioStream != 0;
    }

    /**
     * Prints the audio bitrate, such as 128 as "128 kb/s".
     */
    private void showAudioBitrate(int selectedBitrate) {
        bitrateText.setText(String.format(Locale.US, "%d kb/s", selectedBitrate));
    }


    /**
     * Opens the audio codec picker, or a no-audio message when the audio codec is NONE.
     */
    private View.OnClickListener createAudioCodecClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                        public void onValueConfirmed(ProcessingInfo.StreamOperationType streamOperationType) {
                        }

                        @Override
                        public int onItemsSelected(ArrayList<StreamItem> arrayList) {
                            return 1;
                        }

                        @Override
                        public void onItemsConfirmed(ArrayList<StreamItem> audios) {
                            Pair<String, Integer> selected = findSelectedItemPath(audios);
                            // The position of the checked entry, not a count: the first entry maps
                            // to mode 2 and the second to mode 1 when copying is possible.
                            int checkedCount = selected.getSecond();
                            int op = getStreamOperationMode(checkedCount, false);
                            setAudioCodec(selected.getFirst(), op, true);
                        }

                        @Override
                        public int onValueSelected(ProcessingInfo.StreamOperationType type) {
                            return 1;
                        }

                        @Override
                        public boolean onDeleteModeChanged(boolean enabled) {
                            return false;
                        }
                    });
                    // The dialog is shown only when isContextAlive allows it.
                    if (AppHelper.isContextAlive(VideoConverterActivity.this, null))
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


    /**
     * False when the box is not bound yet.
     */
    private boolean isHighQualityChecked() {
        return highQualityCheck != null && highQualityCheck.isChecked();

    }

    /**
     * Stores the audio mode and shows its label: the remove text when the source has no audio, Add
     * all or Default for those modes, or the delete text for NO_STREAM, which also marks audio as
     * removed.
     */
    private void updateStreamLabel(ProcessingInfo.StreamOperationType type, boolean checked) {
        audioStreamMode = type;
        MediaProbeProcessor processor = processingTask3;
        if (processor != null && !processor.hasAudio()) {
            bitrateLabel.setText(this.getResources().getString(R.string.remove_txt));
        } else if (audioStreamMode != ProcessingInfo.StreamOperationType.TYPE_NO_STREAM) {
            if (type == ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM)
                bitrateLabel.setText(this.getResources().getString(R.string.add_all_audio));
            else
                bitrateLabel.setText(this.getResources().getString(R.string.default_txt));
            allSelected = false;
        } else {
            allSelected = true;
            bitrateLabel.setText(this.getResources().getString(R.string.delete_audio));
        }
    }

    /**
     * Shows or hides both bitrate bars together, following the audio bar's current visibility.
     */
    private View.OnClickListener createBarToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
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

    /**
     * Returns the pro mark of the format option at that position in attachmentStreams.
     */
    private boolean isStreamSelected(int position) {
        return attachmentStreams.get(position).isPro();
    }

    /**
     * Shows the audio selection: removed audio gives the remove text and unchecks every stream;
     * one checked stream at position 2 with language "eng" gives "Audio 2(eng)", or "2(eng)" for
     * several files; three checked give "3 Streams".
     */
    final void updateStreamText(ArrayList<StreamItem> streams, boolean isAllSelected) {
        String str;
        if (isAllSelected) {
            bitrateLabel.setText(this.getResources().getString(R.string.remove_txt));
            allSelected = isAllSelected;
            for (StreamItem item : streams) {
                item.setChecked(false);
            }
            return;
        }
        int count = countSelectedItems(streams);

        if (count <= 1) {
            for (int j = 0; j < streams.size(); j++) {
                if (streams.get(j).isChecked()) {
                    str = (getSelectedFiles().size() <= 1) ?
                            "Audio " + (j + 1) : (j + 1) + "";
                    if (streams.get(j).getLanguage() != null && !streams.get(j).getLanguage().isEmpty())
                        str = str + "(" + streams.get(j).getLanguage() + ")";
                    bitrateLabel.setText(str);
                    return;
                }
            }
            bitrateLabel.setText(this.getResources().getString(R.string.remove_txt));
            return;
        }
        str = count + " Streams";
        bitrateLabel.setText(str);
    }

    /**
     * A null format counts as pro; otherwise the lower-cased name is looked up in
     * restrictedFormats.
     */
    private boolean isProFormat(String frameRate) {
        if (frameRate == null) return true;

        String rate = frameRate.toLowerCase();
        return restrictedFormats.contains(rate);
    }

    /**
     * Prints the video bitrate, such as 934 as "934 kb/s".
     */
    private void showVideoBitrate(int progress) {
        bitrateValueText.setText(String.format(Locale.US, "%d kb/s",
            Integer.valueOf(progress)));
    }

    /**
     * Arguments shared by the single-choice pickers: title, radio buttons, dividers, and an
     * optional delete button with its text.
     */
    private Bundle createDialogBundle(String title, boolean showDelete, String deleteText) {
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

    /**
     * Compares ignoring case; two nulls count as equal and one null as different.
     */
    private boolean equalsIgnoreCaseNullable(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    /**
     * Checks the current audio codec in the option list: RECOMMENDED at the first entry, FAST at
     * the second, and any other codec by its display name.
     */
    private void selectDefaultAudioCodec() {
        if (audioCodec == Codec.RECOMMENDED) {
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

    /**
     * Codec name stored in ProcessingInfo: the localized labels for RECOMMENDED and FAST, and
     * otherwise the same names as codecToDisplayName.
     */
    private String getCodecName(Codec codec) {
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

    /**
     * Ignores changes that arrive before initViews has finished.
     */
    private void onUserTypeChanged(User.Type type) {
        if (!initialized) return;
        updateViewVisibilities();
    }


    /**
     * Checks the current video codec in the option list: RECOMMENDED at the first entry, FAST at
     * the second, and any other codec by its display name.
     */
    private void selectDefaultVideoCodec() {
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
     * Maps a picker position to the codec mode setVideoCodec and setAudioCodec take: 0 gives 2
     * (RECOMMENDED); 1 gives 1 (FAST) for several files, or for a single file that can copy the
     * stream and has a resolved codec, and 0 otherwise; 2 or more give 0, a named codec.
     */
    private int getStreamOperationMode(int n, boolean isVideo) {
        if (n > 1) return 0;
        if (n == 0) return 2;

        if (n == 1) {
            if (hasMultipleFiles()) return 1;
            if (isVideo) {
                return (hasSingleFile() && canSkipVideoEncode() && resolveVideoCodec() != null) ? 1 : 0;
            } else {
                return (hasSingleFile() && canCopyStreams() && resolveAudioCodec() != null) ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * Opens the profile picker for subscribers; others get the purchase prompt with no ad option,
     * since profiles cannot be unlocked by a reward.
     */
    private View.OnClickListener createProfileClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                Bundle bundle = new Bundle();
                bundle.putString("USER_STATE", isSubscribed() ? "Subscribed" : "Not Subscribed");
                FirebaseAnalytics.getInstance(asContext()).logEvent(
                    "VIDEO_CONVERSION_PROFILE",
                    bundle);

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
                        // Removes the profile, saves the list, and drops it from the screen when
                        // it was the one applied, matched by id.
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
                        // Tapping the applied profile again unapplies it.
                        if (profile.isSelected()) {
                            profile.setSelected(false);
                            applyProfile(null);
                        } else {
                            applyProfile(profile);
                        }
                    }

                    @Override
                    public void onNoneSelected() {
                        if (editingProfile != null) {
                            editingProfile.setSelected(false);
                        }
                        editingProfile = null;
                        applyProfile(null);
                    }
                });
                if (AppHelper.isContextAlive(asContext(), null) &&
                    !getSupportFragmentManager().isStateSaved()) {
                    dialog.show(getSupportFragmentManager(), "conversion_profile");
                }
            }
        };
    }

    /**
     * Handles the x264 or x265 choice: x264 gets CRF 25, and x265 gets CRF 30 only when the format
     * lists "x265 (hevc)"; otherwise the choice goes back to x264 with a message.
     */
    private void onCodecRadioChecked(RadioGroup group, int checkedId) {
        String title, message;
        switch (checkedId) {
            case R.id.rb_x264:
                videoCodec = Codec.libx264;
                setOutputLabelText("25");
                if (crfSeekBar != null) crfSeekBar.setProgress(7);
                break;
            case R.id.rb_x265:
                String[] codecOptions = getCodecOptions(selectedFormat);
                if (codecOptions == null ||
                    !Arrays.asList(codecOptions).contains("x265 (hevc)")) {
                    // Checking x264 runs this handler again, which sets libx264 and CRF 25.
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
        // "Original" format for a single file means the source's own format.
        setFormat(hasSingleFile() && equalsIgnoreCaseNullable(
            editingProfile.getFormat(),
            "Original")
            ? getOutputName() : editingProfile.getFormat());
        // setFormat calls applyProfile(null) when the result no longer matches the profile, so a
        // null here names the setting that broke it and stops; the same check follows each later
        // step.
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

        // "Original" resolution for a single file means the source resolution.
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

        // "Original" frame rate for a single file means the source frame rate.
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

        // The stored codec names are parsed back into codecs; a missing name leaves that codec as
        // it is.
        Codec vCodec = editingProfile.getVideoCodec() != null ? BaseProcessor.parseVideoCodec(editingProfile.getVideoCodec()) : null;
        Codec aCodec = editingProfile.getAudioCodec() != null ? BaseProcessor.parseAudioCodec(editingProfile.getAudioCodec()) : null;
        boolean skipVideoEncode = canSkipVideoEncode();
        boolean sameFormatNoChanges = isSameFormatNoChanges();
        boolean copyStreams = canCopyStreams();

        // FAST copies the source codec only where copying is possible; otherwise it falls back to
        // the recommended codec. RECOMMENDED uses the format's default name for one file or the
        // generic label for several, and any other codec is set by name.
        if (vCodec == Codec.FAST && skipVideoEncode && hasSingleFile()) {
            setVideoCodec(codecToDisplayName(resolveVideoCodec()), 1, true);
        } else if (vCodec == Codec.FAST && sameFormatNoChanges && hasMultipleFiles()) {
            setVideoCodec(getString(R.string.fast_codec), 1, true);
        } else if (vCodec == Codec.FAST && !skipVideoEncode && hasSingleFile()) {
            setVideoCodec(codecToDisplayName(getDefaultVideoCodec()), 2, true);
        } else if (vCodec == Codec.FAST && !sameFormatNoChanges && hasMultipleFiles()) {
            setVideoCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (vCodec == Codec.RECOMMENDED && hasMultipleFiles()) {
            setVideoCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (vCodec == Codec.RECOMMENDED && hasSingleFile()) {
            setVideoCodec(codecToDisplayName(getDefaultVideoCodec()), 2, true);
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

        // The same choice for audio; FAST on a single file whose audio codec cannot be resolved
        // falls back to the recommended codec.
        if (aCodec == Codec.FAST && copyStreams && hasSingleFile()) {
            if (resolveAudioCodec() == null) {
                setAudioCodec(codecToDisplayName(getDefaultAudioCodec()), 2, true);
            } else {
                setAudioCodec(codecToDisplayName(resolveAudioCodec()), 1, true);
            }
        } else if (aCodec == Codec.FAST && copyStreams && hasMultipleFiles()) {
            setAudioCodec(getString(R.string.fast_codec), 1, true);
        } else if (aCodec == Codec.FAST && !copyStreams && hasSingleFile()) {
            setAudioCodec(codecToDisplayName(getDefaultAudioCodec()), 2, true);
        } else if (aCodec == Codec.FAST && !copyStreams && hasMultipleFiles()) {
            setAudioCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (aCodec == Codec.RECOMMENDED && hasMultipleFiles()) {
            setAudioCodec(getString(R.string.codec_recommendation), 2, true);
        } else if (aCodec == Codec.RECOMMENDED && hasSingleFile()) {
            setAudioCodec(codecToDisplayName(getDefaultAudioCodec()), 2, true);
        } else if (aCodec != null) {
            setAudioCodec(codecToDisplayName(aCodec), 0, true);
        }

        if (editingProfile != null) {
            // The quality goes last; with compression off a differing value drops the profile.
            setSelectedValue(editingProfile.getVideoQuality(), true);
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

    /**
     * Called when processing ends; the base class finishes with success, then the success screen
     * runs.
     */
    @Override
    public void onAllDone() {
        super.finishProcessing(true);
        onProcessSuccess();
    }

    /**
     * Builds the frame rate options once. A single 29.97 source tags the 29.97 entry as original;
     * a 27 source is inserted between 25.0 and 29.97; a source above 300 is appended untagged; a
     * null source parses as 24.0 and tags 24.0. Several files get an "Original" entry first.
     */
    public ArrayList<StreamItem> getFrameRates(String originalFrameRate) {
        if (embeddedStreams == null) {
            embeddedStreams = new ArrayList<>();

            if (originalFrameRate == null) {
                originalFrameRate = "Original";
            }

            Double parsedOriginal = 24.0d;
            try {
                parsedOriginal = Double.parseDouble(originalFrameRate);
            } catch (Exception ignored) {
            }

            double[] rates = {23.98, 24.0, 25.0, 29.97, 30.0, 50.0, 60.0, 72.0, 120.0, 240.0, 300.0};
            if (hasMultipleFiles()) {
                embeddedStreams.add(new StreamItem(originalFrameRate, "", asContext().getString(R.string.original), false));
            }
            boolean originalAdded = false;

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

            if (!originalAdded && hasSingleFile()) {
                String.valueOf(parsedOriginal);
                embeddedStreams.add(new StreamItem(String.valueOf(parsedOriginal), "", false));
            }
        }

        // The entry matching the chosen rate is checked on every call.
        return embeddedStreams = applyStreamFilter(this.embeddedStreams, audioQualityKey);
    }

    /**
     * Stores the latest processing status reported by the processor.
     */
    @Override
    public void onStatusChanged(ProcessingStatus newStatus) {
        processingStatus = newStatus;
    }

    /**
     * Rewriting the original with only one file in all, counting jobs already queued, takes the
     * single-file path with the new name; anything else queues batch jobs.
     */
    @Override
    public void onConversionOptionsSelected(String outputName, String extraMsg, String newName, boolean deleteOriginal, boolean rewriteOriginal,
                          boolean useParallelProcessing, boolean highQualityDownscale) {
        this.outputName = outputName;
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

    /**
     * A name given later starts the single-file path with both flags off.
     */
    @Override
    public void onFileNamed(String outputName) {
        startConversion(outputName, false, false);
    }

    @Override
    public void onStageReady() {

    }

    /**
     * Decides whether the quality picker is dimmed: it is when the codec is an H.264, H.265 or AV1
     * variant, FAST, the switch is on, or the resolution shrinks (single file) or changes (several
     * files). With libx264, compression off and an unchanged single-file resolution it stays
     * enabled.
     */
    void refreshEncodeState() {
        isCompressionEnabled = (videoCodec == Codec.h264baseline || videoCodec == Codec.h264high || videoCodec == Codec.h264main ||
            videoCodec == Codec.h264high_l4 || (videoCodec == Codec.RECOMMENDED && getDefaultVideoCodec() == Codec.h264baseline));
        isCompressionEnabled |= (videoCodec == Codec.h265 || videoCodec == Codec.libx265 || videoCodec == Codec.hevc);
        isCompressionEnabled |= videoCodec == Codec.av1;
        isCompressionEnabled |= compressSwitch.isChecked();
        isCompressionEnabled |= videoCodec == Codec.FAST;

        boolean disableForResolution = hasSingleFile() ? (selectedSampleRateName == null || isTargetSmallerThanSource())
            : originalFormat != null && !originalFormat.isSameAs(targetResolution);
        isCompressionEnabled |= disableForResolution;

        setOptionsDimmed(isCompressionEnabled);
    }

    /**
     * Greys or restores the quality selector and its hint, with their icons; failures while
     * tinting are ignored.
     */
    void setOptionsDimmed(boolean dimmed) {
       hasCustomSettings = !dimmed;
        
        durationValue.setTextColor(dimmed ? getResources().getColor(R.color.gray) : getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
        formatText.setTextColor(dimmed ? getResources().getColor(R.color.gray) : getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
        
        try {
            Drawable[] durationDrawables = durationValue.getCompoundDrawables();
            for(Drawable drawable : durationDrawables){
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
        // Enabling resets the quality to "3", while dimming keeps the current value.
        setSelectedValue(dimmed ? selectedAudioCodecName : "3", false);
    }

    /**
     * Sets the audio codec from a name and a mode: 0 parses the name, 1 is FAST and 2 is
     * RECOMMENDED. The bitrate bar goes back to 100%, and with resetLocalOption the profile is
     * dropped when its audio codec no longer matches.
     */
    public void setAudioCodec(String codecName, int codecType, boolean resetLocalOption) {
        if (audioCodec == Codec.NONE) return;
        audioCodec = codecType == 0 ?
            BaseProcessor.parseAudioCodec(codecName) :
            codecType == 1 ? Codec.FAST : Codec.RECOMMENDED;
        if (bitrateSeekBar != null) {
            bitrateSeekBar.setEnabled(audioCodec != Codec.mp2);
            bitrateSeekBar.setProgress(100);
        }
        sizeText.setText(codecName);
        applyStreamFilter(audioCodecOptions, codecName);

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
        // Each block below widens the set of cases in which the codec selector of the conversion
        // dialog is turned off: H.264 or x265 conversion, a RECOMMENDED codec that resolves to
        // H.264 baseline, several files kept in their own format, and the same codecs while
        // compressing.
        boolean multipleFilesForIphoneFix = this.encodingType == EncodingType.CONVERT && (videoCodec == Codec.h264baseline || videoCodec ==
            Codec.h264high || videoCodec == Codec.h264main || videoCodec == Codec.h264high_l4 || videoCodec == Codec.libx265);
        boolean disableCodecSpinner = multipleFilesForIphoneFix;

        multipleFilesForIphoneFix = this.encodingType == EncodingType.CONVERT && videoCodec == Codec.RECOMMENDED && getDefaultVideoCodec() == Codec.h264baseline;
        disableCodecSpinner |= multipleFilesForIphoneFix;
        multipleFilesForIphoneFix = hasMultipleFiles() && equalsIgnoreCaseNullable(selectedFormat, "Original") && videoCodec == Codec.RECOMMENDED
            && this.encodingType == EncodingType.CONVERT;
        disableCodecSpinner |= multipleFilesForIphoneFix;

        multipleFilesForIphoneFix = this.encodingType == EncodingType.COMPRESS && (videoCodec == Codec.h264baseline || videoCodec == Codec.h264main
            || videoCodec == Codec.h264high
            || videoCodec == Codec.h264high_l4 || videoCodec == Codec.libx265 || (hasMultipleFiles() && equalsIgnoreCaseNullable(selectedFormat, "Original")
            && videoCodec == Codec.RECOMMENDED) || (videoCodec == Codec.RECOMMENDED && getDefaultVideoCodec() == Codec.h264baseline));
        disableCodecSpinner |= multipleFilesForIphoneFix;

        boolean formatInCatalog = CodecCatalog.getInstance().hasFormat(selectedFormat);
        String dialogInputName = getSelectedFiles().get(0).getFileName();

        // Without a stored base name the first file's name is cut at its last dot, or kept whole
        // when it has none.
        String mediaName = fileBaseName != null ? fileBaseName :
            getSelectedFiles().get(0).getFileName().substring(0, dialogInputName.lastIndexOf('.') == -1 ? dialogInputName.length() : dialogInputName.lastIndexOf('.'));
        showControllerDialog(mediaName, selectedFormat, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
            processingTask3 != null ? processingTask3.getAudioBitrate() : 320, disableCodecSpinner,
            getSelectedFiles().size(), formatInCatalog, false, canShowHardwareEncoding(),
            isSubscribed() || rewardedForHardwareEncoding);
    }

    /**
     * The base class finishes without success before the screen closes.
     */
    @Override
    public void onBeforeFinish() {
        super.finishProcessing(false);
    }

    /**
     * After compression, publishes how much smaller the output is; a 50 MB source and a 30 MB
     * output publish 20 MB, and nothing is published when the output is not smaller.
     */
    @Override
    public void onProcessingFinished() {
        if (this.encodingType == EncodingType.COMPRESS || this.encodingType == EncodingType.HIGH_QUALITY_COMPRESS) {
            long originalSize = AppHelper.getFileSize(mediaUri.getPath());
            long compressedSize = AppHelper.getFileSize(outputFilePath);
            if (compressedSize < originalSize) {
                long savedSize = originalSize - compressedSize;
                super.publishCompressionResult(AppHelper.formatFileSize(savedSize));
            }
        }
    }

    /**
     * Sets the output frame rate. MPEG-1 below 23 fps shows a warning and keeps the old rate. A
     * profile asking for "Original" is kept only while the rate equals the source, and a fixed
     * rate only while it matches.
     */
    public void setFrameRate(String frameRate) {
        try {
            if (videoCodec == Codec.mpeg1video && Double.parseDouble(frameRate) < 23) {
                asContext();
                String attention = getResources().getString(R.string.attention);
                asContext();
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
        if (this.editingProfile != null && this.editingProfile.getFps() != null) {
            if (this.editingProfile.getFps().equalsIgnoreCase("Original") || this.editingProfile.getFps().equalsIgnoreCase(frameRate)) {
                if (!this.editingProfile.getFps().equalsIgnoreCase("Original")) return;
                if (languageCode != null && !languageCode.equalsIgnoreCase(frameRate)) {
                    applyProfile(null);
                }
                return;
            }
        }
        applyProfile(null);
    }

    /**
     * Sets the output format: shows it, refreshes the codec labels, saves it as the last format
     * and checks it in the list. A profile asking for "Original" is dropped once the format
     * differs from the source format (single file) or from "Original" (several files).
     */
    public void setFormat(String newFormat) {
        if (newFormat == null) return;

        this.selectedFormat = newFormat;
        extraInfoView.setText(newFormat);
        updateCodecForMp4();
        AppPrefs.setLastSelectedFormat(this, newFormat);
        applyStreamFilter(attachmentStreams, selectedFormat);

        if (this.editingProfile != null && this.editingProfile.getFormat() != null) {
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

    /**
     * Sets the target resolution and its label: "720" shows "720P", and a width of "-1" with a
     * height of "480" shows "480P". A profile asking for "Original" is dropped once the target
     * differs from the source.
     */
    public void setResolution(Resolution targetResolution) {
        if (targetResolution == null) return;

        // The remote override can force keeping the aspect ratio whatever the resolution asks.
        autoRotate = targetResolution.isMaintainRatio() | RemoteConfigManager.getInstance().isVconForceMaintainRatio(this);

        String size = targetResolution.getLabel();
        if (!equalsIgnoreCaseNullable(targetResolution.getLabel(), "Original"))
            size += "P";

        if (!targetResolution.getWidth().isEmpty() && !targetResolution.getHeight().isEmpty()) {
            if (equalsIgnoreCaseNullable(targetResolution.getWidth(), "-1"))
                size = targetResolution.getHeight() + "P";
            else if (equalsIgnoreCaseNullable(targetResolution.getHeight(), "-1"))
                size = targetResolution.getWidth() + "P";
        }

        audioBitrateLabel.setText(size);
        this.targetResolution = targetResolution;
        // The new target may dim or restore the quality picker.
        refreshEncodeState();

        if (this.editingProfile != null && this.editingProfile.getResolution() != null) {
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

    /**
     * Returns the string resource with the given id.
     */
    public String getLocalizedString(int resID) {
        return getResources().getString(resID);
    }

    // derives rotation angle from text
    public void setRotation(String rotationText) {
        // Everything but digits, signs and dots is stripped before parsing: "90°" gives 90 and
        // "-90" gives -90, while text that still fails to parse, such as "90.5", gives 0.
        int rotationAngle = 0;
        try {
            rotationAngle = Integer.parseInt(rotationText.replaceAll("[^\\d-+.]", ""));
        } catch (NumberFormatException e) {
        }
        this.deinterlace = rotationAngle != 0;
        this.selectedFrameRate = rotationText;
        this.trimMode = rotationAngle;
        channelLabel.setText(rotationText);
        applyStreamFilter(externalSubtitleStreams, selectedFrameRate);

        // A profile is kept only when its rotation text matches this one exactly, ignoring case.
        if (this.editingProfile != null && this.editingProfile.getRotation() != null) {
            if (this.editingProfile.getRotation().equalsIgnoreCase(rotationText)) return;
        }
        applyProfile(null);
    }

    /**
     * Sets the video codec from a name and a mode: 0 parses the name, 1 is FAST and 2 is
     * RECOMMENDED. It then caps the resolution, updates size and quality state, fixes low MPEG-1
     * rates, checks the option, and with resetLocalOption drops a profile whose codec no longer
     * matches.
     */
    public void setVideoCodec(String videoCodecName, int type, boolean resetLocalOption) {
        this.videoCodec = type == 0 ? BaseProcessor.parseVideoCodec(videoCodecName) : type == 1 ?
            Codec.FAST :
            Codec.RECOMMENDED;
        codecLabel.setText(videoCodecName);
        if (this.videoCodec != Codec.FAST)
            limitTargetResolution();

        updateEstimatedSize();
        refreshEncodeState();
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

    /**
     * Builds the quality options 1 to 5 once, with hints on 1 (high), 3 (medium) and 5 (low); each
     * call checks the current value.
     */
    public ArrayList<StreamItem> buildQualityOptions() {
        String hint;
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

    /**
     * Picks the format from a saved value: "MKV" selects the index of "mkv", an unknown value
     * selects 0, and a pro format for a non-subscriber falls back to the first option.
     */
    public void selectFromList(ArrayList<String> options, String selectedValue) {
        int formatIndex = 0;
        int selectedIndex = selectedValue != null ? options.indexOf(selectedValue.toLowerCase()) : 0;

        if (selectedIndex >= options.size() || selectedIndex < 0) selectedIndex = 0;
        if (selectedFormat == null) setFormat(options.get(selectedIndex));

        if (isProFormat(selectedFormat) && !isSubscribed())
            selectedFormat = options.get(0);
        else {
            formatIndex = selectedIndex;
        }
        setFormat(options.get(formatIndex));
    }

    /**
     * Builds the rotation options once: 0, 90, -90 and 180 with icons, labelled clockwise except
     * -90, which is anti-clockwise; each call checks the current rotation.
     */
    public ArrayList<StreamItem> buildRotationOptions() {
        if (this.externalSubtitleStreams == null) {
            this.externalSubtitleStreams = new ArrayList<>();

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

    /**
     * Runs the probe again when the base class asks for a retry.
     */
    @Override
    protected void retryExtraction(){

        startInfoExtraction();
    }

    /**
     * Hides the list but keeps it 5 pixels high.
     */
    @Override
    public void showRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = 5;
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * A null list leaves the current format options in place.
     */
    public void setFormatOptions(ArrayList<StreamItem> formatOptions) {
        if (formatOptions != null)
            this.attachmentStreams = formatOptions;
    }

    /**
     * Sets the flip and its label; a profile is kept only when its flip names the same constant.
     */
    public void setFlip(VideoFlip flip) {
        this.flipEnabled = flip != VideoFlip.NO_FLIP;
        this.flipMode = flip.getFlipType();
        bitDepthLabel.setText(flipMode.replaceAll("_", " "));
        applyStreamFilter(flipOptions, flipMode.replaceAll("_", " "));

        if (this.editingProfile != null && this.editingProfile.getFlip() != null) {
            if (flip.name().equalsIgnoreCase(this.editingProfile.getFlip())) return;
        }
        applyProfile(null);
    }

    /**
     * Passes the progress through to the base class.
     */
    @Override
    public void onProgress2(float progress, String text, String speed) {
        super.updateProgress(progress, text, speed);
    }

    /**
     * Logs the new profile, closes the editor, adds the profile, keeps only one default, saves the
     * list and applies the profile.
     */
    @Override
    public void onProfileCreated(ConversionSettings profile) {
        Bundle bundle = new Bundle();
        bundle.putString("FORMAT",profile.getFormat());
        bundle.putString("RESOLUTION",profile.getResolution()!=null?profile.getResolution().getLabel():"null");
        bundle.putString("FPS",profile.getFps()!=null?profile.getFps():"null");
        bundle.putString("VIDEO_CODEC",profile.getVideoCodec()!=null?profile.getVideoCodec():"null");
        bundle.putString("AUDIO_CODEC",profile.getAudioCodec()!=null?profile.getAudioCodec():"null");
        bundle.putString("VIDEO_QUALITY",profile.getVideoQuality()!=null?profile.getVideoQuality():"null");
        bundle.putString("ROTATION",profile.getRotation()!=null?profile.getRotation():"null");
        bundle.putString("FLIP",profile.getFlip()!=null?profile.getFlip().toString():"null");
        asContext();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE_CREATE",bundle);
        Bundle bundle1 = new Bundle();
        bundle1.putString("EVENT_STATE","CREATED");
        asContext();
        FirebaseAnalytics.getInstance(this).logEvent("VIDEO_CONVERSION_PROFILE",bundle1);
        getSupportFragmentManager().popBackStack();
        profiles.add(profile);
        if (profile.isDefault()) clearOtherDefaults(profile);
        prepareMediaFiles();
        applyProfile(profile);
    }

    /**
     * Builds the video codec options. Several files get the generic recommendation, and FAST when
     * nothing changes; a single file or a chosen format then gets the default codec, the source
     * codec when it can be copied, and each catalog codec not already listed, not h264 and not
     * unsupported. x265 and xvid are pro for free users until rewarded.
     */
    public ArrayList<StreamItem> buildCodecOptions2(String defaultFormat) {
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
            fastText = codecToDisplayName(resolveVideoCodec());
        } else {
            fastText = "";
        }
        String recommendedCodecName = codecToDisplayName(getDefaultVideoCodec());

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
            // A catalog name contained in this text is skipped, so plain "h264" never appears and
            // the default and fast codecs are not listed twice.
            String compareString = recommendedCodecName + " " + fastText + " " + "h264";
            String catalogCodecNames = CodecCatalog.getInstance().getUnsupportedCodecs();
            if (codecs != null) {
                for (int i = 0; i < codecs.length; i++) {
                    if (!compareString.contains(codecs[i]) && !catalogCodecNames.contains(codecs[i])) {
                        this.codecOptions.add(
                            new StreamItem(codecs[i], "", "", false, "",
                                buildCodecDescription(codecs[i], 0)));

                        if (Objects.equals(codecs[i], "x265 (hevc)") || Objects.equals(codecs[i], "xvid")) {
                            this.codecOptions.get(this.codecOptions.size() - 1)
                                .setPro(!codecUnlocked && !isSubscribed() && !canAddMoreFiles());
                        }

                    }
                }
            }
        }
        selectDefaultVideoCodec();
        return this.codecOptions;
    }

    /**
     * Passes the start to the base class.
     */
    @Override
    public void onStart2() {
        super.onProcessStart();
    }

    /**
     * Builds the format options once: the source format is tagged original and sorted first, the
     * rest follow by name, and pro formats are marked for free users. The chosen format is checked
     * unless it is pro for a non-subscriber, in which case the first entry in build order is
     * checked.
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
                    streamItem.setPro(!isSubscribed() && !canAddMoreFiles());
                }
                attachmentStreams.add(streamItem);
            }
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

    /**
     * Logs the edit, closes the editor, replaces the profile with the same id, keeps only one
     * default, saves the list, refreshes the badges, and applies the profile again when it is the
     * one applied.
     */
    @Override
    public void onProfileEdited(ConversionSettings profile) {
        Bundle bundle = new Bundle();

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
                popBackStack();
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(profile.getId())) {
                profiles.set(i, profile);
                break;
            }
        }


        // If user selects 'set as default' profile selector state then this profile is being
        // selected as the default profile
        if (profile.isDefault()) {
            clearOtherDefaults(profile);
        }
        prepareMediaFiles();
        updateViewVisibilities();
        // Compared by reference, so the profile is applied again only when the editor returned the
        // same instance as the applied one.
        if (editingProfile == profile) {
            applyProfile(profile);
        }
    }


    /**
     * Checks the option matching the given resolution and tags the source option as original.
     */
    public ArrayList<StreamItem> getItemsForFormat(Resolution resolution) {
        if (formatItems == null) {
            formatItems = new ArrayList<>();
        }
        for (int i = 0; i < formatItems.size(); i++) {
            if (formatItems.get(i).getResolution().isSameAs(resolution)) {
                formatItems.get(i).setChecked(true);
            } else {
                formatItems.get(i).setChecked(false);
            }
            if (formatItems.get(i).getResolution().isSameAs(originalFormat)) {
                formatItems.get(i).setExtraText(getString(R.string.original));
            }
        }
        return formatItems;
    }

    /**
     * Restores the reward flags before any view uses them, registers the user type watcher and the
     * file pickers, resets the bug report fields, then starts the load chain with
     * extractMediaInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "VideoConverterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "VideoConverterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());
        setContentView(R.layout.activity_video_converter);

        if (savedInstanceState != null) {
            restoreRewardState(savedInstanceState);
        }

        profiles = new ArrayList<>();
        registerUserTypeListener();
        registerFilePickers();
        BugReportManager.getInstance().clearFields();
        FileExtractionReporter.getInstance().reset();
        extractMediaInfo();
    }

    /**
     * Adds the FAQ menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_faq_screen_menu, menu);
        return true;
    }

    /**
     * The FAQ item opens the FAQ page; every item still goes to the base class.
     */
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
        // initialized is set.
        if (!initialized) {
            return;
        }
        updateViewVisibilities();
    }

    /**
     * Saves the reward flags under the keys restoreRewardState reads, so unlocks survive
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
     * Builds the audio codec options. Several files, or one file copying more than one stream, get
     * the generic recommendation and FAST; a single file or a chosen format then gets the default
     * codec, the source codec when one stream can be copied, and each catalog codec not already
     * listed and not unsupported.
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
        String actualSelectedCodecLabel = codecToDisplayName(getDefaultAudioCodec());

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

            // When the one copied stream already uses the default codec, the recommended entry is
            // described as a copy.
            if (hasSingleStream && selectedStreamCount <= 1 && singleStreamOption != null
                    && equalsIgnoreCaseNullable(singleStreamOption, actualSelectedCodecLabel)) {
                mayGroupChanged = true;
            }
            audioCodecOptions.add(new StreamItem(actualSelectedCodecLabel, "", "", false,
                    (hasSingleFile() && (!hasSingleStream || selectedStreamCount <= 1) ?
                            " ( " + getString(R.string.codec_recommendation) + " )" : ""),
                    formatStreamInfo(actualSelectedCodecLabel, mayGroupChanged ? 1 : 0)
            ));
            if (hasSingleStream && selectedStreamCount == 1 && singleStreamOption != null) {
                audioCodecOptions.add(new StreamItem(singleStreamOption, "", "", false,
                        (" ( " + getString(R.string.fast_codec) + " )"),
                        formatStreamInfo(singleStreamOption, 1)
                ));
            }

            String selectedCodecConcatString = actualSelectedCodecLabel + " " + singleStreamOption;
            String blackListCodecString = CodecCatalog.getInstance().getUnsupportedCodecs();
            String[] supportedCodecList = getSupportedCodecs(selectedContainer);
            if (supportedCodecList != null) {
                for (int i = 0; i < supportedCodecList.length; i++) {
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
     * Opens the subtitle picker. Several files choose only Default or Add all; a single file lists
     * the probed and external subtitles with an add-subtitle entry that needs the subtitle reward
     * for free users.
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
            // The list is rebuilt each time with the two entries, as there are no shared streams
            // to list for several files.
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
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
                audioStreamOperation = operationType;
                updateStreamOperationText(operationType);
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                // Number of checked subtitles after the user's tap.
                int currentSelectedCount = countSelectedItems(items);
                boolean subSupported = CodecCatalog.getInstance().canAddSubtitleStream(selectedFormat,
                        currentSelectedCount);
                boolean aSubSupported =
                        CodecCatalog.getInstance().canAddSubtitleStream(selectedFormat, 1);

                // A format that takes one subtitle but not this many refuses the tap with a toast.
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
                    // Free users may keep one subtitle; any checked subtitle whose codec the
                    // format cannot copy refuses the tap.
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
                        // The list is cloned because the dialog closes before the ad ends; the
                        // reward callback applies the copy.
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
                                    onItemsConfirmed(newSelectedStreams);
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
            public void onItemsConfirmed(ArrayList<StreamItem> selectedStreams) {
                subtitleStreams = selectedStreams;
                updateSubtitleStreamText(subtitleStreams);
            }

            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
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
                                onValueConfirmed(operationType);
                            },
                            null
                    );
                    newFragment.dismiss();
                    return 0;
                } else {
                    // Default needs room for one subtitle and Add all is checked as 100 streams.
                    int count = operationType ==
                            ProcessingInfo.StreamOperationType.TYPE_DEFAULT_STREAM ? 1 : 100;
                    boolean supported = CodecCatalog.getInstance().canAddSubtitleStream(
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
            public boolean onDeleteModeChanged(boolean actualRemoval) {
                if (actualRemoval) {
                    removeButtonText.setText(asContext().getResources().getString(R.string.remove_txt));
                }
                // Delete mode removes all subtitles, so the subtitle mode becomes NO_STREAM.
                updateStreamOperationText(ProcessingInfo.StreamOperationType.TYPE_NO_STREAM);
                return true;
            }

        });
        if (AppHelper.isContextAlive(asContext(), null))
            newFragment.show(getSupportFragmentManager(), "tag3");
    }

    /**
     * Remembers the hardware encoding unlock; it is saved with the other reward flags.
     */
    @Override
    public void onFastestSpeedUnlocked() {
        rewardedForHardwareEncoding = true;
    }

    @Override
    protected void onCreateContent() {
    }

    /**
     * Builds the resolution options from 1080 down to 144, inserting the source size where it
     * fits: 1080 matches and lands at position 0, while 700 is inserted after 720 at position 3.
     * An odd size is lowered by one, 1900 is never inserted, and "Original" leads the list for
     * several files without counting toward selectedFormatIndex.
     */
    public ArrayList<String> getResolutionOptions(int resolution) {

        int[] resolutionInt = {144, 240, 320, 360, 480, 640, 720, 960, 1080};
        ArrayList<String> options = new ArrayList<>();

        if (getSelectedFiles().size() > 1) {
            options.add("Original");
        }
        int selectedResolution = resolution;
        boolean selected = false;
        int selectedIndex = 0;
        if (resolution % 2 != 0) {
            selectedResolution = resolution - 1; // if resolution is odd
        }
        // Walk from the largest preset down; a non-preset resolution is inserted before the first smaller preset
        for (int i = 8; i >= 0; i--) {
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

        // A size below 144 is appended at the end.
        if (!selected && selectedResolution != 1900) {
            selectedFormatIndex = selectedIndex;
            options.add(String.valueOf(selectedResolution));
        }
        return options;
    }

    /**
     * Shows the bitrate panels only when they apply: high quality hides them, and an unknown
     * source bitrate (-1) hides them unless high quality is on. The bitrate texts and size holder
     * also need a single probed file.
     */
    void updateSectionVisibility(boolean showSection) {
        if (showSection) {
            if (highQualityCheck.isChecked()) {
                showSection = false;
            }
        }
        if (processingTask3 != null) {
            if (processingTask3.getVideoBitrate() == -1) {
                if (!highQualityCheck.isChecked()) {
                    showSection = false;
                }
            }
        }
        audioSettingsLayout.setVisibility(showSection ? View.VISIBLE : View.GONE);
        if (getSelectedFiles().size() > 1 || processingTask3 == null) {
            showSection = false;
        }
        bitrateValueText.setVisibility(showSection ? View.VISIBLE : View.GONE);
        bitrateText.setVisibility(showSection ? View.VISIBLE : View.GONE);
        advancedContainer.setVisibility(showSection ? View.VISIBLE : View.GONE);
    }
}
