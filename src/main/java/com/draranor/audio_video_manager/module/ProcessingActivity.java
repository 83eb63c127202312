/*
 * Base for media-processing screens: it turns the callbacks of an FFmpegKit response handler into
 * a progress dialog, a wake lock and success or failure messages. Around each job it decides
 * whether to show an interstitial, a rating prompt or the purchase screen. A job normally begins
 * in startProcessing. That either opens the batch list at once or parks the step in pendingAction
 * until an ad callback runs it. Progress lines are parsed on short worker threads and reach the
 * ProgressDialog2 fragment through dispatchProgressUpdate, which posts to the UI handler. Shared
 * state lives in processingStatus, the static AppConstants counters and AppPrefs.
 */
package com.draranor.audio_video_manager.module;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.FragmentManager;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.adhelper.util.AdType;
import com.draranor.audio_video_manager._enum.FfmpegErrors;
import com.draranor.audio_video_manager._enum.ProgressUpdateTask;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdListener;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.AdManager;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchWakeLock;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.common.BaseProcessingActivity;
import com.draranor.audio_video_manager.feedback.FeedbackActivity;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.MediaProbeProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import com.draranor.video_converter_compressor.R;

import com.brarazo.mediapicker.domain.model.FilterOption;

import app.notification.PaymentHelper;
import app.chooser.MediaOpener;
import app.pritedor.ProgressDialog2;
import app.pritedor.ProgressInfo;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.FileHelper;
import app.dialogutils.NetworkUtils;
import app.dialogutils.NumberRangeInputFilter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.draranor.cross_promo.helpers.CrossPromoType;

/**
 * A base activity for activities that process media files.
 */
public abstract class ProcessingActivity extends BaseProcessingActivity implements ProgressDialog2.ProgressDialogListener {
    /**
     * Built in onCreate by initResponseHandler; its callbacks set processingStatus, open the
     * progress dialog, take and release the wake lock and report failures.
     */
    public ExecuteBinaryResponseHandler ffmpegResponseHandler;
    /**
     * Divisor for the progress percentage in updateProgressFromLine; with zero, any positive time
     * is clamped to 100.
     */
    public Long durationMs = 0L;
    /**
     * Volatile because the handler callbacks write it while the ADProgress worker threads read it;
     * progress lines are applied only while it is PROCESSING.
     */
    public volatile ProcessingStatus processingStatus = ProcessingStatus.IDEAL;
    /**
     * Checked by finishProcessing against AppConstants.tempDir, and used by onNegative, onShare
     * and onFeedback after a run.
     */
    public String outputFilePath;
    protected FilterOption selectedFile;
    /**
     * Created in onCreate and shown during the delay before an interstitial; while it is visible,
     * tryShowInterstitial starts no ad.
     */
    protected ProgressDialog loadingDialog;
    /**
     * Starts null; onSendIssueReport uploads the report at this path and onDialogClosed deletes
     * it.
     */
    protected String logFilePath = null;
    /**
     * Default of 20000 ms, replaced in onCreate by the file-info extraction timeout from remote
     * config.
     */
    protected long adTimeoutMs = 20000L;
    /**
     * Created lazily by showProgressDialog and reused while its dialog exists;
     * dispatchProgressUpdate drops updates while it is null.
     */
    private ProgressDialog2 progressFragment;
    private MediaProbeProcessor processingTask;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    /**
     * Created lazily by getBatchService, so acquire and release act on the same lock object.
     */
    private BatchWakeLock batchService;
    /**
     * Fixed once in onCreate from network availability; both the purchase-screen check and the
     * rating check require it.
     */
    private boolean adsEnabled;
    /**
     * Allows native ad loads; set by enableNativeAd, cleared in onSuccess, and carried across
     * recreation through the saved instance state.
     */
    private boolean canShowNativeAd;
    /**
     * Set by markInterstitialPending and consumed by onSuccess, which then opens the purchase
     * module.
     */
    private boolean interstitialPending;
    /**
     * Set by markRewardedPending and consumed by onSuccess, where it wins over interstitialPending
     * and shows the rating dialog.
     */
    private boolean rewardedPending;
    /**
     * Built in onReady around the progress fragment's ad holder; loadNativeAd calls it.
     */
    private AdLoader adLoader;
    /**
     * Set by onCancelProcessing before the subclass stops the run, so the FFmpeg failure that
     * follows is handled as a cancel; onFailure clears it again.
     */
    private boolean cancelRequested;
    /**
     * Guard against a second ad flow. loadAndShowAd sets it. It is cleared when the activity is
     * not resumed at show time, in onProcessFinished, and through setInterstitialShowing before a
     * queued start.
     */
    private boolean interstitialShowing = false;
    /**
     * Bound to the main looper; onStop removes everything queued on it, which drops loading-dialog
     * shows that have not run yet.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate before the first ad and in onResume, cleared in onPause; the delayed show in
     * loadAndShowAd reads it to decide whether to show the ad.
     */
    private boolean isResumed = false;
    /**
     * See setMultiStepProcess; the handler's onSuccess reads and clears it.
     */
    private boolean multiStepProcess;

    private void openFile(String newPath) {
        // A null path opens nothing.
        if (newPath == null) return;
        File fl = new File(newPath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        // First asks AppHelper for a URI for the file. If that throws, it falls back to a
        // media-store URI for the path. If that also throws, the error message is shown and
        // nothing opens.
        try {
            uri = AppHelper.getFileUri(this, fl);
        } catch (Exception worstCase) {
            try {
                uri = AppHelper.getMediaUriForPath(this, newPath, AppHelper.isAudioProcessor(getProcessorType()));
            } catch (Exception e) {
                showMessage(getString(R.string.error_playing_file));
                return;
            }
        }
        MediaOpener mediaOpener = new MediaOpener();
        try {
            // MIME type from the path; when none is found, the bare "audio" or "video" from
            // getMediaType is used instead.
            String mime = AppHelper.getMimeType(newPath);
            if (mime == null) {
                mime = getMediaType();
            }
            // For audio processors a plain ACTION_VIEW intent with read permission is tried first;
            // if starting it throws, the code goes on to MediaOpener.openWith.
            if (AppHelper.isAudioProcessor(getProcessorType())) {
                try {
                    intent.setDataAndType(uri, mime);
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mediaOpener.openWith(this, uri, mime);
            return;
        } catch (Exception e) {
            // Reached when the MIME lookup or openWith throws; openWith is retried once with the
            // coarse media type, and a toast reports a second failure.
            e.printStackTrace();
        }
        try {
            mediaOpener.openWith(this, uri, getMediaType());
        } catch (Exception e) {
            AppHelper.showToast(this, getResources().getString(R.string.error_opening_file), 0);
        }
    }

    /**
     * Releases the lock taken by startBatchService; called when the dialog shows the result, on a
     * forced close, or on a cancelled failure.
     */
    private void stopBatchService() {
        getBatchService().release2();
    }

    private void updateCurrentTime() {
        // Loads the stored counter into AppConstants.lastErrorCode; the ad, rating and
        // purchase-screen intervals below are all measured against this value.
        AppConstants.lastErrorCode = AppPrefs.getCounter(this);
    }

    /**
     * Shows the loading dialog and preloads an interstitial, then shows it after
     * AppConstants.progressIntervalMillis; each closing or failing callback runs a queued
     * pendingAction if processing has not started.
     */
    private void loadAndShowAd() {
        // Set at once, so progress lines that come before the delayed show start no second load.
        interstitialShowing = true;
        showLoadingDialog();
        final Handler uiHandler = getUiHandler();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The preload is posted ahead of the delayed show, so it has until the delay ends
                // to load.
                AdManager.Companion.getInstance().preload(getApplicationContext());
            }
        });

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The ad is shown only while the activity is resumed; otherwise a later call may
                // try again. The loading dialog is dismissed either way.
                if (isResumed) {
                    interstitialShowing = true;
                    AdManager.Companion.getInstance().showInterstitial(ProcessingActivity.this, new AdListener() {
                        @Override
                        public void onAdClosed(AdType adType) {
                            // The queued start runs once: pendingAction is cleared after posting,
                            // and the pending flag in AppPrefs is reset, so a later
                            // startProcessing no longer treats an ad as already shown.
                            if (!processingStarted) {
                                if (pendingAction != null) {
                                    uiHandler.post(pendingAction);
                                    pendingAction = null;

                                    Bundle adsInfo = new Bundle();
                                    adsInfo.putString("AD_STATUS", adType.name() + " Closed");
                                    adsInfo.putString("EVENT_STATE", "Started");

                                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", adsInfo);

                                    AppPrefs.setProcessPendingToStart(asContext(), false);
                                }
                            }
                        }

                        // A cross promo that fails to show releases the queued start the same way
                        // a closed ad does.
                        @Override
                        public void onCrossPromoFailed(CrossPromoType crossPromoType) {
                            if (!processingStarted) {

                                if (pendingAction != null) {
                                    uiHandler.post(pendingAction);
                                    pendingAction = null;
                                    Bundle adsInfo = new Bundle();
                                    adsInfo.putString("AD_STATUS", crossPromoType.name() + " Not Shown");
                                    adsInfo.putString("EVENT_STATE", "Started");

                                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", adsInfo);

                                    AppPrefs.setProcessPendingToStart(asContext(), false);
                                }
                            }
                        }

                        // A failed show also releases the queued start, so the job does not wait
                        // on an ad that never appears.
                        @Override
                        public void onAdFailedToShow(AdType adType) {
                            if (!processingStarted) {
                                if (pendingAction != null) {
                                    uiHandler.post(pendingAction);
                                    pendingAction = null;
                                    Bundle adsInfo = new Bundle();
                                    adsInfo.putString("AD_STATUS", adType.name() + " Not Shown");
                                    adsInfo.putString("EVENT_STATE", "Started");

                                    FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", adsInfo);

                                    AppPrefs.setProcessPendingToStart(asContext(), false);
                                }
                            }
                        }

                        @Override
                        public void onCrossPromoShown(CrossPromoType crossPromoType) {
                            // Only CROSS_INTERSTITIAL_AD records the show time in
                            // AppConstants.lastScanTime; other promo types leave it unchanged.
                            if (crossPromoType == CrossPromoType.CROSS_INTERSTITIAL_AD) {
                                AppConstants.lastScanTime = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void onAdShown(AdType adType) {
                            // Records when an interstitial was last shown; other ad types leave
                            // the timestamp alone.
                            if (adType == AdType.INTERSTITIAL_AD) {
                                AppConstants.lastScanTime = System.currentTimeMillis();
                            }
                        }
                    });
                } else {
                    interstitialShowing = false;
                }
                // Runs after the show attempt whether or not the activity was resumed.
                dismissLoadingDialog();
            }
        }, AppConstants.progressIntervalMillis);
    }

    /**
     * Posts the show so it runs on the main thread; the finishing and destroyed checks run at that
     * later moment, when the window may already be gone.
     */
    private void showLoadingDialog() {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null && !isFinishing() && !isDestroyed()) {
                        loadingDialog.show();

                    }
                }
            });
        }
    }

    /**
     * Native ads load only for free users after enableNativeAd, with a 100 ms delay. If onReady
     * has not yet built adLoader, loadAd throws and the catch absorbs it.
     */
    private void loadNativeAd() {
        if (canShowNativeAd && User.instance.getType() == User.Type.FREE) {
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        adLoader.loadAd();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        }
    }

    private void showRateDialog() {
        AppHelper.showRatingDialog(this, true);
    }

    private void startBatchService() {
        getBatchService().acquire2();
    }

    /**
     * Built fresh on each call and stored in alertDialog, so onDestroy can dismiss it.
     */
    private void showErrorDialog(String message) {
        alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        alertDialogBuilder.setTitle(getResources().getString(R.string.app_title));
        // Not cancelable: the dialog is left only through a button, and both buttons leave the
        // screen through onBackPressed.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        alertDialog = alertDialogBuilder.create();
        // Shown only while the activity is alive; an exception from show is ignored.
        try {
            if (!isFinishing() && !isDestroyed())
                alertDialog.show();
        } catch (Exception ex) {

        }
        // The message view exists only once the dialog has been shown, hence the null check before
        // centring its text.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);

        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

    }

    /**
     * Expects at least two space-separated integer tokens: the current time, then the output size.
     * Example: durationMs 200000 and the line "50000 1048576" give 50000 / 200000 × 100 = 25%, and
     * the size is formatted from 1048576.
     */
    private void updateProgressFromLine(String line) {
        String[] progressInfo = line.split(" ");
        int currentTime = Integer.parseInt(progressInfo[0]);
        // Casting currentTime to float keeps the division fractional, so 1 out of 3 gives 33.33%
        // rather than 0; the next line clamps the result to 0..100.
        float perc = (float) ((float) currentTime / durationMs * 100.0);
        perc = Math.max(0.0f, Math.min(perc, 100.0f));
        updateProgress(perc, AppHelper.formatTime(currentTime),
                AppHelper.formatFileSize(Long.parseLong(progressInfo[1])));
    }

    /**
     * Saves the counter, then allows the purchase screen when ads are enabled, the user is not
     * subscribed, and the counter has moved at least the remote interval past the value stored at
     * the last allowance. Example: interval 3, stored 4, counter 7 gives 3 ≥ 3, returns true and
     * stores 7.
     */
    private boolean shouldShowInterstitial() {
        AppPrefs.setCounterAsync(this, AppConstants.lastErrorCode);

        if (adsEnabled && AppConstants.lastErrorCode - AppPrefs.getPurchaseScreenFreq(this) >= getInterstitialInterval() && !isSubscribed()) {
            AppPrefs.setPurchaseScreenFreq(this, AppConstants.lastErrorCode);
            return true;
        }
        return false;
    }

    /**
     * Runs since the stored rate-us counter must reach the remote frequency. Once the feedback
     * status is 4 or more, the after-feedback frequency is used instead. It also needs ads
     * enabled, no earlier rating and the new rating dialog enabled in remote config. Example:
     * counter 10, stored 6, frequency 4 gives 4 ≥ 4.
     */
    private boolean shouldShowRewardedAd() {
        AppPrefs.setCounterAsync(this, AppConstants.lastErrorCode);
        long elapsedProcess = AppConstants.lastErrorCode - AppPrefs.getRateUsCounter(this);
        long frequency = RemoteConfigManager.getInstance().getRateUsFrequency(this);

        if (AppPrefs.getFeedbackKeyStatus(this) >= 4) {
            frequency = RemoteConfigManager.getInstance().getRateFrequencyAfterFeedback(this);
        }
        return adsEnabled && elapsedProcess >= frequency && !AppPrefs.isRateUsStatus(this) && RemoteConfigManager.getInstance().isCanShowNewRatingDialog(this);
    }

    /**
     * Progress updates pass through here. A null fragment or task drops the update; the rest is
     * posted to the UI handler, and any exception inside the switch is printed and dropped.
     * SHOW_VIDEO_SEEK_MESSAGE and HIDE_AD_HOLDER arrive with null info, and their branches do not
     * read it.
     */
    private void dispatchProgressUpdate(final ProgressUpdateTask task, final ProgressInfo info) {
        if (progressFragment == null || task == null) {
            // fragment is not yet initialized
            return;
        }
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (task) {
                        case UPDATE_MESSAGE:
                            progressFragment.showMessage(info.getValue());
                            break;
                        case UPDATE_PROGRESS:
                            progressFragment.onProgressUpdate(info.getSize(), info.getName(), info.getDetail());
                            try {
                                // Shows a warning while the current batch process has tried the
                                // media API and failed; a lookup error, such as having no current
                                // process, clears the extra line instead.
                                if (BatchProcessManager.getInstance().getCurrentProcess().getProcessingInfo().isTriedAndFailedMediaApi()) {
                                    progressFragment.showExtraInfo(getString(R.string.retrying_with_software_encoding), R.drawable.ic_warning_yellow_24dp);
                                } else {
                                    progressFragment.showExtraInfo(null, 0);
                                }
                            } catch (Exception e) {
                                progressFragment.showExtraInfo(null, 0);
                            }
                            break;
                        // Showing the result and a forced close both release the wake lock here,
                        // pairing with the acquire in onProcessStart.
                        case ON_PROCESS_FINISHED:
                            progressFragment.onProcessingResult(info.isEnabled(), info.getValue());
                            stopBatchService();
                            break;
                        case UPDATE_TITLE:
                            progressFragment.showTitle(info.getLabel());
                            break;
                        case PUBLISH_COMPRESSION_RESULT:
                            progressFragment.showInfo(info.getText());
                            break;
                        case FORCE_COLSE_DIALOG:
                            progressFragment.dismissSafely();
                            stopBatchService();
                            break;
                        case SHOW_ERROR_MESSAGE:
                            progressFragment.onError(info.getValue());
                            break;
                        case HIDE_AD_HOLDER:
                            progressFragment.setAdVisibility(View.GONE);
                            progressFragment.setTitleVisibility(View.VISIBLE);
                            break;
                        case SHOW_VIDEO_SEEK_MESSAGE:
                            progressFragment.showSeekMessage();
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        });

    }

    /**
     * Remembers this screen's processor type as the recent one; onProcessFinished calls it only
     * after a successful run.
     */
    private void applyRequestedType() {
        ProcessorsFactory.ProcessorType requestedFor = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("requested_for");
        if (requestedFor == null)
            return;
        AppPrefs.setRecentProcessor(this, requestedFor);
    }

    /**
     * Pops one entry at a time, immediately, until the stack is empty, so the show that follows
     * finds no earlier fragment on it.
     */
    private void popAllBackStack(FragmentManager fm) {
        while (true) {
            int count = fm.getBackStackEntryCount();
            if (count == 0) {
                break;
            }
            fm.popBackStackImmediate();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Maps the five audio processor types to "audio" and every other type to "video"; openFile and
     * onShare use the result.
     */
    private String getMediaType() {
        ProcessorsFactory.ProcessorType requestedFor = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("requested_for");
        String mediaType = "audio";
        switch (requestedFor) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case AUDIO_MERGER:
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                mediaType = "audio";
                break;
            default:
                mediaType = "video";
                break;
        }
        return mediaType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built before anything else so it exists before any run can start.
        initResponseHandler();
        updateCurrentTime();
        // Measured once here; a later network change does not alter the prompts that check
        // adsEnabled.
        adsEnabled = NetworkUtils.isNetworkAvailable(this);

        adTimeoutMs = RemoteConfigManager.getInstance().getFileInfoExtractionTimeout(this);
        try {
            // A dialog fragment restored under this tag after recreation is not the one held in
            // progressFragment, so it is closed; showProgressDialog later creates a fresh one with
            // this activity as its listener.
            ProgressDialog2 progressFragment = (ProgressDialog2) getSupportFragmentManager().findFragmentByTag("progressDialog");
            if (progressFragment != null) {
                progressFragment.dismiss();
            }
        } catch (Exception exception) {

        }

        loadingDialog = AppHelper.createProgressDialog(asContext(), getResources().getString(R.string.loading_ad));
        // Clears the static completion flag so a value left from an earlier job does not set off
        // onResume's success path.
        AppConstants.isCompleted = false;
        // Only on a fresh start, not on recreation, for free users, and when
        // isVcon1CanShowInterstitialAfterFileSelection allows it. isResumed is set here because
        // the delayed show checks it and onResume has not run yet.
        if (savedInstanceState == null && User.instance.getType() == User.Type.FREE && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterFileSelection(this)) {
            isResumed = true;
            loadAndShowAd();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean ready = isActivityReady;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Until isActivityReady holds, neither the progress dialog nor the success prompts are
        // handled.
        if (!isActivityReady) {
            return;
        }
        // Reopens the progress dialog when returning to a run that is still in progress.
        if (processingStatus == ProcessingStatus.PROCESSING) {
            showProgressDialog();
        }
        // Static completion flags: both are reset so the success prompts run once, and the counter
        // grows by one for the finished job.
        if (AppConstants.isProcessed || AppConstants.isCompleted) {
            AppConstants.isProcessed = false;
            AppConstants.isCompleted = false;
            AppConstants.lastErrorCode++;
            // Rewarded is marked first because onSuccess gives it priority. An interstitial flag
            // left unused then carries over to the next success.
            markRewardedPending();
            markInterstitialPending();
            onSuccess();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        if (processingStarted) {
            hideLoading();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mainHandler != null) {
            // Drops everything still queued on the main handler, including pending loading-dialog
            // shows, and closes the dialog if it is up.
            mainHandler.removeCallbacksAndMessages(null);
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Releases the shared AdManager instance when the screen is destroyed.
        AdManager.Companion.getInstance().release();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the native-ad permission that both save overloads write under the same key.
        canShowNativeAd = savedInstanceState.getBoolean("can_show_native_ad");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("can_show_native_ad", canShowNativeAd);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
        savedInstanceState.putBoolean("can_show_native_ad", canShowNativeAd);
    }

    private boolean isAdFree() {
        return User.instance.getType() == User.Type.AD_FREE;
    }

    private boolean isSubscribed() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    private boolean isProgressShowing() {
        // True only while the fragment exists and its dialog is on screen; error and failure
        // messages use this to choose between the fragment and a standalone dialog.
        return progressFragment != null && progressFragment.getDialog() != null && progressFragment.getDialog().isShowing();
    }

    /**
     * An empty field falls back to the default, so untouched fields keep the starting value.
     */
    private long parseTimeField(EditText editText, long defaultValue) {
        String text = editText.getText().toString();
        return (text.length() > 0) ? Long.parseLong(text) : defaultValue;
    }

    /**
     * Reads the processor type passed in the intent extras under "requested_for".
     */
    private ProcessorsFactory.ProcessorType getProcessorType() {
        ProcessorsFactory.ProcessorType requestedFor = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("requested_for");
        return requestedFor;
    }

    private long getInterstitialInterval() {
        return RemoteConfigManager.getInstance().getPurchaseScreenFrequency(this);
    }

    /**
     * Lazy creation; one lock object serves every acquire and release.
     */
    private BatchWakeLock getBatchService() {
        if (batchService == null) {
            batchService = new BatchWakeLock(this);
        }
        return batchService;
    }

    private void initResponseHandler() {
        ffmpegResponseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                Log.d("debugging", "failed " + s);

                super.onFailure(s);
                // A real failure goes through finishProcessing(false), whose ON_PROCESS_FINISHED
                // update also releases the wake lock; a cancel only releases the lock.
                if (!cancelRequested) finishProcessing(false);
                else stopBatchService();
                // Order: status, subclass hook, then the message, which handleProcessFailure skips
                // for a cancel. cancelRequested is cleared last so the next run starts
                // uncancelled.
                processingStatus = ProcessingStatus.IDEAL;
                onProcessFailed();
                handleProcessFailure(cancelRequested, s);
                cancelRequested = false;

            }

            @Override
            public void onFinish() {
                super.onFinish();
                processingStatus = ProcessingStatus.IDEAL;


            }

            @Override
            public void onProgress(String message) {
                super.onProgress(message);
                // Each progress line is parsed on a new worker thread named ADProgress; a line
                // whose thread finds the status other than PROCESSING is ignored.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (processingStatus == ProcessingStatus.PROCESSING) updateProgressFromLine(message);
                    }
                });
                thread.setName("ADProgress");
                thread.start();
            }

            @Override
            public void onStart() {
                super.onStart();
                // Shows the progress dialog and takes the wake lock before the subclass hook; the
                // status becomes PROCESSING last, so progress checks made earlier skip their line.
                onProcessStart();
                onProcessStarted();
                processingStatus = ProcessingStatus.PROCESSING;
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                // The status goes idle before onProcessSuccess, so the hook can start a further
                // step; see multiStepProcess below.
                processingStatus = ProcessingStatus.IDEAL;
                onProcessSuccess();
                // A success after which onProcessSuccess started the next step of the same job
                // leaves the progress dialog open for that step.
                if (multiStepProcess) {
                    multiStepProcess = false;
                } else {
                    finishProcessing(true);
                }
            }

        };
    }

    public abstract void showMessage(String message);

    Context asContext() {
        return this;
    }

    /**
     * Adds the job to the shared BatchProcessManager singleton.
     */
    protected void addBatchProcess(BatchProcess process) {
        BatchProcessManager.getInstance().addProcess(process);
    }

    /**
     * True while the shared manager holds at least one process.
     */
    protected boolean hasPendingBatchProcesses(Context context) {
        return !BatchProcessManager.getInstance().getAllProcesses().isEmpty();
    }

    public abstract void onProcessSuccess();

    public void onProcessFailed() {

    }

    public void showSeekMessage() {
        if (progressFragment != null) {
            dispatchProgressUpdate(ProgressUpdateTask.SHOW_VIDEO_SEEK_MESSAGE, null);
        }
    }

    protected void startProcessing(String outputFile, boolean isOriginalName) {
        // Shows the loading state and lets the subclass record the output before deciding whether
        // an ad goes first.
        showLoading(getString(R.string.please_wait), getString(R.string.procesing_file));
        onPendingResult(outputFile, isOriginalName);
        boolean hasBeenShownEarlier = AppPrefs.isProcessPendingToStart(this);

        // An ad goes first only for a free user with no ad already pending, when
        // isVcon1CanShowInterstitialBeforeProcessStarts allows it. That ad is skipped when the
        // reward skip is enabled on a first launch. In every other case the batch list opens at
        // once.
        if (!(User.instance.getType() == User.Type.FREE && !hasBeenShownEarlier && !(RemoteConfigManager.getInstance().isVcon1CanSkipInterstitialForReward(this) && AppConstants.isFirstLaunch) && RemoteConfigManager.getInstance().isVcon1CanShowInterstitialBeforeProcessStarts(this))) {
            processingStarted = true;
            pendingAction = null;
            Bundle adsInfo = new Bundle();
            adsInfo.putString("EVENT_STATE", "Started");
            // When both apply, "Watched Rewarded" overwrites "Shown Earlier"; the event is logged
            // only when at least one applies.
            if (hasBeenShownEarlier) {
                adsInfo.putString("AD_STATUS", "Shown Earlier");
            }
            if (AppConstants.isFirstLaunch) {
                adsInfo.putString("AD_STATUS", "Watched Rewarded");
            }
            if (hasBeenShownEarlier || AppConstants.isFirstLaunch) {
                FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", adsInfo);

            }
            // The first-launch exemption is used up by this start.
            AppConstants.isFirstLaunch = false;
            openBatchList(true);
        } else {
            Bundle adsInfo = new Bundle();
            adsInfo.putString("EVENT_STATE", "Queued");

            FirebaseAnalytics.getInstance(asContext()).logEvent("PENDING_PROCESS_EVENT", adsInfo);
            // Persisted so a later startProcessing sees the ad as already shown and starts at
            // once; the ad callbacks clear it after they run pendingAction.
            AppPrefs.setProcessPendingToStart(asContext(), true);

            processingStarted = false;

            // Run only by the ad callbacks in loadAndShowAd, and only while processing has not
            // started.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    processingStarted = true;
                    openBatchList(true);
                }
            };

            // Clears the guard so an earlier ad flow does not block this one; tryShowInterstitial
            // may still decline because of the audio interval or a visible loading dialog.
            setInterstitialShowing(false);
            tryShowInterstitial();
        }

    }

    protected void onPendingResult(String outputFile, boolean isOriginalName) {

    }

    /**
     * Marks the step that has just succeeded as one of several: its success does not finish the
     * progress dialog, the success of the step it started does.
     */
    protected void setMultiStepProcess(boolean multiStepProcess) {
        this.multiStepProcess = multiStepProcess;
    }

    protected void setInterstitialShowing(boolean interstitialShowing) {
        this.interstitialShowing = interstitialShowing;
    }

    /**
     * Permits native ads; with loadNow false, the load waits for onReady.
     */
    protected void enableNativeAd(boolean loadNow) {
        canShowNativeAd = true;
        if (loadNow) {
            loadNativeAd();
        }
    }

    public abstract void onFileNamed(String outputFileName);

    /**
     * ProgressDialog2 listener callback. It wraps the fragment's ad holder in a new AdLoader. For
     * users who are neither subscribed nor ad-free, it loads a native ad and preloads an
     * interstitial. For the other users it hides the ad holder and shows the title.
     */
    @Override
    public void onReady() {
        if (progressFragment != null) {
            LinearLayout adHolder = (LinearLayout) progressFragment.getAdFrameHolder();
            adLoader = new AdLoader(asContext(), adHolder, this);
        }
        if (!isSubscribed() && !isAdFree()) {
            loadNativeAd();
            AdManager.Companion.getInstance().preload(getApplicationContext());
        } else {
            if (progressFragment != null) {
                dispatchProgressUpdate(ProgressUpdateTask.HIDE_AD_HOLDER, null);
            }
        }
    }

    @Override
    public void onSave() {

    }

    /**
     * Inside an open progress dialog the error is shown there; otherwise a standalone dialog
     * appears whose buttons leave the screen.
     */
    public void showErrorMessage(String message) {
        if (isProgressShowing()) {
            dispatchProgressUpdate(ProgressUpdateTask.SHOW_ERROR_MESSAGE, new ProgressInfo(null, message));
        } else {
            showErrorDialog(message);
        }
    }

    /**
     * Lowercases with a fixed locale so the result does not depend on the device language.
     * requestPayment then decides: onProceed starts processing, onPending only passes the result
     * to onPendingResult.
     */
    protected void processSelectedFile(String outputFileName) {
        final String finalOutputFileName = outputFileName.toLowerCase(Locale.US);
        requestPayment(finalOutputFileName, new PaymentHelper.PaymentCallback() {
            @Override
            public void onProceed(String path, boolean isOriginalName) {
                startProcessing(path, isOriginalName);
            }

            @Override
            public void onPending(String path, boolean hasFfmpegTemplate) {
                onPendingResult(path, hasFfmpegTemplate);
            }
        });
    }

    public void onProcessStarted() {

    }

    /**
     * An exception from showing the dialog or taking the lock is printed and swallowed; if showing
     * throws, the lock is not taken.
     */
    public void onProcessStart() {
        try {
            if (!isFinishing())
                showProgressDialog();
            startBatchService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, and returns early while a dialog is on screen. A fragment whose dialog is gone
     * is replaced by a new one with this activity as listener.
     */
    public synchronized void showProgressDialog() {
        if (isProgressShowing()) {
            return;
        }
        if (progressFragment == null || progressFragment.getDialog() == null) {
            progressFragment = new ProgressDialog2();
            progressFragment.setListener(this);
        }
        FragmentManager fm = getSupportFragmentManager();
        // if a fragment is already on screen close it so that only one fragment will be on stack
        popAllBackStack(fm);
        if (!isFinishing() && !isDestroyed()) {

            progressFragment.show(fm, "progressDialog");
        }
    }


    public void showTimePicker(Context context, long startTime, long endTime, long duration, boolean isStart) {
        // Edits either the start or the end time; the other bound is used only for validation.
        long timeMs = isStart ? startTime : endTime;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View timerPickerLayout = inflater.inflate(R.layout.timer_picker_layout, null, false);
        TextView titleText = timerPickerLayout.findViewById(R.id.title_txt_view);
        EditText hhEdiText = timerPickerLayout.findViewById(R.id.hh_edit_txt);
        EditText mmEditText = timerPickerLayout.findViewById(R.id.mm_edit_txt);
        EditText ssEditText = timerPickerLayout.findViewById(R.id.ss_edit_txt);
        EditText mssEditText = timerPickerLayout.findViewById(R.id.msec_edit_txt);
        // add number format
        hhEdiText.setTextLocale(Locale.US);
        mmEditText.setTextLocale(Locale.US);
        ssEditText.setTextLocale(Locale.US);
        mssEditText.setTextLocale(Locale.US);
        Button posButton = timerPickerLayout.findViewById(R.id.pos_btn);
        Button negButton = timerPickerLayout.findViewById(R.id.neg_btn);
        posButton.setSelected(true);
        // Splits the time into fields. Example: 3723456 ms gives hours 1, minutes 62 − 60 = 2,
        // seconds 3723 − 3720 = 3 and millis 3723456 − 3723000 = 456.
        long timeHH = TimeUnit.MILLISECONDS.toHours(timeMs);
        long timeMM = TimeUnit.MILLISECONDS.toMinutes(timeMs) - TimeUnit.HOURS.toMinutes(timeHH);
        long timeSS = TimeUnit.MILLISECONDS.toSeconds(timeMs) - (TimeUnit.HOURS.toSeconds(timeHH) + TimeUnit.MINUTES.toSeconds(timeMM));
        long timeMMS = TimeUnit.MILLISECONDS.toMillis(timeMs) - (TimeUnit.HOURS.toMillis(timeHH) + TimeUnit.MINUTES.toMillis(timeMM) + TimeUnit.SECONDS.toMillis(timeSS));

        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty fields fall back to the split values, so editing only the seconds keeps
                // the rest of the old time.
                long currHH = parseTimeField(hhEdiText, timeHH);
                long currMM = parseTimeField(mmEditText, timeMM);
                long currSS = parseTimeField(ssEditText, timeSS);
                long currMMS = parseTimeField(mssEditText, timeMMS);
                long inputMillis = TimeUnit.HOURS.toMillis(currHH) + TimeUnit.MINUTES.toMillis(currMM) + TimeUnit.SECONDS.toMillis(currSS) + currMMS;

                // Checks run in order: beyond the file duration, a start after the end, an end
                // before the start; each failure shows a toast and leaves the picker open.
                if (inputMillis > duration) {
                    AppHelper.showToast(ProcessingActivity.this, getString(R.string.updated_time_greated_then_file_duration), Toast.LENGTH_SHORT);
                    return;
                }
                if (isStart && inputMillis > endTime) {
                    AppHelper.showToast(ProcessingActivity.this, getString(R.string.start_larger_then_end), Toast.LENGTH_SHORT);
                    return;
                }

                if (!isStart && inputMillis < startTime) {
                    AppHelper.showToast(ProcessingActivity.this, getString(R.string.end_smaller_then_start), Toast.LENGTH_SHORT);
                    return;
                }
                onTimeSelected(inputMillis, isStart);
                // alertDialog is assigned this picker below before it is shown, so the buttons
                // close it unless another dialog has replaced the field since.
                if (alertDialog != null) alertDialog.dismiss();
            }
        });
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog != null)
                    alertDialog.cancel();
            }
        });
        titleText.setText(getString((isStart) ? R.string.select_start_time : R.string.select_end_time));
        // Each field gets a NumberRangeInputFilter with its bounds (23 for hours, 59 for minutes
        // and seconds, 999 for millis) and a digit-count limit of 2 or 3.
        hhEdiText.setFilters(new InputFilter[]{new NumberRangeInputFilter(0.0, 23.0), new InputFilter.LengthFilter(2)});
        mmEditText.setFilters(new InputFilter[]{new NumberRangeInputFilter(0.0, 59.0), new InputFilter.LengthFilter(2)});
        ssEditText.setFilters(new InputFilter[]{new NumberRangeInputFilter(0.0, 59.0), new InputFilter.LengthFilter(2)});
        mssEditText.setFilters(new InputFilter[]{new NumberRangeInputFilter(0.0, 999.0), new InputFilter.LengthFilter(3)});

        // Current values appear as zero-padded hints, not text, so an empty field means the value
        // is unchanged.
        hhEdiText.setHint(String.format(Locale.US, "%02d", timeHH));
        mmEditText.setHint(String.format(Locale.US, "%02d", timeMM));
        ssEditText.setHint(String.format(Locale.US, "%02d", timeSS));
        mssEditText.setHint(String.format(Locale.US, "%03d", timeMMS));

        dialogBuilder.setView(timerPickerLayout);
        alertDialog = dialogBuilder.create();
        if (!isFinishing() && !isDestroyed())
            alertDialog.show();
    }

    public void shareFile(final String outputFilePath) {
        // Takes the text after the last '.', so "/a/b.mp3" gives "mp3". With no dot, the whole
        // path is passed.
        int extLastIndex = Math.max(outputFilePath.lastIndexOf(".") + 1, 0);
        String outputFileExt = outputFilePath.substring(extLastIndex);
        // The share MIME type comes from the extension alone.
        MediaOpener mediaOpener = new MediaOpener(AppHelper.getMediaMimeType(outputFileExt));
        mediaOpener.share(asContext(), outputFilePath);
    }

    /**
     * Returns what AppHelper.getFileExtension gives for the path.
     */
    protected String getFileNameFor(String inputPath) {
        return AppHelper.getFileExtension(inputPath);
    }

    public void onTimeSelected(long timeMs, boolean isStart) {
    }

    public abstract void onCancelRequested();

    public void publishCompressionResult(String previewMediaPath) {
        dispatchProgressUpdate(ProgressUpdateTask.PUBLISH_COMPRESSION_RESULT, new ProgressInfo(previewMediaPath));
    }

    /**
     * Called for each parsed line, often from ADProgress threads. tryShowInterstitial is
     * synchronized and sets interstitialShowing before returning, so later lines start no second
     * ad flow until the guard is cleared.
     */
    public void updateProgress(float progress, String time, String size) {
        if (RemoteConfigManager.getInstance().isVcon1CanShowInterstitialAfterProcessStarts(asContext())) {
            tryShowInterstitial();
        }
        processingStatus = ProcessingStatus.PROCESSING;
        if (progressFragment != null) {
            publishProgress(progress, time, size, true);
        }
    }

    public void publishProgress(float progress, String time, String size, boolean animate) {
        dispatchProgressUpdate(ProgressUpdateTask.UPDATE_PROGRESS, new ProgressInfo(time, size, progress));
    }

    /**
     * Requests an in-app review when remote config allows it and the counter has reached the
     * rate-us frequency.
     */
    public void maybeShowReview() {
        if (RemoteConfigManager.getInstance().isCanShowIapReview(this)) {
            if (AppConstants.lastErrorCode >= RemoteConfigManager.getInstance().getRateUsFrequency(this)) {
                AppHelper.requestReview(this);
            }

        }

    }

    /**
     * True when the counter equals the value stored at the last audio ad, or has moved at least
     * frequency − 1 past it. Example: frequency 3, stored 5: counter 5 → true, 6 → 1 < 2 → false,
     * 7 → true.
     */
    public boolean isAdIntervalElapsed() {

        if ((AppConstants.lastErrorCode - AppPrefs.getFullScreenAdFreqAudio(this)) == 0) {
            return true;
        }
        if ((AppConstants.lastErrorCode - AppPrefs.getFullScreenAdFreqAudio(this)) < RemoteConfigManager.getInstance().getInterstitialAdFrequencyAudio(this) - 1) {
            return false;
        }
        return true;

    }

    public void showStatusMessage(String message) {
        dispatchProgressUpdate(ProgressUpdateTask.UPDATE_MESSAGE, new ProgressInfo(null, message));
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * Sets the flag only when shouldShowInterstitial allows it, and that check also records the
     * counter.
     */
    public void markInterstitialPending() {
        if (shouldShowInterstitial()) {
            interstitialPending = true;
        }
    }

    public void markRewardedPending() {
        if (shouldShowRewardedAd()) {
            rewardedPending = true;
        }
    }

    /**
     * Synchronized check-and-start for free users while the loading dialog is not up. The four
     * audio editing types show an ad only when isAdIntervalElapsed holds, then store the counter.
     * Other types show one on each call and raise the stored audio value by one.
     */
    public synchronized void tryShowInterstitial() {
        if (interstitialShowing) return;

        if (User.instance.getType() == User.Type.FREE && (loadingDialog == null || !loadingDialog.isShowing())) {
            if (getProcessorType() == ProcessorsFactory.ProcessorType.AUDIO_CONVERTER || getProcessorType() == ProcessorsFactory.ProcessorType.AUDIO_MERGER || getProcessorType() == ProcessorsFactory.ProcessorType.AUDIO_CUTTER || getProcessorType() == ProcessorsFactory.ProcessorType.AUDIO_TRIMMER) {
                if (isAdIntervalElapsed()) {
                    loadAndShowAd();
                    AppPrefs.setFullScreenAdFreqAudio(this, AppConstants.lastErrorCode);
                }
            } else {
                AppPrefs.setFullScreenAdFreqAudio(this, AppPrefs.getFullScreenAdFreqAudio(this) + 1);
                loadAndShowAd();
            }

        }
    }

    @Override
    public void onFaq() {
        AppHelper.showFaqPage(this);
    }

    @Override
    public void onRemoveAd() {
        AppHelper.showPurchaseModule(this, "remove_ad", 2);
    }

    /**
     * One prompt per success, in priority order: rating dialog, purchase screen, then in-app
     * review when the new rating dialog is disabled. Native ads are then turned off and the
     * loading state hidden.
     */
    @Override
    public void onSuccess() {
        if (rewardedPending) {
            showRateDialog();
            rewardedPending = false;
        } else if (interstitialPending) {
            interstitialPending = false;
            AppHelper.showPurchaseModule(this, "involuntary_open_after_success", 2);
        } else if (!RemoteConfigManager.getInstance().isCanShowNewRatingDialog(this)) {
            maybeShowReview();
        }
        canShowNativeAd = false;
        hideLoading();
    }

    /**
     * Adjusts the private popup of the given spinner through reflection; failures are ignored.
     */
    public void customizeSpinnerPopup(AppCompatSpinner spinner, View anchorView, int dimension, int offset) {
        // The listed errors cover the private field being absent or of another type. A zero
        // dimension keeps the popup height and a null anchor keeps the anchor; the vertical offset
        // is set whenever the popup is found.
        try {
            Field popupField = AppCompatSpinner.class.getDeclaredField("mPopup");
            popupField.setAccessible(true);
            ListPopupWindow popup = (ListPopupWindow) popupField.get(spinner);
            if (dimension != 0) {
                popup.setHeight(dimension);
            }
            if (anchorView != null) {
                popup.setAnchorView(anchorView);
            }
            popup.setVerticalOffset(offset);
        } catch (NoClassDefFoundError | NullPointerException | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
        }
    }

    /**
     * Marks the report as sent in the fragment before uploading; an upload error is ignored.
     */
    @Override
    public void onSendIssueReport() {
        if (progressFragment != null) {
            progressFragment.showReportSent();
        }
        try {
            BugReportManager.getInstance().uploadBugReport(asContext(), logFilePath);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNegative() {
        // Opens the output of the last run; openFile returns at once when the path is null.
        openFile(outputFilePath);
    }

    /**
     * Only a successful run whose path does not contain AppConstants.tempDir passes the path on; a
     * path containing it, or any failure, passes null.
     */
    public void finishProcessing(boolean isSuccess) {
        if (!isOutputPathValid() && isSuccess) {
            onProcessFinished(true, outputFilePath);
        } else {
            onProcessFinished(isSuccess, null);
        }
    }

    @Override
    public void onFeedback() {
        String fileInfo = BugReportManager.getInstance().getFileInfo();
        String runtimeLog = BugReportManager.getInstance().getCommandLog();
        // Holds the output path, which is sent under the output-path extra.
        String errorMssg = outputFilePath;
        Intent feedbackIntent = new Intent(asContext(), FeedbackActivity.class);
        feedbackIntent.putExtra("file_info_msg_for_feedback", fileInfo);
        feedbackIntent.putExtra("executed_command_for_feedback", runtimeLog);
        feedbackIntent.putExtra("output_file_path_for_feedback", errorMssg);
        startActivity(feedbackIntent);
    }

    public void startProcessingInfo(String inputPath) {
        // Starts a media probe of the input; the ProcessingInfo gets 0 as its second argument.
        processingTask = new MediaProbeProcessor(this, null);
        ProcessingInfo params = new ProcessingInfo(inputPath, 0L);
        processingTask.start(params);
    }

    /**
     * Deletes the bug report of the current batch process and the one at logFilePath, each in its
     * own try so one failure does not skip the other, then hides the loading state.
     */
    @Override
    public void onDialogClosed() {
        try {
            BugReportManager.getInstance().deleteBugReport(BatchProcessManager.getInstance().getProcess(BatchProcessManager.getInstance().getCurrentProcessIndex()).getProcessId());
        } catch (Exception e) {
        }
        try {
            BugReportManager.getInstance().deleteBugReport(logFilePath);
        } catch (Exception e) {
        }
        hideLoading();
    }

    @Override
    public void onShare() {
        if (outputFilePath != null) {
            boolean isAudio = getMediaType().equals("audio");
            AppHelper.shareMediaFile(this, outputFilePath, isAudio);
        }
    }

    /**
     * Ignored while finishing; otherwise the flag is set before the subclass stops the run, so
     * onFailure sees it.
     */
    @Override
    public void onCancelProcessing() {
        if (!isFinishing()) {
            cancelRequested = true;
            onCancelRequested();
        }
    }

    /**
     * True when the path contains AppConstants.tempDir anywhere, not only as a prefix.
     */
    boolean isOutputPathValid() {
        if (outputFilePath != null && outputFilePath.contains(AppConstants.tempDir)) {
            return true;
        } else return false;
    }

    /**
     * A null option gives the text "null". Folder path and display name are joined with no
     * separator added, so "Music/" and "a.mp3" give the storage root plus "/Music/a.mp3".
     */
    protected String getFullPath(FilterOption option) {
        if (option == null) {
            return "null";
        }
        if (option.getFolderPath() == null) {
            return option.getDisplayName();
        }
        // From Android Q the media store gives the folder relative to the storage root.
        if (!option.getFolderPath().startsWith("/"))
            return Environment.getExternalStorageDirectory() + "/" + option.getFolderPath() + option.getDisplayName();
        return option.getFolderPath() + option.getDisplayName();
    }

    /**
     * Cancelled runs get no report or message. Otherwise the error goes into the bug report, which
     * is submitted. The lowercased message is matched against the low-space, corrupted-file and
     * decoder-not-found texts in that order; the first match adds its hint, and no match gives the
     * plain failure. The text goes to the progress dialog if showing, else to showMessage.
     */
    public void handleProcessFailure(boolean cancelled, String errorMessage) {
        if (!cancelled) {

            BugReportManager.getInstance().appendErrorMessage(errorMessage);
            BugReportManager.getInstance().submitBugReport();

            Log.d("COMMON_METHODS", "handleProcessFailure: " + errorMessage);
            if (errorMessage.toLowerCase(Locale.US).contains(FfmpegErrors.LOW_SPACE_MSG.getErrorMessage())) {
                if (isProgressShowing()) {
                    showStatusMessage(getString(R.string.processing_failed) + "\n" + getResources().getString(R.string.low_memory_error));
                } else {
                    showMessage(getString(R.string.processing_failed) + "\n" + getResources().getString(R.string.low_memory_error));
                }
            } else if (errorMessage.toLowerCase(Locale.US).contains(FfmpegErrors.CORRUPTED_FILE_MSG.getErrorMessage())) {
                if (isProgressShowing()) {
                    showStatusMessage(getString(R.string.processing_failed) + "\n" + getResources().getString(R.string.corrupted_file_error));
                } else {
                    showMessage(getString(R.string.processing_failed) + "\n" + getResources().getString(R.string.corrupted_file_error));
                }

            } else if (errorMessage.toLowerCase(Locale.US).contains(FfmpegErrors.DECODER_NOT_FOUND_MSG.getErrorMessage())) {
                if (isProgressShowing()) {
                    showStatusMessage(getString(R.string.processing_failed) + "\n" + getString(R.string.decoder_not_found_error));
                } else {
                    showMessage(getString(R.string.processing_failed) + "\n" + getString(R.string.decoder_not_found_error));
                }
            } else {
                if (isProgressShowing()) {
                    showStatusMessage(getResources().getString(R.string.processing_failed));
                } else {
                    showMessage(getResources().getString(R.string.processing_failed));
                }
            }

        }
    }

    /**
     * Clears interstitialShowing so the next run can show an ad again.
     */
    public void onProcessFinished(boolean isSuccess, String outputPath) {
        dispatchProgressUpdate(ProgressUpdateTask.ON_PROCESS_FINISHED, new ProgressInfo(outputPath, isSuccess));
        if (isSuccess) {
            applyRequestedType();
        }
        interstitialShowing = false;
    }

    /**
     * Keeps the selected file's own extension with its dot. It falls back to "." plus the argument
     * when the name has none, and returns null with no selected file. Example: "clip.MOV" →
     * ".MOV"; "clip" with "mp4" → ".mp4".
     */
    public String getOutputExtension(String outputExtension) {
        String outputExt = null;
        if (selectedFile != null) {
            int extensionStarts = selectedFile.getDisplayName().lastIndexOf('.');
            if (extensionStarts == -1) {
                outputExt = "." + outputExtension;
            } else {
                outputExt = selectedFile.getDisplayName().substring(extensionStarts);
            }
        }
        return outputExt;
    }

    /**
     * Validates the typed name, checks storage access and whether the file exists, then passes the
     * sanitized name to onFileNamed.
     */
    public void showSaveAsDialog(final String inputFilePath, final String extension, final ProcessorsFactory.ProcessorType type) {
        View layout = getLayoutInflater().inflate(R.layout.file_name_seter, null);
        View desiredExtension = layout.findViewById(R.id.original_file_name_check);
        desiredExtension.setVisibility(View.GONE);

        alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);

        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle(getResources().getString(R.string.save_as));
        alertDialogBuilder.setCancelable(false);

        // No listener here; one is set on the button in onShow, so a click does not dismiss the
        // dialog before validation.
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), null);

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog = alertDialogBuilder.create();
        try {
            // Asks for the keyboard to open with the dialog; a missing window is tolerated.
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        } catch (NullPointerException e) {
            e.printStackTrace();

        }

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button mBtnConfirm = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                mBtnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final EditText editText = ((AlertDialog) dialog).findViewById(R.id.editText);
                        final CheckBox overwriteCheckbox = ((AlertDialog) dialog).findViewById(R.id.overwriteCheckbox);

                        String text = editText.getText().toString();
                        // Built from the raw text before validation; used only for the existence
                        // check.
                        String outputPath = FileHelper.buildOutputPath(type, text, extension);
                        if (text == null || text.length() == 0) {
                            try {
                                editText.requestFocus();
                                editText.setError(getResources().getString(R.string.file_name_empty));
                            } catch (SecurityException e) {
                            }
                        } else if (!text.contains("/") && !text.contains("\\") && !text.contains("?") && !text.contains("*") && !text.contains("\"") && !text.contains(":")) {
                            // Reached only for names without / \ ? * " or :. Without persisted URI
                            // access, FileHelper.succeed must pass, or storage instructions appear
                            // and the dialog stays open.
                            if (!FileHelper.hasPersistedUriAccess(ProcessingActivity.this)) {
                                if (!FileHelper.succeed(AppHelper.isAudioProcessor(type), extension)) {
                                    AppHelper.showStorageInstructions(ProcessingActivity.this);
                                    return;
                                }
                            }
                            // show progress
                            ProgressBar pb = ((AlertDialog) dialog).findViewById(R.id.namePickerProgressBar);
                            if (pb != null) pb.setVisibility(View.VISIBLE);
                            FileHelper.checkFileExists(ProcessingActivity.this, outputPath, AppHelper.isAudioProcessor(type), new FileHelper.ExistsCallback() {
                                @Override
                                public void onExistsResult(boolean exists) {
                                    // The result arrives asynchronously; a dialog closed in the
                                    // meantime is left alone.
                                    if (!((AlertDialog) dialog).isShowing()) return;
                                    if (pb != null) pb.setVisibility(View.GONE);
                                    if (exists) {
                                        try {
                                            editText.setError(getResources().getString(R.string.file_name_exist_msg));
                                            editText.requestFocus();
                                        } catch (SecurityException e) {
                                        }
                                    } else {
                                        // The name is sanitized only after it passes the checks,
                                        // and the dialog closes before onFileNamed runs.
                                        String outputFileName = AppHelper.sanitizeFileName(text);
                                        dialog.dismiss();
                                        onFileNamed(outputFileName);
                                    }


                                }
                            });

                        } else {
                            try {
                                editText.requestFocus();
                                editText.setError(getResources().getString(R.string.invalid_file_name));

                            } catch (SecurityException e) {
                            }
                        }
                    }
                });
            }
        });

        if (!isFinishing() && !isDestroyed())
            alertDialog.show();
        // Looked up after show; the callback below checks it for null.
        final EditText mEditText = alertDialog.findViewById(R.id.editText);

        String defaultOutputPath = FileHelper.buildOutputPath(type, inputFilePath, extension);
        // Cuts the default path at its last dot to drop the extension; the path must contain a
        // dot.
        final String inputFilePathWithNoExtension = defaultOutputPath.substring(0, defaultOutputPath.lastIndexOf("."));

        // Finds a free default name in the background. It is filled in only when isSaf is true and
        // the field is still empty, so typed text is not overwritten; errors are ignored.
        FileHelper.findAvailableNameAsync(asContext(), inputFilePathWithNoExtension, extension, type, new FileHelper.PathCallback() {
            @Override
            public void onPathReady(boolean isSaf, String defaultFileName, Throwable error) {
                try {
                    if (isSaf) {
                        if (mEditText != null && mEditText.getText().toString().isEmpty()) {
                            if (defaultFileName != null) {
                                mEditText.setTextColor(getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
                                mEditText.setText(defaultFileName);
                            }

                        }
                    }

                } catch (Exception exd) {

                }
            }
        });

    }
}
