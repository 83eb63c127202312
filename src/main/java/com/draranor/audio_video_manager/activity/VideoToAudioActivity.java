/*
 * Converts one or more selected videos into audio files. onCreate loads the chosen media through
 * MediaInfoLoader; its onLoaded callback sets up the views and defaults. A single file is then
 * probed with MediaProbeProcessor to read its audio streams, sample rate and metadata, while
 * several files skip the probe. Picker dialogs write the chosen list and value back into shared
 * fields, and a format change rebuilds the sample-rate list, which in CBR mode rebuilds the
 * bitrate list. The convert button runs startEncoding; startProcessing then sends one file through
 * onFileNamed to startConversion, or builds one batch process per file in onPendingResult.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.arthenica.ffmpegkit.util.Pair;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.VideoItem;

import app.notification.MediaInfoLoader;
import app.about.BottomListDialog;
import app.metadata.edit.MetadataEditFragment;
import app.listeners.OptionPickerListener;
import app.listeners.RewardCallback;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class VideoToAudioActivity extends AbstractProcessingActivity
implements MediaProcessor.ProcessingListener
 {

    /**
     * Filled from the probe's getMediaInfo, or a new Metadata2 when there is no probe, and
     * replaced by the metadata editor's onSave. It reaches ProcessingInfo only while applyMetadata
     * is false.
     */
    Metadata2 metadata;
    /**
     * Set from the editor's onSave flag. While true, ProcessingInfo gets null metadata. It also
     * seeds the editor's initial switch, but only when the media count is not 1.
     */
    boolean applyMetadata = true;

    private TextView formatSelector, audioTrackSelector,
            sampleRateSelector, volumeSelector, bitrateSelector, qualitySelector, metadataSelector;
    private RadioGroup encodingGroup;
    private ImageButton convertButton2;
    /**
     * Current selections as shown on the labels. sampleRate holds either a digit string such as
     * "44100" or an "Original" text, and getDefaultBitrate and getOggBitrates fall back when it
     * does not parse. originalSampleRate keeps the probed rate so the matching option can be
     * marked and treated as free.
     */
    private String  sampleRate,  originalSampleRate, volume, bitrate, quality;

    private RadioButton cbrButton;
    private Group compressGroup, bitrateGroup, qualityGroup,audioTrackGroup;
 
    /**
     * Copied from processingTask3.hasAudio() in loadAudioStreams; startEncoding refuses a single
     * file while this is false.
     */
    private boolean hasAudioStreams;
    /**
     * The checked entry of audioStreams, or null when the list is empty; it goes into every
     * ProcessingInfo built here.
     */
    private StreamItem selectedAudioTrack;

    // Encoding data
    private ArrayList<StreamItem> audioStreams;
    /**
     * Cached picker lists. Each dialog's onItemsConfirmed stores the list it returns, so the next
     * dialog opens with the same checks.
     */
    ArrayList<StreamItem> formatOptions, sampleRateOptions,
            bitrateOptions, qualityOptions;

    private TextView sampleRateProBadge, metadataProBadge;
    /**
     * Set only by reward-gate unlock callbacks and kept for the activity's lifetime;
     * updateProBadges and onResume read them to keep badges hidden.
     */
    private boolean sampleRateUnlocked = false;
    private boolean metadataUnlocked = false;
    /**
     * startEncoding sets this to true and the batch path of startProcessing sets it to false, so
     * onPendingResult calls refreshBatchGuide only when reached some other way.
     */
    private boolean batchPending = true;
    private boolean formatUnlocked = false;
    private SwitchCompat compressSwitch;
    private SeekBar volumeSeekBar;
    private LinearLayout cutterLayout;
    private Context asContext() { return this; }
    /**
     * bitrateOptions is in descending order (refreshBitrateOptions reverses the supported table),
     * so the first entry at or below the target is the highest bitrate that does not exceed it.
     * When the default is at or above the probe's getAudioBitrate value, the target drops to that
     * value minus 1, keeping the pick strictly below it. For example, with MP3 at 44100 the
     * default is 128; if getAudioBitrate returned 96, the target becomes 95 and the list 320…32
     * yields 80.
     */
    private int findBitrateOptionIndex() {
        int defaultBitrate = getDefaultBitrate();
        if (this.processingTask3 != null && defaultBitrate >= this.processingTask3.getAudioBitrate()) {
            defaultBitrate = this.processingTask3.getAudioBitrate() - 1;
        }

        // Fallback when no entry is small enough: the last index, which holds the lowest bitrate.
        int i = this.bitrateOptions.size() - 1;
        for (int i2 = 0; i2 < this.bitrateOptions.size(); i2++) {
            if (Integer.parseInt(this.bitrateOptions.get(i2).getName()) <= defaultBitrate) {
                return i2;
            }
        }
        return i;
    }

    /**
     * Checks every entry whose name equals str case-insensitively and unchecks the rest. Entries
     * matching str2 get the "original" extra text. A null list returns null, and a null str
     * returns the list untouched. The pickers use this to put the previous check back before a
     * reward gate and to re-check the picked entry after an unlock.
     */
    private ArrayList<StreamItem> applySelection(ArrayList<StreamItem> arrayList, String str,
                                                 String str2) {
        if (arrayList == null) {
            return null;
        }
        if (str == null) {
            return arrayList;
        }
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
            arrayList.get(i2).setChecked(isSameValue((arrayList.get(i2) != null ? arrayList.get(i2).getName() : ""), str));
            if (isSameValue((arrayList.get(i2) != null ? arrayList.get(i2).getName() : ""), str2)) {
                arrayList.get(i2).setExtraText(getResources().getString(R.string.original));
            }
        }
        return arrayList;
    }

    /**
     * Free users who cannot add more files and have not unlocked metadata see the reward gate;
     * everyone else goes straight to the editor.
     */
    private View.OnClickListener createMetadataClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the tap while AppHelper reports busy, and marks it busy before acting;
                // every click listener here starts this way.
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                if (!isSubscribed() && !canAddMoreFiles() && !metadataUnlocked) {
                    showRewardGate(getString(R.string.pre_purchase_dialog_pro_metadata),
                            "edit_metadata", RemoteConfigManager.getInstance().isCanRewardedFeature(VideoToAudioActivity.this.asContext()), () -> {
                                metadataUnlocked = true;
                                metadataProBadge.setVisibility(View.GONE);
                                showMetadataEditor();
                            }, null);
                } else {
                    showMetadataEditor();
                }
            }
        };
    }

    /**
     * Locale.US keeps the output fixed, for example "75" becomes "75%".
     */
    private void setVolumeLabel(String str) {
        this.volumeSelector.setText(String.format(Locale.US, "%s%%", str));
    }

    /**
     * Probes the single selected file. A retry is scheduled with adTimeoutMs so that a probe that
     * never reports back can be restarted. retryExtraction calls this method again, which creates
     * a new probe each time.
     */
    private void loadSingleFileInfo() {
        // Resets the counters before a new probe, because retryExtraction can call this again
        // after an earlier attempt.
        this.completedCount = 0;
        this.isBatchMode = false;
        this.audioTrackGroup.setVisibility(View.VISIBLE);
        this.showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        // The retry is armed before the probe exists, so a probe that stalls during creation is
        // still covered by the timeout.
        this.scheduleRetry(true, this.adTimeoutMs);
        // The probe is stored in processingTask3 before processNext runs, because the handler
        // below and later steps read it from that field.
        this.processingTask3 = new MediaProbeProcessor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String str) {
                // All probe results are read in this callback. It calls onProcessingSucceeded,
                // then fills streams, metadata, sample rate and quality from processingTask3.
                // setDefaultSampleRate must run before setSampleRateText, and getQualityOptions
                // before setQualityText, because those calls fill the fields being displayed.
                super.onFailure(str);
                VideoToAudioActivity.this.isBatchMode = true;
                VideoToAudioActivity.this.onProcessingSucceeded();
                VideoToAudioActivity.this.hideLoading();
                VideoToAudioActivity.this.loadAudioStreams();
                VideoToAudioActivity.this.loadMetadata();
                VideoToAudioActivity.this.setDefaultSampleRate();
                VideoToAudioActivity.this.getQualityOptions();
                VideoToAudioActivity.this.setSampleRateText(VideoToAudioActivity.this.sampleRate);
                VideoToAudioActivity.this.setBitrateText(VideoToAudioActivity.this.bitrate);
                VideoToAudioActivity.this.setQualityText(VideoToAudioActivity.this.quality);
                // With no audio stream, the callback's message is reported through
                // FileExtractionReporter under the VIDEO_TO_AUDIO processor name.
                if (!VideoToAudioActivity.this.processingTask3.hasAudio()) {
                    FileExtractionReporter.getInstance()
                            .reportNoStreamError(VideoToAudioActivity.this, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO.toString(), str);
                }
            }
        });
        // The preview starts on inputUri, which initDefaults or startEncoding set before calling
        // here.
        this.playUri(this.inputUri);
        this.processNext();
    }

    /**
     * On confirm, findSelectedOption gives the picked name and index. For a pro format that
     * differs from the file's own, the old check is restored before the gate. The unlock callback
     * then clears every pro flag and re-checks the picked index. Every other pick is applied at
     * once.
     */
    private View.OnClickListener createFormatClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog formatFragment = new BottomListDialog();
                Bundle createPickerArgs = VideoToAudioActivity.this.createPickerArgs(
                        VideoToAudioActivity.this.getResources().getString(R.string.format_txt));
                createPickerArgs.putSerializable("data", VideoToAudioActivity.this.getFormatOptions());
                formatFragment.setArguments(createPickerArgs);
                formatFragment.setListener(new OptionPickerListener() {
                    @Override
                    public boolean onDeleteModeChanged(boolean z) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType streamOperationType) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> arrayList) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> formatOptions) {
                        // The Pair is raw, so both parts are cast. The name is null when nothing
                        // is checked, because findSelectedOption then returns (null, 0).
                        Pair selection = VideoToAudioActivity.this.findSelectedOption(formatOptions);
                        String format = (String) selection.getFirst();
                        int pos = (int) selection.getSecond();
                        String originalFormat = VideoToAudioActivity.this.getFileNameFor(
                                VideoToAudioActivity.this.fileBaseName);
                        if (VideoToAudioActivity.this.isProFormat(format) && !format.equals(originalFormat)) {
                            VideoToAudioActivity.this.applySelection(formatOptions, VideoToAudioActivity.this.selectedFormat, null);
                            VideoToAudioActivity.this.showRewardGate(getString(R.string.pre_purchase_dialog_pro_format),
                                "output_format", RemoteConfigManager.getInstance().isCanRewardedFeature(VideoToAudioActivity.this.asContext()), () -> {
                                VideoToAudioActivity.this.formatUnlocked = true;
                                for (StreamItem streamItem : formatOptions) {
                                    streamItem.setPro(false);
                                }
                                VideoToAudioActivity.this.applySelection(formatOptions, formatOptions.get(pos).getName(), null);
                                VideoToAudioActivity.this.applyFormatSelection(formatOptions, format);
                            }, null);
                            return;
                        }
                        VideoToAudioActivity.this.applyFormatSelection(formatOptions, format);
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamOperationType) {
                        return 0;
                    }
                });
                // The dialog is shown only while AppHelper reports the context as alive.
                if (AppHelper.isContextAlive(VideoToAudioActivity.this.asContext(), null)) {
                    formatFragment.show(VideoToAudioActivity.this.getSupportFragmentManager(), "FORMAT_FRAGMENT");
                }
            }
        };
    }


    /**
     * An unparsable sampleRate, such as an "Original" label or null, counts as 48000. AC3 always
     * gets 192, MP3 follows getBitrateForSampleRate, and every other format gets 128. For example,
     * MP3 at "22050" gives 64, while MP3 with "Original" gives 128.
     */
    private int getDefaultBitrate() {
        int i;
        try {
            i = Integer.parseInt(this.sampleRate);
        } catch (Exception unused) {
            i = 48000;
        }
        switch (BaseProcessor.parseAudioFormat(this.selectedFormat)) {
            case AC3:
                return 192;
            case MP3:
                return getBitrateForSampleRate(i);
            default:
                return 128;
        }
    }

    /**
     * Only the lowercase "ac3" matches, because equals is case-sensitive. refreshSampleRateOptions
     * uses the result as the lowest allowed sample rate: 32000 in VBR or with no encoding type,
     * 24000 otherwise. The value -1 lets every rate through.
     */
    private int getMinBitrateForCodec() {
        String str = this.selectedFormat;
        if (str != null && str.equals("ac3")) {
            EncodingType encodingType = this.encodingType;
            return (encodingType == null || encodingType == EncodingType.VBR) ? 32000 : 24000;
        }
        return -1;
    }

    /**
     * Rebuilt when missing or empty, so the bitrate dialog always has entries for the current
     * format and sample rate.
     */
    private ArrayList<StreamItem> getBitrateOptions() {
        if (this.bitrateOptions == null || this.bitrateOptions.isEmpty()) {
            refreshBitrateOptions();
        }
        return this.bitrateOptions;
    }

    /**
     * Built once from getAudioFormats, which must return at least one entry. The entry matching
     * selectedFormat is checked, case-insensitively; if none matches, the first one is.
     */
    private ArrayList<StreamItem> getFormatOptions() {
        if (this.formatOptions == null) {
            this.formatOptions = new ArrayList<>();
            for (String str : getAudioFormats()) {
                this.formatOptions.add(new StreamItem(str, false));
            }
            Iterator<StreamItem> it = this.formatOptions.iterator();
            boolean z2 = false;
            while (it.hasNext()) {
                StreamItem next = it.next();
                // z2 stops the loop after the first match, so at most one entry is checked even if
                // two names differ only in case.
                if (!z2 && isSameValue(this.selectedFormat, next.getName())) {
                    next.setChecked(true);
                    z2 = true;
                }
            }
            if (!z2) {
                this.formatOptions.get(0).setChecked(true);
            }
        }
        return this.formatOptions;
    }

    /**
     * Built once with levels "0" to "9". "0" is pre-checked with the high-quality hint, "5"
     * carries the medium hint and "9" the low hint. quality is set to "0" only on this first
     * build; later calls return the cached list without touching quality.
     */
    private ArrayList<StreamItem> getQualityOptions() {
        if (this.qualityOptions == null) {
            this.qualityOptions = new ArrayList<>();
            for (int i2 = 0; i2 < 10; i2++) {
                if (i2 == 0) {
                    ArrayList<StreamItem> arrayList = this.qualityOptions;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(" ( ");
                    stringBuilder.append(getString(R.string.high_quality_hint));
                    stringBuilder.append(" )");
                    arrayList.add(new StreamItem(String.valueOf(i2), "", "", true, stringBuilder.toString()));
                } else if (i2 == 5) {
                    ArrayList<StreamItem> arrayList2 = this.qualityOptions;
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append(" ( ");
                    stringBuilder2.append(getString(R.string.medium_quality_hint));
                    stringBuilder2.append(" )");
                    arrayList2.add(new StreamItem(String.valueOf(i2), "", "", false, stringBuilder2.toString()));
                } else if (i2 == 9) {
                    ArrayList<StreamItem> arrayList3 = this.qualityOptions;
                    StringBuilder stringBuilder3 = new StringBuilder();
                    stringBuilder3.append(" ( ");
                    stringBuilder3.append(getString(R.string.low_quality_hint));
                    stringBuilder3.append(" )");
                    arrayList3.add(new StreamItem(String.valueOf(i2), "", "", false, stringBuilder3.toString()));
                } else {
                    this.qualityOptions.add(new StreamItem(String.valueOf(i2)));
                }
            }
            // This first-build assignment lets initDefaults and the probe callback show "0" on the
            // quality label without a separate step.
            this.quality = this.qualityOptions.get(0).getName();
        }
        return this.qualityOptions;
    }

    /**
     * Like getBitrateOptions, this rebuilds from the current format when the cache is missing or
     * empty.
     */
    private ArrayList<StreamItem> getSampleRateOptions() {
        if (this.sampleRateOptions == null || this.sampleRateOptions.isEmpty()) {
            refreshSampleRateOptions();
        }
        return this.sampleRateOptions;
    }

    /**
     * The confirmed list and its checked name replace qualityOptions and quality through
     * applyQualitySelection; this picker has no gate.
     */
    private View.OnClickListener createQualityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) {
                    return;
                }
                AppHelper.markBusy();
                BottomListDialog qualityFragment = new BottomListDialog();
                Bundle createPickerArgs = VideoToAudioActivity.this.createPickerArgs(
                        VideoToAudioActivity.this.getResources().getString(R.string.quality));
                createPickerArgs.putSerializable("data", VideoToAudioActivity.this.getQualityOptions());
                qualityFragment.setArguments(createPickerArgs);
                qualityFragment.setListener(new OptionPickerListener() {
                    @Override
                    public boolean onDeleteModeChanged(boolean z) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType streamOperationType) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> arrayList) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> qualityOptions) {
                        VideoToAudioActivity.this.applyQualitySelection(qualityOptions,
                                (String) VideoToAudioActivity.this.findSelectedOption(qualityOptions).getFirst());
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamOperationType) {
                        return 0;
                    }
                });
                if (AppHelper.isContextAlive(VideoToAudioActivity.this.asContext(), null)) {
                    qualityFragment.show(VideoToAudioActivity.this.getSupportFragmentManager(), "QUALITY_FRAGMENT");
                }
            }
        };
    }

    /**
     * Null means keep the source rate. It is returned when sampleRate is the "Original" text or
     * equals the probed rate. For example, with a probed 44100, picking 44100 gives null and
     * picking 22050 gives "22050".
     */
    private String getCustomSampleRate() {
        if (isSameValue(this.sampleRate, getString(R.string.original)) || isSameValue(this.sampleRate, this.originalSampleRate)) {
            return null;
        }
        return this.sampleRate;
    }

    /**
     * Picking the original rate, either the "Original" entry or the probed value, is always
     * allowed. Any other rate from a free user who cannot add more files and has not unlocked goes
     * through the reward gate.
     */
    private View.OnClickListener createSampleRateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog sampleRateFragment = new BottomListDialog();
                Bundle createPickerArgs = VideoToAudioActivity.this.createPickerArgs(
                        VideoToAudioActivity.this.getResources().getString(R.string.sample_rate));
                createPickerArgs.putSerializable("data", VideoToAudioActivity.this.getSampleRateOptions());
                sampleRateFragment.setArguments(createPickerArgs);
                sampleRateFragment.setListener(new OptionPickerListener() {
                    @Override
                    public boolean onDeleteModeChanged(boolean z) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType streamOperationType) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> arrayList) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> sampleRateOptions) {
                        Pair selection = VideoToAudioActivity.this.findSelectedOption(sampleRateOptions);
                        final String sr = (String) selection.getFirst();
                        final int pos = (int) selection.getSecond();
                        if (!VideoToAudioActivity.this.isSubscribed() && !VideoToAudioActivity.this.canAddMoreFiles() && !VideoToAudioActivity.this.sampleRateUnlocked
                                && !VideoToAudioActivity.this.isSameValue(sr, VideoToAudioActivity.this.getString(R.string.original))
                                && !VideoToAudioActivity.this.isSameValue(sr, VideoToAudioActivity.this.originalSampleRate)) {
                            // Puts the check back on the current sampleRate, so the list keeps the
                            // old value if the gate is dismissed without a reward.
                            VideoToAudioActivity.this.applySelection(sampleRateOptions, VideoToAudioActivity.this.sampleRate, null);
                            VideoToAudioActivity.this.showRewardGate(getString(R.string.premium_sample_rate_selection),
                                "audio_sample_rate", RemoteConfigManager.getInstance().isCanRewardedFeature(VideoToAudioActivity.this.asContext()), () -> {
                                VideoToAudioActivity.this.sampleRateUnlocked = true;
                                VideoToAudioActivity.this.sampleRateProBadge.setVisibility(View.GONE);
                                // After the unlock, the entry picked in the dialog is checked
                                // again by its saved index and then applied.
                                VideoToAudioActivity.this.applySelection(sampleRateOptions, sampleRateOptions.get(pos).getName(), null);
                                VideoToAudioActivity.this.applySampleRateSelection(sampleRateOptions, sr);
                            }, null);
                        } else {
                            VideoToAudioActivity.this.applySampleRateSelection(sampleRateOptions, sr);
                        }
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamOperationType) {
                        return 0;
                    }
                });
                if (AppHelper.isContextAlive(VideoToAudioActivity.this.asContext(), null)) {
                    sampleRateFragment.show(VideoToAudioActivity.this.getSupportFragmentManager(), "SAMPLE_RATE_FRAGMENT");
                }
            }
        };
    }

    /**
     * Zero when the selected list is missing. The metadata editor, the sample-rate list and the
     * quota check all use this count.
     */
    private int getMediaCount() {
        return this.selectedFiles != null ? this.selectedFiles.size() : 0;
    }

    /**
     * The setup order matters: the views looked up here are written to by initDefaults, which runs
     * after this from loadMediaFiles.
     */
    private void initViews() {
        this.cutterLayout = findViewById(R.id.cutterUi);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.formatSelector = findViewById(R.id.tv_format_selector);
        this.audioTrackSelector = findViewById(R.id.tv_audio_track_selector);
        this.sampleRateSelector = findViewById(R.id.tv_sample_rate_selector);
        this.volumeSelector = findViewById(R.id.tv_volume_selector);
        this.volumeSeekBar = findViewById(R.id.volume_seekbar);
        this.bitrateSelector = findViewById(R.id.tv_bitrate_selector);
        this.qualitySelector = findViewById(R.id.tv_quality_selector);
        this.metadataSelector = findViewById(R.id.tv_metadata_selector);
        this.sampleRateProBadge = findViewById(R.id.sample_rate_pro);
        this.metadataProBadge = findViewById(R.id.edit_metadata_pro);
        // Both badges start visible only for users who are not subscribed and cannot add more
        // files. Later code only hides them.
        this.sampleRateProBadge.setVisibility(!isSubscribed() && !canAddMoreFiles() ? View.VISIBLE : View.GONE);
        this.metadataProBadge.setVisibility(isSubscribed() || canAddMoreFiles() ? View.GONE : View.VISIBLE);

        this.encodingGroup = findViewById(R.id.rg_encoding_type);
        this.convertButton2 = findViewById(R.id.convert_btn);
        this.cbrButton = findViewById(R.id.rb_cbr);
        RadioButton vbrButton = findViewById(R.id.rb_vbr);

        this.audioTrackGroup = findViewById(R.id.grp_audio_track);
        this.compressGroup = findViewById(R.id.compress_group);
        this.bitrateGroup = findViewById(R.id.bitrate_group);
        this.qualityGroup = findViewById(R.id.quality_group);
        this.compressSwitch = findViewById(R.id.compress_switch);

        this.formatSelector.setOnClickListener(createFormatClickListener());
        this.audioTrackSelector.setOnClickListener(createAudioTrackClickListener());
        this.sampleRateSelector.setOnClickListener(createSampleRateClickListener());
        this.volumeSelector.setOnClickListener(createVolumeClickListener());
        this.volumeSeekBar.setOnSeekBarChangeListener(createVolumeSeekListener());
        this.bitrateSelector.setOnClickListener(createBitrateClickListener());
        this.qualitySelector.setOnClickListener(createQualityClickListener());
        this.metadataSelector.setOnClickListener(createMetadataClickListener());

        this.compressSwitch.setOnCheckedChangeListener(createCompressSwitchListener());
        // This activity's onCheckedChanged and onClick overrides handle the encoding radios and
        // the convert button.
        this.encodingGroup.setOnCheckedChangeListener(this);
        this.convertButton2.setOnClickListener(this);
        // The action bar title is best-effort; a missing action bar is ignored.
        try {
            getSupportActionBar().setTitle(fileBaseName);
        } catch (Exception unused) {
        }
        // Set last, so updateProBadges and onResume do nothing until every badge view has been
        // looked up.
        this.isInitialized = true;
    }

    /**
     * Returns the first checked entry's name and index. A null list, or no checked entry, gives
     * (null, 0), so callers indexing by the second part get 0.
     */
    private Pair<String, Integer> findSelectedOption(ArrayList<StreamItem> arrayList) {
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).isChecked()) {
                    return new Pair<>(arrayList.get(i).getName(), i);
                }
            }
        }
        return new Pair<>(null, 0);
    }

    /**
     * The label only toggles the seek bar's visibility; the value comes from the seek bar
     * listener.
     */
    private View.OnClickListener createVolumeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                VideoToAudioActivity.this.volumeSeekBar.setVisibility(
                        VideoToAudioActivity.this.volumeSeekBar.getVisibility() == View.VISIBLE
                                ? View.GONE : View.VISIBLE);
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener createVolumeSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                // Every progress step, whether from the user or from code, updates volume and the
                // label, for example 75 gives "75%". The range comes from the layout.
                VideoToAudioActivity.this.setVolume(String.valueOf(i));
            }
        };
    }

    /**
     * Hides both the single-file cutter and the multi-file list when remote config turns the
     * player off.
     */
    private void hideCutterUi2() {
        this.cutterLayout.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null processingTask3, so it runs only from the probe callback. Old checks are
     * cleared, the first stream is checked, and the label and selectedAudioTrack are refreshed
     * from that.
     */
    private void loadAudioStreams() {
        this.hasAudioStreams = this.processingTask3.hasAudio();
        this.audioStreams = this.processingTask3.getAudioStreams();
        Iterator<StreamItem> it = this.audioStreams.iterator();
        while (it.hasNext()) {
            it.next().setChecked(false);
        }
        if (!this.audioStreams.isEmpty()) {
            this.audioStreams.get(0).setChecked(true);
        }
        updateAudioTrackLabel(this.audioStreams);
    }

    private void loadMetadata() {
        // With no probe, which is the case for several files, a new Metadata2 is used instead.
        this.metadata = this.processingTask3 == null ? new Metadata2() : this.processingTask3.getMediaInfo();
    }

    private void observeUserType4() {
        // Observes with the activity as lifecycle owner, so badge updates stop when it is
        // destroyed.
        User.instance.observe(this, type -> this.updateProBadges(type));
    }

    private void setDefaultFormat() {
        // The enum name is uppercase, for example "MP3"; startConversion and onPendingResult
        // lowercase it for the file extension.
        this.selectedFormat = FileFormat.MP3.name();
        setFormatText(this.selectedFormat);
    }

    private void setDefaultSampleRate() {
        // Without a probe the literal "Original" is used for both fields. That value does not
        // parse as a number, so bitrate defaults fall back to their non-numeric path.
        String str = this.processingTask3 == null ? "Original" : this.processingTask3.getSampleRateText();
        this.originalSampleRate = str;
        this.sampleRate = str;
    }

    private void setDefaultVolume() {
        this.volume = "100";
        setVolumeLabel("100");
    }

    /**
     * FLAC and WAV cannot be compressed, compared case-insensitively. A null format counts as
     * compressible.
     */
    private boolean canCompress() {
        return this.selectedFormat == null || !(this.selectedFormat.equalsIgnoreCase("flac") ||
                this.selectedFormat.equalsIgnoreCase("wav"));
    }

    private boolean isProFormat(String str) { return false; }

    /**
     * A case-insensitive match that is safe with null: null equals only null.
     */
    private boolean isSameValue(String str, String str2) {
        return str == null ? str2 == null : str.equalsIgnoreCase(str2);
    }

    // ── Pro unlock handling ───────────────────────────────────────────────────

    private void updateProBadges(User.Type type) {
        // Does nothing before initViews has run. It only hides badges and never shows them again.
        if (!this.isInitialized) return;
        if (isSubscribed() || this.sampleRateUnlocked || canAddMoreFiles()) {
            if (this.sampleRateProBadge != null) this.sampleRateProBadge.setVisibility(View.GONE);
        }
        if (isSubscribed() || this.metadataUnlocked || canAddMoreFiles()) {
            if (this.metadataProBadge != null) this.metadataProBadge.setVisibility(View.GONE);
        }
    }

    private void updateAudioTrackLabel(ArrayList<StreamItem> arrayList) {
        // When nothing is checked, index 0 is used, so a non-empty list still resolves to its
        // first stream.
        Pair<String, Integer> findSelectedOption = findSelectedOption(arrayList);
        int intValue = findSelectedOption.getSecond();
        this.selectedAudioTrack = intValue < arrayList.size() ? arrayList.get(intValue) : null;
        // The label is 1-based, for example index 1 shows "Audio 2". An empty list shows the
        // "none" text and leaves selectedAudioTrack null.
        setAudioTrackText(this.selectedAudioTrack == null ? getString(R.string.none) : "Audio " + (intValue + 1));
    }

    private void applyBitrateSelection(ArrayList<StreamItem> arrayList, String str) {
        // Keeps the dialog's list so the next bitrate dialog reopens with the same check.
        this.bitrateOptions = arrayList;
        this.bitrate = str;
        setBitrateText(str);
    }

    private void selectCbrMode() {
        this.encodingType = EncodingType.CBR;
        // CBR bitrates depend on the current format and sample rate, so the list and default are
        // rebuilt on each switch to CBR.
        refreshBitrateOptions();
        updateEncodingGroups();
    }

    private void showMetadataEditor() {
        FirebaseAnalytics.getInstance(asContext()).logEvent("VIDEO_TO_AUDIO_EDIT_METADATA", new Bundle());
        // The second argument is applyMetadata, but only when the count is not 1. The third is
        // true only when several files are selected.
        MetadataEditFragment editor = MetadataEditFragment.newInstance(this.metadata, applyMetadata && getMediaCount() != 1, getMediaCount() > 1);
        editor.setListener(new MetadataEditFragment.MetadataEditListener() {
            @Override
            public void onCancel() { editor.dismiss(); }
            @Override
            public void onSave(Metadata2 metadata2, boolean z) {
                VideoToAudioActivity.this.applyMetadata = z;
                VideoToAudioActivity.this.metadata = metadata2;
                editor.dismiss();
            }
        });
        // The editor is not shown after the state is saved, because FragmentManager rejects a
        // commit once the activity has saved its state.
        if (AppHelper.isContextAlive(asContext(), null) && !this.getSupportFragmentManager().isStateSaved()) {
            editor.show(getSupportFragmentManager(), "METADATA_FRAGMENT");
        }
    }

    private void applyFormatSelection(ArrayList<StreamItem> arrayList, String str) {
        this.formatOptions = arrayList;
        this.selectedFormat = str;
        setFormatText(str);
        // Outside SIMPLE mode, a FLAC or WAV pick shows the dialog and hides the compress group,
        // while a compressible pick shows it again. SIMPLE mode leaves the group alone.
        if (this.encodingType != EncodingType.SIMPLE && !canCompress()) {
            AppHelper.showMessageDialog(asContext(), asContext().getString(R.string.attention), asContext().getString(R.string.compression_unavailable_acon), false, null);
            setCompressVisible(false);
        } else if (this.encodingType != EncodingType.SIMPLE) {
            setCompressVisible(true);
        }
        // Always runs last, because each format has its own sample-rate table and bounds. In CBR
        // mode this also rebuilds the bitrates.
        refreshSampleRateOptions();
    }

    private void applyQualitySelection(ArrayList<StreamItem> arrayList, String str) {
        this.qualityOptions = arrayList;
        this.quality = str;
        setQualityText(str);
    }

    private void applySampleRateSelection(ArrayList<StreamItem> arrayList, String str) {
        this.sampleRateOptions = arrayList;
        this.sampleRate = str;
        // OGG and MP3 bitrates depend on the rate, so the bitrate list is rebuilt unless in SIMPLE
        // mode.
        setSampleRateText(str);
        if (this.encodingType != EncodingType.SIMPLE)
            refreshBitrateOptions();
    }

    private void selectVbrMode() {
        this.encodingType = EncodingType.VBR;
        // Going to VBR always resets quality to the first option, "0", and builds the list if
        // needed.
        this.quality = getQualityOptions().get(0).getName();
        updateEncodingGroups();
    }

    private void setVolume(String str) {
        this.volume = str;
        setVolumeLabel(str);
    }

    /**
     * With the switch off, ProcessingInfo gets null bitrate and quality and the SIMPLE encoding
     * type.
     */
    private void clearEncodingSettings() {
        this.bitrate = null;
        this.quality = null;
        this.encodingType = EncodingType.SIMPLE;
    }


    private void loadMediaFiles() {
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        MediaInfoLoader mediaInfoLoader = new MediaInfoLoader();
        mediaInfoLoader.setCallback(new MediaInfoLoader.MediaInfoCallback() {
            @Override
            public void onLoaded(ArrayList<FilterOption> arrayList) {
                // The first loaded file becomes the current one; the code relies on onLoaded
                // getting a non-empty list.
                VideoToAudioActivity.this.selectedFile = arrayList.get(0);
                VideoToAudioActivity.this.selectedFiles = arrayList;
                // The superclass UI runs first, then the views here, the batch views and the
                // defaults, because initDefaults writes to labels found by initViews.
                VideoToAudioActivity.super.initUi();
                VideoToAudioActivity.this.initViews();
                VideoToAudioActivity.this.bindBatchViews();
                VideoToAudioActivity.this.initDefaults();
                RemoteConfigManager config = RemoteConfigManager.getInstance();
                // Remote config can hide the player. Otherwise one file shows the cutter and
                // several files show the list.
                if (!config.isCanShowPlayerInVideoToAudio(VideoToAudioActivity.this.asContext())) {
                    VideoToAudioActivity.this.hideCutterUi2();
                } else if (VideoToAudioActivity.this.getSelectedFiles().size() == 1) {
                    VideoToAudioActivity.this.showCutterUi();
                } else {
                    VideoToAudioActivity.this.showRecyclerView();
                }
            }

            @Override
            public void onError(Throwable th) {
                FirebaseCrashlytics.getInstance().recordException(th);
                VideoToAudioActivity.this.hideLoading();
                VideoToAudioActivity activity = VideoToAudioActivity.this;
                // A load error leaves nothing to convert. The dialog's positive button closes the
                // activity, and its negative button does nothing.
                AppHelper.showMessageDialog(
                        activity,
                        activity.getString(R.string.attention),
                        activity.getString(R.string.no_file_selected_error_msg),
                        false,
                        new DialogCallback() {
                            @Override
                            public void onPositive() {
                                VideoToAudioActivity.this.finish();
                            }

                            @Override
                            public void onNegative() {
                            }
                        });
            }
        });
        mediaInfoLoader.load(this);
    }

    /**
     * The supported table is ascending, so it is added in reverse to give a descending list, for
     * example 320 … 32. For MP3 at 44100 with no probe bitrate below 128, the pick is index 5,
     * "128", which is checked and copied into bitrate.
     */
    private void refreshBitrateOptions() {
        this.bitrateOptions = new ArrayList<>();
        int[] supportedBitrates = getSupportedBitrates();
        for (int i = supportedBitrates.length - 1; i >= 0; i--) {
            this.bitrateOptions.add(new StreamItem(String.valueOf(supportedBitrates[i])));
        }
        int findBitrateOptionIndex = findBitrateOptionIndex();
        this.bitrateOptions.get(findBitrateOptionIndex).setChecked(true);
        this.bitrate = this.bitrateOptions.get(findBitrateOptionIndex).getName();
        setBitrateText(this.bitrate);
    }

    /**
     * Picks a rate table by format: a wide one for m4a, aac, flac and wav, five values for opus,
     * and nine for everything else. It keeps rates between getMinBitrateForCodec and 500000, then
     * checks one entry and stores it in sampleRate.
     */
    private void refreshSampleRateOptions() {
        boolean z2 = false;
        // A sample-rate floor despite its name. For example, AC3 in VBR keeps only 48000, 44100
        // and 32000; in CBR it also keeps 24000.
        int minBitrateForCodec = getMinBitrateForCodec();
        int[] iArr = this.selectedFormat != null && (this.selectedFormat.equalsIgnoreCase("m4a")
                || this.selectedFormat.equalsIgnoreCase("aac")
                || this.selectedFormat.equalsIgnoreCase("flac")
                || this.selectedFormat.equalsIgnoreCase("wav"))
                ? new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 11025, 12000, 8000}
                : (this.selectedFormat == null || !this.selectedFormat.equalsIgnoreCase("opus"))
                ? new int[]{48000, 44100, 32000, 24000, 22050, 16000, 11025, 12000, 8000}
                : new int[]{48000, 24000, 16000, 12000, 8000};
        this.sampleRateOptions = new ArrayList<>();
        // With several files, a pre-checked "Original" entry comes first, and z2 stops any probed
        // rate from also being checked.
        if (getMediaCount() > 1) {
            this.sampleRateOptions.add(new StreamItem(getString(R.string.original), "", "", true, ""));
            z2 = true;
        }
        for (int i : iArr) {
            if (i >= minBitrateForCodec && i <= 500000) {
                StreamItem streamItem = new StreamItem(String.valueOf(i));
                // For one file, the entry equal to the probed rate is checked, labelled as
                // original and becomes sampleRate.
                if (!z2 && isSameValue(this.originalSampleRate, String.valueOf(i))) {
                    this.sampleRate = String.valueOf(i);
                    streamItem.setChecked(true);
                    streamItem.setAppendText(getString(R.string.original));
                    z2 = true;
                }
                this.sampleRateOptions.add(streamItem);
            }
        }
        // With no match, the first entry is used. For example, opus with a probed 44100 has no
        // 44100 entry, so 48000 is picked.
        if (!z2) {
            this.sampleRate = this.sampleRateOptions.get(0).getName();
            this.sampleRateOptions.get(0).setChecked(true);
        }
        setSampleRateText(this.sampleRate);
        // Bitrates are rebuilt only in CBR mode for compressible formats, since the OGG and MP3
        // tables depend on the new rate.
        if (canCompress() && this.encodingType == EncodingType.CBR) {
            refreshBitrateOptions();
        }
    }

    private void showCutterUi() {
        this.cutterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the purchase prompt; z says whether the rewarded option is offered. A cancel posts the
     * optional dismiss runnable to a Handler on the current looper. Choosing the ad hands the
     * unlock runnable to rewardedAdManager before the ad is shown.
     */
    private void showRewardGate(String str, String str2, boolean z, Runnable onUnlockRunnable, Runnable onDismissalRunnable) {
        showPurchasePrompt(z, false, true, str, "", str2, new RewardCallback() {
            @Override
            public void onCancel() {
                if (onDismissalRunnable != null) {
                    new Handler().post(onDismissalRunnable);
                }
            }

            @Override
            public void onWatchAd() {
                VideoToAudioActivity.this.rewardedAdManager.setRewardAction(onUnlockRunnable);
                VideoToAudioActivity.this.rewardedAdManager.showAd(VideoToAudioActivity.this.asContext());
            }
        });
    }

    private View.OnClickListener createAudioTrackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog audioStreamFragment = new BottomListDialog();
                Bundle createPickerArgs = VideoToAudioActivity.this.createPickerArgs(
                        VideoToAudioActivity.this.getResources().getString(R.string.audio_streams_txt));
                createPickerArgs.putBoolean("showTitleAndLanguage", true);
                // Passes audioStreams itself, which stays null until a probe has run.
                createPickerArgs.putSerializable("data", VideoToAudioActivity.this.audioStreams);
                audioStreamFragment.setArguments(createPickerArgs);
                audioStreamFragment.setListener(new OptionPickerListener() {
                    @Override
                    public boolean onDeleteModeChanged(boolean z) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType streamOperationType) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> arrayList) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> audioStreams) {
                        // Confirming refreshes both the label and selectedAudioTrack from the
                        // returned list.
                        VideoToAudioActivity.this.updateAudioTrackLabel(audioStreams);
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamOperationType) {
                        return 0;
                    }
                });
                if (AppHelper.isContextAlive(VideoToAudioActivity.this.asContext(), null)) {
                    audioStreamFragment.show(VideoToAudioActivity.this.getSupportFragmentManager(), "SAMPLE_RATE_FRAGMENT");
                }
            }
        };
    }

    private void startConversion(String outName) {
        this.showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));
        if (this.inputUri != null) {
            isSubscribed();
            ProcessorsFactory.ProcessorType processorType = ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO;
            // The extension is the lowercased format, for example "MP3" gives ".mp3". The music
            // directory is prefixed when there is no persisted URI access.
            this.outputFilePath = FileHelper.buildOutputPath(processorType, outName, "." + this.selectedFormat.toLowerCase(Locale.US));
            if (!FileHelper.hasPersistedUriAccess(asContext())) {
                this.outputFilePath = AppConstants.musicDir + this.outputFilePath;
            }
            initProcessorsFactory();
            // The conversion runs on a processor built by the factory as MULTI_THREADED_PROCESSOR,
            // not on the probe.
            this.processor = this.processorsFactory.create(ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
            try {
                ProcessingInfo processingInfo = new ProcessingInfo(
                        this.inputUri,
                        this.outputFilePath,
                        outName,
                        this.selectedAudioTrack,
                        this.bitrate,
                        this.quality,
                        this.encodingType,
                        processorType,
                        this.durationMs.longValue(),
                        this.processingTask3 != null ? this.processingTask3.getProbeOutput() : null
                );
                processingInfo.setInputFileSize(getSelectedFiles().get(0).getSize());
                processingInfo.setInputFilePath(getFullPath(getSelectedFiles().get(0)));
                processingInfo.setSampleRate(getCustomSampleRate());
                processingInfo.setVolumePercentage(this.volume);
                // Metadata is attached only while applyMetadata is false.
                processingInfo.setMetadata(applyMetadata ? null : metadata);
                boolean isProcessPendingToStart = AppPrefs.isProcessPendingToStart(asContext());
                // The start is delayed only for FREE users with no pending start stored in prefs,
                // when remote config allows an interstitial before processing. The "skip on
                // reward" flag on first launch also prevents the delay.
                if (User.instance.getType() == User.Type.FREE && !isProcessPendingToStart && !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext()) && AppConstants.isFirstLaunch) && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(asContext())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("EVENT_STATE", "Queued");
                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
                    // The stored pending flag makes the next attempt skip this branch, and
                    // pendingAction holds the start so it runs later rather than now.
                    AppPrefs.setProcessPendingToStart(asContext(), true);
                    this.processingStarted = false;
                    this.pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            VideoToAudioActivity.this.processingStarted = true;
                            VideoToAudioActivity.this.startSingleProcessing(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO,
                                    VideoToAudioActivity.this.getSelectedFiles().get(0), processingInfo);
                        }
                    };
                    this.setInterstitialShowing(false);
                    this.tryShowInterstitial();
                    return;
                }
                // Immediate start. The analytics event is logged only if an ad came first;
                // "Watched Rewarded" replaces "Shown Earlier" when both apply, and isFirstLaunch
                // is cleared afterwards.
                this.processingStarted = true;
                this.pendingAction = null;
                Bundle bundle2 = new Bundle();
                bundle2.putString("EVENT_STATE", "Started");
                if (isProcessPendingToStart) {
                    bundle2.putString("AD_STATUS", "Shown Earlier");
                }
                if (AppConstants.isFirstLaunch) {
                    bundle2.putString("AD_STATUS", "Watched Rewarded");
                }
                if (isProcessPendingToStart || AppConstants.isFirstLaunch) {
                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle2);
                }
                AppConstants.isFirstLaunch = false;
                startSingleProcessing(processorType, getSelectedFiles().get(0), processingInfo);
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                if (!isFinishing()) {
                    hideLoading();
                    showErrorMessage(getString(R.string.try_again_msg_on_fail));
                }
            }
        } else {
            hideLoading();
            showMessage(getString(R.string.please_select_file));
        }
    }

    private View.OnClickListener createBitrateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppHelper.isBusy()) return;
                AppHelper.markBusy();
                BottomListDialog bitrateFragment = new BottomListDialog();
                Bundle createPickerArgs = VideoToAudioActivity.this.createPickerArgs(
                        VideoToAudioActivity.this.getResources().getString(R.string.bitrate));
                createPickerArgs.putSerializable("data", VideoToAudioActivity.this.getBitrateOptions());
                bitrateFragment.setArguments(createPickerArgs);
                bitrateFragment.setListener(new OptionPickerListener() {
                    @Override
                    public boolean onDeleteModeChanged(boolean z) {
                        return false;
                    }

                    @Override
                    public void onValueConfirmed(ProcessingInfo.StreamOperationType streamOperationType) {
                    }

                    @Override
                    public int onItemsSelected(ArrayList<StreamItem> arrayList) {
                        return 1;
                    }

                    @Override
                    public void onItemsConfirmed(ArrayList<StreamItem> bitrateOptions) {
                        // The bitrate picker has no gate; the returned list and its checked name
                        // replace the current ones.
                        VideoToAudioActivity.this.applyBitrateSelection(bitrateOptions,
                                (String) VideoToAudioActivity.this.findSelectedOption(bitrateOptions).getFirst());
                    }

                    @Override
                    public int onValueSelected(ProcessingInfo.StreamOperationType streamOperationType) {
                        return 0;
                    }
                });
                if (AppHelper.isContextAlive(VideoToAudioActivity.this.asContext(), null)) {
                    bitrateFragment.show(VideoToAudioActivity.this.getSupportFragmentManager(), "BITRATE_FRAGMENT");
                }
            }
        };
    }

    private void setAudioTrackText(String str) {
        this.audioTrackSelector.setText(str);
    }

    /**
     * An unparsable sampleRate becomes 0 and gets the full list. Otherwise the list depends on the
     * rate, for example 22050 gives 32 to 80 and 8000 gives only 32.
     */
    private int[] getOggBitrates() {
        int parseInt;
        try {
            parseInt = Integer.parseInt(this.sampleRate);
        } catch (Exception unused) {
            parseInt = 0;
        }

        if (parseInt == 8000) {
            return new int[]{32};
        } else if (parseInt == 11025 || parseInt == 12000) {
            return new int[]{32, 48};
        } else if (parseInt == 16000) {
            return new int[]{32, 48, 56, 64, 80, 96};
        } else if (parseInt == 22050 || parseInt == 24000) {
            return new int[]{32, 48, 56, 64, 80};
        } else if (parseInt == 32000) {
            return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160};
        } else if (parseInt == 44100 || parseInt == 48000) {
            return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224};
        } else {
            //for default settings
            return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        }
    }

    private void setBitrateText(String str) {
        this.bitrateSelector.setText(str);
    }

    /**
     * Returns ascending tables in kbps. OGG depends on the sample rate; AC3 reaches 640, OPUS
     * reaches 510, and all others stop at 320.
     */
    private int[] getSupportedBitrates() {
        switch (BaseProcessor.parseAudioFormat(this.selectedFormat)) {
            case OGG:
                return getOggBitrates();
            case AC3:
                return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 448,
                        640};
            case OPUS:
                return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 448,
                        510};
            default:
                return new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        }
    }

    private void setCompressVisible(boolean z) {
        this.compressGroup.setVisibility(z ? View.VISIBLE : View.GONE);
        // When shown, the bitrate and quality groups are also synced to the current encoding type.
        if (z) {
            updateEncodingGroups();
        }
    }

    /**
     * Common arguments for every picker dialog; callers add the "data" list and sometimes extra
     * flags.
     */
    private Bundle createPickerArgs(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("title", str);
        bundle.putBoolean("ismultiple", true);
        bundle.putBoolean("divider", true);
        bundle.putBoolean("endline", false);
        bundle.putBoolean("radiobutton", true);
        return bundle;
    }

    private void setFormatText(String str) {
        this.formatSelector.setText(str);
    }

    private CompoundButton.OnCheckedChangeListener createCompressSwitchListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                if (z) {
                    // If CBR is already checked, setChecked(true) would not change the group's
                    // checked id, so no change event would fire; CBR mode is selected directly
                    // instead. Otherwise checking the button fires onCheckedChanged, which does
                    // it.
                    if (VideoToAudioActivity.this.cbrButton.isChecked()) {
                        VideoToAudioActivity.this.selectCbrMode();
                    } else {
                        VideoToAudioActivity.this.cbrButton.setChecked(true);
                    }
                    if (!VideoToAudioActivity.this.canCompress()) {
                        AppHelper.showMessageDialog(VideoToAudioActivity.this.asContext(), VideoToAudioActivity.this.asContext().getString(R.string.attention), VideoToAudioActivity.this.asContext().getString(R.string.compression_unavailable_acon), false, null);
                        VideoToAudioActivity.this.setCompressVisible(false);
                    } else {
                        VideoToAudioActivity.this.setCompressVisible(true);
                    }
                } else {
                    // Turning compression off hides the group and returns to SIMPLE mode with no
                    // bitrate or quality.
                    VideoToAudioActivity.this.setCompressVisible(false);
                    VideoToAudioActivity.this.clearEncodingSettings();
                }
            }
        };
    }

    private void updateEncodingGroups() {
        // SIMPLE mode matches neither branch, so both groups keep their current visibility.
        if (this.encodingType == EncodingType.CBR) {
            this.bitrateGroup.setVisibility(View.VISIBLE);
            this.qualityGroup.setVisibility(View.GONE);
        } else if (this.encodingType == EncodingType.VBR) {
            this.bitrateGroup.setVisibility(View.GONE);
            this.qualityGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every run starts in SIMPLE mode with MP3 and 100% volume. Several files take their defaults
     * here without a probe; with no probe set, the sample rate is "Original" and the metadata is a
     * new Metadata2. A single file gets its input URI and is probed by loadSingleFileInfo.
     */
    private void initDefaults() {
        this.encodingType = EncodingType.SIMPLE;
        setDefaultFormat();
        setDefaultVolume();
        if (getSelectedFiles().size() > 1) {
            hideLoading();
            getSupportActionBar().setTitle(getString(R.string.video_to_audio));
            loadMetadata();
            setDefaultSampleRate();
            getQualityOptions();
            setSampleRateText(this.sampleRate);
            // In SIMPLE mode bitrate is still null here, so the bitrate label is set to null and
            // shows empty.
            setBitrateText(this.bitrate);
            setQualityText(this.quality);
        } else {
            // inputUri must be set before loadSingleFileInfo, which plays it.
            setInputUri(Uri.parse(getSelectedFiles().get(0).getUri()));
            loadSingleFileInfo();
        }
    }

    private void setQualityText(String str) {
        this.qualitySelector.setText(str);
    }

    private int getBitrateForSampleRate(int i) {
        // Maps the sample rate to an MP3 default: 8000, 11025 and 12000 give 32, 16000 gives 48,
        // 22050 and 24000 give 64, 32000 gives 96, and every other rate, including 44100 and
        // 48000, gives 128.
        return (i == 8000 || i == 11025 || i == 12000) ? 32 : (i == 16000) ? 48 : (i == 22050 || i == 24000) ? 64 : (i == 32000) ? 96 : 128;
    }

    private void setSampleRateText(String str) {
        this.sampleRateSelector.setText(str);
    }

    @Override
    public void onAllDone() {
        // Finishes with success, then runs the success handler.
        super.finishProcessing(true);
        onProcessSuccess();
    }


    @Override
    public void onStatusChanged(ProcessingStatus processingStatus) {
        // Stores the latest status reported by the processor.
        this.processingStatus = processingStatus;
    }

    @Override
    protected void onPendingResult(String str, boolean z) {
        Iterator<FilterOption> it = getSelectedFiles().iterator();
        while (it.hasNext()) {
            FilterOption next = it.next();
            // 46 is '.', so only the last extension is removed, for example "clip.final.mp4" gives
            // "clip.final"; a name without a dot is kept whole.
            int lastIndexOf2 = next.getName().lastIndexOf(46);
            String d2 = next.getName();
            if (lastIndexOf2 != -1) {
                d2 = next.getName().substring(0, lastIndexOf2);
            }
            // When z is true each file keeps its own base name; otherwise the typed name str is
            // used for every file.
            String sanitizeFileName = z ? AppHelper.sanitizeFileName(d2) : AppHelper.sanitizeFileName(str);
            String format = getString(
                    R.string.batch_output_file_name,
                    AppConstants.videoToAudioDir,
                    sanitizeFileName,
                    this.selectedFormat.toLowerCase(Locale.US)
            );
            if (!FileHelper.hasPersistedUriAccess(asContext())) {
                format = AppConstants.musicDir + format;
            }

            // Every file shares the same track, bitrate, quality, encoding and probe output. The
            // duration comes from casting the item to VideoItem, so each selected item must be
            // one.
            ProcessingInfo processingInfo = new ProcessingInfo(
                    Uri.parse(next.getUri()),
                    format,
                    sanitizeFileName,
                    this.selectedAudioTrack,
                    this.bitrate,
                    this.quality,
                    this.encodingType,
                    ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO,
                    ((VideoItem) next).getDuration(),
                    this.processingTask3 != null ? this.processingTask3.getProbeOutput() : null
            );
            processingInfo.setInputFileSize(next.getSize());
            processingInfo.setInputFilePath(getFullPath(next));
            processingInfo.setSampleRate(getCustomSampleRate());
            processingInfo.setVolumePercentage(this.volume);
            processingInfo.setMetadata(applyMetadata ? null : metadata);
            BatchProcess.Builder builder2 = new BatchProcess.Builder();
            builder2.addMediaFile(next);
            builder2.setProcessingInfo(processingInfo);
            builder2.setProcessorType(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            // A process that fails to build is logged and skipped, so the rest of the files are
            // still queued.
            try {
                addBatchProcess(builder2.build(this));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (batchPending) {
            refreshBatchGuide();
        }
    }

    @Override
    protected void startProcessing(String str, boolean z) {
        this.showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));
        // With no queued batch processes and at most one file, the single path derives a base name
        // without extension if needed. It then hands either that name or the typed str to
        // onFileNamed.
        if (BatchProcessManager.getInstance().getProcessCount() <= 0 && this.getSelectedFiles().size() <= 1) {
            if (this.fileBaseName == null) {
                int lastIndexOf = this.getSelectedFiles().get(0).getName().lastIndexOf(46);
                this.fileBaseName = lastIndexOf != -1 ? this.getSelectedFiles().get(0).getName().substring(0, lastIndexOf)
                        : this.getSelectedFiles().get(0).getName();
            }
            String sanitizeFileName = AppHelper.sanitizeFileName(this.fileBaseName);
            onFileNamed(!z ? AppHelper.sanitizeFileName(str) : sanitizeFileName);
            return;
        }
        // Clearing batchPending stops onPendingResult from calling refreshBatchGuide on this path.
        this.batchPending = false;
        this.onPendingResult(str, z);
        boolean isProcessPendingToStart = AppPrefs.isProcessPendingToStart(asContext());
        // This is the same interstitial gate as in startConversion, but the deferred action here
        // opens the batch list.
        if (User.instance.getType() == User.Type.FREE && !isProcessPendingToStart && !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(asContext()) && AppConstants.isFirstLaunch) && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(asContext())) {
            Bundle bundle = new Bundle();
            bundle.putString("EVENT_STATE", "Queued");
            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
            AppPrefs.setProcessPendingToStart(asContext(), true);
            this.processingStarted = false;
            this.pendingAction = new Runnable() {
                @Override
                public void run() {
                    VideoToAudioActivity.this.processingStarted = true;
                    VideoToAudioActivity.this.openBatchList(true);
                }
            };
            this.setInterstitialShowing(false);
            this.tryShowInterstitial();
            return;
        }
        this.processingStarted = true;
        this.pendingAction = null;
        Bundle bundle2 = new Bundle();
        bundle2.putString("EVENT_STATE", "Started");
        if (isProcessPendingToStart) {
            bundle2.putString("AD_STATUS", "Shown Earlier");
        }
        if (AppConstants.isFirstLaunch) {
            bundle2.putString("AD_STATUS", "Watched Rewarded");
        }
        if (isProcessPendingToStart || AppConstants.isFirstLaunch) {
            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle2);
        }
        AppConstants.isFirstLaunch = false;
        openBatchList(true);
    }

    @Override
    public void onFileNamed(String outName) {
        startConversion(outName);
    }

    @Override
    public void startEncoding() {
        // Re-arms batchPending for every convert tap.
        this.batchPending = true;
        if (AppHelper.canProcessWithinQuota(this, getMediaCount())) {
            // A single file that has not been probed is probed here instead of being converted.
            if (getSelectedFiles().size() == 1 && this.processingTask3 == null) {
                this.inputUri = Uri.parse(getSelectedFiles().get(0).getUri());
                loadSingleFileInfo();
            } else if (this.hasAudioStreams || getSelectedFiles().size() > 1) {
                this.processSelectedFile(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO.name().toLowerCase(Locale.US));
            } else {
                showMessage(getResources().getString(R.string.no_audio_error));
            }
        } else {
            // Over quota, the rewarded option requires both remote flags; the non-short-circuit &
            // evaluates both calls.
            showPurchasePrompt(
                    RemoteConfigManager.getInstance().isCanRewardedFeature(this) & RemoteConfigManager.getInstance().isCanRewardBatchProcess(this),
                    true,
                    false,
                    getString(R.string.limit_crossed_msg, BatchProcessManager.getInstance().getProcessCount()),
                    "",
                    "batch_processing",
                    new RewardCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onWatchAd() {
                            FirebaseAnalytics.getInstance(VideoToAudioActivity.this.asContext()).logEvent("BATCH_PROCESS_REWARD_REQUESTED", new Bundle());
                            VideoToAudioActivity.this.rewardedAdManager.setRewardAction(new Runnable() {
                                @Override
                                public void run() {
                                    AppConstants.isProcessing = true;
                                    int activeTaskCount = AppConstants.getActiveTaskCount();
                                    RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
                                    // The reward raises the active task count by the remote-config
                                    // factor and sets the processing flag.
                                    AppConstants.setActiveTaskCount(activeTaskCount + remoteConfigManager.getBatchLimitIncreaseFactor(VideoToAudioActivity.this.asContext()));
                                    FirebaseAnalytics.getInstance(VideoToAudioActivity.this.asContext()).logEvent("BATCH_PROCESS_REWARDED", new Bundle());
                                }
                            });
                            VideoToAudioActivity.this.rewardedAdManager.showAd(VideoToAudioActivity.this.asContext());
                        }
                    }
            );
        }
    }

    @Override
    protected void retryExtraction() {
        // Each retry creates a new probe through loadSingleFileInfo.
        loadSingleFileInfo();
    }

    @Override
    public void onStart2() {
        // Processor start is forwarded to the superclass's start handling.
        super.onProcessStart();
    }

    @Override
    public void onStageReady() {
        // Enables the native ad when the processor reports it is ready.
        super.enableNativeAd(true);
    }

    @Override
    public void onProgress2(float f, String str, String str2) {
        // Progress values and both texts go to the superclass unchanged.
        super.updateProgress(f, str, str2);
    }

    @Override
    public void onBeforeFinish() {
        // Finishes without the success path, unlike onAllDone.
        super.finishProcessing(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Only the two encoding radios are handled; any other id is ignored.
        if (i == R.id.rb_cbr) {
            selectCbrMode();
        } else if (i == R.id.rb_vbr) {
            selectVbrMode();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the convert button starts encoding.
        if (view.getId() == R.id.convert_btn) {
            startEncoding();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // setContentView must come before bindPurchasePrompt and loadMediaFiles, which look up
        // views. The crash keys and reporter resets happen first so they describe this screen.
        super.onCreate(bundle);
        ScreenNavStats.logScreenNavigation(this, "VideoToAudioActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "VideoToAudioActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());
        setContentView(R.layout.activity_video_to_audio);
        this.bindPurchasePrompt();
        this.observeUserType4();
        BugReportManager.getInstance().clearFields();
        FileExtractionReporter.getInstance().reset();
        // The rest of the setup happens in loadMediaFiles' onLoaded callback.
        this.loadMediaFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_faq_screen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_open_faq) {
            AppHelper.showFaqPage(this);
        }
        // The FAQ item is handled here, and every item is still passed to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(this, "VideoToAudioActivity");
        // Repeats the badge hiding from updateProBadges, so a subscription or unlock gained while
        // the screen was in the background is shown on return.
        if (!isInitialized) return;
        if (isSubscribed() || sampleRateUnlocked || canAddMoreFiles()) {
            if (sampleRateProBadge != null) sampleRateProBadge.setVisibility(View.GONE);
        }
        if (isSubscribed() || metadataUnlocked || canAddMoreFiles()) {
            if (metadataProBadge != null) metadataProBadge.setVisibility(View.GONE);
        }
    }
}
