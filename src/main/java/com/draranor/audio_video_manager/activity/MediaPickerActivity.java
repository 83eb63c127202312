/*
 * Runs the app's file-picker screen for audio and video tools, on top of a base picker activity,
 * and decides whether each selection may go on to a processing screen. Picked Uris are handled on
 * a worker thread: gatherMediaInfo fetches each file's details, and the results are passed to
 * onMediaSelected or onMultipleMediaSelected. Those two methods check premium input formats and
 * the free batch or merge quotas, and they park a blocked selection in deferredMedia while a
 * purchase prompt is shown. A reward from that prompt replays the deferred selection. Approved
 * files reach proceedWithMedia, which loads media info and starts the screen chosen by
 * processorType. processorType must be set in onCreate or restored from the saved bundle before
 * any mode check runs, because those checks switch on it.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdManager;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.common.PurchasePrompt;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.VideoItem;
import com.brarazo.mediapicker.domain.result.FetchResult;
import com.brarazo.mediapicker.domain.constants.LayoutMode;
import com.brarazo.mediapicker.domain.constants.MediaType;
import com.brarazo.mediapicker.domain.constants.PermissionStatus;
import com.brarazo.mediapicker.presentation.activity.MediaFilePickerActivity;

import app.analytics.AnalyticsHelper;
import app.listeners.RewardCallback;
import app.notification.MediaInfoLoader;
import app.chooser.PermissionHelper;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaPickerActivity
        extends MediaFilePickerActivity
        implements PermissionHelper.PermissionCallback {

    /**
     * Formats gated behind a subscription or a reward. Checks compare a lower-cased extension, so
     * "CLIP.DAV" matches "dav".
     */
    private final List<String> premiumVideoExtensions = Arrays.asList("dav", "dat", "f4v", "mod", "movie", "lvf", "mxf", "h264");
    private final List<String> videoExtensions = Arrays.asList("mp4", "mkv", "3gp", "3gpp", "mov", "flv", "avi", "mpg", "m4v", "mpeg", "vob", "wmv", "webm", "mts", "ts", "m2ts", "dav", "dat", "f4v", "mod", "movie", "lvf", "mxf", "h264");
    private final List<String> audioExtensions = Arrays.asList("flac", "ogg", "aac", "mp3", "mp2", "wma", "amr", "wav", "m4a", "opus", "ac3");
    /**
     * A newline, two tabs and a bullet, placed before each name when the unsupported-files message
     * is built in processPickedMedia.
     */
    protected String bulletPrefix = "\n\t\t\u2022";
    /**
     * When true, an approved selection skips the base class and goes straight to proceedWithMedia
     * through pickMediaDirectly or pickSingleFile, and both of those reset it to false first.
     */
    protected boolean directLaunch = false;
    protected ProgressDialog loadingDialog;
    private Handler mainHandler;
    private ProgressDialog processingDialog;
    private PermissionHelper sessionHelper;
    private ConstraintLayout purchasePromptContainer;
    private PurchasePrompt purchasePrompt;
    private ProcessorsFactory.ProcessorType processorType;
    private RewardedAdManager rewardedAdManager;
    /**
     * Set by either reward callback, it turns off the premium-format checks for the rest of this
     * activity instance.
     */
    private boolean premiumUnlockedForSession = false;
    private ArrayList<String> unsupportedFileNames;
    /**
     * Rebuilt on each processPickedMedia call, together with deferredMedia. deferredMedia is also
     * replaced whenever a gate blocks a selection, and it is cleared when a prompt is cancelled.
     */
    private ArrayList<FilterOption> selectedMedia;
    private ArrayList<FilterOption> deferredMedia;
    /**
     * Static, so the one-second lock in lockInputBriefly applies to every instance of this
     * activity.
     */
    private static boolean isInputLocked = false;
    /**
     * True between onResume and onPause. onCreate also sets it early so the interstitial shown
     * before file selection can display.
     */
    private boolean isResumed = false;

    private Context asContext() {
        return this;
    }

    private void showBatchLimitReached() {
        String purchaseSource = isMergeMode() ? "batch_merging" : "batch_processing";
        showBatchDialog(purchaseSource);
    }

    private void showPremiumFormatPrompt() {
        String message = getString(R.string.selected_files_has_premium_format);
        showPremiumPrompt(message);
    }

    // Launch original activity with file URIs for processing
    private void pickMediaDirectly(final List<? extends FilterOption> mediaList) {
        directLaunch = false;
        proceedWithMedia(mediaList);
    }

    private void loadInterstitialAd() {
        AdManager adManager = AdManager.Companion.getInstance();
        adManager.preload(getApplicationContext());
    }

    /**
     * Runs AppConstants.DELAY_MILLIS after the preload is posted. The ad is shown only if the
     * screen is still in front, but the ad-loading dialog is dismissed either way.
     */
    private void showLoadedInterstitial() {
        if (isResumed) {
            AdManager adManager = AdManager.Companion.getInstance();
            adManager.showInterstitial(this, null);
        }
        dismissLoadingDialog();
    }

    /**
     * Called on a worker thread, so the dismissal in the null case is posted to the main looper
     * instead of touching the dialog here.
     */
    private void handleSingleUri(Uri uri) {
        if (null != uri) {
            ArrayList<Uri> uriList = new ArrayList<>();
            uriList.add(uri);
            processPickedMedia(uriList);
        } else {
            getMainHandler().post(this::dismissProgress);
        }
    }

    private void handleUriList(List<? extends Uri> list) {
        if (null != list && !list.isEmpty()) {
            ArrayList<Uri> mediaUris = new ArrayList<>(list);
            processPickedMedia(mediaUris);
        } else {
            getMainHandler().post(this::dismissProgress);
        }
    }

    /**
     * Choosing the positive button requests the permission again with code 777, which brings
     * control back to onRequestPermissionsResult.
     */
    private void onStoragePermissionDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                onPermissionDenied();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        777);
                break;
            default:
                break;
        }
    }

    private void showErrorDialog() {
        AppHelper.showAlertDialog(
                asContext(),
                getString(R.string.attention),
                getString(R.string.something_went_wrong_try_again_later),
                getString(R.string.ok),
                null,
                false,
                null
        );
    }

    private void showUnsupportedFilesDialog(StringBuilder fileList) {
        AppHelper.showAlertDialog(
                asContext(),
                getString(R.string.attention),
                String.format(getString(R.string.following_files_are_unsupported), fileList.toString()),
                getString(R.string.ok),
                null,
                false,
                null
        );
    }

    /**
     * Only free users get the ad. The showing-dialog check stops a second preload-and-show pair
     * from being scheduled while one is already pending.
     */
    private void showInterstitialAd() {
        if (User.instance.getType() == User.Type.FREE
                && (loadingDialog == null || !loadingDialog.isShowing())) {
            if (null != loadingDialog && isResumed) loadingDialog.show();
            getMainHandler().post(this::loadInterstitialAd);
            getMainHandler().postDelayed(this::showLoadedInterstitial, AppConstants.DELAY_MILLIS);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /**
     * Runs on the worker thread for each picked Uri. If a fetch fails, the file is left out of
     * both lists without any message.
     */
    private void gatherMediaInfo(Uri fileUri) {
        Log.d("MediaPickerActivity", "gatherRequiredInfo: " + fileUri);
        // Persist read and write access to the picked Uri
        try {
            // takePersistableUriPermission throws SecurityException when the Uri carries no
            // persistable grant. That case is ignored, so the file is still processed with
            // whatever access it already has.
            getContentResolver().takePersistableUriPermission(fileUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }

        if (isAudioMode()) {
            // Fetch detailed info for audio item
            FetchResult<AudioItem> audioFetch = getAudioInfoFetcher().fetch(fileUri);

            if (audioFetch instanceof FetchResult.FetchSuccess) {
                AudioItem audioItem = ((FetchResult.FetchSuccess<AudioItem>) audioFetch).getData();
                // The copy keeps the fetched metadata but uses the picked Uri string as its path.
                AudioItem copiedItem = new AudioItem(
                        audioItem.getName(),
                        fileUri.toString(),
                        audioItem.getSize(),
                        audioItem.getDuration(),
                        audioItem.getDateAdded()
                );

                // For example, "song.MP3" gives "mp3" and goes to selectedMedia, while a free
                // user's "clip.dav" goes to deferredMedia unless a reward has unlocked the
                // session.
                String ext = extractLowerExtension(copiedItem.getName());
                ArrayList<FilterOption> targetList = premiumVideoExtensions.contains(ext) && !isSubscribed() &&
                        !premiumUnlockedForSession ? deferredMedia : selectedMedia;
                targetList.add(copiedItem);
            }
        } else {
            // Fetch detailed info for video item
            FetchResult<VideoItem> videoFetch = getVideoInfoFetcher().fetch(fileUri);

            if (videoFetch instanceof FetchResult.FetchSuccess) {
                VideoItem videoItem = ((FetchResult.FetchSuccess<VideoItem>) videoFetch).getData();
                VideoItem copiedVideo = new VideoItem(
                        videoItem.getName(),
                        fileUri.toString(),
                        videoItem.getSize(),
                        videoItem.getDuration(),
                        videoItem.getWidth(),
                        videoItem.getHeight(),
                        videoItem.getDateAdded()
                );

                String ext = extractLowerExtension(copiedVideo.getName());
                ArrayList<FilterOption> targetList = premiumVideoExtensions.contains(ext) && !isSubscribed() &&
                        !premiumUnlockedForSession ? deferredMedia : selectedMedia;
                targetList.add(copiedVideo);
            }
        }
    }

    /**
     * With no dot, lastIndexOf returns -1 and the whole name comes back, so "video" gives "video".
     * Case is kept, and callers change it as they need.
     */
    private String getFileExtension(FilterOption option) {
        return option.getName().substring(option.getName().lastIndexOf('.') + 1);
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * This is the batch ceiling used by canAddMoreFiles, hasQuotaFor and showBatchDialog. For
     * example, a remote limit of 3 plus an active-task count of 2 added by a batch reward gives 5.
     */
    private long getFreeAudioLimit(Context context) {
        return RemoteConfigManager.getInstance().getMaxAllowedBatchProcess(context) + AppConstants.getActiveTaskCount();
    }

    /**
     * This is the merge ceiling: the remote free-merge limit plus the pending-task count that a
     * merge reward raises.
     */
    private long getFreeVideoLimit(Context context) {
        return RemoteConfigManager.getInstance().getMaxAllowedFreeMerge(context) + AppConstants.getPendingTaskCount();
    }

    /**
     * Only these types allow multi-select and batch mode. Cutters pick one file, and in
     * onMediaSelected they go straight to proceedWithMedia.
     */
    private boolean isConverterOrMergerType() {
        switch (processorType) {
            case AUDIO_CONVERTER:
            case AUDIO_MERGER:
            case VIDEO_CONVERTER:
            case VIDEO_MERGER:
            case VIDEO_TO_AUDIO: return true;
            default: return false;
        }
    }

    /**
     * Each screen receives the processor type again under "requested_for". A type with no case
     * here gets an Intent that names no target.
     */
    private Intent createProcessorIntent() {
        switch (processorType) {
            case AUDIO_CUTTER: return new Intent(this, AudioCutterActivity.class).putExtra("requested_for", ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            case AUDIO_CONVERTER: return new Intent(this, AudioConverterActivity.class).putExtra("requested_for", ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
            case AUDIO_MERGER: return new Intent(this, AudioMergeActivity.class).putExtra("requested_for", ProcessorsFactory.ProcessorType.AUDIO_MERGER);
            case VIDEO_CONVERTER: return new Intent(this, VideoConverterActivity.class).putExtra("requested_for", ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
            case VIDEO_TO_AUDIO: return new Intent(this, VideoToAudioActivity.class).putExtra("requested_for", ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            case VIDEO_MERGER: return new Intent(this, VideoMergeActivity.class).putExtra("requested_for", ProcessorsFactory.ProcessorType.VIDEO_MERGER);
            case VIDEO_CUTTER: return new Intent(this, VideoCutterActivity.class).putExtra("requested_for", ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
            default: return new Intent();
        }
    }

    /**
     * Runs on the worker thread. Dialogs are posted to the main looper, while the selection gates
     * run directly here and post their own UI work.
     */
    private void processPickedMedia(ArrayList<Uri> mediaUris) {
        unsupportedFileNames = new ArrayList<>();
        selectedMedia = new ArrayList<>();
        deferredMedia = new ArrayList<>();

        if (mediaUris != null && mediaUris.size() > 1) {
            for (Uri uri : mediaUris) gatherMediaInfo(uri);
        } else if (null != mediaUris && mediaUris.size() == 1) {
            gatherMediaInfo(mediaUris.get(0));
        } else {
            getMainHandler().post(this::showErrorDialog);
        }

        // The progress dialog is queued for dismissal before gating, so any prompt or launch
        // posted later runs after it has closed.
        getMainHandler().post(this::dismissProgress);

        if (!unsupportedFileNames.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String fileName : unsupportedFileNames)
                builder.append(bulletPrefix).append(" ").append(fileName).append("\n");
            getMainHandler().post(() -> showUnsupportedFilesDialog(builder));
        }

        // Deferred premium items are appended after the ordinary ones, and the gates below check
        // the premium formats again. For example, a free user picking a.mp4, b.mkv and c.dav gets
        // [a, b, c], and onMultipleMediaSelected then defers all three and shows the premium
        // prompt.
        if (!deferredMedia.isEmpty()) selectedMedia.addAll(deferredMedia);

        if (!selectedMedia.isEmpty()) {
            if (selectedMedia.size() == 1)
                onMediaSelected(selectedMedia.get(0));
            else
                onMultipleMediaSelected(selectedMedia);
        }
    }

    // Returns the lower-case file extension, or null if there is none
    private String extractLowerExtension(String fileName) {
        if (fileName == null) return null;
        try {
            int dotIndex = fileName.lastIndexOf('.');
            // If there is no dot, dotIndex is -1 and the whole name is lower-cased, so "README"
            // gives "readme". A trailing dot, as in "name.", gives an empty string and so null.
            String ext = fileName.substring(dotIndex + 1).toLowerCase(Locale.US);
            return ext.isEmpty() ? null : ext;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private int getSelectedCount() {
        // Reads the base picker's current selection and treats an unset value as zero files.
        return (getSelectedMedia().getValue() == null) ? 0 : getSelectedMedia().getValue().size();
    }

    // Show premium format prompt
    private void showPremiumPrompt(String promptTitle) {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();

        // A watch-ad reward sets the session unlock and replays deferredMedia through the same
        // selection gates, which now let premium formats through. Cancelling drops the deferred
        // files.
        showPurchasePrompt(
                configManager.isCanRewardedFeature(asContext()), // This shows the watch ad option
                false,
                false,
                promptTitle,
                getResources().getString(R.string.premium_format_message),
                "input_format",
                new RewardCallback() {
                    private void grantReward() {
                        premiumUnlockedForSession = true;
                        if (deferredMedia.size() == 1) onMediaSelected(deferredMedia.get(0));
                        else onMultipleMediaSelected(deferredMedia);
                    }
                    @Override
                    public void onCancel() {
                        deferredMedia = new ArrayList<>();
                    }

                    @Override
                    public void onWatchAd() {
                        rewardedAdManager.setRewardAction(this::grantReward);
                        rewardedAdManager.showAd(asContext());
                    }
                }
        );
    }

    /**
     * This progress dialog is created lazily and is separate from loadingDialog, which is only
     * used while an interstitial ad loads.
     */
    private ProgressDialog getLoadingDialog() {
        if (processingDialog == null) {
            processingDialog = AppHelper.createProgressDialog(this);
        }
        return processingDialog;
    }

    // Prompt dialog for processing limit for batch and merge, also for premium format
    private void showPurchasePrompt(boolean showWatchAd, boolean showDialog, boolean showReward, String promptTitle, String promptHint, String purchaseSource, RewardCallback rewardCallback) {
        purchasePrompt.showPurchasePrompt(showWatchAd, showDialog, showReward, promptTitle, promptHint, purchaseSource, rewardCallback);
    }

    /**
     * Debounces repeated taps. proceedWithMedia returns at once while the flag is set, and the
     * flag clears on the main looper after 1000 ms.
     */
    private void lockInputBriefly() {
        isInputLocked = true;
        getMainHandler().postDelayed(() -> isInputLocked = false, 1000);
    }

    private void showLoading() {
        // Skipped while the activity is finishing or destroyed, so no dialog is opened for a
        // window that is going away.
        if (!isFinishing() && !isDestroyed()) {
            getLoadingDialog().show();
        }
    }

    private void dismissProgress() {
        // Exceptions are swallowed because this is posted from worker threads and may run after
        // the window is gone.
        try { getLoadingDialog().dismiss(); } catch (Exception ignored) {}
    }

    private void bindPurchasePrompt() {
        purchasePrompt = new PurchasePrompt(this);
        purchasePromptContainer = purchasePrompt.bindPurchasePrompt();
    }

    private boolean isAdFreeUser() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    private boolean isPremiumFileExtension(FilterOption option) {
        String ext = getFileExtension(option);
        return premiumVideoExtensions.contains(ext.toLowerCase(Locale.US));
    }

    private boolean isSubscribed() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    private void showFormatPremiumDialog(FilterOption option) {
        String ext = getFileExtension(option).toUpperCase(Locale.US);
        String message = getString(R.string.format_is_premium, ext);
        showPremiumPrompt(message);
    }

    private void pickSingleFile(FilterOption option) {
        ArrayList<FilterOption> singleList = new ArrayList<>();
        singleList.add(option);
        directLaunch = false;
        proceedWithMedia(singleList);
    }

    // Gate a multi-file selection by processing quota and premium formats
    @Override
    public void onMultipleMediaSelected(final List<? extends FilterOption> mediaList) {
        boolean containsPremiumExt = false;

        // Iterate through media files to detect premium formats
        for (FilterOption option : mediaList) {
            if (null != option && isPremiumFileExtension(option)) {
                containsPremiumExt = true;
                break;
            }
        }

        // The whole list is kept in deferredMedia, so a reward can replay it as one selection.
        if (!hasQuotaFor(mediaList.size())) {
            // Batch processing or merging limit reached
            deferredMedia = new ArrayList<>();
            deferredMedia.addAll(mediaList);
            getMainHandler().post(this::showBatchLimitDialog);
        } else if (!isSubscribed() && containsPremiumExt && !premiumUnlockedForSession) {
            // Block processing of premium media files
            deferredMedia = new ArrayList<>();
            deferredMedia.addAll(mediaList);
            getMainHandler().post(this::showPremiumFormatPrompt);
        } else {
            if (directLaunch) getMainHandler().post(() -> pickMediaDirectly(mediaList));
            else super.onMultipleMediaSelected(mediaList);
        }
    }

    /**
     * Both gates and the batch reward call showBatchDialog with "batch_merging" in merge mode and
     * "batch_processing" otherwise.
     */
    private void showBatchLimitDialog() {
        String purchaseSource = isMergeMode() ? "batch_merging" : "batch_processing";
        showBatchDialog(purchaseSource);
    }

    @Override
    public boolean onUriPicked(final Uri uri) {
        // The dialog is shown here on the main thread, before the fetch work moves to a named
        // worker thread.
        showLoading();
        Thread worker = new Thread(() -> handleSingleUri(uri));
        worker.setName("MPSingleProcess");
        worker.start();
        return true;
    }

    @Override
    public boolean onUrisPicked(final List<? extends Uri> list) {
        showLoading();
        Thread worker = new Thread(() -> handleUriList(list));
        worker.setName("MPListProcess");
        worker.start();
        return true;
    }

    @Override
    public LayoutMode getLayoutMode() {
        // Audio is always shown as a list. Video uses the base class's layout.
        return isAudioMode() ? LayoutMode.LIST : super.getLayoutMode();
    }

    @Override
    public boolean isMultiSelectEnabled() {
        return isConverterOrMergerType();
    }

    @Override
    public MediaType getMediaType() {
        return isAudioMode() ? MediaType.AUDIO : MediaType.VIDEO;
    }

    @Override
    public boolean isFolderViewEnabled() {
        return false;
    }

    @Override
    public void onPermissionDenied() {
        setPermissionStatus(PermissionStatus.DENIED);
    }

    @Override
    public void onPermissionGranted() {
        setPermissionStatus(PermissionStatus.GRANTED);
    }

    @Override
    public boolean isBatchModeEnabled() {
        return isConverterOrMergerType();
    }

    // Gate a single-file selection by premium format and processing quota
    @Override
    public void onMediaSelected(final FilterOption option) {
        // Block processing of premium media files
        if (!isSubscribed() && isPremiumFileExtension(option) && !premiumUnlockedForSession) {
            deferredMedia = new ArrayList<>();
            deferredMedia.add(option);
            getMainHandler().post(() -> showFormatPremiumDialog(option));
        } else if (canAddMoreFiles()) {
            // Cutters and direct launches skip the base class's selection and open the processor
            // at once. Converters and mergers add the file to the running selection instead.
            if (!isConverterOrMergerType() || directLaunch)
                getMainHandler().post(() -> pickSingleFile(option));
            else super.onMediaSelected(option);
        } else {
            deferredMedia = new ArrayList<>();
            deferredMedia.add(option);
            getMainHandler().post(this::showBatchLimitReached);
        }
    }

    // Load media info for the selection, then open the processor screen
    @Override
    public void proceedWithMedia(List<? extends FilterOption> list) {
        if (isInputLocked) {
            return;
        }
        lockInputBriefly();
        if (list != null && !list.isEmpty()) {
            MediaInfoLoader infoLoader = new MediaInfoLoader();
            infoLoader.setListener(new MediaInfoLoader.Listener() {
                @Override
                public void onLoaded() {
                    clearSelection();
                    dismissProgress();
                    startActivity(createProcessorIntent());
                }

                @Override
                public void onError(Throwable error) {
                    dismissProgress();
                }
            });
            showLoading();
            infoLoader.load(asContext(), new ArrayList<>(list));
            return;
        }
        AppHelper.showToast(asContext(), getString(R.string.select_any_file), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The permission is checked again here instead of relying on resultCode.
        if (requestCode == 888
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else if (requestCode == 999) {
            clearSelection();
        }
    }

    // Dismiss the purchase prompt with back button
    @Override
    public void onBackPressed() {
        if (null != this.purchasePromptContainer && this.purchasePromptContainer.getVisibility() == View.VISIBLE)
            this.purchasePromptContainer.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "MediaPickerActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "MediaPickerActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribed());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFreeUser());
        sessionHelper = new PermissionHelper(this);

        // A saved bundle uses the key "requested_for", while the launching Intent uses
        // "REQUESTED_FOR". processorType has to be set before getLayoutMode runs below, because
        // isAudioMode switches on it.
        if (savedInstanceState != null)
            processorType = (ProcessorsFactory.ProcessorType) savedInstanceState.getSerializable("requested_for");
        else {
            final Bundle extras = getIntent().getExtras();
            if (null != extras && null != extras.get("REQUESTED_FOR")) {
                processorType = (ProcessorsFactory.ProcessorType) extras.get("REQUESTED_FOR");
            }
        }

        setLayoutMode(getLayoutMode());
        loadingDialog = AppHelper.createProgressDialog(
                asContext(),
                getResources().getString(R.string.loading_ad)
        );
        rewardedAdManager = new RewardedAdManager();
        rewardedAdManager.initialize(this, null, this);
        if (User.instance.getType() == User.Type.FREE) {
            AdManager adManager = AdManager.Companion.getInstance();
            adManager.preload(getApplicationContext());
        }
        // The interstitial shown before file selection appears only on a fresh start, with storage
        // permission already granted, for a free user, and when remote config allows it. isResumed
        // is forced true so the dialog and ad can show before onResume.
        if (
                null == savedInstanceState && sessionHelper.hasStoragePermission() &&
                        User.instance.getType() == User.Type.FREE &&
                        RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeFileSelection(this)
        ) {
            isResumed = true;
            showInterstitialAd();
        }
        // Bound last. Every purchase prompt goes through this PurchasePrompt, so no gate can show
        // one before onCreate finishes.
        bindPurchasePrompt();
    }

    // Destroy all AD objects with activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared AdManager singleton as well as this screen's rewarded ads.
        AdManager.Companion.getInstance().release();
        rewardedAdManager.release(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    // Response for storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If the user denies and a rationale should be shown, the explanation dialog is offered,
        // and its positive button asks again. If the user denied permanently, the status becomes
        // DENIED and a toast is shown.
        if (requestCode == 777) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
            } else {
                // Handle permission denial
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    AppHelper.showPermissionDialog(this, this::onStoragePermissionDialogClick);
                else {
                    onPermissionDenied();
                    AppHelper.showToast(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG);
                }
            }
        }
    }

    // Get processor type for navigation from bundle
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        processorType = (ProcessorsFactory.ProcessorType) state.getSerializable("requested_for");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        ScreenNavStats.logScreenNavigation(asContext(), "MediaPickerActivity");
        // The storage permission is requested on every resume, so a grant made in system settings
        // is picked up when the user returns.
        sessionHelper.requestStoragePermission();
    }

    // Store processor type for navigation in bundle
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate and onRestoreInstanceState read back.
        outState.putSerializable("requested_for", processorType);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean isMergeMode() {
        return processorType == ProcessorsFactory.ProcessorType.AUDIO_MERGER
                || processorType == ProcessorsFactory.ProcessorType.VIDEO_MERGER;
    }

    /**
     * AUDIO_TRIMMER counts as audio here, although it does not count as a converter or merger
     * type.
     */
    protected boolean isAudioMode() {
        switch (processorType) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case AUDIO_CONVERTER:
            case AUDIO_MERGER: return true;
            default: return false;
        }
    }

    /**
     * Subscribers, the global reward override and non-batch types always pass. Otherwise the check
     * asks whether one more file fits, so it uses a strict less-than. For example, with a limit of
     * 3 and one running process, 1 selected gives 2 < 3, which allows it, and 2 selected gives 3 <
     * 3, which does not.
     */
    public boolean canAddMoreFiles() {
        if (User.instance.getType() == User.Type.SUBSCRIBED || AppConstants.premiumOverride) return true;
        if (!isConverterOrMergerType()) return true;

        // In merge mode the batch term counts running processes only. The merge ceiling below is
        // what bounds the selection.
        int selectedCount = isMergeMode() ? 0 : getSelectedCount();
        // The limit is the remote free batch limit plus AppConstants.getActiveTaskCount(), which the
        // batch reward raises. See getFreeAudioLimit.
        boolean isBatchAvailable = BatchProcessManager.getInstance().getProcessCount() + selectedCount < getFreeAudioLimit(this);
        boolean canAddMoreAudio = !(isMergeMode() && getSelectedCount() >= getFreeVideoLimit(this));

        return (isBatchAvailable && canAddMoreAudio);
    }

    /**
     * newFilesCount is already part of the sum, so "<=" is the matching bound. For example, in
     * merge mode with a limit of 2, 1 selected plus 2 new gives 3 > 2, which is refused.
     */
    public boolean hasQuotaFor(int newFilesCount) {
        if (User.instance.getType() == User.Type.SUBSCRIBED || AppConstants.premiumOverride) return true;

        int selectedCount = isMergeMode() ? 0 : getSelectedCount() + newFilesCount;
        boolean isBatchQuotaEnough = BatchProcessManager.getInstance().getProcessCount() + selectedCount <= getFreeAudioLimit(this);
        boolean canAddMoreAudio = !(isMergeMode() && getSelectedCount() + newFilesCount > getFreeVideoLimit(this));

        return isBatchQuotaEnough && canAddMoreAudio;
    }

    public void showBatchDialog(String batchSource) {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        // The non-short-circuit & evaluates both remote-config flags, and the watch-ad option
        // appears only when both are true.
        boolean isGlobalPurchaseAllowed = configManager.isCanRewardedFeature(this) & configManager.isCanRewardBatchProcess(this);
        boolean isBatchQuotaAvailable = BatchProcessManager.getInstance()
                .getProcessCount() < getFreeAudioLimit(this);

        String headerTitle, promptMessage;
        // The merge wording is used only in merge mode while batch quota remains. Otherwise the
        // batch-processing wording and its free limit are shown.
        if (isBatchQuotaAvailable && isMergeMode()) {
            headerTitle = getString(R.string.unlock_premium);
            promptMessage = getString(R.string.pre_purchase_dialog_merge_msg, (int) RemoteConfigManager.getInstance().getMaxAllowedFreeMerge(this));
        } else {
            headerTitle = getString(R.string.unlock_batch_processing);
            promptMessage = getString(R.string.pre_purchase_dialog_msg, (int) RemoteConfigManager.getInstance().getMaxAllowedBatchProcess(this));
        }

        showPurchasePrompt(
                isGlobalPurchaseAllowed, // This shows the watch ad option
                true,
                false,
                headerTitle,
                promptMessage,
                batchSource,
                new RewardCallback() {
                    // Setting AppConstants.premiumOverride makes canAddMoreFiles and hasQuotaFor
                    // pass at once, so the replay below goes through even though the task counts
                    // are raised only afterwards. A merge reward raises the merge ceiling, and a
                    // batch reward raises the batch ceiling.
                    private void grantReward() {
                        AppConstants.premiumOverride = true;
                        premiumUnlockedForSession = true;

                        if (deferredMedia != null) {
                            if (deferredMedia.size() == 1) onMediaSelected(deferredMedia.get(0));
                            else onMultipleMediaSelected(deferredMedia);
                        }

                        String eventType;
                        if (isMergeMode()) {
                            AppConstants.setPendingTaskCount(AppConstants.getPendingTaskCount() + RemoteConfigManager.getInstance().getMergeFileCntLimitIncreaseFactor(asContext()));
                            eventType = "MERGE_FILE_REWARDED";
                            FirebaseAnalytics.getInstance(MediaPickerActivity.this).logEvent(eventType, new Bundle());
                        } else {
                            int activeTaskCount = AppConstants.getActiveTaskCount() + RemoteConfigManager.getInstance().getBatchLimitIncreaseFactor(asContext());
                            AppConstants.setActiveTaskCount(activeTaskCount);
                            eventType = "BATCH_PROCESS_REWARDED";
                            FirebaseAnalytics.getInstance(MediaPickerActivity.this).logEvent(eventType, new Bundle());
                        }
                    }

                    @Override
                    public void onCancel() {
                        deferredMedia = new ArrayList<>();
                    }

                    @Override
                    public void onWatchAd() {
                        // The request event is logged before the ad is shown, whether or not a
                        // reward follows.
                        String eventType = isMergeMode() ? "MERGE_FILE_REWARD_REQUESTED" : "BATCH_PROCESS_REWARD_REQUESTED";
                        FirebaseAnalytics.getInstance(MediaPickerActivity.this).logEvent(eventType, new Bundle());

                        rewardedAdManager.setRewardAction(this::grantReward);
                        rewardedAdManager.showAd(asContext());
                    }
                }
        );
    }
}
