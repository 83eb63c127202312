package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentTransaction;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.MediaProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.common.FetchResult;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.usecase.fetch.UriFileFetcher;
import com.brarazo.mediapicker.output.FileSource;

import app.about.BottomListDialog;
import app.about.SaveProfileFragment;
import app.pritedor.ConversionOptionsDialog;
import app.dialogutils.AppHelper;
import app.dialogutils.DialogCallback;
import app.dialogutils.codec.CodecCatalog;
import app.dialogutils.codec.CodecLookup;
import app.listeners.OptionPickerListener;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen that probes the chosen video, then lets the user pick the format, flip, subtitles and
 * quality. Premium choices are gated behind a subscription or a rewarded ad, and saved conversion
 * profiles are edited in a fragment.
 */
public class VideoConverterActivity extends AbstractProcessingActivity implements MediaProcessor.ProcessingListener, ConversionOptionsDialog.ConversionListener, SaveProfileFragment.SaveProfileListener {
    TextView sizeText;
    TextView resolutionText;
    TextView frameRateText;
    TextView bitrateText;
    TextView durationText;
    TextView channelsText;
    private String selectedFrameRate;
    TextView flipPremiumLabel;
    Group advancedOptionsGroup;
    private int frameRate;
    LinearLayout audioOptionsLayout;
    ArrayList<ConversionSettings> profiles;
    ArrayList<StreamItem> audioStreams;
    ArrayList<StreamItem> subtitleStreams;
    ArrayList<StreamItem> videoStreams;
    ActivityResultLauncher<String[]> documentPickerLauncher;
    private CheckBox highQualityCheck;
    private SwitchCompat compressSwitch;
    private boolean hasAdvancedOptionsChanged;
    private String languageCode;
    private Uri coverUri;
    private Uri inputUri2;
    public String inputFilePath;
    private String selectedResolution;
    public String outputFilePath;
    private int rotation;
    public String outputExtension;
    private SeekBar qualityBar;
    private SeekBar bitrateSeekBar;
    TextView formatText;
    TextView codecTextView;
    TextView removeButtonText;
    private ConversionSettings editingProfile = null;
    private int trimMode = 0;
    private boolean flipEnabled = false;
    private boolean hideVideoSettings = false;
    private boolean isChapterCopyEnabled = false;
    private boolean rewardedForResolution = false;
    private ProcessingInfo.StreamOperationType audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
    private boolean isRemuxOnly = false;

    /**
     * Resets the attempt counter and failure flag before every probe, so a new file starts clean.
     * Precondition: getSelectedFiles() is non-empty and holds a FilterOption at index 0.
     */
    private void startInfoExtraction() {
        this.extractionAttempts = 0;
        this.extractionFailed = false;
        showProgressDialog(getString(R.string.please_wait), getString(R.string.extracting_info));

        showProgressState(true, this.progressSteps);
        startRotationDetection();
        setRotation(selectedFrameRate=String.valueOf(trimMode));
        // All post-probe setup runs in onFailure, the only callback this handler overrides.
        probeProcessor = new MediaProbeProcessor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                extractionFailed = true;
                stopProcessing();
                // Progress is dismissed here, before any message dialog further down can appear.
                dismissProgress();

                int rotation_degree = probeProcessor.getRotation();
                Log.d("TAG___", "onFailure: "+frameRate+" "+rotation_degree);

                // keep the previous value when the probe reports no rotation
                frameRate = rotation_degree == 0 ? frameRate : rotation_degree;
                setRotation(selectedFrameRate);
                initSizeOptions();
                updateEstimatedSize();
                fetchCleanTime();
                // Both lists are replaced by the probe's lists, and this happens before
                // addSubtitleFromUri below appends to subtitleStreams.
                audioStreams = probeProcessor.getAudioStreams();
                subtitleStreams = probeProcessor.getSubtitleStreams();

                defaultFormat = resolveFormat(currentFormat);
                updateSubtitleStreamState();
                updateAudioStreamState();
                updateCodecForMp4();
                languageCode = probeProcessor.getFrameRate();
                outputExtension=probeProcessor.getVideoStreamId();
                setFrameRate(languageCode);
                selectAllItems();
                loadMediaInfoFromUri(coverUri);

                // addSubtitleFromUri clears inputUri2 first, so a pending subtitle is attached
                // only once per probe.
                addSubtitleFromUri(inputUri2);

                // When the probe found no video, the error is reported and a dialog is shown.
                // Confirming it closes the screen; cancelling leaves the screen open.
                if (!probeProcessor.isVideoReady()) {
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
                                public void onConfirm() {
                                    finish();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
                // A profile being edited is applied only for subscribers, and only after the
                // streams and format above are set.
                if (editingProfile != null && isSubscribed()) {
                    applyProfile(editingProfile);
                }
                isRemuxOnly=true;
            }
        });

        // Casts the first selected file to FilterOption and treats its path as a URI string. An
        // empty selection throws here.
        setInputUri(Uri.parse(((FilterOption)getSelectedFiles().get(0)).getPath()));
        processNext();

    }

    /**
     * Attaches an external subtitle. inputUri2 is cleared up front, and a null URI returns without
     * showing a dialog. The fetch runs on a background thread, and every UI change is posted to
     * the UI handler. Each path ends by dismissing progress: a rejected name, a success, and any
     * failure.
     */
    private void addSubtitleFromUri(final Uri subtitleUri) {
        inputUri2=null;
        if (subtitleUri == null) return;
        showProgressDialog(getString(R.string.please_wait), getString(R.string.extracting_info));
        Thread extractionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks to keep read and write access to the URI across restarts. A URI that
                    // offers no persistable grant throws SecurityException, which is ignored, and
                    // the fetch still proceeds.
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
                        // The stored path is the URI string, not a file path, and it becomes the
                        // external input path of the stream.
                        String path = subtitleUri.toString();
                        long size = item.getSize();
                        String mimeType = item.getMimeType();
                        FilterOption filterOption = new FilterOption(filename, path, size, mimeType, false);
                        // A name without a dot has no extension to check against the catalog, so
                        // it is rejected.
                        if (!filterOption.getFileName().contains(".")) {
                            getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    showMessage(getString(R.string.unsupported_file_selected));
                                }
                            });
                            return;
                        } else {
                            final String fileName, extension;
                            // Splits at the last dot. For example, "subs.en.SRT" gives the name
                            // "subs.en" and the extension "srt". The lowercasing uses Locale.US so
                            // the device locale cannot change the letters.
                            fileName = filterOption.getFileName().substring(0, filterOption.getFileName().lastIndexOf('.'));
                            extension = filterOption.getFileName().substring(filterOption.getFileName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
                            CodecLookup codecCatalog = CodecCatalog.getInstance();
                            // Charset detection reads the file, so it stays on this background
                            // thread, before the post.
                            final String charset = codecCatalog.detectCharset(VideoConverterActivity.this.asContext(), subtitleUri);
                            getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    if (CodecCatalog.getInstance().isSupportedSubtitle(mediaTypeKey, extension)) {
                                        StreamItem streamItem = new StreamItem(fileName);
                                        streamItem.setExternal(true);
                                        streamItem.setExternalInputPath(filterOption.getPath());
                                        streamItem.setSubCharEnc(charset);
                                        streamItem.setType("Subtitle");
                                        streamItem.setAppendText(String.format("%s%s%s", "(", fileName, ")"));
                                        streamItem.setCodec(extension);
                                        streamItem.setTitle(fileName);
                                        streamItem.setCanEdit(true);

                                        CodecLookup subtitleCatalog = CodecCatalog.getInstance();
                                        int selectedCount = countSelectedItems(subtitleStreams);
                                        // The new subtitle is pre-checked only if the catalog
                                        // allows one more selected subtitle than are selected now.
                                        if (subtitleCatalog.canAddSubtitle(mediaTypeKey, selectedCount + 1)) {
                                            streamItem.setChecked(true);
                                        }
                                        // Duplicates are found through StreamItem's equals. An
                                        // item already in the list is not added again, but the
                                        // selector still opens at the line below.
                                        if (!subtitleStreams.contains(streamItem)) {
                                            // without purchase only the newly added subtitle stays selected
                                            if (!AppHelper.isPurchaseOrTrialActive(VideoConverterActivity.this.asContext()) && !isChapterCopyEnabled) {
                                                for (StreamItem t : subtitleStreams) {
                                                    t.setChecked(false);
                                                }
                                            }
                                            subtitleStreams.add(streamItem);
                                            updateSubtitleLabel(subtitleStreams);
                                        }
                                        subtitleSelectorClicked(removeButtonText);
                                    } else {
                                        showMessage(getString(R.string.unsupported_file_selected));
                                    }
                                }
                            });
                        }
                    } else {
                        // Any result other than FetchSuccess is cast to Error, and its exception
                        // is rethrown so the catch below handles it. A failed cast is caught there
                        // as well.
                        throw ((FetchResult.Error<FilterOption>) result).getException();
                    }
                } catch (final Throwable e) {
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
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
        // A null list yields null. A null target returns the list with its check states untouched.
        if (streams == null) return null;
        if (targetCodec == null) return streams;

        for (int i = 0; i < streams.size(); i++) {
            String codec = streams.get(i) != null ? streams.get(i).getName() : "";
            streams.get(i).setChecked(equalsIgnoreCaseNullable(codec, targetCodec));
        }
        return streams;
    }


    private View.OnClickListener flipOptionClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While AppHelper reports busy the tap is ignored. Busy is marked before the
                // dialog is built, so repeated taps do not open a second dialog.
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
                    public void onSelectionChanged(ArrayList<StreamItem> selectedItem) {
                        // The no-flip name is the enum name with underscores turned into spaces
                        // ("NO_FLIP" becomes "NO FLIP"), compared ignoring case. The loop stops at
                        // the first checked item that is anything else.
                        boolean noflip = false;
                        for (StreamItem item : selectedItem) {
                            if (item.isChecked()) {
                                if (item.getName() != null && item.getName().equalsIgnoreCase(VideoFlip.NO_FLIP.toString().replaceAll("_", " ")))
                                    noflip = true;
                                else break;
                            }
                        }
                        // The shown name must map back to a VideoFlip constant. valueOf is
                        // case-sensitive and throws IllegalArgumentException when no constant
                        // matches after spaces become underscores.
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
                                            // Remembers the unlock, so later flip changes on this
                                            // screen skip the gate.
                                            hideVideoSettings = true;
                                            flipPremiumLabel.setVisibility(View.GONE);
                                            setFlip(VideoFlip.valueOf(filterName.replaceAll(" ", "_")));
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
                    public int getSelectionLimit(ArrayList<StreamItem> options) {
                        return 1;
                    }

                    @Override
                    public int getDefaultResult(ProcessingInfo.StreamOperationType streamType) {
                        return 1;
                    }

                    @Override
                    public boolean isSelectionAllowed(boolean isMultiple) {
                        return false;
                    }

                    @Override
                    public void onOperationChanged(ProcessingInfo.StreamOperationType operation) {

                    }
                };
                cutoutDialog.setListener(cutOutListner);
                if (AppHelper.isContextAlive(asContext(), null))
                    cutoutDialog.show(getSupportFragmentManager(), "tagtoutput");
            }
        };
    }


    /**
     * Committing a transaction after the state is saved throws IllegalStateException, so the
     * editor is not opened then, nor when the context is gone. The back-stack entry lets Back pop
     * the editor with the reverse slide.
     */
    private void showProfileEditor(ConversionSettings existingProfile, boolean isEditing) {
        if (!AppHelper.isContextAlive(asContext(), null) || getSupportFragmentManager().isStateSaved()) return;
        SaveProfileFragment editorFragment = SaveProfileFragment.newInstance(existingProfile, isEditing);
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
     * Stores the operation and updates the label: add-all and default have their own text, and
     * every other type shows the remove text.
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
                    public void onSelectionChanged(ArrayList<StreamItem> selectedItem) {
                        String selectedEntry = findSelectedItemPath(selectedItem).getFirst();
                        int index = findSelectedItemPath(selectedItem).getSecond();

                        boolean isAllowedFormat = isStreamSelected(index);
                        // a pro format other than the default needs a subscription or a rewarded ad
                        if (isAllowedFormat && selectedEntry != resolveFormat(currentFormat) && User.INSTANCE.getType() != User.Type.SUBSCRIBED) {
                            // Pro flags are cleared only on the list from filterByFormat, and only
                            // when the gate's callback runs. Until then the picked list is left as
                            // it was.
                            final ArrayList<StreamItem> copyofselectedItem = filterByFormat(selectedItem);
                            showRewardedAdGate(getString(R.string.pre_purchase_dialog_pro_format),
                                    "output_format",
                                    RemoteConfigManager.getInstance().isCanRewardedFeature(asContext()),
                                    true,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            for (StreamItem entry : copyofselectedItem) {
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
                    public int getSelectionLimit(ArrayList<StreamItem> options) {
                        return 1;
                    }

                    @Override
                    public int getDefaultResult(ProcessingInfo.StreamOperationType streamType) {
                        return 0;
                    }

                    @Override
                    public boolean isSelectionAllowed(boolean isMultiple) {
                        return false;
                    }

                    @Override
                    public void onOperationChanged(ProcessingInfo.StreamOperationType operation) {

                    }
                };
                formatDialog.setListener(formatListener);
                if (AppHelper.isContextAlive(asContext(), null))
                    formatDialog.show(getSupportFragmentManager(), "tagoutput");
            }
        };

    }


    /**
     * Profiles are compared by identity. The loop stops at the first other default, so at most one
     * default remains only if no more than one was set beforehand.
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
     * With no selection, the operation becomes NO_STREAM and the label shows the remove text. Any
     * selection sets MAPPING. For example, if only the second item is checked, the label reads
     * "Subtitle 2".
     */
    final void updateSubtitleLabel(ArrayList<StreamItem> streams) {
        if (streams == null) return;
        int selectedCount = countSelectedItems(streams);
        if (selectedCount == 0) {
            audioStreamOperation = ProcessingInfo.StreamOperationType.TYPE_NO_STREAM;
            removeButtonText.setText(asContext().getResources().getString(R.string.remove_txt));
            return;
        }
        // For example, three checked items show "3 streams".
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
     * Checking the box with premium unlocked applies the compress preset. Without premium, it
     * shows the gate and unchecks the box at once. Unchecking runs plain compress mode.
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
                                    // Re-checking from the gate's callback calls this listener
                                    // again with b true.
                                    highQualityCheck.setChecked(true);
                                }
                            }, null);
                    // setChecked(false) changes the state, so this listener runs again with b
                    // false. The compress setup in the last branch therefore finishes before the
                    // next line runs.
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
                // Both seek bars are hidden after every change, in each branch.
                qualityBar.setVisibility(View.GONE);
                bitrateSeekBar.setVisibility(View.GONE);
            }
        };
    }
}
