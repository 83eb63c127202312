/*
 * Prepares a set of picked videos to be merged into one output file. onCreate calls loadMediaInfo,
 * which resolves the files, builds the views and runs MediaProcessor extraction. On completion it
 * reports inputs that have no video stream, keeps one AudioInfo per input index-aligned with
 * selectedMedia, and calls onInputsLoaded. onInputsLoaded sets up the input strip, chooses an
 * aspect ratio and marks the screen ready. Selecting an input through onShare loads its trim range
 * and plays it; the slider, the time picker and playback callbacks keep startPosition and
 * endPosition in step with that input's AudioInfo. Option dialogs answer through EventBus events
 * and fragment listeners, and the merge button leads to onFileNamed, which builds a MergeTask and
 * submits it through ComponentFactory.
 */
package com.draranor.audio_video_manager.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.AspectRatio;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.audio_video_manager._enum.Preset;
import com.draranor.audio_video_manager._enum.Quality;
import com.draranor.audio_video_manager._enum.RatioBasedResolution;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.module.media.session.MediaProcessor;
import com.draranor.audio_video_manager.module.media.info.AudioInfo;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.draranor.audio_video_manager.module.media.component.ComponentFactory;
import com.draranor.audio_video_manager.module.media.component.MergerInput;
import com.draranor.audio_video_manager.module.media.component.MergerOutput;
import com.draranor.audio_video_manager.module.media.util.FileNameUtils;
import com.draranor.audio_video_manager.module.videoMergerModule.processingScreen.ProcessingScreenActivity;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.waynell.videorangeslider.RangeSlider;

import app.media.adapters.ItemMoveCallback;
import app.media.adapters.VideoGridAdapter;
import app.core.common.dialog.DialogFactory;
import app.core.common.dialog.DialogManager;
import app.ui.dialog.aspectratio.AspectRatioEvent;
import app.ui.dialog.list.DialogResultEvent;
import app.ralletia.RalleTiaFragment;
import app.merger.type.MergeTypeFragment;
import app.listeners.RewardCallback;
import app.notification.MediaInfoLoader;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.draranor.audio_video_manager._enum.AspectRatio.RATIO_16_9;
import static com.draranor.audio_video_manager._enum.AspectRatio.RATIO_9_16;
import static com.draranor.audio_video_manager._enum.AspectRatio.RATIO_ORIGINAL;
import static com.draranor.audio_video_manager._enum.MergeType.SIDE_BY_SIDE;
import static com.draranor.audio_video_manager._enum.MergeType.TOP_BOTTOM;
import static com.draranor.audio_video_manager._enum.RatioBasedResolution.RES_ORIGINAL;

/**
 * Implements the listener interfaces of ComponentFactory, the input grid adapter, the
 * audio-selection fragment and the merge-type fragment, so each of them calls back into this
 * activity.
 */
public class VideoMergeActivity extends AbstractProcessingActivity implements ComponentFactory.MergeActionListener, VideoGridAdapter.VideoGridListener, RalleTiaFragment.RalleTiaListener, MergeTypeFragment.MergeTypeListener {

    private LinearLayout thumbnailsContainer;
    private ProgressBar thumbnailLoadingBar;
    private HorizontalScrollView thumbnailScrollView;
    private TextView qualityButton;
    private TextView formatButton;
    private TextView mergerTypeButton;
    private TextView resolutionButton;
    private TextView scaleButton;
    private TextView editAudioButton;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView totalDurationView;
    private TextView totalDurationHintView;
    private RangeSlider rangeSlider;

    private ImageButton mergeButton;
    private RecyclerView inputFilesView;

    private VideoGridAdapter inputAdapter;
//<<<<<<<  AspectRatio related >>>>>>>>>
    private int portraitScore = 0, landscapeScore = 0;
    /**
     * Set from the first input by isUniformInput and -1 before that. getResolutionSize returns
     * them as is for RES_ORIGINAL and scales by their proportions when the aspect ratio is
     * original; the orientation counts declared just above are filled in the same pass.
     */
    private int originalHeight = -1, originalWidth = -1;

    /**
     * Size string of RES_ORIGINAL, or empty when inputs differ. buildResolutionItems uses it to
     * keep a size that equals the original from being listed twice.
     */
    private String selectedResolution;
    /**
     * True only for sequential merges whose inputs all share one width and height. isUniformInput
     * recomputes it, and it is passed to the aspect-ratio dialog.
     */
    private boolean uniformInput = false;

    //<<<<<<<<<<<<<<<<   THUMBNAILS   >>>>>>>>>>>>>>>>>
    private ThumbnailTask thumbnailTask;
    /**
     * Set true when a thumbnail task starts. The background frame loop and the retries in
     * extractFrame check it between steps.
     */
    private boolean thumbnailsActive;
    /**
     * Records which thumb moved last, true for the start thumb. Releasing the slider seeks to that
     * thumb's position.
     */
    private boolean startSelected = true;        
    /**
     * Trim start of the selected input in milliseconds. Every change is also written to that
     * input's AudioInfo, so switching inputs restores it.
     */
    private int startPosition;
    /**
     * Trim end in milliseconds, kept in the same way as startPosition. A value of 0 means
     * onPositionChanged enforces no end.
     */
    private int endPosition;                     


    /**
     * Cleared by onShare so that the next applyTrimRange rebuilds the strip for the new input;
     * showThumbnails sets it again.
     */
    private boolean thumbnailsLoaded = false;
    /**
     * True from startExtraction until onComplete, so onResume can show the loading dialog again
     * while extraction is still running.
     */
    private boolean extracting = false;
    /**
     * Set at the end of onInputsLoaded. Until then onClick, the slider callbacks, onDelete, onCopy
     * and onShare all return without acting.
     */
    private boolean ready = false;

    private boolean progressStarted = false; // swipe hint animation already shown


    /**
     * Created anew by each startExtraction. It is cancelled by the extraction watchdog before a
     * restart and in onDestroy.
     */
    private MediaProcessor videoProcessor;

    /**
     * The picked inputs, index-aligned with audioInfos: corrupted-file removal, onDelete and
     * onCopy change both lists at the same position.
     */
    private ArrayList<FilterOption> selectedMedia;
    /**
     * Extraction result for each input, holding its trim range, size, rotation and audio choice.
     * It is null until extraction completes, and the audio fragment's callbacks replace it.
     */
    private ArrayList<AudioInfo> audioInfos; 
    /**
     * The quality rows are built once and then reused; the resolution rows are rebuilt each time
     * the dialog opens.
     */
    private ArrayList<StreamItem> qualityItems, resolutionItems;
    /**
     * Package-visible so that FormatRewardRunnable can check the rewarded row. It is built once by
     * buildFormatItems and reused afterwards.
     */
    ArrayList<StreamItem> formatItems;
    /**
     * Reset to SEQUENTIAL when onInputsLoaded runs and when an input is copied.
     * updateAudioSelection reads it to decide how many inputs keep their audio.
     */
    private MergeType mergeType = MergeType.SEQUENTIAL;
    /**
     * Index of the input shown in the player. It stays -1 until onInputsLoaded selects input 0
     * through onShare.
     */
    private int selectedIndex = -1;

    /**
     * External audio file location selected by the user
     */
    private String externalPath = null;

    /**
     * Both are created in onCreate. Each list dialog is shown under a tag, and the tag comes back
     * in the result event routed by onEvent.
     */
    private DialogFactory dialogFactory;
    private DialogManager dialogManager;
    /**
     * Once true, showFormatDialog passes true as the dialog's last argument.
     */
    boolean rewardGranted = false; // whether user has received the format reward yet

//>>>>>>>>>  RES, SCALE, QUALITY     <<<<<<<<<
    private RatioBasedResolution resolution = RatioBasedResolution.RES_720; 
    /**
     * Recomputed from isUniformInput and the orientation counts whenever the inputs or the merge
     * type change, and set directly by the aspect-ratio dialog.
     */
    private AspectRatio aspectRatio = AspectRatio.RATIO_16_9; 
    /**
     * getCrf maps it to the encoder CRF, and applyQuality stores the choice in preferences.
     */
    private Quality quality = Quality.MEDIUM; 
    private Toolbar toolbar2;
    /**
     * Registered by registerFilePicker during onCreate and launched from onAudioListSaved to pick
     * an external audio file.
     */
    private ActivityResultLauncher<String[]> filePicker;
    /**
     * Set by the file-picker callback. Only onInputsLoaded posts it; it reopens the audio screen
     * and then clears itself.
     */
    private Runnable pendingAction2;

    /**
     * Returns the activity as a Context inside anonymous classes, where this refers to the inner
     * object.
     */
    private Context asContext() { return this; }

    /**
     * The choice comes back as an AspectRatioEvent carrying this tag. The dialog also receives the
     * current ratio and uniformInput.
     */
    private void showAspectRatioDialog() {
        dialogManager.show(dialogFactory.createAspectRatioDialog(aspectRatio, uniformInput), "ASPECT_RATIO_DIALOG");
    }

    /**
     * Called on the main thread from ThumbnailTask.onPostExecute. Each bitmap becomes a square
     * ImageView sized to the container's current height, so a 150 px tall strip gets 150x150
     * tiles.
     */
    private void showThumbnails(LongSparseArray<Bitmap> thumbs) {
        thumbnailsLoaded = true;

        int height = thumbnailsContainer.getHeight();

        // Removes the previous input's tiles and hides the loading bar before new tiles are added.
        clearThumbnails();

        if (thumbs != null) {
            // Keys start at 1 because ThumbnailTask stores frame i under key i for i from 1 to
            // count. A missing key gives a null bitmap, which leaves that image view empty.
            for (int i=1;i<=thumbs.size();i++) {
                try {
                    Bitmap bmp = thumbs.get(i);
                    ImageView iv = new ImageView(this);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(height, height));
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv.setImageBitmap(bmp);
                    thumbnailsContainer.addView(iv);

                }catch(Exception e)
                {
                    // A failed tile is logged with the view state, and the loop goes on with the
                    // next frame.
                    FirebaseCrashlytics.getInstance().log( "thumbnailsContainer height: " + height);
                    FirebaseCrashlytics.getInstance().log( "isViewInitialized: " + isInitialized);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // Puts the player back at the trim start once the strip is rebuilt.
        seekPlayer(startPosition);
    }

    /**
     * Loads the selected files, then starts extracting their media info
     */
    private void loadMediaInfo() {
        // The loading dialog stays up through extraction, which shows and hides it again itself.
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        MediaInfoLoader fileInfoLoader = new MediaInfoLoader();
        fileInfoLoader.setCallback(
                new MediaInfoLoader.MediaInfoCallback() {
                    @Override
                    public void onLoaded(ArrayList<FilterOption> filterOptionList) {

                        // The first picked file becomes the base class's selectedFile, and the
                        // whole list becomes the merge inputs.
                        selectedFile = filterOptionList.get(0);
                        selectedMedia = filterOptionList;

                        // The order matters: the views must exist before startExtraction, because
                        // its completion configures the merge button, the slider and the thumbnail
                        // strip.
                        VideoMergeActivity.this.initViews();
                        VideoMergeActivity.this.bindBatchViews();
                        VideoMergeActivity.this.startExtraction();
                    }

                    @Override
                    public void onError(Throwable throwable) {

                        // With no loaded file the screen has nothing to work on, so confirming the
                        // dialog closes the activity.
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        hideLoading();
                        AppHelper.showMessageDialog(VideoMergeActivity.this,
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



                }
        );
// registerForActivityResult must be called before the activity is started. It runs here because
// loadMediaInfo is called from onCreate.
registerFilePicker();
        // Loads the selection asynchronously; the result arrives through onLoaded or onError
        // above.
        fileInfoLoader.load(this);
    }


    /**
     * Scrolls the thumbnail strip fully right after one second and back to the left after two,
     * giving a visible back-and-forth.
     */
    private void scrollToEdges() {

        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                thumbnailScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 1000);

        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                thumbnailScrollView.fullScroll(View.FOCUS_LEFT);
            }
        }, 2000);
    }

    /**
     * Applies selected quality and stores it in preferences
     */
    private void applyQuality(String selectedQualityName) {
        // Quality.valueOf throws IllegalArgumentException for a string that is not a constant
        // name.
        quality = Quality.valueOf(selectedQualityName);
        AppPrefs.setLastSelectedVideoMergeQuality(this, selectedQualityName);
    }

    /**
     * Apply selected resolution to resolution variable
     */
    private void applyResolution(String selectedResolutionName) {
        // The name comes from the chosen row's type, which buildResolutionItems fills from the
        // enum constant.
        resolution = RatioBasedResolution.valueOf(selectedResolutionName);        
    }


    /**
     * Applies MergerType, updates mergeType variable too!
     */
    private void applyMergeType(MergeType selected)
    {
        // A null selection keeps both the current type and the button as they are.
        if (selected==null) return;
        mergeType = selected;
        switch (selected)
        {
            case SEQUENTIAL:
                // Each case sets the button's top icon and label to match the type just stored.
                mergerTypeButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_merger_type_sequential_small,0,0);
                mergerTypeButton.setText(getString(R.string.sequentially));
                break;
            case TOP_BOTTOM:
                mergerTypeButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_merger_type_top_bottom_small,0,0);
                mergerTypeButton.setText(getString(R.string.top_bottom));

                break;
            case SIDE_BY_SIDE:
                mergerTypeButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_merger_type_side_by_side_small,0,0);
                mergerTypeButton.setText(getString(R.string.side_by_side));

                break;
        }
    }

    private void registerFilePicker()
    {
        // OpenDocument returns a content URI, or null when the picker is cancelled.
        filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        if (result==null)
                            return;
                        try {
                            // Tries to keep read and write access to the URI across restarts.
                            // Providers that refuse persistable grants throw SecurityException; it
                            // is ignored so that the pick still goes on.
                            getContentResolver().takePersistableUriPermission(result, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException ex) {
                        }

                        // The URI is resolved to a file path because externalPath is passed to
                        // MergeTask as a path.
                        String internalPath = FileNameUtils.getPath(VideoMergeActivity.this.asContext(), result);

                        // Only an existing local file is accepted. Otherwise the previous
                        // externalPath stays and an alert is shown.
                        if (internalPath != null && new File(internalPath).exists()) {
                            externalPath = internalPath;
                        } else {
                            AppHelper.showAlertDialog(VideoMergeActivity.this.asContext(), getString(R.string.attention), getString(R.string.error_message_while_picking_from_recent), null, null, false, null);

                        }

                        // Set for every non-null result, whether or not the path was accepted. It
                        // runs only when onInputsLoaded next posts it.
                        pendingAction2 = new Runnable() {
                            @Override
                            public void run() {
                                openAudioSelection();
                                pendingAction2 = null;
                            }
                        };
                    }
                });

    }
    /**
     * Swipe hint animation
     */
    private void animateScrollHint() {
        // Moves the first input into the second slot after one second and back after two, as a
        // visible swap hint. onInputsLoaded calls this only when there are at least two inputs.
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputAdapter.onItemMove(0, 1);
            }
        }, 1000);

        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputAdapter.onItemMove(1, 0);
            }
        }, 2000);

    }

    /**
     * Sequential merges keep audio from every input that has an audio stream. Top-bottom and
     * side-by-side keep audio only from the first input that has one, and all others are muted.
     */
    private void updateAudioSelection()
    {
        if (audioInfos==null)
            return;

        // 10000 acts as no cap. For example, with three inputs that have streams and a
        // side-by-side merge, the first is unmuted and the other two are muted.
        int limit = mergeType== MergeType.SEQUENTIAL? 10000:1;

        int curSelection = 0;
        for (AudioInfo info:audioInfos)
        {
            if (info.getAudioStreams().size()>0 && curSelection<limit) { // default: only when has any stream
                curSelection++;
                info.setAudioMuted(false);
            }
            else info.setAudioMuted(true);
        }
    }

    private void syncSeekBar(int position) {
        try {
            // Exceptions from the slider, such as a call before initViews has set it, are
            // swallowed so that playback updates never crash.
            rangeSlider.setProgress(position);
        }catch (Exception e){
            // ignored
        }
    }

    /**
     * Internal use only, marks only the given item of the collection as selected
     */
    final void selectOnly(ArrayList<StreamItem> items, StreamItem selectedItem)
    {
        if (items==null) return;

        // Compares by reference, so selectedItem must be one of the objects in items; otherwise
        // every row ends up unchecked. A null list is skipped above.
        for (StreamItem item:items)
        {
            item.setChecked(item==selectedItem);
        }
    }
    /**
     * Runs once after the file list loads. It finds every control, routes clicks to onClick and
     * installs the range-slider listener; the merge button stays disabled until onInputsLoaded.
     */
    private void initViews(){

        findViewById(R.id.time_picker).setVisibility(View.VISIBLE);
        findViewById(R.id.range_selector).setVisibility(View.VISIBLE);

        startTimeView = findViewById(R.id.start_time);
        endTimeView = findViewById(R.id.end_time);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        totalDurationView = findViewById(R.id.total_duration);
        totalDurationHintView = findViewById(R.id.total_duration_hint);
        totalDurationView.setVisibility(View.VISIBLE);
        totalDurationHintView.setVisibility(View.VISIBLE);

        rangeSlider = findViewById(R.id.range_slider);

        inputFilesView = findViewById(R.id.rv_input_files);

        thumbnailsContainer = findViewById(R.id.thumbnailsContainer);
        thumbnailLoadingBar = findViewById(R.id.thumbnailLoadingBar);


        thumbnailScrollView = findViewById(R.id.hrScrollView);
        editAudioButton = findViewById(R.id.editAudioBtn);
        mergerTypeButton = findViewById(R.id.mergerTypeBtn);
        scaleButton = findViewById(R.id.scaleBtn);
        resolutionButton = findViewById(R.id.resolutionBtn);
        qualityButton = findViewById(R.id.qualityBtn);
        formatButton = findViewById(R.id.formatBtn);
        mergeButton = findViewById(R.id.merge_btn);
        mergeButton.setEnabled(false);

        editAudioButton.setOnClickListener(this);
        mergerTypeButton.setOnClickListener(this);
        scaleButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        formatButton.setOnClickListener(this);
        mergeButton.setOnClickListener(this);

        // Each of the four callbacks returns while ready is false, and the first three also log
        // and return while audioInfos is null.
        rangeSlider.setRangeChangeListener(new RangeSlider.a() {
            @Override
            public void a(RangeSlider rangeSlider) {
                if (!ready)
                    return;
                if (audioInfos == null) {
                    FirebaseCrashlytics.getInstance().log("onStopTrackingTouch() inputInformationList isNull? True");
                    return;
                }
                // Seeks to the thumb that moved last, as recorded by startSelected in c.
                seekPlayer(startSelected ? startPosition : endPosition);
            }

            @Override
            public void b(int position) {
                if (!ready)
                    return;
                if (audioInfos == null) {
                    FirebaseCrashlytics.getInstance().log("onPlayPositionChange() inputInformationList isNull? True");
                    return;
                }
                // Seeks to the given position only when it lies strictly inside the trim range;
                // the ends and anything outside snap to the start. With a range of 2000–8000, 5000
                // seeks to 5000 and 8000 seeks to 2000.
                if (position > startPosition && position < endPosition)
                    seekPlayer(position);
                else seekPlayer(startPosition);
            }

            @Override
            public void c(RangeSlider rangeSlider, int startPosition, int endPosition) {
                if (!ready)
                    return;
                if (audioInfos == null) {
                    FirebaseCrashlytics.getInstance().log("onRangeChange() inputInformationList isNull? True");
                    return;
                }
                // A negative start is clamped to 0, and an end past the duration is ignored
                // without storing anything.
                if (startPosition < 0) startPosition = 0;

                long duration = getDuration();
                // getDuration prefers the player's duration and falls back to the input's
                // extracted duration.
                if (endPosition > duration) {
                    return;
                }
                // The thumb that changed decides the seek target and startSelected. If both
                // changed, only the start is taken into account.
                if (VideoMergeActivity.this.startPosition != startPosition) {
                    seekPlayer(startPosition);
                    startSelected = true;
                } else if (VideoMergeActivity.this.endPosition != endPosition) {
                    seekPlayer(endPosition);
                    startSelected = false;
                }

                // The new range is stored in the fields, shown as text and written to the selected
                // input's AudioInfo, so it survives switching inputs.
                VideoMergeActivity.this.startPosition = startPosition;
                VideoMergeActivity.this.endPosition = endPosition;
                pausedByUser = false;

                startTimeView.setText(formatTime(VideoMergeActivity.this.startPosition));
                endTimeView.setText(formatTime(VideoMergeActivity.this.endPosition));

                audioInfos.get(selectedIndex).setStartTime(VideoMergeActivity.this.startPosition);
                audioInfos.get(selectedIndex).setEndTime(VideoMergeActivity.this.endPosition);
                updateDurationText();
            }

            @Override
            public void d(RangeSlider rangeSlider) {
                if (!ready)
                    return;
                // Only pauses playback.
                pausePlayback();

            }


        });

        // Base-class flag; the thumbnail code writes it into crash logs.
        isInitialized = true;
    }

    /**
     * Must run before startExtraction, because processNext posts progressCallback. onCreate calls
     * it before loadMediaInfo.
     */
    private void createProcessingTask()
    {
        // Watchdog for extraction, posted by processNext after adInterval. If extraction has not
        // completed (isBatchMode still false) and fewer than batchSize attempts were made, it logs
        // FFmpeg state, cancels and restarts extraction. onComplete sets isBatchMode, which turns
        // later runs into no-ops.
        progressCallback = new Runnable() {
            @Override
            public void run() {
                if (!isBatchMode && completedCount<batchSize && videoProcessor!=null) {
                    completedCount++;
                    FileExtractionReporter.getInstance().setRetryCount(completedCount);
                    FileExtractionReporter.getInstance().appendErrorLog(FFmpegKitUseCase.getInstance().getCurrentLogMessage());
                    FileExtractionReporter.getInstance().appendFFmpegStatus(FFmpegKitUseCase.getInstance().isFFmpegRunning(), FFmpegKitUseCase.getInstance().getQueueSize());
                    // Cancelling and calling processNext starts the same processor again and posts
                    // another watchdog run. completedCount therefore allows at most batchSize
                    // restarts per startExtraction.
                    videoProcessor.cancel();
                    processNext();
                }
            }
        };
    }
    /**
     * Setup Recycler View and Adapter
     */
    private void setupRecyclerView() {
        // Horizontal list of inputs. ItemTouchHelper with ItemMoveCallback adds drag reordering
        // through the adapter.
        inputFilesView.setLayoutManager(new LinearLayoutManager(asContext(), RecyclerView.HORIZONTAL, false));
        inputAdapter = new VideoGridAdapter(this);
        inputAdapter.setItems(selectedMedia);
        inputAdapter.setListener(this);
        inputFilesView.setAdapter(inputAdapter);

        ItemMoveCallback itemMoveCallback = new ItemMoveCallback(inputAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(itemMoveCallback);
        touchHelper.attachToRecyclerView(inputFilesView);
    }

    /**
     * Besides the result, it sets landscapeScore, portraitScore, originalWidth and originalHeight,
     * which callers read right afterwards to choose the aspect ratio and compute sizes.
     */
    private boolean isUniformInput() {
        // Top-bottom and side-by-side merges never count as uniform.
        if (mergeType != null && mergeType != MergeType.SEQUENTIAL) {
            uniformInput = false;
            return uniformInput;
        }

        if (audioInfos != null && !audioInfos.isEmpty()) {
            // A single input is uniform by definition, and its own orientation sets the counts:
            // 1080x1920 gives portraitScore 1.
            if (audioInfos.size() == 1) {
                originalHeight = audioInfos.get(0).getHeight();
                originalWidth = audioInfos.get(0).getWidth();
                uniformInput = true;
                if (originalWidth >= originalHeight) {
                    landscapeScore = 1;
                    portraitScore = 0;
                } else {
                    landscapeScore = 0;
                    portraitScore = 1;
                }
                return uniformInput;
            }
            landscapeScore = portraitScore = 0;
            // The first input seeds the counts, and the loop adds one for each further input.
            // Width >= height counts as landscape, so square inputs count as landscape.
            if (audioInfos.get(0).getWidth() >= audioInfos.get(0).getHeight()) {
                landscapeScore = 1;
                portraitScore = 0;
            }else{
                landscapeScore = 0;
                portraitScore = 1;
            }
            boolean curUniformInput = true;
            for (int i = 1; i < audioInfos.size(); i++) {
                if (audioInfos.get(i) != null && audioInfos.get(i -1)!= null) {
                    int curHeight = audioInfos.get(i).getHeight();
                    int curWidth = audioInfos.get(i).getWidth();
                    int prevHeight = audioInfos.get(i - 1).getHeight();
                    int prevWidth = audioInfos.get(i - 1).getWidth();

                    if (curWidth >= curHeight)
                        landscapeScore++;
                    else portraitScore++;
                    // Each input is compared only with the one before it, and the results are
                    // ANDed, so all must match. For example, 1920x1080, 1920x1080, 1280x720 gives
                    // false with landscapeScore 3.
                    curUniformInput &= (curHeight == prevHeight && curWidth == prevWidth);
                } else {
                    // A null entry ends the scan as non-uniform and leaves originalWidth and
                    // originalHeight unchanged.
                    uniformInput = false;
                    return uniformInput;
                }
            }
            originalHeight = audioInfos.get(0).getHeight();
            originalWidth = audioInfos.get(0).getWidth();
            uniformInput = curUniformInput;
            return uniformInput;

        }
        // Without any info the inputs count as not uniform, and the sizes and counts keep their
        // values.
        uniformInput = false;
        return uniformInput;
    }

    /**
     * In FFmpeg CRF a lower value means higher quality: BEST maps to 24, NORMAL to 28, and every
     * other level to 26.
     */
    private int getCrf() {
        int crf;
        switch (quality) {
            case NORMAL:
                crf = 28;
                break;
            case BEST:
                crf = 24;
                break;
            default:
                crf = 26;
                break;
        }
        return crf;
    }

    private int getInfoCount()
    {
        // Null-safe count used in the crash-log lines.
        if (audioInfos==null)
            return 0;

        return audioInfos.size();
    }

    /**
     * Takes the nearest sync frame at timeUs and scales it to a size x size square. On null it
     * steps forward 1 ms, up to 10 tries, while still before length and while thumbnails are
     * active; from 5,000,000 µs it tries up to 5,009,000 µs. If every try fails it returns null.
     */
    private Bitmap extractFrame(MediaMetadataRetriever mediaMetadataRetriever, long timeUs, int size, long length) {
        Bitmap bitmap;

        int i = 0;
        do {
            bitmap = mediaMetadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            if (bitmap != null) {
                // createScaledBitmap ignores the aspect ratio, so every tile is square.
                return Bitmap.createScaledBitmap(bitmap, size, size, false);
            }

            timeUs += 1000; // add 1ms

            i++;
        } while (i < 10 && timeUs < length && bitmap == null && thumbnailsActive);

        return bitmap;
    }

    /**
     * Built once and cached. MP4 is never locked; any other format is locked only when the user is
     * not subscribed, canAddMoreFiles is false and no reward has been granted. The checked row is
     * the one that matches selectedFormat, ignoring case.
     */
    private ArrayList<StreamItem> buildFormatItems() {
        if (formatItems == null) {
            formatItems = new ArrayList<>();
            for (String item : getOutputFormats()) {
                if(equalsIgnoreCaseSafe(item, FileFormat.MP4.name()))
                    formatItems.add(new StreamItem(item, "",item.equalsIgnoreCase(selectedFormat), false));
                else
                    formatItems.add(new StreamItem(item, "",item.equalsIgnoreCase(selectedFormat), !isSubscribed() && !canAddMoreFiles() && !rewardGranted));
            }
        }
        return formatItems;
    }

    /**
     * Cached after the first build. The row for the current quality starts checked, and selectOnly
     * manages the checks later.
     */
    private ArrayList<StreamItem> buildQualityItems() {
        if (qualityItems == null) {
            qualityItems = new ArrayList<>();
            for (Quality item : Quality.values())
                qualityItems.add(new StreamItem(item.getValue(), item.getValue(), quality == item));
        }
        return qualityItems;
    }

    /**
     * Rebuilt on every opening so that the sizes follow the current aspect ratio and input size.
     */
    private ArrayList<StreamItem> buildResolutionItems() {
        boolean rowParity = false;
        selectedResolution = getResolutionSize(RES_ORIGINAL);
        if (!uniformInput)
            selectedResolution = "";
        resolutionItems = new ArrayList<>();
        RatioBasedResolution[] values = RatioBasedResolution.values();
        for (RatioBasedResolution item : values) {
            // RES_ORIGINAL is offered only when the aspect ratio is original.
            if (item == RES_ORIGINAL && aspectRatio != AspectRatio.RATIO_ORIGINAL)
                continue;
            String resName = getResolutionSize(item);
            // rowParity turns true at the first row whose size equals the original size, and later
            // rows with that same size are skipped. With a 1280x720 original, original aspect, and
            // 720 as RES_720's value, both RES_ORIGINAL and RES_720 compute 1280x720, and only the
            // one earlier in enum order is kept.
            if (!equalsIgnoreCaseSafe(selectedResolution, resName) || !rowParity) {
                StreamItem streamItem = new StreamItem(resName, item.toString(),
                        item == resolution);
                streamItem.setAppendText(getResolutionLabel(item));
                resolutionItems.add(streamItem);
            }
            rowParity |= equalsIgnoreCaseSafe(selectedResolution, resName);
        }
        // Sorts tallest first by the number after the "x", so every name must have the WxH form
        // that getResolutionSize produces.
        Collections.sort(resolutionItems, new Comparator<StreamItem>() {
            @Override
            public int compare(StreamItem o1, StreamItem o2) {
                String[] res1 = o1.getName().split("x");
                String[] res2 = o2.getName().split("x");
                int height1 = Integer.parseInt(res1[1]);
                int height2 = Integer.parseInt(res2[1]);
                return height2 - height1;
            }
        });
        return resolutionItems;
    }

    /**
     * Hint text shown beside a size. Constants without a hint return null.
     */
    private String getResolutionLabel(RatioBasedResolution item) {
        if (item == null)
            return null;

        int resId;
        switch (item) {
            case RES_ORIGINAL:
                resId = R.string.original;
                break;
            case RES_1080:
                resId = R.string.hint_res_1080;
                break;
            case RES_720:
                resId = R.string.hint_res_720;
                break;
            case RES_480:
                resId = R.string.hint_res_480;
                break;
            default:
                return null;
        }
        return getString(resId);
    }

    /**
     * Turns a preset into WxH text. RES_ORIGINAL returns the stored input size unchanged. For any
     * other preset, the preset value becomes the shorter side and the longer side follows either
     * the input's proportions (original ratio) or the chosen ratio.
     */
    private String getResolutionSize(RatioBasedResolution item) {
        int w, h;

        if (item == RES_ORIGINAL) {
            return String.format(Locale.US, "%dx%d", originalWidth, originalHeight);
        } else {
            if (aspectRatio == AspectRatio.RATIO_ORIGINAL) {
                if (originalWidth >= originalHeight) {
                    h = item.getValue();
                    // For a 1920x1080 input and a preset value of 480: w = 1.777… × 480 = 853.33,
                    // truncated to 853.
                    w = (int) (((float) originalWidth / originalHeight) * item.getValue());
                } else {
                    w = item.getValue();
                    h = (int) (((float) originalHeight / originalWidth) * item.getValue());
                }
            } else if (aspectRatio.getWidthRatio() >= aspectRatio.getHeightRatio()) {
                // With ratio getters of 16 and 9 and a preset value of 720: w = 720 / 9 × 16 =
                // 1280, giving 1280x720.
                w = (int) (((float) item.getValue() / aspectRatio.getHeightRatio()) * aspectRatio.getWidthRatio());
                h = item.getValue();
            } else {
                w = item.getValue();
                h = (int) (((float) item.getValue() / aspectRatio.getWidthRatio()) * aspectRatio.getHeightRatio());
            }
        }
        // Odd sides are raised by one so that both dimensions are even, as common 4:2:0 video
        // encoding needs; 853 becomes 854. RES_ORIGINAL returns before this step.
        w = w % 2 == 1 ? w + 1 : w;
        h = h % 2 == 1 ? h + 1 : h;

        return String.format(Locale.US, "%dx%d", w, h);
    }

    private int getInputCount()
    {
        // Null-safe number of picked inputs. onDelete uses it to refuse dropping below two.
        if (selectedMedia ==null)
            return 0;

        return selectedMedia.size();
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and milliseconds. 3,723,045 ms gives
     * 01:02:03:45, because the last field is printed with %02d rather than padded to three digits.
     */
    private String formatTime(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minute = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long second = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minute));
        long milli = TimeUnit.MILLISECONDS.toMillis(millis) -
                (TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minute) + TimeUnit.SECONDS.toMillis(second));

        return String.format(Locale.US, "%02d:%02d:%02d:%02d", hours, minute, second, milli);
    }

    /**
     * Starts Extracting!
     */

    private void startExtraction()
    {
        // Resets the retry counter and the completion flag that the watchdog checks.
        completedCount = 0;
        isBatchMode = false;

        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        scheduleRetry(true, adTimeoutMs);
        extracting = true;
        // Each attempt builds a fresh processor over all selected inputs.
        videoProcessor = new MediaProcessor(getApplicationContext(), FFmpegKitUseCase.getInstance());
        // get absolutePaths from input uris
        List<InputItem> inputs = new ArrayList<>();

        for (FilterOption input:selectedMedia)
            inputs.add(new InputItem(getFullPath(input), input.getUriString(), 0L));
        videoProcessor.setInputs(inputs);
        videoProcessor.setListener(new MediaProcessor.ProgressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int current, int total) {
                // Shows progress as a counter, for example 2 of 5.
                showLoading(getString(R.string.extracting_info), getString(R.string.processing_counter, current, total));
            }

            @Override
            public void onComplete(List<AudioInfo> streams) {
                // isBatchMode is set first, so a watchdog run still pending does not cancel and
                // restart a finished extraction.
                extracting = false;
                isBatchMode = true;
                onProcessingSucceeded();
                hideLoading();
                // A null result leaves the screen without data; only a toast is shown.
                if (streams==null)
                {
                    AppHelper.showToast(VideoMergeActivity.this, VideoMergeActivity.this.getString(R.string.no_valid_data_found), Toast.LENGTH_SHORT);
                    return;
                }
                List<Integer> corruptedFileIndices = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder errorPath = new StringBuilder();

                for (int i = 0; i < streams.size(); i++) {
                    // Inputs without a video stream are recorded as corrupted. Their names go into
                    // the message, and their paths go into the error report until the
                    // 1,000,000-character cap.
                    if (streams.get(i).getVideoStreams().size() == 0) {
                        stringBuilder.append("\n\t\t\u2022").append("\t\t").append(streams.get(i).getFileName());
                        corruptedFileIndices.add(i);
                        //storing the error file paths while they stay within 1000000 characters
                        if ((errorPath.toString().length() + streams.get(i).getSourcePath().length()) <= 1000000)
                            errorPath.append(streams.get(i).getSourcePath());
                        continue;
                    }
                    else
                        streams.get(i).setEndTime((int) streams.get(i).getDuration());
                    // For any rotation other than 0 or 180, width and height are swapped so that
                    // later size checks use the displayed orientation: 1920x1080 rotated 90
                    // becomes 1080x1920.
                    if(streams.get(i).getRotation() != 0 && streams.get(i).getRotation() != 180) {   //to handle rotated videos
                        int width = streams.get(i).getWidth();
                        streams.get(i).setWidth(streams.get(i).getHeight());
                        streams.get(i).setHeight(width);
                    }
                }

                    if (!corruptedFileIndices.isEmpty()) {
                        String message;
                        // If every input is corrupted, the positive button closes the screen. If
                        // only some are, the positive button removes them and goes on.
                        if(corruptedFileIndices.size() == streams.size())   //if all the files are corrupted
                            message = getString(R.string.all_selected_files_corrupted);
                        else
                            message = String.format(getString(R.string.following_files_are_corrupted),
                                    stringBuilder.toString());

                        FileExtractionReporter.getInstance().reportNoStreamError(VideoMergeActivity.this, ProcessorsFactory.ProcessorType.VIDEO_MERGER.toString(), errorPath.toString());

                        AppHelper.showMessageDialog(VideoMergeActivity.this,
                                getString(R.string.attention),
                                message,
                                false,
                                new DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        if (corruptedFileIndices.size() > 0 && corruptedFileIndices.size() != streams.size()) {
                                            for (int i = 0; i < corruptedFileIndices.size(); i++) {
                                                // Subtracting i corrects for earlier removals
                                                // shifting later entries left, since the indices are
                                                // ascending. For corrupted indices 1 and 3, index 1
                                                // is removed, then 3 − 1 = 2.
                                                streams.remove((int) corruptedFileIndices.get(i) - i);
                                                selectedMedia.remove((int) corruptedFileIndices.get(i) - i);
                                            }

                                            // The cast requires the processor's list to be an
                                            // ArrayList.
                                            audioInfos = (ArrayList<AudioInfo>) streams;
                                            if (!selectedMedia.isEmpty())
                                                onInputsLoaded();
                                        } else {
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                });
                        // Returns so that the path below does not run before the dialog is
                        // answered.
                        return;
                    }

                    // No corrupted inputs: store the info and set up the screen.
                    audioInfos = (ArrayList<AudioInfo>) streams;
                    if (!selectedMedia.isEmpty())
                        onInputsLoaded();
                    else{
                        // Nothing to merge, so confirming the dialog closes the activity.
                        AppHelper.showMessageDialog(VideoMergeActivity.this,
                                getString(R.string.attention),
                                getString(R.string.selection_less_then_two_error), false,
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

            }

            @Override
            public void onCanceled() {
                hideLoading();
            }
        });

        // Starts the processor and posts the first watchdog run.
        processNext();

    }
    private boolean equalsIgnoreCaseSafe(String s1, String s2) {
        // Returns false when either side is null instead of throwing.
        return !(s1==null || s2==null) && (s1.equalsIgnoreCase(s2));
    }

/**
 * Replaces the fragment container and adds the change to the back stack, so Back or
 * onMergeTypeSelected's popBackStackImmediate closes the fragment.
 */
private void showFragment(Fragment fragment)
{
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    transaction.replace(R.id.fragment_container, fragment);
    transaction.addToBackStack(null);

    transaction.commit();

}

    private void startThumbnailTask() {
        // A cancelled AsyncTask does not deliver onPostExecute, so frames from a previous input
        // never reach the strip.
        if (thumbnailTask != null)
            thumbnailTask.cancel(true);

        thumbnailLoadingBar.setVisibility(View.VISIBLE);
        thumbnailsActive = true;
        thumbnailTask = new ThumbnailTask(this);
        // Loads frames for the selected input only.
        thumbnailTask.execute(Uri.parse(selectedMedia.get(selectedIndex).getUriString()));
    }

    /**
     * Background frame grabber for the selected input. Frames are keyed 1..count and consumed by
     * showThumbnails on the main thread.
     */
    private class ThumbnailTask extends AsyncTask<Uri, Void, LongSparseArray<Bitmap>> {

        private Context context;

        public ThumbnailTask(Context context) {
            this.context = context;
        }

        @Override
        protected LongSparseArray<Bitmap> doInBackground(Uri... uris) {


            // A named thread is easier to spot in thread dumps.
            Thread.currentThread().setName("VMerThumbGen");
            LongSparseArray<Bitmap> thumbnails = new LongSparseArray<>();

            if (this.isCancelled()) return thumbnails;
            Uri videoUri = uris[0];

            // Tile size is 50 dp in pixels, and count = ceil(screen width / tile) fills one screen
            // width; 1080 px at 150 px tiles gives 8.
            float height = AppHelper.dpToPx(50);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            int count = (int) Math.ceil(width / height);

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            long duration;
            try {
                mediaMetadataRetriever.setDataSource(context, videoUri);
                // METADATA_KEY_DURATION is in milliseconds, and multiplying by 1000 gives the
                // microseconds that getFrameAtTime takes. If reading or parsing fails, the
                // base-class durationMs is used instead.
                duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            } catch (Exception e) {
                e.printStackTrace();
                duration = durationMs * 1000L;
            }

            // Frames are taken at one step, two steps and so on up to count steps, so the last
            // frame falls at the end of the clip; 10 s over 8 tiles means one frame every 1.25 s.
            long timeStep = duration/count;

            for (int i = 1; i <= count && thumbnailsActive; i++) {
                long timeUs = i * timeStep;

                try {
                    thumbnails.put(i, extractFrame(mediaMetadataRetriever, timeUs, (int) height, duration));
                }catch (Exception e){

                    FirebaseCrashlytics.getInstance().log( "thumbnailsContainer width: " + width);
                    FirebaseCrashlytics.getInstance().log( "thumbnailsContainer height: " + height);
                    FirebaseCrashlytics.getInstance().log( "isViewInitialized: " + isInitialized);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // The retriever is released whether or not any frames were found.
            try { mediaMetadataRetriever.release(); } catch (Exception e) { e.printStackTrace(); }

            return thumbnails;
        }


        @Override
        protected void onPostExecute(LongSparseArray<Bitmap> thumbs) {
            super.onPostExecute(thumbs);
            // onPostExecute runs on the main thread, so the views can be updated here.
            VideoMergeActivity.this.showThumbnails(thumbs);
        }


    } // AsyncTask ThumbnailTask

    @Override
    public void onInfoSaved() {
        // The loading dialog covers the time until the processing screen opens.
        showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));

        // Free users get an interstitial before processing only when no start is already pending,
        // they are not in the first-launch reward case, and remote config allows it. In that case
        // the start is deferred into pendingAction.
        if(User.instance.getType() == User.Type.FREE
                && !AppPrefs.isProcessPendingToStart(this)
                && !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(this) && AppConstants.isFirstLaunch)
                && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(this)){

            Bundle bundle = new Bundle();
            bundle.putString("EVENT_STATE", "Queued");
            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);

            // The pending flag is persisted, so the next call takes the else branch and logs the
            // status as shown earlier.
            AppPrefs.setProcessPendingToStart(this, true);
            processingStarted = false;
            // Deferred start kept for the interstitial flow. It marks processing as started and
            // opens the processing screen.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    processingStarted = true;
                    AppPrefs.setHasAdShownOnProcessEnd(asContext(), false);
                    startActivity(new Intent(asContext(), ProcessingScreenActivity.class));
                }
            };
            setInterstitialShowing(false);
            tryShowInterstitial();
        } else {
            processingStarted = true;
            pendingAction = null;
            // Analytics are sent only when this start follows a pending state or a first launch.
            // If both hold, the first-launch status overwrites the other under the same key.
            if(AppPrefs.isProcessPendingToStart(this) || AppConstants.isFirstLaunch){
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE", "Started");

                if(AppPrefs.isProcessPendingToStart(this))
                    bundle.putString("AD_STATUS", "Shown Earlier");

                if(AppConstants.isFirstLaunch)
                    bundle.putString("AD_STATUS", "Watched Rewarded");

                FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", bundle);
            }
            // Clears the first-launch and pending flags so that the next merge is judged afresh.
            AppConstants.isFirstLaunch = false;
            AppPrefs.setProcessPendingToStart(this, false);
            AppPrefs.setHasAdShownOnProcessEnd(this, false);
            startActivity(new Intent(this, ProcessingScreenActivity.class));
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition){
        pausePlayback();

        // Keeps audioInfos in the adapter's order and keeps selectedIndex on the same file. With
        // index 2 selected, moving 2→3 makes it 3; moving 3→2 while 2 is selected also makes it 3.
        Collections.swap(audioInfos, fromPosition, toPosition);

        if (selectedIndex == fromPosition) {
            selectedIndex = toPosition;
        } else if (selectedIndex == toPosition) {
            selectedIndex = fromPosition;
        }

    }

    @Override
    public void onDelete(FilterOption filterOption, int index) {
        if (!ready)
            return;
        // Requires at least three inputs, so at least two remain after the delete.
        if (getInputCount()<=2)
        {
            AppHelper.showToast(this, getString(R.string.two_file_required_to_merge), Toast.LENGTH_SHORT);
            return;
        }
        FirebaseCrashlytics.getInstance().log("onDeleteItemClicked: filesSize: " + getInputCount() + " | infoSize: " + getInfoCount()+ " | index: " + selectedIndex + " | position: " + index);

        pausePlayback();

        // The index is checked after pausing, and out-of-range positions are ignored.
        if (index<0 || index>=getInputCount()) return;

        // The same index is removed from both lists to keep them aligned.
        audioInfos.remove(index);
        selectedMedia.remove(index);
        inputAdapter.setItems(selectedMedia);

        // Keeps selectedIndex inside the shorter list: deleting the last of 4 inputs while it is
        // selected moves the index to 2.
        selectedIndex = Math.min(selectedIndex, getInputCount()-1);

        //check for aspectRatio
        boolean uniformInput = isUniformInput();
        // The original ratio is used only when the inputs are uniform and remote config prefers
        // it. Otherwise the majority orientation wins, and a tie goes to 16:9.
        aspectRatio = uniformInput && RemoteConfigManager.getInstance().isVideoMergerDefaultRatioIsOriginal(this) ? AspectRatio.RATIO_ORIGINAL : (landscapeScore >= portraitScore ? AspectRatio.RATIO_16_9 : AspectRatio.RATIO_9_16);
        if (aspectRatio == AspectRatio.RATIO_ORIGINAL) resolution = RES_ORIGINAL;

        // Decrementing makes selectedIndex differ from the target, so onShare does not return
        // early. onShare then restores the index and reloads that file's range and player.
        selectedIndex--;
        //forces the file at the current index to be selected again after deletion
        onShare(selectedMedia.get(selectedIndex + 1), selectedIndex + 1);

    }

    @Override
    public void onCopy(FilterOption filterOption, int index) {
        if (!ready)
            return;
        // Skipped while AppHelper reports busy; otherwise the busy mark is set before any work.
        if (AppHelper.isBusy())
            return;
        AppHelper.markBusy();

        if (!isSubscribed() && !AppConstants.mergeRewardGranted) {
            // Free users without the merge reward may hold up to the remote maximum plus the
            // pending bonus. With a maximum of 5 and no bonus, adding a sixth file opens the
            // purchase prompt instead.
            long requiredCount = getInputCount() + 1;
            if (requiredCount > RemoteConfigManager.getInstance().getMaxAllowedFreeMerge(asContext()) + AppConstants.getPendingTaskCount()) {
                // The bitwise & evaluates both config calls, and the reward option needs both to
                // be true.
                showPurchasePrompt(RemoteConfigManager.getInstance().isCanRewardedFeature(this)
                                & RemoteConfigManager.getInstance().isCanRewardBatchProcess(this), true, true,
                        getString(R.string.pre_purchase_dialog_merge_msg,
                                (int) RemoteConfigManager.getInstance().getMaxAllowedFreeMerge(this)),
                        "",
                        "batch_merging",
                        new RewardCallback() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onWatchAd() {
                                FirebaseAnalytics.getInstance(VideoMergeActivity.this).logEvent("MERGE_FILE_REWARD_REQUESTED", new Bundle());
                                rewardedAdManager.setRewardAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reward flags the merge reward and raises the global
                                        // bonus by the remote factor. The copy is not made on this
                                        // path, because the method returns below.
                                        AppConstants.mergeRewardGranted = true;
                                        AppConstants.setPendingTaskCount(AppConstants.getPendingTaskCount()
                                                + RemoteConfigManager.getInstance().getMergeFileCntLimitIncreaseFactor(VideoMergeActivity.this));
                                        FirebaseAnalytics.getInstance(VideoMergeActivity.this).logEvent("MERGE_FILE_REWARDED", new Bundle());
                                    }
                                });
                                rewardedAdManager.showAd(VideoMergeActivity.this);
                            }
                        });
                return;
            }
        }
        FirebaseCrashlytics.getInstance().log("onDuplicateItemClicked: filesSize: " + getInputCount() + " | infoSize: " + getInfoCount()+ " | index: " + selectedIndex + " | position: " + index);

        // The new entry's info is a clone of the tapped input's info, so it carries that trim
        // range and audio choice.
        selectedMedia.add(filterOption);
        audioInfos.add(audioInfos.get(index).clone());
        inputAdapter.setItems(selectedMedia);

        // A copy switches any non-sequential merge back to sequential and recomputes muting for
        // that mode.
        if (mergeType != MergeType.SEQUENTIAL) {
            applyMergeType(MergeType.SEQUENTIAL);
            updateAudioSelection();
        }

        //check for aspectRatio
        boolean uniformInput = isUniformInput();
        aspectRatio = uniformInput && RemoteConfigManager.getInstance().isVideoMergerDefaultRatioIsOriginal(this) ? RATIO_ORIGINAL : (landscapeScore >= portraitScore ? RATIO_16_9 : RATIO_9_16);
        if (aspectRatio == RATIO_ORIGINAL) resolution = RES_ORIGINAL;
    }

    @Override
    public void onAudioListSaved(ArrayList<AudioInfo> audioInfoList) {

        // Stores the fragment's edited list, then opens the document picker for audio; the result
        // lands in registerFilePicker's callback.
        audioInfos = audioInfoList;
        FirebaseCrashlytics.getInstance().log("onAddExternalAudio: filesSize: " + getInputCount() + " | infoSize: " + getInfoCount()+ " | index: " + selectedIndex);

        try {

            filePicker.launch(new String[]{"audio/*"});
        }catch (ActivityNotFoundException e){
            // Shown when no app can handle the open-document request.
            AppHelper.showToast(asContext(), getString(R.string
                    .no_application_found_to_handle_this_action), Toast.LENGTH_SHORT);
        }

    }
    public void updateDurationText() {
        // The length is inclusive, end − start + 1 ms: a range of 0..9999 shows 00:00:10:00.
        long lMinus = endPosition -  startPosition+1;
        totalDurationView.setText(formatTime(lMinus));
    }

    @Override
    public void onExternalAudioSaved(ArrayList<AudioInfo> audioInfoList, String path) {

        // Replaces the audio choices and the extra audio path that onFileNamed passes into the
        // MergeTask.
        externalPath = path;
        audioInfos = audioInfoList;
        FirebaseCrashlytics.getInstance().log("onSubmitAudioList: filesSize: " + getInputCount() + " | infoSize: " + getInfoCount()+ " | index: " + selectedIndex);

    }

    @Override
    public void onShare(FilterOption filterOption, int index) {

        if (!ready)
            return;

        FirebaseCrashlytics.getInstance().log( "onGridItemClicked: filesSize: " + getInputCount() + " | infoSize: " + getInfoCount()+ " | index: " + selectedIndex + " | position: " + index);
        // Selecting the input already shown does nothing. This is why onDelete decrements the
        // index before calling here.
        if (selectedIndex == index)
            return;

        pausePlayback();

        selectedIndex = index;
        // The adapter highlights the new selection, and the title shows its display name; a
        // missing action bar is skipped.
        inputAdapter.setSelectedPosition(index);

        try {
            getSupportActionBar().setTitle(selectedMedia.get(selectedIndex).getDisplayName());
        } catch (NullPointerException e) {

        }

        // Makes the next applyTrimRange rebuild the thumbnail strip for this input.
        thumbnailsLoaded = false;

        // The stored trim range of this input is loaded before playback starts.
        startPosition = audioInfos.get(selectedIndex).getStartTime();
        endPosition = audioInfos.get(selectedIndex).getEndTime();
        mediaUri = Uri.parse(selectedMedia.get(selectedIndex).getUriString());
        playUri(mediaUri);

    }

    @Override
    public void onFileNamed(String outputFileName) {
        Log.d("MERGE_REWARD_CNT", "startProcessing: before update : " + AppConstants.getPendingTaskCount());
        // Uses up the reward bonus by the number of files beyond the free maximum: with 7 files, a
        // maximum of 5 and a pending count of 3, the count becomes 3 − max(0, 2) = 1.
        AppConstants.setPendingTaskCount((int)(AppConstants.getPendingTaskCount() - Math.max(0L, (audioInfos.size() - RemoteConfigManager.getInstance().getMaxAllowedFreeMerge(asContext())))));
        Log.d("MERGE_REWARD_CNT", "startProcessing: after update : " + AppConstants.getPendingTaskCount());
        FirebaseAnalytics.getInstance(asContext()).logEvent("PROCESS_VIDEO_MERGE", new Bundle());
        final List<InputItem> inputItems = new ArrayList<>();
        final ArrayList<Bundle> bundles = new ArrayList<>();
        Bundle bundle;

        // Starting at 99999 makes the loop keep the smallest input height and width, which the
        // task receives as its minimum size.
        int curHeight =99999;
        int curWidth =99999;
        for (AudioInfo src:audioInfos) {
            // The last argument tells the task whether the input has any audio.
            InputItem item = new InputItem(src.getPath(), src.getUriString(), src.getDuration(), src.getAudioCount()>0);
            item.setStartTime(src.getStartTime());
            item.setEndTime(src.getEndTime());
            item.setSelectedStreams(src.getSelectedStreams());
            item.setRotation(src.getRotation());
            inputItems.add(item);
            curHeight = Math.min(curHeight, src.getHeight());
            curWidth = Math.min(curWidth, src.getWidth());
            bundle = new Bundle();
            bundle.putString("INPUT", AppHelper.getFileExtensionUpper(src.getPath()));
            bundles.add(bundle);
        }

        // Input extensions and the output format are logged as two events under the same name.
        bundle = new Bundle();
        bundle.putParcelableArrayList("items", bundles);
        FirebaseAnalytics.getInstance(asContext()).logEvent("FORMAT_STAT_VIDEO_MERGER", bundle);

        bundle = new Bundle();
        bundle.putString("OUTPUT", selectedFormat.toUpperCase(Locale.US));
        FirebaseAnalytics.getInstance(asContext()).logEvent("FORMAT_STAT_VIDEO_MERGER", bundle);

        // The output size is the preset's WxH text parsed back into integers.
        String[] wh = getResolutionSize(resolution).split("x");
        int outWidth = Integer.parseInt(wh[0]);
        int outHeight = Integer.parseInt(wh[1]);

        MergeTask processItem = new MergeTask(inputItems);
        processItem.setOutputFormat(FileFormat.valueOf(selectedFormat));
        processItem.setExtraAudioPath(externalPath);
        processItem.setHeight(outHeight);
        processItem.setMergeType(mergeType);
        // Fixed veryfast preset, with the CRF taken from the chosen quality.
        processItem.setPreset(Preset.VERYFAST.getPreset());
        processItem.setCrf(getCrf());
        processItem.setWidth(outWidth);
        processItem.setMinHeight(curHeight);
        processItem.setMinWidth(curWidth);
        // The file name is the user's name followed by the lowercased format as its extension.
        processItem.setOutputFileName(String.format("%s.%s", outputFileName, FileFormat.valueOf(selectedFormat).toString().toLowerCase(Locale.US)));
        // The moviesDir prefix is left off when persisted URI access exists.
        processItem.setOutputPath((FileHelper.hasPersistedUriAccess(asContext()) ? "" : AppConstants.moviesDir)+ AppConstants.mergedVideoDir +processItem.getOutputFileName());

        // This activity is passed as the listener for the submitted task.
        new ComponentFactory(new MergerInput(), new MergerOutput()).submit(processItem, this);

    }

    @Override
    public void startEncoding() {


        // Opens the save-as dialog with a default name and the chosen extension for the merger.
        showSaveAsDialog("merged video", "."+selectedFormat, ProcessorsFactory.ProcessorType.VIDEO_MERGER);
    }

    @Override
    public void onTimeSelected(long selectedValue, boolean start) {
        // The chosen time moves one slider thumb, updates its label and is stored in the selected
        // input's AudioInfo. Playback then returns to the trim start.
        if (start) {
            rangeSlider.n((int) selectedValue, endPosition);

            startPosition = Integer.parseInt(String.valueOf(selectedValue));
            startTimeView.setText(formatTime(selectedValue));
            audioInfos.get(selectedIndex).setStartTime(startPosition);
        } else {
            rangeSlider.n(startPosition, (int) selectedValue);

            endPosition = Integer.parseInt(String.valueOf(selectedValue));
            endTimeView.setText(formatTime(selectedValue));
            audioInfos.get(selectedIndex).setEndTime(endPosition);
        }
        seekPlayer(startPosition);
    }

    @Override
    protected void retryExtraction() {
        // Restart hook: runs the whole extraction again with its counters reset.
        startExtraction();
    }

    /**
     * Each call posts a new watchdog run after adInterval before starting the processor.
     */
    @Override
    protected void processNext() {
        // There is no processor before the first startExtraction, so nothing is posted or started
        // then.
        if (videoProcessor != null) {
            getUiHandler().postDelayed(progressCallback, adInterval);
            videoProcessor.start();
        }
    }

    void clearThumbnails()
    {
        // Exceptions are printed and swallowed, so a call before initViews does not crash.
        try {

            thumbnailLoadingBar.setVisibility(View.GONE);
            thumbnailsContainer.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getDuration() {

        // A positive player duration wins. Without a player, or before it knows the duration, the
        // selected input's extracted duration is used.
        if(player!=null) {
            if(player.getDuration()<=0)
                return audioInfos.get(selectedIndex).getDuration();
            return player.getDuration();
        }
        return audioInfos.get(selectedIndex).getDuration();
    }

    @Override
    public void resetTimeDisplay() {
        super.resetTimeDisplay();
        // After the base reset, the selected input's trim range is applied again, and
        // PlayPauseClickListener is installed for the play/pause control.
        applyTrimRange();
        super.setPlayPauseClickListener(new VideoMergeActivity.PlayPauseClickListener());
    }

    @Override
    public void onPlaybackEnded() {
        super.onPlaybackEnded();
        // Pauses and rewinds to the trim start, so the next play starts inside the range.
        pausePlayback();
        seekPlayer(startPosition);
    }

    @Override
    public void onPositionChanged(int position) {
        super.onPositionChanged(position);
        // Playback at or past the trim end pauses and rewinds to the start. An endPosition of 0
        // means no range yet and is not enforced.
        if (endPosition != 0 && position >= endPosition) {
            pausePlayback();
            seekPlayer(startPosition);
        }
        syncSeekBar(position);

    }

    @Override
    public void updateTotalDurationText() {
        super.updateTotalDurationText();
        // Reapplying the trim range also resets the slider ticks and the time labels for the
        // current duration.
        applyTrimRange();                
    }

    /**
     * Common click listener to handle all the click
     * interaction
     *
     * @param view Selected Item's view
     */
    @Override
    public void onClick(View view) {
        // Ignored until ready and while AppHelper reports busy. Each handled click sets the busy
        // mark and pauses playback first.
        if (!ready)
            return;
        if (!AppHelper.isBusy()) {
            AppHelper.markBusy();
            pausePlayback();

            switch (view.getId()) {
                case R.id.start_time:
                    // The picker is bounded by durationMs, and the boolean picks which end is
                    // edited; the result comes back through onTimeSelected.
                    showTimePicker(this, startPosition, endPosition, durationMs, true);
                    break;

                case R.id.end_time:
                    showTimePicker(this, startPosition, endPosition, durationMs, false);
                    break;

                case R.id.editAudioBtn:
                    openAudioSelection();
                    break;

                case R.id.mergerTypeBtn:
                    showMergerTypeDialog();
                    break;

                case R.id.scaleBtn:
                    showAspectRatioDialog();
                    break;

                case R.id.resolutionBtn:
                    showResolutionDialog();
                    break;

                case R.id.qualityBtn:
                    showQualityDialog();
                    break;

                case R.id.formatBtn:
                    showFormatDialog();
                    break;

                case R.id.merge_btn:
                    startEncoding();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Log view navigation stats
        ScreenNavStats.logScreenNavigation(this, "VideoMergeActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "VideoMergeActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());
        FirebaseCrashlytics.getInstance().log("VideoMergeActivity onCreate() savedInstanceState isNull? " + (savedInstanceState == null));

        setContentView(R.layout.activity_video_merge);
        try {
            toolbar2 = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar2);
            // A missing toolbar or action bar throws NullPointerException here, and the title
            // setup is then skipped.
            getSupportActionBar().setTitle(asContext().getString(R.string.video_merger));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException nullPointerException) {

        }
        // The navigation arrow acts as the Back button.
        toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        dialogFactory = new DialogFactory(this);
        dialogManager = dialogFactory.createDialogManager();

        // Runs before loadMediaInfo, because extraction posts the watchdog it creates.
        createProcessingTask();

        bindPurchasePrompt();

        BugReportManager.getInstance().clearFields();

        // Load media info  at first

        loadMediaInfo();

        // Only a fresh start resets the ad-shown flag; a recreated activity keeps it.
        if(savedInstanceState == null) AppPrefs.setAdShownVideoMergerProcess(this, false);
    }

    /**
     * Execute Cleanup operations for VideoMergeActivity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the extraction processor if one was created.
        if (videoProcessor!=null)
            videoProcessor.cancel();
    }

    @Override
    public void onMergeTypeSelected(MergeType type) {

        // Closes the merge-type fragment if it is on the back stack.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStackImmediate();

        // The toast appears only when the type actually changes.
        if (type != mergeType)
            AppHelper.showToast(this, "Audio Selection Updated", Toast.LENGTH_SHORT);

        applyMergeType(type);
        // Muting must follow the new type: sequential keeps every input's audio, and the others
        // keep one.
        updateAudioSelection();

        //check for aspectRatio
        if (type == TOP_BOTTOM) {
            aspectRatio = RATIO_9_16;
        } else if (type == SIDE_BY_SIDE) {
            aspectRatio = RATIO_16_9;
        } else {
            boolean uniformInput = isUniformInput();
            aspectRatio = uniformInput && RemoteConfigManager.getInstance().isVideoMergerDefaultRatioIsOriginal(this) ? RATIO_ORIGINAL : (landscapeScore >= portraitScore ? RATIO_16_9 : RATIO_9_16);
            if (aspectRatio == RATIO_ORIGINAL) resolution = RES_ORIGINAL;
        }
        // A fixed ratio cannot use RES_ORIGINAL, so it falls back to RES_720.
        if (aspectRatio != RATIO_ORIGINAL && resolution == RES_ORIGINAL)
            resolution = RatioBasedResolution.RES_720;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AspectRatioEvent event) {
        // Reacts only to results tagged for this screen's dialog. It then keeps the resolution
        // consistent: the original ratio forces RES_ORIGINAL, and any other ratio replaces
        // RES_ORIGINAL with RES_720.
        if (event.getTag().equals("ASPECT_RATIO_DIALOG")) {
            aspectRatio = event.getAspectRatio();
            if (aspectRatio != RATIO_ORIGINAL && resolution == RatioBasedResolution.RES_ORIGINAL)
                resolution = RatioBasedResolution.RES_720;
            else if (aspectRatio == RATIO_ORIGINAL && resolution != RatioBasedResolution.RES_ORIGINAL)
                resolution = RatioBasedResolution.RES_ORIGINAL;

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DialogResultEvent event) {
        // Untagged events are dropped; the others are routed by the tag they were shown with.
        if (event.getTag() == null) {
            return;
        }

        final String value = event.getValue();

        switch (event.getTag()) {
            case "FORMAT_DIALOG":
                // For a locked format, the purchase prompt gets a FormatRewardListener, so the
                // format is applied only by the reward action.
                if (event.isLocked()) {
                    String message = getResources()
                            .getString(R.string.vCut_pro_format_msg);

                    showPurchasePrompt(
                            RemoteConfigManager.getInstance().isCanRewardedFeature(this),
                            false,
                            true,
                            message,
                            "",
                            "output_format",
                            new FormatRewardListener(this, event, value)
                    );
                    break;
                } else {
                    // An unlocked format is checked and stored at once.
                    selectOnly(formatItems, event.getSelectedItem());
                    setOutputFormat(value);
                }
                break;
            case "RESOLUTION_DIALOG":
                selectOnly(resolutionItems, event.getSelectedItem());
                // Uses the row's type, which holds the enum constant's text, because the row name
                // holds the WxH size.
                applyResolution(event.getSelectedItem().getType());
                break;
            case "QUALITY_DIALOG":
                selectOnly(qualityItems, event.getSelectedItem());
                applyQuality(value);
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {


        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Log view navigation stats
        ScreenNavStats.logScreenNavigation(this, "VideoMergeActivity");

        // Coming back mid-extraction shows the loading dialog again.
        if(extracting)
            showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so dialog results posted while the screen is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);



    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void seekTo(long positionMs) {
        long seekTo;
        // Clamps requests into the trim range; with 2000–8000, 1000 becomes 2000, 9000 becomes
        // 8000, and 5000 stays.
        if (positionMs>=startPosition) {
            seekTo = positionMs;
            if (positionMs>endPosition)
                seekTo = endPosition;
        } else {
            seekTo = startPosition;
        }

        seekPlayer((int) seekTo);
    }

    @Override
    public void seekPlayer(int positionMs) {
        super.seekPlayer(positionMs);
        // Every seek also moves the slider's progress marker.
        syncSeekBar(positionMs);
    }

    /**
     * Configures the views that depend on the loaded inputs and selects the first file.
     */
    void onInputsLoaded() {

        // Also called after corrupted inputs are removed, so the adapter is built again each time.
        setupRecyclerView();

        if (getInputCount()!=2)
            mergeType = MergeType.SEQUENTIAL;

        //check for aspectRatio
        {
            // Picks the ratio the same way as after a delete or copy, and forces RES_ORIGINAL when
            // the original ratio is chosen.
            boolean uniformInput = isUniformInput();
            aspectRatio = uniformInput && RemoteConfigManager.getInstance().isVideoMergerDefaultRatioIsOriginal(this) ? RATIO_ORIGINAL : (landscapeScore >= portraitScore ? RATIO_16_9 : RATIO_9_16);
            if (aspectRatio == RATIO_ORIGINAL) resolution = RES_ORIGINAL;
        }

        // Shows sequential on the merge-type button.
        applyMergeType(MergeType.SEQUENTIAL);
        mergeButton.setEnabled(true);

        // An audio selection left pending by the file picker reopens now that the data exists.
        if (pendingAction2!=null)
            getUiHandler().post(pendingAction2);

        // The swap hint plays once per activity instance and only when there are two or more
        // inputs.
        if (getInputCount() > 1 && !progressStarted) {
            progressStarted = true;
            animateScrollHint();
        }

        scrollToEdges();
        // ready must be set before onShare, which returns without acting while it is false.
        ready = true;

        // Selects the first input, which loads its range and starts playback.
        onShare( selectedMedia.get(0), 0);
    }

    @Override
    protected void updateProgressDisplay(long position) {
        // Progress is shown against getDuration, so the fallback duration applies when the player
        // does not know it.
        updateTimeDisplay(position, getDuration());
    }

    /**
     * Setup rangeSlider according to media duration and
     * set startTimeView and endTimeView views
     */
    public void applyTrimRange() {
        durationMs = getDuration();
        durationMs = durationMs == null ? 0 : durationMs;

        try {
            // One slider tick per millisecond of duration; a failure here pauses playback.
            rangeSlider.setTickCount(durationMs.intValue());

        } catch (Exception e) {
            e.printStackTrace();
            pausePlayback();
        }

        // Loads the stored range of the selected input, then clamps it into the duration and saves
        // any correction back.
        startPosition = audioInfos.get(selectedIndex).getStartTime();
        endPosition = audioInfos.get(selectedIndex).getEndTime();

        if (startPosition < 0) //making the edge values inside the duration interval
        {
            startPosition = 0;
            audioInfos.get(selectedIndex).setStartTime(startPosition);
        }

        // An end past the duration is pulled back to it and saved.
        if (endPosition > durationMs)
        {
            endPosition = durationMs.intValue();
            audioInfos.get(selectedIndex).setEndTime(endPosition);
        }

        // A 0..0 range is expanded to the full clip.
        if (startPosition == endPosition && startPosition == 0) {
            endPosition = durationMs.intValue();
            audioInfos.get(selectedIndex).setEndTime(endPosition);
        }

        startTimeView.setText(formatTime(startPosition));
        endTimeView.setText(formatTime(endPosition));

        // The thumbs are moved only when the whole range lies inside the duration.
        if (startPosition >= 0 && endPosition >= 0 && startPosition <= durationMs && endPosition <= durationMs) {

            rangeSlider.n(startPosition, endPosition);
            rangeSlider.setRightThumb(endPosition);
        }

        updateDurationText();

        // The strip is rebuilt only after an input change has cleared thumbnailsLoaded.
        if(!thumbnailsLoaded) {
            clearThumbnails();
            startThumbnailTask();
        }

    }

    public void setOutputFormat(String format) {
        // Read by onFileNamed for the task's format and file extension, and by the format dialog
        // for its checked row.
        this.selectedFormat = format;
    }

    private void openAudioSelection()
    {
        RalleTiaFragment ralleTiaFragment = new RalleTiaFragment();

        Bundle args = new Bundle();
        // Passes the current list and external path to the fragment; edits return through
        // onAudioListSaved or onExternalAudioSaved.
        args.putSerializable("AUDIO_INFO_LIST", this.audioInfos);
        args.putString("EXTERNAL_FILE_PATH", this.externalPath);
        ralleTiaFragment.setArguments(args);
        showFragment(ralleTiaFragment);

        ralleTiaFragment.setListener(this);
    }

    private void showFormatDialog()
    {
        // The last argument is true once a reward has been granted or canAddMoreFiles holds.
        dialogManager.show(dialogFactory.createListDialog(
                getString(R.string.format_txt),
                getString(R.string.format_subtitle),
                selectedFormat,
                buildFormatItems(),
                rewardGranted || canAddMoreFiles()
        ), "FORMAT_DIALOG");
    }

    private void showMergerTypeDialog()
    {
        MergeTypeFragment fragment = new MergeTypeFragment();

        Bundle bundle = new Bundle();
        // The fragment gets the file count and the current type; the choice comes back through
        // onMergeTypeSelected.
        bundle.putInt("FILE_COUNT", getInputCount());
        bundle.putSerializable("MERGER_TYPE", this.mergeType);
        fragment.setArguments(bundle);

        showFragment(fragment);
        fragment.setListener(this);

    }

    private void showQualityDialog()
    {
        // The quality dialog passes false as the last argument.
        dialogManager.show(dialogFactory.createListDialog(
                getString(R.string.quality),
                getString(R.string.quality_subtitle),
                quality.getValue(),
                buildQualityItems(),
                false
        ), "QUALITY_DIALOG");
    }


    private void showResolutionDialog()
    {
        // The current resolution's enum name is passed as the dialog's current value, and the rows
        // are rebuilt on each opening.
        dialogManager.show(dialogFactory.createListDialog(
                getString(R.string.resolution),
                getString(R.string.resolution_subtitle),
                resolution.name(),
                buildResolutionItems(),
                false
        ), "RESOLUTION_DIALOG");
    }


    @Override
    public void onInfoSaveFailed() {
        // Submission failed, so the user is told and stays on this screen.
        AppHelper.showToast(this, getString(R.string.info_save_fail), Toast.LENGTH_SHORT);
    }

    @Override
    protected boolean canAddMoreFiles()
    {
        // True while fewer batch processes are counted than the visible task count.
        // buildFormatItems and showFormatDialog read it.
        return BatchProcessManager.getInstance().getProcessCount() < AppConstants.getVisibleTaskCount();
    }

    /**
     * Installed by resetTimeDisplay. It opens the selected input in an external video viewer
     * through AppHelper.viewMediaFile.
     */
    private class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // invoke system's media view intent
            AppHelper.viewMediaFile(VideoMergeActivity.this.asContext(), Uri.parse(audioInfos.get(selectedIndex).getUriString()),"video/*"); 
        }
    }
}
