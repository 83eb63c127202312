/*
 * Lets the user pick a time range of one video and either keep it (trim mode) or remove it (cut
 * mode), then encodes the result through the processor factory. Startup runs loadSelectedFile,
 * whose callback initialises the views and calls extractMediaInfo. The probe handler's onFailure
 * callback then fills in the extensions, resolutions, both spinners and the thumbnail strip.
 * startPosition and endPosition are set by the range slider and the time picker, and seeking, the
 * duration text and startProcessing all read them. Removing a middle section runs as TRIMMING_FILE
 * steps followed by a FILE_MERGER run, with processingState, stepCount and stageProgress tracking
 * the stages and rescaling progress.
 */
package com.draranor.audio_video_manager.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.Group;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.bugHandling.FileExtractionReporter;
import com.draranor.audio_video_manager.common.AbstractProcessingActivity;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.waynell.videorangeslider.RangeSlider;

import app.media.adapters.SingleItemSpinnerAdapter;
import app.listeners.RewardCallback;
import app.pritedor.ConversionOptionsDialog;
import app.notification.MediaInfoLoader;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements ConversionOptionsDialog.ConversionListener so the dialog opened by startEncoding
 * reports back through onConversionOptionsSelected or onFileNamed, and both of these end in
 * startProcessing.
 */
public class VideoCutterActivity extends AbstractProcessingActivity implements ConversionOptionsDialog.ConversionListener {

    private ImageButton cutButton;
    private ImageButton saveButton;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView totalDurationView;
    private TextView totalDurationHint;

    private Switch trimmerSwitch;
    private Switch fastCutSwitch;
    private RangeSlider rangeSlider;

    private LinearLayout thumbnailContainer;
    private ProgressBar thumbnailProgress;
    private AppCompatSpinner resolutionSpinner;
    private TextView resolutionSelectorPro;
    private TextView formatSelectorPro;
    private AppCompatSpinner formatSpinner2;

    private ThumbnailTask thumbnailTask;

    /**
     * True while the trimmer switch is on, meaning the selected range is removed rather than kept.
     * Seeking, playback looping, the duration text and startProcessing all branch on it.
     */
    private boolean isCutMode = false;
    /**
     * Only becomes true through the fast-cut switch while isFastCutAvailable holds, and
     * resetFastCutIfUnavailable clears it when the format or resolution later diverge from the
     * source. It is passed into ProcessingInfo and makes startEncoding report the format as
     * incompatible.
     */
    private boolean fastCut;
    /**
     * Selected range in milliseconds. resetRange sets it to 0 through the total duration, and the
     * slider listener and onTimeSelected update it afterwards.
     */
    private int startPosition, endPosition;

    /**
     * Stage of the current job. onClick picks TRIMMING_FILE or CUTTING_FILE, and startProcessing
     * may turn cut mode into CUTTING_FILE. onProcessSuccess advances to MERGING_FILES and back to
     * IDEAL, while finishProcessing and updateProgress read the value.
     */
    private ProcessingState.State processingState = ProcessingState.State.IDEAL;

    /**
     * Remembers which handle moved last in the slider's range-change callback, so the other
     * callback can seek to the start or the end of the range to match.
     */
    private boolean startSelected = true;

    // for merge
    private int stepCount;
    /**
     * Progress already earned by finished stages, growing by 33 per trimming success.
     * updateProgress adds the current stage's share on top of it.
     */
    private float stageProgress;
    /**
     * Highest progress reported so far in a multi-stage job, so the displayed value never moves
     * backwards when a new stage starts.
     */
    private float maxProgress;
    /**
     * Set by the rewarded-ad actions. Once true, format or resolution options are no longer marked
     * as pro for the rest of this activity's life.
     */
    private boolean formatAdWatched = false;
    private boolean resolutionAdWatched = false;

    /**
     * Final destination of a TRIMMING_FILE job. The trimming steps write to temp files, and
     * startFileMerge later writes the merged result here. It is also handed to ProcessingInfo as
     * the trimmed-file save path.
     */
    private String outputPath;

    //thumbnail extraction
    private boolean thumbnailsLoading;

    // dialog
    private boolean saveDialogShown;
    /**
     * Both values come from the conversion options dialog and are copied into the ProcessingInfo
     * that startProcessing builds.
     */
    private String selectedAudioBitRate;
    private String selectedPreset;

    /**
     * Extension of the source as returned by getFileNameFor, and the extension to encode to. Both
     * start equal in initSourceExtension, and the format spinner changes only outputExtension.
     * Fast cut requires them to match, ignoring case.
     */
    private String sourceExtension;
    private String outputExtension;

    // resolution

    private String widthStr;
    private String heightStr;
    /**
     * Source resolution, with width and height ordered by rotation, built in initResolutions.
     * selectedResolution starts as the same object and is replaced when another spinner entry is
     * chosen.
     */
    private Resolution videoResolution;
    private Resolution selectedResolution;

    /**
     * Rotation in degrees. It is written by the background thread in detectRotation and replaced
     * by a non-zero value from the probe. It decides the width and height order in initResolutions
     * and is passed to ProcessingInfo.
     */
    private int rotation;
    /**
     * Kept so the probe callback can join it before reading rotation.
     */
    private Thread rotationThread;

    // spinner data lists
    private ArrayList<StreamItem> formatOptions;
    private ArrayList<StreamItem> resolutionOptions;

    // ***** Lifecycle Methods ********

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log screen navigation
        ScreenNavStats.logScreenNavigation(getContext(), "VideoCutterActivity");
        // Crash report keys are set here and again in onResume, so reports carry the current
        // screen and the user's subscription and ad-free state.
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "VideoCutterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());

        // The layout must be set before loadSelectedFile, because its callback looks up views by
        // id in initViews.
        setContentView(R.layout.activity_video_cutter);

        bindPurchasePrompt();
        observeUserType3();

        // Reset bug report and extraction reporter
        BugReportManager.getInstance().clearFields();
        // Both reporter singletons are reset before any probe of this file can report into them.
        FileExtractionReporter.getInstance().reset();

        // Loading is asynchronous, so everything that needs the media item or the views continues
        // in the loader callback.
        loadSelectedFile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.open_faq_screen_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clearing thumbnailsLoading ends the loops in doInBackground and extractFrame at their
        // next check, and cancel(true) keeps onPostExecute from running.
        super.onDestroy();
        // stop thumbnail
        if(thumbnailTask != null){
            thumbnailsLoading = false;
            thumbnailTask.cancel(true);
        }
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

        ScreenNavStats.logScreenNavigation(getContext(), "VideoCutterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "VideoCutterActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFree());

        // Views and spinners exist only after initViews sets isInitialized, so nothing is
        // refreshed while loading is still running.
        if (!isInitialized)
            return;

        // Coming back from a purchase or an ad can change what the user may use, so each spinner
        // is rebuilt to update its pro flags. The resolution list also needs videoResolution,
        // which exists only after the probe.
        if (isSubscribed() || formatAdWatched || canAddMoreFiles()) {
            if (formatSelectorPro != null)
                formatSelectorPro.setVisibility(View.GONE);
            populateFormatSpinner();
        }
        if (isSubscribed() || resolutionAdWatched || canAddMoreFiles()) {
            if (resolutionSelectorPro != null)
                resolutionSelectorPro.setVisibility(View.GONE);
            if (videoResolution != null)
                populateResolutionSpinner();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops any copy or save still running in FileHelper before the activity is left.
        FileHelper.cancelCopy();
        FileHelper.cancelSave();
        super.onBackPressed();
    }

    // ******* Abstract Method *******

    @Override
    protected void seekTo(long millis) {
        // In trim mode the playhead is clamped to the kept range. In cut mode, a target strictly
        // inside the removed range jumps to a point outside it. With start 2000 and end 6000 the
        // midpoint is 4000, so 5000 seeks to 6000 and 3000 seeks to 0.
        if (!isCutMode && millis < startPosition) {
            millis = startPosition;
            seekPlayer((int) millis);
            return;
        }

        if (!isCutMode && millis > endPosition) {
            millis = endPosition;
            seekPlayer((int) millis);
            return;
        }

        if (isCutMode && millis > startPosition && millis < endPosition)
            millis = (startPosition + (endPosition - startPosition)/2 < millis) ? endPosition : 0;

        seekPlayer((int) millis);
    }

    @Override
    protected void updateProgressDisplay(long elapsedMillis) {
        updateTimeDisplay(elapsedMillis, getDuration());
    }

    @Override
    public void seekPlayer(int position) {
        super.seekPlayer(position);
        // Every seek also moves the slider's progress marker, so the slider follows the player.
        setSliderProgress(position);
    }

    // ********* On Click Listener ********

    @Override
    public void onClick(View view) {

        // first stop any currently playing videoView
        pausePlayback();
        // Pausing and resetState run before any button action, so stage counters from an earlier
        // job never carry into a new one.
        resetState();

        switch (view.getId()) {
            case R.id.start_time:
                showTimePicker(this, startPosition, endPosition, durationMs, true);
                break;
            case R.id.end_time:
                showTimePicker(this, startPosition, endPosition, durationMs, false);
                break;
            case R.id.cut_video_btn:
            case R.id.save_btn:
                // Both buttons start the same flow. Cut mode begins as TRIMMING_FILE, which leads
                // to a merge after two steps, and trim mode begins as CUTTING_FILE.
                // startProcessing can still turn cut mode into CUTTING_FILE when the range touches
                // either end of the video.
                processingState = isCutMode ? ProcessingState.State.TRIMMING_FILE : ProcessingState.State.CUTTING_FILE;
                startEncoding();
                break;
        }
    }

    // ******** Super on Initializing UI  ********

    @Override
    public void initFormatSpinner() {
        // implemented at this.setupFormatSpinner()
    }

    // ******* Interface Methods *********

    @Override
    public void onPositionChanged(int position) {
        super.onPositionChanged(position);

        // In cut mode, playback skips the removed range by jumping just past endPosition. In trim
        // mode, reaching endPosition pauses and rewinds to startPosition. The endPosition != 0
        // test keeps this from firing before a range has been set.
        if (isCutMode && position >= startPosition && position <= endPosition) {
            seekPlayer(endPosition + 1);
        }
        if(!isCutMode && endPosition != 0 && position >= endPosition) {
            pausePlayback();
            seekPlayer(startPosition);
        }
        setSliderProgress(position);
    }

    @Override
    public void onPlaybackEnded() {
        super.onPlaybackEnded();
        pausePlayback();
        // After the end of the video, cut mode rewinds to 0 and trim mode to the start of the kept
        // range.
        seekPlayer(isCutMode ? 0 : startPosition);
    }

    @Override
    public void onConversionOptionsSelected(String preset, String audioBitRate, String fileName, boolean useOriginalName, boolean startNow, boolean keepMetadata, boolean useFastestSpeed) {
        selectedAudioBitRate = audioBitRate;
        this.selectedPreset = preset;

        // The useOriginalName flag selects fileBaseName instead of the name chosen in the dialog.
        if(useOriginalName) {
            startProcessing(this.fileBaseName);
        } else {
            startProcessing(fileName);
        }
    }

    @Override
    public void onFileNamed(String fileName) {
        startProcessing(fileName);
    }

    @Override
    public void updateProgress(float progress, String hash, String currentSize) {
        // Only multi-stage jobs are rescaled, with each stage worth 33 points. With stageProgress
        // 33, a stage report of 50 becomes 33 + 16.5 = 49.5. Math.max keeps the value from
        // dropping when the next stage starts reporting from 0.
        float newProgress;
        switch (processingState) {
            case TRIMMING_FILE:
            case MERGING_FILES:
                newProgress = stageProgress + 33 * (progress / 100);
                newProgress = Math.max(maxProgress, newProgress);
                maxProgress = newProgress;
                progress = newProgress;
                break;
            case IDEAL:
            case SAVING_FILE:
            case CUTTING_FILE:
            default:
                break;
        }
        super.updateProgress(progress, hash, currentSize);
    }

    @Override
    public void startEncoding() {
        // Cut mode with the whole video selected would remove everything, so it is rejected before
        // the dialog opens.
        if (startPosition == 0 && endPosition == getTotalDuration() && isCutMode) {
            showMessage(getResources().getString(R.string.invalid_start_end_msg));
            return;
        }
        // Lets onProcessStarted show the progress dialog once for this request.
        saveDialogShown = false;
        // formats that can't be used with the encoder options
        boolean formatCompatible = !fastCut && outputExtension != null
                && !outputExtension.equalsIgnoreCase("flv")
                && !outputExtension.equalsIgnoreCase("mpeg")
                && !outputExtension.equalsIgnoreCase("mpg")
                && !outputExtension.equalsIgnoreCase("vob")
                && !outputExtension.equalsIgnoreCase("wmv")
                && !outputExtension.equalsIgnoreCase("webm");
        // Without a fileBaseName, the dialog's default name is the first selected file's display
        // name minus its extension. formatCompatible is false under fast cut, when there is no
        // output extension, or for the listed containers. It is passed along with the probed audio
        // bitrate.
        String baseName = fileBaseName;
        showControllerDialog(
                baseName == null
                        ? stripExtension(((FilterOption) getSelectedFiles().get(0)).getDisplayName())
                        : baseName,
                outputExtension,
                ProcessorsFactory.ProcessorType.VIDEO_CUTTER,
                processingTask3.getAudioBitrate(),
                formatCompatible, 1, false, false, false, false);
    }

    @Override
    public void onTimeSelected(long millis, boolean isStart) {
        TextView timeView;
        if (isStart) {
            // The slider gets the new pair before the field changes, so the other end comes from
            // the current field. Integer.parseInt(String.valueOf(millis)) throws
            // NumberFormatException for values beyond the int range.
            rangeSlider.n((int) millis, endPosition);
            startPosition = Integer.parseInt(String.valueOf(millis));
            timeView = startTimeView;
        } else {
            rangeSlider.n(startPosition, (int) millis);
            endPosition = Integer.parseInt(String.valueOf(millis));
            timeView = endTimeView;
        }
        timeView.setText(formatTime(millis));
        // The player always returns to the start of the range, whichever end was edited.
        seekPlayer(startPosition);
    }

    private ProcessorsFactory.ProcessorType getProcessorType() {
        return ProcessorsFactory.ProcessorType.VIDEO_CUTTER;
    }

    @Override
    protected void retryExtraction() {
        // A retry repeats the whole probe, including player setup and rotation detection.
        extractMediaInfo();
    }

    @Override
    public void finishProcessing(boolean success) {
        // A successful finish is ignored while a stage is still running. onProcessSuccess sets
        // processingState back to IDEAL only after the last stage, and failures always pass
        // through.
        if( success && this.processingState != ProcessingState.State.IDEAL) {
            return;
        }
        super.finishProcessing(success);
    }

    @Override
    public void resetTimeDisplay() {
        super.resetTimeDisplay();
        super.showErrorMessage2(getString(R.string.vc_player_error_msg));
        if(processingTask3 != null) {
            // parseInt of the string form throws if the probed duration does not fit in an int.
            setTotalTimeText(Integer.parseInt(String.valueOf(this.processingTask3.getDuration())));
        }

        super.setPlayPauseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.viewMediaFile(getContext(), Uri.parse(getMediaItem().getUri()), "video/*");
            }
        });
    }

    @Override
    public void onProcessStart() {
        // In cut mode the base start handling is skipped.
        if(!isCutMode) super.onProcessStart();
    }

    @Override
    public void onProcessSuccess() {
        // CUTTING_FILE, SAVING_FILE and MERGING_FILES are final stages. Each finishes through the
        // base class, returns to IDEAL, deletes the temp files named by getMergeInputPaths in the
        // background, and restores durationMs to the full length.
        switch (processingState) {
            case CUTTING_FILE:
            case SAVING_FILE:
                super.onProcessSuccess();
                processingState = ProcessingState.State.IDEAL;
                AppHelper.deleteFilesAsync(getMergeInputPaths());
                durationMs = getTotalDuration();
                break;
            case TRIMMING_FILE:
                // Each trimming success adds 33 to stageProgress. The merge starts on the second
                // success, so the merge stage reports from 66 up to 99.
                stageProgress += 33;

                stepCount++;
                if (stepCount == 2) {
                    processingState = ProcessingState.State.MERGING_FILES;
                    super.setMultiStepProcess(true);
                    startFileMerge();
                }
                break;
            case MERGING_FILES:
                super.onProcessSuccess();
                processingState = ProcessingState.State.IDEAL;
                AppHelper.deleteFilesAsync(getMergeInputPaths());
                durationMs = getTotalDuration();
                break;
            case IDEAL:
            default:
                break;
        }
    }

    @Override
    public void onProcessFailed() {
        // Failure at any stage hides loading, reports an unsuccessful finish and clears the stage
        // counters, so the next attempt starts from IDEAL.
        super.onProcessFailed();
        super.hideLoading();
        super.onProcessFinished(false, "");
        resetState();
    }

    @Override
    public void onProcessStarted() {
        super.onProcessStarted();

        // The progress dialog is shown once per encoding request. startEncoding clears the flag.
        if (!saveDialogShown) {
            saveDialogShown = true;
            showProgressDialog();
        }
    }

    @Override
    public String getOutputExtension(String sourceExt) {
        // Returns the extension with a leading dot, such as ".mp4". The source extension is used
        // only while no output extension is set.
        if (this.outputExtension != null)
            return "." + this.outputExtension;
        return "." + sourceExt;
    }

    @Override
    public void onFastestSpeedUnlocked() {
    }

    // ********* Custom methods ***********

    private Context getContext() {
        return this;
    }

    private boolean isFastCutAvailable() {
        // Fast cut needs the output container to equal the source's (both non-null, ignoring case)
        // and a videoResolution that isSameAs the selected one.
        return isSameValue(outputExtension, sourceExtension) &&
                videoResolution != null && videoResolution.isSameAs(selectedResolution);
    }

    private boolean isSameValue(String a, String b) {
        // Null on either side counts as different.
        return a!=null && b!=null && a.equalsIgnoreCase(b);
    }

    private boolean isSourceFormat(String format) {
        // Case-insensitive, and a null sourceExtension makes every format compare unequal.
        return format.equalsIgnoreCase(sourceExtension);
    }

    private String stripExtension(String name) {
        // Cuts at the last dot only, so "clip.final.mp4" becomes "clip.final". A name without a
        // dot is returned unchanged.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private void initSourceExtension() {
        // The output starts equal to the source, which keeps fast cut possible until the user
        // picks another format.
        sourceExtension = getFileNameFor(fileName);
        outputExtension = sourceExtension;
    }

    private void loadSelectedFile() {
        // The loading indicator stays up through the probe. hideLoading is called either in the
        // error path here or in the probe callback.
        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        MediaInfoLoader loader = new MediaInfoLoader();
        loader.setCallback(new MediaInfoLoader.MediaInfoCallback() {
            @Override
            public void onLoaded(ArrayList<FilterOption> items) {
                // Only the first loaded item is edited, but the whole list is kept, because
                // startEncoding and startProcessing read it through getSelectedFiles. initUi runs
                // before initViews, and extractMediaInfo comes last because its callback fills the
                // slider and spinners.
                selectedFile = items.get(0);
                selectedFiles = items;
                VideoCutterActivity.super.initUi();
                initViews();
                extractMediaInfo();
            }

            @Override
            public void onError(Throwable e) {
                // The screen cannot work without a file, so the dialog's positive button closes
                // the activity.
                FirebaseCrashlytics.getInstance().recordException(e);
                hideLoading();
                AppHelper.showMessageDialog(
                        VideoCutterActivity.this,
                        getString(R.string.attention),
                        getString(R.string.no_file_selected_error_msg),
                        false, new DialogCallback() {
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
        loader.load(this);
    }

    private void initViews() {
        // 200 dp serves as the popup height and, negated, as the offset for both spinners' popups.
        int height = AppHelper.dpToPx(200);
        // get time picker views
        findViewById(R.id.time_picker).setVisibility(View.VISIBLE);
        findViewById(R.id.range_selector).setVisibility(View.VISIBLE);
        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        totalDurationView = findViewById(R.id.total_duration);
        totalDurationHint = findViewById(R.id.total_duration_hint);
        totalDurationView.setVisibility(View.VISIBLE);
        totalDurationHint.setVisibility(View.VISIBLE);

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        rangeSlider = (RangeSlider) findViewById(R.id.range_slider);
        thumbnailContainer = (LinearLayout) findViewById(R.id.thumbnailsContainer);
        thumbnailProgress = (ProgressBar) findViewById(R.id.thumbnailLoadingBar);

        cutButton = (ImageButton) findViewById(R.id.cut_video_btn);
        saveButton = (ImageButton) findViewById(R.id.save_btn);

        // resolution
        Group resFormatGroup = findViewById(R.id.format_res_group);
        resolutionSpinner = (AppCompatSpinner) findViewById(R.id.resolution_selector);
        super.customizeSpinnerPopup(resolutionSpinner, resolutionSpinner, height, -1*height);
        resolutionSelectorPro = findViewById(R.id.resolution_selector_pro);
        formatSelectorPro = findViewById(R.id.format_selector_pro);

        TextView cutBtnTV = findViewById(R.id.cut_btn_text);
        TextView saveBtnTV = findViewById(R.id.save_btn_text);

        // Format
        formatSpinner2 = findViewById(R.id.format_selector);
        // Pro badges are hidden for subscribers and users for whom canAddMoreFiles is true.
        // onResume and refreshProUi also hide them once the matching ad has been watched.
        formatSelectorPro.setVisibility(
                (isSubscribed() || canAddMoreFiles()) ? View.GONE : View.VISIBLE
        );
        resolutionSelectorPro.setVisibility(
                (isSubscribed() || canAddMoreFiles()) ? View.GONE : View.VISIBLE
        );

        super.customizeSpinnerPopup(formatSpinner2, formatSpinner2, height, -1*height);

        // configure buttons
        cutButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        trimmerSwitch = findViewById(R.id.video_trimmer_switch);
        trimmerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching mode pauses playback and moves the playhead to where the kept footage
                // begins: 0 in cut mode, startPosition in trim mode. updateDurationText then
                // recomputes the length, because the two modes count it differently.
                isCutMode = isChecked;
                if (isCutMode) {
                    pausePlayback();
                    seekPlayer(0);
                    rangeSlider.setRangeSelectionMode(222);
                } else {
                    pausePlayback();
                    seekPlayer(startPosition);
                    rangeSlider.setRangeSelectionMode(111);
                }
                updateDurationText();
            }
        });

        fastCutSwitch = findViewById(R.id.fast_cut_switch);
        fastCutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When fast cut is not possible, the switch is set back to off, a dialog is shown,
                // and fastCut is not assigned.
                if (!isFastCutAvailable()) {
                    fastCutSwitch.setChecked(false);
                    AppHelper.showMessageDialog(
                            getContext(),
                            getString(R.string.attention),
                            getResources().getString(R.string.vCut_fast_cut_unavailable_msg),
                            false, null);
                    return;
                }

                fastCut = isChecked;
                // The audio sync warning appears only while the AppPrefs flag allows it.
                if (fastCut && AppPrefs.isFastModeDialog(getContext())) {
                    AppHelper.showAudioSyncIssueDialog(getContext());
                }
            }
        });

        rangeSlider.setRangeChangeListener(new RangeSlider.a() {
            /**
             * onLayoutViewsFinish
             *
             * @param rangeSlider the slider object
             */
            @Override
            public void a(RangeSlider rangeSlider) {
                // Seeks to whichever end moved last, as recorded in startSelected by the
                // range-change callback below.
                seekPlayer(startSelected ? startPosition : endPosition);
            }

            @Override
            public void b(int progress) {
                // In cut mode, a position inside the removed range goes to 0 and any other
                // position is used as is. In trim mode, positions strictly inside the kept range
                // are used, and everything else snaps to startPosition.
                if (isCutMode && progress >= startPosition && progress <= endPosition) {
                    seekPlayer(0);
                } else if (isCutMode || !(progress <= startPosition || progress >= endPosition)) {
                    seekPlayer(progress);
                } else {
                    seekPlayer(startPosition);
                }
            }

            @Override
            public void c(RangeSlider rangeSlider, int minValue, int maxValue) {
                // A negative start is clamped to 0. An end past the total duration drops the whole
                // update and leaves the range unchanged.
                if (minValue < 0)
                    minValue = 0;
                if (maxValue > getTotalDuration())
                    return;

                // Compares against the old values to learn which handle moved, and a changed start
                // takes priority. The choice is saved in startSelected. No seek happens before the
                // player exists.
                if (player != null) {
                    if (startPosition != minValue) {
                        startSelected = true;
                        seekPlayer(minValue);
                    } else if (endPosition != maxValue) {
                        startSelected = false;
                        seekPlayer(maxValue);
                    }
                }

                startPosition = minValue;
                endPosition = maxValue;
                // Any change to the range clears the user-pause flag.
                pausedByUser = false;
                startTimeView.setText(formatTime(startPosition));
                endTimeView.setText(formatTime(endPosition));

                updateDurationText();
            }

            @Override
            public void d(RangeSlider rangeSlider) {

            }
        });
        // Marks the views as ready for onResume and refreshProUi.
        isInitialized = true;
    }

    // ******** Resolutions ********

    private void initResolutions() {
        // Index 0 is read as height and index 1 as width. baseRes is the smaller side, so 1920 by
        // 1080 gives 1080. Integer.valueOf throws on a non-numeric entry.
        String[] resolution = processingTask3.getResolution();
        int originalHeight = Integer.valueOf(resolution[0]);
        int originalWidth = Integer.valueOf(resolution[1]);
        widthStr = String.valueOf(originalWidth);
        heightStr = String.valueOf(originalHeight);
        String baseRes = String.valueOf(Math.min(originalHeight, originalWidth));

        // For 0 or 180 degrees the strings are passed in read order. For any other rotation they
        // are swapped before videoResolution is built.
        if (rotation == 0 || rotation == 180) {
            videoResolution = new Resolution(heightStr, widthStr, baseRes);
        } else {
            videoResolution = new Resolution(widthStr, heightStr, baseRes);
        }
        selectedResolution = videoResolution;
    }

    private void selectResolution(String res) {
        // Spinner names end in P, so "720P" becomes "720". Matching the source label keeps the
        // source Resolution object. Any other value gets a Resolution with empty dimensions and
        // only the label, and fast cut is then re-checked.
        res = res.substring(0, res.indexOf("P"));
        if (isSameValue(res, videoResolution.getLabel())){
            selectedResolution = videoResolution;
        } else {
            selectedResolution =  new Resolution("","", res);
        }

        resetFastCutIfUnavailable();
    }


    // ******** Format ********

    private boolean hasValidDuration() {
        // The probe callback treats a negative total duration as a parse failure and closes the
        // screen through a dialog.
        return getTotalDuration() >= 0;
    }

    private void resetFastCutIfUnavailable() {
        // Runs after every format or resolution change, so fast cut cannot stay on once
        // isFastCutAvailable is false.
        if (!isFastCutAvailable() && fastCut) {
            fastCut = false;
            fastCutSwitch.setChecked(false);
        }
    }

    private void populateFormatSpinner() {
        // The current position is kept across rebuilds, so refreshes from onResume or refreshProUi
        // do not move the user's choice.
        int index = formatSpinner2 != null ? formatSpinner2.getSelectedItemPosition() : 0;
        formatOptions = new ArrayList<>();

        ArrayList<String> videoFormats = getVideoFormats();
        for (String format : videoFormats) {
            boolean containProFormat = false;
            // A format is free when it is the source format, or when it is MP4 and the source
            // extension is non-empty, not m2ts or 3gpp, and absent from the format list. Every
            // other format is pro unless the user is subscribed, canAddMoreFiles is true, or the
            // format ad was watched.
            if (!isSourceFormat(format)
                    && !(format.equalsIgnoreCase(FileFormat.MP4.toString())
                    && sourceExtension != null
                    && !sourceExtension.isEmpty()
                    && !sourceExtension.equalsIgnoreCase("m2ts")
                    && !sourceExtension.equalsIgnoreCase("3gpp")
                    && !videoFormats.contains(sourceExtension.toLowerCase(Locale.US))))
                containProFormat = !isSubscribed() && !canAddMoreFiles() && !formatAdWatched ;

            formatOptions.add(new StreamItem(format, containProFormat));
        }

        // For m2ts and 3gpp sources, an "Original" entry goes first, and selectOutputFormat maps
        // it back to sourceExtension. Inserting it shifts every other entry down by one.
        if (sourceExtension != null &&
                (sourceExtension.equalsIgnoreCase("m2ts") || sourceExtension.equalsIgnoreCase("3gpp"))) {
            formatOptions.add(0, new StreamItem("Original", false));
        }

        SingleItemSpinnerAdapter adapter = new SingleItemSpinnerAdapter(
                this, 0 , formatOptions, sourceExtension, true);
        formatSpinner2.setAdapter(adapter);
        formatSpinner2.setSelection(index);
    }

    private void setupFormatSpinner() {
        // index is computed once here from the source extension, and the listener reuses it to
        // jump back when a pro item is picked.
        populateFormatSpinner();

        int index = findSelectedIndex(formatOptions, sourceExtension);

        formatSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a pro item restores the default selection and opens the purchase prompt,
                // and only the rewarded-ad path unlocks it. The reward action sets
                // formatAdWatched, rebuilds the list so nothing is pro, and reselects the position
                // the user tapped.
                if (formatOptions.get(position).isPro()) {
                    formatSpinner2.setSelection(index);
                    showPurchasePrompt(
                            RemoteConfigManager.getInstance().isCanRewardedFeature(getContext()),
                            false,
                            true,
                            getResources().getString(R.string.vCut_pro_format_msg),
                            "",
                            "output_format",
                            new RewardCallback() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onWatchAd() {
                                    rewardedAdManager.setRewardAction(() -> {
                                        formatAdWatched = true;
                                        populateFormatSpinner();
                                        formatSpinner2.setSelection(position);

                                        selectOutputFormat(formatOptions.get(position).getName());
                                        if (formatSelectorPro != null)
                                            formatSelectorPro.setVisibility(View.GONE);
                                    });
                                    rewardedAdManager.showAd(getContext());
                                }
                            }
                    );
                } else {
                    selectOutputFormat(formatOptions.get(position).getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        formatSpinner2.setSelection(index);
    }

    public void selectOutputFormat(String ext) {
        // A null extension is stored as is, so getOutputExtension falls back to the source
        // extension.
        if (ext != null && ext.equalsIgnoreCase("Original"))
            ext = sourceExtension;
        this.outputExtension = ext;
        resetFastCutIfUnavailable();
    }

    // ******** Resolution ********


    private void populateResolutionSpinner() {
        int index = resolutionSpinner != null ? resolutionSpinner.getSelectedItemPosition() : 0;
        resolutionOptions = new ArrayList<>();

        SingleItemSpinnerAdapter adapter;
        // Candidates are walked from largest to smallest. An exact match with the source label is
        // added as free. Otherwise the source label is inserted as free before the first smaller
        // candidate, and each candidate is pro for free users. Label 700 gives 1080P, 960P, 720P,
        // 700P, 640P and so on.
        int[] pixelCount = {144, 240, 320, 360, 480, 640, 720, 960, 1080};
        // parseInt throws when the label is not numeric. The label is the smaller side from
        // initResolutions.
        int width = Integer.parseInt(videoResolution.getLabel());
        boolean added = false;
        for (int i = pixelCount.length-1; i >= 0; i--) {
            if (pixelCount[i] == width) {
                resolutionOptions.add(new StreamItem(pixelCount[i]+"P", false));
                added = true;
            } else {
                if (pixelCount[i] < width && !added && width!=1900) {
                    resolutionOptions.add(new StreamItem(String.valueOf(width) + "P", false));
                    added = true;
                }
                resolutionOptions.add(
                        new StreamItem(
                                pixelCount[i]+"P",
                                !(isSubscribed() || canAddMoreFiles() || resolutionAdWatched)));
            }
        }
        // A label below 144 never meets a smaller candidate, so it is appended here at the end. A
        // label of 1900 appears only if a candidate equals it, and none does.
        if(!added && width!=1900) {
            resolutionOptions.add(new StreamItem(String.valueOf(width) + "P", false));
        }
        adapter = new SingleItemSpinnerAdapter(
                this, 0, resolutionOptions, videoResolution.getLabel()+"P",true
        );
        resolutionSpinner.setAdapter(adapter);
        resolutionSpinner.setSelection(index);
    }

    private void setupResolutionSpinner() {
        populateResolutionSpinner();

        // Defaults to the source resolution's entry, or to 0 when that entry is missing.
        int index = findSelectedIndex(resolutionOptions, videoResolution.getLabel()+"P");

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same pro handling as the format spinner: revert to the default, show the prompt,
                // and after a watched ad set resolutionAdWatched, rebuild, and select the tapped
                // entry.
                if (resolutionOptions.get(position).isPro()) {
                    resolutionSpinner.setSelection(index);
                    showPurchasePrompt(
                            RemoteConfigManager.getInstance().isCanRewardedFeature(getContext()),
                            false,
                            true,
                            getResources().getString(R.string.vCut_pro_res_msg),
                            "",
                            "resolution",
                            new RewardCallback() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onWatchAd() {
                                    rewardedAdManager.setRewardAction(() -> {
                                        resolutionAdWatched = true;
                                        populateResolutionSpinner();
                                        resolutionSpinner.setSelection(position);
                                        selectResolution(resolutionOptions.get(position).getName());
                                        if (resolutionSelectorPro != null)
                                            resolutionSelectorPro.setVisibility(View.GONE);
                                    });
                                    rewardedAdManager.showAd(getContext());
                                }
                            }
                    );
                } else {
                    selectResolution(resolutionOptions.get(position).getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        resolutionSpinner.setSelection(index);
    }

    private int findSelectedIndex(ArrayList<StreamItem> options, String ext) {
        // Case-insensitive search by name. It returns 0 both when nothing matches and when an
        // exception is caught, such as a null name to search for.
        try {
            for (int i = 0; i < options.size(); i++) {
                if (ext.equalsIgnoreCase(options.get(i).getName()))
                    return i;
            }
        } catch (Exception ignored) {}
        return 0;
    }


    // ******* Media Extraction *******

    private void extractMediaInfo() {
        // reset states
        completedCount = 0;
        // Batch counters are reset, so a retry starts from a clean state.
        isBatchMode = false;

        showLoading(getString(R.string.please_wait), getString(R.string.extracting_info));
        scheduleRetry(true, adTimeoutMs);

        // All work after the probe runs in this handler's onFailure callback, in a fixed order:
        // finish the batch, reset the range, hide loading, report missing streams, check the
        // duration, wait for rotation, then set extensions, resolutions, spinners and thumbnails.
        // initResolutions must come before setupResolutionSpinner, which reads videoResolution.
        processingTask3 = new MediaProbeProcessor(
                this,
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String s) {
                        super.onFailure(s);

                        isBatchMode = true;
                        onProcessingSucceeded();
                        resetRange();
                        hideLoading();

                        // A missing video stream is reported but does not stop setup. Only an
                        // invalid duration stops it.
                        if(!processingTask3.isVideoReady()) {
                            FileExtractionReporter.getInstance().reportNoStreamError(VideoCutterActivity.this,
                                    ProcessorsFactory.ProcessorType.VIDEO_CUTTER.toString(), s);
                        }

                        if (!hasValidDuration()) {
                            AppHelper.showMessageDialog(
                                    VideoCutterActivity.this,
                                    getString(R.string.attention),
                                    getString(R.string.duration_parse_faile_msg),
                                    false, new DialogCallback() {
                                        @Override
                                        public void onPositive() {
                                            finish();
                                        }

                                        @Override
                                        public void onNegative() {

                                        }
                                    });
                            return;
                        }

                        // Joining the rotation thread makes its write to rotation visible here. An
                        // interrupt restores the interrupt flag, and setup continues with whatever
                        // value is set.
                        if (rotationThread != null) {
                            try {
                                rotationThread.join();
                            } catch (InterruptedException ignored) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        //  Use rotation value from processingTask only if its has some value
                        int rotationFromProcessingTask = processingTask3.getRotation();
                        rotation = rotationFromProcessingTask == 0 ? rotation : rotationFromProcessingTask;
                        initSourceExtension();
                        initResolutions();
                        setupFormatSpinner();
                        setupResolutionSpinner();
                        startThumbnailTask();
                    }
                }
        );

        // Playback of the input starts before processNext and detectRotation are called, so the
        // preview can appear during the probe.
        setInputUri(Uri.parse(getMediaItem().getUri()));
        playUri(inputUri);

        processNext();
        detectRotation();
    }

    /**
     * Retrieves rotation.
     */
    private void detectRotation() {
        // The background rotation lookup runs only when the remote config priority equals 2.
        // Otherwise rotation keeps its value until the probe callback may replace it.
        if (RemoteConfigManager.getInstance().getVideoRotationParsePriority(getContext()) == 2) {
            Thread rotThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    rotation = BaseProcessor.getVideoRotation(getContext(), inputUri);
                }
            });
            rotThread.setName("VCUTRotation");
            rotThread.start();
            rotationThread = rotThread;
        }
    }


    // ****** UI update *******

    private void setSliderProgress(int progress) {
        // Exceptions from the slider are swallowed, for example before initViews has assigned it,
        // so seeking still goes ahead.
        try {
            rangeSlider.setProgress(progress);
        } catch (Exception ignored) {
        }
    }

    // ******* Thumbnails *******

    private void startThumbnailTask() {
        // thumbnailsLoading must be true before the task starts, because the loops in
        // doInBackground and extractFrame check it.
        thumbnailsLoading = true;
        thumbnailTask = new ThumbnailTask(this);
        thumbnailTask.execute(inputUri);
    }

    /**
     * Shows the generated thumbnails
     * @param lst thumbnails
     */
    private void showThumbnails(LongSparseArray<Bitmap> lst) {
        // The container's current height is used for both sides of each square image view.
        int height = thumbnailContainer.getHeight();

        try {
            thumbnailProgress.setVisibility(View.GONE);
            thumbnailContainer.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(lst!=null){
            // Keys are read from 1 to size, matching the 1-based keys in doInBackground. A null
            // frame yields an empty image view.
            for (int i = 1; i <= lst.size(); i++) {
                try {
                    Bitmap b = lst.get(i);
                    ImageView image = new ImageView(this);
                    image.setLayoutParams(new LinearLayout.LayoutParams(height, height));
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    image.setImageBitmap(b);
                    thumbnailContainer.addView(image);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("thumbnailsContainer height: " + height);
                    FirebaseCrashlytics.getInstance().log("isInitialized: " + isInitialized);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }


    /**
     * Builds thumbnails off the main thread. doInBackground fills a LongSparseArray keyed from 1,
     * and onPostExecute hands it to showThumbnails on the main thread. As an inner class, it reads
     * durationMs and thumbnailsLoading from the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<Uri, Void, LongSparseArray<Bitmap>> {

        private Context context;



        public ThumbnailTask(Context context) {
            this.context = context;
        }

        @Override
        protected LongSparseArray<Bitmap> doInBackground(Uri... params) {
            Thread.currentThread().setName("VCutThumbGen");
            LongSparseArray<Bitmap> lst = new LongSparseArray<>();

            Uri videoUri = params[0];

            // One 50 dp slot per thumbnail across the display width, rounded up. A 1080 px display
            // with 150 px slots gives ceil(7.2) = 8.
            float widthxPx = AppHelper.dpToPx(50);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float displayWidthPx = metrics.widthPixels;

            int count = (int) Math.ceil(displayWidthPx / widthxPx);

            MediaMetadataRetriever video = new MediaMetadataRetriever();
            try {
                // A failed setDataSource is ignored. Later frame reads then run against the
                // retriever as it is, and each failure is handled per frame.
                video.setDataSource(context, videoUri);
            } catch (Exception ignored) {
            }

            // durationMs times 1000 is used as the time range for getFrameAtTime, which takes
            // microseconds. Frame i is read at i times interval, so with 8 thumbnails the last
            // frame sits at the full length.
            long videoLengthInMs = durationMs * 1000;
            long numThumbs = count;
            long interval = videoLengthInMs / numThumbs;
            long position;
            Bitmap bp;
            // The loop stops early once thumbnailsLoading is cleared. A failing frame is logged
            // and skipped, and its key is left absent.
            for (int i = 1; i <= numThumbs && thumbnailsLoading; ++i) {
                try {
                    position = i * interval;
                    bp = extractFrame(video, position, (int) widthxPx, videoLengthInMs);
                    lst.put(i, bp);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("thumbnailsContainer width: " + displayWidthPx);
                    FirebaseCrashlytics.getInstance().log("thumbnailsContainer height: " + widthxPx);
                    FirebaseCrashlytics.getInstance().log("isInitialized: " + isInitialized);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // The retriever is released even when frames failed.
            try { video.release(); } catch (Exception e) { e.printStackTrace(); }
            return lst;
        }

        @Override
        protected void onPostExecute(LongSparseArray<Bitmap> lst) {
            super.onPostExecute(lst);
            showThumbnails(lst);
        }
    }

    private Bitmap extractFrame(MediaMetadataRetriever video,
                                long position,
                                int widthPx,
                                long videoLengthInMs
    ) {
        Bitmap frame;
        int failedAttemptCount = 0;
        long step = 1000;
        do {
            // OPTION_CLOSEST_SYNC returns the nearest sync frame. On null, the time moves forward
            // by 1000 per attempt, for up to 10 attempts, while it is still before the end and
            // loading is active.
            frame = video.getFrameAtTime(position, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            position += step;
            failedAttemptCount++;

        } while (frame == null
                && failedAttemptCount < 10
                && position < videoLengthInMs
                && thumbnailsLoading);

        if (frame != null) {
            // Frames are scaled to a widthPx square, ignoring aspect ratio, and null is returned
            // unchanged.
            frame = Bitmap.createScaledBitmap(frame, widthPx, widthPx, false);
        }
        return frame;
    }

    // ******* Temp Files *******

    private String buildOutputPath(String name, boolean isTmp) {
        // TEMP paths hold intermediate files and VIDEO_CUTTER paths hold final outputs. The
        // extension comes from getOutputExtension, with AppConstants.unknownFormatLabel passed as
        // the fallback source extension.
        ProcessorsFactory.ProcessorType type = ProcessorsFactory.ProcessorType.TEMP;
        if (!isTmp) type = ProcessorsFactory.ProcessorType.VIDEO_CUTTER;

        return FileHelper.buildOutputPath(
                    type, name, getOutputExtension(AppConstants.unknownFormatLabel));
    }

    // ******* Reset *******

    public void resetRange() {
        durationMs = getTotalDuration();
        if (durationMs == null)
            durationMs = 0L;

        try {
            // The slider's tick count and the range end both come from the total duration, so the
            // whole video starts out selected.
            rangeSlider.setTickCount((int) getTotalDuration());
        } catch (Exception e) {
            e.printStackTrace();
            pausePlayback();
        }

        startPosition = 0;
        endPosition = (int) getTotalDuration();
        startTimeView.setText(formatTime(startPosition));
        endTimeView.setText(formatTime(endPosition));
        updateDurationText();
    }

    private void resetState() {
        // Clears the stage counters, returns to IDEAL, and restores durationMs, which
        // startProcessing overwrites with the edited length.
        stepCount = 0;
        stageProgress = 0;
        maxProgress = 0;
        processingState = ProcessingState.State.IDEAL;
        durationMs = getTotalDuration();
    }


    // ******* Processing *******

    private void startProcessing(String TrimFileName) {
        showLoading(getString(R.string.please_wait), getString(R.string.preparing_file));

        if (inputUri != null) {
            boolean subscribedUser = isSubscribed();
            int rangeStart = startPosition;
            int rangeEnd = endPosition;
            // In cut mode, a range that touches either end leaves a single piece, so the job
            // becomes a one-step CUTTING_FILE. With a total of 10000, the range 0..3000 keeps
            // 3000..10000, and 6000..10000 keeps 0..6000.
            if (isCutMode && rangeStart <= 0) {
                rangeStart = rangeEnd;
                rangeEnd = (int) getTotalDuration();
                processingState = ProcessingState.State.CUTTING_FILE;
            } else if (isCutMode && (getTotalDuration() - rangeEnd) <= 0) {
                rangeEnd = rangeStart;
                rangeStart = 0;
                processingState = ProcessingState.State.CUTTING_FILE;
            }

            // Single-step jobs write straight to the final path. Without persisted SAF access, the
            // path gets outputPrefix, or vobOutputPrefix for VOB output from API level R upward.
            if (processingState == ProcessingState.State.SAVING_FILE ||
                    processingState == ProcessingState.State.CUTTING_FILE) {
                outputFilePath = buildOutputPath(TrimFileName, false);
                boolean isContainSAFUrisPermission = FileHelper.hasPersistedUriAccess(getContext());
                String outputExt = getOutputExtension(AppConstants.unknownFormatLabel);
                outputExt = outputExt.substring(outputExt.lastIndexOf(".") + 1);
                if (!isContainSAFUrisPermission && outputExt.equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    outputFilePath = AppConstants.vobOutputPrefix + outputFilePath;
                } else if (!isContainSAFUrisPermission) {
                    outputFilePath = AppConstants.outputPrefix + outputFilePath;
                }
            } else {
                // Trimming keeps the final destination in outputPath for the later merge, and
                // writes each step to a temp path built from "video_trimmer_".
                if (processingState == ProcessingState.State.TRIMMING_FILE) {
                    outputPath = buildOutputPath(TrimFileName, false);
                    outputFilePath = buildOutputPath("video_trimmer_", true);
                    boolean isContainSAFUrisPermission = FileHelper.hasPersistedUriAccess(getContext());
                    String outputExt = getOutputExtension(AppConstants.unknownFormatLabel);
                    outputExt = outputExt.substring(outputExt.lastIndexOf(".") + 1);
                    if (!isContainSAFUrisPermission && outputExt.equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        outputPath = AppConstants.vobOutputPrefix + outputPath;
                    } else if (!isContainSAFUrisPermission) {

                        outputPath = AppConstants.outputPrefix + outputPath;
                    }
                } else {
                    // Any other state writes to a temp path built from the chosen name.
                    outputFilePath = buildOutputPath(TrimFileName, true);
                    boolean isContainSAFUrisPermission = FileHelper.hasPersistedUriAccess(getContext());
                    String outputExt = getOutputExtension(AppConstants.unknownFormatLabel);
                    outputExt = outputExt.substring(outputExt.lastIndexOf(".") + 1);
                    if (!isContainSAFUrisPermission && outputExt.equalsIgnoreCase(FileFormat.VOB.name()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        outputFilePath = AppConstants.vobOutputPrefix + outputFilePath;
                    } else if (!isContainSAFUrisPermission) {

                        outputFilePath = AppConstants.outputPrefix + outputFilePath;
                    }
                }
            }
            initProcessorsFactory();

            processor = getProcessor();
            ProcessingInfo processingInfo;
            try {
                long startMs = rangeStart;
                long endMs = rangeEnd;
                long editedLengthMs = endMs - startMs;
                // durationMs becomes the length of the expected output. It is the full length for
                // SAVING_FILE and the kept span for CUTTING_FILE. Otherwise it is the total minus
                // the removed span, so 10000 - (5000 - 2000) = 7000.
                if (processingState == ProcessingState.State.SAVING_FILE) {
                    durationMs = getTotalDuration();
                } else if (processingState == ProcessingState.State.CUTTING_FILE) {
                    setMultiStepProcess(false);
                    durationMs = Long.parseLong(String.valueOf(rangeEnd - rangeStart));
                } else {
                    durationMs = Long.parseLong(String.valueOf(endMs - startMs));
                    durationMs = getTotalDuration() - durationMs;
                }


                Bundle b = new Bundle();
                // Analytics record the input and output extensions, under separate events for cut
                // mode and trim mode.
                b.putString("INPUT", AppHelper.getFileExtensionUpper(getMediaItem().getDisplayName()));
                b.putString("OUTPUT", AppHelper.getFileExtensionUpper(this.outputFilePath));
                if(isCutMode) {
                    FirebaseAnalytics.getInstance(getContext()).logEvent("FORMAT_STAT_VIDEO_CUTTER", b);
                }else{
                    FirebaseAnalytics.getInstance(getContext()).logEvent("FORMAT_STAT_VIDEO_TRIMMER", b);
                }

                // The range is passed as start, length and end, together with the probe output and
                // both the source and the chosen settings. The same object serves an immediate run
                // and a run started later from pendingAction.
                processingInfo = new ProcessingInfo(
                        inputUri,
                        outputFilePath,
                        rangeStart,
                        editedLengthMs,
                        rangeEnd,
                        getTotalDuration(),
                        processingState,
                        processingTask3.getProbeOutput(),
                        fastCut,
                        String.valueOf(this.processingTask3.getAudioBitrate()),
                        selectedAudioBitRate,
                        this.processingTask3.getVideoBitrate(),
                        selectedPreset,
                        videoResolution,
                        selectedResolution,
                        RemoteConfigManager.getInstance().isCanUseYuvj420PixFmt(getContext())
                );
                processingInfo.setInputFilePath(getFullPath(getSelectedFiles().get(0)));
                processingInfo.setProcessorType(ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                processingInfo.setOriginalRotationAngle(rotation);
                processingInfo.setTrimmedFileSavePath(this.outputPath);
                if(processingTask3 != null) {
                    processingInfo.setVideoStreams(processingTask3.getVideoStreams());
                    processingInfo.setSelectedAudioList(processingTask3.getAudioStreams());
                    processingInfo.setAudioEncodeType(ProcessingInfo.StreamOperationType.TYPE_ADDALL_STREAM);
                }

                // Free users may be queued behind an ad instead of starting now. The run is
                // deferred unless a queued start is already pending, or the rewarded-process
                // option is on and an ad was watched. pendingAction then starts the same
                // ProcessingInfo later.
                boolean pendingToStart = AppPrefs.isProcessPendingToStart(getContext());
                if (User.instance.getType() == User.Type.FREE && !pendingToStart
                        && (!RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(getContext())
                        || !AppConstants.rewardedAdWatched)
                        && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(getContext())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("EVENT_STATE","Queued");
                    FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                    // The pending flag is stored, so the next call after the interstitial skips
                    // the queue.
                    AppPrefs.setProcessPendingToStart(this, true);
                    processingStarted = false;
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            processingStarted = true;
                            startSingleProcessing(
                                    ProcessorsFactory.ProcessorType.VIDEO_CUTTER, getMediaItem(), processingInfo
                            );
                        }
                    };
                    setInterstitialShowing(false);
                    tryShowInterstitial();
                    return;
                }

                // AD_STATUS is logged only when an earlier queued start or a rewarded ad led here.
                // The reward flag is then cleared, so it covers a single run.
                processingStarted = true;
                pendingAction = null;
                Bundle bundle = new Bundle();
                bundle.putString("EVENT_STATE","Started");
                if(pendingToStart)
                    bundle.putString("AD_STATUS", "Shown Earlier");
                if(AppConstants.rewardedAdWatched)
                    bundle.putString("AD_STATUS", "Watched Rewarded");
                if(pendingToStart || AppConstants.rewardedAdWatched)
                    FirebaseAnalytics.getInstance(this).logEvent("PENDING_PROCESS_EVENT", bundle);
                AppConstants.rewardedAdWatched = false;

                startSingleProcessing(
                        ProcessorsFactory.ProcessorType.VIDEO_CUTTER, getMediaItem(), processingInfo
                );
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                // Errors while building the job, including missing native classes or libraries,
                // end with an error message unless the activity is already finishing.
                if (isFinishing())
                    return;
                hideLoading();
                showErrorMessage(
                        getResources().getString(R.string.error_opening_file)
                );
            }
        } else {
            hideLoading();
            showMessage(getString(R.string.please_select_file));
        }
    }

    private void startFileMerge() {
        // The merger replaces the trimming processor and writes to outputPath, the final
        // destination saved when trimming began. Its inputs are the two temp files from
        // getMergeInputPaths.
        processor = processorsFactory.create(ProcessorsFactory.ProcessorType.FILE_MERGER);
        outputFilePath = outputPath;
        processor.start(new ProcessingInfo(getMergeInputPaths(), outputFilePath));
    }

    private ArrayList<String> getMergeInputPaths() {
        // Paths are rebuilt from fixed names on each call, so the merge and the later deletion
        // name the same files only while outputExtension stays unchanged.
        ArrayList<String> inputPaths = new ArrayList<>();
        inputPaths.add(buildOutputPath("video_trimmer_1", true));
        inputPaths.add(buildOutputPath("video_trimmer_2", true));
        return inputPaths;
    }

    private Processor getProcessor() {
        // The factory is created on first use with the shared ffmpeg response handler.
        if (processorsFactory == null) {
            processorsFactory = new ProcessorsFactory(this, ffmpegResponseHandler);
        }

        return processorsFactory.create(getProcessorType());
    }

    private FilterOption getMediaItem() {
        return selectedFile;
    }

    private String formatTime(long ms) {
        String ret;
        // Splits ms into hours, minutes, seconds and remaining milliseconds. 3723456 ms gives
        // "01:02:03:456", with the last field printed at two or more digits.
        long hour = TimeUnit.MILLISECONDS.toHours(ms);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(hour);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.HOURS.toSeconds(hour) - TimeUnit.MINUTES.toSeconds(minutes);
        long millis = TimeUnit.MILLISECONDS.toMillis(ms)
                - TimeUnit.HOURS.toMillis(hour)
                - TimeUnit.MINUTES.toMillis(minutes)
                - TimeUnit.SECONDS.toMillis(seconds);
        ret = String.format("%02d:%02d:%02d:%02d",
                hour,
                minutes,
                seconds,
                millis
        );
        return ret;
    }

    public void updateDurationText() {
        long duration;
        if (isCutMode) {
            // Cut mode shows what remains after the removal, and trim mode shows the selected span
            // plus one. With a duration of 10000, start 2000 and end 5000, that is 7000 in cut
            // mode and 3001 in trim mode.
            duration = getDuration() - endPosition + startPosition;
        } else {
            duration = endPosition - startPosition + 1;
        }
        totalDurationView.setText(formatTime(duration));
    }


    private void observeUserType3() {
        // Each change of user type refreshes the pro badges and spinners through refreshProUi.
        User.instance.observe(this, type -> refreshProUi(type));
    }

    private void refreshProUi(User.Type type) {
        // Same refresh as in onResume, applied when the user type changes while the screen is
        // open.
        if(!isInitialized)
            return;
        if(isSubscribed() || formatAdWatched || canAddMoreFiles()) {
            if (formatSelectorPro != null)
                formatSelectorPro.setVisibility(View.GONE);
            populateFormatSpinner();
        }
        if(isSubscribed() || resolutionAdWatched || canAddMoreFiles()) {
            if (resolutionSelectorPro != null)
                resolutionSelectorPro.setVisibility(View.GONE);
            if (videoResolution != null)
                populateResolutionSpinner();
        }
    }

}
